/*
 * Routes EAS password, lock and encryption policies to one of two back ends. A static probe for
 * the DevicePolicyManager class, plus API-level checks, sets class-wide flags once. Each instance
 * then builds a ProvisionSDKSettings or a ProvisionNonSDKSettings to match, and always a
 * ProvisionAllSDKSettings that records the encryption state on both paths. Every public method
 * branches on those flags, so which calls have any effect depends on the platform. Several methods
 * log their inputs to the event log before acting.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;

import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

/**
 * WrapProvisionSettings.
 * 
 * Forwards provisioning policies to the SDK or non-SDK implementation.
 * 
 */

public class WrapProvisionSettings {

	private static final String TAG = "ProvisionSettings";

    /* for Debugging */
    private static final boolean USE_EVENT_LOG_FOR_PROVISION = true;

	/**
	 * The two API-level flags below can only become true inside the try after this class loaded,
	 * so each of them implies this one.
	 */
	private static boolean mDevicePolicyManager = false;
	private static boolean mDevicePolacyManagerWithHoneyComb = false;
	private static boolean mDevicePolacyManagerWithICS = false;
	/**
	 * The constructor fills exactly one of these two fields, the SDK one exactly when
	 * mDevicePolicyManager is true. Methods guarded by any of the three flags can therefore use
	 * mInstanceSDK without a null check.
	 */
	private ProvisionNonSDKSettings mInstanceNonSDK = null;
	private ProvisionSDKSettings mInstanceSDK = null;
	private ProvisionAllSDKSettings mInstanceAllSDK = null;
	private Context mContext = null;

	static {
		// Class.forName throws when the class is absent, leaving all three flags false.
		try {
			Class.forName("android.app.admin.DevicePolicyManager");
			mDevicePolicyManager = true;
			if (Build.VERSION.SDK_INT >= 11) {
				mDevicePolacyManagerWithHoneyComb = true;
			}
			if (Build.VERSION.SDK_INT >= 14) {
				mDevicePolacyManagerWithICS = true;
			}
		} catch ( Exception e) {
			mDevicePolicyManager = false;
		}
	}
	
	public static boolean isSDK() {
		return mDevicePolicyManager;
	}
	public static boolean isSDKWithHoneyComb(){
		return mDevicePolacyManagerWithHoneyComb;
	}

	public WrapProvisionSettings(Context context, boolean currentCreateAccount) {
		this.mContext = context;
		if (mDevicePolicyManager == true)
			mInstanceSDK = new ProvisionSDKSettings(mContext, currentCreateAccount);
		else
			mInstanceNonSDK = new ProvisionNonSDKSettings(mContext, currentCreateAccount);

		mInstanceAllSDK = new ProvisionAllSDKSettings(mContext);
	}

	/**
	 * The expire argument reaches only the non-SDK implementation; the SDK call takes none.
	 */
	public void startPasswordActivity(boolean expire) {
		if (mDevicePolicyManager == true) {
			mInstanceSDK.startPasswordAcitivity();
		} else {
			mInstanceNonSDK.startPasswordAcitivity(expire);
		}
	}

	/**
	 * Without a device policy manager there is nothing to ask, so the answer is false.
	 */
	public boolean checkAdminAdmin() {
		boolean return_value = false;
		if (mDevicePolicyManager == true)
			return_value = mInstanceSDK.checkAdminActive();
		return return_value;
	}

	/**
	 * Below API 11 this returns false without consulting any back end.
	 */
	public boolean checkStorageEncryption() {
		boolean return_value = false;
		if (mDevicePolacyManagerWithHoneyComb == true)
			return_value = mInstanceSDK.checkStorageEncryption();
		return return_value;
	}

	/*
	 * Shows the lock screen when no device policy manager is available.
	 */
	public void lockActivity() {
		// Only the non-SDK path shows its own lock screen, and only when password use is on.
		// NEW_TASK is set because mContext need not be an Activity, and SINGLE_TOP avoids stacking
		// a second copy. The screen-lock preference is then set to true.
		if (mDevicePolicyManager == false) {
			if (PolicyPreferences.getDefault(mContext).getPasswordUse()) {
				Intent i = new Intent(mContext, ConfirmLockPasswordActivity.class);
				i.putExtra("mode_check", true);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mContext.startActivity(i);

				/* set true for password activity. */
				PolicyPreferences.getDefault(mContext).setScreenLock(true);
			}
		}
	}

