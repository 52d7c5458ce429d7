/*
 * Maps one schedule_event XML element onto a mutable, Java-serializable data class through Simple
 * XML; each element is optional, so an absent tag leaves its property null.
 */
package com.ixsaren.android.model

import java.io.Serializable
import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * Non-strict, so unlisted elements are skipped; only minutesUntil is read as an integer rather
 * than text.
 */
@Root(name = "schedule_event", strict = false)
data class ScheduledEvent(
    @field:Element(name = "scheduleid", required = false)
    var id: String? = null,

    @field:Element(name = "event_liveid", required = false)
    var liveId: String? = null,

    @field:Element(name = "event_date", required = false)
    var date: String? = null,

    @field:Element(name = "event_type", required = false)
    var type: String? = null,

    @field:Element(name = "event_name", required = false)
    var eventName: String? = null,

    @field:Element(name = "event_venue", required = false)
    var eventVenue: String? = null,

    @field:Element(name = "event_description", required = false)
    var eventDescription: String? = null,

    @field:Element(name = "event_minutes_until", required = false)
    var minutesUntil: Int? = null
) : Serializable
