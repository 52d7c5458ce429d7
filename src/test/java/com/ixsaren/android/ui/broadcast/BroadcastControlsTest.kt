/*
 * Checks that the paired broadcast screen's buttons change the StreamerGL camera and the stored
 * settings. It covers mute, torch, zoom by holding, the camera flip, the snapshot, the overlay
 * position dialog and the score page. Each test first pairs through openPaired. camera and
 * datastore are getters, so they read the current streamer and Koin's Datastore when they are
 * used.
 */
package com.ixsaren.android.ui.broadcast

import android.Manifest
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import com.dorsara.libstream.StreamerGL
import com.dorsara.streamer.StorageUtils
import com.ixsaren.android.R
import com.ixsaren.android.app.Datastore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Camera controls, overlay position, scoreboard, from the paired broadcast screen. */
class BroadcastControlsTest : BroadcastTest() {
    private val camera get() = streamer.streamer as StreamerGL
    private val datastore get() = GlobalContext.get().get<Datastore>()

    /**
     * Presses and releases with the clock advanced in between, so a held zoom button steps once on
     * press and again after its repeat delay.
     */
    private fun hold(id: Int, ms: Long) = activity.findViewById<View>(id).run {
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        idleFor(ms)
        dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0f, 0f, 0))
    }

    @Test
    fun muteFlashFlipZoomAndSnapshotReachTheCamera() {
        openPaired()
        click(R.id.btn_mute)
        assertTrue(streamer.isMuted)
        click(R.id.btn_mute)
        assertFalse(streamer.isMuted)

        click(R.id.btn_flash)
        assertTrue(camera.isTorchOn)

        hold(R.id.btn_zoom_plus, 600)         // 1.1x, then 1.2x after 500 ms
        assertEquals(1.2f, camera.zoom, 0.001f)
        assertEquals("1.2x", text(R.id.zoom_ratio))
        // A hold of 0 ms is a single step down, from 1.2x to 1.1x.
        hold(R.id.btn_zoom_minus, 0)
        assertEquals(1.1f, camera.zoom, 0.001f)

        assertTrue(shown(R.id.btn_flip))
        click(R.id.btn_flip)
        // The flip switches to camera 1 and resets both zoom, whose label is then hidden, and the
        // torch.
        assertEquals("1", camera.activeCameraId)
        assertFalse("zoom and torch start over", shown(R.id.zoom_ratio) || camera.isTorchOn)

        // The media permissions let the snapshot be written to the storage directory without a
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
        click(R.id.btn_shoot)
        // The toast carries the saved path after its prefix. The file name starts with the paired
        // event's id, 1001, and the file must be a non-empty JPEG.
        val saved = File(ShadowToast.getTextOfLatestToast().removePrefix("Saved to "))
        assertEquals(StorageUtils.getDirectory(activity), saved.parentFile)
        assertTrue(saved.name, saved.name.startsWith("1001_") && saved.name.endsWith(".jpg") && saved.length() > 0)
    }

    @Test
    fun overlayLocationDialogStoresPositionAndLoadsTheOverlayPage() {
        openPaired()
        val overlay = shadowOf(activity.findViewById<WebView>(R.id.overlay_web_view))
        click(R.id.btn_overlay_location)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 3, 3)   // Small, top left

        // The chosen row index is what Datastore keeps, and the overlay page is loaded with size,
        // corner and scale as query values.
        assertEquals(3, datastore.overlayPosition)
        assertEquals(server.baseUrl() + "overlay/?liveid=livenow&render=small&position=top-left&scale=1.0", overlay.lastLoadedUrl)

        click(R.id.btn_overlay_location)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)   // None
        assertEquals(0, datastore.overlayPosition)
        assertEquals("", overlay.lastLoadData.data)
    }

    @Test
    fun scoreButtonOpensTheEventsGameTrackerPage() {
        openPaired()
        click(R.id.btn_score)
        assertTrue(shown(R.id.score))
        // The score page carries the account's live id and password in its query.
        assertEquals(server.baseUrl() + "events/gametracker/1001?username=livenow&password=livenow-pass",
            shadowOf(activity.findViewById<WebView>(R.id.webViewScore)).lastLoadedUrl)
        // A second click hides the score view again.
        click(R.id.btn_score)
        assertFalse(shown(R.id.score))
    }
}
