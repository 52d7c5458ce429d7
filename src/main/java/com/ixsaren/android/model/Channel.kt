/*
 * Describes one channel entry, with optional evrliveid and evrorg_email elements read by Simple
 * XML.
 */
package com.ixsaren.android.model

import org.simpleframework.xml.Element

data class Channel(
    @field:Element(name = "evrliveid", required = false) var evrLiveId: String? = null,
    @field:Element(name = "evrorg_email", required = false) var evrOrgEmail: String? = null
)
