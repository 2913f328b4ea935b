/*
 * Preference screen for the device lock password. It inflates lock_preferences, registers this
 * activity as listener on the password toggle, the change entry, the lock-time list and the
 * local-wipe checkbox, and mirrors the account and device policies from PolicyPreferences into
 * those controls. Choosing and confirming a password happen in ChooseLockPasswordActivity and
 * ConfirmLockPasswordActivity, launched for a result. onActivityResult uses the request codes to
 * clear the device policy or close the screen. updateUI re-reads both policies and recomputes
 * checked, enabled and summary state after edits and on every resume.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.provision.ChooseLockPasswordActivity;
import com.rentebex.sonyericsson.mail.engine.provision.ConfirmLockPasswordActivity;
import com.rentebex.sonyericsson.mail.engine.provision.PolicyPreferences;
import com.rentebex.sonyericsson.mail.ui.common.LockPreferenceActivity;

public class LockSettingsActivity extends LockPreferenceActivity implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private static final String PREF_LOCK_KEY_CHANGE ="lock_preferences_change";
	private static final String PREF_LOCK_KEY_LOCK_TIME = "lock_preferences_lock_time";

	private PolicyPreferences mPolicy;
	private CheckBoxPreference mUsePref;
	private Preference mChangePref;
	private ListPreference mLockTime;
	private CheckBoxPreference mLocalWipe;

	private SharedPreferences mPrefs;

	/**
	 * Request codes that tell onActivityResult which password screen returned; PASSWORD_ON_REQUEST
	 * has no case there, so its result only reaches the superclass.
	 */
	private static final int PASSWORD_CONFIRM_REQUEST = 101;
	private static final int PASSWORD_OFF_REQUEST = 102;
	private static final int PASSWORD_ON_REQUEST = 103;
	private static final int PASSWORD_CHANGE_REQUEST = 104;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.lock_preferences);

		mUsePref = (CheckBoxPreference) findPreference("pref_password_set");
		mChangePref = findPreference(PREF_LOCK_KEY_CHANGE);
		mLockTime = (ListPreference) findPreference(PREF_LOCK_KEY_LOCK_TIME);
		mLocalWipe = (CheckBoxPreference) findPreference("pref_local_device_wipe");

		mUsePref.setOnPreferenceChangeListener(this);
		mChangePref.setOnPreferenceClickListener(this);
		mLockTime.setOnPreferenceChangeListener(this);
		mLocalWipe.setOnPreferenceChangeListener(this);

		// When a device password is already in use, the screen asks for confirmation before
		// anything else; any result other than RESULT_OK closes it (see PASSWORD_CONFIRM_REQUEST).
		mPolicy = PolicyPreferences.getDefault(this);
		if (mPolicy.getPasswordUse()) {
			startActivityForResult(new Intent(this, ConfirmLockPasswordActivity.class), PASSWORD_CONFIRM_REQUEST);
		}
	}

	@Override
	protected void onResume() {
		// Refreshes from the stored policies before the superclass resumes, so the controls
		// reflect whatever a returning password activity changed.
		updateUI();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		Log.v("LockPreferencesActivity", "onSharedPreferenceChanged : " + key);
		updateUI();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case PASSWORD_CONFIRM_REQUEST:
			// if the password is not confirmed, finish this activity
			if (resultCode != Activity.RESULT_OK) {
				finish();
			}
			break;
		case PASSWORD_OFF_REQUEST:
			//If confirmed by ConfirmLockPasswordActivity, clear the device policy
			if (resultCode == Activity.RESULT_OK) {
				mPolicy.clearDevicePolicy();
			//if the confirmation failed, finish this activity
			} else if (resultCode == 1) {
				finish();
			}
			break;
		case PASSWORD_CHANGE_REQUEST:
			// No result is acted on here except code 1, which closes the screen.
			if (resultCode == 1) {
				finish();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/*
	 * (non-Javadoc)
	 * @see android.preference.Preference.OnPreferenceChangeListener#onPreferenceChange(android.preference.Preference, java.lang.Object)
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		Log.v("LockPreferencesActivity", "onPreferenceChange : " + preference.toString() + " - " + newValue);
		// The method always returns false, so the framework never stores newValue itself; each
		// branch applies the value explicitly, and the password toggle keeps its old state until
		// updateUI reads dPolicy.use again.
		if (preference.equals(mUsePref)) {
			// Turning the toggle on opens the chooser with the Settings extra. Turning it off
			// first asks for confirmation, and the policy is cleared in onActivityResult only when
			// that returns RESULT_OK.
			if ((Boolean) newValue) {
				Intent intent;
				intent = new Intent(this, ChooseLockPasswordActivity.class);
				intent.putExtra("Settings", true);
				startActivityForResult(intent, PASSWORD_ON_REQUEST);
			} else {
				Intent intent;
				intent = new Intent(this, ConfirmLockPasswordActivity.class);
				startActivityForResult(intent, PASSWORD_OFF_REQUEST);
			}

		} else if (preference.equals(mLockTime)) {
			// The list value is parsed to an int and saved under policy_password_lock_time before
			// the list is set to show it; a non-numeric entry would make parseInt throw
			// NumberFormatException.
			mPolicy.setInt("policy_password_lock_time", Integer.parseInt((String)newValue));
			mLockTime.setValue((String)newValue);
			updateUI();
		} else if (preference.equals(mLocalWipe)) {
			mPolicy.setBoolean("pref_local_device_wipe", (Boolean)newValue);
			mLocalWipe.setChecked((Boolean)newValue);
			updateUI();
		}
		return false;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.equals(mChangePref)) {
			Intent intent = new Intent(this, ChooseLockPasswordActivity.class);
			startActivityForResult(intent, PASSWORD_CHANGE_REQUEST);
		}
		// Returning false does not mark the click as consumed.
		return false;
	}

	private void updateUI() {
		// The account policy decides which controls the user may edit, while the device policy
		// supplies the values they show.
		PolicyPreferences.PolicyProperty aPolicy = mPolicy.getAccoutPolicy();
		PolicyPreferences.PolicyProperty dPolicy = mPolicy.getDevicePolicy();
		mUsePref.setChecked(dPolicy.use);

		// The lock time is shown only when either policy has a positive lock time. A value missing
		// from the list's entries leaves the selection untouched but still updates the summary.
		if (aPolicy.locktime > 0 || dPolicy.locktime > 0) {
			int array_num = getArrayIndex(dPolicy.locktime);
			if (array_num >= 0) {
				mLockTime.setValueIndex(array_num);
				mLockTime.setValue(Integer.toString(dPolicy.locktime));
			}
			mLockTime.setSummary(calculateTimeToString(dPolicy.locktime));
		}
		// The wipe box's checked state and its summary, which formats the failure count into
		// lock_prefers_local_wipe_summary, are refreshed only when the device failure count is
		// positive.
		if (dPolicy.fail > 0) {
			mLocalWipe.setChecked(dPolicy.localwipe);
			mLocalWipe.setSummary(getString(R.string.lock_prefers_local_wipe_summary, dPolicy.fail));
		} else {
			mLocalWipe.setEnabled(false);
		}

		// When Account policy is set...
		if (aPolicy.use) {
			// A password required by the account cannot be switched off here but can still be
			// changed; lock time and wipe are locked only when the account itself sets them.
			mUsePref.setEnabled(false);
			mChangePref.setEnabled(true);

			if (aPolicy.locktime > 0) {
				mLockTime.setEnabled(false);
			} else {
				mLockTime.setEnabled(true);
			}

			if (aPolicy.fail > 0) {
				mLocalWipe.setEnabled(false);
			} else {
				mLocalWipe.setEnabled(true);
			}
		// When Account policy is not set...
		} else {
			mUsePref.setEnabled(true);

			if (mUsePref.isChecked()) {
				mChangePref.setEnabled(true);
				mLockTime.setEnabled(true);
				mLocalWipe.setEnabled(true);

			// When the device password is not used, disable the other settings.
			} else {
				mChangePref.setEnabled(false);
				mLockTime.setEnabled(false);
				mLocalWipe.setEnabled(false);
			}
		}
	}

    /**
     * Linear search of the list's entry values, parsing each as an int, that returns the first
     * matching index or -1. For example, with entry values {"60","300"} and value 300 the loop
     * breaks at i = 1; with value 120 it runs to i == size, and -1 is returned.
     */
    private int getArrayIndex(int value) {
    	int size = mLockTime.getEntryValues().length;

    	int i = 0;
    	for (i = 0; i < size; i++) {
    		if (Integer.parseInt((String)mLockTime.getEntryValues()[i]) == value) {
    			break;
    		}
    	}
    	if (i == size) {
    		i = -1;
    	}
		return i;
    }

    /**
     * Formats a count of seconds as hours plus leftover minutes using the plural resources, and
     * drops any seconds under a minute. For example, 5400 gives hour = 1 and min = 30, so both
     * texts are joined by a space; 3600 gives only the hour text plus a trailing space; 30 gives
     * an empty string.
     */
    private String calculateTimeToString(int time) {
    	StringBuilder sTime = new StringBuilder();
    	int min = (time / 60) % 60;
    	int hour = time / 3600;

    	if (hour != 0) {
			sTime.append(getResources().getQuantityString(R.plurals.Nhours, hour, hour));
			sTime.append(" ");
		}
    	if (min != 0) {
			sTime.append(getResources().getQuantityString(R.plurals.Nminutes, min, min));
		}

    	return sTime.toString();
    }
}
