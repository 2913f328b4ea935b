package com.rentebex.sonyericsson.mail.ui.common;

/**
 * Activity that checks provisioning and lock state on resume.
 *
 */
public class LockActivity extends LockTimeActivity {
	
	@Override
	protected void onResume() {
		// Checks before calling super, whose onResume records the lock time that the check
		// compares against.
		LockScreen.checkProvision(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
}
