/*
 * Shows and stores the account's receive options: new-mail notify, vibrate, LED and ringtone, an
 * always-fetch-HTML switch, how far back mail is synced and how much of each body is downloaded.
 * onCreate loads the account row and the XML screen, then each initialize method binds one
 * preference to its stored value. onResume then adds or removes the HTML switch according to the
 * protocol version. Notify, vibrate, LED, ringtone and HTML values are written back to the
 * accounts provider only in onPause, while date range and download size go to sync settings as
 * soon as they change. With no account, control passes to EasUtils.startSyncActivity and this
 * screen closes.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.view.KeyEvent;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.LockPreferenceActivity;
import com.rentebex.sonyericsson.mail.ui.treeview.SyncFolderTreeView;

import java.util.ArrayList;

import junit.framework.Assert;

public class ReceivingSettings extends LockPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @SuppressWarnings("hiding") public static final String TAG = ReceivingSettings.class.getSimpleName();

    public static final String PREF_DATE_LIMITATION = "date_limitation";

    public static final String PREF_DOWNLOAD_SIZE = "download_size";

    public static final String PREF_NOTIFY = "account_notify";

    public static final String PREF_VIBRATE = "account_vibrate";

    public static final String PREF_LED = "account_led";

    public static final String PREF_RINGTONE = "account_ringtone";

    public static final String PREF_FOLDER_RINGTONE = "folder_ringtone";

    public static final String PREF_ALWAYS_HTML_FETCH = "account_always_html_fetch";

    public static final String PREF_SYNC_OPTION = "sync_option";

    public static final String PREF_MESSAGE_EXPIRED_DATE = "message_expired_date";

    public static final int DEFAULT_MESSAGE_EXPIRED_DATE = 3;

    private static final String PREF_SYNC_FOLDERS = "sync_folders";

    /**
     * Filter codes the date-range list can hold, in display order; position i pairs with label i
     * of R.array.date_limitation_with_all. The trailing 0 is offered only when the age limit is 0.
     */
    private static final String[] data_limit_array = new String[] {
            String.valueOf(1), String.valueOf(2), String.valueOf(3), String.valueOf(4), String.valueOf(5), String.valueOf(0) };

    /**
     * Index into data_limit_array (code 2) used when a filter code is not found there.
     */
    private static final int DEFAULT_LIMITED_EMAIL_AGE_INDEX = 1;

    /**
     * Index returned by convertDownloadSizeToUi when a size code is not in the download size
     * array.
     */
    private static final int DEFAULT_DOWNLOAD_SIZE_INDEX = 4;

    private CheckBoxPreference mAccountNotify;

    private CheckBoxPreference mAccountLed;

    private CheckBoxPreference mAccountVibrate;

    private RingtonePreference mAccountRingtone;

    private CheckBoxPreference mAccountAwaysHtmlFetch;

    private ListPreference mDateLimitation;

    /**
     * Labels for the date-range summary, read from the same resource as the list entries, so an
     * index into data_limit_array selects its label.
     */
    private String[] mDateLimitArray;

    private ListPreference mDownloadSizePref;

    /**
     * Labels for the download size summary, indexed by a code's position in
     * Utils.getDownloadSizeArray().
     */
    private String[] mDownloadSizeArray;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!EasSettings.Accounts.exists(getContentResolver())) {
            // No account yet: hand over to the sync activity
            EasUtils.startSyncActivity(this);
            finish();
        } else {
            ContentValues accountInfo = EasSettings.Accounts.fetchInfo(getContentResolver(), new String[] { "notify_new_mail", "vibrate_new_mail",
                    "led_new_mail", "ringtone_uri", "always_get_email_with_html" });

            // Every getAs call below reads this row, so it must exist once exists() has passed.
            Assert.assertNotNull(accountInfo);

            // Must come before the initialize calls, which all look their preferences up by key.
            addPreferencesFromResource(R.xml.receiving_prefs);

            // A stored 1 means on; any other number means off.
            initializeNotifyPreference(accountInfo.getAsInteger("notify_new_mail") == 1);
            initializeVibratePreference(accountInfo.getAsInteger("vibrate_new_mail") == 1);
            initializeLedPreference(accountInfo.getAsInteger("led_new_mail") == 1);
            initializeRingtonePreference(accountInfo.getAsString("ringtone_uri"));
            // These two take no arguments because they read sync settings rather than the account
            // row.
            initializeDateLimitationPreference();
            initializeDownloadSizePreference();

            Preference syncFolders = findPreference(PREF_SYNC_FOLDERS);
            syncFolders.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(ReceivingSettings.this, SyncFolderTreeView.class);
                    // Limits the folder tree to folders whose kind is 1 or 2.
                    i.putExtra("FILTER_CLAUSE", "folder_kind=2 OR folder_kind=1");
                    startActivity(i);

                    return true;
                }
            });
        }
    }

    /**
     * Linear search for the decimal text of sizeType; the first matching position is returned. An
     * unknown code gives index 4 rather than a negative value, so callers can index label arrays
     * directly.
     */
    private int convertDownloadSizeToUi(String[] download_size_array, int sizeType) {
        String strSizeType = String.valueOf(sizeType);
        for (int i = 0; i < download_size_array.length; i++) {
            if (download_size_array[i].equals(strSizeType)) {
                return i;
            }
        }
        // returns default index in case of error
        return DEFAULT_DOWNLOAD_SIZE_INDEX;
    }

    /**
     * Same search over date codes: with data_limit_array, code 3 gives index 2, code 0 gives 5,
     * and an unknown code such as 9 gives the default 1.
     */
    private int convertEmailAgeToUi(String[] limit_size_array, int sizeType) {

        String strSizeType = String.valueOf(sizeType);
        for (int i = 0; i < limit_size_array.length; i++) {
            if (limit_size_array[i].equals(strSizeType)) {
                return i;
            }
        }
        // returns default index in case of error
        return DEFAULT_LIMITED_EMAIL_AGE_INDEX;
    }

    @Override
    protected void onResume() {
        super.onResume();

        Account account;
        // Stays null, and the HTML value stays 0, when reading the account fails; the finally
        // block then hides the HTML switch.
        EASVersion version = null;
        int alwaysGetEmailWithHtml = 0;

        try {
            account = Account.getDefault(this);
            version = account.getProtocolVersion();
            alwaysGetEmailWithHtml = account.getInt("always_get_email_with_html");
        } catch (Account.AccountNotReadyException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs even after a failure, so the HTML switch is either bound or removed on every
            // resume.
            PreferenceScreen root = getPreferenceScreen();

            // initializeAlwaysHtmlFetch
            if (version != null && version.compareTo(EASVersion.EAS_12_0) < 0) {
                initializeAlwaysHtmlFetchPreference(root, alwaysGetEmailWithHtml == 1);
            } else {
                /*
                 * always_get_email_with_html setting is only offered below EAS 12.0
                 */
                Preference pref = findPreference(PREF_ALWAYS_HTML_FETCH);
                if (pref != null && root != null) {
                    root.removePreference(pref);
                }
                // Clearing the field tells saveSettings not to write always_get_email_with_html.
                mAccountAwaysHtmlFetch = null;
            }
        }
    }

    private void initializeDownloadSizePreference() {

        // Stored size codes; the R.array.email_download_size labels must be in the same order.
        String[] download_size_array = Utils.getDownloadSizeArray();
        // Currently stored truncation code for folder kind 2.
        int downloadSizeType = EasSettings.SyncSettings.getTruncation(this, 2);
        // find ListPreference for the Download Size
        mDownloadSizePref = (ListPreference)findPreference(PREF_DOWNLOAD_SIZE);
        mDownloadSizeArray = getResources().getStringArray(R.array.email_download_size);

        String[] dateEntryArray = getResources().getStringArray(R.array.email_download_size);
        ArrayList<String> entryValues = new ArrayList<String>();
        ArrayList<String> entry = new ArrayList<String>();
        int maxBodyTruncationSizeKB = UiUtils.getMaxEmailBodyTextTruncationSize(this);

        // Values below -1 are raised to 0, while -1 itself passes unchanged to isAbleTruncateSize.
        if (maxBodyTruncationSizeKB < -1) {
            maxBodyTruncationSizeKB = 0;
        }

        // Adjust the selectable items depending on the current email text body truncation size.
        for (int i = 0; i < download_size_array.length; i++) {
            int truncationSize = Integer.valueOf(download_size_array[i]);

            if (Utils.isAbleTruncateSize(truncationSize, maxBodyTruncationSizeKB)) {
                // Each kept code is paired with the label at the same position in the full arrays.
                entry.add(dateEntryArray[i]);
                entryValues.add(download_size_array[i]);
            }
        }

        mDownloadSizePref.setEntries(entry.toArray(new String[0]));
        mDownloadSizePref.setEntryValues(entryValues.toArray(new String[0]));

        // Make sure that the current truncation size stored in DB is not bigger than max email body text truncation size.
        if (!Utils.isAbleTruncateSize(downloadSizeType, maxBodyTruncationSizeKB)) {
            // Walking from the end picks the last allowed code in array order. That code is stored
            // at once, so the sync setting matches what the list shows.
            for (int i = download_size_array.length - 1; i >= 0; i--) {
                if (Utils.isAbleTruncateSize(Integer.valueOf(download_size_array[i]), maxBodyTruncationSizeKB)) {
                    downloadSizeType = Integer.valueOf(download_size_array[i]);
                    EasSettings.SyncSettings.setTruncation(this, EasConstants.FolderKinds.MAIL, downloadSizeType);
                    break;
                }
            }
        }

        // Index in the full array, then clamped to the shown list. With 6 codes and 4 kept (len
        // 3), a code found at index 5 becomes 3; with none kept, len is -1 and the index becomes
        // 0.
        int selectIndex = convertDownloadSizeToUi(download_size_array, downloadSizeType);

        int len = mDownloadSizePref.getEntries().length - 1;
        if (selectIndex > len) {
            selectIndex = len;
        }
        if (len < 0) {
            selectIndex = 0;
        }

        mDownloadSizePref.setValueIndex(selectIndex);
        // setEmailDownloadSize writes only when the code differs from the stored one, so
        // re-showing the current code stores nothing.
        setEmailDownloadSize(download_size_array[selectIndex]);

        if (mDownloadSizeArray != null) {
            mDownloadSizePref.setSummary(mDownloadSizeArray[selectIndex]);
        }
        // Returning true lets the ListPreference keep the new value as its selection.
        mDownloadSizePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = newValue.toString();
                // save the new value
                setEmailDownloadSize(value);

                return true;
            }
        });

    }

    @Override
    protected void onPause() {
        // Pausing is the only point where the notify, vibrate, LED, ringtone and HTML choices
        // reach the account row.
        saveSettings();
        super.onPause();
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Writes the current state of the preferences to the account settings.
     */
    private void saveSettings() {
        // EAS-version independent settings.
        ContentValues values = new ContentValues();
        // Booleans are put as-is, while the HTML flag below is put as 1 or 0.
        values.put("notify_new_mail", mAccountNotify.isChecked());
        values.put("vibrate_new_mail", mAccountVibrate.isChecked());
        values.put("led_new_mail", mAccountLed.isChecked());
        // Read from shared preferences under the ringtone key, where the RingtonePreference keeps
        // the user's pick and initializeRingtonePreference seeded the account value; null if
        // nothing is stored.
        values.put("ringtone_uri", mAccountRingtone.getPreferenceManager().getSharedPreferences().getString(PREF_RINGTONE, null));

        // Only present below EAS 12.0
        if (mAccountAwaysHtmlFetch != null) {
            values.put("always_get_email_with_html", mAccountAwaysHtmlFetch.isChecked() ? 1 : 0);
        }

        // No selection is passed; which rows change is left to the accounts provider for this URI.
        getContentResolver().update(EasSettings.Accounts.CONTENT_URI, values, null, null);
    }

    private void initializeNotifyPreference(boolean notifyNewMail) {
        mAccountNotify = (CheckBoxPreference)findPreference(PREF_NOTIFY);

        try {
            mAccountNotify.setChecked(notifyNewMail);
        } catch (Exception e) {
            // Notify falls back to checked on failure, whereas vibrate and LED fall back to
            // unchecked.
            mAccountNotify.setChecked(true);
            e.printStackTrace();
        }
    }

    private void initializeAlwaysHtmlFetchPreference(PreferenceScreen root, boolean alwaysHtmlFetch) {
        mAccountAwaysHtmlFetch = (CheckBoxPreference)findPreference(PREF_ALWAYS_HTML_FETCH);

        // Null when an earlier onResume removed the switch or the XML lacks it. It is then rebuilt
        // with the same key, at order 4 among the screen's preferences.
        if (mAccountAwaysHtmlFetch == null) {
            mAccountAwaysHtmlFetch = new CheckBoxPreference(this);
            mAccountAwaysHtmlFetch.setTitle(R.string.always_html_fetch);
            mAccountAwaysHtmlFetch.setSummary(R.string.always_html_fetch_summary);
            mAccountAwaysHtmlFetch.setKey(PREF_ALWAYS_HTML_FETCH);
            mAccountAwaysHtmlFetch.setDefaultValue(true);
            mAccountAwaysHtmlFetch.setOrder(4);
            root.addPreference(mAccountAwaysHtmlFetch);
        }

        try {
            mAccountAwaysHtmlFetch.setChecked(alwaysHtmlFetch);
        } catch (Exception e) {
            mAccountAwaysHtmlFetch.setChecked(false);
            e.printStackTrace();
        }
    }

    private void initializeRingtonePreference(String ringtoneUri) {
        mAccountRingtone = (RingtonePreference)findPreference(PREF_RINGTONE);
        SharedPreferences editor = mAccountRingtone.getPreferenceManager().getSharedPreferences();
        editor.getString(PREF_RINGTONE, "content://settings/system/notification_sound");

        try {
            // Writing the account's URI under the ringtone key makes the picker open on the
            // account's current tone. It also gives saveSettings a value to write back if the user
            // changes nothing; commit writes synchronously.
            editor.edit().putString(PREF_RINGTONE, ringtoneUri).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initializeVibratePreference(boolean vibrateNewMail) {
        mAccountVibrate = (CheckBoxPreference)findPreference(PREF_VIBRATE);

        try {
            mAccountVibrate.setChecked(vibrateNewMail);
        } catch (Exception e) {
            mAccountVibrate.setChecked(false);
            e.printStackTrace();
        }
    }

    private void initializeLedPreference(boolean ledNewMail) {
        mAccountLed = (CheckBoxPreference)findPreference(PREF_LED);

        try {
            mAccountLed.setChecked(ledNewMail);
        } catch (Exception e) {
            mAccountLed.setChecked(false);
            e.printStackTrace();
        }
    }

    private void initializeDateLimitationPreference() {
        // Filter code for folder kind 2; if the row is missing, nothing is bound and
        // mDateLimitation stays null.
        ContentValues folderKindInfo = EasSettings.SyncSettings.fetchInfo(getContentResolver(), new String[] { "filter" },
                2);

        if (folderKindInfo != null) {
            int filterType = folderKindInfo.getAsInteger("filter");
            // find ListPreference for the Date Limitation
            mDateLimitation = (ListPreference)findPreference(PREF_DATE_LIMITATION);

            mDateLimitArray = getResources().getStringArray(R.array.date_limitation_with_all);

            String[] dateEntryArray = getResources().getStringArray(R.array.date_limitation_with_all);
            ArrayList<String> entryValues = new ArrayList<String>();
            ArrayList<String> entry = new ArrayList<String>();
            // Upper limit on the selectable date code; 0 means no limit.
            int emailAgeFilterValue = UiUtils.getEmailAgeFilterValue(this);

            // Build the ListPreference Entry List
            for (int i = 0; i < data_limit_array.length; i++) {
                int dataLimitArray = Integer.valueOf(data_limit_array[i]);
                // With a limit of 0 all six codes are shown; with a limit of 3 only 1, 2 and 3 are
                // shown and 0 is dropped.
                if (emailAgeFilterValue == 0 || (dataLimitArray <= emailAgeFilterValue && dataLimitArray != 0)) {
                    entry.add(dateEntryArray[i]);
                    entryValues.add(data_limit_array[i]);
                }
            }

            // set valid filter value.
            if (!Utils.isAbleEmailAge(filterType, emailAgeFilterValue)) {
                // Scanning from the end takes the last code in array order that isAbleEmailAge
                // allows; setDateLimitation below stores it.
                for (int i = data_limit_array.length - 1; i >= 0; i--) {
                    if (Utils.isAbleEmailAge(Integer.valueOf(data_limit_array[i]), emailAgeFilterValue)) {
                        filterType = Integer.valueOf(data_limit_array[i]);
                        break;
                    }
                }
            }

            mDateLimitation.setEntries(entry.toArray(new String[0]));
            mDateLimitation.setEntryValues(entryValues.toArray(new String[0]));

            // The index is taken in data_limit_array and used directly for both setValueIndex and
            // the summary label.
            int selectIndex = convertEmailAgeToUi(data_limit_array, filterType);

            mDateLimitation.setValueIndex(selectIndex);
            // Writes the code and raises the sync flag only if it differs from the stored filter.
            setDateLimitation(data_limit_array[selectIndex]);

            if (mDateLimitArray != null) {
                mDateLimitation.setSummary(mDateLimitArray[selectIndex]);
            }
            mDateLimitation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    String value = newValue.toString();
                    // save the new value
                    setDateLimitation(value);

                    return true;
                }
            });
        }
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    private void selectSearchMethod() {
        // Opens the mail search screen by action name, with NEW_TASK and RESET_TASK_IF_NEEDED
        // flags.
        Intent actionIntent = new Intent();
        actionIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_SEARCH_MAIL_UI");
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(actionIntent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Stores the selected download size and updates the summary.
     * 
     * @param valueToSet Value to set
     */
    private void setEmailDownloadSize(String valueToSet) {
        // Compared with the stored code so that setTruncation runs only on a real change.
        int downloadSizeType = EasSettings.SyncSettings.getTruncation(this, 2);
        int nEngineValue = Integer.valueOf(valueToSet);
        if (nEngineValue != downloadSizeType) {
            EasSettings.SyncSettings.setTruncation(this, EasConstants.FolderKinds.MAIL, nEngineValue);
        }

        String[] download_size_array = Utils.getDownloadSizeArray();
        // The summary label is looked up by the code's position in the full array; an unknown code
        // shows the label at index 4.
        int engineIdxValue = convertDownloadSizeToUi(download_size_array, nEngineValue);

        // Set new mail limitation measure
        mDownloadSizePref.setSummary(mDownloadSizeArray[engineIdxValue]);
    }

    /**
     * Stores the selected date limitation, flags a needed sync when it changed and updates the summary.
     * 
     * @param valueToSet Value to set
     */
    private void setDateLimitation(String valueToSet) {
        // Re-reads the stored filter on every call. If the row is missing, nothing is written and
        // the summary is left unchanged.
        ContentValues folderKindInfo = EasSettings.SyncSettings.fetchInfo(getContentResolver(), new String[] { "filter" },
                2);

        if (folderKindInfo != null) {
            int filter_type = folderKindInfo.getAsInteger("filter");

            // Comparing an Integer with an int unboxes it, so this is a numeric comparison.
            if (Integer.valueOf(valueToSet) != filter_type) {
                EasSettings.SyncSettings.setFilter(this, EasConstants.FolderKinds.MAIL, Integer.valueOf(valueToSet));

                // Sets is_sync_need to true in the private preferences file of the same name;
                // nothing in this class clears it.
                SharedPreferences settings = getSharedPreferences("is_sync_need", 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("is_sync_need", true);
                editor.commit();

            }
            // Label index comes from convertEmailAgeToUi, so an unknown code shows the label for
            // index 1.
            int engineIdxValue = convertEmailAgeToUi(data_limit_array, Integer.valueOf(valueToSet));

            // Set new mail limitation measure
            mDateLimitation.setSummary(mDateLimitArray[engineIdxValue]);
        }

    }

}
