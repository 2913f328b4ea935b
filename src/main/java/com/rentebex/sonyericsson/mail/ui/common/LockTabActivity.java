package com.rentebex.sonyericsson.mail.ui.common;

import android.app.TabActivity;

/**
 * TabActivity that checks provisioning and lock state and records lock time.
 *
 */
public class LockTabActivity extends TabActivity {
	
	@Override
	protected void onResume() {
		// Checked before the time is recorded, so the idle period since the last pause is
		// measured.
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
