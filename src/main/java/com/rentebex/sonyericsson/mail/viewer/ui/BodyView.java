/*
 * Hosts the message body in a GestureFilterWebView, with a fullscreen button overlaid at the top
 * right and, on some devices, custom zoom controls at the bottom. initView must run first, because
 * it creates the button that binding adds to the layout and that touch handling shows. The web
 * view is built lazily on the first loadBody; later calls only reset custom zoom. Touches passing
 * through this layout re-show the button and custom zoom controls, which hide themselves after the
 * zoom-controls timeout.
 */
package com.rentebex.sonyericsson.mail.viewer.ui;

import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.ZoomButtonsController;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.mail.GestureFilterWebView;
import com.rentebex.sonyericsson.mail.ui.mail.ZoomController;
import com.rentebex.sonyericsson.mail.viewer.model.Email;

import java.io.File;
import java.lang.reflect.Method;

public class BodyView extends RelativeLayout {

    public static final int ATTACHMENT_BUTTON = 1;
    public static interface OnClickListener {
        public void onClick(int button);
    }

    private FullscreenButton mFullscreenBtn;
    /**
     * Created on first bind and kept for the life of the view.
     */
    private GestureFilterWebView mWebView;
    /**
     * Built-in zoom buttons of the web view, fetched by reflection; null when that lookup fails.
     */
    private ZoomButtonsController mZoomController;
    private Context mContext;
    private BodyView.OnClickListener mOnClickAttachment;
    /**
     * Custom zoom controls; non-null only when built-in zoom buttons are not used.
     */
    private ZoomController mZoomControls;

    public BodyView(Context context) {
        super(context);
        mContext = context;
    }

