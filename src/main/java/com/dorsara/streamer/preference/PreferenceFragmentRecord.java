/*
 * Builds the recording settings screen from its XML and asks for media or storage permissions as
 * soon as the screen opens. If the StorageUtils directory is unusable, it turns off MP4 recording
 * in the default shared preferences and disables every preference. Otherwise it refreshes the
 * summaries, shows the directory path as the custom-directory summary and keeps that entry
 * read-only. Snapshot quality is enabled only when the chosen snapshot format is not PNG.
 * Permission results pass through EasyPermissions into this fragment's callbacks, and a denial
 * disables the screen as well.
 */
package com.dorsara.streamer.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.ixsaren.android.R;
import com.ixsaren.android.app.IxsarenApp;
import com.dorsara.streamer.StorageUtils;

import java.io.File;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public final class PreferenceFragmentRecord extends PreferenceFragmentBase implements EasyPermissions.PermissionCallbacks {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_record, rootKey);
        // The request is made before the context check, so the prompt can appear even when the
        // screen is then disabled; requireContext inside it throws if the fragment is not
        // attached.
        requestStoragePermission();
        final Context context = getCtx();
        if (context == null) {
            return;
        }
        File ext = StorageUtils.getDirectory(context);
        // The directory counts as usable only when it is non-null, exists and is a directory; any
        // other result turns off MP4 recording and disables the whole screen.
        if (ext == null || !ext.isDirectory() || !ext.exists()) {
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(getString(R.string.pref_mp4rec_key), false);
            editor.apply();
            enableAll(false);
            return;
        }

        // Reached only when the storage directory is usable, so summaries are refreshed only in
        // that case.
        updateAll();
        updateSummary(getString(R.string.pref_custom_dir_key));
        updateSummary(getString(R.string.pref_snapshot_format_key));
        Preference pref = findPreference(getString(R.string.pref_custom_dir_key));
        if (pref == null) {
            return;
        }
        // The entry only displays the path, and disabling it keeps the user from editing it.
        pref.setEnabled(false);
    }

    @Override
    protected void updateSummary(String prefKey) {
        // For the custom-directory key the summary is the absolute path of the StorageUtils
        // directory; if the preference, context or directory is missing, the summary stays as it
        // was.
        if (getString(R.string.pref_custom_dir_key).equals(prefKey)) {
            Preference pref = findPreference(prefKey);
            if (pref == null) {
                return;
            }
            Context context = getCtx();
            if (context == null) {
                return;
            }
            File ext = StorageUtils.getDirectory(context);
            if (ext == null) {
                return;
            }
            pref.setSummary(ext.getAbsolutePath());
        }
        else if (getString(R.string.pref_snapshot_format_key).equals(prefKey)) {
            ListPreference formatPref = findPreference(getString(R.string.pref_snapshot_format_key));
            ListPreference qualityPref = findPreference(getString(R.string.pref_snapshot_quality_key));
            if (formatPref == null || qualityPref == null) {
                return;
            }
            // Quality is disabled when the format value equals the snapshot_png string; any other
            // format enables it again before the base summary is set.
            qualityPref.setEnabled(!formatPref.getValue().equals(getString(R.string.snapshot_png)));
            super.updateSummary(prefKey);
        }
        else {
            super.updateSummary(prefKey);
        }
    }

    private void requestStoragePermission() {
        String[] permissions;
        // Android 13 (API 33, TIRAMISU) and later use the separate image and video read
        // permissions, while older versions ask for external storage read and write.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[] {
                    android.Manifest.permission.READ_MEDIA_IMAGES,
                    android.Manifest.permission.READ_MEDIA_VIDEO
            };
        } else {
            permissions = new String[] {
                    android.Manifest.permission.READ_EXTERNAL_STORAGE,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }

        // The dialog is shown only when at least one permission is missing, and request code 102
        // is passed back to the callbacks below.
        if (!EasyPermissions.hasPermissions(requireContext(), permissions)) {
            EasyPermissions.requestPermissions(this, getString(R.string.storage_permission_video_audio), 102, permissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // EasyPermissions maps the raw result onto onPermissionsGranted or onPermissionsDenied, so
        // neither callback runs without this forwarding.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        IxsarenApp.Companion.log("Storage permissions are granted");
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        IxsarenApp.Companion.log("Storage permissions are denied");
        // A denial disables the whole screen, as unusable storage does, but it leaves the MP4
        // recording flag unchanged.
        enableAll(false);
    }
}
