/*
 * Stamps the lock time on both resume and pause, so LockScreen's timeout runs from this screen's
 * last activity.
 */
package com.rentebex.sonyericsson.mail.ui.common;

import android.app.Activity;

/**
 * Activity to provide recording lock time.
 */
public class LockTimeActivity extends Activity {
	@Override
	protected void onResume() {
		LockScreen.setLockTime(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		LockScreen.setLockTime(this);
		super.onPause();
	}
}
