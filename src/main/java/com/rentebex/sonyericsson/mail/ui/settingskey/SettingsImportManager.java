/*
 * Restores exported settings from one JSON document that is split into category objects such as
 * mail_settings, calendar_settings and profile_settings. importSettingsValueJsonToPreference
 * parses it once and then takes two passes. The first copies each category's known keys into the
 * shared preferences and commits them once. The second pushes selected mail, calendar and profile
 * values into the account provider, the engine's sync settings, side preference files and the
 * .nomedia marker. The profile step finally rebuilds the custom sync-time table and starts the
 * sync engine restart service.
 */
package com.rentebex.sonyericsson.mail.ui.settingskey;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsImportManager {

	public static final String TAG = SettingsImportManager.class.getSimpleName();

	public static final int FAILED = 0;
	public static final int SUCCESS = 1;

	public SettingsImportManager() {
	}

	/**
	 * Returns 0 for an empty string or text that is not a JSON object. Otherwise it returns the
	 * preference-key count plus the runtime-pass result. The runtime pass adds 0 per category, or
	 * -1 when that category object is absent, so a document holding only mail_settings and
	 * calendar_settings with 5 matching keys returns 5 + (-1) = 4.
	 */
	public int importSettingsValueJsonToPreference(Context context, String settingsAllStringData) {
		int count = 0;

		if (!TextUtils.isEmpty(settingsAllStringData)) {
			JSONObject jObject;
		    try {
				jObject = new JSONObject(settingsAllStringData);
			} catch (JSONException e) {
				e.printStackTrace();
				return count;
			}
			count = setJsonStringToPreference(context, jObject);
			count += setJsonStringToRunnTimeData(context, jObject);
		}

		return count;
	}

	/**
	 * Set Mail Settings DATA
	 * @param sp
	 * @param jObject
	 * @return the number of values to be imported.
	 */
    private int setMailJsonStringToPreference(SettingsPreferenceUtils sp, JSONObject jObject) {
    	try {
    		return makeJsonStringToPreference(sp, jObject, "mail_settings", SettingsKeyReference.SettingsMail.SETTINGS_KEYS);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	return 0;
	}

	/**
	 * Set Calendar Settings DATA
	 * @param sp
	 * @param jObject
	 * @return the number of values to be imported.
	 */
	private int setCalendarJsonStringToPreference(SettingsPreferenceUtils sp, JSONObject jObject) {
    	try {
    		return makeJsonStringToPreference(sp, jObject, "calendar_settings", SettingsKeyReference.SettingsCalendar.SETTINGS_KEYS);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	return 0;
	}

	/**
	 * Set Contacts Settings DATA
	 * @param sp
	 * @param jObject
	 * @return the number of values to be imported.
	 */
	private int setContactsJsonStringToPreference(SettingsPreferenceUtils sp, JSONObject jObject) {
    	try {
    		return makeJsonStringToPreference(sp, jObject, "contacts_settings", SettingsKeyReference.SettingsContacts.SETTINGS_KEYS);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	return 0;
	}

	/**
	 * Set Tasks Settings DATA
	 * @param sp
	 * @param jObject
	 * @return the number of values to be imported.
	 */
	private int setTasksJsonStringToPreference(SettingsPreferenceUtils sp, JSONObject jObject) {
    	try {
    		return makeJsonStringToPreference(sp, jObject, "tasks_settings", SettingsKeyReference.SettingsTasks.SETTINGS_KEYS);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	return 0;
	}

	/**
	 * Set Notes Settings DATA
	 * @param sp
	 * @param jObject
	 * @return the number of values to be imported.
	 */
	private int setNotesJsonStringToPreference(SettingsPreferenceUtils sp, JSONObject jObject) {
    	try {
    		return makeJsonStringToPreference(sp, jObject, "notes_settings", SettingsKeyReference.SettingsNotes.SETTINGS_KEYS);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	return 0;
	}

	/**
	 * Set General Settings DATA
	 * @param sp
	 * @param jObject
	 * @return the number of values to be imported.
	 */
	private int setGeneralJsonStringToPreference(SettingsPreferenceUtils sp, JSONObject jObject) {
    	try {
    		return makeJsonStringToPreference(sp, jObject, "general_settings", SettingsKeyReference.SettingsGeneral.SETTINGS_KEYS);
    	} catch (JSONException e) {
    		e.printStackTrace();
    	}
    	return 0;
	}

	/**
	 * getJSONObject throws when the category is absent, and the per-category wrappers turn that
	 * into 0 without stopping the other categories. Keys missing inside the category make get
	 * throw, so they are skipped rather than counted. For example, 3 of 10 listed keys present
	 * gives 3.
	 */
	private int makeJsonStringToPreference(SettingsPreferenceUtils sp, JSONObject jObject, String settingCategory, String[] keys) throws JSONException {
    	int count = 0;

  		JSONObject categoryJsonObject = jObject.getJSONObject(settingCategory);

    	for(String key : keys) {
    		Object value;
    		try {
    			value = categoryJsonObject.get(key);
    		} catch (JSONException e) {
    			continue;
    		}

    		if (value != null) {
    			sp.putObject(key, value);
    			count++;
    		}
		}

        return count;
	}

	private int setJsonStringToPreference(Context context, JSONObject jObject) {
		// Every category writes through this single SettingsPreferenceUtils, and commit runs once
		// after all six categories, so their values are stored together.
		SharedPreferences sp = context.getSharedPreferences(SettingsPreferenceUtils.getDefaultSharedPreferencesName(context), SettingsPreferenceUtils.getDefaultSharedPreferencesMode());
        SettingsPreferenceUtils preference = new SettingsPreferenceUtils(sp);
        int count = 0;

	    count += setMailJsonStringToPreference(preference, jObject);
	    count += setCalendarJsonStringToPreference(preference, jObject);
	    count += setContactsJsonStringToPreference(preference, jObject);
	    count += setTasksJsonStringToPreference(preference, jObject);
	    count += setNotesJsonStringToPreference(preference, jObject);
	    count += setGeneralJsonStringToPreference(preference, jObject);

	    preference.commit();

		return count;
	}

	/**
	 * The engine value is read with the literal 2, while the write uses
	 * EasConstants.FolderKinds.MAIL. A write happens only when the imported value differs, so each
	 * changed item adds 1.
	 */
	private int setMailJsonStringToEngineDB(Context context, JSONObject categoryJsonObject) {
		int count = 0;

		// Download size
		try {
			int downloadSizeType = categoryJsonObject.getInt("download_size");
			int engineDownloadSizeType = EasSettings.SyncSettings.getTruncation(context, 2);

			if (engineDownloadSizeType != downloadSizeType) {
				EasSettings.SyncSettings.setTruncation(context, EasConstants.FolderKinds.MAIL, downloadSizeType);
				count++;
			}
		} catch (JSONException e) {
			// A missing or non-integer download_size is only logged, so the date limitation below
			// is still attempted.
			e.printStackTrace();
		}

		// Date Limitation
		try {
			int filterType = categoryJsonObject.getInt("date_limitation");
			ContentValues info = EasSettings.SyncSettings.fetchInfo(context.getContentResolver(), new String[] { "filter" }, 2);
			// With no engine row to compare against, the filter is left untouched and only the
			// download-size result is returned.
			if (info == null) {
				return count;
			}
			int engineFilterType = info.getAsInteger("filter");

			if(filterType != engineFilterType) {
				EasSettings.SyncSettings.setFilter(context, EasConstants.FolderKinds.MAIL, filterType);
				// Raises the is_sync_need flag only when the mail date filter really changed.
				SharedPreferences isSyncNeedTemp = context.getSharedPreferences("is_sync_need", 0);
				SharedPreferences.Editor isSyncNeedTempEditor = isSyncNeedTemp.edit();
				isSyncNeedTempEditor.putBoolean("is_sync_need", true);
				isSyncNeedTempEditor.commit();

				count++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return count;
	}

	private int setMailJsonStringToSignature(Context context, JSONObject categoryJsonObject) {
		int count = 0;
		try {
			String signature = categoryJsonObject.getString("preference_signature_content");

			if (signature != null) {
				// clear() empties the whole preference_signature file first, so afterwards it
				// holds only the imported signature. This method always returns 0, and a missing
				// key leaves the file as it was.
				SharedPreferences sharedPreferences = context.getSharedPreferences("preference_signature", 0);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.clear();
				editor.putString("preference_signature_content", signature);
				editor.commit();
			} else {
				SharedPreferences sharedPreferences = context.getSharedPreferences("preference_signature", 0);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.remove("preference_signature_content");
				editor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return count;
	}

	private int setMailJsonStringToExcludeAttachments(Context context, JSONObject categoryJsonObject) {
		int count = 0;
		try {
			// A true value makes sure a .nomedia file with a short text body exists in the
			// account's SD-card folder, and false deletes it. A missing key changes nothing.
			boolean isExcludeAttachment = categoryJsonObject.getBoolean("exclude_attachments");
			if (isExcludeAttachment) {
				if (!isNoMediaFileExsit()) {
					File file = new File(getNoMediaFilePath());
					try {
						// createNewFile returns false when the file appeared meanwhile, and in
						// that case nothing is written. The finally block closes the stream even
						// if write fails.
						if (file.createNewFile()) {
							FileOutputStream fileOutputStream = new FileOutputStream(file);
							try {
								byte[] contents = "No media".getBytes();
								fileOutputStream.write(contents);
								fileOutputStream.flush();
							} finally {
								fileOutputStream.close();
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else {
				if (isNoMediaFileExsit()) {
					File file = new File(getNoMediaFilePath());
					if (file.exists()) {
						file.delete();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return count;
	}

	private String getNoMediaFilePath() {
		// Creates the folder as a side effect, so even the existence check in isNoMediaFileExsit
		// can create directories.
		File fordirmk = new File(Account.getFolderOnSdcard());
		if (!fordirmk.exists()) { // Check if folder exist. If false then make it.
			fordirmk.mkdirs();
		}
		return Account.getFolderOnSdcard() + "/" + ".nomedia";
	}

	private boolean isNoMediaFileExsit() {
		File file = new File(getNoMediaFilePath());
		return file.exists();
	}



    private int setProfileJsonStringToEngineDB(Context context, JSONObject categoryJsonObject) {
		int count = 0;
		try {
			// applyProfile reads all five fields before anything is saved, so one missing or
			// mistyped field skips the whole profile import instead of applying part of it. Always
			// returns 0.
			applyProfile(context, categoryJsonObject);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(TAG, "Profile import failed : " + e.getMessage());
		}

		return count;
	}

    private int setCalendarJsonStringToEngineDB(Context context, JSONObject categoryJsonObject) {
		int count = 0;
		try {
			int filterType = categoryJsonObject.getInt("preferences_sync_limit");
			// Same compare-then-write scheme as the mail date limitation, using the literal 4 for
			// the lookup and FolderKinds.CALENDAR for the write. A change also raises
			// is_sync_need.
			ContentValues info = EasSettings.SyncSettings.fetchInfo(context.getContentResolver(), new String[] { "filter" }, 4);
			if (info == null) {
				return count;
			}
			int engineFilterType = info.getAsInteger("filter");
			if(filterType != engineFilterType) {
				EasSettings.SyncSettings.setFilter(context, EasConstants.FolderKinds.CALENDAR, filterType);
				SharedPreferences isSyncNeedTemp = context.getSharedPreferences("is_sync_need", 0);
				SharedPreferences.Editor isSyncNeedTempEditor = isSyncNeedTemp.edit();
				isSyncNeedTempEditor.putBoolean("is_sync_need", true);
				isSyncNeedTempEditor.commit();
				count++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return count;
	}

	private int setMailJsonStringToDB(Context context, JSONObject categoryJsonObject) {
		int count = 0;

		// Each of the four keys is read in its own try block, so a missing key only drops that
		// column. The count is the number of columns put. The update has no selection, so it is
		// applied to every row the accounts URI covers.
		ContentValues values = new ContentValues();
		// get account_notify data
		try {

			Boolean value = categoryJsonObject.getBoolean("account_notify");
			values.put("notify_new_mail", value);
			count++;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// get account_vibrate
		try {
			Boolean value = categoryJsonObject.getBoolean("account_vibrate");
			values.put("vibrate_new_mail", value);
			count++;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// get account_led
		try {

			Boolean value = categoryJsonObject.getBoolean("account_led");
			values.put("led_new_mail", value);
			count++;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// get account_ringtone
		try {
			String value = categoryJsonObject.getString("account_ringtone");
			values.put("ringtone_uri", value);
			count++;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		context.getContentResolver().update(EasSettings.Accounts.CONTENT_URI, values, null ,null);
		return count;
	}

	private int setJsonStringToRunnTimeData(Context context, JSONObject jObject) {
	    int count = 0;
	    // Runs mail, then calendar, then profile. A missing category in one step does not stop the
	    // later ones.
	    count += setMailJsonStringToDynamicData(context, jObject);
	    count += setCalendarJsonStringToDynamicData(context, jObject);
	    count += setProfileJsonStringToDynamicData(context, jObject);
	    return count;
	}

    private int setMailJsonStringToDynamicData(Context context, JSONObject jObject) {
		int count = 0;
    	JSONObject categoryJsonObject;
    	try {
    		categoryJsonObject = jObject.getJSONObject("mail_settings");
    	} catch (JSONException e) {
    		e.printStackTrace();
    		return -1;
    	}
    	// The counts returned by these four steps are discarded, so this method yields 0 on
    	// success and -1 only when mail_settings is absent.
    	setMailJsonStringToDB(context, categoryJsonObject);
    	setMailJsonStringToEngineDB(context,categoryJsonObject);
    	setMailJsonStringToSignature(context,categoryJsonObject);
    	setMailJsonStringToExcludeAttachments(context,categoryJsonObject);

	    return count;
	}

    private int setCalendarJsonStringToDynamicData(Context context, JSONObject jObject) {
		int count = 0;
		JSONObject categoryJsonObject;
		try {
			categoryJsonObject = jObject.getJSONObject("calendar_settings");
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		setCalendarJsonStringToEngineDB(context, categoryJsonObject);
		return count;
	}

    private int setProfileJsonStringToDynamicData(Context context, JSONObject jObject) {
		int count = 0;
		JSONObject categoryJsonObject;
		try {
			categoryJsonObject = jObject.getJSONObject("profile_settings");
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
		setProfileJsonStringToEngineDB(context, categoryJsonObject);
		return count;
	}


 	private void applyProfile(Context context, JSONObject categoryJsonObject) throws JSONException {

 		// getInt and getString throw for a missing key or a value that cannot be converted. The
 		// exception reaches setProfileJsonStringToEngineDB before saveProfile runs.
 		int syncProfileId = categoryJsonObject.getInt("sync_profile_id");
 		int isRoaming = categoryJsonObject.getInt("enable_profile_in_roaming");
 		int pollingInterval = categoryJsonObject.getInt("polling_interval");
 		String customTimeDataJsonString = categoryJsonObject.getString("custom_time_data");
 		int customOtherMode = categoryJsonObject.getInt("PREF_CUSTOM_OTHER_MODE");

 		saveProfile(context, syncProfileId, pollingInterval, isRoaming, customTimeDataJsonString, customOtherMode);
	}


    private void setPrefCustomOtherMode(Context context, int otherMode) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("PREF_CUSTOM_OTHER_MODE", otherMode);
		editor.commit();
	}

	private void saveProfile(Context context, int syncProfileId, int pollingInterval,
			int isRoaming, String customTimeDataJsonString, int customOtherMode) {

		// The custom other mode is stored first and unconditionally, even when the later provider
		// writes are skipped.
		setPrefCustomOtherMode(context, customOtherMode);

		ContentResolver cr = context.getContentResolver();
		// sync_profile_id is written, and PREF_IS_CHANGED_PROFILE is raised, only when the
		// imported id differs from the one currently read through UiUtils. polling_interval and
		// enable_profile_in_roaming are always written.
		int curprofileId = UiUtils.getSyncProfileId(cr, 1);
		ContentValues values = new ContentValues();
		if (syncProfileId != curprofileId)
		{
			values.put("sync_profile_id", syncProfileId);
			setIsChangedProfilePref(context);
		}
		values.put("polling_interval", pollingInterval);
		values.put("enable_profile_in_roaming", isRoaming);

		if (!TextUtils.isEmpty(customTimeDataJsonString)) {
			try {
				// A malformed custom_time_data string is only logged, so the account update and
				// engine restart below still happen.
				saveAllSyncTimeProfiles(context, customTimeDataJsonString, customOtherMode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		cr.update(EasSettings.Accounts.CONTENT_URI, values, null, null);

		// Runs after both the sync-time rows and the account row are written, so the restarted
		// engine sees the imported profile.
		Intent service = new Intent("com.rentebex.sonyericsson.mail.intent.action.RESTART_SYNC_ENGINE");
		context.startService(service);

	}

	private void setIsChangedProfilePref(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PREF_IS_CHANGED_PROFILE", true);
		editor.commit();
	}

	// Comparator for sort in Arraylist of ContentValue
	final class Comparer implements Comparator<ContentValues>{
		/**
		 * Orders entries by ascending begin and returns 0 for equal begins. Each getAsInteger
		 * result is unboxed, so every entry must carry begin.
		 */
		public int compare(ContentValues s1, ContentValues s2) {

			return s1.getAsInteger("begin") >
			s2.getAsInteger("begin") ? 1 :  s1.getAsInteger("begin") <
			s2.getAsInteger("begin") ? -1 : 0;
		}
	}

	private void syncProfileValuesSort(ArrayList<ContentValues> values){
		Collections.sort( values,new Comparer() );
	}

	/**
	 * Replaces the sync times of the custom profile with the imported ones.
	 * @param context
	 * @throws JSONException
	 */
	private void saveAllSyncTimeProfiles(Context context, String customTimeDataJsonString, int customOtherMode) throws JSONException {
		// The JSON is parsed before the delete below. A parse failure therefore throws out of this
		// method with the existing sync-time rows untouched.
		ArrayList<ArrayList<ContentValues>> customTimeDataAllList = makeListFromJstonString(context, customTimeDataJsonString);


		ArrayList<ContentValues> valuesAllArray = new ArrayList<ContentValues>();

		// Removes every sync-time row the sync_view subquery links to sync_profile_id 4 before the
		// replacement rows are bulk-inserted.
		context.getContentResolver().delete(EasSettings.SyncTimes.CONTENT_URI, "_id in (SELECT _id FROM sync_view WHERE sync_profile_id=4)", null);

		// Reads seven entries by index, so makeListFromJstonString must return at least seven day
		// lists. It adds one per WeekDayIdx entry.
		for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
			ArrayList<ContentValues> valuesArray = customTimeDataAllList.get(dayIndex);
			int locationSize = customTimeDataAllList.get(dayIndex).size();

			if (locationSize == 0) {
				// A day with no imported times gets one row covering 0 to 1440, but only if that
				// weekday has a sync-day row. A mode other than 0 or 1 leaves sync_method unset.
				if (getSyncDayIndex(context, dayIndex + 1) >= 0) // only if the sync day exists
				{
					ContentValues values = new ContentValues();
					values.put("begin",	0);
					values.put("end",		1440);
					if (customOtherMode == 0)
						values.put("sync_method", 0);
					else if (customOtherMode == 1)
						// Polling interval
						values.put("sync_method", 2);
					values.put("sync_day_id", getSyncDayIndex(context, dayIndex + 1));
					valuesAllArray.add(values);
				}
			} else {
				// Profiles Sort
				syncProfileValuesSort(valuesArray);

				// Fills every gap with polling rows. Each getSyncTimePollingTime call adds the
				// entry's current state to valuesAllArray and turns the entry itself into the gap.
				// For example, [60-120 X, 180-240 X] adds 60-120 X, 0-60 polling, 180-240 X; entry
				// 0 has become 120-180 polling and entry 1 has become 240-1440 polling, and addAll
				// then adds both.
				for ( int location = 0; location < locationSize; location++) {
					ContentValues currentValues = valuesArray.get(location);

					// begin and end are read before any mutation, so the gaps are computed from
					// the imported times. The next entry is not mutated until its own turn.
					int currentBegin = getCurrentBegin(valuesArray, location);
					int currentEnd = getCurrentEnd(valuesArray, location);

					if (location == 0) {
						if (currentBegin == 0) {

						} else {
							valuesAllArray.add(getSyncTimePollingTime(currentValues, 0, currentBegin));
						}
					}
					if (location == locationSize -1) // The last
					{
						if (currentEnd >= 1440) {
						// End Configuration(1440)
						} else {
							valuesAllArray.add(getSyncTimePollingTime(currentValues, currentEnd, 1440));
						}
					} else { // No the Last(not the end)
						// When an entry ends at or after the next one begins, the entries overlap
						// or touch and no gap row is made.
						if (currentEnd >= getNextBegin(valuesArray, location)) {
						} else {
							valuesAllArray.add(getSyncTimePollingTime(currentValues, currentEnd, getNextBegin(valuesArray, location)));
						}

					}
				}
				valuesAllArray.addAll(valuesArray);

			}
		}

		// All rows for the week go in with one bulkInsert after the loop.
		context.getContentResolver().bulkInsert(EasSettings.SyncTimes.CONTENT_URI, valuesAllArray.toArray(new ContentValues [0]));
	}

	private int getSyncDayIndex(Context context, int calendarDay) {
		// weekday_index is 1-based here; callers pass dayIndex + 1.
		final String selectClause = "weekday_index=" + calendarDay + " and sync_profile_id=4";
		Cursor cursor = context.getContentResolver().query(EasSettings.SyncDays.CONTENT_URI, new String[] {"_id"}
		,selectClause,null,null);

		// Stays -1 when the query returns no cursor or no matching row. That -1 is then stored as
		// sync_day_id by makeListFromJstonString, while the empty-day branch skips the day
		// instead.
		int syncDayId = -1;
		if(cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					syncDayId = cursor.getInt(0);
				}
			} finally {
				cursor.close();
			}
		}
		return syncDayId;
	}

	private int getNextBegin(ArrayList<ContentValues> valuesArray, int location) {

		return valuesArray.get(location + 1).getAsInteger("begin");
	}

	private int getCurrentBegin(ArrayList<ContentValues> valuesArray, int location) {
		return valuesArray.get(location).getAsInteger("begin");
	}

	private int getCurrentEnd(ArrayList<ContentValues> valuesArray, int location) {
		return valuesArray.get(location).getAsInteger("end");
	}

	// Returns a copy of values, then turns values itself into a polling period from newBegin to newEnd
	private ContentValues getSyncTimePollingTime(ContentValues values, int newBegin, int newEnd) {
		// The copy holds the entry's state from before this call, and the entry keeps its
		// sync_day_id while its begin, end and method are replaced. A second call on the same
		// entry returns the first gap, not the imported times.
		ContentValues pollingTime = new ContentValues(values);
		values.put("begin", newBegin);
		values.put("end", newEnd);
		values.put("sync_method", 2);

		return pollingTime;
	}

	private ArrayList<ArrayList<ContentValues>> makeListFromJstonString(final Context context, String customTimeDataJsonString) throws JSONException {

		ArrayList<ArrayList<ContentValues>> allContentValueList = new ArrayList<ArrayList<ContentValues>>();

		JSONObject customTimeJSONObject = new JSONObject(customTimeDataJsonString);

		JSONArray jsonArray;
		// Builds one list per day in WeekDayIdx order, and the position in the list is the day
		// index used by saveAllSyncTimeProfiles.
		for (int dayIndex = 0; dayIndex < SettingsMetaDataValue.WeekDayIdx.size(); dayIndex++) {
			try {
				jsonArray =	customTimeJSONObject.getJSONArray(SettingsMetaDataValue.WeekDayKey[dayIndex]);
			} catch (JSONException e) {
				e.printStackTrace();
				// keep the list aligned with the day indexes
				allContentValueList.add(new ArrayList<ContentValues>());
				continue;
			}
			ArrayList<ContentValues> list = new ArrayList<ContentValues>();

			if (jsonArray != null) {
				for (int i = 0; i < jsonArray.length();  i++) {
					ContentValues customTimeContentValues = new ContentValues();
					// An entry lacking begin, end or sync_method throws out of the whole parse
					// instead of being skipped.
					customTimeContentValues.put("begin", jsonArray.getJSONObject(i).getInt("begin"));
					customTimeContentValues.put("end", jsonArray.getJSONObject(i).getInt("end"));
					customTimeContentValues.put("sync_method", jsonArray.getJSONObject(i).getInt("sync_method"));
					// Looks up the sync-day id once per entry, so a day with several entries
					// queries the provider several times.
					customTimeContentValues.put("sync_day_id", getSyncDayIndex(context, dayIndex + 1));

					list.add(customTimeContentValues);
				}
			}
			allContentValueList.add(list);
		}

		return allContentValueList;
	}

}
