/*
 * An image button that shows and hides itself with a 500 ms alpha fade, swaps between two icons
 * and tracks a fullscreen flag. It starts GONE and is shown or hidden through setVisible. A
 * Handler on the creating thread carries delayed show and dismiss messages. Each scheduling call
 * cancels pending show and dismiss messages first, so only the latest delayed request runs.
 */
package com.rentebex.sonyericsson.mail.viewer.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;

import com.rentebex.sonyericsson.mail.R;

public class FullscreenButton extends ImageButton {

    /**
     * The auto-hide delay reuses the platform zoom-controls timeout, cast to int.
     */
    public static final int SCREEN_CONTROLS_TIMEOUT = (int) ViewConfiguration
            .getZoomControlsTimeout();

    private static final int MSG_DISMISS_CONTROLS = 1;
    private static final int MSG_POST_SET_VISIBLE = 2;

    /**
     * Both message types call setVisible with animation requested.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_CONTROLS :
                    setVisible(false, true);
                    break;
                case MSG_POST_SET_VISIBLE :
                    setVisible(true, true);
                    break;
            }
        }
    };
    /**
     * Never assigned anywhere else in this class, so delayed show and dismiss scheduling is always
     * active.
     */
    private boolean mAutoDismissControls = true;
    /**
     * Requested state; it can differ from the real visibility until the posted show runnable runs.
     */
    private boolean mShow;
    private boolean mIsFullscreenMode;
    private Runnable mPostedVisibleInitializer;
    private boolean mUseAnimation;

    public FullscreenButton(Context context) {
        super(context);
        mShow = false;
        mIsFullscreenMode = false;
        setVisibility(View.GONE);
    }

    public FullscreenButton(Context context, AttributeSet attribute) {
        super(context, attribute);
        mShow = false;
        mIsFullscreenMode = false;
        setVisibility(View.GONE);
    }

    public void setVisible(final boolean bShow, final boolean bUseAnimation) {
        // It also acts when mShow matches bShow but the real visibility disagrees, such as a show
        // still waiting in the queue.
        if ((mShow != bShow) || (mShow && this.getVisibility() != View.VISIBLE)
                || (!mShow && this.getVisibility() != View.GONE)) {
            mShow = bShow;
            if (bShow) {
                // The runnable is built once and reads the animation flag of the latest show
                // call. Later shows reuse it.
                if (mPostedVisibleInitializer == null) {
                    mPostedVisibleInitializer = new Runnable() {
                        @Override
                        public void run() {
                            // When animation was requested, the button schedules its own dismiss
                            // once it becomes visible.
                            if (mUseAnimation) {
                                FullscreenButton.this.dismissControlsDelayed(SCREEN_CONTROLS_TIMEOUT);
                                FullscreenButton.this.setVisibility(View.VISIBLE);
                            } else {
                                FullscreenButton.this.setVisibility(View.VISIBLE);
                            }
                            fade(View.VISIBLE, 0.0f, 1.0f);
                        }
                    };
                }
                mUseAnimation = bUseAnimation;
                mHandler.post(mPostedVisibleInitializer);
            } else {
                // Hiding cancels queued messages and any show runnable not yet run, so a pending
                // show cannot bring the button back.
                mHandler.removeMessages(MSG_DISMISS_CONTROLS);
                mHandler.removeMessages(MSG_POST_SET_VISIBLE);
                mHandler.removeCallbacks(mPostedVisibleInitializer);
                setVisibility(View.GONE);
                fade(View.GONE, 1.0f, 0.0f);
            }
        }
    }

    private void fade(final int visible, final float startAlpha, final float endAlpha) {
        final AlphaAnimation anim = new AlphaAnimation(startAlpha, endAlpha);
        anim.setDuration(500);
        startAnimation(anim);
        // Visibility is set after the animation starts, so the fade plays on the view in its final
        // state.
        setVisibility(visible);
    }

    public void dismissControlsDelayed(int delay) {
        if (mAutoDismissControls) {
            mHandler.removeMessages(MSG_DISMISS_CONTROLS);
            mHandler.removeMessages(MSG_POST_SET_VISIBLE);
            mHandler.sendEmptyMessageDelayed(MSG_DISMISS_CONTROLS, delay);
        }
    }

    public void visibleControlsDelayed(int delay) {
        if (mAutoDismissControls) {
            mHandler.removeMessages(MSG_DISMISS_CONTROLS);
            mHandler.removeMessages(MSG_POST_SET_VISIBLE);
            mHandler.sendEmptyMessageDelayed(MSG_POST_SET_VISIBLE, delay);
        }
    }

    /**
     * Default mode shows the btn_full_screen icon, and fullscreen mode shows btn_default_screen.
     */
    public void setDefaultScreen() {
        setViewIconOnNext(R.drawable.btn_full_screen);
        mIsFullscreenMode = false;
    }

    private void setViewIconOnNext(int idToViewOnNext) {
        setImageResource(idToViewOnNext);
    }

    public void setFullScreen() {
        setViewIconOnNext(R.drawable.btn_default_screen);
        mIsFullscreenMode = true;
    }

    public boolean isFullscreen() {
        return mIsFullscreenMode;
    }

}
