/*
 * Lists the saved connections, ordered by name, each opening the connection editor, followed by an
 * item that creates a new connection. The list is rebuilt in every onResume, so names changed or
 * records deleted in the editor show on return. Before any item opens the editor, mClickListener
 * leaves the record id in DataHolder under "edited_connection", where the editor reads it.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.ixsaren.android.R;
import com.dorsara.streamer.Connection;

import java.util.List;

public final class PreferenceFragmentConnectionManager extends PreferenceFragmentBase {
    @SuppressWarnings("unused")
    private final String TAG = "ConnectionManager";

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The resource only supplies the screen; items are added in onResume.
        setPreferencesFromResource(R.xml.pref_dummy, rootKey);
    }

    @Override
    public void onResume() {
        super.onResume();

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        // Old items are cleared first so each resume does not append a second copy of the list.
        preferenceScreen.removeAll();

        final Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        List<Connection> list = Connection.find(Connection.class, null, null, null, "name ASC", null);
        for (Connection connection : list) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(ctx);
            screen.setFragment(PreferenceFragmentConnectionEditor.class.getName());
            screen.setTitle(connection.name);
            // The key holds the record id as a string, which the click listener hands on to the
            // editor.
            screen.setKey(Long.toString(connection.getId()));
            screen.setPersistent(false);
            screen.setOnPreferenceClickListener(mClickListener);
            preferenceScreen.addPreference(screen);
        }

        Preference preference = new Preference(ctx);
        preference.setFragment(PreferenceFragmentConnectionEditor.class.getName());
        preference.setTitle(getString(R.string.pref_add_connection_title));
        preference.setKey(KEY_ADD);
        preference.setOnPreferenceClickListener(mClickListener);
        preference.setPersistent(false);
        preferenceScreen.addPreference(preference);
    }

    private static final String KEY_ADD = "add_connection";

    /**
     * Returning false lets the default handling open the editor fragment. The id is stored first,
     * so the editor finds it in onCreatePreferences. The add item first saves a new connection
     * with a default name and no URL, and the editor opens on it.
     */
    private Preference.OnPreferenceClickListener mClickListener = preference -> {
            String key = preference.getKey();
            if (key == null) {
                return false;
            }
            else if (key.equals(KEY_ADD)) {
                // The name counts existing records, e.g. with three saved the new one is
                // "Connection 4"; it is saved first so it has an id to hand on.
                Connection connection = new Connection("Connection " + (Connection.count(Connection.class) + 1), "");
                connection.save();
                key = Long.toString(connection.getId());
            }
            DataHolder dataHolder = DataHolder.getInstance();
            dataHolder.put("edited_connection", key);
            return false;
    };
}
