package com.rentebex.sonyericsson.mail.ui.common;

import android.preference.PreferenceActivity;

/**
 * PreferenceActivity that checks provisioning and lock state and records lock time.
 *
 */
public class LockPreferenceActivity extends PreferenceActivity {
	
	@Override
	protected void onResume() {
		// The check must come before setLockTime, which overwrites the last recorded time the
		// check measures from.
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
