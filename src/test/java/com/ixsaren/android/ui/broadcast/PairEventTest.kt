/*
 * Tests the pair button on the broadcast screen for three accounts. For livenow, the live event is
 * offered in a simple dialog and paired on Stream. For scheduled, the upcoming events are listed
 * in a choice dialog with Wait and Create event. For noevents, the button goes straight to
 * CreateEventActivity. The file-private pair helper clicks the button and polls until a new dialog
 * of the wanted type is showing.
 */
package com.ixsaren.android.ui.broadcast

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixsaren.android.AppTest
import com.ixsaren.android.R
import com.ixsaren.android.app.VolatileStore
import com.ixsaren.android.ui.CustomChoiceDialog
import com.ixsaren.android.ui.CustomSimpleDialog
import com.ixsaren.android.ui.events.CreateEventActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The pair button asks live.info, then schedule.upcoming, and offers what the account has. */
class PairEventTest : AppTest() {
    @Test
    fun liveEventIsPairedFromTheStreamChoice() {
        val screen = BroadcastScreen.open(this, "livenow").get()
        // The event types are already in VolatileStore when open returns, in this order.
        assertEquals(listOf("Football", "Basketball", "Other"), VolatileStore.types!!.map { it.eventTypeName })

        val dialog = pair<CustomSimpleDialog>(screen)
        assertEquals("Live event found", dialog.text(R.id.dialog_title))
        assertEquals("Type: Football\nName: Harbour FC vs Hill United\nBroadcast: Video\n\nStream to this event or end it?",
            dialog.text(R.id.dialog_text))
        assertEquals("Stream", dialog.text(R.id.button_right))
        dialog.requireViewById<View>(R.id.button_right).performClick()

        // The flag is read from the activity class, not the instance, right after the click and
        // with no wait.
        assertTrue(BroadcastServiceActivity.eventPaired)
        assertEquals("On air: Harbour FC vs Hill United", screen.findViewById<TextView>(R.id.broadcast_title).text.toString())
        assertTrue(screen.findViewById<View>(R.id.btn_capture).isShown)
        assertFalse(screen.findViewById<View>(R.id.pair_event_btn).isShown)
    }

    @Test
    fun scheduledEventsAreListedAndNoEventLeadsToCreateEvent() {
        // Scheduled: the choice lists the upcoming events; Wait gives the pair button back, Create event opens the form.
        val scheduled = BroadcastScreen.open(this, "scheduled").get()
        var choice = pair<CustomChoiceDialog>(scheduled)
        val rows = choice.requireViewById<RecyclerView>(R.id.choice_dialog_list)
        assertEquals(2, rows.adapter!!.itemCount)
        // Either 44 or 45 minutes is accepted, since the time left before the event depends on
        // when the test runs.
        assertTrue(rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.textView).text
            .matches(Regex("Cup semi-final \\(starts in 4[45] min\\)")))
        assertEquals("Wait", choice.text(R.id.choice_button_right))
        choice.requireViewById<View>(R.id.choice_button_right).performClick()
        assertFalse(choice.isShowing)
        waitUntil { scheduled.findViewById<View>(R.id.pair_event_btn).isShown }
        // Wait must start nothing, so no activity is queued on the screen.
        assertEquals(null, shadowOf(scheduled).nextStartedActivity)

        // A second pair call works because Wait gave the button back, and the helper only accepts
        // a dialog other than the dismissed one.
        choice = pair(scheduled)
        assertEquals("Create event", choice.text(R.id.choice_button_left))
        choice.requireViewById<View>(R.id.choice_button_left).performClick()
        assertEquals(CreateEventActivity::class.java.name, shadowOf(scheduled).nextStartedActivity.component!!.className)

        // None: straight to the form, for a password login.
        val none = BroadcastScreen.open(this, "noevents").get()
        none.findViewById<View>(R.id.pair_event_btn).performClick()
        var form: Intent? = null
        // The form starts asynchronously, so the intent is polled and captured inside the wait.
        waitUntil { shadowOf(none).nextStartedActivity?.also { form = it } != null }
        assertEquals(CreateEventActivity::class.java.name, form!!.component!!.className)
        // The default is true, so this passes only if the screen sent the extra as false.
        assertFalse(form!!.getBooleanExtra(BroadcastServiceActivity.IS_SSO_LOGIN, true))
    }
}

/** Clicks the pair button and waits for the dialog of type [D] it shows. */
private inline fun <reified D : Dialog> AppTest.pair(screen: BroadcastServiceActivity): D {
    // Remembered so the wait can tell a newly shown dialog from one left over by an earlier step.
    val before = ShadowDialog.getLatestDialog()
    screen.findViewById<View>(R.id.pair_event_btn).performClick()
    // The dialog must be a new instance, of type D, and showing; a dialog of any other type keeps
    // the wait going.
    waitUntil { ShadowDialog.getLatestDialog().let { it !== before && it is D && it.isShowing } }
    return ShadowDialog.getLatestDialog() as D
}

/**
 * requireViewById throws when the dialog lacks the view, instead of returning null.
 */
private fun Dialog.text(id: Int) = requireViewById<TextView>(id).text.toString()
