/*
 * Settings screen that lets the user reset the stored provisioning values, open the password
 * chooser and toggle whether a password is used. The toggle's state is kept only in its label:
 * updateUseButton writes ENABLE or DISABLE from PolicyPreferences.getPasswordUse, and onClick
 * compares the label to decide which value to store. Returning from the chooser refreshes the
 * label, because the password use flag may have changed there.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

public class PolicySettingsActivity extends LockActivity implements
		View.OnClickListener {
	/**
	 * Intent extra key, sent with true, that marks ChooseLockPasswordActivity as opened from this
	 * screen.
	 */
	public static final String SETTINGS = "Settings";

	/**
	 * onClick reads the toggle state from the button text, so a label matching neither constant
	 * makes a click store nothing.
	 */
	private static final String ENABLE = "Password status : Enable";
	private static final String DISABLE = "Password status : Disable";

	/**
	 * Request code matched in onActivityResult to refresh the toggle.
	 */
	private static final int CHOOSE_REQUEST = 100;
	
	private Button mButtonUse;
	private PolicyPreferences mPolicy;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        setContentView (R.layout.policy_settings_activity);
		super.onCreate(savedInstanceState);	
		
		// Must be set before updateUseButton, which reads it.
		mPolicy = PolicyPreferences.getDefault(this);
		
		((Button)findViewById(R.id.Reset)).setOnClickListener(this);
		((Button)findViewById(R.id.Change_Password)).setOnClickListener(this);
		mButtonUse = (Button)findViewById(R.id.Password_Use);
		mButtonUse.setOnClickListener(this);
		
		updateUseButton();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.Reset:
			try {
				Account account = Account.getDefault (this);
				// Clears the policy key and provisioning lock, then writes back default limits:
				// minimum length 4, 10 failed attempts and lock time 300, followed by clearing the
				// device policy.
				account.setString ("policy_key", null);
				account.setBoolean ("provision_lock", false);
				account.setInt ("password_type", 0);
				account.setInt ("password_complex_char", 0);
				account.setInt ("policy_pass_minlength", 4);
				account.setInt ("policy_pass_max_failedAttempts", 10);
				account.setInt ("policy_lock_time", 300);
				mPolicy.clearDevicePolicy();
			} catch (Account.AccountNotReadyException e) {
				// getDefault throws before any write, so a missing account leaves every value,
				// including the device policy, unchanged.
				Toast.makeText(this, "Reset failed : account not ready", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.Change_Password:
			Intent intent = new Intent (this, ChooseLockPasswordActivity.class);
			intent.putExtra (SETTINGS, true);
			startActivityForResult (intent, CHOOSE_REQUEST);
			break;
		case R.id.Password_Use:
			// ENABLE means the password is on now, so a click turns it off, and DISABLE turns it
			// on.
			if(mButtonUse.getText().equals(ENABLE))
				mPolicy.setPasswordUse(false);
			else if (mButtonUse.getText().equals(DISABLE))
				mPolicy.setPasswordUse(true);
			updateUseButton();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case CHOOSE_REQUEST:
			// Refreshes regardless of resultCode, since the chooser may have changed the flag
			// before being cancelled.
			updateUseButton();
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void updateUseButton() {
		if(mPolicy.getPasswordUse())
			mButtonUse.setText(ENABLE);
		else
			mButtonUse.setText(DISABLE);
	}
	
}
