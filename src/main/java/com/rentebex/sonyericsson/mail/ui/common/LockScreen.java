/*
 * Decides, each time a guarded screen resumes, whether to show the provisioning lock activity or
 * the ordinary screen lock. Without the SDK path, it uses stored policy preferences: a
 * password-lock flag, an idle timeout measured from the last recorded lock time, and password
 * expiry. With the SDK path, it asks WrapProvisionSettings for the device checks and password
 * expiry. setLockTime records the timestamp that the timeout is measured from.
 */
package com.rentebex.sonyericsson.mail.ui.common;

import android.content.Context;
import android.content.Intent;

import com.rentebex.sonyericsson.mail.engine.provision.DataEncryption;
import com.rentebex.sonyericsson.mail.engine.provision.PolicyPreferences;
import com.rentebex.sonyericsson.mail.engine.provision.ProvisionLockActivity;
import com.rentebex.sonyericsson.mail.engine.provision.WrapProvisionSettings;

public class LockScreen {
	public static final String TAG = "LockScreen";
	public static final boolean LOG_LOCK = false;
	
	public static void checkProvision(Context ctx) {
		boolean lockScreen = false;
		boolean lockActive = false;
		boolean pwdExpire = false;
		DataEncryption.initialize(ctx);
		PolicyPreferences prefs = PolicyPreferences.getDefault(ctx);
		WrapProvisionSettings wpSettings = new WrapProvisionSettings(ctx,LOG_LOCK);
		// A password lock that was set earlier, such as by a previous expiry, stays active on
		// every later resume.
		if (prefs.getPasswordLock())
			lockActive = true;
		if (!WrapProvisionSettings.isSDK()) {
			if(prefs.getPasswordUse()) {
				long lastLockTime = prefs.getScreenLockTime();
				long currentLockTime = System.currentTimeMillis();
				// The policy value is in seconds. Example: 300 gives 300000 ms; with the last time
				// at 1000000 and now at 1400000, the 400000 ms gap exceeds it and the screen
				// locks.
				long LockScreenTime = prefs.getInt("policy_password_lock_time")*1000L;

				if (prefs.getScreenLock() || currentLockTime - lastLockTime > LockScreenTime)lockScreen = true;

				// Expiry wins over the timeout lock: the screen lock is cleared and the persistent
				// password-lock flag is set.
				if (prefs.comaparePasswordSetTime(prefs.getAccoutPolicy().expiretime)) {
					// Lock for password expiry even if other timeout locks happen
					lockActive = true;
					pwdExpire = true;
					lockScreen = false;
					prefs.setPasswordLock(true);
				}
			}

		} else {
			// When either check is true, the method returns without starting any lock.
			if (wpSettings.checkAdminAdmin() || wpSettings.checkStorageEncryption()) {
				return;
			} else if (wpSettings.isPasswordExpired()) {
				// Lock for password expiry even if other timeout locks happen
				lockActive = true;
				pwdExpire = true;
				lockScreen = false;
				prefs.setPasswordLock(true);
			}
		}

		// The provisioning lock takes priority; the plain screen lock runs only when it is not
		// needed.
		if(lockActive) {
			Intent intent = new Intent(ctx, ProvisionLockActivity.class);
			if(pwdExpire) {
				intent.putExtra("Expiration", true);
			}
			ctx.startActivity(intent);
		}
		else if(lockScreen) {
			wpSettings.lockActivity();
		}
	}
	
	public static void setLockTime(Context ctx) {
		if (!WrapProvisionSettings.isSDK()) {
			PolicyPreferences prefs = PolicyPreferences.getDefault(ctx);
			prefs.setScreenLockTime(System.currentTimeMillis());
		}
	}
}
