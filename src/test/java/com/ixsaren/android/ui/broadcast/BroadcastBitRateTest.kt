/*
 * Feeds results straight into the speed test listener wrapped around the broadcast screen's
 * callback. It checks the bit rate the callback picks and stores in Datastore. Every accepted
 * result starts the stream, which shows a toast, so toast counts tell whether a stream start
 * followed.
 */
package com.ixsaren.android.ui.broadcast

import android.widget.TextView
import com.ixsaren.android.AppTest
import com.ixsaren.android.app.Datastore
import com.ixsaren.android.ui.speedtest.IxsarenSpeedTestListener
import com.speedchecker.android.sdk.Public.SpeedTestResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The speed test result -> bit rate rules of BroadcastServiceActivity.SpeedTestCallback, fed through
 * IxsarenSpeedTestListener as the speed test SDK feeds it: 40 % of the upload speed, between 300 kbps
 * and 3 Mbps, kept as the last bit rate; a failed test falls back to the last one, or says it failed.
 */
class BroadcastBitRateTest : AppTest() {
    @Test
    fun uploadSpeedMapsToBitRateWithinLimitsAndFailuresFallBackToTheLastOne() {
        val activity = BroadcastScreen.open(this, "livenow").get()
        val datastore = GlobalContext.get().get<Datastore>()
        val sdk = IxsarenSpeedTestListener(activity.SpeedTestCallback())
        val toasts = ShadowToast.shownToastCount()
        // 0.5 Mbit/s gives 200 kbps, raised to 300 kbps. 5 gives 2 Mbps as it is. 20 gives 8 Mbps,
        // capped at 3 Mbps.
        listOf(0.5f to 300_000, 5f to 2_000_000, 20f to 3_000_000).forEach { (mbps, bitRate) ->
            sdk.onTestFinished(SpeedTestResult(mbps, 12, "127.0.0.1"))
            assertEquals("$mbps Mbit/s", bitRate, activity.bitRateResult)
            assertEquals(bitRate, datastore.lastBitrateUsed)
        }
        waitUntil { ShadowToast.shownToastCount() == toasts + 3 }   // each then starts the stream (no event paired yet)

        datastore.lastBitrateUsed = 1_000_000
        // A fatal error takes the stored 1 Mbps and still starts the stream, hence the fourth
        // toast.
        sdk.onTestFatalError("unreachable")
        assertEquals(1_000_000, activity.bitRateResult)
        assertEquals(toasts + 4, ShadowToast.shownToastCount())

        datastore.lastBitrateUsed = 0
        // With no stored rate to fall back on, a missing result shows the failure dialog and
        // starts nothing.
        sdk.onTestFinished(null)
        assertEquals("The speed test failed. Please try again.",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        assertEquals(toasts + 4, ShadowToast.shownToastCount())
    }
}
