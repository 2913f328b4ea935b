package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/**
 * Zoom buttons for a web view whose own zoom controls are not available.
 */
public class ZoomController {

    private final WebView mWebView;
    private final TextViewZoomControl mZoomControls;

    public ZoomController(Context context, WebView webView) {
        mWebView = webView;
        mZoomControls = new TextViewZoomControl(context);
        mZoomControls.setVisibility(View.GONE);
        mZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZoomControls.dismissControlsDelayed(TextViewZoomControl.ZOOM_CONTROLS_TIMEOUT);
                mZoomControls.setIsZoomInEnabled(mWebView.zoomIn());
                mZoomControls.setIsZoomOutEnabled(true);
            }
        });
        mZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mZoomControls.dismissControlsDelayed(TextViewZoomControl.ZOOM_CONTROLS_TIMEOUT);
                mZoomControls.setIsZoomOutEnabled(mWebView.zoomOut());
                mZoomControls.setIsZoomInEnabled(true);
            }
        });
    }

    /**
     * Called when a new page starts at its initial scale: both directions are open again.
     */
    public void initZoom() {
        mZoomControls.setIsZoomInEnabled(true);
        mZoomControls.setIsZoomOutEnabled(true);
    }

    public boolean isVisible() {
        return mZoomControls.getVisibility() == View.VISIBLE;
    }

    public void setVisible(boolean show, boolean useAnimation) {
        mZoomControls.setVisible(show, useAnimation);
    }

    public void dismissControlsDelayed(int delay) {
        mZoomControls.dismissControlsDelayed(delay);
    }

    public View getZoomControls() {
        return mZoomControls;
    }
}
