/*
 * Holds one account's settings and credentials. Simple XML fills in part of it from an XML
 * document, and code sets the rest. Only the annotated fields are read from XML, so the others
 * keep their defaults after parsing.
 */
package com.ixsaren.android.model

import org.simpleframework.xml.Element

data class Account(
        var authLiveId: String? = null,
        var authLivePw: String? = null,
        @field:Element(name = "evrliveid", required = false)
        var evrLiveId: String? = null,
        @field:Element(name = "evrorg_name", required = false)
        var evrOrgName: String? = null,
        @field:Element(name = "audio_enabled", required = false)
        var audioEnabled: String? = null,
        @field:Element(name = "max_audio_level", required = false)
        var maxAudioLevel: String? = null,
        @field:Element(name = "video_enabled", required = false)
        var videoEnabled: String? = null,
        @field:Element(name = "max_video_level", required = false)
        var maxVideoLevel: String? = null,
        @field:Element(name = "using_paid_content", required = false)
        var usingPaidContent: String? = null,
        @field:Element(name = "active_customer", required = false)
        var activeCustomer: String? = null,
        @field:Element(name = "account_type", required = false)
        var type: String? = null,
        @field:Element(name = "media_type", required = false)
        var mediaType: String? = null,
        @field:Element(name = "language_code", required = false)
        var languageCode: String? = null,
        @field:Element(name = "ios_host", required = false)
        var host: String? = null,
        @field:Element(name = "ios_port", required = false)
        var port: Int = 0,
        @field:Element(name = "ios_app", required = false)
        var app: String? = null,
        @field:Element(name = "ios_stream", required = false)
        var stream: String? = null,
        @field:Element(name = "ios_key", required = false)
        var key: String? = null,
        var idToken: String? = null,
        var accessToken: String? = null,
        var refreshToken: String? = null,
        var currentlyLoggedIn : Boolean? = null,
        var email : String? = null
)
