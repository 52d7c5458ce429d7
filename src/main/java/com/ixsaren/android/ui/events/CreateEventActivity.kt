/*
 * Implements the screen where a user names a new event, picks its event type and broadcast type,
 * and chooses whether to archive it. onCreate reads the login mode from the intent and builds the
 * views. It then registers with the presenter, which can call back through loadAccountFields,
 * toggleProgress and sendToBroadcast. Tapping create validates the name and maps the
 * broadcast-type label to BroadcastTypeEnum. It then calls the presenter's password or token path,
 * picked by isSSO. sendToBroadcast returns the created event to the caller as an OK result and
 * closes the screen.
 */
package com.ixsaren.android.ui.events

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.TextView

import com.ixsaren.android.R
import com.ixsaren.android.app.VolatileStore
import com.ixsaren.android.databinding.ActivityCreateEventBinding
import com.ixsaren.android.enum_.BroadcastTypeEnum
import com.ixsaren.android.ui.broadcast.BroadcastServiceActivity
import com.ixsaren.android.model.Event
import com.ixsaren.android.model.EventType
import com.ixsaren.android.ui.BaseActivity
import com.ixsaren.android.utils.toggleVisibility

import org.koin.android.ext.android.inject

import kotlin.properties.Delegates

@Suppress("PrivatePropertyName", "PropertyName")
class CreateEventActivity : BaseActivity(), CreateEventContract.View {

    private lateinit var binding: ActivityCreateEventBinding
    private val presenter: CreateEventPresenter by inject()

    /**
     * Reading isSSO before onCreate assigns it throws; it is false when the intent lacks the
     * extra.
     */
    private var isSSO: Boolean by Delegates.notNull()
    /**
     * Non-null only while auto-rotate is off; onDestroy disables it.
     */
    private var orientationListener: OrientationEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        isSSO = intent.getBooleanExtra(BroadcastServiceActivity.IS_SSO_LOGIN, false)
        // Auto-rotate is on only when this setting is 1; a missing setting reads as 0, so the
        // listener below is also installed then, until the screen is destroyed.
        val rotation = Settings.System.getInt(contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0)
        if (rotation != 1) {
            orientationListener = object : OrientationEventListener(this) {
                override fun onOrientationChanged(orientation: Int) {
                    // Device held near 0 or 180 degrees
                    val portraitMode = (orientation > 300 || orientation < 60) || (orientation in 120..240)
                    // When the screen is locked to portrait and the device is upright, or locked
                    // to landscape and turned sideways, the lock is released to SENSOR. For
                    // example, requested PORTRAIT with a reading of 10 gives portraitMode true, so
                    // it switches to SENSOR. An unknown reading of -1 is below 60, so it also
                    // counts as portrait.
                    if ((requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && portraitMode) ||
                        (requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && !portraitMode)
                    ) {
                        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                    }
                }
            }.apply { enable() }
        }
        supportActionBar?.hide()

        binding = ActivityCreateEventBinding.inflate(layoutInflater)

        setContentView(binding.root)

        binding.createEventBtn.setOnClickListener { createEvent() }
        binding.cancelCreateEventBtn.setOnClickListener { finish() }

        // When VolatileStore.types is null, no adapter is set here.
        VolatileStore.types?.let {
            binding.createEventTypeSpinner.adapter = EventTypeAdapter(this, it)
        }