    public BodyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void initView(OnClickListener listener) {
        // The listener is called without a null check on every button tap, so it must not be null.
        mOnClickAttachment  = listener;
        mZoomControls = null;

        mFullscreenBtn = new FullscreenButton(mContext);
        mFullscreenBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap hides the button at once and also queues a delayed dismiss before
                // reporting ATTACHMENT_BUTTON.
                mFullscreenBtn.setVisible(false, true);
                mFullscreenBtn.dismissControlsDelayed(FullscreenButton.SCREEN_CONTROLS_TIMEOUT);
                mOnClickAttachment.onClick(ATTACHMENT_BUTTON);               
            }
        });
        // An alpha of 120 out of 255 makes both the icon and its background roughly half
        // transparent.
        mFullscreenBtn.setAlpha(120);
        final Drawable bg = mFullscreenBtn.getBackground();
        if (bg != null) {
            bg.setAlpha(120);
        }
        mFullscreenBtn.setImageResource(R.drawable.btn_full_screen);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Before initView there is no button, so touches pass straight to the default handling.
        if (mFullscreenBtn == null)
            return super.onInterceptTouchEvent(event);
        
        // A touch shows a hidden button; a move while it is shown restarts its dismiss timer. The
        // super result is returned, so touches are not consumed here.
        if (mFullscreenBtn.getVisibility() != View.VISIBLE) {
            mFullscreenBtn.setVisible(true, true);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mFullscreenBtn.dismissControlsDelayed(FullscreenButton.SCREEN_CONTROLS_TIMEOUT);
        }
        
        if (mZoomControls != null && !mZoomControls.isVisible()) {
            mZoomControls.setVisible(true, true);
            mZoomControls.dismissControlsDelayed(FullscreenButton.SCREEN_CONTROLS_TIMEOUT);
        }
        
        return super.onInterceptTouchEvent(event);
    }
    
    public void setDefaultScreenIcon() {
        mFullscreenBtn.setDefaultScreen();
    }
    
    public void setFullScreenIcon() {
        mFullscreenBtn.setFullScreen();
    }
    
    public boolean isFullScreen() {
        return mFullscreenBtn.isFullscreen();
    }
    
    /**
     * Only valid when custom zoom controls exist; getCustomZoomControls checks this and throws
     * UnsupportedOperationException instead.
     */
    public View getZoomControls() {
        return mZoomControls.getZoomControls();
    }

    public boolean isSupportCustomZoom() {
        return mZoomControls != null;
    }

    public boolean isSupportZoom() {
        return mZoomController != null;
    }

    public void hideZoom() {
        if(mZoomController != null) {
            mZoomController.setVisible(false);
        }
    }
    
    public View getCustomZoomControls() throws UnsupportedOperationException {
        if(!this.isSupportCustomZoom()) throw new UnsupportedOperationException("it's not custom zoom_controller");
        return mZoomControls.getZoomControls();
    }

    public void bindWebViewIfUnbound(WebViewClient client) {
        if (mWebView == null) {
            try {
                mWebView = new GestureFilterWebView(mContext);
            } catch (SQLiteException e) {
                String webviewPath = mContext.getDatabasePath("webview")
                        .getAbsolutePath() + ".db";
                try {
                    File database = new File(webviewPath);
                    if (database.exists() && !database.delete()) {
                        Log.i("EML", "failed - file is deleted at webview database");
                    }
                } catch (Exception ignore) {
                }
                mWebView = new GestureFilterWebView(mContext);
            }

            mWebView.setWebViewClient(client);
            mWebView.setVerticalScrollBarEnabled(true);
            // The scale preference is a string such as "100", converted with UiUtils.convertToDpi
            // before use; a non-numeric value makes Integer.valueOf throw.
            String scale = PreferenceManager.getDefaultSharedPreferences(mContext).getString("viewer_scale", "100");
            mWebView.setInitialScale((int)UiUtils.convertToDpi(Integer.valueOf(scale)));
            WebSettings webSettings = mWebView.getSettings();

            webSettings.setBlockNetworkImage(false);
            webSettings.setSupportZoom(true);
            webSettings.setJavaScriptEnabled(false);
            // Built-in zoom controls stay off until the zoom choice below decides.
            webSettings.setBuiltInZoomControls(false);
            webSettings.setSavePassword(false);

            // The inner layout holds the web view and any custom zoom controls; the button is
            // added to this view afterwards, so it draws above the body.
            RelativeLayout layout = new RelativeLayout(mContext);
            layout.addView(mWebView, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
            this.addView(layout, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT));
            RelativeLayout.LayoutParams fsParam = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            fsParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            this.addView(mFullscreenBtn, fsParam);

            try {
                Class< ? > webviewClass = Class.forName("android.webkit.WebView");
                // Any failure in finding or invoking the method leaves mZoomController null.
                Method method_getZoomButtonsController = webviewClass.getMethod("getZoomButtonsController", new Class[] {});
                mZoomController = (ZoomButtonsController)method_getZoomButtonsController.invoke(mWebView);
            } catch (Exception e) {
                mZoomController = null;
            }
            
            // SDK level check
            int sdkVer = 0;
            try {
                // A value that cannot be parsed leaves sdkVer at 0, which counts as below level
                // 11.
                sdkVer = Integer.parseInt(Build.VERSION.SDK);
            } catch (Exception e) {
            }
            boolean isOverSDK30 = sdkVer >= 11;
            
            // This reduces to "no zoom controller and SDK below 11". For example, SDK 10 with no
            // controller gets custom controls at the bottom centre, while SDK 11 or a found
            // controller gets built-in zoom controls.
            if (mZoomController == null && (mZoomController != null || !isOverSDK30)) {
                RelativeLayout.LayoutParams zoomParam = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                zoomParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                zoomParam.addRule(RelativeLayout.CENTER_HORIZONTAL);                
                mZoomControls = new ZoomController(mContext, mWebView);
                layout.addView(mZoomControls.getZoomControls(), zoomParam);
            } else {
                webSettings.setBuiltInZoomControls(true);
            }
        } else {
            // On later calls the client argument is ignored; only the custom zoom state is reset.
            initZoomOfWebView(mWebView);
        }
    }

    @SuppressWarnings("deprecation")
    private void initZoomOfWebView(WebView webview) {
        // Returns without action when built-in zoom is in use.
        if(mZoomControls == null || webview == null) return;
        mWebView.clearView();
        mZoomControls.initZoom();
    }

    public void loadBody(Email email, WebViewClient client) {
        bindWebViewIfUnbound(client);
        // The body is loaded as UTF-8 HTML with "mailto:" as base URL, then scrolled to the top so
        // each message starts at its beginning.
        mWebView.loadDataWithBaseURL("mailto:", email.getBody(), "text/html", "utf-8", null);
        mWebView.scrollTo(0, 0);
    }

}