	/**
	 * Set Provision for Password.
	 * 
	 * @param allowSimpleDevicePassword
	 * @param alphanumericDevicePasswordRequired
	 * @param devicePasswordExpiration
	 * @param maxDevicePasswordFailedAttempts
	 * @param minDevicePasswordComplexCharacters
	 * @param minDevicePasswordLength
	 */

	public void setProvisionPassword(boolean allowSimpleDevicePassword,
			boolean alphanumericDevicePasswordRequired,
			int devicePasswordExpiration, int maxDevicePasswordFailedAttempts,
			int minDevicePasswordComplexCharacters, int minDevicePasswordLength,
			boolean useEncryptionDevice, boolean useEncryptionStorage,
			boolean passwordRecovery, int passwordHistoryLength) {

	    if(USE_EVENT_LOG_FOR_PROVISION){
	        EasSettings.Eventlog.e(mContext, "ProvisionSettings", "allowSimpleDevicePassword : "
	                + allowSimpleDevicePassword
	                + ", alphanumericDevicePasswordRequired : "
	                + alphanumericDevicePasswordRequired
	                + ", devicePasswordExpiration : " + devicePasswordExpiration
	                + ", maxDevicePasswordFailedAttempts : "
	                + maxDevicePasswordFailedAttempts
	                + ", minDevicePasswordComplexCharacters : "
	                + minDevicePasswordComplexCharacters
	                + ", minDevicePasswordLength : " + minDevicePasswordLength
	                + ", useEncryptionDevice : " + useEncryptionDevice
	                + ", useEncryptionStorage : " + useEncryptionStorage
	                + ", passwordHistoryLength : " + passwordHistoryLength
	                + "passwordRecovery" + passwordRecovery + "passwordHistoryLength"
	                + passwordHistoryLength);
	    }

		// Complex characters are set on the SDK path only when alphanumeric passwords are
		// required. The non-SDK path instead receives 0 in that case, so alphanumeric=false with 3
		// complex characters stores 0. Password recovery is passed only to the non-SDK
		// implementation.
		if (mDevicePolicyManager == true) {
			mInstanceSDK.setMinDevicePasswordLength(minDevicePasswordLength);
			mInstanceSDK.setDevicePasswordRequired(allowSimpleDevicePassword,
					alphanumericDevicePasswordRequired);
			mInstanceSDK.setDevicePasswordExpiration(devicePasswordExpiration);
			mInstanceSDK
					.setMaxDevicePasswordFailedAttempts(maxDevicePasswordFailedAttempts);
			if (alphanumericDevicePasswordRequired)
				mInstanceSDK
						.setMinDevicePasswordComplexCharacters(minDevicePasswordComplexCharacters);
			mInstanceSDK.setPasswordHistoryLength(passwordHistoryLength);
		} else {
			mInstanceNonSDK.setMinDevicePasswordLength(minDevicePasswordLength);
			mInstanceNonSDK.setAllowSimpleDevicePassword(allowSimpleDevicePassword);
			mInstanceNonSDK
					.setAlphanumericDevicePasswordRequired(alphanumericDevicePasswordRequired);
			mInstanceNonSDK.setDevicePasswordExpiration(devicePasswordExpiration);
			mInstanceNonSDK
					.setMaxDevicePasswordFailedAttempts(maxDevicePasswordFailedAttempts);
			mInstanceNonSDK
					.setMinDevicePasswordComplexCharacters(alphanumericDevicePasswordRequired ? minDevicePasswordComplexCharacters
							: 0);
			mInstanceNonSDK.setPasswrodRecoveryEnable(passwordRecovery);
			mInstanceNonSDK.setPasswrodHistory(passwordHistoryLength);
		}


		// On API 11+, either encryption flag requests storage encryption through the SDK and
		// records device encryption. Storage encryption is recorded only when external storage is
		// not emulated. For example, useEncryptionStorage=true on emulated storage records
		// device=true, storage=false.
		if (mDevicePolacyManagerWithHoneyComb == true) {         // Android 3.0 or later
			if (useEncryptionDevice || useEncryptionStorage) {
				mInstanceSDK.setStorageEncryption(true);
				mInstanceAllSDK.setEncryptionDevice(true);
				// an emulated external storage is covered by device encryption
				if (!Environment.isExternalStorageEmulated()) {
					mInstanceAllSDK.setEncryptionStorage(true);
				} else {
					mInstanceAllSDK.setEncryptionStorage(false);
				}
			} else {
				mInstanceSDK.setStorageEncryption(false);
				mInstanceAllSDK.setEncryptionDevice(false);
				mInstanceAllSDK.setEncryptionStorage(false);
			}
		} else {
			// Below API 11 no encryption is requested; the requested values are only recorded as
			// given.
			mInstanceAllSDK.setEncryptionDevice(useEncryptionDevice);
			mInstanceAllSDK.setEncryptionStorage(useEncryptionStorage);
		}

	}

