/*
 * A registry of preference keys for the mail, calendar, contacts, tasks, notes, general and
 * profile settings, plus two static lookup tables that are filled once when the class loads. Each
 * nested class groups one category's key strings, a category name and a SETTINGS_KEYS array, and
 * SettingsResetUtil walks those arrays to clear each category. sSettingsDefaultValue holds a
 * default for every key listed in any SETTINGS_KEYS array; the signature's default is null.
 * sSettingsDBValueMatch ties four mail notification keys to account table column names. Loading
 * the class also runs SettingsProfile.makeDefaultCustomTimeData to build the default weekly sync
 * schedule as JSON.
 */
package com.rentebex.sonyericsson.mail.ui.settingskey;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.graphics.Color;

public class SettingsKeyReference {
	/**
	 * Maps a preference key to the account table column that stores the same setting. Only the
	 * notify, vibrate, LED and ringtone mail keys have entries, so a lookup for any other key
	 * returns null. The ringtone column is given as a literal name rather than an
	 * AccountTableColumns constant.
	 */
	public static HashMap<String, String> sSettingsDBValueMatch;
	/**
	 * Holds each key's default, typed the way the preference is stored: Boolean for switches,
	 * String for list choices such as "2" or "100", and Integer for colors, widget filters and
	 * profile values. The runtime type matters because SettingsPreferenceUtils.putObject chooses
	 * putBoolean, putInt or putString from it, so a default of "5" and a default of 5 end up as
	 * different preference types.
	 */
	public static HashMap<String, Object> sSettingsDefaultValue;

