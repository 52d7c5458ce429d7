/*
 * Tests single sign-on into LoginActivity. signIn gets a real redirect by calling the server's
 * sign-in endpoint with redirects off, while redirectOf builds one from tokens the server issues
 * directly. The redirect reaches the login screen either at a cold start (launchWith) or through
 * onNewIntent on a running screen (redirectTo). broadcastScreenOpened then waits for
 * BroadcastServiceActivity to start with the SSO flag and returns the stored SSO account. The
 * tests cover one, several and no LiveIDs, an existing password login, and expired tokens.
 */
package com.ixsaren.android.ui.login

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixsaren.android.AppTest
import com.ixsaren.android.R
import com.ixsaren.android.app.Datastore
import com.ixsaren.android.app.VolatileStore
import com.ixsaren.android.model.Account
import com.ixsaren.android.ui.broadcast.BroadcastServiceActivity
import java.net.HttpURLConnection
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Single sign-on: the redirect with tokens, as the app receives it, to the broadcast screen. */
class SsoLoginTest : AppTest() {
    private val datastore get() = GlobalContext.get().get<Datastore>()

    /** The redirect the sign-in page gives after e-mail and password (its Location header). */
    private fun signIn(email: String, password: String): Uri {
        val redirect = "ixsaren://sso/callback"
        // The e-mail and password go into the query unencoded, so they must hold no characters
        // that need escaping in a URL.
        val c = URL("${server.baseUrl()}login/submit?email=$email&password=$password&redirect_uri=$redirect")
            .openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header read below belongs to the sign-in
        // response itself.
        c.instanceFollowRedirects = false
        // getHeaderField sends the request; the connection is closed once the URI is parsed.
        return Uri.parse(c.getHeaderField("Location")).also { c.disconnect() }
    }

    private fun redirectOf(tokens: Map<String, String>) = Uri.parse(
        "ixsaren://sso/callback?id_token=${tokens["id_token"]}?access_token=${tokens["access_token"]}?refresh_token=${tokens["refresh_token"]}"
    )

    /** The app link starting the login screen (cold start). */
    private fun launchWith(uri: Uri): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java, Intent(Intent.ACTION_VIEW, uri)).setup().get()

    /** The redirect delivered to the running login screen (onNewIntent), as after the SSO page. */
    private fun redirectTo(uri: Uri): LoginActivity =
        Robolectric.buildActivity(LoginActivity::class.java).setup().newIntent(Intent(Intent.ACTION_VIEW, uri)).get()

    /** Waits for the broadcast screen and returns the stored SSO account. */
    private fun broadcastScreenOpened(activity: LoginActivity): Account {
        // Peeks first so the intent stays queued for nextStartedActivity.
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(BroadcastServiceActivity::class.java.name, started.component?.className)
        // The default is false, so this passes only if the SSO flag is present and true.
        assertTrue(started.getBooleanExtra("is_sso_login", false))
        return datastore.SSOUserAccount!!.also { assertEquals(true, it.currentlyLoggedIn) }
    }

    @Test
    fun redirectWithTokensLogsTheOneLiveIdIn() {
        val redirect = signIn("solo@example.test", "solo-pass")
        val activity = launchWith(redirect)

        val account = broadcastScreenOpened(activity)
        assertEquals("livenow", account.authLiveId)
        assertEquals("solo@example.test", account.email)
        assertEquals("livenow-key", account.key)
        // The id token is cut from the query between id_token= and the next '?', following the
        // redirect's layout.
        assertEquals(redirect.query!!.substringAfter("id_token=").substringBefore("?"), account.idToken)
    }

    @Test
    fun severalLiveIdsGiveThePickListNoneGivesAFreeChannelAndPasswordUserIsAskedFirst() {
        // several: the pick list shows the e-mail's LiveIDs, and the tapped one logs in
        val activity = redirectTo(redirectOf(server.issueTokens("multi@example.test")))
        val list = activity.findViewById<RecyclerView>(R.id.liveIdsList)
        // The wait covers both the list becoming visible and its two rows being laid out.
        waitUntil { list.isShown && list.childCount == 2 }
        val rows = (0 until list.childCount).map { list.getChildAt(it) }
        assertEquals(listOf("scheduled", "noevents"), rows.map { it.findViewById<TextView>(R.id.textView).text.toString() })
        // The second row, noevents, is tapped, so that LiveID is the one logged in.
        rows[1].performClick()
        assertEquals("noevents", broadcastScreenOpened(activity).authLiveId)

        // none: a free channel is registered for the e-mail and logged in
        val free = broadcastScreenOpened(redirectTo(redirectOf(server.issueTokens("free@example.test"))))
        // The server's list of LiveIDs for this e-mail must now hold only the channel that was
        // logged in.
        assertEquals(server.liveIds("free@example.test"), listOf(free.authLiveId))
        assertTrue(free.authLiveId!!.startsWith("channel"))
        assertEquals("free@example.test", free.email)

        // a password user is logged in when the app link arrives: the continue dialog asks first, OK logs in with SSO
        datastore.userAccount = Account(authLiveId = "audioonly", authLivePw = "audioonly-pass", currentlyLoggedIn = true)
        val asked = launchWith(redirectOf(server.issueTokens("solo@example.test")))
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(asked.getString(R.string.dialog_continue_to_log_in), dialog.findViewById<TextView>(R.id.dialog_title).text)
        dialog.findViewById<TextView>(R.id.button_right).performClick()
        assertEquals("livenow", broadcastScreenOpened(asked).authLiveId)
        // The password account stays stored but is marked logged out by the SSO login.
        assertEquals(false, datastore.userAccount!!.currentlyLoggedIn)
    }

    @Test
    fun expiredTokenIsRefreshedAndTheCallRetried() {
        val tokens = server.issueTokens("solo@example.test")
        // The tokens expire before launch, so the first call must fail and be retried after a
        // refresh.
        server.expireTokens("solo@example.test")
        val activity = launchWith(redirectOf(tokens))

        val account = broadcastScreenOpened(activity)
        assertEquals("livenow", account.authLiveId)
        assertNotEquals(tokens["id_token"], account.idToken)
        assertNotEquals(tokens["access_token"], account.accessToken)
        // Refreshing replaced the id and access tokens but kept the same refresh token.
        assertEquals(tokens["refresh_token"], account.refreshToken)

        // event.types answers the expired token with its error and refresh: the types still load
        server.expireTokens("solo@example.test")
        // Cleared so the wait below only passes once this new screen has loaded the types again.
        VolatileStore.types = null
        // Built directly with the SSO flag, skipping the login screen, so event.types meets the
        // expired token first.
        Robolectric.buildActivity(BroadcastServiceActivity::class.java, Intent().putExtra("is_sso_login", true)).setup()
        waitUntil { VolatileStore.types != null }
    }
}
