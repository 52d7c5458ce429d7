/*
 * Holds the helpers the settings tests share and tests the root settings screen; the helpers are
 * top-level so other packages can import them. openSettings builds SettingsActivity through its
 * full lifecycle, and shown finds the preference fragment in the settings container. click and
 * choose act on that fragment and idle the main looper, so any fragment change has happened before
 * they return. The root test walks the audience link, leaving a paired event and logging out. The
 * other test counts sensor listeners across the activity's lifecycle.
 */
package com.dorsara.streamer.preference

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaFormat
import android.os.Looper
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import com.ixsaren.android.AppTest
import com.ixsaren.android.R
import com.ixsaren.android.app.Datastore
import com.ixsaren.android.model.Account
import com.ixsaren.android.ui.broadcast.BroadcastServiceActivity
import com.ixsaren.android.ui.login.LoginActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast

/**
 * A getter, so each test gets the application Robolectric created for it.
 */
val app: Context get() = RuntimeEnvironment.getApplication()
val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
fun str(id: Int): String = app.getString(id)

/** Opens settings as the broadcast screen's settings button does. */
fun openSettings(): SettingsActivity =
    Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup().get()

val SettingsActivity.shown get() = supportFragmentManager.findFragmentById(R.id.settings) as PreferenceFragmentCompat

/**
 * The non-null assertion fails the test right at the lookup when the shown screen has no such key.
 */
fun <T : Preference> PreferenceFragmentCompat.pref(key: String): T = findPreference<T>(key)!!

/** Clicks a preference of the shown screen; a screen item opens its fragment. */
fun SettingsActivity.click(key: String): PreferenceFragmentCompat {
    shown.pref<Preference>(key).performClick()
    // Runs the click's fragment transaction, so the returned fragment is the screen the click
    // opened, or the same one when nothing navigates.
    shadowOf(Looper.getMainLooper()).idle()
    return shown
}

/** Picks a value of a list as its dialog does. */
fun PreferenceFragmentCompat.choose(key: String, value: String) {
    val list = pref<ListPreference>(key)
    // The change listener may refuse the value, and then it is not stored, just as with the list
    // dialog.
    if (list.callChangeListener(value)) list.value = value
    shadowOf(Looper.getMainLooper()).idle()
}

/** The device's AAC encoder, which the audio screen reads its rates and channels from. */
fun addAacEncoder() {
    // The audio screen takes its sample rates and channel counts from these capability keys. The
    // codec has to be registered before any screen lists the codecs.
    val format = MediaFormat().apply {
        setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
        setString("sample-rate-ranges", "32000,48000")
        setString("max-channel-count", "2")
    }
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("aac").setIsEncoder(true)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(format).setIsEncoder(true).build()).build())
}

/** The root screen's audience link, exit event and logout. */
class SettingsRootTest : AppTest() {
    /**
     * eventPaired is a static flag on BroadcastServiceActivity, so it is reset after each test to
     * keep later tests unpaired.
     */
    @After
    fun unpair() { BroadcastServiceActivity.eventPaired = false }

    @Test
    fun rootCopiesLinkLeavesEventAndLogsOut() {
        val datastore = GlobalContext.get().get<Datastore>()
        // The copied audience link is built from authLiveId.
        datastore.userAccount = Account(authLiveId = "livenow", currentlyLoggedIn = true)
        // Pairing makes the exit event item visible, and it is hidden again once the flag is
        // cleared.
        BroadcastServiceActivity.eventPaired = true
        val settings = openSettings()

        settings.click(str(R.string.audience_link_key))
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("https://www.broadcaster.example/channel/livenow", clip.getItemAt(0).text)
        assertEquals(str(R.string.channel_url_copied), ShadowToast.getTextOfLatestToast())

        // Exit event restarts the broadcast screen with the Reset extra and finishes the settings.
        settings.click(str(R.string.key_exit_event))
        val back = shadowOf(settings).nextStartedActivity
        assertEquals(BroadcastServiceActivity::class.java.name, back.component!!.className)
        assertTrue(back.getBooleanExtra("Reset", false))
        assertTrue(settings.isFinishing)

        BroadcastServiceActivity.eventPaired = false
        val again = openSettings()
        assertFalse(again.shown.pref<Preference>(str(R.string.key_exit_event)).isVisible)
        // Logout opens login in a cleared task and stores the account as logged out rather than
        // removing it.
        again.click(str(R.string.logout_key))
        val login = shadowOf(again).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertEquals(false, datastore.userAccount!!.currentlyLoggedIn)
        assertTrue(again.isFinishing)
    }

    @Test
    fun orientationListenerGoesWithTheScreen() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        // With an accelerometer present, the screen registers exactly one listener. Recreating the
        // screen releases the old one, so the count stays at one, and destroying it releases the
        // last.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, Intent(app, SettingsActivity::class.java)).setup()
        assertEquals(1, sensors.listeners.size)
        settings.recreate()
        assertEquals(1, sensors.listeners.size)
        settings.pause().stop().destroy()
        assertEquals(0, sensors.listeners.size)
    }
}
