/*
 * Applies server provisioning password policy to the default account and to PolicyPreferences, the
 * values the app enforces itself rather than through the platform admin API. Every setter does
 * nothing when no default account was found at construction. setDevicePasswordExpiration records
 * whether an expiry still needs local handling, and isPasswordSufficient reads that flag, so the
 * setter must run before the check. isPasswordSufficient then compares the device policy with the
 * account policy stored in PolicyPreferences.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.content.Context;
import android.content.Intent;

import com.rentebex.sonyericsson.mail.engine.Account;

public class ProvisionNonSDKSettings {
	public static final String TAG = "ProvisionNonSDKSettings Work";
	
	/**
	 * Together these form server version 8.1: expiry is stored in the account only for that
	 * version or later.
	 */
	public static final int VERSION_FIRST = 8;
	public static final int VERSION_SECOND = 1;

	private Context mContext;
	private Account account;
	/**
	 * Left true by a positive expiry from an older server, and makes isPasswordSufficient fail
	 * unless an account is being created.
	 */
	private boolean mPasswordExpiration = false;
	private final boolean mCurrentCreateAccount;

	public ProvisionNonSDKSettings(Context ctx, boolean currentCreateAccount) {
		mContext = ctx;
		try {
			account = Account.getDefault(mContext);
		} catch (Account.AccountNotReadyException e) {
			account = null;
		}
		
		mCurrentCreateAccount = currentCreateAccount;
	}

	public void setAllowSimpleDevicePassword(boolean value) {
		if (account != null) {
			// password_type is a bit set where 1 allows a simple password and 2 requires
			// alphanumeric; each setter changes only its own bit, e.g. 3 with simple off becomes
			// 2.
			int status = account.getInt("password_type");
			if (value)
				status |= 1;
			else
				status &= ~1;
			account.setInt("password_type", status);
		}
	}

	public void setAlphanumericDevicePasswordRequired(boolean value) {
		if (account != null) {
			int status = account.getInt("password_type");
			if (value)
				status |= 2;
			else
				status &= ~2;
			account.setInt("password_type", status);
		}
	}

	public void setMaxDevicePasswordFailedAttempts(int value) {
		if (account != null) {
			account.setInt("policy_pass_max_failedAttempts", value);
			
			PolicyPreferences pref = PolicyPreferences.getDefault(mContext);
			// Only 4 to 16 counts as a wipe threshold. For 8, local wipe is enabled, a stored fail
			// count of 8 or more is reset to 0 so it cannot already be past the limit, and 8 is
			// stored. Any other value, such as -1, stores 10 and leaves local wipe as it was.
			if (value >= 4 && value <= 16) {
				int preValue = pref.getInt("pref_password_fail_count");
				if (preValue >= value)
					pref.setInt("pref_password_fail_count", 0);
				
				pref.setBoolean("pref_local_device_wipe", true);
				pref.setInt("policy_password_fail",
						value);
			} else
				pref.setInt("policy_password_fail", 10);
		}
	}

	public void setMinDevicePasswordComplexCharacters(int value) {
		if (account != null) {
			account.setInt("password_complex_char", value);
		}
	}

	public void setMinDevicePasswordLength(int value) {
		if (account != null) {
				account.setInt("policy_pass_minlength", value);
		}
	}

	public void setDevicePasswordExpiration(int value) {
		if (account != null) {
			// A version such as 12.1 or 8.1 stores the expiry and clears the pending flag, while
			// 8.0 or 2.5 leaves the flag at value > 0; a non-numeric part makes parseInt throw out
			// of this method.
			String version = account.getString ("server_as_version");
			// Set before the version test so a missing or short version string keeps it.
			mPasswordExpiration = (value > 0);
			if (version != null) {
				String[] versions = version.split ("\\.");
				if (versions.length >= 2) {
					int verMajor = Integer.parseInt (versions[0]);
					int verMinor = Integer.parseInt (versions[1]);
					if (verMajor > VERSION_FIRST || (verMajor == VERSION_FIRST && verMinor >= VERSION_SECOND)) {
						account.setInt ("policy_pass_expire_time", value);
						mPasswordExpiration = false;
					}
				}
			}
		}
	}

	public void setDevicePasswordUse(boolean value) {
		if (account != null) {
			account.setBoolean ("provision_lock", value);
			// Turning the password off also resets the related settings.
			if(!value) {
				setDefaultPart();
			}
		}
	}

	public void setMaxInactivityTimeDeviceLock(int value) {
		if (account != null) {
			account.setInt("policy_lock_time", value);
			
			// A value of zero or less leaves the preference alone; a positive value can only lower
			// the stored lock time, e.g. stored 600 and value 300 gives 300, while 900 keeps 600.
			if (value > 0) {
				PolicyPreferences pref = PolicyPreferences.getDefault(mContext);
				int lockTime = pref.getInt("policy_password_lock_time");
				if (value < lockTime)
					pref.setInt("policy_password_lock_time", value);
			}
		}
	}

	public void setPasswrodRecoveryEnable(boolean value) {
		if (account != null) {
			account.setBoolean("policy_password_recovery", value);
			PolicyPreferences pref = PolicyPreferences.getDefault(mContext);
			pref.setBoolean("pref_password_recovery", value);
		}
	}

	public void setPasswrodHistory(int value) {
		if (account != null) {
			account.setInt("policy_password_history", value);
			PolicyPreferences pref = PolicyPreferences.getDefault (mContext);
			pref.setInt("pref_password_history", value);
		}
	}

	public boolean isPasswordSufficient() {
		boolean sufficient = true;
		if (account != null) {
			// A pending local expiry fails the check except during account creation.
			if (mPasswordExpiration && !mCurrentCreateAccount) {
				sufficient = false;
			} else {
				PolicyPreferences pref = PolicyPreferences.getDefault(mContext);
				PolicyPreferences.PolicyProperty propertyDevice = pref.getDevicePolicy();
				PolicyPreferences.PolicyProperty propertyAccount = pref.getAccoutPolicy();
	
				// Checks in order: the device must use a password, be at least as long, and have a
				// type value at least as high. When the account type has bit 2 it must also have
				// at least as many complex characters, e.g. account length 6, type 2, complex 2
				// against device length 8, type 2, complex 1 fails on complex.
				if(propertyAccount.use) {
					if(!propertyDevice.use)
						sufficient = false;
					else if(propertyDevice.len < propertyAccount.len)
						sufficient = false;
					else if(propertyDevice.type < propertyAccount.type)
						sufficient = false;
					else if((propertyAccount.type & 2) > 0) {
						if(propertyDevice.complex < propertyAccount.complex) {
							sufficient = false;
						}
					}
				}
			}
		}
		
		return sufficient;
	}
	
	public void startPasswordAcitivity(boolean expire) {
		Intent intent = new Intent (mContext, ChooseLockPasswordActivity.class);
		intent.putExtra("Expiration", expire);
        mContext.startActivity(intent);
	}
	
	/**
	 * Reached only through setDevicePasswordUse(false) after its null check, so account is
	 * non-null here; failed attempts become -1 and the local fail limit 10.
	 */
	private void setDefaultPart() { //when no use device password
		setAllowSimpleDevicePassword (false);
		setAlphanumericDevicePasswordRequired (false);
		// Expiry 0 also clears mPasswordExpiration on any server version.
		setDevicePasswordExpiration (0);
		setPasswrodRecoveryEnable (false);
		PolicyPreferences pref = PolicyPreferences.getDefault(mContext);
		account.setInt ("policy_pass_max_failedAttempts", -1);
		pref.setInt("policy_password_fail", 10);
	}
	
}
