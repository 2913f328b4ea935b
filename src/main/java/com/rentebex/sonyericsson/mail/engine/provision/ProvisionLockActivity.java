/*
 * Blocking screen shown while the password policy lock is on. Continue hands off to password setup
 * through WrapProvisionSettings and closes, while Close and the back key send the user to the home
 * screen as long as PolicyPreferences still reports the lock. When the intent carries Expiration
 * set to true, an extra expiry message is made visible. onResume finishes the screen once the lock
 * is cleared, so it goes away after the requirement is met elsewhere.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.common.LockTimeActivity;

public class ProvisionLockActivity extends LockTimeActivity {
	public static final String TAG = "ProvisionLockActivity";
	
	/**
	 * Read once from the Expiration extra, and false when there is no intent or no extra.
	 */
	private boolean mIsExpire = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView (R.layout.provision_activity);

		Intent intent = getIntent();
		if(intent != null)
			mIsExpire = intent.getBooleanExtra("Expiration", false);

		Button btContinue = (Button)findViewById(R.id.Provision_Continue);
		Button btClose = (Button)findViewById(R.id.Provision_Close);
		
		if(mIsExpire) {
			TextView text = (TextView)findViewById(R.id.Pwd_Expire);
			text.setVisibility(View.VISIBLE);
		}
		
		btContinue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the expiry flag on and closes this screen at once.
				new WrapProvisionSettings(ProvisionLockActivity.this, false).startPasswordActivity(mIsExpire);
				finish();
			}
		});
		
		btClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToMain();
			}
		});
	}
	
	@Override
	protected void onResume() {
		PolicyPreferences pref = PolicyPreferences.getDefault(this);
		// Checked on every resume, before super.onResume, so a lock cleared while away closes the
		// screen.
		if (!pref.getPasswordLock())
			finish();
		
		super.onResume();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// goToMain runs first, then the key is still passed on to the superclass handler.
			goToMain();
			break;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	private void goToMain() {
		PolicyPreferences pref = PolicyPreferences.getDefault(this);
		// While locked, the home intent leaves this activity in the task behind the launcher; once
		// unlocked it simply finishes.
		if (pref.getPasswordLock()) {
			Intent intent = new Intent(Intent.ACTION_MAIN)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK).addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
		} else {
			this.finish();
		}
	}

}
