/*
 * Constrains measuring so the child content keeps a given width-to-height ratio inside the space
 * the parent offers. setAspectRatio stores the ratio and asks for a new layout, and onMeasure then
 * turns the parent's sizes into exact sizes that fit the ratio.
 */
package com.dorsara.streamer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that keeps a width to height ratio, shrinking one side of the space it is given,
 * so the camera preview is not stretched. With no ratio set it measures like a FrameLayout.
 */
public class AspectFrameLayout extends FrameLayout {
    /**
     * Width divided by height. Any value not above zero, including this initial -1, turns the
     * constraint off.
     */
    private double mAspectRatio = -1.0;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio) {
        // Setting the same ratio again skips a needless relayout.
        if (aspectRatio != mAspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mAspectRatio > 0) {
            final int width = MeasureSpec.getSize(widthMeasureSpec);
            final int height = MeasureSpec.getSize(heightMeasureSpec);
            // A zero side, such as from an unspecified spec, leaves the parent's specs unchanged.
            if (width > 0 && height > 0) {
                // Space wider than the ratio keeps the height and shrinks the width: 1920x1080 at
                // 0.5625 gives 607x1080. Otherwise the width is kept and the height shrinks:
                // 1080x1920 at 1.7778 gives 1080x607. Casting truncates the fraction.
                if ((double) width / height > mAspectRatio) {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height * mAspectRatio), MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
                } else {
                    widthMeasureSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                    heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width / mAspectRatio), MeasureSpec.EXACTLY);
                }
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
