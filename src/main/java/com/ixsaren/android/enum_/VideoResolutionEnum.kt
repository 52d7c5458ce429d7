/*
 * Video resolution choices with a label plus width and height in pixels, from 1920x1080 down to
 * 640x480.
 */
package com.ixsaren.android.enum_

enum class VideoResolutionEnum(val text: String, val width: Int, val height: Int) {
    OneThousandEightyHDEnum("1080p HD",1920, 1080 ),
    SevenHundredTwentyHDEnum ("720p HD", 1280, 720 ),
    FourHundredEightySDEnum("480p SD", 640, 480)
}
