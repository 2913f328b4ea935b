/*
 * Shows a plain-text message body in a black TextView inside a ScrollView that fills this
 * RelativeLayout. When built with zoomControl, a hidden bottom-centred TextViewZoomControl appears
 * on touch and grows or shrinks the text 3 dp per click; each click or drag restarts its auto-hide
 * timer. setInitialFontSize stores a scaled size that each loadData applies before setting text.
 * clearView hides the controls, re-enables both buttons, empties the text and scrolls to the top.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class BodyTextView extends RelativeLayout {
    private ScrollView mScrollView;
    private TextView mTextView;
    /**
     * Default text size in pixels, read before any resize; it is the base for setInitialFontSize
     * and for the zoom-in cap.
     */
    private float mOriginalFontSize;
    /**
     * Size in dp applied by loadData; -1 means none was set, so loadData keeps the current size.
     */
    private float mInitFontSize;
    private TextViewZoomControl mZoomView;
    /**
     * Step in dp added or removed per zoom click.
     */
    private final static float INCREASE_FONT_SIZE = 3.f;
    private final static float DECREASE_FONT_SIZE = 3.f;

    public BodyTextView(Context context, boolean zoomControl) {
        super(context);
        mScrollView = new ScrollView(context);
        mScrollView.setFillViewport(true); // full screen height
        mTextView = new TextView(context);
        mTextView.setTextColor(Color.BLACK);
        mTextView.setPadding(7, 5, 7, 5);
        mOriginalFontSize = mTextView.getTextSize();
        mScrollView.addView(mTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(mScrollView, new LayoutParams(
        		LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        if (zoomControl) {
            mZoomView = new TextViewZoomControl(context);
            mZoomView.setOnZoomInClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mZoomView.dismissControlsDelayed(TextViewZoomControl.ZOOM_CONTROLS_TIMEOUT);
                    onZoomIn();
                }
            });
            mZoomView.setOnZoomOutClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mZoomView.dismissControlsDelayed(TextViewZoomControl.ZOOM_CONTROLS_TIMEOUT);
                    onZoomOut();
                }
            });
            // Add bottom-centered zoom controls
            RelativeLayout.LayoutParams lpZoom = new RelativeLayout.LayoutParams(
                   RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lpZoom.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lpZoom.addRule(RelativeLayout.CENTER_HORIZONTAL);
            mZoomView.setVisibility(View.GONE);
            addView(mZoomView, lpZoom);
            // Returns false so the touch still reaches the TextView and the scroll view; the first
            // touch shows the controls, and later drags postpone hiding them.
            mTextView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (mZoomView.getVisibility() != View.VISIBLE) {
                        mZoomView.setVisible(true, true);
                    } else {
                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                            mZoomView.dismissControlsDelayed(TextViewZoomControl.ZOOM_CONTROLS_TIMEOUT);
                        }
                    }
                    return false;
                }
            });
        } else {
            // Without controls mZoomView stays null; the zoom helpers are reachable only from its
            // listeners.
            mZoomView = null;
        }
        mInitFontSize = -1;
    }

    private void resetZoomControl() {
        if (mZoomView != null) {
            mZoomView.setIsZoomInEnabled(true);
            mZoomView.setIsZoomOutEnabled(true);
        }
    }

    public void hideZoom() {
        if (mZoomView != null) {
            mZoomView.setVisible(false, false);
        }
    }

    public void clearView() {
        if (mZoomView != null) {
            mZoomView.setVisible(false, false);
            resetZoomControl();
        }
        // Font size is not restored here; the next loadData reapplies mInitFontSize if one is set.
        mTextView.setText(null);
        mScrollView.fullScroll(View.FOCUS_UP);
    }

    public void stopLoading() {
    }

    public void loadData(String text) {
        if (mInitFontSize > 0) {
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mInitFontSize);
        }
        // A null body becomes empty, which is then shown as a single newline.
        if (text == null) {
            text = "";
        }
        // Carriage returns are replaced by zero-width no-break spaces; short texts get a trailing newline
        if (text.length() < 1024) {
            mTextView.setText(text.replace('\r', (char) 0xfeff) + "\n");
        } else {
            mTextView.setText(text.replace('\r', (char) 0xfeff));
        }
    }

    /**
     * Converts a percentage of the default pixel size into dp. Example: default 24 px, density 1.5
     * and value 150 give 24*150/100/1.5 = 24 dp, drawn at 36 px, which is 150% of 24 px.
     */
    public void setInitialFontSize(int fontSizeValue) {
        float desity = getContext().getResources().getDisplayMetrics().density;
        mInitFontSize = mOriginalFontSize * (float) fontSizeValue / 100f / desity;
    }

    /**
     * Sizes read back are in pixels, so the current size is divided by density before the dp step
     * is added. Example: default 24 px at density 1.5 becomes 16 + 3 = 19 dp (28.5 px); once the
     * size exceeds 24 + 30 = 54 px, a click only disables zoom-in.
     */
    private void onZoomIn() {
        float size = mTextView.getTextSize();
        if (size > mOriginalFontSize + INCREASE_FONT_SIZE * 10) {
            mZoomView.setIsZoomInEnabled(false);
        } else {
            mZoomView.setIsZoomOutEnabled(true);
            float desity = getContext().getResources().getDisplayMetrics().density;
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    INCREASE_FONT_SIZE + mTextView.getTextSize() / desity);
        }
    }

    /**
     * Disables zoom-out once the size is under 5 dp; otherwise it shrinks the text by 3 dp and
     * re-enables zoom-in. Example: at 6 dp one click gives 3 dp, and the next click only disables
     * the button.
     */
    private void onZoomOut() {
        float desity = getContext().getResources().getDisplayMetrics().density;
        if ((mTextView.getTextSize() / desity) < 5) {
            mZoomView.setIsZoomOutEnabled(false);
        } else {
            mZoomView.setIsZoomInEnabled(true);
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,
                    mTextView.getTextSize() / desity - DECREASE_FONT_SIZE);
        }
    }
}
