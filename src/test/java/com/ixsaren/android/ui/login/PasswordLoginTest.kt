/*
 * Tests LoginActivity's password path. launch builds a fresh login screen, logIn fills both fields
 * and presses login, and shownMessage reads the latest AlertDialog while it shows. A successful
 * login stores the account, starts BroadcastServiceActivity and is remembered by the next launch.
 * Bad input only shows a message, a wrong password shows the server's error, and the sign-up
 * button opens a page under the server's base URL.
 */
package com.ixsaren.android.ui.login

import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.ixsaren.android.AppTest
import com.ixsaren.android.R
import com.ixsaren.android.app.Datastore
import com.ixsaren.android.ui.broadcast.BroadcastServiceActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Password login and sign-up link, through LoginActivity against the stand-in server. */
class PasswordLoginTest : AppTest() {
    private fun launch() = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

    private fun LoginActivity.logIn(liveId: String, password: String) {
        findViewById<EditText>(R.id.live_id_edit_text).setText(liveId)
        findViewById<EditText>(R.id.password_edit_text).setText(password)
        findViewById<Button>(R.id.login_btn).performClick()
    }

    /**
     * Null when there is no dialog, the latest one is not an AlertDialog, or it was dismissed, so
     * waits can poll it.
     */
    private fun shownMessage(): String? = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun loginStoresAccountOpensBroadcastScreenAndIsRemembered() {
        val activity = launch()
        activity.findViewById<CheckBox>(R.id.remember_me).isChecked = true
        activity.logIn("livenow", "livenow-pass")

        // Peeking leaves the intent queued, so nextStartedActivity below can still take it.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BroadcastServiceActivity::class.java.name, started.component?.className)
        // The default is true, so this passes only if a password login sends the flag as false.
        assertFalse(started.getBooleanExtra("is_sso_login", true))
        assertTrue(activity.isFinishing)
        val account = GlobalContext.get().get<Datastore>().userAccount!!
        assertEquals("livenow", account.authLiveId)
        assertEquals("Live Now Org", account.evrOrgName)
        assertEquals("livenow-key", account.key)
        assertEquals(true, account.currentlyLoggedIn)
        assertTrue(server.requests().none { "livenow-pass" in it })   // the password travels in the body, not the URL

        // A second launch reads the remembered LiveID that the login above wrote to the Datastore.
        val next = launch()
        assertEquals("livenow", next.findViewById<EditText>(R.id.live_id_edit_text).text.toString())
    }

    @Test
    fun inputChecksEachShowTheirOwnMessageAndCallNothing() {
        val activity = launch()
        // Each case gets its own message: a space inside the LiveID, a blank LiveID, a password of
        // a lone space, and both blank, which has a message of its own rather than the LiveID one.
        listOf(
            Triple("live now", "pw", R.string.err_login_user_failure_liveid_wrong),
            Triple("", "pw", R.string.err_login_user_failure_liveid_blank),
            Triple("livenow", " ", R.string.err_login_user_failure_password_blank),
            Triple("", "", R.string.err_login_user_failure),
        ).forEach { (liveId, password, message) ->
            activity.logIn(liveId, password)
            waitUntil { shownMessage() != null }
            // The LiveID and password form the assertion's label, so a failure names its case.
            assertEquals("'$liveId'/'$password'", activity.getString(message), shownMessage())
            // Dismissed so the next case's wait does not pick up this message again.
            ShadowDialog.getLatestDialog().dismiss()
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        // No account is stored, because none of the checks reached a login.
        assertNull(GlobalContext.get().get<Datastore>().userAccount)
    }

    @Test
    fun wrongPasswordShowsTheServersError() {
        val activity = launch()
        activity.logIn("livenow", "wrong-pass")

        waitUntil { shownMessage() != null }
        assertEquals("Invalid LiveID or password.", shownMessage())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertNull(GlobalContext.get().get<Datastore>().userAccount)
    }

    @Test
    fun signUpLinkOpensTheRegistrationPage() {
        val activity = launch()
        activity.findViewById<Button>(R.id.sign_up_btn).performClick()

        // Read without waiting, because the sign-up click starts the view intent right away.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals(Uri.parse(server.baseUrl() + "signup"), started.data)
    }
}