	/**
	 * Set Provision for PasswordUse.
	 * 
	 * @param value
	 */
	public void setProvisionPasswordUse(boolean value) {
	    if(USE_EVENT_LOG_FOR_PROVISION){
	        EasSettings.Eventlog.e(mContext, TAG, "setProvisionPasswordUse : " + value
	                + "( Device Manager : " + mDevicePolicyManager + ")");
	    }

		// The value goes to whichever back end the constructor built.
		if (mDevicePolicyManager == true) {
			mInstanceSDK.setDevicePasswordUse(value);
		} else {
			mInstanceNonSDK.setDevicePasswordUse(value);
		}

		// Turning password use off also clears the recorded encryption state and the password-lock
		// preference, and cancels the PROVISION_LOCK notification. It then broadcasts
		// COMMAND_QUEUED.
		if (value == false) {
			if (mDevicePolacyManagerWithHoneyComb == true) {
				// The recorded storage encryption is cleared here only when
				// setStorageEncryption(false) returns false; a true result leaves the record
				// unchanged.
				if (mInstanceSDK.setStorageEncryption(false) == false)
					mInstanceAllSDK.setEncryptionStorage(false);
			} else
				mInstanceAllSDK.setEncryptionStorage(false);
			mInstanceAllSDK.setEncryptionDevice(false);

			PolicyPreferences pref = PolicyPreferences.getDefault(mContext);
			pref.setPasswordLock(false);

			NotificationManager notificationManager = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(EasConstants.NotificationIds.PROVISION_LOCK);

			Intent intent = new Intent(
					"com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Checks whether the current password meets the provisioned policy.
	 */
	public boolean isPasswordSufficient() {
		// Delegates to the active back end and logs the result before returning it.
		boolean return_value = false;
		if (mDevicePolicyManager == true) {
			return_value = mInstanceSDK.isPasswordSufficient();
		} else {
			return_value = mInstanceNonSDK.isPasswordSufficient();
		}

	    if(USE_EVENT_LOG_FOR_PROVISION){
	        EasSettings.Eventlog.e(mContext, TAG, "isPasswordSufficient : " + return_value);
	    }
		return return_value;
	}

	/**
	 * Set Provision for setMaxInactivityTimeDeviceLock.
	 * 
	 * @param value
	 */
	public void setMaxInactivityTimeDeviceLock(int value) {
	    if(USE_EVENT_LOG_FOR_PROVISION){
	        EasSettings.Eventlog.e(mContext, TAG, "setMaxInactivityTimeDeviceLock : " + value);
	    }

		// The value is passed on unchanged to the active back end.
		if (mDevicePolicyManager == true) {
			mInstanceSDK.setMaxInactivityTimeDeviceLock(value);
		} else {
			mInstanceNonSDK.setMaxInactivityTimeDeviceLock(value);
		}
	}
    
	/**
	 * Takes effect only on API 14+, where the camera is disabled when value is false. On older
	 * platforms the call does nothing.
	 */
	public void setAllwCamera(boolean value) {
        if (mDevicePolacyManagerWithICS) {
            mInstanceSDK.setCameraDisable(!value);
        } 
    }

	/**
	 * Returns true only when the wipe request was handed to the SDK back end; on the non-SDK path
	 * nothing happens and the result is false.
	 */
	public boolean remoteWipe() {
		boolean return_value = false;
		if (mDevicePolicyManager == true) {
			mInstanceSDK.doRemoteWipe();
			return_value = true;
		}
		return return_value;
	}

	/**
	 * On the SDK path this turns password use off and, on API 11+, storage encryption. The
	 * recorded encryption state and preferences are left untouched, unlike
	 * setProvisionPasswordUse(false). Returns false without doing anything on the non-SDK path.
	 */
	public boolean setDefault() {
		boolean return_value = false;
		if (mDevicePolicyManager == true) {
			mInstanceSDK.setDevicePasswordUse(false);
			if (this.mDevicePolacyManagerWithHoneyComb)
				mInstanceSDK.setStorageEncryption(false);
			return_value = true;
		}
		return return_value;
	}

	/**
	 * Expiry is only reported by the SDK back end; otherwise the result is false.
	 */
	public boolean isPasswordExpired() {
		boolean return_value = false;
		if (mDevicePolicyManager == true) {
			return_value = mInstanceSDK.isPasswordExpired();
		}
		return return_value;
	}

}
