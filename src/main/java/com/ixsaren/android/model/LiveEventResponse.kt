/*
 * Maps a liveid_response XML body into a status, one nested Event object, and optional error and
 * refresh text.
 */
package com.ixsaren.android.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * The other response classes share this root name. The type the caller asks Simple XML to read
 * decides which fields are filled, and strict = false ignores the rest.
 */
@Root(name = "liveid_response", strict = false)
data class LiveEventResponse @JvmOverloads constructor(
    @field:Element(name = "status", required = false)
    var status: String? = null,
    @field:Element(name = "event", required = false)
    var event: Event? = null,
    @field:Element(name = "error_type", required = false)
    var errorType: String? = null,
    @field:Element(name = "error_reason", required = false)
    var errorReason: String? = null,
    @field:Element(name = "refresh_response", required = false)
    var refreshResponse: String? = null
)