	static {

		sSettingsDBValueMatch = new HashMap<String, String>();
		sSettingsDBValueMatch.put(
				SettingsKeyReference.SettingsMail.MAIL_RECEIVE_NOTIFY_KEY,
				SettingsMetaDataValue.AccountTableColumns.NOTIFY_NEW_MAIL);
		sSettingsDBValueMatch.put(
				SettingsKeyReference.SettingsMail.MAIL_RECEIVE_ALERTS_VIBRATE_KEY,
				SettingsMetaDataValue.AccountTableColumns.VIBRATE_NEW_MAIL);
		sSettingsDBValueMatch.put(
				SettingsKeyReference.SettingsMail.MAIL_RECEIVE_LED_KEY,
				SettingsMetaDataValue.AccountTableColumns.LED_NEW_MAIL);
		sSettingsDBValueMatch.put(
				SettingsKeyReference.SettingsMail.MAIL_RECEIVE_RINGTONE_KEY,
				"ringtone_uri");

		sSettingsDefaultValue = new HashMap<String, Object>();
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsMail.MAIL_RECEIVE_NOTIFY_KEY, true);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsMail.MAIL_RECEIVE_RINGTONE_KEY,
				"content://settings/system/notification_sound");
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsMail.MAIL_RECEIVE_ALERTS_VIBRATE_KEY,
				true);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsMail.MAIL_RECEIVE_LED_KEY, true);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsMail.MAIL_RECEIVE_SYNC_DATE_LIMITATION_KEY,
				"2");
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsMail.MAIL_RECEIVE_DOWNLOAD_SIZE_KEY,
				"5");
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsMail.MAIL_SEND_ALWAYS_BCC_MYSELF_KEY,
				false);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsMail.MAIL_ETC_ASK_DELETE_KEY,
				true);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsMail.MAIL_ETC_VIEW_SCALE_KEY,
				"100");
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsMail.MAIL_ETC_LOCAL_DELETE_KEY,
				false);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsMail.MAIL_ETC_LOCAL_MARK_READ_KEY,
				false);
		// The signature's default is null. get returns null for it just as for an absent key, but
		// containsKey reports true, so callers have to null-check the value instead of relying on
		// containsKey.
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsMail.MAIL_SEND_SIGNATURE_KEY, null);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsMail.MAIL_ETC_EXCLUDEATTACHMENTS_KEY,
				false);
		sSettingsDefaultValue
				.put(SettingsKeyReference.SettingsMail.MAIL_ETC_PASSWROD_ENCRYPTION_STORAGE,
						false);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsMail.MAIL_SORT_FLAG_SAVE, false);
		
		// Calendar list choices such as "4", "1" and "5" are Strings; only the hide-declined and
		// vibrate switches are Boolean.
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsCalendar.CALENDAR_HIDE_DECLINED_KEY,
				false);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsCalendar.CALENDAR_SYNC_DATE_LIMITATION_KEY,
				"4");
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsCalendar.CALENDAR_VIEW_TIME_TYPE_KEY,
				"1");
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsCalendar.CALENDAR_START_DAY_KEY,
				"1");
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsCalendar.CALENDAR_ALERTS_TYPE_KEY,
				"1");
		sSettingsDefaultValue
				.put(SettingsKeyReference.SettingsCalendar.CALENDAR_ALERTS_RINGTONE_KEY,
						"content://settings/system/notification_sound");
		sSettingsDefaultValue
				.put(SettingsKeyReference.SettingsCalendar.CALENDAR_ALERTS_VIBRATE_KEY,
						false);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsCalendar.CALENDAR_DEFAULT_REMINDER_KEY,
				"5");

		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsContacts.CONTACTS_DEFAULT_DISPLAY_KEY,
				"0");
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsContacts.CONTACTS_SORT_SAVE, false);
		
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsTasks.TASKS_SORT_KEY,
				"1");
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsTasks.TASKS_ALERTS_TYPE_KEY,
				"1");
		sSettingsDefaultValue
				.put(SettingsKeyReference.SettingsTasks.TASKS_ALERTS_RINGTONE_KEY,
						"content://settings/system/notification_sound");
		sSettingsDefaultValue
				.put(SettingsKeyReference.SettingsTasks.TASKS_ALERTS_VIBRATE_KEY,
						false);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsTasks.TASK_FILTER_FLAG_SAVE, false);
		
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsNotes.NOTES_SORT_BY_KEY,
				"1");
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsNotes.NOTE_FILTER_FLAG_SAVE, false);
		

		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsGeneral.GENERAL_CATEGORY_ENABLE_MAIL_KEY,
				true);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsGeneral.GENERAL_CATEGORY_ENABLE_CALENDAR_KEY,
				true);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsGeneral.GENERAL_CATEGORY_ENABLE_CONTACTS_KEY,
				true);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsGeneral.GENERAL_CATEGORY_ENABLE_TASKS_KEY,
				true);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsGeneral.GENERAL_CATEGORY_ENABLE_NOTES_KEY,
				true);
		
		// Color.WHITE and Color.BLACK are ARGB ints, so these two defaults are boxed as Integer,
		// like the zero widget filter values below.
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsGeneral.GENERAL_WEBVIEW_BG_COLOR_KEY,
				Color.WHITE);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsGeneral.GENERAL_WEBVIEW_TEXT_COLOR_KEY,
				Color.BLACK);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsGeneral.GENERAL_MAIL_FILTER_KEY,
				0);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsGeneral.GENERAL_TASK_FILTER_KEY,
				0);
		
		// The profile defaults come from ProfileTableColumns.DefaultValues: sync profile id 2
		// (push always), a polling interval of 30 * 60 = 1800 seconds, and custom-other mode 0
		// (manual).
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsProfile.SYNC_PROFILE_ID,
                SettingsMetaDataValue.ProfileTableColumns.DefaultValues.DEFAULT_SYNC_PROFILE_ID);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsProfile.ENABLE_PROFILE_IN_ROAMING,
                true);
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsProfile.POLLING_INTERVAL,
				SettingsMetaDataValue.ProfileTableColumns.DefaultValues.DEFAULT_POLLING_INTERVAL);
		// This call initialises SettingsProfile and builds the schedule JSON while the outer class
		// is still loading. If that build hits a JSONException, the stored default is the empty
		// string.
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsProfile.CUSTOM_TIME_DATA_JSONSTRING,
				SettingsProfile.makeDefaultCustomTimeData());
		sSettingsDefaultValue.put(
				SettingsKeyReference.SettingsProfile.CUSTOM_OTHER_MODE_KEY,
                SettingsMetaDataValue.ProfileTableColumns.DefaultValues.DEFAULT_CUSTOM_OTHER_MODE);
		
	}

	public static class SettingsMail {
		public static final String SETTINGS_CATEGORY = "mail_settings";
		/**
		 * Lists every mail key in this class. SettingsResetUtil removes exactly these keys, so a
		 * new mail key has to be added here as well or a reset will not clear it. The array can
		 * name constants declared below it because it refers to them through the class name and
		 * they are compile-time constants.
		 */
		public static final String[] SETTINGS_KEYS = {
				SettingsMail.MAIL_RECEIVE_NOTIFY_KEY,
				SettingsMail.MAIL_RECEIVE_RINGTONE_KEY,
				SettingsMail.MAIL_RECEIVE_ALERTS_VIBRATE_KEY,
				SettingsMail.MAIL_RECEIVE_LED_KEY,
				SettingsMail.MAIL_RECEIVE_SYNC_DATE_LIMITATION_KEY,
				SettingsMail.MAIL_RECEIVE_DOWNLOAD_SIZE_KEY,
				SettingsMail.MAIL_SEND_ALWAYS_BCC_MYSELF_KEY,
				SettingsMail.MAIL_ETC_ASK_DELETE_KEY,
				SettingsMail.MAIL_ETC_VIEW_SCALE_KEY,
				SettingsMail.MAIL_ETC_LOCAL_DELETE_KEY,
				SettingsMail.MAIL_ETC_LOCAL_MARK_READ_KEY,
				SettingsMail.MAIL_SEND_SIGNATURE_KEY,
				SettingsMail.MAIL_ETC_EXCLUDEATTACHMENTS_KEY,
				SettingsMail.MAIL_ETC_PASSWROD_ENCRYPTION_STORAGE,
				SettingsMail.MAIL_SORT_FLAG_SAVE };
		/**
		 * These string values are the names under which values are saved. Renaming one leaves
		 * previously stored values under the old name, where they are no longer read.
		 */
		public static final String MAIL_RECEIVE_NOTIFY_KEY = "account_notify";
		public static final String MAIL_RECEIVE_RINGTONE_KEY = "account_ringtone";
		public static final String MAIL_RECEIVE_ALERTS_VIBRATE_KEY = "account_vibrate";
		public static final String MAIL_RECEIVE_LED_KEY = "account_led";
		public static final String MAIL_RECEIVE_SYNC_DATE_LIMITATION_KEY = "date_limitation";
		public static final String MAIL_RECEIVE_DOWNLOAD_SIZE_KEY = "download_size";
		public static final String MAIL_SEND_ALWAYS_BCC_MYSELF_KEY = "always_bcc";
		public static final String MAIL_ETC_ASK_DELETE_KEY = "ask_delete";
		public static final String MAIL_ETC_VIEW_SCALE_KEY = "viewer_scale";
		public static final String MAIL_ETC_LOCAL_DELETE_KEY = "delete_sync_on_server";
		public static final String MAIL_ETC_LOCAL_MARK_READ_KEY = "read_sync_on_server";
		public static final String MAIL_SEND_SIGNATURE_KEY = "preference_signature_content";
		public static final String MAIL_ETC_EXCLUDEATTACHMENTS_KEY = "exclude_attachments";
		public static final String MAIL_ETC_PASSWROD_ENCRYPTION_STORAGE = "pref_password_encryption_storage";
		public static final String MAIL_SORT_FLAG_SAVE = "preference_mail_sort_flag_save";
	}

	public static class SettingsCalendar {
		public static final String SETTINGS_CATEGORY = "calendar_settings";
		/**
		 * Lists all eight calendar keys, in the order SettingsResetUtil removes them.
		 */
		public static final String[] SETTINGS_KEYS = {
				SettingsCalendar.CALENDAR_HIDE_DECLINED_KEY, SettingsCalendar.CALENDAR_SYNC_DATE_LIMITATION_KEY,
				SettingsCalendar.CALENDAR_VIEW_TIME_TYPE_KEY, SettingsCalendar.CALENDAR_START_DAY_KEY,
				SettingsCalendar.CALENDAR_ALERTS_TYPE_KEY, SettingsCalendar.CALENDAR_ALERTS_RINGTONE_KEY,
				SettingsCalendar.CALENDAR_ALERTS_VIBRATE_KEY, SettingsCalendar.CALENDAR_DEFAULT_REMINDER_KEY };
		public static final String CALENDAR_HIDE_DECLINED_KEY = "preferences_hide_declined";
		public static final String CALENDAR_SYNC_DATE_LIMITATION_KEY = "preferences_sync_limit";
		public static final String CALENDAR_VIEW_TIME_TYPE_KEY = "preferences_time_gap_type";
		public static final String CALENDAR_START_DAY_KEY = "preferences_start_day";
		public static final String CALENDAR_ALERTS_TYPE_KEY = "preferences_alerts_type";
		public static final String CALENDAR_ALERTS_RINGTONE_KEY = "preferences_alerts_ringtone";
		public static final String CALENDAR_ALERTS_VIBRATE_KEY = "preferences_alerts_vibrate";
		public static final String CALENDAR_DEFAULT_REMINDER_KEY = "preferences_default_reminder";
	}

	public static class SettingsContacts {
		public static final String SETTINGS_CATEGORY = "contacts_settings";
		public static final String[] SETTINGS_KEYS = {
				SettingsContacts.CONTACTS_DEFAULT_DISPLAY_KEY, SettingsContacts.CONTACTS_SORT_SAVE };
		public static final String CONTACTS_DEFAULT_DISPLAY_KEY = "file_as_key";
		public static final String CONTACTS_SORT_SAVE = "preference_contacts_sort_save";
	}
	
	public static class SettingsTasks {
		public static final String SETTINGS_CATEGORY = "tasks_settings";
		public static final String[] SETTINGS_KEYS = {
				SettingsTasks.TASKS_SORT_KEY, SettingsTasks.TASKS_ALERTS_TYPE_KEY, SettingsTasks.TASKS_ALERTS_RINGTONE_KEY, 
				SettingsTasks.TASKS_ALERTS_VIBRATE_KEY, SettingsTasks.TASK_FILTER_FLAG_SAVE };
		
		public static final String TASKS_SORT_KEY = "preference_tasks_sort";
		public static final String TASKS_ALERTS_TYPE_KEY = "tasks_preferences_alerts_type";
		public static final String TASKS_ALERTS_RINGTONE_KEY = "tasks_preferences_alerts_ringtone";
		public static final String TASKS_ALERTS_VIBRATE_KEY = "tasks_preferences_alerts_vibrate";
		public static final String TASK_FILTER_FLAG_SAVE = "preference_task_filter_flag_save";
	}
	
	public static class SettingsNotes {
		public static final String SETTINGS_CATEGORY = "notes_settings";
		public static final String[] SETTINGS_KEYS = {
				SettingsNotes.NOTES_SORT_BY_KEY, SettingsNotes.NOTE_FILTER_FLAG_SAVE };
		
		public static final String NOTES_SORT_BY_KEY = "preference_notes_sort";
		public static final String NOTE_FILTER_FLAG_SAVE = "preference_note_filter_flag_save";
	}

	public static class SettingsGeneral {
		public static final String SETTINGS_CATEGORY = "general_settings";
		public static final String[] SETTINGS_KEYS = {
				SettingsGeneral.GENERAL_CATEGORY_ENABLE_MAIL_KEY, SettingsGeneral.GENERAL_CATEGORY_ENABLE_CALENDAR_KEY, SettingsGeneral.GENERAL_CATEGORY_ENABLE_CONTACTS_KEY,
				SettingsGeneral.GENERAL_CATEGORY_ENABLE_TASKS_KEY, SettingsGeneral.GENERAL_CATEGORY_ENABLE_NOTES_KEY,
				SettingsGeneral.GENERAL_WEBVIEW_BG_COLOR_KEY, SettingsGeneral.GENERAL_WEBVIEW_TEXT_COLOR_KEY,
				SettingsGeneral.GENERAL_MAIL_FILTER_KEY, SettingsGeneral.GENERAL_TASK_FILTER_KEY };
		public static final String GENERAL_CATEGORY_ENABLE_MAIL_KEY = "pref_category_enable_mail";
		public static final String GENERAL_CATEGORY_ENABLE_CALENDAR_KEY = "pref_category_enable_calendar";
		public static final String GENERAL_CATEGORY_ENABLE_CONTACTS_KEY = "pref_category_enable_contacts";
		public static final String GENERAL_CATEGORY_ENABLE_TASKS_KEY = "pref_category_enable_tasks";
		public static final String GENERAL_CATEGORY_ENABLE_NOTES_KEY = "pref_category_enable_notes";
		public static final String GENERAL_WEBVIEW_BG_COLOR_KEY = "webview_background_color";
		public static final String GENERAL_WEBVIEW_TEXT_COLOR_KEY = "webview_text_color";
		public static final String GENERAL_MAIL_FILTER_KEY = "widget_mail_filter_option";
		public static final String GENERAL_TASK_FILTER_KEY = "widget_tasks_filter_option";
	}
	
	
	/**
	 * Besides its key strings, this group builds the default for custom_time_data: a JSON object
	 * keyed by weekday whose values are arrays of sync sections.
	 */
	public static class SettingsProfile {
		public static final String SETTINGS_CATEGORY = "profile_settings";
		
		/**
		 * Four of these key strings equal the matching ProfileTableColumns column names.
		 * CUSTOM_OTHER_MODE_KEY is the exception: its value differs from the column name
		 * custom_other_mode.
		 */
		public static final String SYNC_PROFILE_ID = "sync_profile_id";
		public static final String ENABLE_PROFILE_IN_ROAMING = "enable_profile_in_roaming";
		public static final String POLLING_INTERVAL = "polling_interval";
		public static final String CUSTOM_TIME_DATA_JSONSTRING = "custom_time_data";
		public static final String CUSTOM_OTHER_MODE_KEY = "PREF_CUSTOM_OTHER_MODE";
		
		/**
		 * Declared after the constants it lists, so simple names work here; SettingsResetUtil
		 * clears these five keys along with the other categories.
		 */
		public static final String[] SETTINGS_KEYS = {
				SYNC_PROFILE_ID, 
				ENABLE_PROFILE_IN_ROAMING, 
				POLLING_INTERVAL,
				CUSTOM_TIME_DATA_JSONSTRING,
				CUSTOM_OTHER_MODE_KEY
		};
		
		
		// Weekdays get a 9:00-17:00 (in minutes) direct push section, weekends none.
		public static String makeDefaultCustomTimeData(){
			// Builds the JSON in two passes over the seven WeekDayKey entries, whose indices match
			// WeekDayIdx (0 = Sunday through 6 = Saturday). A JSONException while putting an array
			// into outer, or while serialising, makes the method return the empty string instead
			// of partial JSON.
			JSONObject outer = new JSONObject();
			
			int i;
			
			// The first pass gives every weekday key an empty array; the second pass replaces each
			// of these entries.
			for (i=0; i<SettingsMetaDataValue.WeekDayKey.length; i++) {
				try {
					outer.put(SettingsMetaDataValue.WeekDayKey[i], new JSONArray());
				} catch (JSONException e) {
					e.printStackTrace();
					return "";
				}
			}
			
			
			JSONArray settingData = new JSONArray();
			
			for (i=0; i<SettingsMetaDataValue.WeekDayKey.length; i++) {
				// Creates a fresh section for each day. For Sunday and Saturday it stays empty, so
				// those days end up as [{}] rather than an empty array.
				JSONObject section = new JSONObject();
				switch (i) {
				case SettingsMetaDataValue.WeekDayIdx.SUNDAY:
				case SettingsMetaDataValue.WeekDayIdx.SATDAY:
					break;
				default:
					try {
						// Times are minutes from midnight: 9*60 = 540 and 17*60 = 1020, the same
						// unit as SettingsMetaDataValue._24_HOURS_TO_MINUTES. Monday (i = 1)
						// therefore gets [{"begin":540,"end":1020,"sync_method":1}].
						section.put("begin", 
								9*60);
						
						section.put("end", 
								17*60);
						
						section.put("sync_method", 
								SettingsMetaDataValue.SyncMethod.SYNC_DIRECT_PUSH);
					} catch (JSONException e) {
						// A failure here is only logged. The loop goes on and stores whatever part
						// of the section was already filled.
						e.printStackTrace();
					}
					break;
				}
				// Each day gets a new array, so no two weekday keys share one JSONArray instance.
				settingData = new JSONArray();
				settingData.put(section);
				
				try {
					outer.put(SettingsMetaDataValue.WeekDayKey[i], settingData);
					
				} catch (JSONException e) {
					e.printStackTrace();
					return "";
				}
			}

			try {
				// toString(1) indents each nested level by one space. This string becomes the
				// CUSTOM_TIME_DATA_JSONSTRING entry in sSettingsDefaultValue.
				return outer.toString(1);
			} catch (JSONException e) {
				e.printStackTrace();
				return "";
			}
		}
	}
	
	
	
}
