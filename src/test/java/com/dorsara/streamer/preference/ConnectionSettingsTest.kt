/*
 * Drives the connection list of the settings screen with clicks and typed values, and checks each
 * step against the rows that Connection stores. The private helpers read the shown screen's
 * titles, go back with a main-looper idle, reload a row by id, and type into a field the way its
 * dialog would. The shared click, choose, pref, shown and openSettings helpers sit beside
 * SettingsRootTest. One test runs a full add, edit, toggle and delete cycle, and the other checks
 * the limit of three active connections.
 */
package com.dorsara.streamer.preference

import android.os.Looper
import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import com.dorsara.streamer.Connection
import com.ixsaren.android.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The stored connections, listed, added, edited, toggled and deleted, kept in Sugar. */
class ConnectionSettingsTest : AppTest() {
    /**
     * Titles come back in screen order, and the list sorts connections by name, so Zeta, saved
     * first, still comes after Alpha.
     */
    private fun SettingsActivity.titles() = (0 until shown.preferenceScreen.preferenceCount).map { shown.preferenceScreen.getPreference(it).title.toString() }

    /**
     * Idles the main looper after navigating up, so the fragment transaction has run before the
     * next assertion reads the shown screen.
     */
    private fun SettingsActivity.back() { onSupportNavigateUp(); shadowOf(Looper.getMainLooper()).idle() }

    private fun stored(id: Long): Connection? = Connection.findById(Connection::class.java, id)

    private fun androidx.preference.PreferenceFragmentCompat.type(key: String, text: String) {
        val field = pref<EditTextPreference>(key)
        // The change listener runs first, as the dialog's OK does, so a value it rejects never
        // reaches the field or the stored row.
        if (field.callChangeListener(text)) field.text = text
    }

    @Test
    fun connectionsAreListedAddedEditedToggledAndDeleted() {
        Connection("Zeta", "rtmp://127.0.0.1/live/zeta").save()
        val alpha = Connection("Alpha", "srt://127.0.0.1:9000").apply { save() }
        val settings = openSettings()
        settings.click("connection_screen")
        // The last item is titled Manage connections until the add item is clicked once. From then
        // on, a click on a connection opens its editor.
        assertEquals(listOf("Alpha", "Zeta", "Manage connections"), settings.titles())
        settings.click("add_connection")
        assertEquals(listOf("Alpha", "Zeta", "Add connection"), settings.titles())
        // Alpha's URL is SRT, so its editor carries the passphrase field.
        assertTrue(settings.click(alpha.id.toString()).findPreference<Preference>("passphrase") != null) // SRT fields
        settings.back()

        val editor = settings.click("add_connection")
        assertTrue(editor is PreferenceFragmentConnectionEditor)
        // Two rows already exist, so the row the editor creates is named Connection 3 and starts
        // with an empty URL.
        val added = Connection.find(Connection::class.java, "name = ?", "Connection 3").single()
        assertEquals("", added.url)

        // An unsupported scheme is refused with a toast, and the stored URL stays empty.
        editor.type("url", "ftp://127.0.0.1/x")
        assertEquals("Unsupported URL scheme: ftp", ShadowToast.getTextOfLatestToast())
        assertEquals("", stored(added.id)!!.url)
        // Surrounding spaces are trimmed before the URL is saved.
        editor.type("url", " rtmp://127.0.0.1/live/beta ")
        editor.type("name", "Beta")
        editor.choose("mode", "2")
        assertEquals(listOf("rtmp://127.0.0.1/live/beta", "Beta"), stored(added.id)!!.run { listOf(url, name) })
        assertEquals(2, stored(added.id)!!.mode)
        // Mode 2 makes the auth hint visible.
        assertTrue(editor.pref<Preference>("auth_hint").isVisible)
        settings.back()
        assertEquals(listOf("Alpha", "Beta", "Zeta", "Add connection"), settings.titles())

        // This second back leaves add mode, so the next click on a connection ticks its active box
        // instead of opening the editor.
        settings.back()
        settings.click(added.id.toString())
        assertTrue(stored(added.id)!!.active)
        assertTrue(settings.shown.pref<CheckBoxPreference>(added.id.toString()).isChecked)

        // In add mode again, a click opens the editor, whose delete item removes the row and
        // returns to a list without it.
        settings.click("add_connection")
        settings.click(added.id.toString())
        settings.click("delete")
        assertNull(stored(added.id))
        assertEquals(listOf("Alpha", "Zeta", "Add connection"), settings.titles())
    }

    @Test
    fun atMostThreeConnectionsAreActive() {
        // Four rows are saved, and the first three are active.
        val ids = (1..4).map { n ->
            Connection("C$n", "rtmp://127.0.0.1/live/c$n").apply { active = n < 4; save() }.id
        }
        val settings = openSettings()
        settings.click("connection_screen")
        fun box(i: Int) = settings.shown.pref<CheckBoxPreference>(ids[i].toString())
        fun active() = ids.map { stored(it)!!.active }

        assertFalse(box(3).isEnabled) // three active when the list is built
        // Box 3 is disabled, so this click changes nothing.
        settings.click(ids[3].toString())
        assertEquals(listOf(true, true, true, false), active())

        // Unticking the first box leaves two active, which enables box 3 again. Ticking box 3
        // makes three, and then the unticked first box is disabled.
        settings.click(ids[0].toString())
        assertTrue(box(3).isEnabled)
        settings.click(ids[3].toString())
        assertEquals(listOf(false, true, true, true), active())
        assertFalse(box(0).isEnabled)
        assertTrue(box(1).isEnabled && box(3).isChecked)
    }
}
