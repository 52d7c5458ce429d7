/*
 * Video bitrate choices with a display label and value in kbps, from 5000 down to 700.
 */
package com.ixsaren.android.enum_

enum class VideoBitrateEnum(val text: String, val value: Int) {
    FiveThousandEnum("5000 Kbps", 5000),
    ThreeThousandSevenHundredFiftyEnum("3750 Kbps", 3750 ),
    TwoThousandFiveHundredEnum ("2500 Kbps", 2500),
    OneThousandEnum("1000 Kbps", 1000),
    SevenHundredEnum("700 Kbps", 700)
}
