/*
 * Developer settings screen built from prefs_developer and stored in SharedPreferences. updateAll
 * ties the items' enabled states to the developer-options checkbox and runs on creation and,
 * through updateSummary, for keys found on this screen. mChangeListener, attached to four items,
 * removes stored values of related settings so later reads get their defaults: vertical video when
 * horizon is turned on, the fps range when camera2 changes, and foreground service and USB camera
 * clear each other.
 */
package com.dorsara.streamer.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceManager;

import com.ixsaren.android.R;

public final class PreferenceFragmentDevOptions extends PreferenceFragmentBase {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_developer, rootKey);

        updateAll();

        // Only these four items react to changes; any of them missing from the resource is
        // skipped.
        addChangeListener(R.string.pref_horizon_key);
        addChangeListener(R.string.pref_camera2_key);
        addChangeListener(R.string.pref_foreground_service_key);
        addChangeListener(R.string.usb_camera_key);

        Preference preference = findPreference(getString(R.string.pref_devopts_help_key));
        if (preference != null) {
            // Returning true marks the help click as handled.
            preference.setOnPreferenceClickListener(preference1 -> {
                return true;
            });
        }

        // Limits the buffer size field to digits.
        setOnBindEditTextListener(R.string.max_buffer_items_key, editText -> editText.setInputType(
                InputType.TYPE_CLASS_NUMBER));
    }

    private Preference.OnPreferenceChangeListener mChangeListener = (preference, newValue) -> {
        // The listener always returns true, so each toggle keeps its new value; the removals only
        // touch the other keys.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getCtx());
        if(getString(R.string.pref_horizon_key).equals(preference.getKey())){
            // Turning horizon off leaves the stored vertical setting in place.
            boolean horizon = (Boolean) newValue;
            if(horizon){
                preferences.edit().remove(getString(R.string.vertical_video_key)).apply();
            }
        } else if(getString(R.string.pref_camera2_key).equals(preference.getKey())){
            // Any change of camera2, on or off, drops both ends of the fps range together.
            preferences.edit()
                    .remove(getString(R.string.fps_range_min_key))
                    .remove(getString(R.string.fps_range_max_key))
                    .apply();
        } else if(getString(R.string.pref_foreground_service_key).equals(preference.getKey())){
            // These two settings clear each other on any change; commit writes synchronously,
            // unlike apply above.
            preferences.edit()
                    .remove(getString(R.string.usb_camera_key))
                    .commit();
        } else if(getString(R.string.usb_camera_key).equals(preference.getKey())){
            preferences.edit()
                    .remove(getString(R.string.pref_foreground_service_key))
                    .commit();
        }

        return true;
    };

    private void addChangeListener(int resId){
        Preference preference = findPreference(getString(resId));
        if (preference != null) {
            preference.setOnPreferenceChangeListener(mChangeListener);
        }
    }

    private void setOnBindEditTextListener(int keyId, EditTextPreference.OnBindEditTextListener listener) {
        EditTextPreference preference = findPreference(getString(keyId));
        if (preference != null) {
            preference.setOnBindEditTextListener(listener);
        }
    }

    @Override
    protected void updateSummary(String key) {
        // Keys not on this screen are ignored; for any other key the whole screen is re-evaluated
        // by updateAll.
        Preference preference = findPreference(key);
        if (preference == null) {
            return;
        }

        updateAll();

        if (key.equals(getString(R.string.pref_devopts_key))) {
        }
        else if (key.equals(getString(R.string.pref_camera2_key))) {
        }
        else if (key.equals(getString(R.string.pref_opengl_key))) {
        }
        else if (key.equals(getString(R.string.pref_horizon_key))) {
        }
    }

    @Override
    protected void updateAll() {
        CheckBoxPreference interleaved_buffer = findPreference(getString(R.string.interleaved_buffer_key));
        CheckBoxPreference devopts = findPreference(getString(R.string.pref_devopts_key));
        CheckBoxPreference foreground_service = findPreference(getString(R.string.pref_foreground_service_key));
        CheckBoxPreference opengl = findPreference(getString(R.string.pref_opengl_key));
        CheckBoxPreference camera2 = findPreference(getString(R.string.pref_camera2_key));
        CheckBoxPreference horizon = findPreference(getString(R.string.pref_horizon_key));
        EditTextPreference max_buffer_items = findPreference(getString(R.string.max_buffer_items_key));
        PreferenceCategory usb_category = findPreference(getString(R.string.pref_category_usb_camera_key));
        CheckBoxPreference usbCameraPreference = findPreference(getString(R.string.usb_camera_key));

        // If any item is missing from the resource, no enabled state or summary is changed.
        if (interleaved_buffer == null ||
            devopts == null ||
            foreground_service == null ||
            opengl == null ||
            camera2 == null ||
            horizon == null ||
            max_buffer_items == null ||
            usb_category == null ||
            usbCameraPreference == null) {
            return;
        }

        // Developer options on enables camera2, OpenGL and the buffer size; horizon also needs
        // OpenGL, so developer on with OpenGL off leaves it disabled.
        camera2.setEnabled(devopts.isChecked());

        opengl.setEnabled(devopts.isChecked());
        horizon.setEnabled(devopts.isChecked() && opengl.isChecked());
        max_buffer_items.setEnabled(devopts.isChecked());

        // The foreground service and the USB camera group work the other way round: they are
        // enabled only while developer options are off.
        foreground_service.setEnabled(!devopts.isChecked());
        usb_category.setEnabled(!devopts.isChecked());

        // Summaries are reset to their resource text only while developer options are off.
        if (!devopts.isChecked()) {
            foreground_service.setSummary(R.string.pref_foreground_service_summary);
            usbCameraPreference.setSummary(R.string.usb_camera_summary);
        }
    }
}
