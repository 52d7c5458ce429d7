/*
 * Maps a liveid_response XML reply that lists channels onto a Kotlin object with Simple XML, and
 * any absent element leaves its field null.
 */
package com.ixsaren.android.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.ElementList
import org.simpleframework.xml.Root

/**
 * With strict = false, unknown elements are skipped instead of failing the parse. The defaults
 * give a no-argument constructor, and var fields let the parser fill values after creation.
 */
@Root(name = "liveid_response", strict = false)
data class AccountListResponse @JvmOverloads constructor(
    @field:Element(name="status", required = false) var status: String? = null,
    @field:ElementList(inline = true, required = false) var channel: List<Channel>? = null,
    @field:Element(name="error_type", required = false) var errorType: String? = null,
    @field:Element(name="error_reason", required = false) var errorReason: String? = null,
    @field:Element(name="liveid", required = false) var liveid: String? = null,
    @field:Element(name="total_returned", required = false) var totalReturned: Int? = null,
    @field:Element(name="refresh_response", required = false) var refreshResponse: String? = null
)
