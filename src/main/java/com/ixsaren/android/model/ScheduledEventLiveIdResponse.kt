/*
 * Maps a liveid_response document holding a status, a time, a returned count, zero or more
 * schedule events and optional error details; an absent tag leaves its field null.
 */
package com.ixsaren.android.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * Inline list: the schedule_event elements sit directly under the root with no wrapper element.
 */
@Root(name = "liveid_response", strict = false)
data class ScheduledEventLiveIdResponse @JvmOverloads constructor(
    @field:Element(name = "status", required = false)
    var status: String? = null,

    @field:Element(name = "time", required = false)
    var time: String? = null,

    @field:Element(name = "total_returned", required = false)
    var totalReturned: Int? = null,

    @field:ElementList(inline = true, required = false)
    var scheduledEvents: List<ScheduledEvent>? = null,

    @field:Element(name = "error_type", required = false)
    var errorType: String? = null,

    @field:Element(name = "error_reason", required = false)
    var errorReason: String? = null
)
