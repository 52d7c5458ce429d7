/*
 * Ends a speed test from a coroutine after a two-second pause.
 */
package com.ixsaren.android.ui.broadcast

import kotlinx.coroutines.delay

// Waits, then applies the measured bitrate and starts broadcasting.
suspend fun speedTestFinished(broadcastServiceActivity: BroadcastServiceActivity) {
    delay(2000L)
    broadcastServiceActivity.runOnUiThread {
        broadcastServiceActivity.toggleSpeedTestProgressWithTitle(false)
        // A null mService or streamer skips the bitrate change, yet broadcastClick still runs.
        broadcastServiceActivity.mService?.streamer?.changeBitRate(broadcastServiceActivity.bitRateResult)
        broadcastServiceActivity.broadcastClick()
    }
}
