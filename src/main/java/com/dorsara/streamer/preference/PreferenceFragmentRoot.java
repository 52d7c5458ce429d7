/*
 * Builds the root settings screen and wires three click actions. The channel-link entry copies a
 * channel URL, built from the logged-in account's authLiveId, to the clipboard, and it checks the
 * password account before the SSO account. The exit-event entry is visible only while
 * BroadcastServiceActivity reports a paired event, and it returns the user there with a reset
 * extra. The logout entry stops StreamerService, marks each logged-in account as logged out in the
 * Datastore, and restarts at LoginActivity in a cleared task.
 */
package com.dorsara.streamer.preference;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;

import com.ixsaren.android.R;
import com.ixsaren.android.app.Datastore;
import com.ixsaren.android.koin.AppModule;
import com.ixsaren.android.model.Account;
import com.ixsaren.android.ui.broadcast.BroadcastServiceActivity;
import com.ixsaren.android.ui.login.LoginActivity;
import com.microsoft.appcenter.crashes.Crashes;
import com.dorsara.streamer.StreamerService;

public final class PreferenceFragmentRoot extends PreferenceFragmentBase {
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.prefs_root, rootKey);

        Preference shareChannelLinkPref = findPreference(getString(R.string.audience_link_key));
        if (shareChannelLinkPref != null) {
            shareChannelLinkPref.setOnPreferenceClickListener(preference -> {
                // A new Datastore is built on each click over the default shared preferences and
                // the app's Gson, so it reads the accounts as stored at click time, not when the
                // screen was created.
                Datastore d = new Datastore(
                        PreferenceManager.getDefaultSharedPreferences(getContext()),
                        AppModule.INSTANCE.getGson()
                );
                Account user = d.getUserAccount();
                Account ssoUser = d.getSSOUserAccount();

                // The password account wins when both accounts are logged in; Boolean.TRUE.equals
                // treats a null logged-in flag as not logged in.
                if (user != null && Boolean.TRUE.equals(user.getCurrentlyLoggedIn())) {
                    ClipboardManager clipboard =
                            ContextCompat.getSystemService(getContext(), ClipboardManager.class);
                    String authLiveId = user.getAuthLiveId();
                    // The URL comes from the user_channel_base_url format with authLiveId as its
                    // argument, and the app name is the clip label.
                    ClipData clip =
                            ClipData.newPlainText(getString(R.string.app_name),
                                    getString(R.string.user_channel_base_url, authLiveId));
                    // getSystemService can return null, in which case nothing is copied and only
                    // the failure toast is shown.
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getContext(), getString(R.string.channel_url_copied),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.channel_url_failed_to_copy),
                                Toast.LENGTH_LONG).show();
                    }

                } else if (ssoUser != null && Boolean.TRUE.equals(ssoUser.getCurrentlyLoggedIn())) {
                    // Same copy steps as above, but for the SSO account's authLiveId.
                    ClipboardManager clipboard =
                            ContextCompat.getSystemService(getContext(), ClipboardManager.class);
                    String authLiveId = ssoUser.getAuthLiveId();
                    ClipData clip =
                            ClipData.newPlainText(getString(R.string.app_name),
                                    getString(R.string.user_channel_base_url, authLiveId));
                    if (clipboard != null) {
                        clipboard.setPrimaryClip(clip);
                        Toast.makeText(getContext(), getString(R.string.channel_url_copied),
                                Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(getContext(), getString(R.string.channel_url_failed_to_copy),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // When neither account is logged in, nothing is copied and the failure toast
                    // is shown.
                    Toast.makeText(getContext(), getString(R.string.channel_url_failed_to_copy),
                            Toast.LENGTH_LONG).show();
                }
                // Returning true marks the click as handled.
                return true;
            });
        }

        Preference exitEventPref = findPreference(getString(R.string.key_exit_event));
        if (exitEventPref != null) {
            // Visibility is decided once when the screen is built, so a pairing change while the
            // screen is open shows only after the screen is rebuilt.
            if (BroadcastServiceActivity.Companion.getEventPaired()) {
                exitEventPref.setVisible(true);
                exitEventPref.setOnPreferenceClickListener(preference -> {
                    Intent intent = new Intent(getContext(), BroadcastServiceActivity.class);
                    // REORDER_TO_FRONT brings an existing BroadcastServiceActivity forward instead
                    // of starting a new copy, and it carries the Reset extra set to true.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    intent.putExtra("Reset", true);
                    startActivity(intent);
                    // The hosting activity finishes so that back does not return to settings.
                    FragmentActivity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                    return true;
                });
            } else {
                exitEventPref.setVisible(false);
            }
        }

        Preference logoutPref = findPreference(getString(R.string.logout_key));
        if (logoutPref != null) {
            logoutPref.setOnPreferenceClickListener(preference -> {
                // A failure to stop the service is printed and reported to App Center Crashes, and
                // the logout still continues.
                try {
                    Intent intent = new Intent(getContext(), StreamerService.class);
                    requireContext().stopService(intent);
                } catch(Exception e) {
                    e.printStackTrace();
                    Crashes.trackError(e);
                }

                Datastore d = new Datastore(
                        PreferenceManager.getDefaultSharedPreferences(getContext()),
                        AppModule.INSTANCE.getGson()
                );
                Account loginUser = d.getUserAccount();
                Account ssoUser = d.getSSOUserAccount();

                // The two accounts are checked separately, so one click can log out both, and each
                // changed account is written back through the Datastore.
                if (loginUser != null && Boolean.TRUE.equals(loginUser.getCurrentlyLoggedIn())) {
                    Log.d("SettingsTab", "Set user with pass to currently logged in to false");
                    loginUser.setCurrentlyLoggedIn(false);
                    d.setUserAccount(loginUser);
                }

                if (ssoUser != null && Boolean.TRUE.equals(ssoUser.getCurrentlyLoggedIn())) {
                    Log.d("SettingsTab", "Set sso user to currently logged in to false");
                    ssoUser.setCurrentlyLoggedIn(false);
                    d.setSSOUserAccount(ssoUser);
                }

                Intent intent = new Intent(getContext(), LoginActivity.class);
                // NEW_TASK together with CLEAR_TASK empties the current task, which leaves login
                // as the only activity and keeps back from reaching the old screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                return true;
            });
        }
    }
}
