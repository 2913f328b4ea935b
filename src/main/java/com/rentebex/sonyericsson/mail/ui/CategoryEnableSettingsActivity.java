/*
 * Preference screen for choosing which data types use categories, with one check box each for
 * mail, calendar, contacts, tasks and notes. The mail and notes boxes are enabled only when the
 * default account's protocol version is at least EAS 14.0, and they are disabled otherwise.
 * setDefaultCategoryEnable writes starting values for these keys from the same version test.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.ui.common.LockPreferenceActivity;

public class CategoryEnableSettingsActivity extends LockPreferenceActivity {

	/**
	 * These keys must match the keys in category_enable_preference, because onCreate finds the
	 * check boxes through them.
	 */
	public static final String PREF_CATEGORY_VIEW_ENABLE_MAIL = "pref_category_enable_mail";
	public static final String PREF_CATEGORY_VIEW_ENABLE_CALENDAR = "pref_category_enable_calendar";
	public static final String PREF_CATEGORY_VIEW_ENABLE_CONTACTS = "pref_category_enable_contacts";
	public static final String PREF_CATEGORY_VIEW_ENABLE_TASKS = "pref_category_enable_tasks";
	public static final String PREF_CATEGORY_VIEW_ENABLE_NOTES = "pref_category_enable_notes";

	/**
	 * These values match the below-14.0 branch of setDefaultCategoryEnable; the contacts key is
	 * never written by that method, so its default comes from here or the XML.
	 */
	public static final boolean PREF_DEFAULT_VALUE_MAIL = false;
	public static final boolean PREF_DEFAULT_VALUE_CALENDAR = true;
	public static final boolean PREF_DEFAULT_VALUE_CONTACTS = true;
	public static final boolean PREF_DEFAULT_VALUE_TASKS = true;
	public static final boolean PREF_DEFAULT_VALUE_NOTES = false;

	private CheckBoxPreference mEmail; 
	private CheckBoxPreference mNotes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.category_enable_preference);
		PreferenceScreen screen = getPreferenceScreen();
		mEmail = (CheckBoxPreference) screen.findPreference(PREF_CATEGORY_VIEW_ENABLE_MAIL);
		mNotes = (CheckBoxPreference) screen.findPreference(PREF_CATEGORY_VIEW_ENABLE_NOTES);
	}	

	@Override
	protected void onResume() {
		super.onResume();

		// The version is checked on every resume, so a change to the default account is reflected
		// when the screen returns.
		if(isOver2010(this)) {
			// set enable
			mEmail.setEnabled(true);
			mNotes.setEnabled(true);
		} else{
			// set disable
			mEmail.setEnabled(false);
			mNotes.setEnabled(false);
		}
	}

	/**
	 * Returns true when the default account's protocol version compares at or above EAS_14_0. Any
	 * exception while getting the account or its version is printed and gives false, which keeps
	 * mail and notes disabled.
	 */
	private static boolean isOver2010(Context context) {
		Account account;
		boolean isOver2010 = false;

		try {
			account = Account.getDefault(context);

			if(account.getProtocolVersion().compareTo(EASVersion.EAS_14_0) >= 0
					|| account.getProtocolVersion().compareTo(EASVersion.EAS_14_1) >= 0) {
				isOver2010 = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return isOver2010;
	}

	/**
	 * Overwrites four of the five keys with no regard to what the user has chosen. For an account
	 * below 14.0 it writes mail false, calendar true, tasks true and notes false, and contacts
	 * keeps whatever it held before.
	 */
	public static void setDefaultCategoryEnable(Context context) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		if (isOver2010(context)){
			editor.putBoolean(CategoryEnableSettingsActivity.PREF_CATEGORY_VIEW_ENABLE_MAIL, true);
			editor.putBoolean(CategoryEnableSettingsActivity.PREF_CATEGORY_VIEW_ENABLE_CALENDAR, true);
			editor.putBoolean(CategoryEnableSettingsActivity.PREF_CATEGORY_VIEW_ENABLE_TASKS, true);
			editor.putBoolean(CategoryEnableSettingsActivity.PREF_CATEGORY_VIEW_ENABLE_NOTES, true);
		} else{
			editor.putBoolean(CategoryEnableSettingsActivity.PREF_CATEGORY_VIEW_ENABLE_MAIL, false);
			editor.putBoolean(CategoryEnableSettingsActivity.PREF_CATEGORY_VIEW_ENABLE_CALENDAR, true);
			editor.putBoolean(CategoryEnableSettingsActivity.PREF_CATEGORY_VIEW_ENABLE_TASKS, true);
			editor.putBoolean(CategoryEnableSettingsActivity.PREF_CATEGORY_VIEW_ENABLE_NOTES, false);
		}

		// commit writes all four values together, synchronously, before the method returns.
		editor.commit();
	}
}
