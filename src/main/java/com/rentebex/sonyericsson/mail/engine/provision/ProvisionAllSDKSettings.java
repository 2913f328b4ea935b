/*
 * Writes encryption policy flags from provisioning into the default account, and each setter does
 * nothing if no default account existed at construction. Enabling storage encryption also sets a
 * PolicyPreferences flag, while disabling it leaves that preference as it was.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.Account;

public class ProvisionAllSDKSettings {
	public static final String TAG = "ProvisionAllSDKSettings Work";
	
	private Context mContext;
	private Account account;

	public ProvisionAllSDKSettings(Context ctx) {
		mContext = ctx;
		try {
			account = Account.getDefault(mContext);
		} catch (Account.AccountNotReadyException e) {
			account = null;
		}
	}

	public void setEncryptionDevice(boolean value) {
		if (account != null) {
			account.setBoolean("policy_encryption_device", value);
		}
	}

	public void setEncryptionStorage(boolean value) {
		if (account != null) {
			account.setBoolean("policy_encryption_storage", value);
			if(value) {
				PolicyPreferences pref = PolicyPreferences.getDefault(mContext);
				pref.setBoolean("pref_password_encryption_storage", true);
			}
		}
	}

}
