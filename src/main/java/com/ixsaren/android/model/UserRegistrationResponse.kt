/*
 * Maps a liveid_response reply for user registration: a status, optional error details, a liveid,
 * a message and a refresh_response value, each null when absent.
 */
package com.ixsaren.android.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Shares its root name with ScheduledEventLiveIdResponse; non-strict parsing ignores elements this
 * class does not declare.
 */
@Root(name = "liveid_response", strict = false)
data class UserRegistrationResponse @JvmOverloads constructor(
    @field:Element(name = "status", required = false)
    var status: String? = null,

    @field:Element(name = "error_type", required = false)
    var errorType: String? = null,

    @field:Element(name = "error_reason", required = false)
    var errorReason: String? = null,

    @field:Element(name = "liveid", required = false)
    var liveid: String? = null,

    @field:Element(name="message", required = false)
    var message: String? = null,

    @field:Element(name = "refresh_response", required = false)
    var refreshResponse: String? = null
)
