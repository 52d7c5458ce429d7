/*
 * Maps a liveid_response XML body into one object: a status, a run of EventType entries, and
 * optional error and refresh text. Any element that is absent stays null.
 */
package com.ixsaren.android.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * strict = false skips child elements with no matching field. inline = true on the list means the
 * EventType entries sit directly under the root, with no wrapping list element.
 */
@Root(name = "liveid_response", strict = false)
data class EventTypeResponse @JvmOverloads constructor(
    @field:Element(name = "status", required = false)
    var status: String? = null,
    @field:ElementList(inline = true, required = false)
    var eventTypes: List<EventType>? = null,
    @field:Element(name = "error_type", required = false)
    var errorType: String? = null,
    @field:Element(name = "error_reason", required = false)
    var errorReason: String? = null,
    @field:Element(name = "refresh_response", required = false)
    var refreshResponse: String? = null
)
