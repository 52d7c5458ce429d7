/*
 * Checks that with rememberMe set and a stored account, LoginActivity opens with the login button
 * shown and the LiveID field filled from that account; the Datastore is written through Koin
 * before the activity is built, since the form reads it while setting up.
 */
package com.ixsaren.android.ui.login

import android.view.View
import android.widget.EditText
import com.ixsaren.android.AppTest
import com.ixsaren.android.R
import com.ixsaren.android.app.Datastore
import com.ixsaren.android.model.Account
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric

/** The app starts (Koin, Sugar) and the launcher shows the login form. */
class LaunchTest : AppTest() {
    @Test
    fun launcherShowsLoginFormWithRememberedLiveId() {
        val datastore = GlobalContext.get().get<Datastore>()
        datastore.rememberMe = true
        datastore.userAccount = Account().apply { authLiveId = "livenow" }

        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()

        assertTrue(activity.findViewById<View>(R.id.login_btn).isShown)
        assertEquals("livenow", activity.findViewById<EditText>(R.id.live_id_edit_text).text.toString())
    }
}
