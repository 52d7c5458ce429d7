package com.ixsaren.android.utils

/**
 * These strings are the event and parameter names sent to App Center Analytics. Renaming one changes the
 * reported key.
 */
class FirebaseUtils {

    companion object {
        // Screen event
        const val SCREEN_NAME = "ScreenName"
        const val QUALIFIED_CLASS_NAME = "QualifiedClass"

        // Transitions event
        const val TRANSITIONS_EVENT_TYPE = "Transitions"
        const val TRANSITIONS_NEW_STATE = "NewState"
        const val TRANSITIONS_BROADCAST = "Broadcast"
        const val TRANSITIONS_BROADCASTABLE = "Broadcastable"
        const val TRANSITIONS_PAIRING = "Pairing"

        // SpeedTest event
        const val SPEEDTEST_RESULT = "SpeedTestResult"
        const val SPEEDTEST_UPLOAD = "Upload"
        const val SPEEDTEST_SERVER = "Server"
        const val SPEEDTEST_BITRATE = "Bitrate"
        const val SPEEDTEST_PING = "Ping"
    }
}
