/*
 * Broadcast kinds with numeric codes that differ from their ordinals: AUDIO_ONLY is ordinal 0 but
 * value 2.
 */
package com.ixsaren.android.enum_

enum class BroadcastTypeEnum(val value: Int) {
    AUDIO_ONLY(2),VIDEO(3)
}
