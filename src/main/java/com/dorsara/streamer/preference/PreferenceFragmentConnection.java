/*
 * Lists the stored connections as checkboxes ordered by name and lets the user mark at most three
 * as active. Each change is written straight to its Connection record rather than to
 * SharedPreferences. The screen is rebuilt from the records on every resume, followed by an entry
 * that opens PreferenceFragmentConnectionManager. The change listener recounts the checked boxes
 * and greys out the unchecked ones once three are active.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.ixsaren.android.R;
import com.dorsara.streamer.Connection;

import java.util.List;

public final class PreferenceFragmentConnection extends PreferenceFragmentBase {

    private static final String KEY_ADD = "add_connection";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.pref_dummy);
    }

    @Override
    public void onResume() {
        super.onResume();

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Clearing first stops each resume from appending a second copy of the list; if no context
        // is available the screen stays empty.
        preferenceScreen.removeAll();

        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        List<Connection> list = Connection.find(Connection.class, null, null, null, "name ASC", null);
        int activeCount = 0;
        for (Connection connection : list) {
            if (connection.active) {
                ++activeCount;
            }
        }
        for (Connection connection : list) {
            CheckBoxPreference checkBoxPreference = new CheckBoxPreference(ctx);
            // The key is the record id, which the change listener parses back.
            checkBoxPreference.setKey(Long.toString(connection.getId()));
            checkBoxPreference.setTitle(connection.name);
            checkBoxPreference.setChecked(connection.active);
            // Not persistent, so the checked state lives only in the Connection record.
            checkBoxPreference.setPersistent(false);
            // At three active, the unchecked boxes start disabled, as the change listener leaves them.
            checkBoxPreference.setEnabled(activeCount < 3 || connection.active);
            checkBoxPreference.setOnPreferenceChangeListener(mChangeListener);
            checkBoxPreference.setOnPreferenceClickListener(mClickListener);
            preferenceScreen.addPreference(checkBoxPreference);
        }

        Preference preference = new Preference(ctx);
        preference.setFragment(PreferenceFragmentConnectionManager.class.getName());
        preference.setTitle(getString(R.string.pref_connection_manager_title));
        preference.setKey(KEY_ADD);
        preference.setOnPreferenceClickListener(mClickListener);
        preference.setPersistent(false);
        preferenceScreen.addPreference(preference);
    }

    /**
     * Runs before the checkbox flips, so the loop counts the old state and the new value is then
     * added or removed. Example: with two checked, ticking a third gives 2 + 1 = 3, so every other
     * unchecked box is disabled; the key test spares the box being ticked, which still reads
     * unchecked. Unticking one of three gives 3 - 1 = 2 and re-enables all.
     */
    private Preference.OnPreferenceChangeListener mChangeListener = (Preference p, Object newValue) -> {
        String key = p.getKey();
        if (key == null) {
            return false;
        }
        int activeCount = 0;

        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
            Preference preference = getPreferenceScreen().getPreference(i);
            if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                if (checkBoxPreference.isChecked()) {
                    ++activeCount;
                }
            }
        }
        if ((boolean) newValue) {
            ++activeCount;
        } else {
            --activeCount;
        }
        // The record is saved here, before returning true lets the checkbox take the new value.
        Connection connection= Connection.findById(Connection.class, Long.parseLong(p.getKey()));
        connection.active = (boolean) newValue;
        connection.save();

        for (int i = 0; i < getPreferenceScreen().getPreferenceCount(); ++i) {
            Preference preference = getPreferenceScreen().getPreference(i);

            if (preference instanceof CheckBoxPreference) {
                CheckBoxPreference checkBoxPreference = (CheckBoxPreference) preference;
                if (activeCount < 3) {
                    // enable all
                    checkBoxPreference.setEnabled(true);
                } else {
                    if (!checkBoxPreference.isChecked() && !key.equals(checkBoxPreference.getKey())) {
                        checkBoxPreference.setEnabled(false);
                    }
                }
            }
        }
        return true; // allow switch
    };

    /**
     * Returning false marks the click as unhandled, so the framework goes on to open the fragment
     * set on the manager entry.
     */
    private Preference.OnPreferenceClickListener mClickListener = (Preference p) -> {
        String key = p.getKey();
        if (key == null) {
            return false;
        }
        return false;
    };
}
