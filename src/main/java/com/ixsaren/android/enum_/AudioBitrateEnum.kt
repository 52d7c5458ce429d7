/*
 * Audio bitrate choices with a display label and value in kbps, from 128 down to 32.
 */
package com.ixsaren.android.enum_

enum class AudioBitrateEnum(val text: String, val value: Int) {
    OneHundredTwentyEightEnum("128 Kbps", 128),
    NinetySixEnum("96 Kbps", 96 ),
    SixtyFourEnum("64 Kbps", 64),
    ThirtyTwoEnum("32 Kbps", 32)
}
