/*
 * Builds the tasks settings screen: a sort-order list plus alert type, vibrate and ringtone
 * preferences. It listens to the default shared preferences, so changing the sort refreshes its
 * summary and changing the alert type enables or disables the vibrate and ringtone entries.
 * onResume records the current sort value and onPause compares against it, broadcasting a widget
 * update action only when the sort changed during the visit. If no Exchange account exists on
 * resume, the screen hands over to the task list and closes.
 */
package com.rentebex.sonyericsson.mail.ui.tasks;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.SyncActivity;
import com.rentebex.sonyericsson.mail.ui.common.LockPreferenceActivity;

public class TasksSettingActivity extends LockPreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String TAG = TasksSettingActivity.class.getSimpleName();

    /**
     * Stored values of the alert-type list preference; only ALERT_TYPE_OFF is tested here, by
     * updateChildPreferences.
     */
    static final String ALERT_TYPE_ALERTS = "0";
    static final String ALERT_TYPE_STATUS_BAR = "1";
    static final String ALERT_TYPE_OFF = "2";

    static final String KEY_ALERTS_TYPE = "tasks_preferences_alerts_type";
    static final String KEY_ALERTS_VIBRATE = "tasks_preferences_alerts_vibrate";
    static final String KEY_ALERTS_RINGTONE = "tasks_preferences_alerts_ringtone";

    private static final int MENU_ITEM_GO_TO_RENTEBEX_SYNC = Menu.FIRST;

    private static final String[] mTasksFilterArray = new String[] {
        String.valueOf(0),
        String.valueOf(1),
        String.valueOf(2)};
    /**
     * Entry values for the sort list; each value is also the index into the task_sort string array
     * used for the summary, so the two must stay the same length and order.
     */
    private static final String[] mTasksSortArray = new String[] {
        String.valueOf(0),
        String.valueOf(1),
        String.valueOf(2)};
    private ListPreference mFilterPref, mSortPref;
    private ListPreference mAlertType;
    private CheckBoxPreference mVibrate;
    private RingtonePreference mRingtone;

    private String mFilter;
    /**
     * Sort value captured in onResume and compared in onPause to detect a change made while the
     * screen was visible.
     */
    private String mSort;
    private SharedPreferences mPrefs;
    private Resources mResources;


    @Override
    public void onPause() {
        super.onPause();

        // Example: the sort was "0" on resume and the user picked "2", so the strings differ and
        // the broadcast goes out; TextUtils.equals also treats two nulls as equal, so an unset
        // sort that stays unset sends nothing.
        String sort = mPrefs.getString("preference_tasks_sort", null);
        if (!TextUtils.equals(mSort, sort)) {
            Intent intent = new Intent();
            intent.setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
            sendBroadcast(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mSort = mPrefs.getString("preference_tasks_sort", null);
        // Without an account this screen has nothing to configure, so control passes to
        // TasksListActivity (with DON_MOVE_WIZARD set) and this activity finishes.
        if (!EasSettings.Accounts.exists(getContentResolver())) {
            Intent i = new Intent(this, TasksListActivity.class);
            i.putExtra("DON_MOVE_WIZARD", true);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.tasks_settings_without_filter);
        mSortPref = (ListPreference) findPreference("preference_tasks_sort");
        // Replaces the XML entry values so stored values are always "0".."2".
        mSortPref.setEntryValues(mTasksSortArray);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Registered here and unregistered in onDestroy; the listener keeps summaries and child
        // enablement in step with edits.
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        PreferenceScreen preferenceScreen = getPreferenceScreen();
        mAlertType = (ListPreference) preferenceScreen.findPreference(KEY_ALERTS_TYPE);
        mVibrate = (CheckBoxPreference) preferenceScreen.findPreference(KEY_ALERTS_VIBRATE);
        mRingtone = (RingtonePreference) preferenceScreen.findPreference(KEY_ALERTS_RINGTONE);

        mResources = getResources();

        // A first run has no stored sort, so "0" is written; without it Integer.valueOf below
        // would get null and throw.
        if (mSortPref.getValue() == null) {
            mSortPref.setValue(mTasksSortArray[0]);
        }
        // The stored value doubles as an array index, e.g. value "1" shows task_sort[1] as the
        // summary.
        mSortPref.setSummary(mResources.getStringArray(R.array.task_sort)[Integer.valueOf(mSortPref
            .getValue())]);
        // Applies the stored alert type once at start; later changes arrive through
        // onSharedPreferenceChanged.
        updateChildPreferences();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_GO_TO_RENTEBEX_SYNC, 0, R.string.menu_go_to_rentebex_sync).setIcon(
            R.drawable.ic_menu_gotosync);

        return super.onCreateOptionsMenu(menu);
    }

    /** {@inheritDoc} */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String currentSortKey = mSortPref.getKey();
        // The listener fires for every key in the shared file, so each key is matched before
        // acting.
        if (key.equals(currentSortKey)) {
            mSortPref.setSummary(mResources.getStringArray(R.array.task_sort)[Integer.valueOf(mSortPref
                .getValue())]);
        }
        if (key.equals(KEY_ALERTS_TYPE)) {
            updateChildPreferences();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPrefs != null) {
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_GO_TO_RENTEBEX_SYNC:
                Intent i = new Intent(this, SyncActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    // Vibrate and ringtone only apply while alerts are not switched off.
    private void updateChildPreferences() {
        if (mAlertType.getValue().equals(ALERT_TYPE_OFF)) {
            // Unchecking when alerts are off also clears the stored vibrate value, since a
            // CheckBoxPreference persists its state.
            mVibrate.setChecked(false);
            mVibrate.setEnabled(false);
            mRingtone.setEnabled(false);
        } else {
            mVibrate.setEnabled(true);
            mRingtone.setEnabled(true);
        }
    }
}
