/*
 * Holds a liveid_response XML reply for a single account, parsed with Simple XML. Each element is
 * optional and stays null when absent.
 */
package com.ixsaren.android.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * It uses the same root name as AccountListResponse, so the root alone does not tell the two
 * apart.
 */
@Root(name = "liveid_response", strict = false)
data class AccountResponse @JvmOverloads constructor(
    @field:Element(name="status", required = false) var status: String? = null,
    @field:Element(name="account", required = false) var account: Account? = null,
    @field:Element(name="error_type", required = false) var errorType: String? = null,
    @field:Element(name="error_reason", required = false) var errorReason: String? = null,
    @field:Element(name="refresh_response", required = false) var refreshResponse: String? = null
)
