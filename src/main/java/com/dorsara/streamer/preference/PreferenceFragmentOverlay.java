/*
 * Shows a slider for the video overlay scale and keeps the scale in SharedPreferences as a string
 * under its own key, apart from the slider's value. The summary shows the stored scale on creation
 * and the new scale after each move.
 */
package com.dorsara.streamer.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import com.ixsaren.android.R;

public final class PreferenceFragmentOverlay extends PreferenceFragmentBase {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_overlay, rootKey);
        seekBarPreference = getPreferenceManager().findPreference("overlaySeek");
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getContext());
        String scaleString = shp.getString(getContext().getString(R.string.video_overlay_scale_key),
                getContext().getString(R.string.video_overlay_scale_default));
        updateSeekSummary(scaleString);

        if (seekBarPreference != null) {
            seekBarPreference.setOnPreferenceChangeListener((preference, newValue) -> {
                double progress = Double.parseDouble(String.valueOf(newValue));
                // Slider steps are tenths, so progress 15 is stored and shown as "1.5".
                double scale = progress / 10;
                String scaleString1 = String.valueOf(scale);
                shp.edit().putString(getContext().getString(R.string.video_overlay_scale_key), scaleString1).apply();

                updateSeekSummary(scaleString1);
                return true;
            });
        }
    }

    /**
     * Set in onCreatePreferences; updateSeekSummary writes its summary through it.
     */
    private SeekBarPreference seekBarPreference;

    private void updateSeekSummary(String scale) {
        seekBarPreference.setSummary(getString(R.string.overlay_size_seek_summary, scale));
    }
}
