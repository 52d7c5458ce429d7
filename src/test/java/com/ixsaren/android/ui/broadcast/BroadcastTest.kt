/*
 * Base for broadcast-screen tests, with a @Before step that registers two Robolectric cameras
 * before any screen opens. Subclasses call openPaired, which builds StreamerService by hand, hands
 * its binder to bindService, opens the screen for livenow, fires surfaceCreated and waits for the
 * ready streamer, then pairs through the dialog. startBroadcast continues from there. The screen,
 * activity and streamer properties are only usable after openPaired, and releaseService destroys
 * the kept ServiceController after each test.
 */
package com.ixsaren.android.ui.broadcast

import android.content.ComponentName
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.Range
import android.util.Size
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import com.dorsara.streamer.StreamerService
import com.ixsaren.android.AppTest
import com.ixsaren.android.R
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.StreamConfigurationMapBuilder
import java.time.Duration

/**
 * livenow's broadcast screen on a device with a back and a front camera (15 or 30 fps), its preview surface created
 * (as the system does once the window shows), StreamerService bound (Robolectric hands bindService the
 * binder registered for the component), and the live event paired; the stream URL is the stand-in's sink.
 */
abstract class BroadcastTest : AppTest() {
    lateinit var screen: ActivityController<BroadcastServiceActivity>
    lateinit var activity: BroadcastServiceActivity
    /**
     * Null until openPaired runs, so releaseService does nothing in tests that never built the
     * service.
     */
    private var service: ServiceController<StreamerService>? = null
    /**
     * Throws until the activity has bound the service; openPaired waits for that before anything
     * reads it.
     */
    val streamer get() = activity.mService!!

    @Before
    fun addCameras() {
        val cameras = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // forEachIndexed makes the camera ids "0" for the back lens and "1" for the front lens.
        listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEachIndexed { id, facing ->
            shadowOf(cameras).addCamera("$id", ShadowCameraCharacteristics.newCameraCharacteristics().also {
                val shadow = shadowOf(it)
                shadow.set(CameraCharacteristics.LENS_FACING, facing)
                shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
                shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                    StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1280, 720)).addOutputSize(Size(640, 480)).build())
                // Two fixed ranges, 15 to 15 and 30 to 30, are the only auto-exposure targets
                // either camera lists.
                shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, arrayOf(Range(15, 15), Range(30, 30)))
            })
        }
    }

    fun openPaired() {
        server.startStreamSink(0)
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildService(StreamerService::class.java).create().also { service = it }
        // bindService for this component is answered with the created service's own binder, so the
        // activity talks to this controller's instance.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, StreamerService::class.java), controller.get().onBind(null))

        screen = BroadcastScreen.open(this, "livenow")
        activity = screen.get()
        val holder = shadowOf(activity.findViewById<SurfaceView>(R.id.surface_view)).fakeSurfaceHolder
        // The fake holder does not call its callbacks on its own, so surfaceCreated is called by
        // hand on each one registered by the screen.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        waitUntil { activity.mService?.isStreamerReady == true }

        pair()
    }

    /** The pair button, then Stream to the live event. */
    fun pair() {
        click(R.id.pair_event_btn)
        // The dialog appears asynchronously, so the button is looked up again after the wait
        // instead of being kept from an earlier call.
        waitUntil { dialogButton(R.id.button_right) != null }
        dialogButton(R.id.button_right)!!.performClick()
        waitUntil { shown(R.id.btn_capture) }
    }

    /** The broadcast button, the speed test, then on air. */
    fun startBroadcast() {
        click(R.id.btn_capture)
        // Passes 20 to waitUntil, unlike the other waits here, and needs both the on-air view
        // shown and bytes received by the sink.
        waitUntil(20) { shown(R.id.connection_on_air) && server.streamBytes() > 0 }
    }

    @After
    fun releaseService() {
        service?.destroy()
    }

    fun click(id: Int) = activity.findViewById<View>(id).performClick()
    fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due, for steps that
     * depend on delays.
     */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Null when no dialog exists, the latest one is dismissed or it lacks the view, so callers can
     * poll it in a wait.
     */
    fun dialogButton(id: Int): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById(id)
}
