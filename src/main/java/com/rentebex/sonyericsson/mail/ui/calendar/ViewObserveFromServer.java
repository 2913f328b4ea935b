/*
 * Abstract base activity that watches a cursor supplied through init() and reacts when the
 * provider data behind it changes. The observer is registered in onResume and removed in onPause,
 * so init() must be called before onResume for watching to start, and changes made while paused
 * are not seen. On each change the cursor is requeried. If a row remains, the subclass hooks
 * decide whether to apply it; if the cursor is empty, a message to mHandler shows an alert, and
 * dismissing or cancelling that alert finishes the activity.
 */
package com.rentebex.sonyericsson.mail.ui.calendar;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

public abstract class ViewObserveFromServer extends LockActivity {
    
    private static final int CHANGED_FROM_OUTSIDE = 0;
    
    private Cursor mCursor;
    private boolean mTrue = false;
    
    protected void performAlertAsChangedEvent() {
    	new AlertDialog.Builder(this)
    		.setTitle(R.string.calendars)
    		.setMessage(R.string.changed_a_calendars_from_outside)
    		.setCancelable(true)
    		.setOnCancelListener(new DialogInterface.OnCancelListener() {
    			@Override
    			public void onCancel(DialogInterface dialog) {
    				finish();
    			}
    		})
    		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface arg0, int arg1) {
    				finish();
    			}
    		}).show();
    }

    /**
     * The Handler is created when the activity is constructed, which ties the callbacks to that
     * thread's looper. deliverSelfNotifications returning true makes changes made by this process
     * trigger onChange too.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
        	return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mCursor != null && !isFinishing()) {
                // When requery fails it returns false and the change is ignored.
                if (isChangeCursor()) {
                    if (mCursor.moveToFirst()) {
                        if (isApplyChangeItem(mCursor)) {
                            changeItem(mCursor);
                        }
                    } else {
                    	// An empty result means the watched record is gone; the alert is posted
                    	// through the handler rather than shown directly from the observer
                    	// callback.
                    	mHandler.sendEmptyMessage(CHANGED_FROM_OUTSIDE);
                    }
                }
            }
        }
    };
    
    final Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
    		try {
    			// mTrue is set on every message, before the switch, and is exposed through
    			// isTrue().
    			mTrue = true;
	    		switch (msg.what) {
	    		case CHANGED_FROM_OUTSIDE:
	    			if (!isFinishing()) {
	    				performAlertAsChangedEvent();
	    				break;
	    			}
	    			// If the activity is already finishing, no alert is shown and the superclass
	    			// handler is skipped.
	    			return;
	    		default:
	    			break;
				}
				super.handleMessage(msg);
			} catch (Exception e) {
				// Any exception is printed and swallowed so that message handling continues.
				e.printStackTrace();
				
			}
    	}
    };
    
    protected boolean isChangeCursor() {
    	return (mCursor != null)? mCursor.requery():false;
    }

    protected abstract ContentValues getInitValues();

    /**
     * Returns false by default, so changeItem runs only when a subclass overrides this hook.
     */
    protected boolean isApplyChangeItem(Cursor cursor) {
    	return false;
    }
    
    protected void changeItem(Cursor cursor) {
    	
    }

    public boolean isTrue() {
		return mTrue;
	}

    public void init(Cursor eventCursor) {
        mCursor = eventCursor;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCursor != null) {
            mCursor.unregisterContentObserver(mObserver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mCursor != null) {
            mCursor.registerContentObserver(mObserver);
        }
    }
}
