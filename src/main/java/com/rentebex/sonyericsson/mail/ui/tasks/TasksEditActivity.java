/*
 * Shows a form for creating or editing a single task and writes it back through the task content
 * provider. The launching intent gives a task row id (edit), a folder row id and an optional mail
 * row id; with no task id the form starts blank, or is filled asynchronously from a mail message
 * when the make-task flag is set. An existing task is read synchronously in loadTask, while for a
 * new task a cursor loader fills the folder spinner. Date and reminder pickers mutate the shared
 * start, due and reminder Date objects in place, and saveTask turns the widgets into column values
 * for update or insert. Save and cancel both close the activity.
 */
package com.rentebex.sonyericsson.mail.ui.tasks;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.app.TimePickerDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.provision.DataEncryption;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.CategorySettingDialog;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import junit.framework.Assert;

/**
 * Serves as its own listener for the two checkboxes, the save, cancel and category buttons, and as
 * the callback for the folder-list loader with id 0.
 */
public class TasksEditActivity extends LockActivity implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Boolean intent extra; when true and no task row id is given, the new task is filled from the
     * mail named by MAKE_TASK_MAIL_RID.
     */
    public static final String IS_MAKE_TASK = "is_make_task";
    /**
     * Long intent extra with the row id of the mail message to copy into a new task; -1 or absent
     * means no query is started.
     */
    public static final String MAKE_TASK_MAIL_RID = "make_task_mail_id";

    /**
     * Only error code handled by showAlertDialog; used when a chosen due date falls before the
     * start date.
     */
    private static final int ERROR_ENDTIME_NOT_PRESENT_STARTTIME = 0;

    /**
     * Each priority index is both the spinner position and the stored importance value, so
     * loadTask selects the stored number directly and saveTask writes it back unchanged.
     */
    private static final int PRIORITY_LOW_INDEX = 0;
    private static final int PRIORITY_NORMAL_INDEX = 1;
    private static final int PRIORITY_HIGH_INDEX = 2;

    /**
     * Sensitivity indexes match the stored sensitivity values 0 to 3 in the same way as the
     * priority indexes.
     */
    private static final int SENSITIVITY_NORMAL_INDEX = 0;
    private static final int SENSITIVITY_PERSONAL_INDEX = 1;
    private static final int SENSITIVITY_PRIVATE_INDEX = 2;
    private static final int SENSITIVITY_CONFIDENTIAL_INDEX = 3;

    /**
     * Status positions map to the complete column: in progress writes 0, complete writes 1.
     */
    private static final int STATUS_IN_PROGRESS_INDEX = 0;
    private static final int STATUS_COMPLETE_INDEX = 1;

    public boolean mIsMakeTask = false;

    private EditText mSubject;
    private Spinner mPriority;
    private Spinner mStatus;
    private Spinner mSensitivity;
    private EditText mDescription;
    private Spinner mTasksFolder;

    private Button mStartDateBtn;
    private Button mDueDateBtn;
    private Date mStartDate;
    private Date mDueDate;

    private Button mSaveBtn;
    private Button mCancelBtn;

    private CheckBox mBounded;
    private CheckBox mReminder;
    private Button mReminderDateBtn;
    private Button mReminderTimeBtn;

    private Button mEditCategoryBtn;
    /**
     * Category index string from the stored task or from the category dialog; null or empty means
     * no category and leads to a null categories value on save.
     */
    private String mCategoryIndex = null;

    private DateFormat mSystemDateFormat;
    private DateFormat mSystemTimeFormat;
    /**
     * Formats and parses the stored date strings; created in initControls and needed before
     * loadTask parses anything.
     */
    private SimpleDateFormat mTaskDateFormat;
    /**
     * Reminder date and time; the reminder date and time buttons both hold this same object, so
     * the date and time pickers edit one value.
     */
    private Date mReminderDate;

    /**
     * Row id of the task being edited; -1 means a new task is being created, which changes the
     * title, the folder spinner visibility and whether saveTask inserts or updates.
     */
    private long mItemRid = -1;
    /**
     * Folder row id preselected in the folder spinner; -1 falls back to the row with folder_type 7
     * in onLoadFinished.
     */
    private long mCurrentFolderRid = -1;

    private long mMailItemRid = -1;
    private MakeTaskQueryHandler mMakeTaskQueryHandler;

    private TextView mChooseFolderLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tasks_edit_activity);

        Intent intent = getIntent();
        if (null != intent) {
            // Each extra falls back to -1 or false, so a missing extra counts as a new task with
            // no preset folder.
            mItemRid = intent.getLongExtra("ItemRowId", -1);
            mCurrentFolderRid = intent.getLongExtra("FolderRowId", -1);
            mIsMakeTask = intent.getBooleanExtra(IS_MAKE_TASK, false);
        }

        if (mItemRid != -1) {
            setTitle(R.string.edit_task);
        } else {
            setTitle(R.string.new_task);
        }

        // When the folders table has no rows a default task folder is added first, so the folder
        // spinner and the insert in saveTask have a folder to use.
        if (!isSupportTaskFolder()) {
            Utils.addDefaultTaskFolder(this);
        }

        // Views must be looked up before initControls attaches listeners and fills them.
        getConrolsInstance();
        initControls();

        // Moves the cursor to the end of any subject text that loadTask has already set.
        int len = mSubject.length();
        mSubject.setSelection(len);
        mSubject.requestFocus();
    }

    /**
     * Returns true only when a count query on the task folders returns a value above zero; a null
     * cursor or an empty result counts as no folders.
     */
    private boolean isSupportTaskFolder() {
        Cursor cursor = getContentResolver().query(EasTasks.Folders.CONTENT_URI,
                new String[] {
                    "count(*)"
                }, null, null,
                null);
        if (null != cursor) {
            try {
                if (cursor.moveToFirst()) {
                    if (cursor.getLong(0) > 0) {
                        return true;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Finds every view and gives the three fixed-choice spinners their string-array adapters; the
     * folder spinner gets its cursor adapter later in onLoadFinished.
     */
    private void getConrolsInstance() {
        mSubject = (EditText)findViewById(R.id.subject);
        mPriority = (Spinner)findViewById(R.id.priority_spinner);
        mStatus = (Spinner)findViewById(R.id.status_spinner);
        mBounded = (CheckBox)findViewById(R.id.bounded);
        mReminder = (CheckBox)findViewById(R.id.reminder_checkbox);
        mReminderDateBtn = (Button)findViewById(R.id.reminder_date);
        mReminderTimeBtn = (Button)findViewById(R.id.reminder_time);
        mStartDateBtn = (Button)findViewById(R.id.start_date);
        mDueDateBtn = (Button)findViewById(R.id.due_date);

        mSensitivity = (Spinner)findViewById(R.id.sensitivity_spinner);
        mDescription = (EditText)findViewById(R.id.description);
        mTasksFolder = (Spinner)findViewById(R.id.folder_spinner);
        mEditCategoryBtn = (Button)findViewById(R.id.edit_category);

        mSaveBtn = (Button)findViewById(R.id.save);
        mCancelBtn = (Button)findViewById(R.id.cancel);

        mChooseFolderLabel = (TextView)findViewById(R.id.choose_folder_label);

        String[] mPriorityArray = getResources().getStringArray(R.array.priority);
        TasksSimpleSpinnerAdapter mPriorityAdapter = new TasksSimpleSpinnerAdapter(this, mPriorityArray);
        mPriority.setAdapter(mPriorityAdapter);

        String[] mStatusArray = getResources().getStringArray(R.array.task_status);
        TasksSimpleSpinnerAdapter mStatusAdapter = new TasksSimpleSpinnerAdapter(this, mStatusArray);
        mStatus.setAdapter(mStatusAdapter);

        String[] mSensitivityArray = getResources().getStringArray(R.array.task_sensitivity);
        TasksSimpleSpinnerAdapter mSensitivityAdapter = new TasksSimpleSpinnerAdapter(this, mSensitivityArray);
        mSensitivity.setAdapter(mSensitivityAdapter);
    }

    /**
     * Enables the start and due date buttons only while the bounded box is checked, and the
     * reminder buttons only while the reminder box is checked. Because the listener is set before
     * loadTask calls setChecked, loading a task also runs this method.
     */
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mBounded == buttonView) {
            if (isChecked) {
                mStartDateBtn.setEnabled(true);
                mDueDateBtn.setEnabled(true);
            } else {
                mStartDateBtn.setEnabled(false);
                mDueDateBtn.setEnabled(false);
            }
        } else if (mReminder == buttonView) {
            if (isChecked) {
                mReminderDateBtn.setEnabled(true);
                mReminderTimeBtn.setEnabled(true);
            } else {
                mReminderDateBtn.setEnabled(false);
                mReminderTimeBtn.setEnabled(false);
            }
        }
    }

    /**
     * Receives the picked date for whichever button opened the picker, given as mView, and writes
     * it into the matching shared Date object without replacing it.
     */
    private class DateListener implements DatePickerDialog.OnDateSetListener {
        View mView;
        public DateListener(View view) {
            mView = view;
        }

        public void onDateSet(DatePicker view, int year, int month, int monthDay) {
            if (mView == mStartDateBtn) {
                // Date counts years from 1900 and months from zero, and the picker also gives a
                // zero-based month, so only the year is shifted.
                mStartDate.setYear(year - 1900);
                mStartDate.setMonth(month);
                mStartDate.setDate(monthDay);
                // Picking a start date after the due date moves the due date onto the start date's
                // day while keeping the due date's time of day; no alert is shown on this path.
                if (mDueDate.before(mStartDate)) {
                    mDueDate.setYear(mStartDate.getYear());
                    mDueDate.setMonth(mStartDate.getMonth());
                    mDueDate.setDate(mStartDate.getDate());
                }
            } else if (mView == mReminderDateBtn) {
                mReminderDate.setYear(year - 1900);
                mReminderDate.setMonth(month);
                mReminderDate.setDate(monthDay);
            } else {
                mDueDate.setYear(year - 1900);
                mDueDate.setMonth(month);
                mDueDate.setDate(monthDay);
                // A due date before the start date shows an alert and is snapped to the start day;
                // for example, start on the 10th and a picked due date of the 5th gives a due date
                // of the 10th.
                if (mDueDate.before(mStartDate)) {
                    showAlertDialog(ERROR_ENDTIME_NOT_PRESENT_STARTTIME);
                    mDueDate.setYear(mStartDate.getYear());
                    mDueDate.setMonth(mStartDate.getMonth());
                    mDueDate.setDate(mStartDate.getDate());
                }
            }
            // Refreshes all four button labels from the shared Date objects after any change.
            updateTimeControls();
        }
    }

    /**
     * Sets the reminder's hour and minute and zeroes its seconds; only the reminder time button
     * opens this picker, so the view argument is ignored.
     */
    private class TimeListener implements TimePickerDialog.OnTimeSetListener {

        public TimeListener(View view) {
        }

        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            mReminderDate.setHours(hourOfDay);
            mReminderDate.setMinutes(minute);
            mReminderDate.setSeconds(0);

            updateTimeControls();
        }
    }

    /**
     * Opens a time picker seeded with the captured Date's hour and minute, using 24-hour mode when
     * the device setting asks for it.
     */
    private class TimeClickListener implements View.OnClickListener {
        /**
         * Holds the same Date object as the activity field, which stays valid because the pickers
         * change that object in place instead of replacing it.
         */
        private Date mDate;

        public TimeClickListener(Date date) {
            mDate = date;
        }

        public void onClick(View v) {
            new TimePickerDialog(TasksEditActivity.this, new TimeListener(v),
                    mDate.getHours(), mDate.getMinutes(), android.text.format.DateFormat
                            .is24HourFormat(TasksEditActivity.this)).show();
        }
    }

    /**
     * Opens a date picker seeded from the captured Date, turning its 1900-based year back into a
     * full year.
     */
    private class DateClickListener implements View.OnClickListener {
        private Date mDate;

        public DateClickListener(Date date) {
            mDate = date;
        }

        public void onClick(View v) {
            new DatePickerDialog(TasksEditActivity.this, new DateListener(v),
                    mDate.getYear() + 1900, mDate.getMonth(), mDate.getDate())
                    .show();
        }
    }

    /**
     * Fills the subject, description and priority of a new task from one mail row when the
     * asynchronous mail query returns.
     */
    private class MakeTaskQueryHandler extends AsyncQueryHandler {

        public MakeTaskQueryHandler(ContentResolver cr) {
            super(cr);
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor c) {
            // A null cursor leaves the form untouched.
            if (null != c) {
                String mailSubject = "";
                String mailFrom = "";
                String mailTo = "";
                String mailCc = "";
                String mailBcc = "";
                String mailBody = "";
                long mailDate = 0L;
                // Defaults used when the row is missing or reading fails part way: normal
                // importance and an unknown body type, which is treated as HTML below.
                int mailImportance = 1;
                int messageType = -1;

                try {
                    if (c.moveToFirst()) {
                        mailSubject = c.getString(c.getColumnIndexOrThrow("subject"));
                        mailFrom = c.getString(c.getColumnIndexOrThrow("display_from"));
                        mailTo = c.getString(c.getColumnIndexOrThrow("display_to"));
                        mailCc = c.getString(c.getColumnIndexOrThrow("cc"));
                        mailBcc = c.getString(c.getColumnIndexOrThrow("bcc"));
                        // The stored body is passed through the decryption helper before it is
                        // used as the mail text.
                        mailBody = DataEncryption.transDecryptBodyData(c.getString(c
                                .getColumnIndexOrThrow("body")));
                        mailDate = c.getLong(c.getColumnIndexOrThrow("date_received"));

                        mailImportance = c.getInt(c.getColumnIndexOrThrow("importance"));
                        messageType = c.getInt(c.getColumnIndexOrThrow("body_type"));
                    }
                } catch (Exception e) {
                    Log.e("Error", e.getMessage());
                    Toast.makeText(TasksEditActivity.this, getString(R.string.error_body_loading),
                            Toast.LENGTH_SHORT).show();
                } finally {
                    c.close();
                }

                // body type 1 is plain text
                boolean useHTML = true;
                if (1 == messageType) {
                    useHTML = false;
                }

                // Builds the description text from the mail body and its header fields, telling
                // the helper whether the body is HTML.
                String taskBody = UiUtils.makeOrgMsgHtmltoText(TasksEditActivity.this, mailBody, mailFrom,
                        mailTo, mailCc, mailBcc, mailSubject, mailDate, useHTML);
                mSubject.setText(mailSubject);
                mDescription.setText(taskBody);
                // The mail importance is used directly as the spinner position, matching the 0 to
                // 2 priority indexes.
                mPriority.setSelection(mailImportance);

                int len = mSubject.length();
                mSubject.setSelection(len);
                mSubject.requestFocus();
            }
            super.onQueryComplete(token, cookie, c);
        }
    }

    /**
     * Reads the task row synchronously and copies every field into the widgets; columns are read
     * only when the cursor has a first row, so a missing row leaves the defaults shown.
     */
    private void loadTask() {
        Uri uri = ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_URI, mItemRid);
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        String body = null;
        int importance = 1;
        int complete = 0;
        int sensitivity = 0;
        String tmpStartDate = null;
        String tmpDueDate = null;
        int reminderSet = 0;
        String reminderTime = null;
        String category = null;

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    mSubject
                            .setText(c.getString(c
                                    .getColumnIndexOrThrow("subject")));
                    body = c.getString(c
                            .getColumnIndexOrThrow("body"));
                    importance = c.getInt(c
                            .getColumnIndexOrThrow("importance"));
                    complete = c.getInt(c
                            .getColumnIndexOrThrow("complete"));
                    sensitivity = c.getInt(c
                            .getColumnIndexOrThrow("sensitivity"));
                    tmpStartDate = c
                            .getString(c
                                    .getColumnIndexOrThrow("utc_start_date"));
                    tmpDueDate = c.getString(c
                            .getColumnIndexOrThrow("utc_due_date"));
                    reminderSet = c.getInt(c
                            .getColumnIndexOrThrow("reminder_set"));
                    reminderTime = c
                            .getString(c
                                    .getColumnIndexOrThrow("reminder_time"));
                    category = c.getString(c.getColumnIndexOrThrow("categories_index"));
                }
            } finally {
                c.close();
            }
        }

        if (body != null) {
            // Carriage returns are removed from the stored body before it is shown, so only line
            // feeds remain.
            body = body.replace("\r", "");
            mDescription.setText(body);
        }

        // The reminder date and time buttons follow the stored reminder_set flag, where 0 means
        // off.
        if (reminderSet == 0) {
            mReminder.setChecked(false);
            mReminderDateBtn.setEnabled(false);
            mReminderTimeBtn.setEnabled(false);
        } else {
            mReminder.setChecked(true);
            mReminderDateBtn.setEnabled(true);
            mReminderTimeBtn.setEnabled(true);
        }

        // The reminder Date is replaced only when the stored time parses; on a parse error the
        // current time from initControls stays.
        if (!TextUtils.isEmpty(reminderTime)) {
            try {
                // Stored times are read with the fixed pattern and then passed through the
                // local-time-zone helper before display.
                mReminderDate = UiUtils.convertLocalTimeZone(mTaskDateFormat.parse(reminderTime));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        switch (importance) {
            case PRIORITY_LOW_INDEX:
                mPriority.setSelection(PRIORITY_LOW_INDEX);
                break;
            case PRIORITY_NORMAL_INDEX:
                mPriority.setSelection(PRIORITY_NORMAL_INDEX);
                break;
            case PRIORITY_HIGH_INDEX:
                mPriority.setSelection(PRIORITY_HIGH_INDEX);
                break;

            default:
                // An importance outside 0 to 2 raises a JUnit AssertionFailedError here.
                Assert.fail("unknown tasks importance");
                break;
        }

        if (complete == 0) {
            mStatus.setSelection(STATUS_IN_PROGRESS_INDEX);
        } else {
            mStatus.setSelection(STATUS_COMPLETE_INDEX);
        }

        // The bounded box is checked only when both UTC start and due strings are present;
        // otherwise the date buttons are disabled and any single date that is present is still
        // loaded.
        if (!TextUtils.isEmpty(tmpStartDate) && !TextUtils.isEmpty(tmpDueDate)) {
            mBounded.setChecked(true);
            try {
                mStartDate = UiUtils.convertLocalTimeZone(mTaskDateFormat.parse(tmpStartDate));
                mDueDate = UiUtils.convertLocalTimeZone(mTaskDateFormat.parse(tmpDueDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        } else {
            mBounded.setChecked(false);
            mStartDateBtn.setEnabled(false);
            mDueDateBtn.setEnabled(false);

            if (!TextUtils.isEmpty(tmpStartDate)) {
                try {
                    mStartDate = UiUtils.convertLocalTimeZone(mTaskDateFormat.parse(tmpStartDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (!TextUtils.isEmpty(tmpDueDate)) {
                try {
                    mDueDate = UiUtils.convertLocalTimeZone(mTaskDateFormat.parse(tmpDueDate));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            // With one or both dates missing the defaults are the current time, so a loaded due
            // date earlier than the start moves the start to the due time with milliseconds
            // dropped; for example 12345 ms becomes 12000 ms.
            if (mDueDate.before(mStartDate)) {
                mStartDate.setTime(mDueDate.getTime() - mDueDate.getTime() % 1000);
            }
        }

        switch (sensitivity) {
            case SENSITIVITY_NORMAL_INDEX:
                mSensitivity.setSelection(SENSITIVITY_NORMAL_INDEX);
                break;
            case SENSITIVITY_PERSONAL_INDEX:
                mSensitivity.setSelection(SENSITIVITY_PERSONAL_INDEX);
                break;
            case SENSITIVITY_PRIVATE_INDEX:
                mSensitivity.setSelection(SENSITIVITY_PRIVATE_INDEX);
                break;
            case SENSITIVITY_CONFIDENTIAL_INDEX:
                mSensitivity.setSelection(SENSITIVITY_CONFIDENTIAL_INDEX);
                break;

            default:
                // A sensitivity outside 0 to 3 raises a JUnit AssertionFailedError here.
                Assert.fail("unknown TasksSensitivity");
                break;
        }

        // An empty category index shows the none label and leaves mCategoryIndex null.
        if (TextUtils.isEmpty(category)) {
            mEditCategoryBtn.setText(R.string.none);
        } else {
            mCategoryIndex = category;
            mEditCategoryBtn
                    .setText(UiUtils.getCategoryNames(TasksEditActivity.this, mCategoryIndex, false));
        }
    }

    /**
     * Turns the widgets into column values and either updates the edited task row or inserts a new
     * task into the folder selected in the spinner.
     */
    private void saveTask() {
        ContentValues values = new ContentValues();
        String mSaveSubject=mSubject.getText().toString();
        // An empty subject is stored as the no-title label, but the empty-task check further down
        // still uses the raw subject.
        values.put("subject", emptySubjectToPutNoSubject(mSaveSubject));

        // Position 1 gives importance 1, position 2 gives 2, and any other position, including -1
        // when nothing is selected, gives 0.
        int priorityIndex = mPriority.getSelectedItemPosition();
        if (priorityIndex == PRIORITY_NORMAL_INDEX) {
            values.put("importance", 1);
        } else if (priorityIndex == PRIORITY_HIGH_INDEX) {
            values.put("importance", 2);
        } else {
            values.put("importance", 0);
        }

        if (mReminder.isChecked()) {
            values.put("reminder_set", 1);
            // Only a checked reminder writes reminder_time, converted by the GMT helper and
            // formatted with the task pattern.
            values.put("reminder_time",
                    mTaskDateFormat.format(UiUtils.convertGMTZeroTimeZone(mReminderDate)));
        } else {
            values.put("reminder_set", 0);
        }

        int statusIndex = mStatus.getSelectedItemPosition();
        if (statusIndex == STATUS_IN_PROGRESS_INDEX) {
            values.put("complete", 0);
            // An in-progress task clears date_completed, so reopening a finished task removes its
            // completion date.
            values.putNull("date_completed");
        } else {
            values.put("complete", 1);
            // Completion date is today at local midnight with milliseconds removed, then converted
            // by the GMT helper.
            Date date = new Date();
            date.setHours(0);
            date.setMinutes(0);
            date.setSeconds(0);
            date.setTime(date.getTime() - date.getTime() % 1000);
            values.put("date_completed",
                    mTaskDateFormat.format(UiUtils.convertGMTZeroTimeZone(date)));
        }

        if (mBounded.isChecked()) {
            // Both dates are cut to midnight before saving, which also changes the shared Date
            // objects the date buttons hold.
            mStartDate.setHours(0);
            mStartDate.setMinutes(0);
            mStartDate.setSeconds(0);
            mStartDate.setTime(mStartDate.getTime() - mStartDate.getTime()
                    % 1000);
            mDueDate.setHours(0);
            mDueDate.setMinutes(0);
            mDueDate.setSeconds(0);
            mDueDate.setTime(mDueDate.getTime() - mDueDate.getTime() % 1000);

            // Each date is written twice: start_date and due_date as formatted local values, and
            // the utc columns after the GMT helper.
            values.put("start_date",
                    mTaskDateFormat.format(mStartDate));
            values.put("due_date",
                    mTaskDateFormat.format(mDueDate));
            values.put(
                    "utc_start_date",
                    mTaskDateFormat.format(UiUtils
                            .convertGMTZeroTimeZone(mStartDate)));
            values.put("utc_due_date",
                    mTaskDateFormat.format(UiUtils.convertGMTZeroTimeZone(mDueDate)));
        } else {
            values.putNull("start_date");
            values.putNull("due_date");
            values.putNull("utc_start_date");
            values.putNull("utc_due_date");
        }

        // A position outside 0 to 3 writes no sensitivity value at all.
        int sensitivityIndex = mSensitivity.getSelectedItemPosition();
        if (sensitivityIndex == SENSITIVITY_NORMAL_INDEX) {
            values.put("sensitivity", 0);
        } else if (sensitivityIndex == SENSITIVITY_PERSONAL_INDEX) {
            values.put("sensitivity", 1);
        } else if (sensitivityIndex == SENSITIVITY_PRIVATE_INDEX) {
            values.put("sensitivity", 2);
        } else if (sensitivityIndex == SENSITIVITY_CONFIDENTIAL_INDEX) {
            values.put("sensitivity", 3);
        }

        String mSaveDescription=mDescription.getText().toString();
        // An empty description is stored as a single space.
        if(TextUtils.isEmpty(mSaveDescription)){
            mSaveDescription=" ";
        }
        values.put("body", mSaveDescription);
        if (TextUtils.isEmpty(mCategoryIndex)) {
            values.putNull("categories");
        } else {
            values.put("categories",
                    UiUtils.getCategoryNames(TasksEditActivity.this, mCategoryIndex, true));
        }

        // An edit is saved with an update by row id; the folder spinner is hidden for edits, so
        // the folder is not changed.
        if (mItemRid != -1) {
            Uri uri = ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_URI, mItemRid);
            this.getContentResolver().update(uri, values, null, null);
        } else {
            // A new task that is unbounded, has an empty subject and an empty description is not
            // inserted, and no toast is shown.
            if(!mBounded.isChecked()&&TextUtils.isEmpty(mSaveSubject)
                    &&TextUtils.isEmpty(mDescription.getText())){
                return;
            }
            // The spinner's selected item id is a folder row id; it is mapped to the folder's
            // folder_id string for the folder_id column and also passed to addToFolder.
            values.put("folder_id", getFolderIdByRid(mTasksFolder.getSelectedItemId()));
            EasTasks.Tasks.addToFolder(this.getContentResolver(), values, mTasksFolder.getSelectedItemId());
        }

        if (mItemRid != -1) {
            Toast.makeText(this, R.string.saving_task, Toast.LENGTH_SHORT)
                    .show();
        } else {
            Toast.makeText(this, R.string.creating_task, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Returns the given subject, or the no-title label when it is null or empty.
     */
    private String emptySubjectToPutNoSubject(String mSaveSubject) {
        String mSubject=mSaveSubject;
        if(TextUtils.isEmpty(mSubject)){
            mSubject=this.getResources().getString(R.string.no_title_label);
        }
        return mSubject;
    }

    public void onClick(View v) {
        // Save always closes the activity after saveTask, even when saveTask skipped an empty new
        // task.
        if (v == mSaveBtn) {
            saveTask();
            finish();
        } else if (v == mCancelBtn) {
            finish();
        } else if (v == mEditCategoryBtn) {
            // Opens the category dialog seeded with the current index; only onSave changes the
            // state, storing the new index and relabelling the button.
            CategorySettingDialog categoryDlg = new CategorySettingDialog(
                    TasksEditActivity.this, 0, 0L, mCategoryIndex, true);

            categoryDlg.setOnCategorySettingButtonListener(new CategorySettingDialog.OnCategorySettingButtonListener() {
                public void onOK() {
                }

                public void onCancel() {
                }

                public void onSave(String categoryIndex) {
                    mCategoryIndex = categoryIndex;
                    String categoriesValue=UiUtils.getCategoryNames(TasksEditActivity.this, categoryIndex, false);
                    // An empty name list from the helper shows the none label on the button.
                    if(!TextUtils.isEmpty(categoriesValue)){
                        mEditCategoryBtn.setText(categoriesValue);
                    }else{
                        mEditCategoryBtn.setText(R.string.none);
                    }
                }
            });
            categoryDlg.show();
        }
    }

    /**
     * Sets up formats, listeners and the three shared Date objects, then fills the form for a new
     * task or an existing one. The order matters: formats and Date objects must exist before
     * loadTask parses into them, and the click listeners are attached last so they capture the
     * Date objects that loadTask may have replaced.
     */
    private void initControls() {
        mSystemDateFormat = UiUtils.getSystemDateFormat(this);
        // The Z in the pattern is quoted, so it is written as a literal letter and no zone is
        // parsed from it; time zone shifts are done by the UiUtils helpers around each parse and
        // format.
        mTaskDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                Locale.US);
        mSystemTimeFormat = UiUtils.getSystemTimeFormatObject(this);

        if (mEditCategoryBtn != null) {
            mEditCategoryBtn.setOnClickListener(this);
        }
        mSaveBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        mBounded.setOnCheckedChangeListener(this);
        mReminder.setOnCheckedChangeListener(this);

        // All three dates start at the current time, and the reminder has its seconds zeroed.
        mStartDate = new Date();
        mDueDate = new Date();
        mReminderDate = new Date();
        mReminderDate.setSeconds(0);

        // New task: start the folder loader, disable the date and reminder buttons, and preselect
        // normal priority.
        if (mItemRid == -1) {
            initChangeFolderSpinnerControl();
            mStartDateBtn.setEnabled(false);
            mDueDateBtn.setEnabled(false);
            mPriority.setSelection(1);
            mReminderDateBtn.setEnabled(false);
            mReminderTimeBtn.setEnabled(false);

            if (mIsMakeTask) {
                mMakeTaskQueryHandler = new MakeTaskQueryHandler(getContentResolver());
                String[] projection = {
                        "_id", "folder_type",
                        "display_from", "display_to",
                        "to_message", "from_message",
                        "cc", "bcc",
                        "subject", "date_received",
                        "importance", "flag_status",
                        "body", "body_type"
                };
                mMailItemRid = getIntent().getLongExtra(MAKE_TASK_MAIL_RID, -1);
                if (mMailItemRid != -1) {
                    Uri messageUri = ContentUris.withAppendedId(EasEmail.Messages.CONTENT_URI, mMailItemRid);
                    // The mail row is read off the main thread; onQueryComplete later overwrites
                    // the subject, description and priority.
                    mMakeTaskQueryHandler.startQuery(0, null, messageUri, projection, null, null, null);
                }
            }
        } else {
            // An existing task keeps its folder, so the folder label and spinner are hidden and no
            // folder loader is started.
            mChooseFolderLabel.setVisibility(View.GONE);
            mTasksFolder.setVisibility(View.GONE);
            loadTask();
        }
        updateTimeControls();
        mStartDateBtn.setOnClickListener(new DateClickListener(mStartDate));
        mDueDateBtn.setOnClickListener(new DateClickListener(mDueDate));
        mReminderDateBtn.setOnClickListener(new DateClickListener(mReminderDate));
        mReminderTimeBtn.setOnClickListener(new TimeClickListener(mReminderDate));
    }

    /**
     * Writes the date of the start, due and reminder Dates, and the reminder time, to their
     * buttons with the system formats.
     */
    private void updateTimeControls() {
        mStartDateBtn.setText(mSystemDateFormat.format(mStartDate));
        mDueDateBtn.setText(mSystemDateFormat.format(mDueDate));
        mReminderDateBtn.setText(mSystemDateFormat.format(mReminderDate));
        mReminderTimeBtn.setText(mSystemTimeFormat.format(mReminderDate));
    }

    /**
     * Shows a yes-only alert; an unknown code shows the dialog with no message.
     */
    private void showAlertDialog(int error) {
        AlertDialog dlg = new AlertDialog.Builder(this).setIcon(
                android.R.drawable.ic_dialog_alert).setPositiveButton(
                android.R.string.yes, null).create();
        switch (error) {
            case ERROR_ENDTIME_NOT_PRESENT_STARTTIME:
                dlg.setMessage(getResources().getString(
                        R.string.error_end_time_later_start_time));
                break;

            default:
                break;
        }
        dlg.show();
    }

    /**
     * String adapter for the fixed spinners, reusing the folder spinner's item layouts with the
     * text placed in the tasks_folder_name view.
     */
    private class TasksSimpleSpinnerAdapter extends ArrayAdapter<String> {
        public TasksSimpleSpinnerAdapter(Context context, String[] objects) {
            super(context, R.layout.tasks_spinner_item,
                    R.id.tasks_folder_name, objects);
            setDropDownViewResource(R.layout.tasks_spinner_dropdown_item);
        }
    }

    /**
     * Cursor adapter for the folder spinner that shows display_name and checks the row whose _id
     * equals the spinner's current selection.
     */
    private class TasksSpinnerAdapter extends ResourceCursorAdapter {
        public TasksSpinnerAdapter(Context context, Cursor c) {
            super(context, R.layout.tasks_spinner_item, c);
            setDropDownViewResource(R.layout.tasks_spinner_dropdown_item);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            CheckedTextView name = (CheckedTextView)view
                    .findViewById(R.id.tasks_folder_name);
            name.setText(cursor
                    .getString(cursor
                            .getColumnIndexOrThrow("display_name")));
            long taskId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));

            if (mTasksFolder.getSelectedItemId() == taskId) {
                name.setChecked(true);
            } else {
                name.setChecked(false);
            }
        }
    }

    /**
     * Builds a selection for folders of kind 7 or 15 whose parent_id is not the folder_id of any
     * folder with folder_type 4.
     */
    public static String getTasksFolderQuery() {
        StringBuffer sbuf = new StringBuffer();

        sbuf.append("(folder_kind=7 or folder_kind=15)");

        sbuf.append(" and ");
        sbuf.append("parent_id not in ( select folder_id");
        sbuf.append(" from "); 
        sbuf.append("folders where ");
        sbuf.append("folder_type=4");
        sbuf.append(") ");
        return sbuf.toString();
    }

    /**
     * Loads the _id and display_name of every task folder, ordered by folder_type and then by
     * localized name; the loader id is not checked.
     */
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, EasTasks.Folders.CONTENT_URI, new String[] {
                "_id", "display_name"
        }, null, null,
                "folder_type ASC, display_name COLLATE LOCALIZED ASC");
    }

    /**
     * Maps a folder row _id to its folder_id string, returning null when no row matches or the
     * query returns no cursor.
     */
    private String getFolderIdByRid(long folderId) {
        String id = null;
        Cursor cursor = getContentResolver().query(EasTasks.Folders.CONTENT_URI,
                new String[] {
                    "folder_id"
                }, "_id=" + folderId,
                null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    id = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        }
        return id;
    }

    /**
     * Sets a new cursor adapter on the folder spinner each time the folder loader delivers, then
     * selects the preset folder row if one was given, or otherwise the first folder with
     * folder_type 7.
     */
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (null != data) {
            TasksSpinnerAdapter adapter = new TasksSpinnerAdapter(this, data);
            mTasksFolder.setAdapter(adapter);

            if (mCurrentFolderRid != -1) {
                // The loop does not stop at a match, so if two positions shared the id the later
                // one would end up selected.
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (adapter.getItemId(i) == mCurrentFolderRid) {
                        mTasksFolder.setSelection(i);
                    }
                }
            } else {
                // With no preset folder, the default is the first row with folder_type 7; if none
                // exists the spinner keeps its first position.
                Cursor cursor = getContentResolver().query(EasTasks.Folders.CONTENT_URI,
                        new String[] {"_id"},
                        "folder_type=7",
                        null, null);
                if (null != cursor) {
                    try {
                        if (cursor.moveToFirst()) {
                            long defaultTaskFolderRowId = cursor.getLong(0);

                            for (int i = 0; i < adapter.getCount(); i++) {
                                if (adapter.getItemId(i) == defaultTaskFolderRowId) {
                                    mTasksFolder.setSelection(i);
                                }
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                }
            }
        }
    }

    /**
     * Nothing to release, because no adapter keeps a reference to the old cursor outside the
     * spinner.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Starts folder loader 0, or restarts it when one already exists so the folder spinner is
     * refilled with fresh data.
     */
    private void initChangeFolderSpinnerControl() {
        Loader<Cursor> loader = getLoaderManager().getLoader(0);
        if (loader == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }
}
