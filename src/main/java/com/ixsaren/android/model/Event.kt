/*
 * Holds one event as read from an XML element by the Simple XML framework. Each property maps to
 * one child element, and every element is optional, so anything the document leaves out stays
 * null. The class is Serializable, so a parsed instance can be carried through Java serialization
 * as a whole.
 */
package com.ixsaren.android.model

import java.io.Serializable

import org.simpleframework.xml.Element

/**
 * Only width and broadcastType are parsed as integers. Every other value, including scores, dates
 * and height, is kept as the raw element text, so callers must convert it themselves.
 */
data class Event(

    @field:Element(name = "eventid", required = false)
    var id: String? = null,

    @field:Element(name = "event_liveid", required = false)
    var liveId: String? = null,

    @field:Element(name = "event_width", required = false)
    var width: Int? = null,

    @field:Element(name = "event_height", required = false)
    var height: String? = null,

    @field:Element(name = "event_broadcast_type", required = false)
    var broadcastType: Int? = null,

    @field:Element(name = "event_encoder_type", required = false)
    var encoderType: String? = null,

    @field:Element(name = "event_was_archived", required = false)
    var wasArchived: String? = null,

    @field:Element(name = "event_recorded_locally", required = false)
    var recordedLocally: String? = null,

    @field:Element(name = "event_type", required = false)
    var type: String? = null,

    @field:Element(name = "event_date", required = false)
    var date: String? = null,

    @field:Element(name = "event_status", required = false)
    var status: String? = null,

    @field:Element(name = "event_name", required = false)
    var eventName: String? = null,

    @field:Element(name = "away_name", required = false)
    var awayName: String? = null,

    @field:Element(name = "away_score", required = false)
    var awayScore: String? = null,

    @field:Element(name = "home_name", required = false)
    var homeName: String? = null,

    @field:Element(name = "home_score", required = false)
    var homeScore: String? = null,

    @field:Element(name = "event_period", required = false)
    var eventPeriod: String? = null,

    @field:Element(name = "event_time", required = false)
    var eventTime: String? = null

) : Serializable{

}
