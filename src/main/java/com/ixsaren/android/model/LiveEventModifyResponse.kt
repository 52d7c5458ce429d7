/*
 * Maps a liveid_response XML body into flat nullable strings: the method, status, time, liveid,
 * the update result and update event id, and the error and refresh fields.
 */
package com.ixsaren.android.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

@Root(name = "liveid_response", strict = false)
data class LiveEventModifyResponse @JvmOverloads constructor(
    @field:Element(name = "method", required = false)
    var method: String? = null,
    @field:Element(name = "status", required = false)
    var status: String? = null,
    @field:Element(name = "time", required = false)
    var time: String? = null,
    @field:Element(name = "liveid", required = false)
    var liveId: String? = null,
    @field:Element(name = "update_response", required = false)
    var updateResponse: String? = null,
    @field:Element(name = "update_eventid", required = false)
    var updateEventId: String? = null,
    @field:Element(name = "error_type", required = false)
    var errorType: String? = null,
    @field:Element(name = "error_reason", required = false)
    var errorReason: String? = null,
    @field:Element(name = "refresh_response", required = false)
    var refreshResponse: String? = null
)
