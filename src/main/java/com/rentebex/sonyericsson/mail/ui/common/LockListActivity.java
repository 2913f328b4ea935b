package com.rentebex.sonyericsson.mail.ui.common;

import android.app.ListActivity;

/**
 * ListActivity that checks provisioning and lock state and records lock time.
 *
 */
public class LockListActivity extends ListActivity {
	
	@Override
	protected void onResume() {
		// Check before recording the time. Recording first would make the elapsed time near zero.
		LockScreen.checkProvision(this);
		LockScreen.setLockTime(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		LockScreen.setLockTime(this);
		super.onPause();
	}
}
