/*
 * Holds static one-line helpers that each create, cast to or read one Android platform type, such
 * as back-press callbacks, job work items, media sessions, notification channels and a
 * configuration's color mode; no state is shared and the calls need no order.
 */
package androidx.activity

import android.app.NotificationChannel
import android.app.NotificationChannelGroup
import android.app.job.JobWorkItem
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.session.MediaSession
import android.os.Bundle
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

object ComponentDialogExternalSyntheticApiModelOutline0 {

    /**
     * A null argument casts to null, but any non-null value that is not an OnBackInvokedCallback
     * throws ClassCastException.
     */
    @JvmStatic
    fun asBackInvokedCallback(backInvokedCallback: Any?): OnBackInvokedCallback? =
        backInvokedCallback as OnBackInvokedCallback?

    @JvmStatic
    fun getDialogBackInvokedDispatcher(dialog: ComponentDialog): OnBackInvokedDispatcher? =
        dialog.onBackInvokedDispatcher

    @JvmStatic
    fun newJobWorkItem(wrapped: Intent): JobWorkItem? = JobWorkItem(wrapped)

    @JvmStatic
    fun newMediaSession(context: Context, tag: String, sessionInfo: Bundle?): MediaSession? =
        MediaSession(context, tag, sessionInfo)

    @JvmStatic
    fun newNotificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel? =
        NotificationChannel(id, name, importance)

    @JvmStatic
    fun newNotificationChannelGroup(id: String, name: CharSequence): NotificationChannelGroup? =
        NotificationChannelGroup(id, name)

    // Intentionally empty.
    @JvmStatic
    fun touchApi() {
    }

    // Intentionally empty.
    @JvmStatic
    fun touchApiFallback() {
    }

    @JvmStatic
    fun setColorMode(configuration: Configuration, colorMode: Int) {
        // Writes the field directly, so the passed Configuration itself is changed rather than a
        // copy.
        configuration.colorMode = colorMode
    }
}
