/*
 * Shows the password and encryption policies stored for the EAS account, as plain text built from
 * PolicyPreferences. The text is rebuilt on every resume, and the screen closes itself when there
 * is no account or the device policy manager path is in use. It also closes when the close button
 * is pressed.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

/**
 * ProvisionSettingsView.
 *
 * Shows the password policies the EAS server has provisioned for the account.
 */

public class ProvisionSettingsViewActivity extends LockActivity implements
View.OnClickListener {

	private TextView mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.provision_settings_view_activity);

		mContent = (TextView) findViewById(R.id.contents);
		Button close = (Button) findViewById(R.id.close);
		close.setOnClickListener(this);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// WrapProvisionSettings.isSDK() is a static flag set when that class loads, so this view
		// only stays open on devices without the DevicePolicyManager class.
		if (!(EasSettings.Accounts.exists(getContentResolver()))
				|| WrapProvisionSettings.isSDK()) {
			finish();
			return;
		}
		// Refreshing here rather than in onCreate shows policy changes made while the activity was
		// in the background.
		if (mContent != null)
			mContent.setText(getServerPolicies());
	}

	@Override
	public void onClick(View v) {
		finish();
	}

	/**
	 * Starts with the prefix string; policy lines are added only when account.use is true, and
	 * each zero or false value is left out. Example: use=true, type=1, len=4, locktime=1 gives
	 * "DevicePasswordEnabled", "AllowSimpleDevicePassword", "MinDevicePasswordLength : 4" and
	 * "MaxInactivityTimeDeviceLock : 1 sec.", each on its own line.
	 */
	private String getServerPolicies() {
		StringBuilder values = new StringBuilder();
		values.append(getResources().getString(R.string.server_polices_prefix));
		PolicyPreferences prefs = PolicyPreferences
				.getDefault(ProvisionSettingsViewActivity.this);
		PolicyPreferences.PolicyProperty account = prefs.getAccoutPolicy();
		if (account.use == true) {

			values.append("\n");
			values.append("DevicePasswordEnabled");
			values.append("\n");

			if ((account.type & 1) != 0) {
				values.append("AllowSimpleDevicePassword");
				values.append("\n");
			}
			if (account.len > 0) {
				values.append("MinDevicePasswordLength : ");
				values.append(account.len);
				values.append("\n");
			}

			// The complex-character count is listed only when bit 2 of type is set, even if
			// complex is non-zero.
			if (((account.type & 2) != 0)
					&& (account.complex > 0)) {
				values.append("MinDevicePasswordComplexCharacters : ");
				values.append(account.complex);
				values.append("\n");
			}

			if (account.locktime > 0) {
				values.append("MaxInactivityTimeDeviceLock : ");
				values.append(account.locktime);
				if (account.locktime > 1) {
					values.append(" secs.\n");
				} else {
					values.append(" sec.\n");
				}
			}

			if (account.expiretime > 0) {
				values.append("DevicePasswordExpiration : ");
				values.append(account.expiretime);
				if (account.expiretime > 1) {
					values.append(" days.\n");
				} else {
					values.append(" day.\n");
				}
			}
			// The failed-attempt limit is listed only when localwipe is also set.
			if ((account.fail > 0) && (account.localwipe == true)) {
				values.append("MaxDevicePasswordFailedAttempts : ");
				values.append(account.fail);
				values.append("\n");
			}

			if (account.recoveryEnable == true) {
				values.append("Password recovery");
				values.append("\n");
			}

			if (account.encryptDevice == true) {
				values.append("RequireDeviceEncryption");
				values.append("\n");
			}

			if (account.encryptStorage == true) {
				values.append("RequireStorageCardEncryption");
				values.append("\n");
			}
		}

		return values.toString();
	}

}
