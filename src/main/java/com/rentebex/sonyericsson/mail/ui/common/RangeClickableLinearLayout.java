/*
 * A LinearLayout that swallows touches falling in a fixed-width strip at its right edge, so only
 * touches left of the strip reach normal handling. The strip's left boundary is recomputed on each
 * layout pass.
 */
package com.rentebex.sonyericsson.mail.ui.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class RangeClickableLinearLayout extends LinearLayout {

    private final int mUnRangeWidth;
    private int mRangeWidth = 0;

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        mRangeWidth = getWidth() - mUnRangeWidth;
    }

    public RangeClickableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        final Resources r = Resources.getSystem();
        // 8 dp and 50 dp are converted and rounded separately using the system display density.
        // For example, at density 1.5 they give 12 + 75 = 87 px.
        mUnRangeWidth = (int)convertToDpi(r, 8) + (int)convertToDpi(r, 50);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        // Before the first layout, mRangeWidth is 0, so every touch with a positive x is consumed.
        if ( x > mRangeWidth) {
            return true;
        } else {
            return super.onTouchEvent(ev);
        }
    }

    private static float convertToDpi(final Resources r, final int size) {
        final float scale = r.getDisplayMetrics().density;
        return (size * scale + 0.5f);
    }

}
