/*
 * Covers the broadcast lifecycle against StandInServer. The capture button runs the speed test and
 * then streams, and a closed stream sink leaves the screen off air with a toast. Stopping and then
 * ending closes the event on the server, and polling of live.info notices an event ended
 * elsewhere. Waits use waitUntil where the server replies on other threads, and idleFor where only
 * the main clock must run, such as for the stop delay and the broadcast timer.
 */
package com.ixsaren.android.ui.broadcast

import android.content.Intent
import android.view.View
import android.widget.TextView
import com.ixsaren.android.R
import com.ixsaren.android.app.Datastore
import com.ixsaren.android.ui.SpeedTestDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Start broadcasting (speed test, stream, statistics), its connection failure, stop and end. */
class BroadcastLiveTest : BroadcastTest() {
    @Test
    fun broadcastButtonRunsSpeedTestThenStreamsToTheAccountsUrl() {
        openPaired()
        click(R.id.btn_capture)
        val speedTest = ShadowDialog.getLatestDialog() as SpeedTestDialog
        // Both the on-air view and bytes at the stream sink are required, so the stream is really
        // flowing and not just marked live.
        waitUntil(20) { shown(R.id.connection_on_air) && server.streamBytes() > 0 }

        val bitRate = GlobalContext.get().get<Datastore>().lastBitrateUsed
        assertTrue("$bitRate", bitRate in 300_000..3_000_000)
        // The dialog shows the rate in kbps, so 2_000_000 reads as Bit rate set to 2000 kbps.
        assertEquals("Bit rate set to ${bitRate / 1000} kbps", speedTest.findViewById<TextView>(R.id.speedcheck_bitrate_result)!!.text)
        assertFalse(speedTest.isShowing)
        assertTrue(streamer.isBroadcasting)
        assertEquals(1, server.streamConnections())
        // Settings stay locked while live.
        assertFalse(activity.findViewById<View>(R.id.btn_settings).isEnabled)

        idleFor(2000)
        assertEquals("livenow", text(R.id.connection_name))
        assertTrue(text(R.id.connection_status), text(R.id.connection_status).endsWith("kbps"))
        // Two seconds of clock give a timer of 00:02.
        assertEquals("00:02", text(R.id.broadcast_time))
    }

    @Test
    fun unreachableStreamServerShowsItsErrorAndStaysOffAir() {
        openPaired()
        // With the sink closed, the connection attempt fails. The screen stays off air, and its
        // settings button is enabled again.
        server.stopStreamSink()
        click(R.id.btn_capture)

        waitUntil(20) { ShadowToast.getTextOfLatestToast() == "livenow: could not connect" }
        assertFalse(streamer.isBroadcasting)
        assertTrue(shown(R.id.connection_off_air))
        assertFalse(shown(R.id.connection_on_air))
        assertTrue(activity.findViewById<View>(R.id.btn_settings).isEnabled)
    }

    @Test
    fun stopThenEndEventEndsItOnTheServerAndReturnsToPairing() {
        openPaired()
        startBroadcast()
        click(R.id.btn_capture)
        dialogButton(R.id.button_right)!!.performClick()   // confirm stop
        idleFor(10_000)                                     // the stop delay
        assertFalse(streamer.isBroadcasting)
        assertTrue(shown(R.id.connection_off_air))
        // Stopping the stream leaves the event's status at L on the server, and only the end
        // confirmation below changes it.
        assertEquals("L", server.eventStatus("1001"))

        dialogButton(R.id.button_right)!!.performClick()   // yes, end the event
        // The end request goes to the server on another thread, so this waits for both the new
        // status and the dialog.
        waitUntil { server.eventStatus("1001") == "A" && ShadowDialog.getLatestDialog().isShowing }
        assertEquals("The event has ended.", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text)
        assertTrue(shown(R.id.pair_event_btn))
        assertFalse(shown(R.id.btn_capture))
    }

    @Test
    fun pollingSeesTheEventEndedElsewhereAndStopsTheStream() {
        openPaired()
        startBroadcast()
        server.endLiveEvent("livenow")
        // Lets the poll timer fire, so the screen asks the server and learns that the event has
        // ended.
        idleFor(3000)
        waitUntil { !streamer.isBroadcasting && shown(R.id.pair_event_btn) }
        assertTrue(shown(R.id.connection_off_air))
        // The streamer drops its event once it has stopped.
        assertEquals(null, streamer.event)
    }

    @Test
    fun eventIsPolledOnceHoweverOftenPairedAndNotAfterTheScreenIsGone() {
        openPaired()
        // Unpairing and pairing again must not leave two pollers, so 3 seconds bring exactly one
        // live.info call.
        screen.newIntent(Intent().putExtra(BroadcastServiceActivity.RESET_EXTRA, true))   // exit event, as the settings do
        pair()
        assertEquals(1, pollsIn(3000))
        // After the screen is destroyed, no poll reaches the server.
        screen.pause().stop().destroy()
        assertEquals(0, pollsIn(3000))
    }

    /** live.info calls that reach the server while the clock runs [ms] on. */
    private fun pollsIn(ms: Long): Int {
        // Sleeps 500 ms before counting, so calls sent from other threads have reached the
        // server's request log.
        fun polls() = Thread.sleep(500).let { server.requests().count { it.endsWith(" live.info") } }
        val before = polls()
        idleFor(ms)
        return polls() - before
    }
}
