/*
 * Builds the video settings screen and fills its lists from the cameras that CameraManager
 * returns. initCamList fills the camera choices at creation. When updateSummary runs for the
 * camera key, the selected camera's CameraInfo rebuilds the video size, FPS range and exposure
 * lists. Choosing an FPS range writes its min and max to their own shared-preference keys, and
 * choosing none removes them. mCameraList is shared state read by findCameraInfo, so initCamList
 * runs before updateAll. The manual-bitrate switch enables or disables the bitrate field, and the
 * codec list is enabled only when an HEVC codec is found.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaFormat;
import android.os.Bundle;
import android.text.InputType;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceManager;
import androidx.preference.SwitchPreference;

import com.ixsaren.android.R;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.CameraInfo;
import com.dorsara.streamer.CameraManager;
import com.dorsara.streamer.SettingsUtils;

import java.text.DecimalFormat;
import java.util.List;

public final class PreferenceFragmentVideo extends PreferenceFragmentBase {
    /**
     * Filled by initCamList and searched by findCameraInfo whenever a camera-dependent list is
     * rebuilt.
     */
    private List<CameraInfo> mCameraList;
    /**
     * Kept as fields because the click listener and onResume read them after creation.
     */
    private SwitchPreference manualBitrate;
    private EditTextPreference bitrate;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_video, rootKey);

        final CheckBoxPreference verticalVideoPref = findPreference(getString(R.string.vertical_video_key));
        final CheckBoxPreference adjustStreamOrientationPref = findPreference(getString(R.string.adjust_stream_orientation_key));
        final ListPreference videoCodecPref = findPreference(getString(R.string.video_codec_key));

        final ListPreference oisModePref = findPreference(getString(R.string.optical_stabilization_mode_key));
        bitrate = findPreference(getString(R.string.bitrate_key));
        final EditTextPreference keyframeIntervalPref = findPreference(getString(R.string.key_frame_interval_key));
        manualBitrate = findPreference(getString(R.string.manual_bitrate_key));

        // If any listed preference is missing, the method returns before it adds listeners or
        // builds the camera list.
        if (verticalVideoPref == null || adjustStreamOrientationPref == null || videoCodecPref == null || oisModePref == null || bitrate == null || keyframeIntervalPref == null) {
            return;
        }

        // Both fields get a numeric keyboard that allows a sign, but the value is still stored as
        // text.
        bitrate.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED));
        keyframeIntervalPref.setOnBindEditTextListener(editText -> editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED));

        // Returning false leaves the click unconsumed, and onResume syncs the field again later.
        manualBitrate.setOnPreferenceClickListener(preference -> {
            bitrate.setEnabled(manualBitrate.isChecked());
            return false;
        });

        initCamList();
        updateAll();
        // The codec list is enabled only when SettingsUtils.selectCodec returns a codec for the
        // HEVC MIME type; otherwise it is greyed out.
        videoCodecPref.setEnabled(SettingsUtils.selectCodec(MediaFormat.MIMETYPE_VIDEO_HEVC) != null);

    }

    @Override
    public void onResume() {
        super.onResume();
        // Syncs the bitrate field with the switch each time the screen comes back.
        bitrate.setEnabled(manualBitrate.isChecked());
    }

    private void initCamList() {
        final ListPreference camPref = findPreference(getString(R.string.cam_key));
        if (camPref == null) {
            return;
        }

        final Context context = getCtx();
        if (context == null) {
            return;
        }
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // With developer options on, the stored camera2 preference decides; otherwise
        // SettingsUtils.allowCamera2Support decides, and both defaults are parsed from string
        // resources.
        boolean isCamera2Enabled;
        final boolean useDevOpts = sharedPreferences.getBoolean(getString(R.string.pref_devopts_key),
                Boolean.parseBoolean(getString(R.string.pref_devopts_default)));
        if (useDevOpts) {
            isCamera2Enabled = sharedPreferences.getBoolean(getString(R.string.pref_camera2_key),
                    Boolean.parseBoolean(getString(R.string.pref_camera2_default)));
        } else {
            isCamera2Enabled = SettingsUtils.allowCamera2Support(context);
        }

        mCameraList = CameraManager.getCameraList(context, isCamera2Enabled);
        // When no camera is found, the list is disabled with the no-camera summary and no entries
        // are set.
        if (mCameraList == null || mCameraList.isEmpty()) {
            camPref.setEnabled(false);
            camPref.setSummary(getString(R.string.no_camera_found));
            return;
        }
        camPref.setEnabled(true);

        final String[] entries = new String[mCameraList.size()];
        final String[] entryValues = new String[mCameraList.size()];
        final String selectedCameraId = camPref.getValue();

        boolean isCurrentCamExists = false;
        for (int i = 0; i < mCameraList.size(); i++) {
            final CameraInfo camInfo = mCameraList.get(i);
            // Each label fills the camera_back or camera_front format with the camera id, and the
            // stored value is that id.
            entries[i] = String.format(getString(camInfo.lensFacingBack ? R.string.camera_back : R.string.camera_front), camInfo.cameraId);
            entryValues[i] = camInfo.cameraId;
            if (entryValues[i].equals(selectedCameraId)) {
                isCurrentCamExists = true;
            }
        }

        camPref.setEntries(entries);
        camPref.setEntryValues(entryValues);
        // A stored id missing from the list falls back to the first camera; for example, a stored
        // "2" with only cameras "0" and "1" becomes "0".
        if (!isCurrentCamExists) {
            camPref.setValue(entryValues[0]);
        }
        camPref.setSummary(camPref.getEntry());
    }

    private void initVideoSize(CameraInfo camInfo) {
        final ListPreference videoSizePref = findPreference(getString(R.string.video_size_key));
        if (videoSizePref == null) {
            return;
        }
        // Without a camera the list is disabled and keeps its previous label as summary.
        if (camInfo == null) {
            videoSizePref.setEnabled(false);
            videoSizePref.setSummary(videoSizePref.getEntry());
            return;
        }
        videoSizePref.setEnabled(true);

        final String[] entries = new String[camInfo.recordSizes.length];
        final String[] entryValues = new String[camInfo.recordSizes.length];
        String selectedValue = videoSizePref.getValue();

        // "-1" marks that no size has been chosen yet, and it is replaced by the
        // SettingsUtils.getDefaultVideoSize index for this camera.
        if (selectedValue.contentEquals("-1")) {
            selectedValue = Integer.toString(SettingsUtils.getDefaultVideoSize(camInfo));
            videoSizePref.setValue(selectedValue);
        }

        boolean isCurrentVideoSizeExists = false;
        for(int i = 0; i < camInfo.recordSizes.length; i++) {
            entries[i] = camInfo.recordSizes[i].toString();
            // Values are positions in recordSizes, not size strings, so "1" means the second size
            // of whichever camera is selected.
            entryValues[i] = Integer.toString(i);
            if (entryValues[i].equals(selectedValue)) {
                isCurrentVideoSizeExists = true;
            }
        }
        videoSizePref.setEntries(entries);
        videoSizePref.setEntryValues(entryValues);
        // A stored position beyond this camera's sizes falls back to the first size.
        if (!isCurrentVideoSizeExists) {
            videoSizePref.setValue(entryValues[0]);
        }
        videoSizePref.setSummary(videoSizePref.getEntry());
    }

    private void initFpsRanges(CameraInfo camInfo) {
        final ListPreference fpsRangePref = findPreference(getString(R.string.fps_range_key));
        if (fpsRangePref == null) {
            return;
        }

        final Context context = getCtx();
        if (context == null) {
            return;
        }

        // With fewer than two ranges there is nothing to choose, so the list is disabled and the
        // stored min and max are removed, which keeps an old range from being used with this
        // camera.
        if (camInfo == null || camInfo.fpsRanges == null || camInfo.fpsRanges.length < 2) {
            fpsRangePref.setEnabled(false);
            fpsRangePref.setSummary(getString(R.string.fps_range_none));
            // remove previous selection
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .remove(getString(R.string.fps_range_min_key))
                    .remove(getString(R.string.fps_range_max_key))
                    .apply();
            return;
        }

        final Streamer.FpsRange lastFpsRange = SettingsUtils.fpsRange(context);
        // One extra slot holds the none entry at index 0, so entry i maps to fpsRanges[i - 1], and
        // updateSummary relies on that offset.
        final String[] entries = new String[camInfo.fpsRanges.length + 1];
        final String[] entryValues = new String[camInfo.fpsRanges.length + 1];
        int currentValueIndex = 0;

        entries[0] = getString(R.string.fps_range_none);
        entryValues[0] = Integer.toString(0);

        int i = 0;
        for (Streamer.FpsRange fpsRange : camInfo.fpsRanges) {
            ++i;
            if (fpsRange.fpsMin == fpsRange.fpsMax) {
                entries[i] = String.format(getString(R.string.fps_range_fixed), fps(fpsRange.fpsMax));
            } else {
                entries[i] = String.format(getString(R.string.fps_range_variable), fps(fpsRange.fpsMin), fps(fpsRange.fpsMax));
            }
            entryValues[i] = Integer.toString(i);
            // The entry that equals the range saved through SettingsUtils.fpsRange is preselected;
            // if none matches, index 0 (none) stays selected.
            if (fpsRange.equals(lastFpsRange)) {
                currentValueIndex = i;
            }
        }

        fpsRangePref.setEnabled(true);
        fpsRangePref.setEntries(entries);
        fpsRangePref.setEntryValues(entryValues);
        fpsRangePref.setValue(entryValues[currentValueIndex]);
        fpsRangePref.setSummary(entries[currentValueIndex]);
    }

    /**
     * Values of 1000 or more are divided by 1000 and smaller ones are kept, so 30000 becomes 30
     * and 30 stays 30; integer division drops the fraction, so 29970 becomes 29.
     */
    private int fps(final int fpsRangeValue) {
        return fpsRangeValue >= 1000 ? fpsRangeValue / 1000 : fpsRangeValue;
    }

    private void initExposure(CameraInfo camInfo) {
        final ListPreference exposurePref = findPreference(getString(R.string.pref_exposure_compensation_key));
        if (exposurePref == null) {
            return;
        }
        if (camInfo == null) {
            exposurePref.setEnabled(false);
            exposurePref.setSummary(exposurePref.getEntry());
            return;
        }
        exposurePref.setEnabled(true);

        // There is one entry per integer step from min to max inclusive, and for min at or below
        // zero, abs(min) + max + 1 equals that count; for example, min -4 and max 4 give 9
        // entries.
        final int entrySize = Math.abs(camInfo.minExposure) + camInfo.maxExposure + 1;
        final String[] entries = new String[entrySize];
        final String[] entryValues = new String[entrySize];

        int i = 0;
        // The label starts at min times exposureStep and grows by exposureStep per entry. For
        // example, min -4, max 4 and step 0.5 give -2, -1.5 … 2.
        float exposureValue = camInfo.minExposure * camInfo.exposureStep;
        // "0.#" keeps at most one decimal, so 0.33 is shown as 0.3.
        DecimalFormat decimalFormat = new DecimalFormat("0.#");
        for (int value = camInfo.minExposure; value <= camInfo.maxExposure; value++) {
            entryValues[i] = Integer.toString(value);
            // Zero is labelled directly because exposureValue builds up by repeated float addition
            // and may sit just off zero, which would format as "-0".
            entries[i] = value == 0 ? "0" : decimalFormat.format(exposureValue);
            exposureValue += camInfo.exposureStep;
            ++i;
        }

        exposurePref.setEntries(entries);
        exposurePref.setEntryValues(entryValues);
        // The summary is the entry that matches the stored value, which is not reset here.
        exposurePref.setSummary(exposurePref.getEntry());
    }

    /**
     * Linear search by camera id; returns null when the id is not in the list or the camera
     * preference is missing.
     */
    private CameraInfo findCameraInfo() {
        final ListPreference camPref = findPreference(getString(R.string.cam_key));
        if (camPref != null) {
            final String camId = camPref.getValue();
            for (CameraInfo camInfo : mCameraList) {
                if (camInfo.cameraId.equals(camId)) {
                    return camInfo;
                }
            }
        }
        return null;
    }

    @Override
    protected void updateSummary(String prefKey) {
        final Context context = getCtx();
        if (context == null) {
            return;
        }

        // A camera change rebuilds the size, FPS and exposure lists for the newly selected camera.
        if (getString(R.string.cam_key).equals(prefKey)) {
            CameraInfo camInfo = findCameraInfo();
            initVideoSize(camInfo);
            initFpsRanges(camInfo);
            initExposure(camInfo);
            super.updateSummary(prefKey);
        }
        else if (getString(R.string.fps_range_key).equals(prefKey)) {
            final ListPreference pref = findPreference(prefKey);
            if (pref == null) {
                return;
            }
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

            // The value is an index into the list built by initFpsRanges; unparseable text clears
            // min and max and leaves the summary unchanged.
            int index = 0;
            try {
                index = Integer.parseInt(pref.getValue());
            } catch (NumberFormatException ex) {
                preferences.edit()
                        .remove(getString(R.string.fps_range_min_key))
                        .remove(getString(R.string.fps_range_max_key))
                        .apply();
                return;
            }

            // Index 0, the none entry, removes the saved range.
            if (index <= 0) {
                preferences.edit()
                        .remove(getString(R.string.fps_range_min_key))
                        .remove(getString(R.string.fps_range_max_key))
                        .apply();
            }
            else {
                final CameraInfo camInfo = findCameraInfo();
                // An index beyond this camera's ranges stores nothing and only updates the
                // summary; for example, index 3 with 2 ranges.
                if (camInfo == null || camInfo.fpsRanges == null || camInfo.fpsRanges.length < index) {
                    super.updateSummary(prefKey);
                    return;
                }

                final SharedPreferences.Editor editor = preferences.edit();
                // index - 1 undoes the none offset, so index 1 stores fpsRanges[0].
                editor.putInt(getString(R.string.fps_range_min_key), camInfo.fpsRanges[index - 1].fpsMin);
                editor.putInt(getString(R.string.fps_range_max_key), camInfo.fpsRanges[index - 1].fpsMax);
                editor.apply();
            }
            super.updateSummary(prefKey);
        } else if (getString(R.string.bitrate_key).equals(prefKey)) {
            EditTextPreference bitratePreference = findPreference(prefKey);
            if (bitratePreference != null) {
                // The raw text fills the kbps format, so text "2000" becomes the summary in that
                // format with 2000.
                bitratePreference.setSummary(String.format(getString(R.string.kbps), bitratePreference.getText()));
            }
        } else if (getString(R.string.key_frame_interval_key).equals(prefKey)) {
            EditTextPreference keyframePreference = findPreference(prefKey);
            if (keyframePreference != null) {
                // Same formatting for the keyframe interval, using the seconds format string.
                keyframePreference.setSummary(String.format(getString(R.string.second), keyframePreference.getText()));
            }
        } else {
            super.updateSummary(prefKey);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String prefKey) {
        super.onSharedPreferenceChanged(sharedPreferences, prefKey);
        // A change to either stabilization mode shows a hint toast after the base class has
        // handled the change.
        if (getString(R.string.video_stabilization_mode_key).equals(prefKey) || getString(R.string.optical_stabilization_mode_key).equals(prefKey)) {
            showToast(getString(R.string.video_stabilization_hint));
        }
    }
}
