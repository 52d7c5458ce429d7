/*
 * Tests CreateEventActivity as started from the broadcast screen's pair button. openForm opens the
 * screen for an account, captures the intent the click starts and builds the form from that
 * intent. The screen, intent and controller are kept in fields, so a test can feed the result back
 * and later take the form down. One test fills the form, returns its result and reads the event
 * back through IxsarenApiRepository. The other checks name validation, the audio-only account's
 * types and a refused create, using submit to read each answering dialog.
 */
package com.ixsaren.android.ui.events

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixsaren.android.AppTest
import com.ixsaren.android.R
import com.ixsaren.android.api.IxsarenApiRepository
import com.ixsaren.android.app.Datastore
import com.ixsaren.android.model.EventType
import com.ixsaren.android.ui.broadcast.BroadcastScreen
import com.ixsaren.android.ui.broadcast.BroadcastServiceActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/** The form that the pair button opens when the account has no event. */
class CreateEventTest : AppTest() {
    private lateinit var screen: BroadcastServiceActivity
    private lateinit var formIntent: Intent
    /**
     * Kept so the first test can drive pause, stop and destroy and then check that the sensor
     * listener is gone.
     */
    private lateinit var formController: ActivityController<CreateEventActivity>

    /** Logs in as [liveId] (an account without events), clicks pair and opens the form it starts. */
    private fun openForm(liveId: String): CreateEventActivity {
        screen = BroadcastScreen.open(this, liveId).get()
        screen.findViewById<View>(R.id.pair_event_btn).performClick()
        // The intent is also stored in formIntent, because receiveResult must get the same intent
        // that started the form.
        waitUntil { shadowOf(screen).nextStartedActivity?.also { formIntent = it } != null }
        // setup runs create, start, post-create, resume and visible, so the form is on screen
        // before its views are used.
        formController = Robolectric.buildActivity(CreateEventActivity::class.java, formIntent).setup()
        return formController.get()
    }

    /**
     * Lists the adapter's items in position order; an empty adapter gives an empty list.
     */
    private fun Spinner.items() = (0 until adapter.count).map { adapter.getItem(it) }

    @Test
    fun createdEventComesBackPairedToTheBroadcastScreen() {
        val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
        // The accelerometer is added before the form opens, because the form registers its
        // listener while starting; the size-1 check relies on this order.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val form = openForm("noevents")
        assertEquals(1, sensors.listeners.size)   // auto-rotate is off: the form follows the orientation sensor
        val eventTypes = form.findViewById<Spinner>(R.id.create_event_type_spinner)
        assertEquals(listOf("Football", "Basketball", "Other"), eventTypes.items().map { (it as EventType).eventTypeName })
        assertEquals(listOf("Video", "Audio only"), form.findViewById<Spinner>(R.id.create_broadcast_type_spinner).items())

        form.findViewById<EditText>(R.id.create_event_name_edt).setText("Friday friendly")
        // Position 1 is Basketball in the list checked above, which is the type read back from the
        // server later.
        eventTypes.setSelection(1)
        form.findViewById<View>(R.id.create_event_btn).performClick()
        // The form only finishes after the create request answers, so the test waits rather than
        // checking right after the click.
        waitUntil { form.isFinishing }
        // Robolectric does not deliver the finished form's result by itself, so its code and
        // intent are passed to the screen's onActivityResult here.
        shadowOf(screen).receiveResult(formIntent, shadowOf(form).resultCode, shadowOf(form).resultIntent)

        assertEquals("Event created and paired", ShadowToast.getTextOfLatestToast())
        assertTrue(BroadcastServiceActivity.eventPaired)
        assertEquals("On air: Friday friendly", screen.findViewById<TextView>(R.id.broadcast_title).text.toString())
        // (The capture button comes back in onResume from the bound StreamerService's event; no service is bound here.)
        val live = runBlocking { GlobalContext.get().get<IxsarenApiRepository>().getLiveEvent("noevents", "noevents-pass").await() }.event!!
        assertEquals(listOf("Friday friendly", "Basketball", 3, "N"), listOf(live.eventName, live.type, live.broadcastType, live.wasArchived))
        formController.pause().stop().destroy()
        // Zero after destroy, because the form released the orientation listener as it went down.
        assertEquals(0, sensors.listeners.size)
    }

    @Test
    fun nameIsCheckedAndTheAccountsFlagsAndServerDecide() {
        val form = openForm("audioonly")
        // The audioonly account is offered one broadcast type, against two for noevents.
        assertEquals(listOf("Audio only"), form.findViewById<Spinner>(R.id.create_broadcast_type_spinner).items())

        val space = "The event name cannot start or end with a space."
        // An empty name has its own message, while leading, trailing or all spaces share one
        // message; "   " counts as spaces, not as empty, and no case finishes the form.
        for ((name, message) in listOf("" to "Enter a name for the event.", " Match" to space, "Match " to space, "   " to space)) {
            assertEquals(message, submit(form, name))
            assertFalse(form.isFinishing)
        }

        // The server refuses live.add: the stored password no longer matches.
        val datastore = GlobalContext.get().get<Datastore>()
        // The account is changed and assigned back, so the next create request carries a password
        // the server no longer accepts.
        datastore.userAccount = datastore.userAccount!!.apply { authLivePw = "changed" }
        assertEquals("Failed to create event.", submit(form, "Match"))
        assertFalse(form.isFinishing)
    }

    /** Types [name], clicks create and returns the message of the dialog that answers. */
    private fun submit(form: CreateEventActivity, name: String): String {
        val before = ShadowDialog.getLatestDialog()
        form.findViewById<EditText>(R.id.create_event_name_edt).setText(name)
        form.findViewById<View>(R.id.create_event_btn).performClick()
        // Only a dialog other than the last one, and showing, counts as the answer.
        waitUntil { ShadowDialog.getLatestDialog().let { it !== before && it.isShowing } }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Dismissed before returning, so the next call's wait cannot accept this same dialog
        // again.
        return dialog.requireViewById<TextView>(android.R.id.message).text.toString().also { dialog.dismiss() }
    }
}
