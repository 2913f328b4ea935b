package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.widget.ZoomControls;

/**
 * Zoom buttons that show on a touch and hide again after a delay.
 */
public class TextViewZoomControl extends ZoomControls {

    /**
     * How long the controls stay after the last touch, in milliseconds.
     */
    public static final int ZOOM_CONTROLS_TIMEOUT = (int) ViewConfiguration
            .getZoomControlsTimeout();

    private final Handler mHandler = new Handler();

    private final Runnable mDismiss = new Runnable() {
        @Override
        public void run() {
            setVisible(false, true);
        }
    };

    public TextViewZoomControl(Context context) {
        super(context);
    }

    public void setVisible(boolean show, boolean useAnimation) {
        mHandler.removeCallbacks(mDismiss);
        int visibility = show ? View.VISIBLE : View.GONE;
        if (getVisibility() == visibility) {
            return;
        }
        if (useAnimation) {
            AlphaAnimation anim = show ? new AlphaAnimation(0.0f, 1.0f)
                    : new AlphaAnimation(1.0f, 0.0f);
            anim.setDuration(500);
            startAnimation(anim);
        }
        setVisibility(visibility);
        if (show) {
            dismissControlsDelayed(ZOOM_CONTROLS_TIMEOUT);
        }
    }

    public void dismissControlsDelayed(int delay) {
        mHandler.removeCallbacks(mDismiss);
        mHandler.postDelayed(mDismiss, delay);
    }
}
