/*
 * Logs in through LoginActivity against StandInServer, then launches BroadcastServiceActivity with
 * the exact intent that login started. It hands back the controller only after the screen's
 * event-type load has finished, and every broadcast test builds on it.
 */
package com.ixsaren.android.ui.broadcast

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.EditText
import com.ixsaren.android.AppTest
import com.ixsaren.android.R
import com.ixsaren.android.app.VolatileStore
import com.ixsaren.android.ui.login.LoginActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Opens the broadcast screen as a user gets there: camera/audio permissions granted, the login form
 * filled with a stand-in seed account (stubs/standin/seed.json: each password is "<liveId>-pass"),
 * the login button clicked, and the activity LoginActivity starts launched with its intent. Returns
 * once the screen has loaded the event types (VolatileStore outlives a test, so it is emptied first).
 */
object BroadcastScreen {
    fun open(test: AppTest, liveId: String, password: String = "$liveId-pass"): ActivityController<BroadcastServiceActivity> {
        // Granted before any activity starts, so no permission prompt interrupts login or the
        // broadcast screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.FOREGROUND_SERVICE, Manifest.permission.FOREGROUND_SERVICE_CAMERA)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.live_id_edit_text).setText(liveId)
        login.findViewById<EditText>(R.id.password_edit_text).setText(password)
        login.findViewById<View>(R.id.login_btn).performClick()
        var next: Intent? = null
        // The condition keeps the started intent as a side effect, so the loop ends holding it.
        // The wait is needed because the login reply arrives on another thread.
        test.waitUntil { shadowOf(login).nextStartedActivity?.also { next = it } != null }
        // Cleared just before launch, so the wait below ends only on types this screen has loaded,
        // not on ones left from an earlier test.
        VolatileStore.types = null
        return Robolectric.buildActivity(BroadcastServiceActivity::class.java, next).setup()
            .also { test.waitUntil { VolatileStore.types != null } }
    }
}
