/*
 * Shows one mail body at a time inside a view animator whose child 0 is a loading screen and whose
 * web view, text view and full-screen button overlay are created on demand and appended after it.
 * The view follows an AdapterView's selection: a new selection asks the OnBodyStatusListener to
 * fetch the body, the host then calls setLoading and later loadData, and the web view client
 * switches from the loading screen to the web view once the page has rendered. mLoadedId,
 * mItemIdOnLoading and mPreviousSelection are shared between these paths so that a repeated
 * selection is not requested twice. setAdapterView must be called once before activate; activate
 * registers this view as the selection listener and deactivate removes it.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;
import android.widget.ZoomButtonsController;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.Password;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.viewer.ui.FullscreenButton;

import java.io.File;
import java.lang.reflect.Method;

import junit.framework.Assert;

public class BodyView extends ViewAnimator implements AdapterView.OnItemSelectedListener {

    private static final String TAG = BodyView.class.getSimpleName();

    /**
     * Values for the type argument of loadData.
     */
    public final static int TEXT = 1;
    public final static int HTML = 2;

	/**
	 * The constructor adds the inflated loading screen at this index, so child 0 is always the
	 * loading screen and later children come after it.
	 */
	private final static int LOADING_VIEW = 0;
	
    /**
     * Id requested through onItemSelected whose body has not yet arrived in loadData; -1 when
     * nothing is pending.
     */
    private long mItemIdOnLoading;
    
    /**
     * Last child other than the loading screen that showView displayed; showLoadedItem returns to
     * it and resetLoadedItem sets it back to LOADING_VIEW.
     */
    private int mContentViewIndex;

    private AdapterView<?> mAdapterView;

    private Context mContext;

    /**
     * Id of the item whose body was last passed to loadData, or -1 when none is loaded or the
     * loaded one has been discarded.
     */
    private long mLoadedId;
    private int mPosition;

    /**
     * Adapter position of the last selection that produced a body request; -1 after
     * onNothingSelected.
     */
    private int mPreviousSelection;

    private OnBodyStatusListener mBodyStatListener;

    private LinkWebViewClient mWebViewClient;

    private BodyTextView mTextView;
    private GestureFilterWebView mWebView;
    private ZoomController mZoomControls;
    private ZoomButtonsController mZoomController;
    private RelativeLayout mFullScreenLayout;
    public FullscreenButton mFullScreenControl;
    private TextView mLoadingTextView;

    private View mLoadingView;
    
    /**
     * One value used both as the web view's initial scale and as the text view's initial font
     * size; activate replaces it with a value derived from the text size.
     */
    private int mIntialScaleInPercent;

    /**
     * Both indexes stay -1 until the matching view is created; each is taken from getChildCount()
     * just before its addView, so it equals the new child's position.
     */
    private int mWebViewIndex;
    private int mTextViewIndex;
    
    private OnFullScreenClickListener mFullScreenClickedListener;
    /**
     * Flipped by the full-screen button and by setFullscreenMode and setNormalMode; the button
     * icon is chosen from it.
     */
    public boolean mIsFullScreenMode;

    private FrameLayout.LayoutParams mWebViewLayoutParams;

    public BodyView(Context context) {
        this(context, null);
    }

    public BodyView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        mLoadedId = -1;
        mItemIdOnLoading = -1;
        mBodyStatListener = null;
        mFullScreenClickedListener = null;

        mZoomControls = null;
        // Default scale before activate supplies a text size, converted from 100 in the same way
        // activate converts its text size.
        mIntialScaleInPercent = (int)UiUtils.convertToDpi(100);

        mPreviousSelection = -1;

        mTextView = null;
        mWebView = null;
        mWebViewIndex = -1;
        mTextViewIndex = -1;

        mPosition = -1;
        mIsFullScreenMode = false;
        mWebViewClient = new LinkWebViewClient();

        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without attaching, so it can be added explicitly at LOADING_VIEW with
        // fill-parent parameters below.
        mLoadingView = layoutInflater.inflate(R.layout.loading_view, this, false);
        mWebViewLayoutParams = 	new FrameLayout.LayoutParams(
        LayoutParams.FILL_PARENT,
        LayoutParams.FILL_PARENT);
        mLoadingTextView = (TextView)mLoadingView.findViewById(R.id.loading_textview);

        addView(mLoadingView, LOADING_VIEW, new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, 
                LayoutParams.FILL_PARENT));
    }

    /**
     * Callbacks to the host: onBodyOpenRequested asks for the body of a selected row, and
     * onBodyOpened reports that a body is shown along with its truncation and unread flags.
     */
    interface OnBodyStatusListener {
        public void onBodyOpenRequested(int selection, long itemId);
        public void onBodyOpened(long id, boolean lagreMailNeedDownload, boolean wasUnread);
    }

    interface OnFullScreenClickListener {
    	public void onFullScreenControlClicked( boolean fullScreenMode );
    }


    public void setOnBodyStatusListener(OnBodyStatusListener listener) {
        mBodyStatListener = listener;
    }

    public void setOnFullScreenListener(OnFullScreenClickListener listener) {
    	mFullScreenClickedListener = listener;
    }

    /**
     * Hides both kinds of zoom UI; the web view's controller is touched only when reflection found
     * it while the web view was being created.
     */
    public void hideZoom() {
        if (mTextView != null) {
            mTextView.hideZoom();
        }
        if (mWebView != null) {
        	if (mZoomController != null) {
        		mZoomController.setVisible(false);
        	}
        }
    }

    public long getLoadedItemId() {
        return mLoadedId;
    }

    public boolean isInLoadingView() {
        return getDisplayedChild() == LOADING_VIEW;
    }

    /**
     * Reads the same preference key and white default as getWebViewColorStyle, so the view's
     * background matches the color the injected style gives the page body.
     */
    private void setWebViewSettingColor() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int webview_bg_color = preferences.getInt("webview_background_color", Color.WHITE);
        mWebView.setBackgroundColor(webview_bg_color);
    }

    /**
     * Returns a CSS block that forces the preferred text and background colors, or an empty string
     * when both are at their white-on-black defaults, so no style is injected then. Example: a
     * background of 0xFF336699 gives toHexString "ff336699", and substring(2) drops the alpha byte
     * to give "#336699".
     */
    private String getWebViewColorStyle() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int webview_bg_color = preferences.getInt("webview_background_color", Color.WHITE);
        int webview_text_color = preferences.getInt("webview_text_color", Color.BLACK);
        if (webview_bg_color != Color.WHITE || webview_text_color != Color.BLACK) {
        	String bgColor = "#" + Integer.toHexString(webview_bg_color).substring(2);
        	String textColor = "#" + Integer.toHexString(webview_text_color).substring(2);
        	return "<style type=\"text/css\">body, div, table { color: " + textColor
        			+ " !important; background-color: " + bgColor + " !important; }</style>";
        }
        return "";
    }

    /**
     * Builds the full-screen button on the first touch after content is shown and restarts the
     * hide timers of the button and the custom zoom controls on each touch; it returns the
     * superclass result, so touches still reach the children.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
    	if (isInLoadingView()) {
    		// Do nothing,
    	} else {
    		// loadData sets mFullScreenControl to null, so the button and its layout are rebuilt
    		// on the first touch after each new body is loaded.
    		if (mFullScreenControl == null)
    		{
    			mFullScreenLayout = new RelativeLayout(mContext);
    			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 
    					LayoutParams.WRAP_CONTENT);
    			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

    			mFullScreenControl = new FullscreenButton( mContext );

    			// An alpha of 120 out of 255 makes the button and its background roughly half
    			// transparent over the body.
    			mFullScreenControl.setAlpha(120);
    			Drawable d = mFullScreenControl.getBackground();
    			if (d != null) {
    				d.setAlpha(120);
    			}

    			mFullScreenControl.setClickable(true);
    			if(!mIsFullScreenMode)
    			{
    				mFullScreenControl.setImageResource(R.drawable.btn_full_screen);
    			}
    			else
    			{
    				mFullScreenControl.setImageResource(R.drawable.btn_default_screen);
    			}
    			// Each click keeps the button visible for another timeout, toggles
    			// mIsFullScreenMode, swaps the icon to match, and passes the new mode to the
    			// listener if one is set.
    			mFullScreenControl.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					mFullScreenControl.setVisible(true, true);
    					mFullScreenControl.dismissControlsDelayed(TextViewZoomControl.ZOOM_CONTROLS_TIMEOUT);

    					if(!mIsFullScreenMode)
    					{
    						mIsFullScreenMode = true;
    						mFullScreenControl.setImageResource(R.drawable.btn_default_screen);
    					}
    					else
    					{
    						mIsFullScreenMode = false;
    						mFullScreenControl.setImageResource(R.drawable.btn_full_screen);
    					}
    					
    					if (mFullScreenClickedListener != null) {
    						mFullScreenClickedListener.onFullScreenControlClicked(mIsFullScreenMode);
    					}
    				}
    			});

    			mFullScreenLayout.addView( mFullScreenControl );
    			FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
    					LayoutParams.WRAP_CONTENT, 
    					LayoutParams.WRAP_CONTENT);
    			param.gravity = Gravity.RIGHT;
    			param.rightMargin = 5;
    			// Added as the last child; ViewAnimator hides children added after the first, so
    			// the visibility is set back to VISIBLE right after adding.
    			addView(mFullScreenLayout, getChildCount(), param);
    			mFullScreenLayout.setVisibility(View.VISIBLE);

    			// Set no focus on FullscreenButton or mFullScreenLayout.
    			mFullScreenLayout.setFocusable(false);
    			mFullScreenControl.setFocusable(false);

    		}

    		// A hidden button is shown again, and a visible one only has its dismissal timer
    		// restarted.
    		if (mFullScreenControl != null &&
    				mFullScreenControl.getVisibility() != View.VISIBLE) {
    			mFullScreenControl.setVisible(true, true);
    			mFullScreenControl.dismissControlsDelayed(TextViewZoomControl.ZOOM_CONTROLS_TIMEOUT);
    		} else if ( mFullScreenControl != null && 
    				mFullScreenControl.getVisibility() == View.VISIBLE) {
    			mFullScreenControl.dismissControlsDelayed(TextViewZoomControl.ZOOM_CONTROLS_TIMEOUT);
    		}

    		// mZoomControls exists only on the custom zoom path of bindWebViewIfUnbound, so on the
    		// built-in zoom path this block does nothing.
    		if ( mWebView != null && 
    				mZoomControls != null && 
    				!mZoomControls.isVisible() ) {
    			mZoomControls.setVisible(true, true);
    			mZoomControls.dismissControlsDelayed(TextViewZoomControl.ZOOM_CONTROLS_TIMEOUT);
    		} else if ( mWebView != null && 
    				mZoomControls != null && 
    				mZoomControls.isVisible()) {
    			mZoomControls.dismissControlsDelayed(TextViewZoomControl.ZOOM_CONTROLS_TIMEOUT);
    		}
    	}
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Creates the web view on the first call and only resets its zoom on later calls. If
     * construction throws SQLiteException, the web view database file is deleted and construction
     * is tried once more; an exception from that second attempt propagates to the caller.
     */
    private void bindWebViewIfUnbound() {
        if (mWebView == null) {
        	try {
        		mWebView = new GestureFilterWebView(mContext);
        	} catch (SQLiteException e) {
        		// DB is broken. Here, let's try to delete the database.
        		// The database will be created at the next active time.
        		// TODO : Does the db file name depend on each Android version? 
        		String strDbPath = mContext.getDatabasePath("webview").getAbsolutePath()+".db";
        		try {
        			File fileDb = new File(strDbPath);
        			if (fileDb.exists()) {
        				fileDb.delete();
        			}
        		} catch (Exception e2) {        			
        		}
        		mWebView = new GestureFilterWebView(mContext);
        	}
            mWebView.setWebViewClient(mWebViewClient);
            mWebView.setVerticalScrollBarEnabled(true);

            mWebView.setInitialScale(mIntialScaleInPercent);

            WebSettings s = mWebView.getSettings();
            s.setBlockNetworkImage(false);
            s.setSupportZoom(true);
            s.setJavaScriptEnabled(false);
            s.setBuiltInZoomControls(false);
            s.setSavePassword(false);

            // Taken before the wrapper is added, so it holds the wrapper's child index that
            // onPageFinished later passes to showView.
            mWebViewIndex = getChildCount();

            RelativeLayout view = new RelativeLayout(mContext);
            view.addView(mWebView, new FrameLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, 
                    LayoutParams.FILL_PARENT));

            // The web view sits inside a RelativeLayout so that custom zoom controls can be placed
            // over it at the bottom center.
            addView(view, mWebViewIndex, new FrameLayout.LayoutParams(
                    LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT));
        	
			// Create ZoomButtonsController via reflection
        	try {
    			// getZoomButtonsController is looked up by reflection on WebView; any failure
    			// while finding or invoking it leaves mZoomController null.
    			Class myWebView = Class.forName("android.webkit.WebView");
    			Method getZoomButtonsController = 
    				myWebView.getMethod("getZoomButtonsController");
    			mZoomController = (ZoomButtonsController) getZoomButtonsController.invoke(mWebView);
    		} catch (Exception e) {
    			mZoomController = null;
    		}
    		
    		// Set the WebView built-in zoom functionality instead of 
    		//  the custom implementation when sdk is over 3.0.
    		int sdkVer = 0;
    		try {
    			// If the SDK string cannot be parsed, sdkVer stays 0 and the device is treated as
    			// older than Honeycomb.
    			sdkVer = Integer.parseInt(Build.VERSION.SDK);
    		} catch (Exception e) {
    		}
    		boolean overSDK30 = false;
    		if (sdkVer >= android.os.Build.VERSION_CODES.HONEYCOMB) {
    			overSDK30 = true;
    		}
    		// The condition amounts to "controller found or SDK at least Honeycomb"; only when
    		// both are false is the custom ZoomController created, so mZoomControls stays null on
    		// every other path.
    		if ( (mZoomController != null) || (mZoomController == null && overSDK30 == true) ) {
    			// New WebView zoom functionality doesn't need the custom ZoomController.
    			s.setBuiltInZoomControls(true);
    		} else {
            // Set the custom zoom control
    			RelativeLayout.LayoutParams zoomParams = 
    				new RelativeLayout.LayoutParams(
        				LayoutParams.WRAP_CONTENT, 
        				LayoutParams.WRAP_CONTENT);
        		zoomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        		zoomParams.addRule(RelativeLayout.CENTER_HORIZONTAL);    		
        		mZoomControls = new ZoomController(mContext, mWebView);
        		view.addView(mZoomControls.getZoomControls(), zoomParams);
    		}
        } else {        
            initZoomOfWebView(mWebView);
        }
    }

    /**
     * Acts only when custom zoom controls exist: it clears the web view and resets their zoom.
     */
    private void initZoomOfWebView(WebView web) {
    	if (mZoomControls != null && web != null) {
    		mWebView.clearView();
    		mZoomControls.initZoom();
    	}
    }

    /**
     * Creates the text view once, with the current initial font size, and appends it as a new
     * child whose index is recorded.
     */
    private void bindTextViewIfUnbound() {
        if (mTextView == null) {
            mTextView = new BodyTextView(mContext, true);
            mTextView.setInitialFontSize(mIntialScaleInPercent);
            mTextViewIndex = getChildCount();
            addView(mTextView, mTextViewIndex, new FrameLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, 
                    LayoutParams.FILL_PARENT));
        }
    }

    /**
     * Switches child only when the index differs, and remembers the index when it is not the
     * loading screen. The loading text is recolored from the preferences on every call, so the
     * loading screen uses the same colors as the body.
     */
    private void showView(int index) {
        if (index != getDisplayedChild()) {
            setDisplayedChild(index);
            if (index != LOADING_VIEW) mContentViewIndex = index;
        }
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int webview_bg_color = preferences.getInt("webview_background_color", Color.WHITE);
        int webview_text_color = preferences.getInt("webview_text_color", Color.BLACK);
        mLoadingTextView.setTextColor(webview_text_color);
        mLoadingTextView.setBackgroundColor(webview_bg_color);
    }
    
    /**
     * Shows the loading screen and stops receiving selection events until activate is called
     * again.
     */
    public void deactivate() {
        showView(LOADING_VIEW);
        if (mAdapterView != null) {
            mAdapterView.setOnItemSelectedListener(null);
        }
    }

    /**
     * May be set only once; a second call fails the junit assertion, and activate and loadData
     * dereference the adapter view without a null check.
     */
    public void setAdapterView(AdapterView<?> adapterView) {
        Assert.assertNull(mAdapterView);
        mAdapterView = adapterView;
    }

    /**
     * Converts the text size into the shared initial scale and reports the current row as opened,
     * with flags read from its cursor columns body_truncated equal to 1 and read equal to 0. It
     * then registers for selection events. If the selected item is the one already loaded,
     * mLoadedId is cleared and the body is requested again so it can be reloaded with the new
     * scale.
     */
    public void activate(int textsizeInSp) {
        mIntialScaleInPercent = (int) UiUtils.convertToDpi(textsizeInSp);

        int selection = mAdapterView.getSelectedItemPosition();
        long itemId = mAdapterView.getSelectedItemId();
        Cursor c = (Cursor)mAdapterView.getSelectedItem();
        if (c != null) {
        	if (null != mBodyStatListener) {
        		mBodyStatListener.onBodyOpened(itemId, 
        				c.getInt(c.getColumnIndexOrThrow("body_truncated")) == 1,
        				c.getInt(c.getColumnIndexOrThrow("read")) == 0);
        	}
        }
        
        mAdapterView.setOnItemSelectedListener(this);
        
        if (mLoadedId == itemId && selection != -1) {
            showView(LOADING_VIEW);
            mLoadedId = -1;

            if (null != mBodyStatListener) {
                mBodyStatListener.onBodyOpenRequested(selection, itemId);
            }
        }
    }

    /**
     * Stops and clears whichever content views exist and reapplies the current scale to each
     * before showing the loading screen.
     */
    public void setLoading(long itemId) {
        if (mWebView != null) {
            if (mZoomController != null) {
            	mZoomController.setVisible(false);
            }
            mWebView.stopLoading();
            mWebView.clearView();
            mWebView.setInitialScale(mIntialScaleInPercent);
        }

        if (mTextView != null) {
            mTextView.stopLoading();
            mTextView.clearView();
            mTextView.setInitialFontSize(mIntialScaleInPercent);
        }

        showView(LOADING_VIEW);
    }

    /**
     * Forgets the loaded item, so showLoadedItem does nothing until loadData runs again.
     */
    public void resetLoadedItem() {
        mLoadedId = -1;
        mContentViewIndex = LOADING_VIEW;
    }

    /**
     * Returns from the loading screen to the last content child, but only while an item is loaded.
     */
    public void showLoadedItem() {
        if(mLoadedId != -1) showView(mContentViewIndex);
    }

    /**
     * Drops the full-screen overlay so it is rebuilt on the next touch, binds the web view and
     * starts loading the HTML. The view stays on the loading screen until onPageFinished switches
     * children. onBodyOpened fires only if the item is still the selected one; otherwise the
     * mismatch is only logged.
     */
    public void loadData(int type, long itemId, String data, 
    		boolean lagreMailNeedDownload, boolean wasUnread) {
    	if( null != mFullScreenLayout )
    	{
    		removeViewInLayout(mFullScreenLayout);
    	}
    	mFullScreenControl = null;
    	bindWebViewIfUnbound();
    	
        // Null data is passed through as null; otherwise any color style is placed before the body
        // markup.
        String content = (data == null) ? null : getWebViewColorStyle() + data;
        // A "mailto:" base URL is used, and HTML is the only MIME type passed here.
        mWebView.loadDataWithBaseURL("mailto:", content, "text/html", "utf-8", null);

        // Scroll is reset only when a different item is loaded, so reloading the same item keeps
        // its scroll position.
        if (mLoadedId != itemId) mWebView.scrollTo(0, 0);
        mLoadedId = itemId;
        mItemIdOnLoading = -1;

        if (mAdapterView.getSelectedItemId() == itemId) {
            if (null != mBodyStatListener) {
                mBodyStatListener.onBodyOpened(itemId, lagreMailNeedDownload, wasUnread);
            }
        } else {
            Log.w(TAG, "loadData() - itemId != selectedItemdId, " + itemId + ", " + mAdapterView.getSelectedItemId());
        }
    }

    /**
     * Moves the selection only when it differs, clamping to the last row. Example: with 5 rows,
     * position 7 selects row 4.
     */
    public void setPosition(int position) {
        mPosition = position;
        if (mAdapterView.getSelectedItemPosition() != position) {
            mAdapterView.setSelection(Math.min(position, mAdapterView.getCount() - 1));
        }
    }

    public int getPosition() {
        return mPosition;
    }

    // AdapterView.OnItemSelectedListener implementation
    @Override
    public void onItemSelected(AdapterView<?> av, View view, int position, long id) {
        mPosition = position;
        
        if (mPreviousSelection == position) {
            if (mLoadedId == id || mItemIdOnLoading == id) {
                Log.w(TAG, "same selection - discarded! - selection:" + position + ", mLoaded:" 
                        + mLoadedId + ", mLoadingId:" + mItemIdOnLoading);
                if (isInLoadingView()) showLoadedItem();
                return;
            }
        }

        if (null != mBodyStatListener) {
            mBodyStatListener.onBodyOpenRequested(position, id);
            // The pending id is recorded only when a listener exists to service the request.
            mItemIdOnLoading = id;
        }

        mPreviousSelection = position;
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        mPreviousSelection = -1;
        mLoadedId = -1;
    }

    public boolean isFullScreen()
    {
    	return mIsFullScreenMode;
	}

    /**
     * Only updates the flag and icon; the onFullScreenControlClicked callback is not called here.
     */
    public void setFullscreenMode() {
        if( null != mFullScreenControl )
            mFullScreenControl.setImageResource(R.drawable.btn_default_screen);
        mIsFullScreenMode = true;
    }

    public void setNormalMode() {
        if( null != mFullScreenControl )
            mFullScreenControl.setImageResource(R.drawable.btn_full_screen);
        mIsFullScreenMode = false;
    }

    /**
     * Handles link clicks inside the body: file links go through the download dialog, and other
     * links are offered to viewers.
     */
    class LinkWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Starts as true, so a file link is always consumed even when only an error toast is
            // shown.
            boolean handled = true;

            Uri uri;
            try {
                uri = Uri.parse(url);
            } catch (IllegalArgumentException e) {
                // An unparsable URL returns false, leaving the WebView to handle it itself.
                return false;
            }
            
            if( isUncUri(uri) ) {
                // Network availability is checked first and the SD card second; only one toast is
                // shown, for the first check that fails.
                if( UiUtils.isNetworkAvailable(mContext) == false ) {
                    Toast.makeText(mContext, mContext.getString(
                       R.string.error_network_disconnect), Toast.LENGTH_SHORT).show();
                } else if (Utils.isSdCardMounted() == false ) {
                    Toast.makeText(mContext, mContext.getString(
                            R.string.error_sd_not_insert), Toast.LENGTH_SHORT).show();
                } else {
                    final String filePath = url;
                    AlertDialog.Builder dlg = new AlertDialog.Builder(mContext);
                    dlg.setMessage(R.string.unc_manager_download_message);
                    dlg.setPositiveButton(R.string.unc_manager_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stored credentials are added to the intent only when they are not
                            // empty, and the stored password goes through Password.decode first.
                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                            String userId = preferences.getString("pref_unc_user_id", null);
                            String password = preferences.getString("pref_unc_user_password", null);

                            Intent service = new Intent("com.rentebex.sonyericsson.mail.intent.action.DOWNLOAD_UNC");
                            // The action is limited to this application's own package.
                            service.setPackage(mContext.getPackageName());
                            service.putExtra("DownloadUncPath", filePath);
                            // mLoadedId is read when the button is pressed, which tags the
                            // download with the mail shown at that time.
                            service.putExtra("DownloadUncMailID", mLoadedId);
                        	if(!TextUtils.isEmpty(userId))
                        		service.putExtra("DownloadUncUserName", userId);
                        	if(!TextUtils.isEmpty(password))
                        		service.putExtra("DownloadUncPassword", Password.decode(password));
                        	mContext.startService(service);
                        	mContext.startActivity( new Intent(mContext, UNCDownloadManagerActivity.class));
                        }
                    });
                    dlg.setNeutralButton(R.string.title_download_manager, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        	mContext.startActivity( new Intent(mContext, UNCDownloadManagerActivity.class));
                        }
                    });
                    dlg.setNegativeButton(android.R.string.cancel, null);
                    dlg.show();
                }
            } else {
                // Other links become a browsable VIEW intent; if MailDetailView.viewPlay returns
                // false, the decision is left to the base WebViewClient.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                if (MailDetailView.viewPlay(mContext, intent)) {
                    Log.i(TAG, "uri handled - " + url);
                } else { 
                    handled = super.shouldOverrideUrlLoading(view, url);
                }
            }
            
            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // The web view is shown only after the page has finished, so the loading screen covers
            // it while it renders; the background color is then reapplied from the preferences.
            super.onPageFinished(view, url);
            showView(mWebViewIndex);
            setWebViewSettingColor();
        }
        
        /**
         * A URI counts as a download link only when its scheme is "file" (any case) and the
         * default account's protocol version is at least EAS 12.0; if the account is not ready,
         * the answer is false.
         */
        private boolean isUncUri(Uri uri) {
            try {
                if (Account.getDefault(mContext).getProtocolVersion().
                        compareTo(EASVersion.EAS_12_0) >= 0) {
                    String scheme = uri.getScheme();
                    if (scheme != null && scheme.equalsIgnoreCase("file")) {
                        return true;
                    }
                }
            } catch (Account.AccountNotReadyException e) {
            }
            return false;
        }
    }
}
