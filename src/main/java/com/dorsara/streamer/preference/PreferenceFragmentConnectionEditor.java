/*
 * Edits one saved streaming connection, whose id the connection list leaves in DataHolder under
 * "edited_connection". onCreatePreferences loads that record into mConnection. addPreferences then
 * builds every item in code from it, choosing by URL scheme which items appear: login items for
 * RTSP and for RTMP with stored credentials, a hint for other RTMP, and passphrase, key length,
 * latency, bandwidth and stream id for SRT. mChangeListener checks each edit, writes it to
 * mConnection, saves the record at once and refreshes summaries, rebuilding the whole screen when
 * the URL changes. mClickListener deletes the record and returns to the list.
 */
package com.dorsara.streamer.preference;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;

import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;

import com.ixsaren.android.R;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.Connection;
import com.dorsara.streamer.SettingsUtils;

import java.util.Arrays;
import java.util.List;

public final class PreferenceFragmentConnectionEditor extends PreferenceFragmentBase {

    private final String TAG = "ConnectionEditor";

    /**
     * Loaded once in onCreatePreferences and shared by both listeners; every accepted edit is
     * written here and saved right away, so there is no separate save step when leaving the
     * screen.
     */
    private Connection mConnection;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The resource only gives the fragment a screen; its items are removed at once and all
        // items are built in code.
        setPreferencesFromResource(R.xml.pref_dummy, rootKey);
        PreferenceScreen preferenceScreen = getPreferenceScreen();
        preferenceScreen.removeAll();
        DataHolder dataHolder = DataHolder.getInstance();
        // The manager stores the id as a decimal string, so Long.parseLong turns for example "7"
        // into record id 7.
        String connectionId = (String) dataHolder.get("edited_connection");
        if (connectionId != null) {
            mConnection = Connection.findById(Connection.class, Long.parseLong(connectionId));
            if (mConnection != null) {
                addPreferences(preferenceScreen);
            }
        }
        // With no stored id, or an id whose record no longer exists, there is nothing to edit, so
        // the hosting activity is closed.
        if (connectionId == null || mConnection == null) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        }
    }

    /**
     * Item keys; mChangeListener switches on them, and the listener and the update helpers look
     * items up by them, so each key is added at most once per build.
     */
    private final String KEY_NAME = "name";
    private final String KEY_URL = "url";
    private final String KEY_MODE = "mode";
    private final String KEY_DELETE = "delete";
    private final String KEY_USERNAME = "username";
    private final String KEY_PASSWORD = "password";
    private final String KEY_PASSPHRASE = "passphrase";
    private final String KEY_PBKEYLEN = "pbkeylen";
    private final String KEY_LATENCY = "latency";
    private final String KEY_MAXBW = "maxbw";
    private final String KEY_STREAMID = "streamid";
    private final String KEY_AUTH_HINT = "auth_hint";

    /**
     * Adds items in a fixed order: name, URL, mode, login items, auth hint, SRT items, delete. It
     * also runs again from the URL handler after removeAll, so it must build a complete screen
     * from mConnection alone; without a context nothing is added.
     */
    private void addPreferences(PreferenceScreen preferenceScreen) {
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        // The scheme of the stored URL decides which protocol items follow below.
        SettingsUtils.UriResult uriResult = SettingsUtils.parseUrl(ctx, mConnection.url);

        EditTextPreference namePreference = new EditTextPreference(ctx);
        namePreference.setKey(KEY_NAME);
        namePreference.setOnPreferenceChangeListener(mChangeListener);
        // The name doubles as the title, so the item shows the name itself and the summary stays
        // free for the CDN type.
        namePreference.setTitle(mConnection.name);
        namePreference.setText(mConnection.name);
        // Values live only in the Connection record, not in SharedPreferences; every item here is
        // non-persistent for the same reason.
        namePreference.setPersistent(false);
        preferenceScreen.addPreference(namePreference);

        EditTextPreference preference = new EditTextPreference(ctx);
        preference.setKey(KEY_URL);
        preference.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_URI));
        preference.setOnPreferenceChangeListener(mChangeListener);
        preference.setTitle(R.string.connection_url);
        preference.setText(mConnection.url);
        preference.setSummary(mConnection.url);
        preference.setPersistent(false);
        preferenceScreen.addPreference(preference);

        ListPreference listPreference = new ListPreference(ctx);
        listPreference.setKey(KEY_MODE);
        listPreference.setOnPreferenceChangeListener(mChangeListener);
        listPreference.setTitle(R.string.connection_mode);
        listPreference.setEntryValues(R.array.mode_values);
        listPreference.setEntries(R.array.mode_entries);
        // mode is stored as an index into mode_values, and the summary is the entry at that same
        // index.
        listPreference.setValueIndex(mConnection.mode);
        listPreference.setSummary(listPreference.getEntry());
        preferenceScreen.addPreference(listPreference);

        // auth holds an ordinal of Streamer.AUTH; for any type other than DEFAULT the name item's
        // summary names the type through cdn_type.
        if (Streamer.AUTH.values()[mConnection.auth] != Streamer.AUTH.DEFAULT) {
            namePreference.setSummary(String.format(getString(R.string.cdn_type), Streamer.AUTH.values()[mConnection.auth]));
        }

        // RTSP always gets the login items, even when they are empty; RTMP gets them only when
        // both username and password are non-empty, so a stored username with a null password
        // gives none.
        boolean hasAuth = false;
        if (uriResult.isRtsp()) {
            hasAuth = true;
        }
        else if (uriResult.isRtmp() && mConnection.username != null && !mConnection.username.isEmpty() &&
                mConnection.password != null && !mConnection.password.isEmpty()) {
            hasAuth = true;
        }

        if (hasAuth) {
            preference = new EditTextPreference(ctx);
            preference.setKey(KEY_USERNAME);
            preference.setOnPreferenceChangeListener(mChangeListener);
            preference.setTitle(R.string.connection_login);
            if (mConnection.username != null) {
                preference.setText(mConnection.username);
                preference.setSummary(mConnection.username);
            }
            preference.setPersistent(false);
            preferenceScreen.addPreference(preference);

            preference = new EditTextPreference(ctx);
            preference.setKey(KEY_PASSWORD);
            preference.setOnBindEditTextListener(editText -> editText.setInputType(
                    InputType.TYPE_TEXT_VARIATION_PASSWORD |
                    InputType.TYPE_CLASS_TEXT));
            preference.setOnPreferenceChangeListener(mChangeListener);
            preference.setTitle(R.string.connection_password);
            if (mConnection.password != null) {
                preference.setText(mConnection.password);
                // Each character becomes '*', so "secret" shows as "******"; the real text stays
                // in the field.
                preference.setSummary(mConnection.password.replaceAll(".", "*"));
            }
            preference.setPersistent(false);
            preferenceScreen.addPreference(preference);
        }

        Preference authHintPreference = new Preference(ctx);
        authHintPreference.setKey(KEY_AUTH_HINT);
        authHintPreference.setSummary(R.string.rtmp_auth_hint);
        authHintPreference.setPersistent(false);
        // The hint is always added so the URL handler can find it by key, but it is shown only for
        // RTMP without login items.
        authHintPreference.setVisible(uriResult.isRtmp() && !hasAuth);
        preferenceScreen.addPreference(authHintPreference);

        if (uriResult.isSrt()) {
            preference = new EditTextPreference(ctx);
            preference.setKey(KEY_PASSPHRASE);
            preference.setOnBindEditTextListener(editText -> editText.setInputType(
                    InputType.TYPE_TEXT_VARIATION_PASSWORD |
                    InputType.TYPE_CLASS_TEXT));
            preference.setOnPreferenceChangeListener(mChangeListener);
            preference.setTitle(R.string.passphrase);
            if (mConnection.passphrase != null) {
                preference.setText(mConnection.passphrase);
                preference.setSummary(mConnection.passphrase.replaceAll(".", "*"));
            }
            preference.setPersistent(false);
            preferenceScreen.addPreference(preference);

            listPreference = new ListPreference(ctx);
            listPreference.setKey(KEY_PBKEYLEN);
            listPreference.setOnPreferenceChangeListener(mChangeListener);
            listPreference.setTitle(R.string.pbkeylen);
            listPreference.setEntryValues(R.array.pbkeylen_values);
            listPreference.setEntries(R.array.pbkeylen_entries);
            // The stored length is looked up among the three choices; indexOf gives -1 for any
            // other number such as 20, setValueIndex then throws on the array index, and the first
            // choice is selected instead.
            List<Integer> list = Arrays.asList(16, 24, 32);
            try {
                listPreference.setValueIndex(list.indexOf(mConnection.pbkeylen));
            }
            catch (ArrayIndexOutOfBoundsException e) {
                listPreference.setValueIndex(0);
            }
            listPreference.setSummary(listPreference.getEntry());
            preferenceScreen.addPreference(listPreference);

            preference = new EditTextPreference(ctx);
            preference.setKey(KEY_LATENCY);
            preference.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER));
            preference.setOnPreferenceChangeListener(mChangeListener);
            preference.setTitle(R.string.latency);
            preference.setPersistent(false);
            preferenceScreen.addPreference(preference);
            // Text and summary are filled only after the item is on the screen, because
            // updateLatencyPreference finds it by key; the same holds for maxbw below.
            updateLatencyPreference(preferenceScreen);

            preference = new EditTextPreference(ctx);
            preference.setKey(KEY_MAXBW);
            preference.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                    InputType.TYPE_NUMBER_FLAG_SIGNED));
            preference.setOnPreferenceChangeListener(mChangeListener);
            preference.setTitle(R.string.maxbw);
            preference.setPersistent(false);
            preferenceScreen.addPreference(preference);
            updateMaxbwPreference(preferenceScreen);

            preference = new EditTextPreference(ctx);
            preference.setKey(KEY_STREAMID);
            preference.setOnPreferenceChangeListener(mChangeListener);
            preference.setTitle(R.string.streamid);
            if (mConnection.streamid != null) {
                preference.setText(mConnection.streamid);
                preference.setSummary(mConnection.streamid);
            }
            preference.setPersistent(false);
            preferenceScreen.addPreference(preference);
        }

        Preference deletePreference = new Preference(ctx);
        deletePreference.setKey(KEY_DELETE);
        deletePreference.setTitle("Delete connection");
        deletePreference.setOnPreferenceClickListener(mClickListener);
        deletePreference.setPersistent(false);
        preferenceScreen.addPreference(deletePreference);
    }

    /**
     * The summary reads the stored maxbw: -1 shows the infinite text, 0 the relative text, and any
     * other number itself, e.g. 5000 shows "5000". The field text is always the plain number, and
     * the maxbw item must already be on the screen.
     */
    private void updateMaxbwPreference(PreferenceScreen preferenceScreen) {
        String summary;
        switch (mConnection.maxbw) {
            case -1:
                summary = getString(R.string.srt_maxbw_infinite);
                break;
            case 0:
                summary = getString(R.string.srt_maxbw_relative);
                break;
            default:
                summary = Integer.toString(mConnection.maxbw);
                break;
        }
        EditTextPreference preference = preferenceScreen.findPreference(KEY_MAXBW);
        preference.setText(Integer.toString(mConnection.maxbw));
        preference.setSummary(summary);
    }

    /**
     * Latency 0 shows the use_default text, otherwise the number, e.g. 120 shows "120". The
     * latency item must be on the screen, which happens only for SRT URLs.
     */
    private void updateLatencyPreference(PreferenceScreen preferenceScreen) {
        EditTextPreference preference = preferenceScreen.findPreference(KEY_LATENCY);
        preference.setText(Integer.toString(mConnection.latency));
        preference.setSummary(mConnection.latency == 0 ? getString(R.string.use_default) : Integer.toString(mConnection.latency));
    }

    /**
     * All items on this screen are text or list items, so newValue is always a String. Returning
     * true lets the item keep the entered value; returning false rejects it, or keeps the text
     * the handler has just set.
     */
    private Preference.OnPreferenceChangeListener mChangeListener = (preference, newValue) -> {
        // Free-text fields are trimmed, so "  cam1 " is saved as "cam1" and blank input counts as
        // empty; latency and maxbw are not trimmed.
        String str_val = (String) newValue;
        switch (preference.getKey()) {
            case KEY_NAME:
            case KEY_URL:
            case KEY_USERNAME:
            case KEY_PASSWORD:
            case KEY_PASSPHRASE:
            case KEY_STREAMID:
                str_val = str_val.trim();
                break;
        }

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        EditTextPreference editTextPreference;
        ListPreference listPreference;
        // Empty input clears an optional field and returns true; for the other keys (name, URL,
        // mode, key length) it falls through to return false, and the old value stays.
        if (str_val.isEmpty()) {
            switch (preference.getKey()) {
                case KEY_USERNAME:
                case KEY_PASSWORD:
                    // Login fields may be cleared only for RTSP; for other schemes the hint toast
                    // appears and the break leaves this switch, so the edit is rejected below.
                    if (!SettingsUtils.UriResult.isRtsp(Uri.parse(mConnection.url).getScheme())) {
                        showToast(getString(R.string.rtmp_auth_hint));
                        break;
                    }

                    if (KEY_USERNAME.equals(preference.getKey())) {
                        mConnection.username = null;
                        preferenceScreen.findPreference(KEY_USERNAME).setSummary("");
                    }
                    else {
                        mConnection.password = null;
                        preferenceScreen.findPreference(KEY_PASSWORD).setSummary("");
                    }
                    mConnection.save();
                    return true;
                case KEY_PASSPHRASE:
                    mConnection.passphrase = null;
                    preferenceScreen.findPreference(KEY_PASSPHRASE).setSummary("");
                    mConnection.save();
                    return true;
                case KEY_STREAMID:
                    mConnection.streamid = null;
                    preferenceScreen.findPreference(KEY_STREAMID).setSummary("");
                    mConnection.save();
                    return true;
                case KEY_LATENCY:
                    // 0 stands for the default latency, which updateLatencyPreference shows as
                    // such.
                    mConnection.latency = 0;
                    updateLatencyPreference(preferenceScreen);
                    mConnection.save();
                    return true;
                case KEY_MAXBW:
                    // 0 is the relative bandwidth setting, as updateMaxbwPreference shows.
                    mConnection.maxbw = 0;
                    updateMaxbwPreference(preferenceScreen);
                    mConnection.save();
                    return true;
            }
            return false;
        }

        switch (preference.getKey()) {
            case KEY_NAME:
                mConnection.name = str_val;
                preferenceScreen.findPreference(KEY_NAME).setTitle(mConnection.name);
                mConnection.save();
                break;

            case KEY_URL:
                Context ctx = getCtx();
                if (ctx == null) {
                    break;
                }
                SettingsUtils.UriResult uriResult = SettingsUtils.parseUrl(ctx, str_val);
                // An unparsable URL shows the parser's error and puts the typed text in the
                // summary, while mConnection.url and the saved record keep the old URL.
                if (uriResult.uri == null) {
                    showToast(uriResult.error);
                    editTextPreference = preferenceScreen.findPreference(KEY_URL);
                    editTextPreference.setSummary(str_val);
                    break;
                }
                // An RTSP URL clears any CDN type, so the name summary set at the end of this
                // listener becomes empty.
                if (uriResult.isRtsp()) {
                    mConnection.auth = Streamer.AUTH.DEFAULT.ordinal();
                }
                // An RTMP URL without the LLNW, RTMP or AKAMAI type drops the login items and
                // clears their stored values, so the rebuilt screen shows the hint instead of
                // login items.
                if (uriResult.isRtmp() && mConnection.auth != Streamer.AUTH.LLNW.ordinal() &&
                        mConnection.auth != Streamer.AUTH.RTMP.ordinal() && mConnection.auth != Streamer.AUTH.AKAMAI.ordinal()) {
                    Preference usernamePreference = preferenceScreen.findPreference(KEY_USERNAME);
                    Preference passwordPreference = preferenceScreen.findPreference(KEY_PASSWORD);
                    if (usernamePreference != null) {
                        preferenceScreen.removePreference(usernamePreference);
                        mConnection.username = null;
                    }
                    if (passwordPreference != null) {
                        preferenceScreen.removePreference(passwordPreference);
                        mConnection.password = null;
                    }
                    preferenceScreen.findPreference(KEY_AUTH_HINT).setVisible(true);
                }
                // Fall back to the default key length if the stored one is not supported
                if (mConnection.pbkeylen != 16 && mConnection.pbkeylen != 24 && mConnection.pbkeylen != 32) {
                    mConnection.pbkeylen = 16;
                }
                // The uri returned by the parser is stored rather than the typed str_val.
                mConnection.url = uriResult.uri;
                editTextPreference = preferenceScreen.findPreference(KEY_URL);
                editTextPreference.setSummary(mConnection.url);
                mConnection.save();
                // The items and the hint follow the new scheme.
                preferenceScreen.removeAll();
                addPreferences(preferenceScreen);
                break;

            case KEY_MODE:
                mConnection.mode = Integer.parseInt(str_val);
                listPreference = (ListPreference) preference;
                // The summary is the entry paired with the chosen value in the resource arrays.
                listPreference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue(str_val)]);
                mConnection.save();
                break;

            case KEY_USERNAME:
                mConnection.username = str_val;
                editTextPreference = preferenceScreen.findPreference(KEY_USERNAME);
                editTextPreference.setSummary(mConnection.username);
                mConnection.save();
                break;

            case KEY_PASSWORD:
                mConnection.password = str_val;
                editTextPreference = preferenceScreen.findPreference(KEY_PASSWORD);
                editTextPreference.setSummary(mConnection.password.replaceAll(".", "*"));
                mConnection.save();
                break;

            case KEY_PASSPHRASE:
                // A passphrase must be 10 to 64 characters. Outside that range a toast is shown,
                // the edit is rejected and the stored passphrase stays as it was.
                if (str_val.length() < 10) {
                    showToast(getString(R.string.passphrase_too_short));
                    return false;
                }
                else if (str_val.length() > 64) {
                    showToast(getString(R.string.passphrase_too_long));
                    return false;
                }
                else {
                    mConnection.passphrase = str_val;
                    editTextPreference = preferenceScreen.findPreference(KEY_PASSPHRASE);
                    editTextPreference.setSummary(mConnection.passphrase.replaceAll(".", "*"));
                    mConnection.save();
                }
                break;

            case KEY_PBKEYLEN:
                mConnection.pbkeylen = Integer.parseInt(str_val);
                listPreference = (ListPreference) preference;
                listPreference.setSummary(listPreference.getEntries()[listPreference.findIndexOfValue(str_val)]);
                mConnection.save();
                break;

            case KEY_LATENCY:
                // Text that Integer.parseInt cannot read, such as a number beyond int range,
                // leaves latency as it was, and the listener still returns true at the end.
                try {
                    mConnection.latency = Integer.parseInt(str_val);
                    updateLatencyPreference(preferenceScreen);
                    mConnection.save();
                }
                catch (NumberFormatException ignored) {}
                break;

            case KEY_MAXBW:
                try {
                    int maxbw = Integer.parseInt(str_val);
                    // Any value below -1 becomes 0 (relative), so "-5" is stored and shown as 0.
                    if (maxbw < -1) {
                        maxbw = 0;
                    }
                    mConnection.maxbw = maxbw;
                    updateMaxbwPreference(preferenceScreen);
                    mConnection.save();
                    // The field already holds the stored number, not the typed text.
                    return false;
                }
                catch (NumberFormatException ignored) {}
                break;

            case KEY_STREAMID:
                // A stream id over 512 characters is rejected with a toast, and the stored one
                // stays.
                if (str_val.length() > 512) {
                    showToast(getString(R.string.streamid_too_long));
                    return false;
                }
                else {
                    mConnection.streamid = str_val;
                    editTextPreference = preferenceScreen.findPreference(KEY_STREAMID);
                    editTextPreference.setSummary(mConnection.streamid);
                    mConnection.save();
                }
                break;
        }

        // After each accepted edit the name summary is recomputed from auth, so it names the CDN
        // type, or is empty for DEFAULT.
        String summary = "";
        if (Streamer.AUTH.values()[mConnection.auth] != Streamer.AUTH.DEFAULT) {
            summary = String.format(getString(R.string.cdn_type), Streamer.AUTH.values()[mConnection.auth]);
        }
        preferenceScreen.findPreference(KEY_NAME).setSummary(summary);

        return true;
    };

    private Preference.OnPreferenceClickListener mClickListener = preference -> {
        // Without a context nothing is deleted and the click is left unhandled.
        Context ctx = getCtx();
        if (ctx == null) {
            return false;
        }
        // Delete removes the record and goes back to the list, which is rebuilt in its onResume.
        if (KEY_DELETE.equals(preference.getKey())) {
            mConnection.delete();
            getParentFragmentManager().popBackStack();
            return true;
        }
        return false;
    };
}
