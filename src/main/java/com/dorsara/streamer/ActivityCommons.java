/*
 * Shared base for the streaming activity that keeps the current focus mode in mFocusMode. onCreate
 * seeds it from settings, MyGestureListener rewrites it on taps and then calls focus(), and
 * subclasses override focus() to apply the mode before calling up to show the toast. mFormatter
 * and mDetector are declared here but not assigned, so taps reach the listener only through a
 * detector that is given touch events. Preview sizing reads the vertical video setting on every
 * call, so a changed setting applies the next time updatePreviewRatio runs.
 */
package com.dorsara.streamer;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GestureDetectorCompat;

import com.ixsaren.android.R;
import com.dorsara.libstream.Streamer;
import com.dorsara.streamer.preference.SettingsActivity;

/**
 * Base of the streaming screen: statistics formatter, preview gestures (double tap switches
 * between continuous and infinity focus, long press locks focus; the stored focus mode is the
 * starting one), toasts, network check, the settings screen and button, and the preview's aspect
 * ratio and orientation.
 */
public abstract class ActivityCommons extends AppCompatActivity {
    protected Formatter mFormatter;
    protected GestureDetectorCompat mDetector;
    /**
     * Shared by the gesture callbacks and subclasses. It starts as the stored setting, which is
     * only CONTINUOUS_VIDEO or INFINITY, and becomes LOCKED only through a long press.
     */
    protected Streamer.FOCUS_MODE mFocusMode;

    protected class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        public MyGestureListener() {
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // Only continuous video goes to infinity. Every other mode, including LOCKED after a
            // long press, goes back to continuous, so a double tap also unlocks focus.
            if (mFocusMode == Streamer.FOCUS_MODE.CONTINUOUS_VIDEO) {
                mFocusMode = Streamer.FOCUS_MODE.INFINITY;
                focus(getString(R.string.new_focus_infinity));
            } else {
                mFocusMode = Streamer.FOCUS_MODE.CONTINUOUS_VIDEO;
                focus(getString(R.string.new_focus_continuous_video));
            }
            // Returning true marks the double tap as handled.
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Locks whatever the mode was. A later double tap leaves LOCKED for continuous video.
            mFocusMode = Streamer.FOCUS_MODE.LOCKED;
            focus(getString(R.string.new_focus_locked));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before any gesture can fire, so the first double tap toggles from the stored mode.
        mFocusMode = SettingsUtils.focusMode(this);
    }

    /**
     * Handler of the capture button.
     */
    public abstract void broadcastClick();

    protected void openSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    /**
     * The settings button is off while broadcasting; a disabled button is dimmed.
     */
    protected void enableSettingsButton(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1.0f : 0.3f);
    }

    /**
     * Called after mFocusMode changed; subclasses apply it and call this to tell the user.
     */
    protected void focus(String message) {
        showToast(message);
    }

    protected void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected boolean isConnected() {
        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, and that case counts
        // as not connected.
        final NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Fits the preview frame to the camera's video size, turned for portrait video.
     */
    protected void updatePreviewRatio(AspectFrameLayout frame, Streamer.Size size) {
        // With no size yet, the frame keeps whatever ratio it already had.
        if (size == null) {
            return;
        }
        // Portrait swaps the sides. A 1280x720 size gives 720/1280 = 0.5625 in portrait and
        // 1280/720 ≈ 1.78 in landscape.
        if (videoOrientation() == Streamer.ORIENTATION.PORTRAIT) {
            frame.setAspectRatio((double) size.height / size.width);
        } else {
            frame.setAspectRatio((double) size.width / size.height);
        }
    }

    protected Streamer.ORIENTATION videoOrientation() {
        return SettingsUtils.verticalVideo(this) ? Streamer.ORIENTATION.PORTRAIT : Streamer.ORIENTATION.LANDSCAPE;
    }

    protected int displayRotation() {
        // One of the Surface.ROTATION_* constants of the default display.
        return getWindowManager().getDefaultDisplay().getRotation();
    }
}
