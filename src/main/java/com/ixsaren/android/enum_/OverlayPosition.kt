/*
 * Overlay placements, each carrying a query-string fragment that begins with "&" so it can be
 * appended to a URL that already has parameters.
 */
package com.ixsaren.android.enum_

enum class OverlayPosition(val text: String) {
    /**
     * Adds nothing to the URL; as the first entry its ordinal 0 is Datastore's default.
     */
    None(""),
    WideBottom("&render=wide"),
    WideBlock("&render=block"),
    SmallTopLeft("&render=small&position=top-left"),
    SmallTopRight("&render=small&position=top-right"),
    SmallBottomLeft("&render=small&position=bottom-left"),
    SmallBottomRight("&render=small&position=bottom-right")
}
