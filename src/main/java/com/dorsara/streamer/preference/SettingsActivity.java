/*
 * Hosts the root preference fragment in the settings container and shows an up button in the
 * action bar. When system auto-rotate is off, an orientation listener releases a forced portrait
 * or landscape lock back to sensor orientation once the device is physically held that way, and
 * onDestroy disables the listener. Each resume hides the status bar and sends a screen_view
 * analytics event with the class names.
 */
package com.dorsara.streamer.preference;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.ixsaren.android.R;
import com.ixsaren.android.databinding.ActivitySettingsBinding;
import com.ixsaren.android.utils.FirebaseUtils;
import com.microsoft.appcenter.analytics.Analytics;

import java.util.HashMap;
import java.util.Map;

public final class SettingsActivity extends AppCompatActivity {
    private ActivitySettingsBinding binding;
    private OrientationEventListener orientationEventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = ActivitySettingsBinding.inflate(LayoutInflater.from(this));
        setContentView(binding.getRoot());

        // replace without addToBackStack, so up never pops the root fragment itself.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.settings, new PreferenceFragmentRoot())
                .commit();

        // A value of 1 means auto-rotate is on; a missing setting reads as 0, so the listener is
        // created in that case.
        if (Settings.System.getInt(getApplicationContext().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION, 0) != 1) {
            orientationEventListener = new OrientationEventListener(getApplicationContext()) {
                @Override
                public void onOrientationChanged(int orientation) {
                    int rotation;
                    // Angles from 60 to 120 and from 240 to 300 count as landscape, and all others
                    // count as portrait, including the unknown value -1; for example, 90 is
                    // landscape and 200 is portrait.
                    if ((orientation <= 300) && (orientation >= 60) && ((orientation <= 120) || (orientation >= 240))) {
                        rotation = 0; // device is landscape
                    } else {
                        rotation = 1; // device is portrait
                    }
                    // The lock is released only when the physical orientation matches the forced
                    // one; for example, a forced landscape held at 270 degrees switches to SENSOR.
                    if ((getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) && (rotation == 1)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR); // follow the sensor again
                    } else if ((getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) && (rotation == 0)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                    }
                }
            };
            orientationEventListener.enable();
        }

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hide status bar
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );
        Map<String, String> properties = new HashMap<>();
        properties.put(FirebaseUtils.SCREEN_NAME, getClass().getSimpleName());
        properties.put(FirebaseUtils.QUALIFIED_CLASS_NAME, getClass().getCanonicalName());
        Analytics.trackEvent("screen_view", properties);
    }

    @Override
    protected void onDestroy() {
        // The listener is null when auto-rotate was on at creation.
        if (orientationEventListener != null) {
            orientationEventListener.disable();
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up first pops a fragment off the back stack, and only when there is none does it act as
        // back and leave the activity.
        boolean isPopped = getSupportFragmentManager().popBackStackImmediate();
        if (!isPopped) {
            // No fragment left in the back stack, so leave the activity
            onBackPressed();
            return super.onSupportNavigateUp();
        }
        return true;
    }
}
