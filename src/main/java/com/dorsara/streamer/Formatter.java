/*
 * Fills the app's string resources with formatted numbers. Each method is a stateless conversion
 * through the held Context.
 */
package com.dorsara.streamer;

import android.content.Context;

import com.ixsaren.android.R;

import java.util.Locale;

/**
 * Turns streaming statistics into the texts shown on the broadcast screen.
 */
public final class Formatter {
    private final Context mContext;

    public Formatter(Context context) {
        mContext = context;
    }

    /**
     * For example 29.97 gives the stats_fps text with "30".
     */
    public String fpsToString(double fps) {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        return mContext.getString(R.string.stats_fps, String.format(Locale.US, "%.0f", fps));
    }

    /**
     * A duration in milliseconds as minutes and seconds, e.g. 754000 gives 12:34; minutes go past
     * 59 for long broadcasts.
     */
    public String timeToString(long durationMs) {
        // Partial seconds are dropped, so 754999 ms still gives 12:34.
        final long seconds = durationMs / 1000;
        return mContext.getString(R.string.timer_text_format_min_sec, seconds / 60, seconds % 60);
    }

    /**
     * Bits per second as the kbps text, e.g. 2500000 gives "2500" in it.
     */
    public String bandwidthToString(long bitsPerSecond) {
        // Integer division truncates, so 2999 bps gives "2".
        return String.format(mContext.getString(R.string.kbps), Long.toString(bitsPerSecond / 1000));
    }
}
