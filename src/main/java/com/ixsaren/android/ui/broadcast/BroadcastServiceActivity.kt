/*
 * Drives the live-broadcast screen. It binds to a streaming service once the preview surface
 * exists, pairs the signed-in account with an event through the presenter, and moves the UI
 * between the pairing, broadcastable and on-air states. Before a video broadcast can start it
 * needs a bitrate, taken either from settings or from an upload speed test whose callback calls
 * broadcastClick again. While on air, the service reports statistics and audio through listener
 * callbacks, and each statistics tick redraws an overlay WebView into a bitmap that is handed to
 * the streamer. Every presenter call takes its credentials from the normal or the SSO account,
 * chosen by isSSO.
 */
package com.ixsaren.android.ui.broadcast

import android.Manifest
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.SurfaceHolder
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.view.GestureDetectorCompat

import com.ixsaren.android.R
import com.ixsaren.android.app.Datastore
import com.ixsaren.android.app.IxsarenApp
import com.ixsaren.android.databinding.ActivityBroadcastBinding
import com.ixsaren.android.databinding.ControlsBinding
import com.ixsaren.android.databinding.ControlsGlesBinding
import com.ixsaren.android.databinding.StatsBinding
import com.ixsaren.android.databinding.VumeterBinding
import com.ixsaren.android.enum_.OverlayPosition
import com.ixsaren.android.model.Event
import com.ixsaren.android.model.ScheduledEvent
import com.ixsaren.android.ui.BaseActivity
import com.ixsaren.android.ui.CustomChoiceDialog
import com.ixsaren.android.ui.CustomSimpleDialog
import com.ixsaren.android.ui.LongWaitDialog
import com.ixsaren.android.ui.SpeedTestDialog
import com.ixsaren.android.ui.events.CreateEventActivity
import com.ixsaren.android.ui.speedtest.IxsarenSpeedTestListener
import com.ixsaren.android.utils.*
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.analytics.EventProperties
import com.speedchecker.android.sdk.Public.SpeedTestOptions
import com.speedchecker.android.sdk.SpeedcheckerSDK
import com.dorsara.libstream.Streamer
import com.dorsara.libstream.StreamerGL
import com.dorsara.libstream.StreamerGLBuilder.OverlayConfig
import com.dorsara.streamer.ActivityCommons
import com.dorsara.streamer.Connection
import com.dorsara.streamer.Formatter
import com.dorsara.streamer.SettingsUtils
import com.dorsara.streamer.StreamerService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.android.ext.android.inject

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.properties.Delegates

