/*
 * Lets the user choose how the mail account syncs (manual, direct push, always polling, or a
 * custom weekly schedule) and writes that choice back through the account settings provider.
 * onCreate loads the stored profile, polling interval and custom-mode preference into three
 * spinners. It also loads the custom schedule (sync_profile_id 4) into mSyncProfileValues, one
 * list of time ranges per weekday, which is drawn as hour bars on seven day rows. Tapping a day
 * opens a dialog whose ViewAdapter edits that day's ranges; cancelling the dialog folds the edits
 * back into mSyncProfileValues and repaints that day. Save rewrites the account row and the whole
 * custom schedule, then starts the sync-engine restart service, and the activity finishes on Save,
 * on Cancel or on any pause.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * One onClick serves Save, Cancel, every day button and title, and the dialog's add button,
 * switching on the view id.
 */
public class GeneralSettings extends LockActivity implements View.OnClickListener {
    /**
     * Positions in the profile spinner, in the order createProfileArrayList adds its titles;
     * getSelectProfileId maps position p to profile id p + 1.
     */
    private static final int MANUAL_PROFILE_INDEX = 0;
    private static final int DIRECT_PUSH_PROFILE_INDEX = 1;
    private static final int POLLING_ALWAYS_PROFILE_INDEX = 2;
    private static final int DIRECT_9_TO_5_PROFILE_INDEX = 3;

    /**
     * Positions in the polling-interval spinner; getPollingInterval and pollingIntervalInit
     * convert between these positions and seconds, so they have to follow the order of the
     * R.array.polling_interval entries.
     */
    private static final int INDEX_5_MINUTES = 0;
    private static final int INDEX_15_MINUTES = 1;
    private static final int INDEX_30_MINUTES = 2;
    private static final int INDEX_1_HOUR = 3;
    private static final int INDEX_3_HOURS = 4;
    private static final int INDEX_6_HOURS = 5;
    private static final int INDEX_12_HOURS = 6;
    private static final int INDEX_1_DAY = 7;
    private static final int INDEX_MANUAL_MODE = 0;
    private static final int INDEX_POLLING_MODE = 1;

    /**
     * Polling intervals in seconds (300 = 5 × 60); this is the unit written to the
     * polling_interval column and compared against in pollingIntervalInit.
     */
    private static final int VALUE_OF_5_MINUTES = 300;
    private static final int VALUE_OF_15_MINUTES = 900;
    private static final int VALUE_OF_30_MINUTES = 1800;
    private static final int VALUE_OF_1_HOUR = 3600;
    private static final int VALUE_OF_3_HOURS = 10800;
    private static final int VALUE_OF_6_HOURS = 21600;
    private static final int VALUE_OF_12_HOURS = 43200;
    private static final int VALUE_OF_1_DAY = 86400;

    public static final String TAG = GeneralSettings.class.getSimpleName();
    /**
     * Only _id is read from these columns, by getProfilesRidbyPos.
     */
    private static final String[] PROFILE_PROJECTION = {
            "_id",
            "display_name",
            "description",
    };

    private Spinner mProfileSpinner;
    private ArrayAdapter<String> mProfileAdapter;
    private Cursor mProfileCursor;

    private Spinner mCustomOtherModeSpinner;
    private Spinner mPollingSpinner;

    private Button mSaveBtn;
    private Button mCancelBtn;

    private CheckBox mRoamingCheckbox;
    /**
     * The fields from here to mSyncTimeProfileDialog belong to the open day dialog:
     * createSyncTimeDialogView and onClick set them, and destroySyncTimeDialogView nulls them.
     */
    private TextView mSyncProfileElementsEmptyView = null;
    private ViewGroup mSyncTimeSettingDialogView = null;
    private ListView mSyncProfileElementsList = null;
    private TextView mSyncProfileSubject = null;
    private LinearLayout mSyncProfile = null;
    private LinearLayout mPushPollingInfomation = null;
    /**
     * Seven day rows indexed by calendar day - 1; calendar day 1 is the day
     * DateUtils.getDayOfWeekString labels Sunday.
     */
    private View[] mDayButtons = null;
    private AlertDialog mSyncTimeProfileDialog = null;
    /**
     * In-memory custom schedule: seven lists (index = calendar day - 1), each of ContentValues
     * with begin and end in minutes of the day (0 to 1440), sync_method and sync_day_id. Dialog
     * edits land here first, and only saveAllSyncTimeProfiles writes them to the provider.
     */
    private ArrayList<ArrayList<ContentValues>> mSyncProfileValues = null;
    /**
     * Calendar day (1 to 7) of the open dialog, which the dialog's cancel listener uses to pick
     * the list to update.
     */
    int mCurrentSyncProfileSetCalendarDay = 0;
    ArrayList<ViewEntry> mSyncProfileEntries = null;
    ArrayList<ViewEntry> mSyncProfileRemovedEntries = new ArrayList<ViewEntry>();
    /**
     * Entries removed in the open dialog; they leave the day's list only when
     * saveSyncTimeProfileData commits the dialog.
     */
    ArrayList<ViewEntry> mSyncProfileTempRemovedEntries = null;
    ViewAdapter mSyncProfileElementAdapter = null; // New a instance from wapper view.
    /**
     * Stores the custom profile's other-mode spinner position (0 manual, 1 polling) in default
     * shared preferences; it is read back with a default of 0.
     */
    public static final String PREF_CUSTOM_OTHER_MODE = "PREF_CUSTOM_OTHER_MODE";
    /**
     * Set to true in default shared preferences whenever Save changes the selected profile;
     * nothing here clears it.
     */
    public static final String PREF_IS_CHANGED_PROFILE = "PREF_IS_CHANGED_PROFILE";

