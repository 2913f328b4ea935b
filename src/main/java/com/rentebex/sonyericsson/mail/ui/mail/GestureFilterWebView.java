package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Web view for mail bodies. A pinch reaches it only while zoom is supported, so a body shown at a
 * fixed scale cannot be zoomed by two fingers.
 */
public class GestureFilterWebView extends WebView {

    public GestureFilterWebView(Context context) {
        super(context);
    }

    public GestureFilterWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() > 1 && !getSettings().supportZoom()) {
            return true;
        }
        return super.onTouchEvent(event);
    }
}
