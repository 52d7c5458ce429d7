package com.dorsara.streamer.preference

import android.hardware.camera2.CameraCharacteristics as CC
import android.util.Range
import android.util.Rational
import android.util.Size
import androidx.preference.EditTextPreference
import androidx.preference.ListPreference
import com.dorsara.libstream.Streamer
import com.dorsara.streamer.CameraManager
import com.dorsara.streamer.SettingsUtils
import com.ixsaren.android.AppTest
import com.ixsaren.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StreamConfigurationMapBuilder

/** Video and audio settings, from the cameras and the AAC encoder the platform reports. */
class CameraAudioSettingsTest : AppTest() {
    private fun addCamera(id: String, facing: Int, sizes: List<Size>, vararg fps: Range<Int>) {
        val c = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(c).apply {
            set(CC.LENS_FACING, facing)
            set(CC.INFO_SUPPORTED_HARDWARE_LEVEL, CC.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CC.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().apply { sizes.forEach { addOutputSize(it) } }.build())
            set(CC.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(*fps))
            set(CC.CONTROL_AE_COMPENSATION_RANGE, Range(-4, 4))
            set(CC.CONTROL_AE_COMPENSATION_STEP, Rational(1, 2))
        }
        shadowOf(app.getSystemService(android.hardware.camera2.CameraManager::class.java)).addCamera(id, c)
    }

    private fun ListPreference.texts() = entries.map { it.toString() }

    @Test
    fun videoListsFromCamerasAndStoresWhatTheStreamerReads() {
        addCamera("0", CC.LENS_FACING_BACK, listOf(Size(1920, 1080), Size(1280, 720)), Range(15, 30), Range(30, 30))
        addCamera("1", CC.LENS_FACING_FRONT, listOf(Size(640, 480)), Range(30, 30))
        val video = openSettings().click("video_screen")
        val size = video.pref<ListPreference>(str(R.string.video_size_key))
        val fps = video.pref<ListPreference>(str(R.string.fps_range_key))
        assertEquals(listOf("Back camera (0)", "Front camera (1)"), video.pref<ListPreference>(str(R.string.cam_key)).texts())
        assertEquals(listOf("1920x1080", "1280x720"), size.texts())
        assertEquals("1", size.value) // 1280x720 until one is chosen
        assertEquals(listOf("Camera default", "15–30 fps", "30 fps"), fps.texts())
        assertEquals("-2 -1.5 -1 -0.5 0 0.5 1 1.5 2",
            video.pref<ListPreference>(str(R.string.pref_exposure_compensation_key)).texts().joinToString(" "))

        video.choose(str(R.string.video_size_key), "0")
        video.choose(str(R.string.fps_range_key), "1")
        video.pref<androidx.preference.Preference>(str(R.string.manual_bitrate_key)).performClick()
        val bitrate = video.pref<EditTextPreference>(str(R.string.bitrate_key))
        assertTrue(bitrate.isEnabled)
        if (bitrate.callChangeListener("3500")) bitrate.text = "3500"
        val camera = CameraManager.getCameraList(app, SettingsUtils.isCamera2Enabled(app))
            .first { it.cameraId == SettingsUtils.cameraId(app) }
        assertEquals(Streamer.Size(1920, 1080), SettingsUtils.videoSize(app, camera))
        assertEquals(Streamer.FpsRange(15, 30), SettingsUtils.fpsRange(app))
        assertEquals(3_500_000, SettingsUtils.videoBitRate(app))
        assertEquals("3500 kbps", bitrate.summary)

        // The front camera has one fps range: nothing to choose, and the stored range goes.
        video.choose(str(R.string.cam_key), "1")
        assertEquals("1", SettingsUtils.cameraId(app))
        assertEquals(listOf("640x480"), size.texts())
        assertFalse(fps.isEnabled)
        assertNull(SettingsUtils.fpsRange(app))
    }

    @Test
    fun audioOffersTheEncoderRatesAndChannelsAndLocksThemForBluetooth() {
        addAacEncoder()
        val audio = openSettings().click("audio_screen")
        val rate = audio.pref<ListPreference>(str(R.string.sample_rate_key))
        val channels = audio.pref<ListPreference>(str(R.string.channel_count_key))
        assertEquals(listOf("32000", "48000"), rate.texts())
        assertEquals(32000, SettingsUtils.sampleRate(app)) // the default 44100 is not offered: the first rate is
        assertEquals(listOf("Mono", "Stereo"), channels.texts())

        audio.choose(str(R.string.sample_rate_key), "48000")
        audio.choose(str(R.string.channel_count_key), "2")
        assertEquals(48000, SettingsUtils.sampleRate(app))
        assertEquals(2, SettingsUtils.channelCount(app))

        audio.pref<androidx.preference.Preference>(str(R.string.bluetooth_key)).performClick()
        assertTrue(SettingsUtils.useBluetooth(app))
        assertFalse(channels.isEnabled || rate.isEnabled || audio.pref<ListPreference>(str(R.string.pref_audio_src_key)).isEnabled)
        assertTrue(audio.pref<ListPreference>(str(R.string.bluetooth_src_key)).isEnabled)
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }
}
