/*
 * Pushes provisioning password and encryption policy to the platform DevicePolicyManager under the
 * PasswordChangeReceiver admin component, and reports whether the current password, encryption and
 * expiry meet it. Most setters first require the admin to be active and then write only when the
 * value differs from what the manager returns, so repeated provisioning leaves unchanged settings
 * alone. checkAdminActive and checkStorageEncryption open request screens and return true when
 * they do, so callers can stop and wait. The nested receiver reacts to platform password events by
 * setting or clearing the PolicyPreferences lock and resuming provisioning.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.platform.EasConstants;

@TargetApi(Build.VERSION_CODES.FROYO)
public class ProvisionSDKSettings {
	public static final String TAG = "ProvisionSDKSettings Work";

	private DevicePolicyManager deviceManager;
	private ComponentName deviceAdmin;

	private Context mCtx;

	public ProvisionSDKSettings(Context ctx, boolean currentCreateAccount) {
		mCtx = ctx;
		deviceManager = (DevicePolicyManager) mCtx
				.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Every manager call names this component to identify the app's admin policies.
		deviceAdmin = new ComponentName(mCtx, PasswordChangeReceiver.class);
	}

	public void doRemoteWipe() {
		if (deviceManager.isAdminActive(deviceAdmin)) {
			// External storage is wiped too only above API 8 with a mounted SD card; otherwise
			// flags 0 wipe internal data only.
			if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO) && Utils.isSdCardMounted()) {
				deviceManager.wipeData(DevicePolicyManager.WIPE_EXTERNAL_STORAGE);
			} else
				deviceManager.wipeData(0);
		}
	}

	public void setDevicePasswordRequired(boolean simple, boolean alpha) {
		if (deviceManager.isAdminActive(deviceAdmin)) {
			int pwdType;
			// Alphanumeric wins over numeric, and with neither flag the quality is SOMETHING,
			// which accepts any password.
			if (alpha)
				pwdType = DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC;
			else if (simple)
				pwdType = DevicePolicyManager.PASSWORD_QUALITY_NUMERIC;
			else
				pwdType = DevicePolicyManager.PASSWORD_QUALITY_SOMETHING;

			if (deviceManager.getPasswordQuality(deviceAdmin) != pwdType)
				deviceManager.setPasswordQuality(deviceAdmin, pwdType);
		}
	}

	public void setDevicePasswordUse(boolean value) {
		if (deviceManager.isAdminActive(deviceAdmin)) {
			// True requires some password; false sets UNSPECIFIED, which drops the requirement,
			// and then resets the other limits.
			if(value) {
				if (deviceManager.getPasswordQuality(deviceAdmin) != DevicePolicyManager.PASSWORD_QUALITY_SOMETHING)
					deviceManager.setPasswordQuality(deviceAdmin,
							DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
			} else {
				if (deviceManager.getPasswordQuality(deviceAdmin) != DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED)
					deviceManager.setPasswordQuality(deviceAdmin,
							DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
				
				setDefaultPolicy();
			}
			
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setDevicePasswordExpiration(int value) {
		if (deviceManager.isAdminActive(deviceAdmin)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Value is in days, e.g. 30 becomes 30*24*3600*1000 = 2,592,000,000 ms; the long
				// literals keep the product from overflowing int, and 0 turns the timeout off.
				if (value >= 0) {
					long timeOut = value * 24L * 3600 * 1000L;
					if (deviceManager
							.getPasswordExpirationTimeout(deviceAdmin) != timeOut)
						deviceManager.setPasswordExpirationTimeout(deviceAdmin,
								timeOut);
				}
			}
		}
	}

	public void setMaxInactivityTimeDeviceLock(long value) {
		if (deviceManager.isAdminActive(deviceAdmin)) {
			// Seconds are converted to milliseconds, e.g. 300 becomes 300000, and 0 removes the
			// platform limit.
			if (value >= 0
					&& value * 1000 != deviceManager.getMaximumTimeToLock(deviceAdmin))
				deviceManager.setMaximumTimeToLock(deviceAdmin, value * 1000);
		}
	}

	public void setMaxDevicePasswordFailedAttempts(int value) {
		if (deviceManager.isAdminActive(deviceAdmin)) {
			// A negative value such as -1 becomes 0, which the platform treats as no wipe limit.
			if (value < 0)
				value = 0;
			if (value != deviceManager
					.getMaximumFailedPasswordsForWipe(deviceAdmin))
				deviceManager.setMaximumFailedPasswordsForWipe(deviceAdmin,
						value);
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setMinDevicePasswordComplexCharacters(int value) {
		if (deviceManager.isAdminActive(deviceAdmin)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Values 1 to 4 switch quality to COMPLEX and set character-class minimums: 1 and
				// 2 are identical, 3 adds a symbol, and 4 asks for two letters plus upper and
				// lower case. Any other value changes nothing.
				if (value >= 1 && value <= 4) {
					if (deviceManager.getPasswordQuality(deviceAdmin) != DevicePolicyManager.PASSWORD_QUALITY_COMPLEX)
						deviceManager.setPasswordQuality(deviceAdmin,
								DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);

					switch (value) {
					case 1:
					case 2: {
						deviceManager.setPasswordMinimumLetters(deviceAdmin, 1);
						deviceManager.setPasswordMinimumNumeric(deviceAdmin, 1);
						deviceManager.setPasswordMinimumSymbols(deviceAdmin, 0);
						deviceManager.setPasswordMinimumUpperCase(deviceAdmin,
								0);
						deviceManager.setPasswordMinimumLowerCase(deviceAdmin,
								0);
						break;
					}
					case 3: {
						deviceManager.setPasswordMinimumLetters(deviceAdmin, 1);
						deviceManager.setPasswordMinimumNumeric(deviceAdmin, 1);
						deviceManager.setPasswordMinimumSymbols(deviceAdmin, 1);
						deviceManager.setPasswordMinimumUpperCase(deviceAdmin,
								0);
						deviceManager.setPasswordMinimumLowerCase(deviceAdmin,
								0);
						break;
					}
					case 4: {
						deviceManager.setPasswordMinimumLetters(deviceAdmin, 2);
						deviceManager.setPasswordMinimumNumeric(deviceAdmin, 1);
						deviceManager.setPasswordMinimumSymbols(deviceAdmin, 1);
						deviceManager.setPasswordMinimumUpperCase(deviceAdmin,
								1);
						deviceManager.setPasswordMinimumLowerCase(deviceAdmin,
								1);
						break;
					}
					}
				}
			} else {
				// Before Honeycomb the complex count can only raise the minimum length, e.g. 3
				// against a current minimum of 4 does nothing.
				if (value >= 0
						&& value > deviceManager
								.getPasswordMinimumLength(deviceAdmin))
					deviceManager.setPasswordMinimumLength(deviceAdmin, value);
			}
		}
	}

	public void setMinDevicePasswordLength(int value) {
		if (deviceManager.isAdminActive(deviceAdmin)) {
			if (value >= 0
					&& value != deviceManager.getPasswordMinimumLength(deviceAdmin))
				deviceManager.setPasswordMinimumLength(deviceAdmin, value);

		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setPasswordHistoryLength(int value) {
		if (deviceManager.isAdminActive(deviceAdmin)) {
			if (value >= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (value != deviceManager.getPasswordHistoryLength(deviceAdmin))
					deviceManager.setPasswordHistoryLength(deviceAdmin, value);
			}
		}
		
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean setStorageEncryption(boolean value) {
		boolean ret = false;
		if (deviceManager.isAdminActive(deviceAdmin)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				// True when the stored request already matches or the platform does not report
				// unsupported; an exception from the manager gives false.
				if(value != deviceManager.getStorageEncryption(deviceAdmin)) {
					if (deviceManager.setStorageEncryption(deviceAdmin, value) != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED)
						ret = true;
				} else {
					ret = true;
				}
			} catch (Exception e) {
			}
		}
		
		return ret;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void setCameraDisable(boolean value) {
		// Acts only on API 14 and later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if(value != deviceManager.getCameraDisabled(deviceAdmin) )
				deviceManager.setCameraDisabled(deviceAdmin, value);
		}
	}

	public boolean isPasswordSufficient() {
		// With no active admin there is no platform policy to meet, so the password counts as
		// sufficient.
		if (deviceManager.isAdminActive(deviceAdmin))
			return deviceManager.isActivePasswordSufficient();
		else
			return true;
	}

	public void startPasswordAcitivity() {
		// Opens the system screen for choosing a new password that meets the active policy.
		Intent intent = new Intent("android.app.action.SET_NEW_PASSWORD");
		mCtx.startActivity(intent);
	}
	
	public boolean checkAdminActive() {
		// Returns true only when it launched the admin request; NEW_TASK allows starting from a
		// non-Activity context.
		if (!deviceManager.isAdminActive(deviceAdmin)) {
			Intent intent = new Intent (mCtx, DeviceAdminRequestActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			mCtx.startActivity(intent);
			return true;
		}
		
		return false;
	}
	
	public boolean checkStorageEncryption() {
		if(deviceManager.isAdminActive(deviceAdmin) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB
				&& Account.exists (mCtx)) {
			int status = deviceManager.getStorageEncryptionStatus();
			// Prompts only when encryption is supported, requested by this admin, and still
			// inactive or activating.
			if (status != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED
					&& deviceManager.getStorageEncryption(deviceAdmin)
					&& (status == DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE
					|| status == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVATING)) {
				Intent intent = new Intent (mCtx, DeviceStorageEncryptionRequestActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				mCtx.startActivity(intent);
				return true;
			}
		}
		
		return false;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public boolean isPasswordExpired() {
		if (deviceManager.isAdminActive(deviceAdmin)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			long expired = deviceManager.getPasswordExpiration(deviceAdmin);
			// 0 means no expiry is set, and a time at or before now means the password has
			// expired.
			if (expired > 0 && expired <= System.currentTimeMillis())
				return true;
		}

		return false;
	}

	/**
	 * Complex 0 falls outside 1 to 4, so on Honeycomb and later that call changes nothing, while
	 * length returns to 4.
	 */
	private void setDefaultPolicy() {
		setDevicePasswordExpiration(0);
		setMaxInactivityTimeDeviceLock(0);
		setMaxDevicePasswordFailedAttempts(0);
		setMinDevicePasswordComplexCharacters(0);
		setMinDevicePasswordLength(4);
		setPasswordHistoryLength(0);
	}

	public static class PasswordChangeReceiver extends DeviceAdminReceiver {
		@Override
		public void onPasswordExpiring(Context context, Intent intent) {
			PolicyPreferences pref = PolicyPreferences.getDefault(context);
			// Lock and notify only when the app uses a password.
			if (pref.getPasswordUse()) {
				pref.setPasswordLock(true);
				Utils.notifyProvisionMessage(context);
			}

			super.onPasswordExpiring(context, intent);
		}

		@Override
		public void onEnabled(Context context, Intent intent) {
			super.onEnabled(context, intent);
		}

		@Override
		public void onPasswordChanged(Context context, Intent intent) {
			PolicyPreferences pref = PolicyPreferences.getDefault(context);
			// After a change while locked, clears the lock, resends provisioning with the
			// temporary policy key and broadcasts COMMAND_QUEUED; a missing account skips the
			// request but the broadcast still goes out, and the notification is cancelled in every
			// case.
			if (pref.getPasswordLock()) {
				pref.setPasswordLock(false);
				try {
					String tempPolicyKey = Account.getDefault(context).getString("temp_policy_key");
					SyncControllerService.requestProvisionSettingResponse(context, tempPolicyKey, null);
				} catch (Account.AccountNotReadyException e) {
				}
				context.sendBroadcast(new Intent("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED"));
			}
			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
			.cancel(EasConstants.NotificationIds.PROVISION_LOCK);
		}

		@Override
		public void onPasswordFailed(Context context, Intent intent) {
			super.onPasswordFailed(context, intent);
		}

		@Override
		public void onPasswordSucceeded(Context context, Intent intent) {
			super.onPasswordSucceeded(context, intent);
		}
	}
}
