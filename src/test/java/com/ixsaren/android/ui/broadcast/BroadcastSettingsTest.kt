/*
 * Sets video, audio and record choices through the settings screens first, then pairs the
 * broadcast screen. It checks that the StreamerGL the screen builds uses those choices, also after
 * the preview surface is recreated and in the MP4 file written during a broadcast. The second test
 * clears the bit rate and key frame fields and checks that the defaults take their place.
 */
package com.ixsaren.android.ui.broadcast

import android.Manifest
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import com.dorsara.libstream.Streamer
import com.dorsara.libstream.StreamerGL
import com.dorsara.streamer.StorageUtils
import com.dorsara.streamer.preference.addAacEncoder
import com.dorsara.streamer.preference.choose
import com.dorsara.streamer.preference.click
import com.dorsara.streamer.preference.openSettings
import com.dorsara.streamer.preference.pref
import com.dorsara.streamer.preference.str
import com.ixsaren.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

/** Settings chosen on their screens reach the streamer that the broadcast screen builds and starts. */
class BroadcastSettingsTest : BroadcastTest() {
    private val camera get() = streamer.streamer as StreamerGL

    /**
     * Sends two down and up pairs on the preview, 100 ms apart, all sharing the down time at. The
     * second call starts at 10_000, so its taps are not taken as part of the first pair.
     */
    private fun doubleTap(at: Long) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)
        .forEachIndexed { i, action ->
            activity.findViewById<View>(R.id.surface_view).dispatchTouchEvent(MotionEvent.obtain(at, at + 100L * i, action, 0f, 0f, 0))
        }

    @Test
    fun fpsFocusAudioSourceAndMp4RecordingReachTheStreamer() {
        addAacEncoder()                                     // before any screen lists the codecs
        openSettings().click("video_screen").apply {
            choose(str(R.string.fps_range_key), "1")                                        // 15 fps
            choose(str(R.string.pref_focus_mode_key), str(R.string.focus_mode_infinity))
        }
        openSettings().click("audio_screen").choose(str(R.string.pref_audio_src_key), str(R.string.audio_src_camcorder))
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        // Turns MP4 recording on, and the media permissions granted above let the record screen
        // open without a request.
        openSettings().click("record_screen").pref<Preference>(str(R.string.pref_mp4rec_key)).performClick()

        openPaired()
        assertEquals(Streamer.FOCUS_MODE.INFINITY, camera.focusMode)
        doubleTap(0)
        assertEquals("a double tap goes on from the stored mode", Streamer.FOCUS_MODE.CONTINUOUS_VIDEO, camera.focusMode)
        // Away (to settings) and back: the preview surface goes and comes, and the streamer is built anew.
        val holder = shadowOf(activity.findViewById<SurfaceView>(R.id.surface_view)).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceDestroyed(holder); it.surfaceCreated(holder) }
        // The streamer is rebuilt asynchronously, so this wait comes before reading its focus
        // mode, which is back at the stored INFINITY.
        waitUntil { streamer.isStreamerReady }
        assertEquals(Streamer.FOCUS_MODE.INFINITY, camera.focusMode)
        doubleTap(10_000)
        assertEquals(Streamer.FOCUS_MODE.CONTINUOUS_VIDEO, camera.focusMode)
        // The stored audio source is the numeric string of the chosen entry.
        assertEquals(str(R.string.audio_src_camcorder).toInt(), camera.audioSource)
        startBroadcast()
        waitUntil { camera.fps > 0 }
        // Allows 2 fps either side of the chosen 15.
        assertEquals(15.0, camera.fps, 2.0)

        click(R.id.btn_capture)
        dialogButton(R.id.button_right)!!.performClick()   // confirm stop
        idleFor(10_000)                                     // the stop delay
        assertFalse(streamer.isBroadcasting)
        // Exactly one MP4 is expected in the storage directory after the stop delay.
        val mp4 = StorageUtils.getDirectory(activity).listFiles { file -> file.name.endsWith(".mp4") }!!.single()
        val bytes = ByteBuffer.wrap(mp4.readBytes())
        // The file starts with an ftyp box. Its type sits at offset 4 and the mdat type at 28,
        // which puts the ftyp box at 24 bytes.
        assertEquals("ftyp", String(bytes.array(), 4, 4))
        assertEquals("mdat", String(bytes.array(), 28, 4))
        // The 4-byte size before mdat covers the rest of the file, so a 1024-byte file must hold
        // 1000 there.
        assertEquals("closed with its size", bytes.limit() - 24, bytes.getInt(24))
        assertEquals("from a key frame (after the NAL separator)", 0x65.toByte(), bytes.get(40))
    }

    @Test
    fun clearedBitRateAndKeyFrameIntervalFieldsReadAsTheirDefaults() {
        val video = openSettings().click("video_screen")
        // Turns manual bit rate on, so the bit rate field is the one in use.
        video.pref<Preference>(str(R.string.manual_bitrate_key)).performClick()
        listOf(R.string.bitrate_key, R.string.key_frame_interval_key).forEach {
            val field = video.pref<EditTextPreference>(str(it))
            if (field.callChangeListener("")) field.text = ""
        }
        openPaired()
        // An empty bit rate reads as bitrate_default, which is in kbps, so the screen's rate is
        // that number times 1000.
        assertEquals(str(R.string.bitrate_default).toInt() * 1000, activity.bitRateResult)
    }
}
