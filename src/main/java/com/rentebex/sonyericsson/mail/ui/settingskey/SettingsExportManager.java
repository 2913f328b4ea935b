/*
 * Turns the app's settings into one JSON document, writes it to a file through SettingsFileManager
 * and returns the same text. exportSettingsValuesPreferenceToJson first seeds each category key
 * with an empty-string placeholder. It then fills those keys in a fixed order. Mail, calendar,
 * contacts, tasks, notes and general values come from one shared-preferences file, with defaults
 * from SettingsKeyReference. Profile values come from the content provider, account and default
 * preferences. The mail signature is added last, into the mail object.
 */
package com.rentebex.sonyericsson.mail.ui.settingskey;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle Settings values export manager : Preference to Json String
 */
    public class SettingsExportManager {

        public static final String TAG = SettingsExportManager.class.getSimpleName();
        /**
         * Return codes of the per-category fillers; getJsonStringFromPreference does not check
         * them, so a filler that fails leaves its category holding the empty-string placeholder.
         */
        public static final int SUCCESS = 1;
        public static final int FAILED = -1;
        /** get values of setting value preference + content in database */
        public String exportSettingsValuesPreferenceToJson(Context context) throws JSONException {
            JSONObject jObject = new JSONObject();
            jObject = makeMainCategory(jObject);
            jObject = getJsonStringFromPreference(context, jObject);
            // The object is serialized with a one-space indent, once for the check, once for the
            // file and once for the return value; the boolean from saveFile is not used, so the
            // caller gets the JSON even when the write failed.
            if (!TextUtils.isEmpty(jObject.toString(1))) {
                SettingsFileManager.saveFile(context, jObject.toString(1));
            }
            return  jObject.toString(1);
        }

        /** make settings type */
        public JSONObject makeMainCategory(JSONObject jObject) throws JSONException {

            // Placeholders make every category key present before filling; each filler later
            // replaces its key with a JSONObject, so an export keeps all seven keys even if a
            // filler returns FAILED.
            jObject.put("mail_settings", "");
            jObject.put("calendar_settings", "");
            jObject.put("contacts_settings", "");
            jObject.put("tasks_settings", "");
            jObject.put("notes_settings", "");
            jObject.put("general_settings", "");
            jObject.put("profile_settings", "");
            return jObject;
        }
        /** Mail preference */
        private int getMailJsonStringFromPreference(SettingsPreferenceUtils sp, JSONObject jObject) {
            try {

                // Writes a JSONObject under "mail_settings"; the signature step depends on this
                // having happened first.
                makeJsonStringFromPreference(sp, jObject, "mail_settings", SettingsKeyReference.SettingsMail.SETTINGS_KEYS);

            } catch (JSONException e) {
                e.printStackTrace(); return FAILED;
            }
            return SUCCESS;
        }
        private int getMailJsonStringFormPreferenceForSignature(Context c, JSONObject jObject) {

            JSONObject mailSettingsJsonObject = null;
            try {
                // This needs "mail_settings" to be an object already; the empty-string placeholder
                // from makeMainCategory would make getJSONObject throw, which is why
                // getJsonStringFromPreference runs this step after the mail filler.
                mailSettingsJsonObject = jObject.getJSONObject("mail_settings");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            // The signature lives in its own preferences file opened with mode 0 (private), not
            // the one SettingsPreferenceUtils reads; if it is absent the value is null, and
            // Android's JSONObject.put with null removes the key, so no signature entry is
            // written.
            SharedPreferences prefs = c.getSharedPreferences("preference_signature", 0);
            String signatureData = prefs.getString("preference_signature_content", null);
            try {
                mailSettingsJsonObject.put("preference_signature_content", signatureData);
            } catch (JSONException e) {
                e.printStackTrace();
                return FAILED;
            }
            return SUCCESS;
        }



        /** Calendar preference */
        private int getCalendarJsonStringFromPreference(SettingsPreferenceUtils sp, JSONObject jObject) {
            try {
                makeJsonStringFromPreference(sp, jObject, "calendar_settings", SettingsKeyReference.SettingsCalendar.SETTINGS_KEYS);

            } catch (JSONException e) {
                e.printStackTrace(); return FAILED;
            }
            return SUCCESS;
        }

        /** Contacts preference */
        private int getContactsJsonStringFromPreference(SettingsPreferenceUtils sp, JSONObject jObject) {
            try {
                makeJsonStringFromPreference(sp, jObject, "contacts_settings", SettingsKeyReference.SettingsContacts.SETTINGS_KEYS);

            } catch (JSONException e) {
                e.printStackTrace();  return FAILED;
            }
            return SUCCESS;
        }

        /** Tasks preference */
        private int getTasksJsonStringFromPreference(SettingsPreferenceUtils sp, JSONObject jObject) {
            try {

                makeJsonStringFromPreference(sp, jObject, "tasks_settings", SettingsKeyReference.SettingsTasks.SETTINGS_KEYS);

            } catch (JSONException e) {
                e.printStackTrace(); return FAILED;
            }

            return SUCCESS;
        }

        /** Notes preference */
        private int getNotesJsonStringFromPreference(SettingsPreferenceUtils sp, JSONObject jObject) {
            try {

                makeJsonStringFromPreference(sp, jObject, "notes_settings", SettingsKeyReference.SettingsNotes.SETTINGS_KEYS);

            } catch (JSONException e) {
                e.printStackTrace(); return FAILED;
            }

            return SUCCESS;
        }

        /** General preference */
        private int getGeneralJsonStringFromPreference(SettingsPreferenceUtils sp, JSONObject jObject) {
            try {

                makeJsonStringFromPreference(sp, jObject, "general_settings", SettingsKeyReference.SettingsGeneral.SETTINGS_KEYS);
            } catch (JSONException e) {
                e.printStackTrace(); return FAILED;
            }

            return SUCCESS;
        }
        /** Profile preference */
        private int getProfileJsonStringFromDB(Context c, JSONObject jObject) {
            JSONObject profileJsonObject = new JSONObject();
            // Unlike the other categories, these values come from the content provider, the
            // default account and default preferences rather than from the shared settings file.
            int syncProfileId = UiUtils.getSyncProfileId(c.getContentResolver(), 1);
            int enableInRoaming = isEnableInRoamingMode(c)?1:0;
            // The fallback polling interval is taken from the default-value table and cast to
            // Integer, so that table entry must hold an Integer.
            int pollingInterval = UiUtils.getPollingInterval(c.getContentResolver(), (Integer)SettingsKeyReference.sSettingsDefaultValue.get("polling_interval"));
            ArrayList<ArrayList<ContentValues>> customTimeDatas = getSyncTimeProfileData(c);
            String custom_time_data = "";
            try {
                // The custom schedule is stored as a JSON text string inside profile_settings, not
                // as a nested object; if building it fails, the default string from the table is
                // used instead.
                custom_time_data = makeContentsValuesArrayListToJsonString(customTimeDatas);
            } catch (JSONException e1) {
                e1.printStackTrace();
                custom_time_data = (String) SettingsKeyReference.sSettingsDefaultValue.get("custom_time_data");
            }
            int prefCustomOtherMode =getPrefCustomOtherMode(c);
            try {
                profileJsonObject.put("sync_profile_id", syncProfileId);
                profileJsonObject.put("enable_profile_in_roaming",enableInRoaming);
                profileJsonObject.put("polling_interval", pollingInterval);
                profileJsonObject.put("custom_time_data", custom_time_data);
                profileJsonObject.put("PREF_CUSTOM_OTHER_MODE", prefCustomOtherMode);
            } catch (JSONException e) {
                e.printStackTrace();
                return FAILED;
            }
            try {
                // Replaces the "profile_settings" placeholder only when all five fields were put;
                // an earlier failure leaves the empty string.
                jObject.put("profile_settings", profileJsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
                return FAILED;
            }
            return SUCCESS;
        }
        private int getPrefCustomOtherMode(Context c) {
           // Reads the default shared preferences, not the settings file used for the other
           // categories, and gives 0 when the key was never set.
           SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
            return prefs.getInt("PREF_CUSTOM_OTHER_MODE", 0);
        }


        private String makeContentsValuesArrayListToJsonString(ArrayList<ArrayList<ContentValues>> customTimeDatas) throws JSONException {

            String resultStringData;

            if (customTimeDatas == null) {
                resultStringData = (String) SettingsKeyReference.sSettingsDefaultValue.get("custom_time_data");
            }else{
                JSONObject syncProfileCustomTimeJsonObject = new JSONObject();
                // Loops over the number of entries in WeekDayIdx and indexes customTimeDatas by
                // that count, so the caller's list must have at least that many day lists;
                // getSyncTimeProfileData supplies seven.
                for (int dayIndex = 0; dayIndex < SettingsMetaDataValue.WeekDayIdx.size(); dayIndex++) {
                    ArrayList<ContentValues> syncTimeList = customTimeDatas.get(dayIndex);
                    JSONArray weekSyncsJsonArray = new JSONArray();
                    for (ContentValues contentValue : syncTimeList) {
                        // Only begin, end and sync_method are exported; the sync_day_id that
                        // getSyncTimeProfileData also stores is dropped. For example, a row with
                        // begin 10, end 20 and sync_method 1 becomes
                        // {"begin":10,"end":20,"sync_method":1} in that day's array.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("begin", contentValue.get("begin"));
                        jsonObject.put("end", contentValue.get("end"));
                        jsonObject.put("sync_method", contentValue.get("sync_method"));
                        weekSyncsJsonArray.put(jsonObject);
                    }
                    syncProfileCustomTimeJsonObject.put(SettingsMetaDataValue.WeekDayKey[dayIndex], weekSyncsJsonArray);
                }
                resultStringData = syncProfileCustomTimeJsonObject.toString(1);
            }
            return resultStringData;
        }

        private ArrayList<ArrayList<ContentValues>> getSyncTimeProfileData(Context c) {
            // Fetches only rows that match this fixed profile id and sync method, ordered by
            // sync_day_id; a null cursor leaves seven empty day lists.
            Cursor cursor = c.getContentResolver().query(EasSettings.SyncView.CONTENT_URI, null, "sync_profile_id = 4 and sync_method=1",null, "sync_day_id ASC");

            ArrayList<ArrayList<ContentValues>> dayValues = new ArrayList<ArrayList<ContentValues>>();
            // Seven lists are created up front so each row can be dropped into the slot of its
            // weekday without checking for existence.
            for(int i = 0; i < 7; i++) {
                dayValues.add(new ArrayList<ContentValues>());
            }
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            ContentValues values = new ContentValues();
                            int c1 = cursor.getInt(cursor
                                    .getColumnIndexOrThrow("weekday_index"));
                            values.put("sync_day_id",
                                    cursor.getInt(cursor
                                            .getColumnIndexOrThrow("sync_day_id")));
                            values.put("begin", cursor.getInt(cursor
                                    .getColumnIndexOrThrow("begin")));
                            values.put("end", cursor.getInt(cursor
                                    .getColumnIndexOrThrow("end")));
                            values.put("sync_method", cursor.getInt(cursor
                                    .getColumnIndexOrThrow("sync_method")));

                            // weekday_index is 1-based: 1 goes to slot 0 and 7 to slot 6. A value
                            // outside 1..7 throws IndexOutOfBoundsException, and the finally block
                            // still closes the cursor.
                            ArrayList<ContentValues> sortList = dayValues.get(c1 - 1);
                            sortList.add(values);
                        } while (cursor.moveToNext());
                    }
                } finally {
                    cursor.close();
                }
            }

            // After grouping, each day's entries are put in ascending order of begin, replacing
            // the query's sync_day_id order.
            for(int i = 0; i < 7; i++) {
                ArrayList<ContentValues> sortList = dayValues.get(i);
                syncProfileValuesSort(sortList);
            }

            return dayValues;
        }

        /**
         * Orders rows by their "begin" integer, ascending; for example, begins of 30 and 10
         * compare as 1, so 10 is placed first.
         */
        final class Comparer implements Comparator<ContentValues>{
            @Override
            public int compare(ContentValues v1, ContentValues v2){
                return (v1.getAsInteger("begin") > v2.getAsInteger("begin") ? 1
                        : ( v1.getAsInteger("begin") < v2.getAsInteger("begin") ? -1 : 0 ));
            }

        }

        private void syncProfileValuesSort(ArrayList<ContentValues> sortList){
            Comparer comDate = new Comparer();
            // Collections.sort is stable, so rows with equal begin values keep the sync_day_id
            // order from the query.
            Collections.sort(sortList, comDate);
        }

        /** put the values of the given keys into the category object, falling back to defaults */
        private void makeJsonStringFromPreference(SettingsPreferenceUtils sp,JSONObject mainJsonObject, String settingCategory, String[] settingsKeys) throws JSONException {
            // Builds a fresh object for the category and puts it under settingCategory only after
            // every key was handled, so a JSONException leaves the old placeholder in place.
            JSONObject preferenceJsonObject = new JSONObject();
            for (String key : settingsKeys ) {
                // A null from getObject means the user never set the key.
                Object value = sp.getObject(key, null);
                if (value != null) { // user sets
                    preferenceJsonObject.put(key, value);
                } else { // empty
                    // When the default table has no entry either, put with null removes the key,
                    // so that setting is left out of the export.
                    value = SettingsKeyReference.sSettingsDefaultValue.get(key); // set default value
                    preferenceJsonObject.put(key, value);
                }
            }
            mainJsonObject.put(settingCategory, preferenceJsonObject);
        }

        /** fill all settings categories from preferences and database */
        private JSONObject getJsonStringFromPreference(Context c, JSONObject jObject) {
            Context context = c;
            // One SettingsPreferenceUtils over the settings preferences file is shared by all six
            // category fillers below.
            SharedPreferences sharedPre = context.getSharedPreferences(SettingsPreferenceUtils.getDefaultSharedPreferencesName(c), SettingsPreferenceUtils.getDefaultSharedPreferencesMode());
            SettingsPreferenceUtils sp = new SettingsPreferenceUtils(sharedPre);
            // The order matters only at the end: the signature step must follow the mail filler,
            // because it writes into the mail object that filler creates.
            getMailJsonStringFromPreference(sp, jObject);
            getCalendarJsonStringFromPreference(sp, jObject);
            getContactsJsonStringFromPreference(sp, jObject);
            getTasksJsonStringFromPreference(sp, jObject);
            getNotesJsonStringFromPreference(sp, jObject);
            getGeneralJsonStringFromPreference(sp, jObject);
            getProfileJsonStringFromDB(c,jObject);
            getMailJsonStringFormPreferenceForSignature(c, jObject);
            return jObject;
        }


        /**
         * A non-zero "enable_profile_in_roaming" on the default account counts as enabled; if the
         * account is not ready the answer is false, so the profile export then records 0.
         */
        public static boolean isEnableInRoamingMode(Context context) {
            try {
                Account account = Account.getDefault(context);
                return account.getInt("enable_profile_in_roaming") == 0 ? false
                        : true;
            } catch (Account.AccountNotReadyException ex) {
                return false;
            }
        }

}