        // Called last, so binding and both spinners exist before any presenter callback touches
        // them.
        presenter.onViewCreated(this)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the status bar is hidden again each time the screen returns to
        // the front. A swipe shows the bars only transiently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsets.Type.statusBars())
            }
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onDestroy() {
        // Stops the sensor callbacks before the activity is torn down.
        orientationListener?.disable()
        super.onDestroy()
    }

    /**
     * Uses the SSO or regular account to match how the screen was opened; with no account, the
     * spinner is left unchanged.
     */
    override fun loadAccountFields() {
        (if (isSSO) datastore.SSOUserAccount else datastore.userAccount)?.also {

            val spinnerOptions = mutableListOf<String>()

            // A null flag counts as an empty string and so as disabled. Each option is inserted at
            // index 0, so with both flags "Y" the list is [video, audio].
            if ((it.audioEnabled ?: "") == BROADCAST_TYPE_ENABLED) {
                spinnerOptions.add(0, getString(R.string.create_event_spinner_broadcast_type_audio))
            }

            if ((it.videoEnabled ?: "") == BROADCAST_TYPE_ENABLED) {
                spinnerOptions.add(0, getString(R.string.create_event_spinner_broadcast_type_video))
            }

            // The list is empty when neither flag equals BROADCAST_TYPE_ENABLED.
            binding.createBroadcastTypeSpinner.adapter =
                ArrayAdapter(this, android.R.layout.simple_list_item_1, spinnerOptions)
        }
    }

    /**
     * Fails on an empty name or one with leading or trailing whitespace, showing the matching
     * message. For example, " Show" trims to length 4 against 5 and gets the space error, while
     * "My Show" passes.
     */
    private fun validateEventName(): Boolean {
        binding.createEventNameEdt.text!!.also {
            when {
                it.isEmpty() -> {
                    showMessage(R.string.create_event_error_title, R.string.create_event_error_message)
                    return false
                }
                it.trim().length != it.length -> {
                    showMessage(R.string.create_event_error_title, R.string.create_event_space_error_message)
                    return false
                }
            }
        }
        return true
    }

    private fun createEvent() {
        if (!validateEventName()) {
            return
        }
        // Compares the selected label with the same strings loadAccountFields added, so the two
        // methods must use the same string resources.
        val broadcastTypeEnum = binding.createBroadcastTypeSpinner.selectedItem.toString().let {
            when (it) {
                getString(R.string.create_event_spinner_broadcast_type_audio) -> {
                    BroadcastTypeEnum.AUDIO_ONLY
                }
                getString(R.string.create_event_spinner_broadcast_type_video) -> {
                    BroadcastTypeEnum.VIDEO
                }
                else -> {
                    throw RuntimeException("Unsuported broadcast type")
                }
            }
        }

        if (isSSO) {
            // The presenter is called only when the account, its LiveID and all three tokens are present;
            // otherwise the tap does nothing.
            datastore.SSOUserAccount?.apply {
                authLiveId?.also { liveId ->
                    idToken?.also { idToken ->
                        accessToken?.also { accessToken ->
                            refreshToken?.also { refreshToken ->
                                presenter.createEventTokens(
                                    this@CreateEventActivity,
                                    liveId,
                                    idToken,
                                    accessToken,
                                    refreshToken,
                                    broadcastTypeEnum,
                                    (binding.createEventTypeSpinner.selectedItem as EventType).eventTypeName ?: "",
                                    binding.createEventNameEdt.text.toString(),
                                    binding.createArchiveChk.isChecked
                                )
                            }
                        }
                    }
                }
            }
        } else {
            // The non-SSO path requires the stored LiveID and password to be non-null.
            datastore.userAccount?.apply {
                presenter.createEvent(
                    this@CreateEventActivity,
                    authLiveId!!,
                    authLivePw!!,
                    broadcastTypeEnum,
                    (binding.createEventTypeSpinner.selectedItem as EventType).eventTypeName ?: "",
                    binding.createEventNameEdt.text.toString(),
                    binding.createArchiveChk.isChecked
                )
            }
        }
    }

    /**
     * Hands the event and login mode back to the caller, using the same IS_SSO_LOGIN key that
     * onCreate reads.
     */
    override fun sendToBroadcast(event: Event, isSSO: Boolean) {
        val intent = Intent()
        intent.putExtra(BroadcastServiceActivity.EVENT_EXTRA, event)
        intent.putExtra(BroadcastServiceActivity.IS_SSO_LOGIN, isSSO)
        // The caller gets RESULT_OK with the event and login mode as extras; finish() closes the
        // screen.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun toggleProgress(show: Boolean) {
        // Shows or hides the progress mask overlay.
        binding.ixsarenProgressInclude.ixsarenProgressMask.toggleVisibility(show)
    }

    /**
     * Lists EventType objects in the stock one-line layout by eventTypeName. getItem returns the
     * EventType itself, which createEvent casts selectedItem to.
     */
    class EventTypeAdapter(private val context: Context, private val arrayList: List<EventType>) : BaseAdapter() {
        override fun getCount(): Int {
            return arrayList.size
        }

        override fun getItem(position: Int): EventType {
            return arrayList[position]
        }

        override fun getItemId(position: Int): Long {
            // Uses eventTypeId when present, otherwise the row position.
            return arrayList[position].eventTypeId?.toLong() ?: position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled row when given one, otherwise inflates a new one.
            val view: View = convertView ?: LayoutInflater.from(context)
                .inflate(android.R.layout.simple_list_item_1, parent, false)

            view.findViewById<TextView>(android.R.id.text1).text = arrayList[position].eventTypeName

            return view
        }
    }

    companion object {
        /**
         * The value audioEnabled or videoEnabled must equal for that broadcast type to be offered.
         */
        private const val BROADCAST_TYPE_ENABLED = "Y"
    }
}
