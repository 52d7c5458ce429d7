/*
 * Shared base for the settings screens: it keeps each preference's summary in step with its stored
 * value and holds at most one alert dialog and one toast at a time. The change listener is
 * registered in onResume and removed in onPause, so subclasses receive onSharedPreferenceChanged
 * only while the screen is resumed. onPause also closes any dialog or toast still open.
 */
package com.dorsara.streamer.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

public abstract class PreferenceFragmentBase extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    protected static final String TAG = "Settings";
    protected AlertDialog mAlert;
    protected Toast mToast;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateSummary(key);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
        dismissDialog();
        dismissToast();
    }

    protected void updateSummary(String key) {
        updateSummary(findPreference(key));
    }

    /**
     * List preferences show the label of the selected entry and text preferences show their raw
     * text. Other types, such as checkboxes, keep their summary as is, and a null preference from
     * an unknown key is ignored.
     */
    protected void updateSummary(Preference pref) {
        if (pref == null) {
            return;
        }
        if (pref instanceof ListPreference) {
            pref.setSummary(((ListPreference)pref).getEntry());
        } else if (pref instanceof EditTextPreference) {
            pref.setSummary(((EditTextPreference)pref).getText());
        }
    }

    /**
     * Walks only keys that already have a stored value, so a preference never written to
     * SharedPreferences keeps its XML summary; enableAll below has the same limit.
     */
    protected void updateAll() {
        for(String key: getPreferenceScreen().getSharedPreferences().getAll().keySet()) {
            updateSummary(key);
        }
    }

    protected void enableAll(boolean enabled) {
        for(String key: getPreferenceScreen().getSharedPreferences().getAll().keySet()) {
            Preference pref = findPreference(key);
            if (pref != null) {
                pref.setEnabled(enabled);
            }
        }
    }

    /**
     * Before API 23 the hosting activity serves as the context.
     */
    protected Context getCtx() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return getContext();
        } else {
            return getActivity();
        }
    }

    protected void showDialog(@StringRes int title, @StringRes int message) {
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(ctx)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(true);

        showDialog(alertBuilder);
    }

    /**
     * Any earlier dialog is dismissed first, so mAlert always holds the latest one; nothing is
     * shown once the activity is gone or finishing.
     */
    protected void showDialog(AlertDialog.Builder alertBuilder) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        dismissDialog();

        mAlert = alertBuilder.show();
    }

    private void dismissDialog() {
        if (mAlert != null && mAlert.isShowing()) {
            mAlert.dismiss();
        }
    }

    protected void showToast(String text) {
        Context ctx = getCtx();
        if (ctx == null) {
            return;
        }
        showToast(Toast.makeText(ctx, text, Toast.LENGTH_LONG));
    }

    /**
     * Cancels the previous toast before showing the new one, so messages replace each other
     * instead of queuing.
     */
    protected void showToast(Toast toast) {
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        dismissToast();

        mToast = toast;

        mToast.show();
    }

    private void dismissToast() {
        if (mToast != null) {
            mToast.cancel();
            mToast = null;
        }
    }
}
