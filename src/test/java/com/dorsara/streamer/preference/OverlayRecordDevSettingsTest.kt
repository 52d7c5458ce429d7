/*
 * Opens the overlay, record and developer screens of the settings. It checks that each control
 * both updates its neighbours on screen and writes what SettingsUtils later reads. Values go in as
 * the dialogs and clicks would, through the shared click, choose and pref helpers. The developer
 * test seeds SharedPreferences first so it can watch dependent entries being removed.
 */
package com.dorsara.streamer.preference

import android.Manifest
import android.graphics.Bitmap
import androidx.preference.CheckBoxPreference
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import com.dorsara.streamer.SettingsUtils
import com.dorsara.streamer.StorageUtils
import com.ixsaren.android.AppTest
import com.ixsaren.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Overlay, record and developer options settings. */
class OverlayRecordDevSettingsTest : AppTest() {
    @Test
    fun overlayScaleIsStoredInTenthsWithItsSummary() {
        // The seek bar holds the scale in tenths: 10 reads as Scale: 1.0, and 15 shows as 1.5 and
        // is read back by overlayScaling as 1.5f.
        val seek = openSettings().click("overlay_screen").pref<SeekBarPreference>("overlaySeek")
        assertEquals("Scale: 1.0", seek.summary)
        if (seek.callChangeListener(15)) seek.value = 15
        assertEquals("Scale: 1.5", seek.summary)
        assertEquals(1.5f, SettingsUtils.overlayScaling(app))
    }

    @Test
    fun recordShowsTheFolderAndStoresMp4AndSnapshotChoices() {
        // The media permissions are granted up front, so opening the record screen requests none.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        val settings = openSettings()
        val record = settings.click("record_screen")
        assertNull(shadowOf(settings).lastRequestedPermission)
        val dir = record.pref<Preference>(str(R.string.pref_custom_dir_key))
        assertEquals(StorageUtils.getDirectory(app).absolutePath, dir.summary)
        // The folder is only shown as a summary, and its item is disabled.
        assertFalse(dir.isEnabled)

        record.pref<Preference>(str(R.string.pref_mp4rec_key)).performClick()
        assertTrue(prefs.getBoolean(str(R.string.pref_mp4rec_key), false))
        record.choose(str(R.string.pref_snapshot_quality_key), str(R.string.snapshot_quality_95))
        assertEquals(95, SettingsUtils.snapshotQuality(app))
        // Choosing PNG also disables the quality list.
        record.choose(str(R.string.pref_snapshot_format_key), str(R.string.snapshot_png))
        assertEquals(Bitmap.CompressFormat.PNG, SettingsUtils.snapshotFormat(app))
        assertFalse(record.pref<ListPreference>(str(R.string.pref_snapshot_quality_key)).isEnabled)
    }

    @Test
    fun developerOptionsEnableTheirItemsAndDropDependentValues() {
        // Seeds vertical video, a 15 to 30 fps range and the foreground service, so the clicks
        // below can be seen removing them.
        prefs.edit().putBoolean(str(R.string.vertical_video_key), true).putInt(str(R.string.fps_range_min_key), 15)
            .putInt(str(R.string.fps_range_max_key), 30).putBoolean(str(R.string.pref_foreground_service_key), true).commit()
        val dev = openSettings().click("developer_screen")
        fun box(id: Int) = dev.pref<CheckBoxPreference>(str(id))
        // With developer options off, their items start disabled.
        assertFalse(box(R.string.pref_camera2_key).isEnabled || box(R.string.pref_opengl_key).isEnabled)
        box(R.string.usb_camera_key).performClick() // USB camera and the foreground service exclude each other
        assertFalse(prefs.contains(str(R.string.pref_foreground_service_key)))

        // Turning developer options on enables their items, but the foreground service stays
        // disabled while the USB camera is on.
        box(R.string.pref_devopts_key).performClick()
        assertTrue(box(R.string.pref_camera2_key).isEnabled && box(R.string.pref_horizon_key).isEnabled)
        assertFalse(box(R.string.pref_foreground_service_key).isEnabled)
        // Camera2 starts on here, so this click turns it off, and the stored fps range goes with
        // it.
        box(R.string.pref_camera2_key).performClick()
        assertFalse(SettingsUtils.isCamera2Enabled(app))
        assertNull(SettingsUtils.fpsRange(app))
        // The horizon click removes the vertical video value, and the OpenGL click after it
        // disables the horizon item.
        box(R.string.pref_horizon_key).performClick()
        assertFalse(prefs.contains(str(R.string.vertical_video_key)))
        box(R.string.pref_opengl_key).performClick()
        assertFalse(box(R.string.pref_horizon_key).isEnabled)
    }
}