@Suppress("DEPRECATION")
class BroadcastServiceActivity : ActivityCommons(), BroadcastContract.View,
    StreamerService.Listener {

    companion object {
        const val EVENT_EXTRA = "event_extra"
        const val RESET_EXTRA = "Reset"
        const val IS_SSO_LOGIN = "is_sso_login"
        private const val APP_PREVIOUSLY_STARTED = "appPreviouslyStarted"
        private const val CUSTOM_CHOICE_DIALOG_IS_SHOWING = "customChoiceDialogIsShowing"

        /**
         * Unused in this class; the other timing constants below are all in milliseconds.
         */
        const val AVERAGE_DURATION_SPEEDCHECK_PART: Long = 10000
        /**
         * Pause after a successful speed test before the dialog closes and capture is retried, in
         * milliseconds.
         */
        private const val WAIT_WITH_SPEEDCHECK: Long = 2000
        /**
         * Width of the overlay bitmap handed to the streamer; its height follows the surface's
         * aspect ratio.
         */
        private const val OVERLAY_WEBVIEW_WIDTH = 1280
        /**
         * Length of the stop-progress animation and of the wait before stopBroadcastRunnable runs,
         * in milliseconds.
         */
        private const val STOP_BROADCAST_DELAY: Long = 10000

        private const val RC_CAMERA_AND_RECORD_AUDIO_PERMISSIONS = 101
        private const val RC_STORAGE_PERMISSIONS = 102
        private const val RC_NOTIFICATIONS_PERMISSIONS = 103

        /**
         * Lives in the companion, so one value is shared by every instance and readable outside
         * the activity; it is set true when an event is paired and false on return to pairing.
         */
        var eventPaired: Boolean = false

        /**
         * Bounds in bits per second; SpeedTestCallback.finished clamps its computed bitrate into
         * this range.
         */
        private const val MIN_BIT_RATE = 300_000
        private const val MAX_BIT_RATE = 3_000_000

        private const val TAG = "BroadcastService"
    }

    private lateinit var binding: ActivityBroadcastBinding
    private lateinit var controlsGlesBinding: ControlsGlesBinding
    private lateinit var vuMeterBinding: VumeterBinding
    private lateinit var controlsBinding: ControlsBinding
    private lateinit var statsBinding: StatsBinding
    private var speedTestDialog: SpeedTestDialog? = null
    private var longProgressDialog: LongWaitDialog? = null

    private var customChoiceDialog: CustomChoiceDialog? = null

    /**
     * Stays 0 until the first zoom; zoom() clamps any product to at least 1, and zoomClick turns 0
     * into 1 before multiplying.
     */
    private var mScaleFactor = 0f
    private var mScaleGestureDetector: ScaleGestureDetector? = null
    /**
     * Video bitrate in bits per second for the next broadcast. 0 means automatic, which makes
     * broadcastClick run a speed test first for video events.
     */
    internal var bitRateResult = 0

    /**
     * Set from the event's broadcast type. False means audio-only: the preview, zoom, FPS and flip
     * are hidden and no speed test runs.
     */
    private var videoBroadcastAllowed = false

    /**
     * Both are non-null only while a zoom button is held; runZoomActions uses zoomRunnable as its
     * "already repeating" flag.
     */
    private var zoomHandler: Handler? = null
    private var zoomRunnable: Runnable? = null

    private lateinit var sharedPreferences: SharedPreferences

    /************************************************
     * Android Permission Stuff
     */
    @SuppressLint("InlinedApi")
    private val cameraRecordAndAudioPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE){
        // From Android 14 the foreground-service permissions are requested together with camera
        // and microphone access.
        arrayOf(Manifest.permission.FOREGROUND_SERVICE_CAMERA, Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    }
    else {
        arrayOf(
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        )
    }

    @SuppressLint("InlinedApi")
    private val storagePermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
        // Android 13 and later use per-media read permissions; these gate the score page's image
        // picker and the snapshot button.
        arrayOf(
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO
        )
    }
    else {
        arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /**
     * Requested only once, after the first camera/audio permission result, and only on Android 13
     * and later (see onRequestPermissionsResult).
     */
    @SuppressLint("InlinedApi")
    private val notificationPermissions = arrayOf(
        Manifest.permission.POST_NOTIFICATIONS
    )
    /************************************************/

    /************************************************
     * Live End & Streaming logic
     */

    private var justCreatedAudio = false
    /**
     * Loaded from the datastore in initViews and changed through the overlay dialog; decides both
     * the overlay page and where the level meter sits.
     */
    private var overlayPosition: OverlayPosition = OverlayPosition.None
    /**
     * The overlay WebView is drawn into this bitmap. It is created at OVERLAY_WEBVIEW_WIDTH when
     * the service connects, and updateOverlays creates a new one whenever its size no longer
     * matches the WebView.
     */
    private var overlayBitmap: Bitmap? = null

    /**
     * Only a switch to landscape rebuilds the preview surface; the other orientations are just
     * logged.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        when (newConfig.orientation) {
            Configuration.ORIENTATION_LANDSCAPE -> {
                IxsarenApp.log("LANDSCAPE is now")
                reCreateSurface()
            }
            Configuration.ORIENTATION_PORTRAIT -> IxsarenApp.log("PORTRAIT is now")
            Configuration.ORIENTATION_UNDEFINED -> IxsarenApp.log("UNDEFINED is now")
            Configuration.ORIENTATION_SQUARE -> IxsarenApp.log("ORIENTATION_SQUARE is now")
        }
    }

    /**
     * Multiplies the current scale by a pinch or button factor, clamps it to 1..maxZoom, and
     * applies it only when the streamer has started and supports zoom. The clamped value is stored
     * before the small-change check, so skipped steps still add up. From 1.0 with a factor of 1.02
     * the scale becomes 1.02, which is within 0.1 of a streamer zoom of 1.0 and is skipped.
     * Repeated steps keep growing until the gap reaches 0.1.
     */
    fun zoom(scaleFactor: Float): Boolean {
        val streamer = mService?.streamer ?: return false
        val service = mService ?: return false
        if (service.streamer != null && service.streamer!!.isZoomSupported && service.streamerState == Streamer.CAPTURE_STATE.STARTED) {
            this.mScaleFactor = max(1.0f, min(mScaleFactor * scaleFactor, streamer.maxZoom))
            val diffZoomValue = abs(this.mScaleFactor - service.streamer!!.zoom)
            if (this.mScaleFactor > 1f && diffZoomValue < 0.1f) {
                // ignore changes smaller than 0.1 while zoomed in
                return false
            }
            // Rounds to one decimal, so 1.26 becomes 12.6, then 13, then 1.3 before it reaches the
            // streamer and the label.
            this.mScaleFactor = (this.mScaleFactor * 10).roundToInt() / 10f
            service.streamer!!.zoomTo(this.mScaleFactor)
            statsBinding.zoomRatio.text = String.format(getString(R.string.zoom_ratio2), streamer.zoom)
            // The zoom label is shown only above 1.0x.
            statsBinding.zoomRatio.visibility = if (this.mScaleFactor > 1.0f) View.VISIBLE else View.GONE
            return true
        }
        return false
    }

    override fun getHandler(): Handler {
        return mHandler
    }

    override fun updateStreamerState() {
        updateButtons()
    }

    override fun updateOnOffAir(statusEnum: AirStatusEnum) {
        airStatusSign(statusEnum)
    }

    /**
     * The service calls this with each statistics sample. Besides FPS and duration it refreshes
     * the overlay bitmap, so overlay capture runs at the statistics rate.
     */
    override fun updateStatistics(stats: StreamerService.StreamerStats) {
        statsBinding.fps.text = mFormatter.fpsToString(stats.fps)
        statsBinding.broadcastTime.text = mFormatter.timeToString(stats.duration)
        updateOverlays()
        val connCount = stats.connName.size
        // Walks the fixed row views (three of each, set in initViews); rows past the service's
        // connection count are hidden.
        for (i in 0 until min(mConnectionNames.size, mConnectionStatuses.size)) {
            if (i < connCount) {
                mConnectionNames[i].visibility = View.VISIBLE
                mConnectionStatuses[i].visibility = View.VISIBLE
                var connName: String? = stats.connName[i]
                var connStatus: String? = stats.connStatus[i]
                // Status text turns yellow while packet loss on that connection is rising.
                @ColorInt val connStatusColor = if (stats.isPacketLossIncreasing[i]) Color.YELLOW else Color.WHITE
                // A missing or empty name or status means the connection hasn't reported yet, so
                // the row shows the "connecting" text with a blank name.
                if (connName == null || connStatus == null || connName.isEmpty() || connStatus.isEmpty()) {
                    connStatus = getString(R.string.broadcast_status_connecting)
                    connName = ""
                }
                mConnectionNames[i].text = connName
                mConnectionStatuses[i].setTextColor(connStatusColor)
                mConnectionStatuses[i].text = connStatus
            } else {
                mConnectionNames[i].visibility = View.GONE
                mConnectionStatuses[i].visibility = View.GONE
            }
        }
    }

    override fun onAudioDelivered(data: ByteArray, channelCount: Int, sampleRate: Int) {
        // The service's raw audio bytes feed the level meter directly, together with the channel
        // count and sample rate.
        vuMeterBinding.audioLevelMeter.putBuffer(data, channelCount, sampleRate)
    }

    override fun onConnectionError(errorText: String) {
        showToast(errorText)
    }

    /**
     * The surface lifecycle drives the service binding: creation binds, destruction detaches and
     * unbinds. The service is therefore attached only while a preview surface exists.
     */
    private val mPreviewHolderCallback: SurfaceHolder.Callback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            // A second surfaceCreated while a holder is still kept is ignored, so one surface
            // never binds twice.
            if (mHolder != null) {
                IxsarenApp.log("SurfaceHolder already exists")
                return
            }
            mHolder = holder
            bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE)
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
            IxsarenApp.log("surfaceChanged() ${width}x$height")
            // Before the service connects this does nothing; onServiceConnected then reads the
            // view size itself.
            mService?.setSurfaceSize(Streamer.Size(width, height))

            // Keeps the overlay WebView's aspect ratio in step with the new surface size.
            handleOverlayDimens()

        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            // Detaches and clears mHolder before unbinding, so the next surfaceCreated starts
            // clean and binds again.
            mService?.detach()
            mHolder = null
            unbindService(mServiceConnection)
        }
    }

    internal var mService: StreamerService? = null

    /**
     * Starts the streaming service, as a foreground service on Android 8 and later, but only when
     * camera permission is already granted; otherwise it only logs an error. Binding happens
     * separately, in surfaceCreated.
     */
    private fun checkCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            if (ActivityCompat.checkSelfPermission(
                    this, Manifest.permission.CAMERA
                )
                == PackageManager.PERMISSION_GRANTED){
                startForegroundService(mServiceIntent)
            } else {
                Log.e(TAG, getString(R.string.camera_permisson_error_msg))
            }
        } else{
            startService(mServiceIntent)
        }
    }



    private val mServiceConnection = object : ServiceConnection {
        // Attaches the service to the current preview surface with a fresh overlay bitmap, the
        // orientation and the bitrate, then rebuilds the UI from what the service reports.
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            IxsarenApp.log("onServiceConnected")
            mService = (binder as StreamerService.LocalBinder).service
            val holder = mHolder
            // If the surface is already gone, attachment is skipped and only the buttons are
            // refreshed.
            if (holder != null) {
                val size = Streamer.Size(binding.aflSurfaceInc.surfaceView.width, binding.aflSurfaceInc.surfaceView.height)

                // 1280 x overlayHeight
                val overlayWidth: Int = OVERLAY_WEBVIEW_WIDTH
                // Example: a 1920×1080 surface gives 1280 × (1080 / 1920) = 720, so the overlay
                // bitmap is 1280×720.
                val overlayHeight: Int = (overlayWidth * (size.height.toFloat() / size.width.toFloat())).toInt()

                IxsarenApp.log("onServiceConnected(): VideoSize: ${size.width} x ${size.height}")

                overlayBitmap = Bitmap.createBitmap(overlayWidth, overlayHeight, Bitmap.Config.ARGB_8888)

                val overlayConfigs = arrayOf(
                    OverlayConfig(
                        overlayBitmap!!,
                        1.0f,
                        0.0f,
                        0.0f
                    )
                )

                val service = mService
                if (service != null) {
                    // The paired event is handed over before attach.
                    if (event != null) service.setEvent(event)
                    service.attach(
                        this@BroadcastServiceActivity, holder.surface, size,
                        videoOrientation(), displayRotation(), overlayConfigs, bitRateResult
                    )

                    // With no streamer, the preview ratio and the focus mode are left as they are.
                    if (service.streamer != null) {
                        val activeCameraVideoSize =
                            (service.streamer as StreamerGL).activeCameraVideoSize
                        updatePreviewRatio(binding.aflSurfaceInc.previewAfl, activeCameraVideoSize)
                        // A streamer built anew starts at the stored focus mode; the gestures go on
                        // from the streamer's mode.
                        mFocusMode = (service.streamer as StreamerGL).focusMode
                    }

                    // If the service is already broadcasting, the on-air UI is restored and video
                    // permission is read from the service's event.
                    if (service.isBroadcasting) {
                        videoBroadcastAllowed = service.event?.broadcastType.isVideoBroadcastType()
                        transitionToBroadcastState()
                    }

                    // Names containing CDATA are cut to the text between the position at index 1
                    // of indexesOf("[") and the first "]"; other names are used as they are.
                    val evName = event?.eventName?.let { name ->
                        if (name.contains("CDATA")) {
                            name.substring(
                                name.indexesOf(
                                    "["
                                )[1] + 1, name.indexOf("]")
                            )
                        } else name
                    }

                    statsBinding.broadcastTitle.text = getString(R.string.broadcasting_floating_info, evName ?: getString(R.string.broadcasting_floating_info_unk))

                }

            }

            updateButtons()

            // An audio-only event loaded from an intent waits here for the service before it
            // enters the broadcastable state (see broadcastNewEvent).
            if (justCreatedAudio){
                transitionToBroadcastableState(event)
                justCreatedAudio = false
            }

        }

        // Android calls this only when the service connection is lost, not on unbindService.
        override fun onServiceDisconnected(name: ComponentName) {
            mService = null
            updateButtons()
        }
    }



    /************************************************/

    private var mConnectionStatuses = listOf<TextView>()
    /**
     * Row views for up to three connections, filled in initViews; updateStatistics indexes both
     * lists in step.
     */
    private var mConnectionNames = listOf<TextView>()
    /**
     * Pending WebView file-chooser callback. onShowFileChooser sets it, and getFile answers and
     * clears it.
     */
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set when the score page finishes loading and reset when the score panel is closed.
     */
    private var finishedLoading = false
    /**
     * Targets StreamerService for both starting and binding; it is assigned in onCreate.
     */
    private lateinit var mServiceIntent: Intent

    // Injected
    private val datastore: Datastore by inject()
    private val presenter: BroadcastPresenter by inject()

    /**
     * Chooses which stored account (normal or SSO) every presenter call, overlay and connection
     * uses. It is read from the launch intent and updated in onNewIntent.
     */
    private var isSSO by Delegates.notNull<Boolean>()
    private var event: Event? = null
    private var mHolder: SurfaceHolder? = null
    /**
     * Runs the event-ended polling; removeCallbacks on this handler stops the chain.
     */
    lateinit var mainHandler: Handler
    private var mHandler = Handler(Looper.getMainLooper())
    /**
     * Holds only the delayed stopBroadcastRunnable.
     */
    private var broadcastStopHandler = Handler(Looper.getMainLooper())
    @SuppressLint("ClickableViewAccessibility")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read first, because loadExternalData and the pairing paths branch on it.
        intent.getBooleanExtra(IS_SSO_LOGIN, false).also { isSSO = it }

        mainHandler = Handler(Looper.getMainLooper())

        /************************************************
         * Set up UI
         */
        sharedPreferences = getPreferences(MODE_PRIVATE) ?: return

        // All five bindings wrap the same inflated root; the smaller ones only bind views inside
        // it.
        binding = ActivityBroadcastBinding.inflate(layoutInflater)
        controlsGlesBinding = ControlsGlesBinding.bind(binding.root)
        vuMeterBinding = VumeterBinding.bind(binding.root)
        controlsBinding = ControlsBinding.bind(binding.root)
        statsBinding = StatsBinding.bind(binding.root)

        setContentView(binding.root)

        // The speed-test SDK is initialised here, before startSpeedTest can use it.
        SpeedcheckerSDK.init(this)

        mFormatter = Formatter(this)

        // Request permission to access camera and audio
        initPermissions()

        initViews()

        // The surface callback reads mServiceIntent, which is assigned a few lines below; surface
        // callbacks arrive only after the window is attached, which is after onCreate returns.
        binding.aflSurfaceInc.surfaceView.holder?.addCallback(mPreviewHolderCallback)

        // Set up gesture detectors
        mScaleGestureDetector = ScaleGestureDetector(this, MyScaleListener())
        mDetector = GestureDetectorCompat(this, MyGestureListener())

        // Get service intent
        mServiceIntent = Intent(applicationContext, StreamerService::class.java)

        // Starts the service if permitted; binding follows when the surface appears.
        checkCameraPermission()

        // An event passed in the launch intent is loaded straight away.
        intent.extras?.let {
            broadcastNewEvent(it)
        }

        presenter.onViewCreated(this)
        /************************************************/
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Back first closes an open score panel and returns to landscape. Otherwise it drops the
        // paired event from both the activity and the service, blanks the score page and hands
        // back to the dispatcher.
        if (binding.score.webViewScoreRoot.visibility == View.VISIBLE) {
            binding.score.webViewScoreRoot.visibility = View.GONE
            hideKeyboard()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            event = null
            mService?.event = null
            binding.score.webViewScore.loadUrl("")
            onBackPressedDispatcher.onBackPressed()
        }
        if (binding.score.webViewScore.canGoBack()) {
            binding.score.webViewScore.goBack()
        }
    }

    override fun loadExternalData() {
        // Fetches event types with the active account's credentials; the nested lets mean that any
        // missing field skips the request silently.
        if (!isSSO) {
            datastore.userAccount?.let { account ->
                account.authLiveId?.let { authLiveId ->
                    account.authLivePw?.let { authLivePw ->
                        presenter.getEventTypes(this, authLiveId, authLivePw)
                    }
                }
            }
        } else {
            datastore.SSOUserAccount?.let { account ->
                account.authLiveId?.let { authLiveId ->
                    account.idToken?.let { idToken ->
                        account.accessToken?.let { accessToken ->
                            account.refreshToken?.let { refreshToken ->
                                presenter.getEventTypesTokens(this, authLiveId, idToken, accessToken, refreshToken)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs an upload speed test, with the download phase given 0 ms, and reports through
     * SpeedTestCallback. finished() then sets bitRateResult and calls broadcastClick again.
     */
    private fun startSpeedTest(){

        val speedTestOptions = SpeedTestOptions()

        speedTestOptions.downloadTimeMs = 0

        val speedCallback = SpeedTestCallback()
        SpeedcheckerSDK.SpeedTest.setOnSpeedTestListener(IxsarenSpeedTestListener(speedCallback))

        // The server label is "City, CC" when both are known, else the country code, else the
        // localised "unknown".
        SpeedcheckerSDK.SpeedTest.getBestServer(this) {
            if (it?.Location?.City == null || it.Location.CountryCode == null) {
                if (it?.Location?.CountryCode != null) {
                    speedCallback.serverFound(it.Location.CountryCode)
                } else {
                    speedCallback.serverFound(getString(R.string.unknown))
                }
            } else {
                speedCallback.serverFound("${it.Location.City}, ${it.Location.CountryCode}")
            }
        }

        SpeedcheckerSDK.SpeedTest.startTest(this, speedTestOptions)

        toggleSpeedTestProgressWithTitle(true)

    }

    override fun toggleProgressEndingEvent(isShown: Boolean){
        // Replaces any wait dialog already showing, so only one LongWaitDialog is tracked;
        // stopBroadcast drives its progress.
        if (isShown){
            if (longProgressDialog?.isShowing == true){
                longProgressDialog?.dismiss()
            }
            LongWaitDialog(this).apply {
                longProgressDialog = this
                setImmersiveMode(this@BroadcastServiceActivity)
            }
        } else {
            if (longProgressDialog?.isShowing == true){
                longProgressDialog?.dismiss()
            }
        }
    }

    fun toggleSpeedTestProgressWithTitle(show: Boolean){
        // Dismisses any earlier dialog before creating a new one, so speedTestDialog always refers
        // to the one SpeedTestCallback should update.
        if (show){
            speedTestDialog?.dismiss()
            SpeedTestDialog(this).apply {
                speedTestDialog = this
                setImmersiveMode(this@BroadcastServiceActivity)
            }
        } else {
            speedTestDialog?.dismiss()
        }
    }

    private fun displayBadSpeedTest(){
        // Shown when the speed test fails and no earlier bitrate is stored; OK only closes it.
        AlertDialog.Builder(this)
            .setMessage(R.string.dialog_speedtest_failed)
            .setPositiveButton(R.string.btn_ok) { dialog, _ ->

            }
            .setCancelable(false)
            .create().apply {
                setImmersiveMode(this@BroadcastServiceActivity)
            }
    }

    private fun setCustomChoiceDialogFlagToNotShow(){
        // Clears the persisted flag so that onResume won't reopen the scheduled-event choice
        // dialog.
        sharedPreferences.edit()?.let { sp ->
            with (sp){
                putBoolean(CUSTOM_CHOICE_DIALOG_IS_SHOWING, false)
            }
            sp.apply()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        // A new intent forgets any pending choice dialog and re-reads the SSO flag. With the Reset
        // extra it also drops the event and returns to pairing. setIntent keeps getIntent() in
        // step with the new extras.
        super.onNewIntent(intent)

        setCustomChoiceDialogFlagToNotShow()

        customChoiceDialog = null

        IxsarenApp.log("on new broadcast intent isSSO: $isSSO")

        isSSO = intent?.getBooleanExtra(IS_SSO_LOGIN, false) ?: false

        setIntent(intent)
        val shouldReset = intent?.getBooleanExtra(RESET_EXTRA, false) ?: false
        if (shouldReset) {
            event = null
            mService?.event = null
            transitionFromBroadcastToPairingState()
        }
        IxsarenApp.log("on new intent in broadcast activity, input data it is $isSSO and reset is $shouldReset")
    }

    override fun onResume() {
        super.onResume()

        // Reopens the choice dialog if its flag is still set; onStop dismisses the dialog but
        // leaves the flag.
        if (sharedPreferences.getBoolean(CUSTOM_CHOICE_DIALOG_IS_SHOWING, false)){
            customChoiceDialog?.show()
        }

        // Re-reads the bitrate setting, since the settings screen may have changed it while
        // paused.
        maybeSetManualBitrate()
        // Orientation is left free while the score panel is open and held in landscape otherwise.
        requestedOrientation =
            if (binding.score.webViewScoreRoot.visibility == View.VISIBLE)
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // To free-float screen orientation
            else ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        // Preview touch handling is installed here and removed in onPause, so gestures only work
        // while the activity is in the foreground.
        binding.aflSurfaceInc.surfaceView.setOnTouchListener(MyOnTouchListener())
        updateButtons()
        setImmersiveMode()
        updateOverlayContent()
        handleOverlayDimens()

        // Restores the on-air UI when returning to a service that is still broadcasting.
        mService?.let {
            if (it.isBroadcasting){
                transitionToBroadcastState()
            }
        }

        // The meter animates only when the service isn't muted.
        mService?.let {
            if (!it.isMuted) {
                vuMeterBinding.audioLevelMeter.startAnimating()
            }
        }

    }

    override fun onPause() {
        super.onPause()
        // Stops the meter animation and the preview gestures; onResume restores both.
        vuMeterBinding.audioLevelMeter.pauseAnimating()
        binding.aflSurfaceInc.surfaceView.setOnTouchListener(null)
    }



    override fun onStop() {
        super.onStop()
        IxsarenApp.log("on stop broadcast")

        // The dialog is dismissed but its persisted flag stays, so onResume can show it again.
        customChoiceDialog?.dismiss()
    }

    override fun onDestroy() {
        // Stops the three-second polling chain so it doesn't outlive the activity.
        mainHandler.removeCallbacks(checkForEventEnded)
        super.onDestroy()
    }

    /**
     * Wires every control and sets up the initial pairing UI. Because of the annotation,
     * EasyPermissions calls it again once camera and audio are granted, so it can run twice; every
     * listener is simply reassigned.
     */
    @AfterPermissionGranted(RC_CAMERA_AND_RECORD_AUDIO_PERMISSIONS)
    private fun initViews() {
        controlsBinding.btnCapture.setOnClickListener { broadcastClick() }
        controlsBinding.btnFlash.setOnClickListener { onFlashClick() }
        controlsBinding.btnSettings.setOnClickListener { openSettings() }
        controlsBinding.btnMute.setOnClickListener { onMuteClick() }
        controlsGlesBinding.btnFlip.setOnClickListener { onFlipClick() }
        // This listener is replaced further down by one that opens the overlay dialog.
        controlsGlesBinding.btnOverlayLocation.setOnClickListener { onFlipClick() }
        controlsGlesBinding.btnScore.setOnClickListener { showScore() }
        // A long press reloads the score page; returning true consumes the long click.
        controlsGlesBinding.btnScore.setOnLongClickListener { refreshScore() }
        // An empty click listener makes the score root consume taps, so they don't reach the views
        // beneath it.
        binding.score.root.setOnClickListener { }
        binding.score.webViewScoreClose.setOnClickListener {
            hideKeyboard()
            binding.score.webViewScoreRoot.visibility = View.GONE
            finishedLoading = false
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        binding.score.webViewScore.webChromeClient = object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // Image uploads on the score page need storage access; without it the chooser is
                // declined and the permission request starts instead.
                if (requestStoragePermission()) {
                    mFilePathCallback = filePathCallback
                    getFile.launch("image/*")
                    return true
                } else return false

            }
        } // Enable selection score of image from storage
        binding.score.webViewScore.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                finishedLoading = true
            }
        }
        // The initial pairing state hides the preview and the meter until an event is paired.
        binding.aflSurfaceInc.previewAfl.visibility = View.INVISIBLE
        vuMeterBinding.audioLevelMeter.visibility = View.INVISIBLE
        buttonPairCapture(false)
        updateOnOffAir(AirStatusEnum.OFF_AIR)
        controlsGlesBinding.btnFlip.setOnClickListener { onFlipClick() }
        controlsGlesBinding.btnShoot.setOnClickListener {
            if (requestStoragePermission()) {
                onShootClick()
            }
        }
        // Row order matters: updateStatistics matches index i here with connection i from the
        // service.
        mConnectionStatuses = listOf(
            statsBinding.connectionStatus,
            statsBinding.connectionStatus1,
            statsBinding.connectionStatus2
        )
        mConnectionNames = listOf(
            statsBinding.connectionName,
            statsBinding.connectionName1,
            statsBinding.connectionName2
        )
        controlsBinding.btnSettings.updateBtnActivation(true)
        controlsBinding.btnFlash.updateBtnActivation(true)
        controlsBinding.btnMute.updateBtnActivation(true)
        buttonPairCapture(false)

        binding.pairEventBtn.setOnClickListener {
            // Pairing needs camera and audio permission; without it the request is repeated. The
            // button hides while the presenter looks up the live event. The non-SSO path sends
            // empty strings for missing credentials, while the SSO path skips the call.
            if (hasCameraAndRecordAudioPermissions()) {
                binding.pairEventBtn.visibility = View.INVISIBLE
                if (!isSSO) {
                    datastore.userAccount?.let {
                        presenter.getLiveEvent(this, it.authLiveId ?: "", it.authLivePw ?: "")
                    }
                } else {
                    datastore.SSOUserAccount?.let { account ->
                        account.authLiveId?.let { authLiveId ->
                            account.idToken?.let { idToken ->
                                account.accessToken?.let { accessToken ->
                                    account.refreshToken?.let { refreshToken ->
                                        presenter.getLiveEventTokens(this, authLiveId, idToken, accessToken, refreshToken)
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                initPermissions()
            }
        }

        controlsGlesBinding.btnOverlayLocation.setOnClickListener {
            displayOverlayOptionsDialog()
        }

        // Overlay WebView setup
        WebView.enableSlowWholeDocumentDraw()
        binding.overlayWebView.apply {
            webViewClient = WebViewClient()
            settings.javaScriptEnabled = true
            setBackgroundColor(Color.TRANSPARENT)
            loadUrl("https://broadcaster.example".withWebHost())
        }

        // Restores the saved position, stored as an ordinal by the overlay dialog, and moves the
        // meter to match.
        overlayPosition = datastore.overlayPosition.getOverlayPositionEnum()
        bindOverlay()

        // Zoom buttons become visible here only if a streamer already exists;
        // transitionToBroadcastableState sets them from videoBroadcastAllowed.
        mService?.streamer?.let {
            it.isZoomSupported
            controlsGlesBinding.btnZoomPlus.visibility = View.VISIBLE
            controlsGlesBinding.btnZoomMinus.visibility = View.VISIBLE
        }

        // Press-and-hold zoom: runZoomActions starts a repeating step on down and cancels it on
        // up.
        controlsGlesBinding.btnZoomMinus.setOnTouchListener { _, motionEvent ->
            runZoomActions(false, motionEvent.action)
        }

        controlsGlesBinding.btnZoomPlus.setOnTouchListener { _, motionEvent ->
            runZoomActions(true, motionEvent.action)
        }
    }

    private fun refreshScore(): Boolean {
        loadScore()
        Toast.makeText(this, "Reloaded", Toast.LENGTH_SHORT).show()
        return true
    }

    /**
     * Uses the focused view's window token, or a new View's when nothing has focus.
     */
    private fun hideKeyboard() {
        val inputMethodManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow((currentFocus ?: View(this)).windowToken, 0)
    }

    private fun showScore() {
        // Toggles the score panel. Opening frees the orientation and loads the page only when the
        // WebView has no real URL yet, so reopening keeps the current page state.
        if (binding.score.webViewScoreRoot.visibility == View.VISIBLE) {
            binding.score.webViewScoreRoot.visibility = View.GONE
            binding.score.webViewScore.stopLoading()
            hideKeyboard()
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        } else {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            binding.score.webViewScoreRoot.visibility = View.VISIBLE
            if (binding.score.webViewScore.url == null || binding.score.webViewScore.url == "" || binding.score.webViewScore.url == "about:blank") {
                loadScore()
            }
        }
    }

    private fun loadScore() {
        // Needs a paired event and an account for the active login type. JavaScript and file
        // access are switched on before the game-tracker page for the event id loads.
        if (event != null) {
            val account = if (!isSSO)
                datastore.userAccount else datastore.SSOUserAccount
            if (account != null) {
                binding.score.webViewScore.settings.javaScriptEnabled =
                    true // Enable javascript for score tracking service
                binding.score.webViewScore.settings.allowFileAccess =
                    true // Enable file access for gallery selection
                binding.score.webViewScore.loadUrl("https://${getString(R.string.ixsaren_host)}/events/gametracker/${event?.id}?username=${account.authLiveId}&password=${account.authLivePw}".withWebHost())
            }
        } else {
            Toast.makeText(this, "Must have an event to show scoreboard", Toast.LENGTH_LONG)
                .show()
        }
    }

    private fun runZoomActions(isPlus: Boolean, eventAction: Int): Boolean {
        // ACTION_DOWN starts one repeating runnable unless one is already active; ACTION_UP
        // cancels it and clears both fields. Any other action returns false with nothing changed.
        when (eventAction) {
            MotionEvent.ACTION_DOWN -> {
                if (zoomRunnable != null) {
                    return true
                }

                zoomHandler = Handler(Looper.getMainLooper())
                val runnable = createZoomRunnable(isPlus)
                zoomRunnable = runnable

                // A delay of 0 runs the first step at once; the runnable then reposts itself every
                // 500 ms.
                zoomHandler?.postDelayed(runnable, 0)

            }
            MotionEvent.ACTION_UP -> {
                if (zoomRunnable == null) {
                    return true
                }

                zoomHandler?.removeCallbacksAndMessages(null)
                zoomHandler = null
                zoomRunnable = null
            }
            else -> return false
        }

        return false

    }

    /**
     * Each run zooms one step and reposts itself through zoomHandler. After runZoomActions clears
     * the handler's messages and nulls it, no further repost happens.
     */
    private fun createZoomRunnable(isPlus: Boolean): Runnable {
        return object : Runnable {
            override fun run() {
                zoomClick(isPlus)
                zoomHandler?.postDelayed(this, 500)
            }
        }
    }

    /**
     * Each step multiplies the scale by 1.1 or 0.9. Zooming in from 1.0 gives 1.1, then 1.21,
     * which zoom() rounds to 1.2. An unset scale of 0 becomes 1 first, so the product can't stay
     * at 0.
     */
    private fun zoomClick(plus: Boolean) {
        if (mService == null) return
        if (mScaleFactor == 0f) mScaleFactor = 1f
        zoom(if (plus) 1.1f else 0.9f)
    }

    /************************************************
     Permissions Methods
     ***********************************************/

    private fun initPermissions() {
        // Asks for camera, microphone and, on Android 14 and later, the foreground-service
        // permissions, but only if they aren't all granted already.
        if (!hasCameraAndRecordAudioPermissions()) {
            val rationale = getString(R.string.permission_camera_audio)
            EasyPermissions.requestPermissions(
                this,
                rationale,
                RC_CAMERA_AND_RECORD_AUDIO_PERMISSIONS,
                *cameraRecordAndAudioPermissions
            )
        }
    }

    /**
     * Returns true only when storage access is already granted. Otherwise it starts the request
     * and returns false, so the caller acts only on a later tap.
     */
    private fun requestStoragePermission(): Boolean {
        if (!EasyPermissions.hasPermissions(this, *storagePermissions)) {
            val rationale = getString(R.string.storage_permission)
            EasyPermissions.requestPermissions(
                this, rationale,
                RC_STORAGE_PERMISSIONS, *storagePermissions
            )
            return false
        }
        return true
    }

    private fun askForNotificationPermissions() {
        // The notification request runs only if the permission is still missing.
        if (!EasyPermissions.hasPermissions(
                this,
                *notificationPermissions
            )
        ) {
            val rationale = getString(R.string.permission_notifications)
            EasyPermissions.requestPermissions(
                this, rationale,
                RC_NOTIFICATIONS_PERMISSIONS, *notificationPermissions
            )
        }
    }

    private fun setImmersiveMode() {
        // Android 11 and later hide both system bars through WindowInsetsController, with
        // swipe-to-reveal; older versions use the legacy sticky-immersive flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.also { insetsController ->
                // Enable the "sticky immersive" mode
                insetsController.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                insetsController.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
            }

            window.setDecorFitsSystemWindows(false)

        } else {
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }
    }

    private fun updateButtons() {
        // Derives button state from the service. Whether it holds an event picks the capture or
        // pair button, isBroadcasting picks the stop or start look and the settings lock, and
        // canFlip decides flip. With no streamer, settings stay enabled and flip is hidden; with
        // no service, only mute and zoom are refreshed.
        val service = mService
        if (service != null) {
            buttonPairCapture(service.event != null)
            val streamer = service.streamer
            if (streamer != null) {
                if (service.isBroadcasting) {
                    enableSettingsButton(controlsBinding.btnSettings, false)
                    controlsBinding.btnCapture.setBackgroundResource(R.drawable.btn_stop)
                    statsBinding.broadcastTime.text = getString(R.string.empty_time)
                    statsBinding.broadcastTime.visibility = View.VISIBLE
                    updateOnOffAir(AirStatusEnum.ON_AIR)
                } else {

                    enableSettingsButton(controlsBinding.btnSettings, true)
                    controlsBinding.btnCapture.setBackgroundResource(R.drawable.btn_start)
                    statsBinding.broadcastTime.visibility = View.INVISIBLE
                    updateOnOffAir(AirStatusEnum.OFF_AIR)
                }
                controlsGlesBinding.btnFlip.visibility =
                    if (!service.canFlip()) View.INVISIBLE else View.VISIBLE
            } else {
                enableSettingsButton(controlsBinding.btnSettings, true)
                controlsGlesBinding.btnFlip.visibility = View.INVISIBLE
                statsBinding.broadcastTime.visibility = View.INVISIBLE
            }
        }
        updateMuteButton()
        updateZoom()
    }


    /************************************************
     * Overlays
     */

    private fun displayOverlayOptionsDialog(){
        // The options array must list positions in OverlayPosition's declaration order, because
        // the chosen index is matched against each ordinal.
        val options = resources.getStringArray(R.array.broadcast_overlay_position_options)
        val overlayOptionsDialog: AlertDialog =
            AlertDialog.Builder(this)
                .setTitle(R.string.dialog_title_overlay_positiion)
                .setItems(options) { d, which ->
                    d.dismiss()
                    when (which) {
                        OverlayPosition.None.ordinal -> overlayPosition = OverlayPosition.None
                        OverlayPosition.WideBottom.ordinal -> overlayPosition = OverlayPosition.WideBottom
                        OverlayPosition.WideBlock.ordinal -> overlayPosition = OverlayPosition.WideBlock
                        OverlayPosition.SmallTopLeft.ordinal -> overlayPosition = OverlayPosition.SmallTopLeft
                        OverlayPosition.SmallTopRight.ordinal -> overlayPosition = OverlayPosition.SmallTopRight
                        OverlayPosition.SmallBottomLeft.ordinal -> overlayPosition = OverlayPosition.SmallBottomLeft
                        OverlayPosition.SmallBottomRight.ordinal -> overlayPosition = OverlayPosition.SmallBottomRight
                    }

                    // Stored as an ordinal; initViews converts it back with
                    // getOverlayPositionEnum.
                    datastore.overlayPosition = overlayPosition.ordinal

                    bindOverlay()

                    updateOverlayContent()

                }
                .setNegativeButton(R.string.btn_cancel) { dialog, _ ->
                    dialog.dismiss()
                }
                .setCancelable(false)
                .create()

        overlayOptionsDialog.setImmersiveMode(this)
    }

    private fun bindOverlay() {
        // Top placements (None, SmallTopLeft, SmallTopRight) send the level meter to the bottom;
        // bottom and wide placements send it to the top.
        val isTopPlacement = when (overlayPosition) {
            OverlayPosition.None,
            OverlayPosition.SmallTopLeft,
            OverlayPosition.SmallTopRight
            -> true

            OverlayPosition.WideBottom,
            OverlayPosition.WideBlock,
            OverlayPosition.SmallBottomLeft,
            OverlayPosition.SmallBottomRight
            -> false
        }

        // Update VuMeter position, on the opposite side of the overlay
        vuMeterBinding.audioLevelMeter.apply {
            val audioLevelMeterLayoutParams =
                (layoutParams as RelativeLayout.LayoutParams).apply {
                    // Both vertical rules are removed before one is added, so exactly one remains
                    // whichever placement came before.
                    removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                    removeRule(RelativeLayout.ALIGN_PARENT_TOP)
                    addRule(if (isTopPlacement) RelativeLayout.ALIGN_PARENT_BOTTOM else RelativeLayout.ALIGN_PARENT_TOP)
                }

            layoutParams = audioLevelMeterLayoutParams
        }

        updateOverlayContent()
    }

    private fun updateOverlayContent() {
        // With no account for the active login type the WebView is blanked. With an account but no
        // live id nothing changes. None clears the overlay, and any other position loads the
        // overlay page.
        if (!isSSO) {
            datastore.userAccount?.let { account ->
                account.authLiveId?.let { authLiveId ->
                    when (overlayPosition) {
                        OverlayPosition.None -> clearOverlay()

                        else -> {
                            showOverlay(authLiveId)
                        }
                    }
                }
            } ?: apply {
                binding.overlayWebView.loadData("", "text/html", "utf-8")
            }
        } else {
            datastore.SSOUserAccount?.let { account ->
                account.authLiveId?.let { authLiveId ->
                    when (overlayPosition) {
                        OverlayPosition.None -> clearOverlay()

                        else -> {
                            showOverlay(authLiveId)
                        }
                    }
                }
            } ?: apply {
                binding.overlayWebView.loadData("", "text/html", "utf-8")
            }
        }
    }

    private fun showOverlay(
        authLiveId: String
    ) {
        // Show overlay
        binding.overlayWebView.loadUrl(
            "https://www.broadcaster.example/overlay/?liveid=${authLiveId}${overlayPosition.text}&scale=${
                SettingsUtils.overlayScaling(this.applicationContext)
            }".withWebHost()
        )

    }

    private fun clearOverlay() {
        // Show empty overlay
        binding.overlayWebView.loadData(
            "",
            "text/html",
            "utf-8"
        )
    }

    private fun getStandardConnection(): Connection? {
        // Builds the single RTMP target from the active account's host, port, app and key, marks
        // it active, and sets audio-video or audio-only mode from videoBroadcastAllowed. Returns
        // null when no account is stored, which broadcastClick reports as having no URI.
        val account = if (!isSSO) {
            datastore.userAccount
        } else {
            datastore.SSOUserAccount
        }
        return account?.let {
            val uri = "rtmp://${it.host}:${it.port}/${it.app}/${it.key}"
            val id = it.evrLiveId
            val connection = Connection(id, uri)
            connection.active = true
            connection.mode =
                    if (videoBroadcastAllowed) Streamer.MODE.AUDIO_VIDEO.ordinal else Streamer.MODE.AUDIO_ONLY.ordinal
            connection
        }
    }

    /**
     * Handler of the Capture button
     */
    override fun broadcastClick() {
        // Checks run in order: event, bound service, already broadcasting (then ask to stop),
        // network, bitrate, connection. A video broadcast with bitRateResult 0 runs a speed test
        // first, and SpeedTestCallback.finished calls back in here once a bitrate is set.
        if (event != null) {
            val service = mService ?: run {
                showToast("Error. Service not connected. Try restarting the app.")
                return
            }
            if (service.isBroadcasting) {
                displayStopBroadcastConfirmDialog()
            } else {

                if (!isConnected()) {
                    showToast(getString(R.string.not_connected))
                    return
                }

                // for now anytime audio is selected we are not doing speed check
                if (bitRateResult <= 0 && videoBroadcastAllowed) {
                    startSpeedTest()
                    return
                }

                val connections: MutableList<Connection> = ArrayList()
                getStandardConnection()?.let {
                    connections.add(it)
                }
                if (connections.isEmpty()) {
                    showToast(getString(R.string.no_uri))
                    return
                }

                transitionToBroadcastState()

                // Orientation stays locked for the whole broadcast;
                // transitionFromBroadcastToPairingState releases it to sensor landscape.
                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED

                mService?.startBroadcast(connections, bitRateResult)
            }
            updateButtons()
        } else {
            showToast(getString(R.string.event_not_created_warn_message))
        }
    }

    private fun maybeSetManualBitrate() {
        // Manual mode applies the settings value at once to a running streamer. Auto mode resets
        // to 0, so the next video start measures the speed again.
        if (SettingsUtils.isVideoBitRateManual(this)) {
            // manual mode, set selected bit rate
            bitRateResult = SettingsUtils.videoBitRate(this)
            mService?.streamer?.changeBitRate(bitRateResult)
        } else {
            // auto mode
            bitRateResult = 0
        }
    }

    /**
     * Handler of the flip button
     */
    private fun onFlipClick() {
        // After switching cameras, the zoom label and the preview aspect are refreshed from the
        // service and the new active camera size.
        mService?.let { service ->
            service.flip()
            updateZoom()
            when (val streamer = service.streamer) {
                is StreamerGL -> {
                    updatePreviewRatio(
                            binding.aflSurfaceInc.previewAfl,
                        streamer.activeCameraVideoSize
                    )
                }
            }
        }
    }

    /**
     * Handler of the flash button
     */
    private fun onFlashClick() {
        mService?.toggleFlash()
    }

    /**
     * Handler of the mute button
     */
    private fun onMuteClick() {
        mService?.toggleMute()
        updateMuteButton()
    }

    /**
     * Handler of the shoot button
     */
    private fun onShootClick() {
        // Shows the text snapshot() returns, and nothing when it returns null.
        mService?.snapshot()?.let { showToast(it) }
    }

    private fun updateMuteButton() {
        // Muted: full opacity with the inverse background. Unmuted: a dimmed button, and the
        // level-meter animation restarts.
        if (mService?.isMuted == true) {
            controlsBinding.btnMute.apply {
                alpha = 1.0f
                setBackgroundResource(R.drawable.button_inverse)
                setImageResource(R.drawable.button_mute_on)
            }
        } else {
            vuMeterBinding.audioLevelMeter.startAnimating()
            controlsBinding.btnMute.apply {
                alpha = 0.3f
                setBackgroundResource(R.drawable.button)
                setBackgroundResource(R.drawable.button)
                setImageResource(R.drawable.button_mute_off)
            }
        }
    }

    private fun updateZoom() {
        // Reads zoom from the service, or 1.0 when unbound, and shows the label only above 1.0.
        val zoomValue = mService?.zoom ?: 1.0f
        statsBinding.zoomRatio.text = String.format(
            getString(R.string.zoom_ratio2),
            zoomValue
        )
        statsBinding.zoomRatio.visibility =
            if (zoomValue.compareTo(1.0f) > 0) View.VISIBLE else View.GONE
    }

    override fun focus(message: String) {
        // super.focus runs, with its message, only when the service accepts mFocusMode.
        mService?.let {
            if (it.focus(mFocusMode)) {
                super.focus(message)
            }
        }
    }

    /************************************************************************************************
     * Permission Stuff
     */
    private fun hasCameraAndRecordAudioPermissions(): Boolean {
        return EasyPermissions.hasPermissions(this, *cameraRecordAndAudioPermissions)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards results to EasyPermissions, which also runs methods annotated with
        // @AfterPermissionGranted for the granted code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)

        if (requestCode == RC_CAMERA_AND_RECORD_AUDIO_PERMISSIONS) {

            // The first camera/audio result ever also asks for notifications on Android 13 and
            // later, then records APP_PREVIOUSLY_STARTED so this happens only once.
            if (!sharedPreferences.getBoolean(APP_PREVIOUSLY_STARTED, false)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    askForNotificationPermissions()
                }

                with (sharedPreferences.edit()) {
                    putBoolean(APP_PREVIOUSLY_STARTED, true)
                    apply()
                }
            }
        }
    }

    /************************************************************************************************
     * Overlay Stuff
     */
    private fun updateOverlays() {
        // Renders the overlay WebView into overlayBitmap and passes it to the service. A size
        // change creates a new bitmap, at least 1×1 for an unmeasured view, and sends a full
        // config list. Otherwise the same bitmap was redrawn in place and only intArrayOf(0) is
        // sent.
        val overlayWebView = binding.overlayWebView

        var overlaysSizeChanged = false

        if (overlayBitmap == null) {
            overlaysSizeChanged = true
        } else if ((overlayBitmap!!.width != overlayWebView.width
                    || overlayBitmap!!.height != overlayWebView.height)
        ) {
            overlaysSizeChanged = true
        }

        if (overlaysSizeChanged) {
            overlayBitmap = Bitmap.createBitmap(
                if (overlayWebView.width == 0) 1 else overlayWebView.width,
                if (overlayWebView.height == 0) 1 else overlayWebView.height,
                Bitmap.Config.ARGB_8888
            )
        }

        // Update overlay from DOM

        overlayBitmap?.let { bitmap ->
            val canvas = Canvas(bitmap)
            // The bitmap is cleared to transparent first; the WebView's background is transparent,
            // so the old frame would otherwise show beneath the new one.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            overlayWebView.draw(canvas)
        }

        mService?.let { service ->
            overlayBitmap?.let {
                if (overlaysSizeChanged) {
                    val overlayConfig: List<OverlayConfig> =
                        mutableListOf(
                            OverlayConfig(
                                it,
                                1.0f,
                                0f,
                                0f
                            )
                        )
                    service.updateOverlays(overlayConfig)
                } else {
                    val overlayConfig =
                        intArrayOf(0)
                    service.updateOverlays(overlayConfig)
                }
            }
        }

    }

    /************************************************************************************************
     * Streaming / Broadcasting / Event Stuff
     */

    /**
     * Checks every 3 seconds whether the current event has ended.
     */
    private val checkForEventEnded: Runnable = object : Runnable {
        // Polls once, then reposts itself every 3000 ms. transitionToBroadcastableState starts the
        // chain, and onDestroy and displayEventDeleted remove it.
        override fun run() {
            checkDidEventEnded()
            mainHandler.postDelayed(this, 3000)
        }
    }

    private fun checkDidEventEnded(){
        // Runs the same live-event lookup as pairing, with a trailing true flag passed to the
        // presenter.
        if (!isSSO){
            datastore.userAccount?.let { acc ->
                presenter.getLiveEvent(this@BroadcastServiceActivity, acc.authLiveId ?: "", acc.authLivePw ?: "", true)
            }
        } else {
            datastore.SSOUserAccount?.let { account ->
                account.authLiveId?.let { authLiveId ->
                    account.idToken?.let { idToken ->
                        account.accessToken?.let { accessToken ->
                            account.refreshToken?.let { refreshToken ->
                                presenter.getLiveEventTokens(this@BroadcastServiceActivity, authLiveId, idToken, accessToken, refreshToken, true)
                            }
                        }
                    }
                }
            }
        }
    }

    private fun stopBroadcast(){
        // Shows a wait dialog whose progress animates from 0 to 100, then stops the broadcast
        // after STOP_BROADCAST_DELAY through stopBroadcastRunnable. The service keeps broadcasting
        // during this wait.
        toggleProgressEndingEvent(true)
        val valueAnimator = ValueAnimator.ofFloat(0F, 100F)
        valueAnimator?.apply {
            addUpdateListener {
                valueAnimator.duration = STOP_BROADCAST_DELAY
                longProgressDialog?.setProgress((valueAnimator.animatedValue as Float).toInt())
            }
            start()
        }

        broadcastStopHandler.postDelayed(stopBroadcastRunnable, STOP_BROADCAST_DELAY)
    }

    private fun displayStopBroadcastConfirmDialog(){
        // Stopping happens only after the user confirms with OK; Cancel leaves the broadcast
        // running.
        CustomSimpleDialog(
            this,
            getString(R.string.dialog_msg_confirm_stop_broadcast),
            "",
            getString(R.string.btn_cancel),
            null,
            getString(R.string.btn_ok),
            { stopBroadcast() }
        ).apply {
            setCancelable(false)
            create()
            setImmersiveMode(this@BroadcastServiceActivity)
        }
    }

    private fun keepScreenOn(keep: Boolean){
        if (keep) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun transitionFromBroadcastToPairingState(){
        // Undoes the paired state. It re-reads the bitrate, frees the orientation to sensor
        // landscape, hides the broadcast-only controls, clears the event in both the activity and
        // the service, and blanks the score page.
        maybeSetManualBitrate()

        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE

        statsBinding.broadcastTitle.visibility = View.GONE

        // Allow the screen to turn off again
        keepScreenOn(false)

        controlsGlesBinding.btnOverlayLocation.toggleVisibility(false)

        controlsGlesBinding.btnScore.toggleVisibility(false)

        buttonPairCapture(false)

        binding.aflSurfaceInc.previewAfl.visibility = View.INVISIBLE
        binding.audioOnlyContainer.visibility = View.INVISIBLE

        // Turn the vuMeter off
        vuMeterBinding.audioLevelMeter.visibility = View.INVISIBLE

        // Turn the settings button back on
        controlsBinding.btnSettings.updateBtnActivation(true)

        // Turn the zoom ui off
        controlsGlesBinding.btnZoomPlus.visibility = View.GONE
        controlsGlesBinding.btnZoomMinus.visibility = View.GONE

        // Null out the mEvent in the service
        mService?.event = null

        // Reset our event
        event = null

        eventPaired = false

        binding.score.webViewScore.loadUrl("")

        // Each state change is reported to analytics with the name of the new state.
        Analytics.trackEvent(FirebaseUtils.TRANSITIONS_EVENT_TYPE, mapOf(FirebaseUtils.TRANSITIONS_NEW_STATE to FirebaseUtils.TRANSITIONS_PAIRING))

    }

    private fun buttonPairCapture(isCapture: Boolean){
        // The pair and capture buttons share one spot, and exactly one of them is visible.
        if (isCapture){
            binding.pairEventBtn.visibility = View.INVISIBLE
            controlsBinding.btnCapture.visibility = View.VISIBLE
        } else{
            binding.pairEventBtn.visibility = View.VISIBLE
            controlsBinding.btnCapture.visibility = View.INVISIBLE
        }
    }

    private fun airStatusSign(newStatus: AirStatusEnum){
        // Applies the same on-air or off-air indicator to both the score panel and the stats
        // overlay; INVISIBLE hides both indicators.
        when (newStatus){
            AirStatusEnum.ON_AIR -> {
                binding.score.apply {

                    connectionOffAir.toggleVisibilityInvis(false)
                    connectionOnAir.toggleVisibility(true)
                }

                statsBinding.apply {
                    connectionOffAir.toggleVisibilityInvis(false)
                    connectionOnAir.toggleVisibility(true)
                }
            }
            AirStatusEnum.OFF_AIR -> {
                binding.score.apply {

                    connectionOffAir.toggleVisibilityInvis(true)
                    connectionOnAir.toggleVisibility(false)
                }

                statsBinding.apply {
                    connectionOffAir.toggleVisibilityInvis(true)
                    connectionOnAir.toggleVisibility(false)
                }
            }
            AirStatusEnum.INVISIBLE -> {
                binding.score.apply {

                    connectionOffAir.toggleVisibilityInvis(false)
                    connectionOnAir.toggleVisibility(false)
                }

                statsBinding.apply {
                    connectionOffAir.toggleVisibilityInvis(false)
                    connectionOnAir.toggleVisibility(false)
                }
            }
        }
    }

    private fun transitionToBroadcastableState(event: Event?){

        // Pairing stores the event in both the activity and the service and shows the capture and
        // event controls. The rest of the UI splits on videoBroadcastAllowed: preview, zoom, FPS
        // and flip for video, the audio-only panel otherwise.
        eventPaired = true

        updateOnOffAir(AirStatusEnum.OFF_AIR)

        this.event = event

        mService?.event = this.event

        // Make sure the capture button properly visible
        buttonPairCapture(true)

        controlsBinding.btnCapture.updateBtnActivation(true)

        controlsBinding.btnSettings.updateBtnActivation(true)

        controlsGlesBinding.btnOverlayLocation.toggleVisibility(true)

        controlsGlesBinding.btnScore.toggleVisibility(true)

        // Show the preview
        binding.aflSurfaceInc.previewAfl.toggleVisibility(videoBroadcastAllowed)

        // Show, set channels and start animating the audioLevelMeter
        vuMeterBinding.audioLevelMeter.visibility = View.VISIBLE
        vuMeterBinding.audioLevelMeter.setChannels(SettingsUtils.channelCount(this))

        vuMeterBinding.audioLevelMeter.startAnimating()


        binding.audioOnlyContainer.toggleVisibility(!videoBroadcastAllowed)

        // Set zoom button on/off based on videoBroadcastAllowed
        controlsGlesBinding.btnZoomPlus.toggleVisibility(videoBroadcastAllowed)
        controlsGlesBinding.btnZoomMinus.toggleVisibility(videoBroadcastAllowed)

        // Show or hide FPS statistics
        statsBinding.fps.toggleVisibility(videoBroadcastAllowed)

        if (videoBroadcastAllowed) {
            handleOverlayDimens()
        }

        // Turn on the mute button
        controlsBinding.btnMute.updateBtnActivation(true)

        // Camera flip button activation
        controlsGlesBinding.btnFlip.updateBtnActivation(videoBroadcastAllowed)

        keepScreenOn(true)

        val evName = event?.eventName?.let {
            if (it.contains("CDATA")){
                it.substring(it.indexesOf("[")[1] + 1, it.indexOf("]"))
            } else it
        }

        statsBinding.broadcastTitle.visibility = View.VISIBLE
        statsBinding.broadcastTitle.text =  getString(
                R.string.broadcasting_floating_info,
                evName ?: getString(R.string.broadcasting_floating_info_unk)
            )

        Analytics.trackEvent(FirebaseUtils.TRANSITIONS_EVENT_TYPE, mapOf(FirebaseUtils.TRANSITIONS_NEW_STATE to FirebaseUtils.TRANSITIONS_BROADCASTABLE))

        // Removing before posting keeps a single polling chain even if pairing happens again.
        mainHandler.removeCallbacks(checkForEventEnded)
        mainHandler.post(checkForEventEnded)

    }

    private fun transitionToBroadcastState(){

        // Make sure the capture button properly visible
        buttonPairCapture(true)

        // Now the button is a stop button
        controlsBinding.btnCapture.setBackgroundResource(R.drawable.btn_stop)
        controlsBinding.btnCapture.updateBtnActivation(true)

        // Disable the settings button
        controlsBinding.btnSettings.updateBtnActivation(false)

        controlsGlesBinding.btnOverlayLocation.toggleVisibility(true)

        controlsGlesBinding.btnScore.toggleVisibility(true)

        // Show the preview
        binding.aflSurfaceInc.previewAfl.toggleVisibility(videoBroadcastAllowed)

        // Show the audioLevelMeter
        vuMeterBinding.audioLevelMeter.visibility = View.VISIBLE

        // Enable the mute button
        controlsBinding.btnMute.updateBtnActivation(true)

        Analytics.trackEvent(FirebaseUtils.TRANSITIONS_EVENT_TYPE, mapOf(FirebaseUtils.TRANSITIONS_NEW_STATE to FirebaseUtils.TRANSITIONS_BROADCAST))

    }

    private fun formatEventToString(mEvent: Event): String {
        // Builds the pairing-dialog text from the event's type, name and readable broadcast type.
        val typeString = mEvent.broadcastType?.getBroadcastTypeText(this)
        return getString(
            R.string.dialog_msg_event_pair,
            mEvent.type,
            mEvent.eventName,
            typeString
        )
    }

    private fun formatScheduledEventToString(mEvent: ScheduledEvent): String {
        // When minutesUntil is null, the text shows "X" for the minutes.
        return getString(
            R.string.dialog_msg_scheduled_event_pair,
            mEvent.eventName,
            mEvent.minutesUntil ?: "X"
        )
    }

    private fun handleOverlayDimens(){

        // Sizes the overlay WebView to twice the overlay bitmap in each direction, keeping the
        // surface's aspect ratio; zero sizes count as 1 so the ratio stays finite. Example: a
        // 1920×1080 surface gives a 1280×720 overlay and a 2560×1440 WebView.
        val serviceSurfaceView = binding.aflSurfaceInc.surfaceView

        val surfaceWidth = when (serviceSurfaceView.width ){
            0 -> 1
            else -> serviceSurfaceView.width
        }
        val surfaceHeight = when (serviceSurfaceView.height){
            0 -> 1
            else -> serviceSurfaceView.height
        }

        val surfaceAspectRatio = surfaceHeight / surfaceWidth.toFloat()

        // 1280 x overlayHeight
        val overlayWidth = OVERLAY_WEBVIEW_WIDTH
        val overlayHeight: Int = (overlayWidth * surfaceAspectRatio).toInt()

        binding.overlayWebView.layoutParams = FrameLayout.LayoutParams(OVERLAY_WEBVIEW_WIDTH * 2, overlayHeight * 2)
    }

    /**********************
     * Contract Calls
     */

    override fun allowUserToBroadcast(event: Event) {
        // Decides video or audio-only from the event before the pairing transition uses it.
        videoBroadcastAllowed = event.broadcastType.isVideoBroadcastType()
        transitionToBroadcastableState(event)
    }

    override fun askStartBroadcastOrEnd(event: Event) {
        // Lets the user end the found event or stream to it; streaming rebuilds the preview
        // surface first and then pairs.
        CustomSimpleDialog(
            this,
            getString(R.string.dialog_title_pair_or_end),
            formatEventToString(event),
            getString(R.string.dialog_broadcast_end),
            { confirmEventEnd() },
            getString(R.string.dialog_broadcast_stream),
            {
                reCreateSurface()
                this.allowUserToBroadcast(event)
            }
        ).setImmersiveMode(this)
    }

    private fun reCreateSurface(){
        // Hides and reshows the preview SurfaceView. It is called on a switch to landscape, before
        // pairing from the dialog, and after an event is deleted.
        binding.aflSurfaceInc.surfaceView.visibility = View.GONE
        binding.aflSurfaceInc.surfaceView.visibility = View.VISIBLE
    }

    override fun askStartScheduledOrNew(events: List<ScheduledEvent>) {
        // Lists the scheduled events as text and offers to create a new event or wait. The showing
        // flag is persisted so onResume can reopen the dialog; either button clears it, and
        // dismissing brings back the pair button.
        val mappedEvents = ArrayList<String>()
        events.forEach {
            mappedEvents.add(formatScheduledEventToString(it))
        }
        customChoiceDialog = CustomChoiceDialog(
            this,
            getString(R.string.scheduled_ask_stream_dialog),
            mappedEvents,
            getString(R.string.dialog_scheduled_create),
            {
                startCreateEventScreen(isSSO)

                setCustomChoiceDialogFlagToNotShow()
            },
            getString(R.string.dialog_scheduled_wait),
            {
                setCustomChoiceDialogFlagToNotShow()
            }
        )
        customChoiceDialog?.setOnDismissListener {
            buttonPairCapture(false)
        }
        customChoiceDialog?.setImmersiveMode(this)

        sharedPreferences.let { sp ->
            with (sp.edit()){
                putBoolean(CUSTOM_CHOICE_DIALOG_IS_SHOWING, true)
                apply()
            }
        }
    }

    override fun startCreateEventScreen(isSSO: Boolean) {
        // Opens the create-event screen with the current SSO flag; startEventActivity handles the
        // result.
        if (customChoiceDialog != null){
            setCustomChoiceDialogFlagToNotShow()
        }
        val intent = Intent(
            this,
            CreateEventActivity::class.java
        )
        intent.putExtra(IS_SSO_LOGIN, isSSO)

        startEventActivity.launch(intent)

    }

    override fun displayEventDeleted() {
        // The event is gone on the server: the surface is rebuilt, the user is told, the indicator
        // goes off-air and polling stops.
        reCreateSurface()
        showMessage(R.string.event_ended_dialog)
        updateOnOffAir(AirStatusEnum.OFF_AIR)
        mainHandler.removeCallbacks(checkForEventEnded)
    }

    private fun endCurrentEvent() {

        // Asks the presenter to end the event with the active login type's credentials.
        if (!isSSO) {
            datastore.userAccount?.let { userAccount ->
                presenter.endEvent(this, userAccount.authLiveId!!, userAccount.authLivePw!!)
            }
        } else {
            datastore.SSOUserAccount?.let { account ->
                account.authLiveId?.let { authLiveId ->
                    account.idToken?.let { idToken ->
                        account.accessToken?.let { accessToken ->
                            account.refreshToken?.let { refreshToken ->
                                presenter.endEventWithTokens(this, authLiveId, idToken, accessToken, refreshToken)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs after the stop delay. It closes the wait dialog, stops the stream, asks whether to end
     * the event as well, and resets to pairing; the confirm dialog's dismiss listener later shows
     * the pair button.
     */
    private val stopBroadcastRunnable = Runnable {
        toggleProgressEndingEvent(false)
        mService?.stopBroadcast()
        confirmEventEnd()
        transitionFromBroadcastToPairingState()
    }

    private fun confirmEventEnd() {
        // "Yes" ends the event through the presenter and "No" only closes the dialog. The message
        // is centred after create(), once its TextView exists.
        CustomSimpleDialog(
            this,
            getString(R.string.dialog_confirm_end_event_title),
            getString(R.string.dialog_confirm_end_event_desc),
            getString(R.string.btn_no),
            null,
            getString(R.string.btn_yes),
            { endCurrentEvent() }
        ).apply {
            setCancelable(false)
            setOnDismissListener {
                buttonPairCapture(false)
            }
            create()
            setImmersiveMode(this@BroadcastServiceActivity)
            findViewById<TextView>(android.R.id.message)?.let { msg ->
                msg.gravity = Gravity.CENTER
            }
        }
    }

    override fun eventEnded() {
        // The presenter reports that the event has ended: streaming stops, the event is ended, and
        // the screen returns to pairing without asking.
        mService?.stopBroadcast()

        endCurrentEvent()

        transitionFromBroadcastToPairingState()

    }

    override val baseActivity: BaseActivity get() {
        return BaseActivity()
    }

    override fun handleException(t: Throwable?, msg: String?) {
        IxsarenApp.logThrowable(t)
        // Prefers the Throwable's own error text; when that is null or empty it falls back to msg,
        // and showMessage(String?) uses the default text if msg is null too.
        val errorMessage = t?.errorMsg(this)
        showMessage(
            if (!errorMessage.isNullOrEmpty()) errorMessage else msg
        )
    }

    /**
     * All overloads end in showMessage(title, msg), titled with the app name unless a title is
     * given.
     */
    override fun showMessage(msgResId: Int): AlertDialog? {
        val title: String = getString(R.string.app_name)
        val message = getString(msgResId)
        return showMessage(title, message)
    }

    override fun showMessage(msg: String?): AlertDialog? {
        val title: String = getString(R.string.app_name)
        val message = msg ?: getString(R.string.err_msg_default)
        return showMessage(title, message)
    }

    override fun showMessage(titleResId: Int, msgResId: Int): AlertDialog? {
        val title: String = getString(titleResId)
        val message = getString(msgResId)
        return showMessage(title, message)
    }

    override fun showMessage(title: String, msg: String): AlertDialog? {
        // Returns null while the activity is finishing, and shows no dialog.
        return if (!isFinishing) {
            AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(R.string.btn_ok) { dialog, _ -> dialog.dismiss() }
                .setCancelable(false)
                .create().apply {
                    setImmersiveMode(this@BroadcastServiceActivity)
                }
        } else {
            null
        }
    }

    /**
     * Does nothing in this activity.
     */
    override fun toggleProgress(show: Boolean) {}

    /**************************************************************************************************
    Listener stuff
     */

    private inner class MyScaleListener :
        ScaleGestureDetector.SimpleOnScaleGestureListener() {
        /**
         * Zooms only with a bound service; the result tells the detector whether the scale was
         * applied.
         */
        override fun onScale(scaleGestureDetector: ScaleGestureDetector): Boolean {
            mService?.let {
                return zoom(scaleGestureDetector.scaleFactor)
            } ?: return false
        }
    }

    private inner class MyOnTouchListener : View.OnTouchListener{
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // Touches count only when the streamer is ready. The general gesture detector goes
            // first, and the scale detector sees the event only if that one didn't consume it and
            // zoom is supported.
            var result = false
            val service = mService
            if (service != null && service.isStreamerReady) {
                val isZoomAvailable = service.isZoomSupported
                if (mDetector.onTouchEvent(event)) result = true
                else if (isZoomAvailable) if (mScaleGestureDetector != null && mScaleGestureDetector!!.onTouchEvent(
                        event
                    )
                ) result = true
            }
            return result
        }
    }

    /**
     * Receives speed-test progress through the listener adapter, updates the dialog, and in
     * finished() turns the upload result into bitRateResult.
     */
    inner class SpeedTestCallback{

        fun uploadStarted() {
        }
        fun uploadProgress(progress: Int) {
            // Upload fills the top 40% of the bar: 0 gives 60, 50 gives 80 and 100 gives 100.
            val mappedProgress = (progress * .4 + 60).toInt()
            speedTestDialog?.uploadProgress(mappedProgress)
        }
        fun finishUpload(result: Double) {
            speedTestDialog?.uploadProgress(100)
            speedTestDialog?.setUploadResult(getString(R.string.speed_test_upload_result, result.toString()))
        }
        fun pingStarted() {
        }

        fun finished(result: Float, pingResult: Int?, serverName: String?){
            // A positive result becomes result × 1000 × 0.4 kilobits, then × 1000 bits, clamped to
            // 300,000..3,000,000. Example: 5.0 gives 2,000 kbit, so 2,000,000 bits; 0.5 gives
            // 200,000, which is raised to 300,000. Otherwise the last saved bitrate is reused, and
            // with none saved the failure dialog appears.
            if (result > 0F) {
                // result is what we will use for our bitrate input

                bitRateResult = (result * 1000 * .4F).toInt()
                // bitRate is now in kilobits

                bitRateResult = bitRateResult * 1_000
                // bit rate is now in bits

                bitRateResult = bitRateResult.coerceAtLeast(MIN_BIT_RATE)

                bitRateResult = bitRateResult.coerceAtMost(MAX_BIT_RATE)

                EventProperties().apply {
                    set(FirebaseUtils.SPEEDTEST_UPLOAD, result.toDouble())
                    set(FirebaseUtils.SPEEDTEST_PING, pingResult?.toLong() ?: -1L)
                    set(FirebaseUtils.SPEEDTEST_SERVER, serverName)
                    set(FirebaseUtils.SPEEDTEST_BITRATE, bitRateResult.toLong())
                    Analytics.trackEvent(FirebaseUtils.SPEEDTEST_RESULT, this)
                }

                // The dialog shows the final bitrate in kilobits.
                speedTestDialog?.setFinished((bitRateResult / 1000).toString())
                // Saved, so a later failed speed test can fall back to it.
                datastore.lastBitrateUsed = bitRateResult

                // The delay runs off the main thread; closing the dialog and retrying capture
                // switch back to Main.
                GlobalScope.launch {
                    delay(WAIT_WITH_SPEEDCHECK)
                    withContext(Dispatchers.Main) {
                        toggleSpeedTestProgressWithTitle(false)
                        broadcastClick()
                    }
                }

            } else {
                toggleSpeedTestProgressWithTitle(false)
                bitRateResult = datastore.lastBitrateUsed

                if (bitRateResult <= 0){
                    displayBadSpeedTest()
                } else {
                    broadcastClick()
                }
            }
        }
        fun testStarted() {
            speedTestDialog?.testsStarted()
        }
        fun downloadStarted() {
        }
        fun pingFinished(ping: Int, pingResult: Int) {
            IxsarenApp.log("Ping result 2 $pingResult")
            speedTestDialog?.setPingResult(getString(R.string.speed_test_ping_result, ping))
        }
        fun serverFound(serverName: String) {
            // Server names longer than 18 characters are cut to their first 18.
            val mappedServerName =
                if (serverName.length > 18) {
                    serverName.substring(0, 18)
                } else {
                    serverName
                }
            speedTestDialog?.setServer(mappedServerName)
        }
    }

    /**
     * Answers the WebView file chooser with the picked image, or with null on cancel, and clears
     * the callback either way so each chooser request is answered once.
     */
    private val getFile =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) {
                mFilePathCallback?.onReceiveValue(arrayOf(uri))
                mFilePathCallback = null
            } else {
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = null
                showToast(getString(R.string.error_reading_file))
            }
        }

    /**
     * On RESULT_OK the service is started, any returned event is loaded and the presenter starts
     * again; the pair button is shown on every result.
     */
    private val startEventActivity = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            checkCameraPermission()
            result.data?.extras?.let {
                broadcastNewEvent(it)

            }
            presenter.onViewCreated(this)
            buttonPairCapture(false)
        } else {
            buttonPairCapture(false)
        }
    }

    private fun broadcastNewEvent(bundle: Bundle){
        // Reads an Event from EVENT_EXTRA, using the typed getSerializable on Android 13 and later
        // and the untyped one before.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            bundle.getSerializable(
                EVENT_EXTRA,
                Event::class.java
            )?.let {
                showToast(getString(R.string.toast_event_created_and_loaded))
                event = it
                // Audio-only events only set justCreatedAudio, and onServiceConnected pairs them
                // once the service is bound. Other events, including one with no type, pair at
                // once.
                if (it.broadcastType != null && !it.broadcastType.isVideoBroadcastType()) {
                    justCreatedAudio = true
                } else {
                    allowUserToBroadcast(it)
                }
            }
        } else {
            bundle.getSerializable(EVENT_EXTRA)?.let {
                showToast(getString(R.string.toast_event_created_and_loaded))
                event = it as Event
                if (it.broadcastType != null && !it.broadcastType.isVideoBroadcastType()) {
                    justCreatedAudio = true
                } else {
                    allowUserToBroadcast(it)
                }
            }
        }
    }
}
