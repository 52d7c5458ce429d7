/*
 * Draws a per-channel LED level meter from levels computed out of raw audio buffers. putBuffer
 * finds each channel's peak and stores a 0..1 level in mLevels, and onDraw reads those levels and
 * lights that share of LEDs. Both sides lock on the mLevels array. startAnimating and
 * pauseAnimating start and stop a runnable that reposts itself and invalidates the view every 33
 * ms. Without animation, new levels show only when something else redraws the view.
 */
package com.dorsara.streamer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ixsaren.android.R;

/**
 * An LED level meter: one bar of ledCount LEDs per channel, the top redCount red, the yellowCount
 * below them yellow and the rest green. Levels come from 16-bit PCM buffers (peak, -60..0 dBFS
 * across the bar); while animating the bars are redrawn 30 times a second. Bars run along the
 * longer side of the view.
 */
public class AudioLevelMeter extends View {
    private static final int MAX_CHANNELS = 2;
    private static final double MIN_DB = -60.0;
    /**
     * Integer division gives 1000 / 30 = 33 ms per frame.
     */
    private static final long FRAME_MS = 1000 / 30;
    /**
     * Alpha for unlit LEDs, so the whole bar stays faintly visible.
     */
    private static final int DIM_ALPHA = 60;

    private int mChannels;
    private final int mLedCount;
    private final int mRedCount;
    private final int mYellowCount;
    /**
     * Latest level per bar, from 0 to 1. Every read and write synchronizes on this array.
     */
    private final float[] mLevels = new float[MAX_CHANNELS];
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mAnimating;

    private final Runnable mFrame = new Runnable() {
        @Override
        public void run() {
            invalidate();
            // Reposts only while animating. pauseAnimating also removes a pending post, so no
            // stray frame runs after it.
            if (mAnimating) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public AudioLevelMeter(Context context) {
        this(context, null);
    }

    public AudioLevelMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AudioLevelMeter);
        try {
            // Attribute values above MAX_CHANNELS are capped at 2.
            mChannels = Math.min(MAX_CHANNELS, a.getInt(R.styleable.AudioLevelMeter_chanels, MAX_CHANNELS));
            mLedCount = a.getInt(R.styleable.AudioLevelMeter_ledCount, 30);
            mRedCount = a.getInt(R.styleable.AudioLevelMeter_redCount, 2);
            mYellowCount = a.getInt(R.styleable.AudioLevelMeter_yellowCount, 4);
        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            a.recycle();
        }
    }

    public void setChannels(int channels) {
        // Clamped to 1..2, so 0 gives 1 and 5 gives 2.
        mChannels = Math.max(1, Math.min(MAX_CHANNELS, channels));
        invalidate();
    }

    /**
     * Interleaved little-endian 16-bit samples. A mono buffer drives every bar.
     */
    public void putBuffer(byte[] data, int channelCount, int sampleRate) {
        final int[] peaks = new int[MAX_CHANNELS];
        // One 16-bit sample per channel per frame, so a stereo frame is 4 bytes. The loop bound
        // skips a trailing partial frame.
        final int frameBytes = 2 * channelCount;
        for (int pos = 0; pos + frameBytes <= data.length; pos += frameBytes) {
            // Channels beyond the second are stepped over but not measured.
            for (int c = 0; c < Math.min(channelCount, MAX_CHANNELS); c++) {
                final int i = pos + 2 * c;
                // The low byte is masked to unsigned and the signed high byte is shifted in. The
                // short cast restores the sign, so bytes 0x00 0x80 give -32768, whose absolute
                // value as an int is 32768.
                final int sample = Math.abs((short) ((data[i] & 0xff) | (data[i + 1] << 8)));
                if (sample > peaks[c]) {
                    peaks[c] = sample;
                }
            }
        }
        synchronized (mLevels) {
            for (int c = 0; c < MAX_CHANNELS; c++) {
                // A mono buffer copies its single peak into both bars.
                final int peak = channelCount == 1 ? peaks[0] : peaks[c];
                mLevels[c] = toLevel(peak);
            }
        }
    }

    private static float toLevel(int peak) {
        // Returns early so silence never reaches the logarithm of zero.
        if (peak == 0) {
            return 0f;
        }
        // Converts the peak to dBFS against full scale 32768, then maps it linearly so -60 dB is 0
        // and 0 dB is 1. A peak of 3277 is about -20 dB, giving (-20 + 60) / 60 ≈ 0.67. Peaks
        // below about 33 clamp to 0.
        final double db = 20 * Math.log10(peak / 32768.0);
        return (float) Math.max(0.0, Math.min(1.0, (db - MIN_DB) / -MIN_DB));
    }

    public void startAnimating() {
        // Prevents a second runnable from being posted, which would double the redraw rate.
        if (!mAnimating) {
            mAnimating = true;
            post(mFrame);
        }
    }

    public void pauseAnimating() {
        mAnimating = false;
        removeCallbacks(mFrame);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth() - getPaddingLeft() - getPaddingRight();
        final int height = getHeight() - getPaddingTop() - getPaddingBottom();
        if (width <= 0 || height <= 0 || mLedCount <= 0) {
            return;
        }
        // A square view counts as horizontal.
        final boolean horizontal = width >= height;
        // along is one LED's length and across is one bar's thickness. The gap is a fifth of an
        // LED, at least 1 px, and is trimmed from each LED's end and split across the bar's two
        // edges.
        final float along = (horizontal ? width : height) / (float) mLedCount;
        final float across = (horizontal ? height : width) / (float) mChannels;
        final float gap = Math.max(1f, along / 5);

        for (int c = 0; c < mChannels; c++) {
            final float level;
            synchronized (mLevels) {
                level = mLevels[c];
            }
            // A level of 0.67 with 30 LEDs rounds to 20 lit.
            final int lit = Math.round(level * mLedCount);
            for (int led = 0; led < mLedCount; led++) {
                mPaint.setColor(ledColor(led));
                // Alpha is set after the colour because setColor also replaces the alpha.
                mPaint.setAlpha(led < lit ? 255 : DIM_ALPHA);
                final float a0 = led * along;
                final float b0 = c * across;
                // Horizontal bars fill from left to right, with the channel bars stacked top to
                // bottom.
                if (horizontal) {
                    canvas.drawRect(getPaddingLeft() + a0, getPaddingTop() + b0 + gap / 2,
                            getPaddingLeft() + a0 + along - gap, getPaddingTop() + b0 + across - gap / 2, mPaint);
                } else {
                    // LEDs light from the bottom up.
                    final float bottom = getPaddingTop() + height - a0;
                    canvas.drawRect(getPaddingLeft() + b0 + gap / 2, bottom - along + gap,
                            getPaddingLeft() + b0 + across - gap / 2, bottom, mPaint);
                }
            }
        }
    }

    private int ledColor(int led) {
        // With 30 LEDs, 2 red and 4 yellow, LEDs 28-29 are red, 24-27 are yellow and 0-23 are
        // green.
        if (led >= mLedCount - mRedCount) {
            return Color.RED;
        } else if (led >= mLedCount - mRedCount - mYellowCount) {
            return Color.YELLOW;
        }
        return Color.GREEN;
    }
}
