/*
 * Resets settings by deleting every key listed in the seven SettingsKeyReference SETTINGS_KEYS
 * arrays from the default preferences file, and then the signature key from a separate
 * "preference_signature" file. The returned count is the number of removals requested, not the
 * number of keys that actually existed.
 */
package com.rentebex.sonyericsson.mail.ui.settingskey;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsResetUtil {
	public final static String TAG = SettingsResetUtil.class.getSimpleName();
	
	public static int resetPreference(Context context){
		int cnt = 0;
		SharedPreferences sp = context.getSharedPreferences(SettingsPreferenceUtils.getDefaultSharedPreferencesName(context),
				SettingsPreferenceUtils.getDefaultSharedPreferencesMode());
		SettingsPreferenceUtils preference = new SettingsPreferenceUtils(sp);
		
		// All removals share one editor and are only staged until the commit below. With 15 + 8 +
		// 2 + 2 + 5 + 9 + 5 = 46 keys, plus 1 for the signature, the method returns 47.
		cnt += removeSharedPreferenceValue(preference, SettingsKeyReference.SettingsMail.SETTINGS_KEYS);
		cnt += removeSharedPreferenceValue(preference, SettingsKeyReference.SettingsCalendar.SETTINGS_KEYS);
		cnt += removeSharedPreferenceValue(preference, SettingsKeyReference.SettingsContacts.SETTINGS_KEYS);
		cnt += removeSharedPreferenceValue(preference, SettingsKeyReference.SettingsNotes.SETTINGS_KEYS);
		cnt += removeSharedPreferenceValue(preference, SettingsKeyReference.SettingsTasks.SETTINGS_KEYS);
		cnt += removeSharedPreferenceValue(preference, SettingsKeyReference.SettingsGeneral.SETTINGS_KEYS);
		cnt += removeSharedPreferenceValue(preference, SettingsKeyReference.SettingsProfile.SETTINGS_KEYS);
        
        preference.commit();
        
        cnt += removePrivateSharedPreferenceValue(context, "preference_signature", SettingsKeyReference.SettingsMail.MAIL_SEND_SIGNATURE_KEY);
		
		return cnt;
	}
	
	/**
	 * Always counts 1, whether or not the key existed or the commit succeeded.
	 */
	private static int removePrivateSharedPreferenceValue(Context context, String preferenceName, String key){
		int cnt = 0;
		SharedPreferences sharedPreferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sharedPreferences.edit();
		
		ed.remove(key);
		
		ed.commit();
		
		cnt += 1;
		
		return cnt;
	}
	
	private static int removeSharedPreferenceValue( SettingsPreferenceUtils preference , String [] keys){
		int count = 0;
		for(String key : keys){
			preference.removeSharedPreferenceValue(key);
			count++;
		}
		return count;
	}
}