    /**
     * Titles in spinner order, which has to stay in step with the *_PROFILE_INDEX constants and
     * getSelectProfileId.
     */
    private ArrayList<String> createProfileArrayList() {
        ArrayList<String> profileArray = new ArrayList<String>();
        profileArray.add(getString(R.string.sync_time_title_manual));
        profileArray.add(getString(R.string.sync_time_title_direct_push));
        profileArray.add(getString(R.string.sync_time_title_polling));
        profileArray.add(getString(R.string.sync_time_title_custom));
        return profileArray;
    }

    @Override
    protected void onPause() {
        // Cancelling rather than dismissing runs the dialog's cancel listener, which closes any
        // time picker and releases the dialog fields. Because every pause finishes the activity,
        // the screen never resumes, and anything not written with Save is dropped.
        if (mSyncTimeProfileDialog != null) {
            mSyncTimeProfileDialog.cancel();
        }
        super.onPause();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.general_settings);
        // managedQuery leaves closing the cursor to the activity. Ordering by _id ASC makes row n
        // the nth profile, which getProfilesRidbyPos relies on.
        mProfileCursor = managedQuery(EasSettings.SyncProfiles.CONTENT_URI,
                PROFILE_PROJECTION, null, null,
                "_id ASC");
        // ////////////Sync Profile Begin//////////////////
        mProfileSpinner = (Spinner) this.findViewById(R.id.profile_spinner);
        mProfileAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,
                createProfileArrayList());
        mProfileAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mProfileSpinner.setAdapter(mProfileAdapter);
        // This must run after setAdapter so that the stored profile can be selected, and before
        // customOtherModeInit, which reads the selection it sets.
        profileSelectInit();

        mCustomOtherModeSpinner = (Spinner) this.findViewById(R.id.manual_polling_spinner);
        ArrayAdapter<CharSequence> other_mode_adapter = ArrayAdapter.createFromResource(
                this, R.array.custom_other_mode, android.R.layout.simple_spinner_item);
        other_mode_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCustomOtherModeSpinner.setAdapter(other_mode_adapter);
        mPollingSpinner = (Spinner) this.findViewById(R.id.interval_spinner);
        ArrayAdapter<CharSequence> interval_adapter = ArrayAdapter.createFromResource(
                this, R.array.polling_interval, android.R.layout.simple_spinner_item);
        interval_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mPollingSpinner.setAdapter(interval_adapter);
        // Both spinners need their adapters before these calls restore the stored selections.
        customOtherModeInit();
        pollingIntervalInit();

        // Loads mSyncProfileValues and wires the day rows. The profile listener's custom case
        // draws from them, so this has to finish before that listener can fire.
        createSyncTimeProfile();

        // //////////////Sync Profile End ////////////////////////
        mProfileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                    int position, long id) {
                // Android also calls this for the initial selection once the spinner is laid out,
                // which sets the first visibility state and shows the description toast on
                // opening.
                changeDescription();
                setRoamingCheckboxEnable();
                TextView interval_text = (TextView) findViewById(R.id.interval_title);
                // Shows only the controls that apply to the chosen profile. Manual and push hide
                // everything extra. Polling shows the interval only when the profile row has
                // polling items. Custom shows the other-mode spinner, shows the interval when that
                // mode is polling, and shows the weekly schedule.
                switch (position) {
                    case MANUAL_PROFILE_INDEX:
                    case DIRECT_PUSH_PROFILE_INDEX:
                        interval_text.setVisibility(View.GONE);
                        mCustomOtherModeSpinner.setVisibility(View.GONE);
                        mPollingSpinner.setVisibility(View.GONE);
                        mSyncProfileSubject.setVisibility(View.GONE);
                        mSyncProfile.setVisibility(View.GONE);
                        mPushPollingInfomation.setVisibility(View.GONE);
                        break;
                    case POLLING_ALWAYS_PROFILE_INDEX:
                        mCustomOtherModeSpinner.setVisibility(View.GONE);
                        // getProfilesRidbyPos gives -1 when the cursor has no row at this
                        // position.
                        if (EmailProvider.SyncProfiles.hasPollingItems(GeneralSettings.this,
                               getProfilesRidbyPos(position))) {
                            interval_text.setVisibility(View.VISIBLE);
                            mPollingSpinner.setVisibility(View.VISIBLE);
                        } else {
                            interval_text.setVisibility(View.GONE);
                            mPollingSpinner.setVisibility(View.GONE);
                        }
                        mSyncProfileSubject.setVisibility(View.GONE);
                        mSyncProfile.setVisibility(View.GONE);
                        mPushPollingInfomation.setVisibility(View.GONE);
                        break;
                    case DIRECT_9_TO_5_PROFILE_INDEX:
                        mCustomOtherModeSpinner.setVisibility(View.VISIBLE);
                        // The saved other mode is restored instead of keeping the spinner's
                        // current value, so switching away and back discards an unsaved mode
                        // change; polling (1) also brings up the interval.
                        if (getPrefCustomOtherMode() == 1) {
                            mCustomOtherModeSpinner.setSelection(1);
                            interval_text.setVisibility(View.VISIBLE);
                            mPollingSpinner.setVisibility(View.VISIBLE);
                        } else {
                            mCustomOtherModeSpinner.setSelection(0);
                            interval_text.setVisibility(View.GONE);
                            mPollingSpinner.setVisibility(View.GONE);
                        }
                        // Repaints all seven days from mSyncProfileValues, which already holds the
                        // edits committed from earlier day dialogs.
                        drawAllSyncTimeProfileProgressData();
                        mSyncProfileSubject.setVisibility(View.VISIBLE);
                        mSyncProfile.setVisibility(View.VISIBLE);
                        mPushPollingInfomation.setVisibility(View.VISIBLE);
                        break;
                    default:
                        // should not come here.
                        mCustomOtherModeSpinner.setVisibility(View.GONE);
                        mSyncProfileSubject.setVisibility(View.GONE);
                        mSyncProfile.setVisibility(View.GONE);
                        mPushPollingInfomation.setVisibility(View.GONE);
                        break;

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        mCustomOtherModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view,
                    int position, long id) {
                TextView interval_text = (TextView) findViewById(R.id.interval_title);
                // The mode spinner is only visible for the custom profile, so mode changes while
                // another profile is selected leave the interval views alone.
                if (mProfileSpinner.getSelectedItemPosition() ==
                    DIRECT_9_TO_5_PROFILE_INDEX) {
                    switch (position) {
                        case 0: // Manual
                            interval_text.setVisibility(View.GONE);
                            mPollingSpinner.setVisibility(View.GONE);
                            break;
                        case 1: // Polling
                            interval_text.setVisibility(View.VISIBLE);
                            mPollingSpinner.setVisibility(View.VISIBLE);
                            break;
                        default:
                            // should not come here.
                            break;

                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        mSaveBtn = (Button) this.findViewById(R.id.save);
        mCancelBtn = (Button) this.findViewById(R.id.cancel);
        mRoamingCheckbox = (CheckBox) this.findViewById(R.id.roaming_check);
        mSaveBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        mRoamingCheckbox.setOnClickListener(this);
        // Sets the checked state from policy and the stored account flag; the enabled state is set
        // by the profile listener through setRoamingCheckboxEnable.
        setRoamingCheckboxChecked();
    }

    /**
     * Resets each cell of one day, for positions 0 up to SyncTimeConstant's bar length, to the
     * image getSyncTimeProfileProgressBarImageResource returns for method 2, which is the polling
     * top, middle or bottom image.
     */
    private void initSyncTimeProfileProgressData(int day_index) {
        ImageView imageView;
        for (int loop = 0; loop < SyncTimeConstant.getSyncProfileProgressBarLength(); loop++) {
            // clear the origin sync time information
            imageView = (ImageView) mDayButtons[day_index].
                findViewById(SyncTimeConstant.getSyncTimeProfileProgressBarIds(loop));
            imageView.setImageResource(getSyncTimeProfileProgressBarImageResource(loop, 2));
        }
    }

    /**
     * Paints the given hour cells of one day. Each value in progress_bar_data is an hour position
     * that is mapped to a cell view id; sync_method 1 selects the push images and any other value
     * selects the polling images.
     */
    private void drawSyncTimeProfileProgressData(int day_index, int sync_method,
            ArrayList<Integer> progress_bar_data) {
        ImageView imageView;
        // Set the specified content.
        for (int loop = 0; loop < progress_bar_data.size(); loop++) {
            imageView = (ImageView) mDayButtons[day_index]
                    .findViewById(SyncTimeConstant.getSyncTimeProfileProgressBarIds(progress_bar_data
                            .get(loop)));

            imageView.setImageResource(getSyncTimeProfileProgressBarImageResource(
                    progress_bar_data.get(loop), sync_method));
        }

    }

    /**
     * Each day is reset first and its ranges are then painted in list order, so a later range
     * overwrites an earlier one where they share an hour.
     */
    private void drawAllSyncTimeProfileProgressData() {
        ArrayList<Integer> progress_bar_data;
        for (int day_index = 0; day_index < 7; day_index++) {
            initSyncTimeProfileProgressData(day_index);
            for (int loop = 0; loop < mSyncProfileValues.get(day_index).size(); loop++) {
                ContentValues values = mSyncProfileValues.get(day_index).get(loop);
                int sync_method = values.getAsInteger("sync_method");
                progress_bar_data = getSyncTimeProfileProgressData(
                        values.getAsInteger("begin"),
                        values.getAsInteger("end"));
                drawSyncTimeProfileProgressData(day_index, sync_method, progress_bar_data);
            }
        }

    }

    /**
     * Converts a minute range into the hour cells it touches: begin is floored to whole hours and
     * end is rounded up. Example: begin 570 (9:30) and end 1050 (17:30) give a start of 9 and an
     * end of 17 + 1 = 18, so hours 9 to 17, nine cells. With end 1020 the last cell is hour 16.
     */
    private ArrayList<Integer> getSyncTimeProfileProgressData(int beginInMinutes,
            int endInMinutes) {
        ArrayList<Integer> progress_bar_data = new ArrayList<Integer>();
        // adjust the beginning and ending of the time data
        // round up to the upper bound.
        int end = endInMinutes / 60 + ((endInMinutes % 60 != 0) ? 1 : 0);
        for (int loop = beginInMinutes / 60; loop < end; loop++) {
            progress_bar_data.add(new Integer(loop));
        }
        return progress_bar_data;
    }

    /**
     * Hour positions 0 and 23 get the top and bottom cap images and every other position gets the
     * middle image; sync_method 1 selects push artwork, and any other value selects polling
     * artwork.
     */
    private int getSyncTimeProfileProgressBarImageResource(int itemPosition,
            int sync_method) {
        int imageResource;
        switch (itemPosition) {
            case 0:
                imageResource = (sync_method == 1) ?
                        R.drawable.custom_mode_time_bar_push_top :
                        R.drawable.custom_mode_time_bar_polling_top;
                break;
            case 23:
                imageResource = (sync_method == 1) ?
                        R.drawable.custom_mode_time_bar_push_bottom :
                        R.drawable.custom_mode_time_bar_polling_bottom;
                break;
            default:
                imageResource = (sync_method == 1) ?
                        R.drawable.custom_mode_time_bar_push_middle :
                        R.drawable.custom_mode_time_bar_polling_middle;
                break;
        }
        return imageResource;
    }

    /**
     * Rebuilds mSyncProfileValues as seven new lists from the sync view rows of profile 4. Only
     * rows with sync_method 1 are read, so each list holds just those ranges; the spans between
     * them are regenerated by saveAllSyncTimeProfiles on each save. Each list is sorted by begin
     * at the end.
     */
    private void getSyncTimeProfileData() {
        Cursor cursor = getContentResolver().query(EasSettings.SyncView.CONTENT_URI,
                null, "sync_profile_id = 4 and sync_method=1",
                null, "sync_day_id ASC");
        int day_index = -1;
        mSyncProfileValues = new ArrayList<ArrayList<ContentValues>>();

        for (int loop = 0; loop < 7; loop++) {
            mSyncProfileValues.add(new ArrayList<ContentValues>());
        }

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {
                        ContentValues data = new ContentValues();

                        day_index = cursor
                                .getInt(cursor.getColumnIndexOrThrow("weekday_index"));
                        data.put("sync_day_id",
                                cursor.getInt(cursor.getColumnIndexOrThrow("sync_day_id")));
                        data.put("begin",
                                cursor.getInt(cursor.getColumnIndexOrThrow("begin")));
                        data.put("end",
                                cursor.getInt(cursor.getColumnIndexOrThrow("end")));
                        data.put("sync_method", cursor.getInt(cursor
                                .getColumnIndexOrThrow("sync_method")));
                        // get the sync time value. and put them into their
                        // place.
                        mSyncProfileValues.get(day_index - 1).add(data);

                    } while (cursor.moveToNext());
                }
            } finally {
                // The finally closes the cursor even when getColumnIndexOrThrow throws for a
                // missing column.
                cursor.close();
            }
        }

        for (int index = 0; index < mSyncProfileValues.size(); index++) {
            syncProfileValuesSort(mSyncProfileValues.get(index));
        }
    }

    /**
     * Commits the open dialog's edits into the day's list and repaints that day. Removals are
     * applied first. Then each entry copies its edited data into its values and is added unless an
     * equal ContentValues is already present. The list is not re-sorted here;
     * saveAllSyncTimeProfiles sorts it before relying on the order.
     */
    private void saveSyncTimeProfileData(int calendar_day) {
        int day_index = calendar_day - 1;
        ArrayList<ContentValues> day_array = mSyncProfileValues.get(day_index);
        // Save the remove infromation.
        if (mSyncProfileTempRemovedEntries != null) {
            for (int loop = 0; loop < mSyncProfileTempRemovedEntries.size(); loop++) {
                // ContentValues.equals compares contents, so this removes the first entry with
                // equal values.
                day_array.remove(mSyncProfileTempRemovedEntries.get(loop).getValues());
            }
            // real data wapper.
            mSyncProfileRemovedEntries.addAll(mSyncProfileTempRemovedEntries);
        }
        
        // clear the origin sync time information.
        initSyncTimeProfileProgressData(day_index);

        // Some new information is input, check and save it.
        for (int loop = 0; loop < mSyncProfileEntries.size(); loop++) {
            // The copy has to come before the indexOf check so that the comparison and the stored
            // values use the edited data.
            mSyncProfileEntries.get(loop).copyTempDataToRealData();
            // Compare and save the data
            if (day_array.indexOf(mSyncProfileEntries.get(loop).getValues()) == -1) {
                day_array.add(mSyncProfileEntries.get(loop).getValues());
            }
        }

        // Repaints over the cleared day. The clear is needed because the list may have shrunk, and
        // cells of removed ranges would otherwise stay painted.
        for (int loop = 0; loop < day_array.size(); loop++) {
            ContentValues values = day_array.get(loop);
            int sync_method = values.getAsInteger("sync_method");
            ArrayList<Integer> progress_bar_data =
                    getSyncTimeProfileProgressData(values.getAsInteger("begin"),
                    values.getAsInteger("end"));
            drawSyncTimeProfileProgressData(day_index, sync_method, progress_bar_data);

        }
    }

    /**
     * Wires the seven day rows. Each row's button and title carry the calendar day (1 to 7) as a
     * tag and send clicks to onClick, and the title shows DateUtils' medium weekday name for that
     * day. The schedule is loaded afterwards.
     */
    private void createSyncTimeProfile() {
        mSyncProfile = (LinearLayout) findViewById(R.id.profile_description);
        mSyncProfileSubject = (TextView) findViewById(R.id.profile_subject);
        mPushPollingInfomation = (LinearLayout) findViewById(R.id.push_polling_information);
        mDayButtons = new View[7];
        for (int calendarDay = 1; calendarDay <= 7;
                calendarDay++) {
            int day_index = calendarDay - 1;
            mDayButtons[day_index] = findViewById(SyncTimeConstant.getDayButtonId(calendarDay));
            mDayButtons[day_index].findViewById(R.id.day_button).setTag(new Integer(calendarDay));
            mDayButtons[day_index].findViewById(R.id.day_button).setOnClickListener(this);

            mDayButtons[day_index].findViewById(R.id.day_title).setTag(new Integer(calendarDay));
            mDayButtons[day_index].findViewById(R.id.day_title).setOnClickListener(this);

            ((TextView) mDayButtons[day_index].findViewById(R.id.day_title)).setText(
                    DateUtils.getDayOfWeekString(
                    calendarDay, DateUtils.LENGTH_MEDIUM));

        }
        getSyncTimeProfileData();

    }

    /**
     * Create a new sync time dialog view.
     * 
     * @param calendarDay the day of the week, 1 to 7
     * @see #destroySyncTimeDialogView() which releases the view again.
     */
    private void createSyncTimeDialogView(int calendarDay) {
        // Inflated without a parent; AlertDialog.Builder.setView attaches it when onClick builds
        // the dialog.
        mSyncTimeSettingDialogView = (ViewGroup)LayoutInflater.from(this)
                .inflate(R.layout.sync_profile_setting_dialog_view, null);
        mSyncTimeSettingDialogView.findViewById(R.id.add_sync_time).setOnClickListener(this);
        mSyncProfileElementsEmptyView = (TextView) mSyncTimeSettingDialogView
                .findViewById(R.id.empty_sync_time_profile);
        mSyncProfileElementsList = (ListView) mSyncTimeSettingDialogView
                .findViewById(R.id.sync_time_list_view);
        // New lists for each dialog, handed to the adapter; saveSyncTimeProfileData later reads
        // them as the dialog's result.
        mSyncProfileEntries = new ArrayList<ViewEntry>();
        mSyncProfileTempRemovedEntries = new ArrayList<ViewEntry>();
        Cursor c = null;
        int sync_day_id = 0;
        // Looks up the sync_days row id of this weekday in profile 4, and the adapter is built
        // with that id.
        String where = "weekday_index=" + calendarDay + " and sync_profile_id=4";
        c = getContentResolver().query(EasSettings.SyncDays.CONTENT_URI,
                new String[] {
                    "_id"
                }, where, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                try {
                    sync_day_id = c.getInt(0);
                    mSyncProfileElementAdapter = new ViewAdapter(this, mSyncProfileEntries,
                            mSyncProfileTempRemovedEntries, sync_day_id);
                } finally {
                    c.close();
                }
            }
        }
        mSyncProfileElementsList.setAdapter(mSyncProfileElementAdapter);
        // Recorded for the cancel listener, which commits to this day.
        mCurrentSyncProfileSetCalendarDay = calendarDay;
        int day_index = calendarDay - 1;
        ArrayList<ContentValues> day_array = mSyncProfileValues.get(day_index);
        // Put the information into the wapper view.
        for (int loop = 0; loop < day_array.size(); loop++) {
            mSyncProfileElementAdapter.addNewEntry(day_array.get(loop));
        }
        setSyncTimeProfileEmpty(mSyncProfileElementAdapter.isEmpty());
    }

    /**
     * Switches between the range list and the empty-text view. It needs the dialog's views, so it
     * only works while a day dialog exists.
     */
    public void setSyncTimeProfileEmpty(boolean empty) {
        if (empty) {
            mSyncProfileElementsList.setVisibility(View.GONE);
            mSyncProfileElementsEmptyView.setVisibility(View.VISIBLE);
        } else {
            mSyncProfileElementsList.setVisibility(View.VISIBLE);
            mSyncProfileElementsEmptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Drops every reference to the closed dialog and its lists so the next day click starts clean;
     * the committed data stays in mSyncProfileValues.
     */
    private void destroySyncTimeDialogView() {
        mSyncProfileElementsList = null;
        mSyncProfileElementAdapter = null;
        mSyncTimeSettingDialogView = null;
        mSyncProfileEntries = null;
        mSyncProfileTempRemovedEntries = null;
        mSyncProfileElementsEmptyView = null;
        mSyncTimeProfileDialog = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                saveProfile();
                // Save always finishes the activity after writing.
                finish();
                break;
            case R.id.cancel:
                finish();
                break;
            case R.id.day_button:
            case R.id.day_title:
                // Only one day dialog exists at a time: an open one is dismissed before the new
                // view replaces the shared dialog fields.
                if (mSyncTimeProfileDialog != null && mSyncTimeProfileDialog.isShowing()) {
                    mSyncTimeProfileDialog.dismiss();
                }
                createSyncTimeDialogView(((Integer) v.getTag()).intValue());
                // The dialog has no buttons. Cancelling it, for example with back or through
                // onPause, is the one path that commits the day's edits.
                mSyncTimeProfileDialog = new AlertDialog.Builder(this)
                        .setView(mSyncTimeSettingDialogView)
                        .setTitle(
                                DateUtils.getDayOfWeekString(((Integer) v.getTag()).intValue(),
                                        DateUtils.LENGTH_LONG))
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Closes any time picker the adapter opened before the dialog's
                                // views are released.
                                if (mSyncProfileElementsList != null) {
                                    ViewAdapter tempAdapter =
                                            (ViewAdapter) mSyncProfileElementsList
                                                .getAdapter();
                                    if (tempAdapter != null) {
                                        tempAdapter.removeTimePickerDialog();
                                    }
                                }
                                // The commit has to come before destroySyncTimeDialogView, because
                                // it reads the entry lists that destroySyncTimeDialogView nulls.
                                saveSyncTimeProfileData(mCurrentSyncProfileSetCalendarDay);
                                destroySyncTimeDialogView();
                            }
                        }).create();
                mSyncTimeProfileDialog.show();
                break;
            case R.id.add_sync_time:
                // Going from zero entries to one swaps the empty text for the list before the new
                // row is added.
                if (mSyncProfileElementAdapter.getCount() == 0) {
                    setSyncTimeProfileEmpty(false);
                }
                mSyncProfileElementAdapter.addNewEntry();
                break;
            default:
        }
    }

    /**
     * Builds one update for the account row. The profile id goes in only if it changed, the
     * polling interval goes in when its spinner is showing, and the roaming flag always goes in;
     * the other-mode preference is stored when its spinner is showing. The custom schedule is
     * rewritten on every save, whatever profile is chosen.
     */
    private void saveProfile() {
        ContentResolver cr = getContentResolver();
        int currentProfileId = UiUtils.getSyncProfileId(cr, 1);
        ContentValues val = null;
        // The profile counts as changed, and the preference flag is set, only when the selection
        // differs from the stored id.
        if (getSelectProfileId() != currentProfileId) {
            val = new ContentValues();
            val.put("sync_profile_id", getSelectProfileId());
            setIsChangedProfilePref();
        }

        // Visibility here means the custom profile is selected, since the profile listener shows
        // this spinner only in that case.
        if (mCustomOtherModeSpinner.getVisibility() == View.VISIBLE) {
            setPrefCustomOtherMode(getCustomOtherMode());
        }

        // The interval spinner shows for the polling profile when it has polling items, or for the
        // custom profile in polling mode; only then is an interval written.
        if (mPollingSpinner.getVisibility() == View.VISIBLE) {
            // polling_interval column will be changed
            if (val == null) {
                val = new ContentValues();
            }
            // interval value changed
            val.put("polling_interval", getPollingInterval());
        }

        if (val == null) {
            val = new ContentValues();
        }
        // Because the roaming flag is always added, val is never null below, so every save runs
        // the update and starts the restart service.
        val.put("enable_profile_in_roaming", (mRoamingCheckbox.isChecked() ? 1 : 0));
        saveAllSyncTimeProfiles();
        if (val != null) {
            // No selection is passed, so the update covers whatever rows the provider's Accounts
            // URI stands for.
            cr.update(EasSettings.Accounts.CONTENT_URI, val, null, null);
            
            // Send Restart Sync Engine Intent.
            Intent intent = new Intent(
                    "com.rentebex.sonyericsson.mail.intent.action.RESTART_SYNC_ENGINE");
            startService(intent);
        }
    }

    /**
     * Returns the _id in the cursor row at a spinner position, or -1 when the cursor is missing or
     * has no such row. The _id ASC order from onCreate is what lines rows up with spinner
     * positions.
     */
    private long getProfilesRidbyPos(int pos) {
        if (mProfileCursor == null || !mProfileCursor.moveToPosition(pos)) {
            return -1;
        }
        return mProfileCursor.getLong(mProfileCursor
                .getColumnIndex("_id"));
    }

    /**
     * Maps spinner position p to profile id p + 1, so positions 1 to 3 give ids 2 to 4. Position 0
     * and any other value, including no selection (-1), give id 1.
     */
    private int getSelectProfileId() {
        int profileId;
        switch (mProfileSpinner.getSelectedItemPosition()) {
            case 1:
                profileId = 2;
                break;
            case 2:
                profileId = 3;
                break;
            case 3:
                profileId = 4;
                break;
            default:
                profileId = 1;
                break;

        }
        return profileId;
    }

    /**
     * @return
     *   0 : Manual
     *   1 : Polling
     */
    private int getCustomOtherMode() {
        return mCustomOtherModeSpinner.getSelectedItemPosition();
    }

    /**
     * Converts the selected position to seconds; for example, position 3 gives 3600. An unexpected
     * position falls back to 10800 (3 hours).
     */
    private int getPollingInterval() {
        int interval;
        switch (mPollingSpinner.getSelectedItemPosition()) {
            case INDEX_5_MINUTES:
                interval = VALUE_OF_5_MINUTES;
                break;
            case INDEX_15_MINUTES:
                interval = VALUE_OF_15_MINUTES;
                break;
            case INDEX_30_MINUTES:
                interval = VALUE_OF_30_MINUTES;
                break;
            case INDEX_1_HOUR:
                interval = VALUE_OF_1_HOUR;
                break;
            case INDEX_3_HOURS:
                interval = VALUE_OF_3_HOURS;
                break;
            case INDEX_6_HOURS:
                interval = VALUE_OF_6_HOURS;
                break;
            case INDEX_12_HOURS:
                interval = VALUE_OF_12_HOURS;
                break;
            case INDEX_1_DAY:
                interval = VALUE_OF_1_DAY;
                break;
            default:
                // should not come here
                interval = VALUE_OF_3_HOURS;
                break;
        }
        return interval;
    }

    /**
     * Reads the default account's enable_profile_in_roaming column; any nonzero value counts as
     * enabled, and an account that is not ready yet counts as disabled.
     */
    private boolean isEnableInRoamingMode() {
        boolean isEnable = false;
        try {
            if (Account.getDefault(this).getInt("enable_profile_in_roaming") != 0) {
                isEnable = true;
            }
        } catch (Account.AccountNotReadyException ex) {
            isEnable = false;
        }
        return isEnable;
    }

    private void setRoamingCheckbox() {
        setRoamingCheckboxChecked();
        setRoamingCheckboxEnable();
    }

    /**
     * When policy requires manual sync while roaming, the box is forced unchecked and disabled;
     * otherwise it mirrors the stored account flag.
     */
    private void setRoamingCheckboxChecked() {
        if (UiUtils.isRequireManualSyncWhenRoamingByPolicy(GeneralSettings.this)) {
            mRoamingCheckbox.setChecked(false);
            mRoamingCheckbox.setEnabled(false);
        } else {
            mRoamingCheckbox.setChecked(isEnableInRoamingMode());
        }
    }

    /**
     * Applies the same policy override, then enables the box for every profile except manual.
     */
    private void setRoamingCheckboxEnable() {
        if (UiUtils.isRequireManualSyncWhenRoamingByPolicy(GeneralSettings.this)) {
            mRoamingCheckbox.setChecked(false);
            mRoamingCheckbox.setEnabled(false);
        } else {
            int selectIndex = mProfileSpinner.getSelectedItemPosition();
            boolean bCheckboxEnable = false;
            switch (selectIndex) {
                case MANUAL_PROFILE_INDEX:
                    bCheckboxEnable = false;
                    break;
                case DIRECT_PUSH_PROFILE_INDEX:
                case POLLING_ALWAYS_PROFILE_INDEX:
                case DIRECT_9_TO_5_PROFILE_INDEX:
                    bCheckboxEnable = true;
                    break;
                default:
                    // impossible, skip this case;
                    bCheckboxEnable = false;
            }
            mRoamingCheckbox.setEnabled(bCheckboxEnable);
        }
    }

    /**
     * Shows a short toast describing the selected profile; an unknown position shows nothing.
     */
    private void changeDescription() {
        int selectIndex = mProfileSpinner.getSelectedItemPosition();
        String descriptionInfo = null;
        switch (selectIndex) {
            case 0:
                descriptionInfo = getString(R.string.manual_description);
                break;
            case 1:
                descriptionInfo = getString(R.string.direct_push_description);
                break;
            case 2:
                descriptionInfo = getString(R.string.polling_description);
                break;
            case 3:
                descriptionInfo = getString(R.string.custom_description);
                break;
            default:
                descriptionInfo = null;
        }
        if (descriptionInfo != null) {
            Toast.makeText(this, descriptionInfo, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Selects the spinner position for the stored profile id (id n goes to position n - 1); an
     * unknown id leaves the spinner at its default position 0.
     */
    private void profileSelectInit() {
        int profileId = UiUtils.getSyncProfileId(getContentResolver(), 1);
        switch (profileId) {
            case 1:
                mProfileSpinner.setSelection(0);
                break;
            case 2:
                mProfileSpinner.setSelection(1);
                break;
            case 3:
                mProfileSpinner.setSelection(2);
                break;
            case 4:
                mProfileSpinner.setSelection(3);
                break;
            default:
                break;
        }
    }

    /**
     * Restores the saved other mode only when the custom profile is selected; stored values other
     * than 0 and 1 leave the spinner as it is.
     */
    private void customOtherModeInit() {
        int position = mProfileSpinner.getSelectedItemPosition();
        if (position == DIRECT_9_TO_5_PROFILE_INDEX) {
            int modePosition = getPrefCustomOtherMode();
            switch (modePosition) {
                case 0:
                    mCustomOtherModeSpinner.setSelection(0);
                    break;
                case 1:
                    mCustomOtherModeSpinner.setSelection(1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the stored interval, passing 10800 (3 hours) as the second argument. A stored value
     * not among the listed ones leaves the spinner at position 0, the 5-minute entry.
     */
    private void pollingIntervalInit() {
        int interval = UiUtils.getPollingInterval(getContentResolver(),
                VALUE_OF_3_HOURS);
        switch (interval) {
            case VALUE_OF_5_MINUTES:
                mPollingSpinner.setSelection(INDEX_5_MINUTES);
                break;
            case VALUE_OF_15_MINUTES:
                mPollingSpinner.setSelection(INDEX_15_MINUTES);
                break;
            case VALUE_OF_30_MINUTES:
                mPollingSpinner.setSelection(INDEX_30_MINUTES);
                break;
            case VALUE_OF_1_HOUR:
                mPollingSpinner.setSelection(INDEX_1_HOUR);
                break;
            case VALUE_OF_3_HOURS:
                mPollingSpinner.setSelection(INDEX_3_HOURS);
                break;
            case VALUE_OF_6_HOURS:
                mPollingSpinner.setSelection(INDEX_6_HOURS);
                break;
            case VALUE_OF_12_HOURS:
                mPollingSpinner.setSelection(INDEX_12_HOURS);
                break;
            case VALUE_OF_1_DAY:
                mPollingSpinner.setSelection(INDEX_1_DAY);
                break;
            default:
                // impossible, do nothing.
                break;
        }
    }

    private void setIsChangedProfilePref() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes the flag synchronously before Save goes on.
        editor.putBoolean(PREF_IS_CHANGED_PROFILE, true);
        editor.commit();
    }

    private int getPrefCustomOtherMode() {
        return PreferenceManager.getDefaultSharedPreferences(this).getInt(PREF_CUSTOM_OTHER_MODE, 0);
    }

    private void setPrefCustomOtherMode(int modePosition) {
        SharedPreferences prefs = PreferenceManager
        .getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_CUSTOM_OTHER_MODE, modePosition);
        editor.commit();
    }

    private ContentValues getSyncTimePollingTime(ContentValues value, int begin, int end) {

        ContentValues data = new ContentValues(value);
        value.put("begin", begin);
        value.put("end", end);
        value.put("sync_method", 2);
        return data;
    }

    private ContentValues getSyncTimeCustomOtherModeTime(ContentValues value, int begin, int end) {
        int custom_other_mode = getCustomOtherMode();
        ContentValues data = new ContentValues(value);
        value.put("begin", begin);
        value.put("end", end);
        // Other mode 0 (manual) maps to sync_method 0, and mode 1 (polling) maps to sync_method 2.
        if (custom_other_mode == 0) {
            value.put("sync_method", 0);
        } else if (custom_other_mode == 1) {
            value.put("sync_method", 2);
        }
        return data;
    }

    /**
     * Returns the _id of the sync_days row for a weekday (1 to 7) in profile 4, or -1 when the
     * query gives no row.
     */
    private int getSyncDayIndex(int weekIndex) {
        int syncDayIndex = -1;
        Cursor c = null;
        String where = "weekday_index=" + weekIndex + " and sync_profile_id=4";
        c = getContentResolver().query(EasSettings.SyncDays.CONTENT_URI,
                new String[] {
                    "_id"
                }, where, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                try {
                    syncDayIndex = c.getInt(0);
                } finally {
                    c.close();
                }
            }
        }
        return syncDayIndex;
    }

    private int getNextBegin(ArrayList<ContentValues> array, int index) {
        // Callers have to keep index + 1 inside the list; saveAllSyncTimeProfiles only calls this
        // for entries before the last one.
        return array.get(index + 1).getAsInteger("begin");
    }

    private int getCurrentBegin(ArrayList<ContentValues> array, int index) {
        return array.get(index).getAsInteger("begin");
    }

    private int getCurrentEnd(ArrayList<ContentValues> array, int index) {
        return array.get(index).getAsInteger("end");
    }

    // sync profile values sort in ascend order.
    // sort method: if the beginning value is smaller, then put forward.

    private void syncProfileValuesSort(ArrayList<ContentValues> values) {
        Collections.sort(values, new Comparer());
    }

    /**
     * Orders ranges by begin only. Equal begins compare as 0, and Collections.sort is stable, so
     * such entries keep their list order.
     */
    final class Comparer implements Comparator<ContentValues> {
        @Override
        public int compare(ContentValues object1, ContentValues object2) {

            return ((object1.getAsInteger("begin") > object2
                    .getAsInteger("begin")) ?
                    1
                    : (object1.getAsInteger("begin") <
                     object2.getAsInteger("begin") ?
                            -1
                            : 0));

        }
    }

    /**
     * Replaces the stored custom schedule: first it deletes every sync time row of profile 4, then
     * it bulk-inserts one batch built from mSyncProfileValues plus rows for each day's uncovered
     * spans. Days run from 0 to 6, and the calendar day used for the sync_days lookup is day + 1.
     */
    private void saveAllSyncTimeProfiles() {
        ArrayList<ContentValues> arrayAll = new ArrayList<ContentValues>();
        // delete all the data of sync time in current profile type.
        // Direct 9 to 5.
        getContentResolver().delete(
                EasSettings.SyncTimes.CONTENT_URI,
                "_id in (SELECT _id FROM sync_view WHERE sync_profile_id=4)", null);

        // Read once, so the same other mode applies to every uncovered span.
        int custom_other_mode = getCustomOtherMode();
        for (int day = 0; day < 7; day++) {
            //   mSyncProfileValues array : the origin array
            // arrayAll : combine the origin array and the not included array, then save the value.
            ArrayList<ContentValues> array = mSyncProfileValues.get(day);
            int arraySize = mSyncProfileValues.get(day).size();
            // An empty day becomes one row covering the whole day, 0 to 1440 minutes, with the
            // other mode's method. A day with no sync_days row gets no rows at all.
            if (arraySize == 0) {
                // For 0 size, need handle as custom other mode function.
                // Weekday count: 1-7.
                // so there is a transition: day+1
                if (getSyncDayIndex(day + 1) < 0) {
                    continue;
                }
                // Add new value into the database with the custom other mode value.
                ContentValues values = new ContentValues();
                values.put("begin", 0);
                values.put("end", 1440);
                if (custom_other_mode == 0) {
                    values.put("sync_method", 0);
                } else if (custom_other_mode == 1) {
                    values.put("sync_method", 2);
                }
                values.put("sync_day_id", getSyncDayIndex(day + 1));
                arrayAll.add(values);
            } else {
                // Sorting by begin is required here, because the span checks below compare each
                // range with the next one in list order.
                syncProfileValuesSort(array);
                int begin, end;
                for (int loop = 0; loop < arraySize; loop++) {
                    // Example: ranges 540-720 and 780-1020 give spans 0-540 before the first
                    // range, 720-780 between the two, and 1020-1440 after the last. Ranges that
                    // touch or overlap (end >= next begin) leave no span.
                    ContentValues currentValues = array.get(loop);
                    begin = getCurrentBegin(array, loop);
                    end = getCurrentEnd(array, loop);
                    // handle the not included value conditions.
                    if (loop == 0) {
                        if (begin != 0) {
                            arrayAll.add(getSyncTimeCustomOtherModeTime(currentValues,
                                    0, begin));
                        }
                    }
                    // Only the last range is checked against the end of the day; every other range
                    // is checked against the begin of the one after it.
                    if (loop == arraySize - 1) {
                        if (end < 1440) {
                            arrayAll.add(getSyncTimeCustomOtherModeTime(currentValues, end,
                                    1440));
                        }
                    } else {
                        if (end < getNextBegin(array, loop)) {
                            arrayAll.add(getSyncTimeCustomOtherModeTime(currentValues, end,
                                    getNextBegin(array, loop)));
                        }
                    }
                }
                // The day's own ranges are added after its spans, so the batch holds both.
                arrayAll.addAll(array);

            }

        }
        // All rows for all days go into one bulkInsert after the single delete above.
        getContentResolver().bulkInsert(EasSettings.SyncTimes.CONTENT_URI,
                arrayAll.toArray(new ContentValues[0]));
    }

    /**
     * Needs the dialog view, so it only works while a day dialog is open.
     */
    public void setAddSyncTimeButtonVisibility(int visibility) {
        View view = mSyncTimeSettingDialogView.findViewById(R.id.add_sync_time);
        view.setVisibility(visibility);
    }
}
