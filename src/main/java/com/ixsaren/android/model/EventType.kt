/*
 * Maps an event_type XML element to a data class, and skips undeclared child elements because
 * strict is false.
 */
package com.ixsaren.android.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * A missing event_type_id fails parsing, and the unannotated auth fields are never filled from
 * XML.
 */
@Root(name = "event_type", strict = false)
data class EventType (

    var authLiveId : String? = null,

    var authLivePw: String? = null,

    @field:Element(name = "event_type_id", required = true)
    var eventTypeId: Int? = null,

    @field:Element(name = "event_type_name", required = false)
    var eventTypeName: String? = null,

    @field:Element(name = "event_type_table", required = false)
    var eventTypeTable: String? = null,

    @field:Element(name = "event_type_active", required = false)
    var eventTypeActive: Int = 0

){
}
