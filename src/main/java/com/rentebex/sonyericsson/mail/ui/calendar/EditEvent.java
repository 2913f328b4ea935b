/*
 * Lets the user create, copy or edit an EasCalendar event, or one occurrence of a repeating
 * series, and writes it back with sync flags and attendee mail. onCreate picks the mode from the
 * intent's data URI and modify type, loads the stored row into fields and a mInitialValues
 * snapshot, and wires the widgets that onResume then fills. save() reads the widgets through
 * getContentValuesFromUi, checks times, recurrence and reminder, and then inserts, updates, writes
 * an exception row, or defers to a Handler after a confirm dialog. Each write is mirrored into the
 * default account's built-in calendar, and each time change restarts an overlap check.
 */
package com.rentebex.sonyericsson.mail.ui.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.LoaderManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.HideReturnsTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.provision.DataEncryption;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.providers.helper.CalendarTimeZoneUtilities;
import com.rentebex.sonyericsson.mail.providers.helper.DateException;
import com.rentebex.sonyericsson.mail.providers.helper.Duration;
import com.rentebex.sonyericsson.mail.providers.helper.EventRecurrence;
import com.rentebex.sonyericsson.mail.providers.helper.MSTimeZone;
import com.rentebex.sonyericsson.mail.providers.helper.RecurrenceProcessor;
import com.rentebex.sonyericsson.mail.providers.helper.RecurrenceSet;
import com.rentebex.sonyericsson.mail.providers.helper.TimeZoneHelper;
import com.rentebex.sonyericsson.mail.providers.objects.CalendarObjects;
import com.rentebex.sonyericsson.mail.providers.sync_calendar.PlatformCalendarOperation;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.calendar.helper.ExceptionRecurrenceHelper;
import com.rentebex.sonyericsson.mail.ui.calendar.helper.TimeHelper;
import com.rentebex.sonyericsson.mail.ui.common.CategorySettingDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Acts as its own listener for buttons, dialogs and the folder-list loader; onClick(View),
 * onClick(DialogInterface) and onCancel dispatch by comparing the event source with the fields
 * that hold each button or dialog.
 */
public class EditEvent extends ViewObserveFromServer implements View.OnClickListener,
	DialogInterface.OnCancelListener, DialogInterface.OnClickListener,
	LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Bundle keys for state kept across recreation; onSaveInstanceState writes all four, and both
     * onCreate and onRestoreInstanceState read them back.
     */
    private static final String BUNDLE_KEY_RESTORE_START_TIME = "start_time"; //$NON-NLS-1$

    private static final String BUNDLE_KEY_RESTORE_END_TIME = "end_time"; //$NON-NLS-1$

    /**
     * The same key also names the modify-type extra that onCreate reads from the starting intent,
     * so callers and the saved bundle share one key.
     */
    private static final String BUNDLE_KEY_RESTORE_MODIFY_TYPE = "modify_time"; //$NON-NLS-1$

    private static final String BUNDLE_KEY_RESTORE_FOLDER_ID = "forder_id"; //$NON-NLS-1$

    /**
     * Intent extras for building an event from a mail message: when the flag is true, onCreate
     * queries the message whose row id is in MAKE_EVENT_MAIL_RID and prefills title and
     * description from it.
     */
    public static final String IS_MAKE_EVENT = "is_make_event";

    public static final String MAKE_EVENT_MAIL_RID = "make_event_mail_id";

    /**
     * Boolean intent extra read only on the new-event path, to start with the all-day box checked.
     */
    public static final String EVENT_ALL_DAY = "allDay"; //$NON-NLS-1$

    /**
     * onPrepareOptionsMenu shows exactly one of the two groups, depending on whether the repeat
     * container is visible; the item ids choose which visibility onOptionsItemSelected applies.
     */
    private static final int MENU_GROUP_SHOW_OPTIONS = 1;

    private static final int MENU_GROUP_HIDE_OPTIONS = 2;

    private static final int MENU_HIDE_EXTRA_OPTIONS = 2;

    private static final int MENU_SHOW_EXTRA_OPTIONS = 1;

    /**
     * Column list for reading an event row. The numbered positions matter only where a column is
     * read by index, as EVENT_INDEX_RRULE reads position 8; other reads look their indexes up by
     * name.
     */
    private static final String[] EVENT_PROJECTION = new String[] { "_id", // 0
	    "title", // 1
	    "description", // 2
	    "eventLocation", // 3
	    "allday", // 4
	    "start_time_millis", // 5
	    "duration", // 6
	    "timezone_java", // 7
	    "rrule", // 8
	    "item_id", // 9
	    "reminder", // 10
	    "folder_id", // 11
	    "attendees_count", // 12
	    "dt_stamp", // 13
	    "folder_rowid", // 14
	    "end_time_millis", // 15
	    "sync_dirty", // 16
	    "exrule", // 17
	    "original_event_id", // 18
	    "exception_id", // 19
	    "dtstart", // 20
	    "dtend", // 21
	    "timezone", // 22
	    "busy_status", // 23
	    "sensitivity", // 24
	    "categories_index", // 25
	    "categories", //26
    };

    /**
     * Exception columns read by position in exceptionLoopAndReturnCount: 0 is the id, 1
     * start_time, 2 end_time, 4 is_deleted.
     */
    private static final String[] PROJECTION_EXCEPTION = new String[] {
	    "eas_exception._id exception_id",
	    "start_time", "end_time",
	    "exception_start_time", "is_deleted" };

    /**
     * Exception columns read by position in updateExceptionEventAndGetExDates: 0 id, 1
     * exception_start_time, 6 start_time, 7 end_time, 8 all_day_event, 9 is_deleted.
     */
    private static final String[] PROJECTION_EXCEPTION_FOR_UPDATE = new String[] {
	    "eas_exception._id exception_id",
		    "exception_start_time",
		    "subject", "body",
		    "reminder", "location",
		    "start_time", "end_time",
		    "all_day_event", "is_deleted" };

    /**
     * Edit modes passed in the modify-type extra: SELECTED edits one occurrence as an exception
     * row, ALL edits the whole series, COPY opens a stored event as the template for a new one,
     * and UNINITIALIZED is the default when no mode is passed.
     */
    public static final int MODIFY_UNINITIALIZED = 0;

    public static final int MODIFY_SELECTED = 1;

    public static final int MODIFY_ALL = 2;

    public static final int MODIFY_ALL_FOLLOWING = 3;

    public static final int MODIFY_COPY = 4;

    private static final int MODIFY_OK = 0;

    /**
     * Values stored in mRecurrenceIndexes; a spinner position maps to one of these through that
     * list, so the numbers do not have to match spinner positions.
     */
    private static final int DOES_NOT_REPEAT = 0;

    private static final int REPEATS_DAILY = 1;

    private static final int REPEATS_EVERY_WEEKDAY = 2;

    private static final int REPEATS_MONTHLY_ON_DAY = 5;

    private static final int REPEATS_MONTHLY_ON_DAY_COUNT = 4;

    private static final int REPEATS_YEARLY = 6;

    private static final int REPEATS_CUSTOM = 7;

    /**
     * Extra keys in mInitialValues holding the start and end millis as first shown; onKeyDown
     * compares against them to detect a time change.
     */
    private static final String INIT_BEGIN = "INIT_BEGIN";

    private static final String INIT_END = "INIT_END";

    /**
     * Only one reminder row is ever added: addReminder stops at this count and saveReminders
     * rejects any other count. REMINDER_TYPE is the tag a remove button must carry for onClick to
     * drop its row from mReminderItems.
     */
    private static final int MAX_REMINDERS = 1;

    private static final int REMINDER_TYPE = 1;

    /**
     * Column positions in the folder cursor built by onCreateLoader: 0 is _id, 1 is display_name.
     */
    private static final int CALENDARS_INDEX_DISPLAY_NAME = 1;

    private static final int CALENDARS_INDEX_ID = 0;

    /**
     * Position of rrule in EVENT_PROJECTION.
     */
    private static final int EVENT_INDEX_RRULE = 8;

    /**
     * True when started to build an event from a mail; read once in onCreate.
     */
    public boolean mIsMakeEvent = false;

    private long mMailItemRid = -1;

    private Button mStartDateButton;

    private Button mEndDateButton;

    private Button mStartTimeButton;

    private Button mEndTimeButton;

    private EditText mTitleTextView;

    private TextView mLocationTextView;

    private TextView mDescriptionTextView;

    private CheckBox mAllDayCheckBox;

    private Spinner mSensitivitySpinner;

    private Spinner mBusyStatusSpinner;

    private LinearLayout mRemindersContainer;

    /**
     * Inflated reminder rows, each holding a spinner whose position indexes mReminderValues; never
     * more than MAX_REMINDERS entries.
     */
    private ArrayList<LinearLayout> mReminderItems = new ArrayList<LinearLayout>(0);

    /**
     * Non-zero when the opened row is an occurrence stored as its own event whose series row has
     * this id; getRealEventId then returns it in place of mEventId.
     */
    private long mOriginalEventId = 0;

    private Spinner mCalendarsSpinner;

    private Spinner mRepeatsSpinner;

    private LinearLayout mRecurrenceContainer;

    private LinearLayout mCategoryLayout;

    /**
     * Parallel lists: mReminderValues holds minutes in ascending order and mReminderLabels the
     * matching text at the same index; addMinutesToList inserts into both together to keep them
     * aligned.
     */
    private ArrayList<Integer> mReminderValues;

    private ArrayList<String> mReminderLabels;

    /**
     * Editable start and end; the pickers change them in place, while INIT_BEGIN and INIT_END in
     * mInitialValues keep the first values for comparison.
     */
    private Time mStartTime;

    private Time mEndTime;

    /**
     * Until date for the repeat rule, kept as a UTC Time; onCreate defaults it to the first of the
     * month two months after the start, and populateRepeats replaces it with the rule's until or
     * last occurrence.
     */
    private Time mUntilTime;

    private CheckBox mUntilCheckBox;

    private Button mUntilButton;

    private View mRemindersSeparator;

    /**
     * Working recurrence: parsed from mRrule in onResume, rebuilt by updateRecurrenceRule from the
     * spinner, and formatted into the rrule string that is saved.
     */
    private EventRecurrence mEventRecurrence = new EventRecurrence();

    /**
     * Maps each repeat spinner position to a REPEATS_* value; populateRepeats rebuilds it together
     * with the adapter.
     */
    private ArrayList<Integer> mRecurrenceIndexes = new ArrayList<Integer>(0);

    private int mDefaultReminderMinutes;

    /**
     * Snapshot of the stored event and of the first shown times, used for change detection on
     * back, by the exception and rule logic, and by getInitValues for the base class.
     */
    private ContentValues mInitialValues;

    private ProgressDialog mLoadingCalendarsDialog;

    private AlertDialog mNoCalendarsDialog;

    private Cursor mEventCursor;

    private QueryHandler mQueryHandler;

    private Uri mUri;

    private Uri mSavedUri;

    /**
     * Set when a save was requested before the folder query finished; QueryHandler then saves and
     * finishes once folders are known, and cancelling the loading dialog clears it.
     */
    private boolean mSaveAfterQueryComplete;

    private boolean mCalendarsQueryComplete;

    /**
     * Start and end of the series, parsed from dtstart and dtend; for an occurrence that has a
     * series row these are replaced by the series' values.
     */
    private long mStartTimeMillis = 0L;

    private Button mSaveButton;

    private Button mDiscardButton;

    private Button mCategoryButton;

    private String mCategoryIndex;

    /**
     * Folder columns for the first folder query; only the row count of its result is used, to
     * detect that no folders exist.
     */
    private String[] FOLDER_PROJECTION = new String[] { "_id", "display_name",
	    "folder_type", "unread_count", "auto_sync" };

    private long mEndTimeMillis = 0L;

    private String mTitle;

    private String mLocation;

    private String mDescription;

    /**
     * Folder row id: starts as the current calendar preference, is overwritten from the stored row
     * or the saved bundle, and for a new event is taken from the folders spinner when values are
     * built.
     */
    long mFolderId;

    /**
     * Reminder minutes of the stored row, or -1 when the column is null.
     */
    private int mReminder;

    private int mSensitivity;

    private String mRrule;

    /**
     * True when the series row has a null reminder; onCreate then disables the reminder spinner.
     */
    private boolean mNullOriginalReminder;

    /**
     * Row id of the opened event.
     */
    private long mEventId = 0;
    /**
     * Exception row linked to the opened event; non-zero only for an occurrence that already has
     * one.
     */
    private long mExceptionId = 0;
    /**
     * Reminder of the series row; read from the database only when mOriginalEventId is set, and
     * compared with -1 in updateItemsVisibility.
     */
    private long mOrignalReminder;

    /**
     * Current edit mode, one of the MODIFY_* values; kept across recreation.
     */
    private int mModification = MODIFY_UNINITIALIZED;
    private MakeEventQueryHandler mMakeEventQueryHandler;

    /**
     * Background overlap check in flight; checkConflictEvent cancels any previous one before
     * starting another, so only the latest range can toast.
     */
    private AsyncConflictChecker mAsyncConflictChecker = null;

    private AttendeesUI mAttendeeUi;

    /**
     * Runs after the user confirms a series edit whose new rule is empty: the opened row is
     * deleted and a fresh non-repeating row is inserted from the widgets, marked dirty and
     * mirrored into the built-in calendar.
     */
    private Handler mRemoveEventHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    try {
		switch (msg.what) {
		case 0:
		    // The dialog can be answered after the activity started finishing; nothing is written
		    // then.
		    if (isFinishing()) {
			return;
		    }
		    ContentResolver cr = getContentResolver();
		    ContentValues values = getContentValuesFromUi();
		    // The row is deleted and inserted anew rather than updated, so makeMustFieldForInsert
		    // supplies fresh required fields for mFolderId.
		    cr.delete(mUri, null, null);
		    EasCalendar.Events.makeMustFieldForInsert(values, cr, mFolderId, null);
		    values.put("sync_dirty", 1);
		    Uri uri = cr.insert(EasCalendar.Events.CONTENT_URI, values);
		    newEventInBuildInCalendar(cr, uri);
		    showToast();
		    finish();
		    break;
		}
		super.handleMessage(msg);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    };

    /**
     * Runs after the user confirms a series edit whose rule or times changed. It rebuilds the
     * rule, then decides whether stored exceptions still fit: a new frequency or a new start day
     * of the month drops the exdate list, otherwise exceptions outside the new range are deleted
     * and the rest are shifted and collected again.
     */
    private Handler mChangeEventHandler = new Handler() {
	@Override
	public void handleMessage(Message msg) {
	    try {
		switch (msg.what) {
		case 0:
		    if (isFinishing()) {
			return;
		    }
		    ContentResolver cr = getContentResolver();
		    ContentValues values = getContentValuesFromUi();
		    String timezone = values.getAsString("timezone");
		    MSTimeZone msTimeZone = new MSTimeZone(timezone);
		    TimeZone easTimeZone = msTimeZone.getTimeZone();

		    // Sets rrule and duration in values and may reject the recurrence with a dialog;
		    // mRrule is updated as a side effect.
		    if (!addRecurrenceRuleOnException(values, easTimeZone)) {
			return;
		    }
		    // Rule as stored before editing, compared with the edited mEventRecurrence.
		    EventRecurrence rrule = new EventRecurrence();
		    String recur = mInitialValues.getAsString("rrule");
		    if (!TextUtils.isEmpty(recur)) {
			rrule.parse(recur);
		    }
		    values.put("sync_dirty", 1);
		    Time time = new Time();
		    time.parse(values.getAsString("dtstart"));
		    long startTime = time.toMillis(true);
		    // A non-repeating result cannot keep any exceptions.
		    if (mRrule == null) {
			values.putNull("exrule");
		    } else if (mEventRecurrence.freq != rrule.freq) {
			// exrule is cleared when the recurrence frequency changes
			values.putNull("exrule");
		    } else {
			// Compares the month day of the new and the stored dtstart; one Time is reused for
			// both parses.
			int newDay = time.monthDay;
			time.parse(mInitialValues.getAsString("dtstart"));
			int oldDay = time.monthDay;
			if (newDay != oldDay) {
			    values.putNull("exrule");
			} else {
			    // With an until, exceptions after it or before the new start are deleted; without
			    // one, only those before the new start. For example, a start moved to day 10 with
			    // the until on day 20 keeps exceptions whose start lies between those two days.
			    if (mEventRecurrence.until != null) {
				time.parse(mEventRecurrence.until);
				long until = time.toMillis(true);
				cr.delete(
					EasCalendar.Exceptions.CONTENT_URI,
					"event_id=" + mEventId + " and ( " //$NON-NLS-1$//$NON-NLS-2$
						+ "exception_start_time_millis"
						+ "> " + until //$NON-NLS-1$
						+ " or " + "exception_start_time_millis" //$NON-NLS-1$
						+ " < " + startTime + ")", null); //$NON-NLS-1$ //$NON-NLS-2$
			    } else {
				cr.delete(
					EasCalendar.Exceptions.CONTENT_URI,
					"event_id=" + mEventId + " " //$NON-NLS-1$//$NON-NLS-2$
						+ " and " + "exception_start_time_millis" //$NON-NLS-1$
						+ " < " + startTime, null); //$NON-NLS-1$
			    }
			    // Shifts the kept exceptions, drops any that now collide with series occurrences,
			    // and returns the comma list of their times for exrule.
			    String exDates = updateExceptionEventAndGetExDates(cr, mEventId,
				    easTimeZone, values);
			    values.put("exrule", exDates);
			}
		    }
		    // startTime is passed so that a snoozed alert for that start is reset with the new
		    // reminder.
		    updateEvent(cr, values, mUri, null, startTime);
		    updateEventInBuildInCalendar(cr, mUri);

		    showToast();
		    finish();
		    break;
		}
		super.handleMessage(msg);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}
    };

    /**
     * Device time zone id captured when the class loads.
     */
    static final String DEFAULT_TIMEZONE = TimeZone.getDefault().getID();
    /**
     * First day of the week for the default locale, written into each built rule as wkst.
     */
    private int mFirstDayOfWeek;
    /**
     * Comma-terminated list of exception start times for the series, from getExDate; used as
     * exdates when validating a rule and as the base of the exdate list for a new exception.
     */
    private String mExRule = null;

    /**
     * mOriginalAllDay is the series' all-day flag (the opened row's, or its series row's);
     * mCurrentOriginalAllDay is always the opened row's.
     */
    private boolean mOriginalAllDay = false;
    private boolean mCurrentOriginalAllDay = false;

    /**
     * Raw start and end millis columns of the opened row; MODIFY_ALL shows these instead of the
     * instance times from the intent.
     */
    private long mStartTimeMillisInDB = 0;
    private long mEndTimeMillisInDB = 0;
    /**
     * Duration text of the series, given to ExceptionRecurrenceHelper.
     */
    private String mDuration;
    /**
     * exception_start_time of the opened row's exception, or null; when set it is reused as the
     * exception key instead of one derived from the instance begin.
     */
    private String mExceptionDate = null;
    /**
     * Java time zone built from the stored Exchange time zone string; used to show and build until
     * dates.
     */
    private TimeZone mMSTimeZone;
    /**
     * Busy status used when the spinner has no selection; replaced by the stored value on edit or
     * copy.
     */
    private int mBusyStatus = 2;

    /**
     * Moves the cursor to the end of a recipient field when it gains focus; the view must be a
     * MultiAutoCompleteTextView or the cast throws.
     */
    View.OnFocusChangeListener mOnFocusChangeRecipient = new View.OnFocusChangeListener() {
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	    if (hasFocus) {
		MultiAutoCompleteTextView textView = (MultiAutoCompleteTextView) v;
		textView.setSelection(textView.getText().length());
	    }
	}
    };

    /**
     * Cancelling the loading dialog drops the pending save; cancelling the no-folders dialog
     * closes the screen.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
	if (dialog == mLoadingCalendarsDialog) {
	    mSaveAfterQueryComplete = false;
	} else if (dialog == mNoCalendarsDialog) {
	    finish();
	}
    }

    /**
     * Mirrors an exception write: the built-in calendar operation is built from the series id and
     * the exception row id at the end of uri. Nothing happens when getDefaultAccountName returns
     * null, which holds for each mirror method below.
     */
    private void updateExceptionEventInBuildInCalendar(ContentResolver cr, long eventId, Uri uri) {

	String defaultAccount = EasUtils.getDefaultAccountName(this);

	if (defaultAccount != null) {
	    long id = ContentUris.parseId(uri);

	    PlatformCalendarOperation operator = PlatformCalendarOperation
		    .createExceptionDatabaseOperation(cr, defaultAccount, eventId, id);
	    operator.syncUpdateOperation("_id=" + eventId, null);
	}
    }

    /**
     * Mirrors an update of the row whose id ends uri.
     */
    private void updateEventInBuildInCalendar(ContentResolver cr, Uri uri) {

	String defaultAccount = EasUtils.getDefaultAccountName(this);
	if (defaultAccount != null) {
	    long id = ContentUris.parseId(uri);

	    PlatformCalendarOperation operator = PlatformCalendarOperation
		    .createDatabaseOperation(cr, defaultAccount, id);
	    operator.syncUpdateOperation("_id=" + id, null);
	}
    }

    /**
     * Same as the Uri overload, with the row id given directly.
     */
    private void updateEventInBuildInCalendar(ContentResolver cr, long id) {
	String defaultAccount = EasUtils.getDefaultAccountName(this);
	if (defaultAccount != null) {
	    PlatformCalendarOperation operator = PlatformCalendarOperation
		    .createDatabaseOperation(cr, defaultAccount, id);
	    operator.syncUpdateOperation("_id=" + id, null);
	}
    }

    /**
     * Series-wide mirror used after a MODIFY_ALL save, built through
     * createNoChangeAllExceptionDatabaseOperation.
     */
    private void updateAllNoChangeEventInBuildInCalendar(ContentResolver cr, long id) {
	String defaultAccount = EasUtils.getDefaultAccountName(this);
	if (defaultAccount != null) {
	    PlatformCalendarOperation operator = PlatformCalendarOperation
		    .createNoChangeAllExceptionDatabaseOperation(cr, defaultAccount, id);
	    operator.syncUpdateOperation("_id=" + id, null);
	}
    }

    /**
     * Mirrors a newly inserted row; the id comes from the uri the insert returned.
     */
    private void newEventInBuildInCalendar(ContentResolver cr, Uri uri) {
	String defaultAccount = EasUtils.getDefaultAccountName(this);

	if (defaultAccount != null) {
	    long id = ContentUris.parseId(uri);
	    PlatformCalendarOperation operator = PlatformCalendarOperation
		    .createDatabaseOperation(cr, defaultAccount, id);
	    operator.syncInsertOperation(id);

	}
    }

    /**
     * Positive button of the no-folders dialog closes the screen.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
	if (dialog == mNoCalendarsDialog) {
	    finish();
	}
    }

    /**
     * Lets the base class read the snapshot of stored values.
     */
    @Override
    protected ContentValues getInitValues() {
	return mInitialValues;
    }

    /**
     * Restores times, mode and folder written by onSaveInstanceState; mStartTime and mEndTime
     * already exist because onCreate ran first.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
	super.onRestoreInstanceState(savedInstanceState);
	if (savedInstanceState != null) {
	    long start = savedInstanceState.getLong(BUNDLE_KEY_RESTORE_START_TIME);
	    long end = savedInstanceState.getLong(BUNDLE_KEY_RESTORE_END_TIME);
	    mModification = savedInstanceState.getInt(BUNDLE_KEY_RESTORE_MODIFY_TYPE);
	    mFolderId = savedInstanceState.getLong(BUNDLE_KEY_RESTORE_FOLDER_ID);
	    mStartTime.set(start);
	    mEndTime.set(end);
	}
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
	super.onSaveInstanceState(outState);

	// normalize returns the millis, so each Time is corrected and converted in one step.
	outState.putLong(BUNDLE_KEY_RESTORE_START_TIME, mStartTime.normalize(false));
	outState.putLong(BUNDLE_KEY_RESTORE_END_TIME, mEndTime.normalize(false));
	outState.putInt(BUNDLE_KEY_RESTORE_MODIFY_TYPE, mModification);
	outState.putLong(BUNDLE_KEY_RESTORE_FOLDER_ID, mFolderId);
    }

    /**
     * Dispatches view clicks: save, discard, the category picker, and any other click, which is
     * treated as a reminder row's remove button.
     */
    @Override
    public void onClick(View v) {
	if (v == mSaveButton) {
	    // The class lock serializes saves, and the isFinishing check stops a second tap from
	    // saving again once the first save has finished the activity.
	    synchronized (EditEvent.class) {

		if (!isFinishing() && save()) {
		    finish();
		}
	    }
	} else if (v == mDiscardButton) {
	    finish();
	} else if (v == mCategoryButton) {
	    CategorySettingDialog categoryDlg = new CategorySettingDialog(this, 0, 0,
		    mCategoryIndex, true);

	    categoryDlg
		    .setOnCategorySettingButtonListener(new CategorySettingDialog.OnCategorySettingButtonListener() {
			@Override
			public void onSave(String category) {
			    mCategoryIndex = category;
			    String categoryString = UiUtils.getCategoryNames(EditEvent.this,
				    category, false);
			    if (!TextUtils.isEmpty(categoryString)) {
				mCategoryButton.setText(categoryString);
			    } else {
				mCategoryButton.setText(R.string.none);
			    }
			}

			@Override
			public void onOK() {

			}

			@Override
			public void onCancel() {
			}
		    });

	    categoryDlg.show();
	} else {
	    // The remove button sits inside the row and the row inside the container; removing the row
	    // view and, for reminder rows, its list entry keeps mReminderItems and the screen in step.
	    // The button's tag must be an Integer for the cast below.
	    LinearLayout item = (LinearLayout) v.getParent();
	    LinearLayout parent = (LinearLayout) item.getParent();
	    parent.removeView(item);
	    if ((Integer) v.getTag() == REMINDER_TYPE) {
		mReminderItems.remove(item);
	    }
	    updateItemsVisibility();
	}
    }

    /**
     * Recomputes the exdate list for a series whose start moved. Each exception start is shifted
     * by the distance between the new and the stored dtstart; for an all-day series the shifted
     * instant is written as its wall-clock time in the event zone with a Z suffix. The first pass
     * collects these strings and feeds live exceptions to a helper; the second deletes exceptions
     * that now collide with a series occurrence and rewrites the rest. Returns the
     * comma-terminated list, or an empty string when there are none.
     */
    private String updateExceptionEventAndGetExDates(ContentResolver cr, long eventId,
	    TimeZone easTimeZone, ContentValues values) {
	Cursor cursor = null;
	StringBuffer exceptionTimes = new StringBuffer();
	StringBuffer exceptionDBTimes = new StringBuffer();
	long begin = getTimeMillis(mInitialValues.getAsString("dtstart"));
	boolean bChangeDate = false;
	boolean bAllDay = isAllDayInOriginal();
	long startTimeMillis = 0;
	long duration = 0;
	String durationStr = "";
	// When values carries allday, the shift is the new dtstart minus the stored one; for example a
	// stored 09:00 start moved to 10:30 on the same day shifts each exception by 90 minutes.
	// Without that key the shift stays 0 and no helper is made.
	if (values.containsKey("allday")) {
	    bChangeDate = true;
	    if (values.getAsInteger("allday") == 1) {
		bAllDay = true;
	    } else {
		bAllDay = false;
	    }
	    startTimeMillis = getTimeMillis(values.getAsString("dtstart"));
	    duration = startTimeMillis - begin;
	    durationStr = values.getAsString("duration");
	}

	long endTimeDurationMillis = 0;
	// An empty or unparsable duration leaves the end offset at 0.
	if (!TextUtils.isEmpty(durationStr)) {
	    Duration dur = new Duration();
	    try {
		dur.parse(durationStr);
		endTimeDurationMillis = dur.getMillis();
	    } catch (DateException e2) {
		e2.printStackTrace();
	    }
	}

	// The helper expands the moved series and reports which exception times collide with it.
	ExceptionRecurrenceHelper helper = null;
	if (bChangeDate) {
	    helper = new ExceptionRecurrenceHelper(startTimeMillis, easTimeZone, mRrule, null,
		    durationStr);
	}

	try {
	    String where = "event_id = " + eventId; //$NON-NLS-1$
	    cursor = cr.query(EasCalendar.Exceptions.CONTENT_URI, PROJECTION_EXCEPTION_FOR_UPDATE, where,
		    null, null);
	    if (cursor != null && cursor.moveToFirst()) {
		do {
		    String exceptionStartTime = cursor.getString(1);
		    Time time = new Time();
		    time.parse(exceptionStartTime);
		    long exceptionStartMillis = time.toMillis(true);
		    // The same shift is applied to each exception's original start.
		    exceptionStartMillis += duration;
		    time.set(exceptionStartMillis);
		    exceptionStartTime = time.format2445();
		    String startExceptionTime = exceptionStartTime;
		    // All-day series key exceptions by the date in the event zone, so the shifted instant
		    // is re-read in that zone.
		    if (bAllDay) {
			Calendar calendar = Calendar.getInstance(easTimeZone);
			calendar.setTimeInMillis(exceptionStartMillis);
			String startTime = String.format(Locale.US, "%04d%02d%02dT%02d%02d%02dZ", //$NON-NLS-1$
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
			startExceptionTime = startTime;
		    }
		    // exceptionDBTimes keeps the Time-formatted value stored in the row; exceptionTimes
		    // keeps the key used for the rule, which differs only for all-day series.
		    exceptionDBTimes.append(exceptionStartTime);
		    exceptionDBTimes.append(","); //$NON-NLS-1$
		    exceptionTimes.append(startExceptionTime);
		    exceptionTimes.append(","); //$NON-NLS-1$
		    // Only live exceptions with both times set are registered, using their actual start
		    // and end.
		    if (helper != null) {
			int isDeleted = cursor.getInt(9);
			String startTimeString = cursor.getString(6);
			String endTimeString = cursor.getString(7);
			long id = cursor.getLong(0);
			if (TextUtils.isEmpty(startTimeString) == false
				&& TextUtils.isEmpty(endTimeString) == false && isDeleted == 0) {
			    Time startExTime = new Time();
			    startExTime.parse(startTimeString);
			    Time endExTime = new Time();
			    endExTime.parse(endTimeString);
			    long startTime = startExTime.toMillis(true);
			    long endTime = endExTime.toMillis(true);
			    helper.addExceptionInstance(id, startTime, endTime);

			}
		    }
		} while (cursor.moveToNext());
	    }
	    if (helper != null) {
		// The helper gets the stored-format list so expansion skips those occurrences.
		helper.setExceptionDate(exceptionDBTimes.toString());
	    }
	    TimeZone localTimeZone = TimeZone.getDefault();
	    String retExceptionTime = exceptionTimes.toString();
	    // Second pass over the same cursor, repeating the shift so each row yields the same
	    // strings as in the first pass.
	    if (cursor != null && cursor.moveToFirst()) {
		do {
		    ContentValues updateValues = new ContentValues();
		    String exceptionStartTime = cursor.getString(1);
		    Time time = new Time();
		    time.parse(exceptionStartTime);
		    long exceptionId = cursor.getLong(0);
		    long exceptionStartMillis = time.toMillis(true);
		    exceptionStartMillis += duration;
		    time.set(exceptionStartMillis);
		    exceptionStartTime = time.format2445();
		    String startExceptionTime = exceptionStartTime;
		    if (bAllDay) {
			Calendar calendar = Calendar.getInstance(easTimeZone);
			calendar.setTimeInMillis(exceptionStartMillis);
			String startTime = String.format(Locale.US, "%04d%02d%02dT%02d%02d%02dZ", //$NON-NLS-1$
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
			startExceptionTime = startTime;
		    }
		    int isDeleted = cursor.getInt(9);
		    // An exception that collides with the moved series is deleted
		    if (helper != null) {
			String startTimeString = cursor.getString(6);
			String endTimeString = cursor.getString(7);
			if (TextUtils.isEmpty(startTimeString) == false
				&& TextUtils.isEmpty(endTimeString) == false && isDeleted == 0) {
			    // checkExceptionInstanceForUse is called with false before getRecurrenceCount and
			    // with true after it, bracketing the count for this exception's own entry.
			    helper.checkExceptionInstanceForUse(exceptionId, false);
			    time.parse(startTimeString);
			    long startTime = time.toMillis(true);
			    time.parse(endTimeString);
			    long endTime = time.toMillis(true);
			    boolean isAllDay;
			    if (cursor.getInt(8) == 1) {
				isAllDay = true;
			    } else {
				isAllDay = false;
			    }
			    int count = 0;
			    // The moved occurrence is taken to last the new series duration.
			    long exceptionEndMillis = exceptionStartMillis + endTimeDurationMillis;
			    try {
				count = helper.getRecurrenceCount(exceptionStartMillis,
					exceptionEndMillis, startTime, endTime, localTimeZone,
					isAllDay, "");
			    } catch (DateException e) {
				e.printStackTrace();
			    }
			    helper.checkExceptionInstanceForUse(exceptionId, true);

			    // A non-zero count means the moved occurrence overlaps a series instance: the
			    // exception row is deleted, its key is removed from the returned list, and
			    // continue moves on to the next row.
			    if (count != 0) {
				// delete exception
				Uri uriEvent = ContentUris.withAppendedId(
					EasCalendar.Exceptions.CONTENT_URI, exceptionId);
				retExceptionTime = retExceptionTime.replace(startExceptionTime
					+ ",", "");
				cr.delete(uriEvent, null, null);
				continue;
			    }
			}
		    }
		    updateValues.clear();
		    updateValues.put("exception_start_time", exceptionStartTime);
		    // Exception keys are rewritten only when the series dates changed.
		    if (bChangeDate) {
			Uri uriEvent = ContentUris.withAppendedId(EasCalendar.Exceptions.CONTENT_URI,
				exceptionId);
			cr.update(uriEvent, updateValues, null, null);
		    }
		} while (cursor.moveToNext());
	    }
	    return retExceptionTime;
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
    }

    /**
     * Sets up the screen in a fixed order: mode and times from the intent or the saved bundle,
     * stored values for copy or edit, widget lookup, listeners, reminders, base-class init,
     * attendees and the optional mail prefill. The widgets themselves are filled later in
     * onResume.
     */
    @Override
    protected void onCreate(Bundle icicle) {
	super.onCreate(icicle);

	setContentView(R.layout.edit_event);

	mFirstDayOfWeek = Calendar.getInstance().getFirstDayOfWeek();
	mStartTime = new Time();
	mEndTime = new Time();

	Intent intent = getIntent();
	mUri = intent.getData();
	mIsMakeEvent = intent.getBooleanExtra(IS_MAKE_EVENT, false);
	mModification = intent.getIntExtra(BUNDLE_KEY_RESTORE_MODIFY_TYPE, MODIFY_UNINITIALIZED);
	mFolderId = CalendarPreferenceActivity.getCurrentCalendarRID(this);
	// Instance begin and end in millis; 0 when the extra is absent.
	long begin = intent.getLongExtra("beginTime", 0);
	long end = intent.getLongExtra("endTime", 0);

	boolean allDay = false;
	// A saved bundle wins over the intent.
	if (icicle != null) {
	    begin = icicle.getLong(BUNDLE_KEY_RESTORE_START_TIME);
	    end = icicle.getLong(BUNDLE_KEY_RESTORE_END_TIME);
	    mModification = icicle.getInt(BUNDLE_KEY_RESTORE_MODIFY_TYPE);
	    mFolderId = icicle.getLong(BUNDLE_KEY_RESTORE_FOLDER_ID);
	}
	mInitialValues = new ContentValues();
	{

	    // The attendee UI exists before any branch, since the copy and edit paths both use it.
	    mAttendeeUi = new AttendeesUI(this);
	    mAttendeeUi.initUi();

	}
	// Copy mode reads the source row once, keeps its fields, starts the folder query as for a new
	// event, and then clears mUri so save inserts instead of updating.
	if (mModification == MODIFY_COPY) {
	    Cursor cursor = getContentResolver().query(mUri, EVENT_PROJECTION, null, null, null);
	    if (cursor != null) {
		try {
		    if (cursor.moveToFirst()) {
			int allDayIndex = cursor.getColumnIndex("allday");
			int reminderIndex = cursor.getColumnIndex("reminder");
			int subjectIndex = cursor.getColumnIndex("title");
			int locationIndex = cursor.getColumnIndex("eventLocation");
			int bodyIndex = cursor.getColumnIndex("description");
			int startTimeIndex = cursor.getColumnIndex("dtstart");
			int endTimeIndex = cursor.getColumnIndex("dtend");
			int folderIDIndex = cursor.getColumnIndex("folder_rowid");
			int busyStatusIndex = cursor.getColumnIndex("busy_status");
			int sensitivityIndex = cursor.getColumnIndex("sensitivity");
			int categoryIndex = cursor.getColumnIndex("categories_index");
			if (cursor.getInt(allDayIndex) != 0) {
			    allDay = true;
			} else {
			    allDay = false;
			}

			if (cursor.isNull(reminderIndex)) {
			    mReminder = -1;
			} else {
			    mReminder = cursor.getInt(reminderIndex);
			}
			mTitle = cursor.getString(subjectIndex);
			mLocation = cursor.getString(locationIndex);
			mDescription = cursor.getString(bodyIndex);
			mFolderId = cursor.getLong(folderIDIndex);
			mBusyStatus = cursor.getInt(busyStatusIndex);
			mSensitivity = cursor.getInt(sensitivityIndex);
			String startTime = cursor.getString(startTimeIndex);
			String endTime = cursor.getString(endTimeIndex);
			mCategoryIndex = cursor.getString(categoryIndex);
			mStartTimeMillis = getTimeMillis(startTime);
			mEndTimeMillis = getTimeMillis(endTime);
			setTitle(R.string.event_duplicate);
			mQueryHandler = new QueryHandler(this.getContentResolver());
			mQueryHandler.startQuery(0, null, EasCalendar.Folders.CONTENT_URI, FOLDER_PROJECTION,
				null, null, "folder_type" + " ASC, " //$NON-NLS-1$
					+ "display_name" + " COLLATE LOCALIZED ASC"); //$NON-NLS-1$

			// Attendees of the source event are loaded before mUri is cleared in the finally
			// block.
			mAttendeeUi.initCursor(mUri.getLastPathSegment());
			hideRepeatContainer();
		    }
		} finally {
		    cursor.close();
		    mUri = null;
		}
	    }
	} else if (mUri != null && mModification != MODIFY_COPY) {
	    // An existing event is loaded synchronously: calling loadInBackground directly runs the
	    // query on the calling thread, and the cursor stays in mEventCursor for later reads.
	    mEventCursor = new CursorLoader(this, mUri, EVENT_PROJECTION, null, null, null)
		    .loadInBackground();

	}
	mTitleTextView = (EditText) findViewById(R.id.title);
	mLocationTextView = (TextView) findViewById(R.id.location);
	mDescriptionTextView = (TextView) findViewById(R.id.description);
	mStartDateButton = (Button) findViewById(R.id.start_date);
	mEndDateButton = (Button) findViewById(R.id.end_date);
	mStartTimeButton = (Button) findViewById(R.id.start_time);
	mEndTimeButton = (Button) findViewById(R.id.end_time);
	mCategoryButton = (Button) findViewById(R.id.edit_category);
	mAllDayCheckBox = (CheckBox) findViewById(R.id.is_all_day);
	mCalendarsSpinner = (Spinner) findViewById(R.id.calendars);
	mRepeatsSpinner = (Spinner) findViewById(R.id.repeats);
	mUntilButton = (Button) findViewById(R.id.until_button);
	mUntilCheckBox = (CheckBox) findViewById(R.id.until);
	mRecurrenceContainer = (LinearLayout) findViewById(R.id.repeats_container);
	mCategoryLayout = (LinearLayout) findViewById(R.id.layout_category);

	mRemindersSeparator = findViewById(R.id.reminders_separator);
	mRemindersContainer = (LinearLayout) findViewById(R.id.reminders_container);
	mSensitivitySpinner = (Spinner) findViewById(R.id.private_sensitivity);
	mBusyStatusSpinner = (Spinner) findViewById(R.id.showtime_spinner);

	// Edit path: everything shown or compared later comes from this row, and a non-null
	// mEventCursor is what later methods test to know that a stored event is open.
	if (mEventCursor != null) {
	    mEventCursor.moveToFirst();

	    int idIndex = mEventCursor.getColumnIndex("_id");
	    int allDayIndex = mEventCursor.getColumnIndex("allday");
	    int timezoneIndex = mEventCursor.getColumnIndex("timezone");
	    int reminderIndex = mEventCursor.getColumnIndex("reminder");
	    int folderIDIndex = mEventCursor.getColumnIndex("folder_rowid");
	    int subjectIndex = mEventCursor.getColumnIndex("title");
	    int locationIndex = mEventCursor.getColumnIndex("eventLocation");
	    int bodyIndex = mEventCursor.getColumnIndex("description");
	    int startIndex = mEventCursor.getColumnIndex("start_time_millis");
	    int endIndex = mEventCursor.getColumnIndex("end_time_millis");
	    int syncDirtyIndex = mEventCursor.getColumnIndex("sync_dirty");

	    int exRuleIndex = mEventCursor.getColumnIndex("exrule");
	    int durationIndex = mEventCursor.getColumnIndex("duration");
	    int originalEventIndex = mEventCursor.getColumnIndex("original_event_id");
	    int exceptionIndex = mEventCursor.getColumnIndex("exception_id");
	    int startTimeIndex = mEventCursor.getColumnIndex("dtstart");
	    int endTimeIndex = mEventCursor.getColumnIndex("dtend");

	    int busyStatusIndex = mEventCursor.getColumnIndex("busy_status");
	    int sensitivityIndex = mEventCursor.getColumnIndex("sensitivity");
	    int categoriesIndex = mEventCursor.getColumnIndex("categories");
	    int categoryIndex = mEventCursor.getColumnIndex("categories_index");
	    if (mEventCursor.getInt(allDayIndex) != 0) {
		allDay = true;
	    } else {
		allDay = false;
	    }

	    mEventId = mEventCursor.getLong(idIndex);

	    String timezone = mEventCursor.getString(timezoneIndex);

	    if (mEventCursor.isNull(reminderIndex)) {
		mReminder = -1;
	    } else {
		mReminder = mEventCursor.getInt(reminderIndex);
	    }
	    mStartTimeMillisInDB = mEventCursor.getLong(startIndex);
	    mEndTimeMillisInDB = mEventCursor.getLong(endIndex);

	    long folderRid = mEventCursor.getLong(folderIDIndex);
	    mTitle = mEventCursor.getString(subjectIndex);
	    mLocation = mEventCursor.getString(locationIndex);
	    mDescription = mEventCursor.getString(bodyIndex);

	    String exrule = mEventCursor.getString(exRuleIndex);
	    String duration = mEventCursor.getString(durationIndex);
	    String startTime = mEventCursor.getString(startTimeIndex);
	    String endTime = mEventCursor.getString(endTimeIndex);
	    String categories = mEventCursor.getString(categoriesIndex);
	    mBusyStatus = mEventCursor.getInt(busyStatusIndex);
	    mSensitivity = mEventCursor.getInt(sensitivityIndex);
	    mCategoryIndex = mEventCursor.getString(categoryIndex);

	    // For an occurrence stored as its own row, these link it to its series row and its
	    // exception row.
	    mOriginalEventId = mEventCursor.getLong(originalEventIndex);
	    mExceptionId = mEventCursor.getLong(exceptionIndex);
	    mRrule = mEventCursor.getString(EVENT_INDEX_RRULE);

	    mStartTimeMillis = getTimeMillis(startTime);
	    mEndTimeMillis = getTimeMillis(endTime);

	    mDuration = duration;

	    if (mExceptionId != 0) {
		mExceptionDate = getExceptionDate(mExceptionId);
	    }
	    mOriginalAllDay = allDay;
	    mCurrentOriginalAllDay = allDay;
	    // Series edits show the series' own stored start and end rather than the tapped instance.
	    if (mModification == MODIFY_ALL) {
		begin = mStartTimeMillisInDB;
		end = mEndTimeMillisInDB;
	    }

	    ContentResolver cr = this.getContentResolver();
	    // An occurrence with a series row takes the series' rule, reminder, times, duration,
	    // all-day flag and time zone; the opened row's own values stay in the snapshot below.
	    if (mOriginalEventId != 0) {
		Cursor cursor = null;
		try {
		    cursor = cr.query(EasCalendar.Events.CONTENT_URI, new String[] {
			    "rrule", "reminder",
			    "start_time_millis", "duration",
			    "exrule", "allday",
			    "dtstart", "dtend",
			    "end_time_millis",
			    "timezone" },
			    "_id=" + mOriginalEventId,
			    null, null);
		    if (cursor.moveToFirst()) {
			mRrule = cursor.getString(0);
			mOrignalReminder = cursor.getLong(1);
			mNullOriginalReminder = cursor.isNull(1);

			mStartTimeMillis = getTimeMillis(cursor.getString(6));
			mEndTimeMillis = getTimeMillis(cursor.getString(7));
			mDuration = cursor.getString(3);
			mOriginalAllDay = (cursor.getLong(5) == 1);
			timezone = cursor.getString(9);

		    }
		} finally {
		    if (cursor != null) {
			cursor.close();
		    }
		}

		// Exception dates come from the series id when there is one.
		mExRule = getExDate(mOriginalEventId, getContentResolver());
	    } else {
		mExRule = getExDate(mEventId, getContentResolver());
	    }
	    // A non-repeating event hides the repeat options unless an occurrence is being edited.
	    if (TextUtils.isEmpty(mRrule) && mModification != MODIFY_SELECTED) {
		mRecurrenceContainer.setVisibility(View.GONE);
	    }

	    long syncDirty = mEventCursor.getLong(syncDirtyIndex);
	    // Time zone used for until dates and recurrence expansion.
	    mMSTimeZone = new MSTimeZone(timezone).getTimeZone();
	    // beginTime and endTime hold the shown instance range; start_time_millis and
	    // end_time_millis hold the stored row's columns.
	    mInitialValues.put("beginTime", begin);
	    mInitialValues.put("endTime", end);
	    mInitialValues.put("start_time_millis", mStartTimeMillisInDB);
	    mInitialValues.put("end_time_millis", mEndTimeMillisInDB);
	    mInitialValues.put("allday", allDay);
	    mInitialValues.put("timezone", timezone);
	    mInitialValues.put("rrule", mRrule);
	    mInitialValues.put("folder_rowid", folderRid);
	    mInitialValues.put("reminder", mReminder);
	    mInitialValues.put("title", mTitle);
	    mInitialValues.put("eventLocation", mLocation);
	    mInitialValues.put("description", mDescription);
	    mInitialValues.put("exrule", exrule);
	    mInitialValues.put("sync_dirty", syncDirty);
	    mInitialValues.put("duration", duration);
	    mInitialValues.put("dtstart", startTime);
	    mInitialValues.put("dtend", endTime);
	    mInitialValues.put("busy_status", mBusyStatus);
	    mInitialValues.put("sensitivity", mSensitivity);
	    mInitialValues.put("categories", categories);
	    mInitialValues.put("categories_index", mCategoryIndex);

	    setTitle(R.string.event_edit);

	    // Attendees are only offered for the calendar folder type
	    if (folderRid == -1) {
		mAttendeeUi.hideUi();
	    } else {
		Cursor c = cr.query(EasCalendar.Folders.CONTENT_URI, new String[] { "folder_type" },
			"_id=" + folderRid, null, null); //$NON-NLS-1$
		if (c != null) {
		    try {
			if (c.moveToFirst()) {
			    if (c.getInt(0) != 8) { // calendar

				mAttendeeUi.hideUi();
			    }
			}
		    } finally {
			c.close();
		    }
		}
	    }

	} else {
	    // New event dealing
	    if (mModification != MODIFY_COPY) {
		// New event: the folder query fills the spinner and lets showToast know whether any folder
		// exists.
		allDay = intent.getBooleanExtra(EVENT_ALL_DAY, false);
		mInitialValues.put("allday", allDay);

		mQueryHandler = new QueryHandler(getContentResolver());
		mQueryHandler.startQuery(0, null, // no tracing
			EasCalendar.Folders.CONTENT_URI, FOLDER_PROJECTION, null, null,// selection
			"folder_type" + " ASC, " //$NON-NLS-1$
				+ "display_name" + " COLLATE LOCALIZED ASC"); //$NON-NLS-1$

		setTitle(R.string.event_create);
		hideRepeatContainer();
	    }
	}

	// initDateTime also starts the first overlap check; the snapshot then records the normalized
	// times before any listener can adjust them.
	initDateTime(begin, end, allDay);
	mInitialValues.put(INIT_BEGIN, mStartTime.toMillis(true));
	mInitialValues.put(INIT_END, mEndTime.toMillis(true));

	// Default until is the first day of the month two months after the start, at 00:00 UTC; a
	// start on day 15 of month m gives day 1 of month m+2.
	mUntilTime = new Time(mStartTime);
	mUntilTime.timezone = Time.TIMEZONE_UTC;
	mUntilTime.month += 2;
	mUntilTime.monthDay = 1;
	mUntilTime.hour = 0;
	mUntilTime.minute = 0;
	mUntilTime.second = 0;
	mUntilTime.normalize(true);

	// Toggling all-day adjusts an end that falls exactly on midnight: checking moves it back one
	// day so the last day shows inclusively, but never before the start; unchecking moves it
	// forward again. For example an end at 00:00 of day 11 shows as day 10 when checked.
	mAllDayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked == true) {
		    if (mEndTime.hour == 0 && mEndTime.minute == 0) {
			mEndTime.monthDay--;
			long endMillis = mEndTime.normalize(true);
			if (mEndTime.before(mStartTime)) {
			    mEndTime.set(mStartTime);
			    endMillis = mEndTime.normalize(true);
			}
			setDate(mEndDateButton, endMillis);
			setTime(mEndTimeButton, endMillis);
		    }
		    mStartTimeButton.setVisibility(View.GONE);
		    mEndTimeButton.setVisibility(View.GONE);
		} else {
		    if (mEndTime.hour == 0 && mEndTime.minute == 0) {
			mEndTime.monthDay++;
			long endMillis = mEndTime.normalize(true);
			setDate(mEndDateButton, endMillis);
			setTime(mEndTimeButton, endMillis);
		    }
		    mStartTimeButton.setVisibility(View.VISIBLE);
		    mEndTimeButton.setVisibility(View.VISIBLE);
		}
		// For the overlap check an all-day range runs from midnight of the start day to midnight
		// after the end day, in UTC; copies are used because the checker switches their zone.
		Time startTime = new Time(mStartTime);
		Time endTime = new Time(mEndTime);
		if (isChecked) {
		    startTime.hour = 0;
		    startTime.minute = 0;
		    startTime.second = 0;
		    startTime.normalize(true);
		    endTime.hour = 0;
		    endTime.minute = 0;
		    endTime.second = 0;
		    endTime.monthDay++;
		    endTime.normalize(true);

		    startTime.switchTimezone(Time.TIMEZONE_UTC);
		    endTime.switchTimezone(Time.TIMEZONE_UTC);
		}
		checkConflictEvent(startTime, endTime);
	    }
	});

	// Attendees are offered only when the first folder in the spinner is selected.
	mCalendarsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (position != 0) {
		    mAttendeeUi.hideUi();
		} else {
		    mAttendeeUi.showUi();
		}
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> parent) {
	    }
	});

	// The until box can only stay checked while a repeat is chosen, and it enables the date
	// button.
	mUntilCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	    @Override
	    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
		    int position = mRepeatsSpinner.getSelectedItemPosition();
		    if (isNoRepeat(position)) {
			buttonView.setChecked(false);
		    } else {
			mUntilButton.setEnabled(true);
		    }
		} else {
		    mUntilButton.setEnabled(false);
		}
	    }
	});

	// Choosing no repeat clears the until box.
	mRepeatsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		if (isNoRepeat(position)) {
		    mUntilCheckBox.setChecked(false);
		}
	    }

	    @Override
	    public void onNothingSelected(AdapterView<?> arg0) {
	    }
	});

	// A change of the box state fires the listener above, which adjusts a midnight end and runs an
	// overlap check.
	if (allDay) {
	    mAllDayCheckBox.setChecked(true);
	} else {
	    mAllDayCheckBox.setChecked(false);
	}

	// Add buttons.
	mSaveButton = (Button) findViewById(R.id.save);
	mSaveButton.setOnClickListener(this);
	mDiscardButton = (Button) findViewById(R.id.discard);
	mDiscardButton.setOnClickListener(this);
	mCategoryButton.setOnClickListener(this);
	// The category button shows the names for the stored index string, or the none label.
	if (TextUtils.isEmpty(mCategoryIndex)) {
	    mCategoryButton.setText(R.string.none);
	} else {
	    mCategoryButton.setText(UiUtils.getCategoryNames(this, mCategoryIndex, false));
	}

	// Get default reminder preference value.
	Resources r = getResources();
	// Reminder minute values and labels come from two resource arrays that must have the same
	// length and order.
	String[] strings = r.getStringArray(R.array.reminder_minutes_values);
	int size = strings.length;
	ArrayList<Integer> list = new ArrayList<Integer>(size);
	for (int i = 0; i < size; i++) {
	    list.add(Integer.parseInt(strings[i]));
	}
	mReminderValues = list;
	String[] labels = r.getStringArray(R.array.reminder_minutes_labels);
	mReminderLabels = new ArrayList<String>(Arrays.asList(labels));

	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	// The preference is stored as text and parsed to minutes, defaulting to 10.
	mDefaultReminderMinutes = Integer.parseInt(prefs.getString(
		"preferences_default_reminder", "10")); //$NON-NLS-1$

	// A new event gets the preferred default reminder. A stored one first adds its own minute
	// value to the lists when missing and then selects it; -1 is not inserted, and selection falls
	// back to index 0 when the list lacks it.
	if (mEventCursor == null && mModification != MODIFY_COPY) {
	    // New events start with the default reminder.
	    addReminder(this, mReminderItems, mReminderValues, mReminderLabels, mDefaultReminderMinutes);
	} else {
	    if (mReminder != -1) {
		addMinutesToList(this, mReminderValues, mReminderLabels, mReminder);
	    }
	    addReminder(this, mReminderItems, mReminderValues, mReminderLabels, mReminder);
	}

	// A series with no reminder cannot be given one here, so the spinner is disabled.
	if (mNullOriginalReminder) {
	    setReminderToNone(this, mReminderItems, false);
	}
	updateItemsVisibility();
	// set default value
	super.init(mEventCursor);

	// An occurrence edit hides attendees and sensitivity; other edits load the event's attendees.
	if (mUri != null) {
	    if (mModification == MODIFY_SELECTED) {
		mAttendeeUi.hideUi();
		gotoHideSensitivity();
	    } else {
		mAttendeeUi.initCursor(mUri.getLastPathSegment());
	    }
	}

	// Mail prefill runs asynchronously; MakeEventQueryHandler fills the fields when the message
	// row arrives.
	if (mIsMakeEvent) {
	    // make event from outside
	    mMakeEventQueryHandler = new MakeEventQueryHandler(this.getContentResolver());
	    String[] projection = new String[] { "_id", "folder_type",
		    "display_from", "display_to", "to_message",
		    "from_message", "cc", "bcc",
		    "subject", "date_received",
		    "importance", "flag_status", "body",
		    "body_type" };

	    mMailItemRid = intent.getLongExtra(MAKE_EVENT_MAIL_RID, -1);
	    if (mMailItemRid != -1) {
		Uri messageUri = ContentUris.withAppendedId(EasEmail.Messages.CONTENT_URI, mMailItemRid);
		mMakeEventQueryHandler.startQuery(0, null, messageUri, projection, null, null, null);
	    }
	}
    }

    /**
     * Hides the sensitivity row, its separator and the spinner; getSensitivity then returns -1, so
     * no sensitivity is written.
     */
    private void gotoHideSensitivity() {
	findViewById(R.id.sensitivity_spliter).setVisibility(View.GONE);
	findViewById(R.id.sensitivity_container).setVisibility(View.GONE);
	mSensitivitySpinner.setVisibility(View.GONE);
    }

    /**
     * Loads begin and end into mStartTime and mEndTime, zeroes seconds and starts an overlap
     * check; a value of 0 leaves that Time as it is. All-day millis are UTC midnights, so they are
     * read in UTC and relabelled with the local zone to keep the same date: a UTC midnight of day
     * 10 stays day 10 at 00:00 locally instead of becoming the evening of day 9 in a zone west of
     * UTC.
     */
    private void initDateTime(long begin, long end, boolean allDay) {
	if (begin != 0) {
	    if (allDay) {
		String timezone = mStartTime.timezone;
		mStartTime.timezone = Time.TIMEZONE_UTC;
		mStartTime.set(begin);
		mStartTime.timezone = timezone;
		mStartTime.normalize(true);
	    } else {
		mStartTime.set(begin);
	    }
	}
	if (end != 0) {
	    if (allDay) {
		// The start's zone, restored above or still the default, is also put back on the end.
		String timezone = mStartTime.timezone;
		mEndTime.timezone = Time.TIMEZONE_UTC;
		mEndTime.set(end);
		mEndTime.timezone = timezone;
		mEndTime.normalize(true);
	    } else {
		mEndTime.set(end);
	    }
	}

	mStartTime.second = 0;
	mEndTime.second = 0;
	mStartTime.normalize(true);
	mEndTime.normalize(true);
	checkConflictEvent(new Time(mStartTime), new Time(mEndTime));
    }

    /**
     * Cancels an unfinished check, interrupting its thread, and forgets it.
     */
    private void cancelConflictTask() {
	if (mAsyncConflictChecker != null
		&& mAsyncConflictChecker.getStatus() != AsyncTask.Status.FINISHED) {
	    mAsyncConflictChecker.cancel(true);
	}
	mAsyncConflictChecker = null;
    }

    /**
     * Restarts the overlap check for a range; the checker switches the Times to UTC, so callers
     * pass copies.
     */
    private void checkConflictEvent(Time startTime, Time endTime) {
	cancelConflictTask();
	mAsyncConflictChecker = new AsyncConflictChecker();
	mAsyncConflictChecker.execute(startTime, endTime);
    }

    /**
     * Builds the comma-terminated list of exception_start_time values for a series in query order;
     * an event without exceptions gives an empty string.
     */
    public static String getExDate(long eventId, ContentResolver cr) {
	Cursor cursor = null;
	StringBuffer exceptionTimes = new StringBuffer();
	try {
	    String where = "event_id = " + eventId; //$NON-NLS-1$
	    cursor = cr.query(EasCalendar.Exceptions.CONTENT_URI, new String[] { "exception_start_time" }, where, null, null); //$NON-NLS-1$
	    if (cursor != null && cursor.moveToFirst()) {
		do {
		    String exceptionTime = cursor.getString(0);
		    exceptionTimes.append(exceptionTime);
		    exceptionTimes.append(","); //$NON-NLS-1$
		} while (cursor.moveToNext());
	    }
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return exceptionTimes.toString();
    }

    /**
     * Parses a time string in the form Time.parse accepts and returns its millis.
     */
    private long getTimeMillis(String startTime) {
	Time time = new Time();
	time.parse(startTime);
	return time.toMillis(false);
    }

    /**
     * Position 0 of the repeat spinner is always does-not-repeat, since populateRepeats adds it
     * first.
     */
    private boolean isNoRepeat(int position) {
	return position == 0;
    }

    /**
     * Reads exception_start_time of mExceptionId's row; returns null when the row is missing.
     */
    private String getExceptionDate(long exceptionId) {
	Cursor cursor = null;
	try {
	    ContentResolver cr = this.getContentResolver();
	    Uri uriException = ContentUris.withAppendedId(EasCalendar.Exceptions.CONTENT_URI, mExceptionId);
	    cursor = cr
		    .query(uriException, new String[] { "exception_start_time" }, null, null,
			    null);
	    if (!cursor.moveToFirst()) {
		return null;
	    }
	    return cursor.getString(0);
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
    }

    /**
     * Stops the overlap check and the attendee receiver while paused; onResume registers the
     * receiver again.
     */
    @Override
    public void onPause() {
	this.cancelConflictTask();
	if (mAttendeeUi != null) {
	    mAttendeeUi.unregisterReceiver();
	}
	super.onPause();
    }

    /**
     * Shows destData when it has text, otherwise srcData, and an empty string when srcData is
     * null; this lets text already in the view win over stored values.
     */
    private void setStringToUi(TextView view, String srcData, String destData) {
	if (TextUtils.isEmpty(destData)) {
	    if (srcData == null) {
		view.setText("");
	    } else {
		view.setText(srcData);
	    }
	} else {
	    view.setText(destData);
	}

    }

    /**
     * Fills all widgets from the fields. Copy and edit keep any text already in the views and
     * otherwise show stored strings; a new event without times starts at the next half hour and
     * lasts one hour. A busy status or sensitivity already chosen in its spinner takes precedence
     * over the stored one.
     */
    @Override
    protected void onResume() {
	super.onResume();
	int busyStatus = getBusyStatus();
	int sensitivityStatus = getSensitivity();
	if (mModification == MODIFY_COPY) {
	    String newLocation = mLocationTextView.getText().toString();
	    String newDescription = mDescriptionTextView.getText().toString();
	    String newTitle = mTitleTextView.getText().toString();
	    mTitleTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	    mLocationTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	    mDescriptionTextView.setTransformationMethod(HideReturnsTransformationMethod
		    .getInstance());
	    // -1 means the spinner has no valid selection yet, so the stored value is used; otherwise
	    // the current choice is also kept in the field.
	    if (busyStatus == -1) {
		busyStatus = mBusyStatus;
	    } else {
		busyStatus = getBusyStatus();
		mBusyStatus = busyStatus;
	    }

	    if (sensitivityStatus == -1) {
		sensitivityStatus = mSensitivity;
	    } else {
		sensitivityStatus = getSensitivity();
		mSensitivity = sensitivityStatus;
	    }
	    setStringToUi(mTitleTextView, mTitle, newTitle);

	    int len = mTitleTextView.length();
	    mTitleTextView.setSelection(len);
	    mTitleTextView.requestFocus();
	    setStringToUi(mLocationTextView, mLocation, newLocation);
	    setStringToUi(mDescriptionTextView, mDescription, newDescription);

	} else if (mEventCursor != null) {
	    Cursor cursor = mEventCursor;
	    cursor.moveToFirst();
	    // Only series edits and the unspecified mode keep the repeat spinner usable.
	    if (mModification != MODIFY_ALL && mModification != MODIFY_UNINITIALIZED) {
		mRepeatsSpinner.setEnabled(false);
		hideRepeatContainer();
	    }

	    if (!TextUtils.isEmpty(mRrule)) {
		mEventRecurrence.parse(mRrule);
	    }
	    String newLocation = mLocationTextView.getText().toString();
	    String newDescription = mDescriptionTextView.getText().toString();
	    String newTitle = mTitleTextView.getText().toString();
	    mTitleTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	    mLocationTextView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
	    mDescriptionTextView.setTransformationMethod(HideReturnsTransformationMethod
		    .getInstance());

	    setStringToUi(mTitleTextView, mTitle, newTitle);

	    int len = mTitleTextView.length();
	    mTitleTextView.setSelection(len);
	    mTitleTextView.requestFocus();
	    setStringToUi(mLocationTextView, mLocation, newLocation);
	    setStringToUi(mDescriptionTextView, mDescription, newDescription);

	    if (busyStatus == -1) {
		busyStatus = mBusyStatus;
	    } else {
		busyStatus = getBusyStatus();
		mBusyStatus = busyStatus;
	    }

	    if (sensitivityStatus == -1) {
		sensitivityStatus = mSensitivity;
	    } else {
		sensitivityStatus = getSensitivity();
		mSensitivity = sensitivityStatus;
	    }

	    // The folder of a stored event cannot be changed here.
	    View calendarGroup = findViewById(R.id.calendar_group);
	    calendarGroup.setVisibility(View.GONE);
	} else if (Time.isEpoch(mStartTime) && Time.isEpoch(mEndTime)) {
	    // No times were given: start at the next half hour and last one
	    // hour.
	    mStartTime.setToNow();
	    mStartTime.second = 0;
	    // For example 14:10 starts at 14:30, 14:45 at 15:00, and 14:00 exactly at 15:00, since
	    // minute 0 falls into the else branch.
	    int minute = mStartTime.minute;
	    if (minute > 0 && minute <= 30) {
		mStartTime.minute = 30;
	    } else {
		mStartTime.minute = 0;
		mStartTime.hour = mStartTime.hour + 1;
	    }
	    long startMillis = mStartTime.normalize(true);
	    mEndTime.set(startMillis + DateUtils.HOUR_IN_MILLIS);
	    if (busyStatus == -1) {
		busyStatus = mBusyStatus;
	    }
	} else {
	    // addReminder adds nothing when a reminder row already exists, since only MAX_REMINDERS
	    // rows are allowed.
	    if (mDefaultReminderMinutes != -1) {
		addReminder(this, mReminderItems, mReminderValues, mReminderLabels,
			mDefaultReminderMinutes);
	    }
	    if (busyStatus == -1) {
		busyStatus = mBusyStatus;
	    }
	}

	updateItemsVisibility();
	populateBusyStatus(busyStatus);
	populateSensitivity(sensitivityStatus);
	populateWhen();
	// Update date in RRULE according mStartTime
	String rrule = updateRecurrenceRule();
	// An empty result, from an unfilled spinner or no repeat, falls back to the stored rule.
	if (TextUtils.isEmpty(rrule)) {
	    rrule = mRrule;
	}
	populateRepeats(rrule);
	populateUntil();
	if (mAttendeeUi != null) {
	    mAttendeeUi.registerIntentFilter();
	}
    }

    /**
     * Writes both dates and both times into the four buttons.
     */
    private void updateDateView() {
	long startMillis = mStartTime.toMillis(false);
	long endMillis = mEndTime.toMillis(false);

	setDate(mStartDateButton, startMillis);
	setDate(mEndDateButton, endMillis);
	setTime(mStartTimeButton, startMillis);
	setTime(mEndTimeButton, endMillis);

    }

    private void hideRepeatContainer() {
	findViewById(R.id.repeats_container).setVisibility(View.GONE);
    }

    /**
     * The show and hide repeat items are not offered for an occurrence edit.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	if (mModification != MODIFY_SELECTED) {
	    menu.add(MENU_GROUP_SHOW_OPTIONS, MENU_SHOW_EXTRA_OPTIONS, 0, R.string.edit_event_show_extra_options)
		    .setIcon(R.drawable.ic_menu_show_extra_option);
	    menu.add(MENU_GROUP_HIDE_OPTIONS, MENU_HIDE_EXTRA_OPTIONS, 0, R.string.edit_event_hide_extra_options)
	    .setIcon(R.drawable.ic_menu_hide_extra_option);
	}
	return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	if (mRecurrenceContainer.getVisibility() == View.VISIBLE) {
	    menu.setGroupVisible(MENU_GROUP_SHOW_OPTIONS, false);
	    menu.setGroupVisible(MENU_GROUP_HIDE_OPTIONS, true);
	} else {
	    menu.setGroupVisible(MENU_GROUP_SHOW_OPTIONS, true);
	    menu.setGroupVisible(MENU_GROUP_HIDE_OPTIONS, false);
	}
	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	boolean handled = true;
	switch (item.getItemId()) {
	case MENU_SHOW_EXTRA_OPTIONS:
	    mRecurrenceContainer.setVisibility(View.VISIBLE);
	    break;
	case MENU_HIDE_EXTRA_OPTIONS:
	    mRecurrenceContainer.setVisibility(View.GONE);
	    break;
	default:
	    handled = super.onOptionsItemSelected(item);
	    break;
	}
	return handled;
    }

    /**
     * Each button's listener holds its Time, so the pickers open at the current value.
     */
    private void populateWhen() {
	updateDateView();
	mStartDateButton.setOnClickListener(new DateClickListener(mStartTime));
	mEndDateButton.setOnClickListener(new DateClickListener(mEndTime));
	mStartTimeButton.setOnClickListener(new TimeClickListener(mStartTime));
	mEndTimeButton.setOnClickListener(new TimeClickListener(mEndTime));
    }

    /**
     * Shows the until date as the calendar date it falls on in the event's zone, at 00:00, and
     * writes that date back into mUntilTime.
     */
    private void populateUntil() {
	long untilMillis = mUntilTime.toMillis(true);
	if (mMSTimeZone != null) {
	    // The until date is shown in the event's Exchange time zone
	    Calendar calendar = Calendar.getInstance(mMSTimeZone);
	    calendar.setTimeInMillis(mUntilTime.normalize(true));
	    mUntilTime.year = calendar.get(Calendar.YEAR);
	    mUntilTime.month = calendar.get(Calendar.MONTH);
	    mUntilTime.monthDay = calendar.get(Calendar.DAY_OF_MONTH);
	    mUntilTime.hour = 0;
	    mUntilTime.minute = 0;
	    mUntilTime.second = 0;
	    untilMillis = mUntilTime.normalize(true);
	}
	setDateUntil(untilMillis);

	mUntilButton.setOnClickListener(new UntilDateClickListener(mUntilTime));
    }

    /**
     * Sets the until button text.
     * 
     * @param untilMillis
     *            The date to show in the until button
     */
    private void setDateUntil(long untilMillis) {
	// FORMAT_UTC shows the date of the UTC millis, matching mUntilTime, which is a UTC Time.
	int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
		| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_UTC
		| DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
	mUntilButton.setText(DateUtils.formatDateRange(this, untilMillis, untilMillis, flags));
    }

    /**
     * Builds the repeat choices and selects the one matching the parsed rule: does-not-repeat,
     * daily, every weekday, monthly on day, yearly, and custom only when isCustomRecurrence is
     * true. It also sets the until box and date from the rule's until, or from its last occurrence
     * when the rule has a count.
     */
    private void populateRepeats(String rrule) {
	Time startTime = mStartTime;

	Resources r = getResources();
	int resource = android.R.layout.simple_spinner_item;
	boolean isCustomRecurrence = isCustomRecurrence();
	ArrayList<String> repeatArray = new ArrayList<String>(0);
	ArrayList<Integer> recurrenceIndexes = new ArrayList<Integer>(0);
	repeatArray.add(r.getString(R.string.does_not_repeat));
	recurrenceIndexes.add(DOES_NOT_REPEAT);

	repeatArray.add(r.getString(R.string.daily));
	recurrenceIndexes.add(REPEATS_DAILY);

	repeatArray.add(r.getString(R.string.every_weekday));
	recurrenceIndexes.add(REPEATS_EVERY_WEEKDAY);

	String format = r.getString(R.string.monthly_on_day);
	repeatArray.add(format);
	recurrenceIndexes.add(REPEATS_MONTHLY_ON_DAY);

	long when = startTime.toMillis(false);
	format = r.getString(R.string.yearly);
	int flags = DateUtils.FORMAT_NO_NOON;
	if (DateFormat.is24HourFormat(this)) {
	    flags |= DateUtils.FORMAT_24HOUR;
	}
	// The yearly label is a format string filled with the start date.
	repeatArray.add(String.format(format,
		DateUtils.formatDateRange(this, when, when, flags)));
	recurrenceIndexes.add(REPEATS_YEARLY);

	if (isCustomRecurrence) {
	    repeatArray.add(r.getString(R.string.custom));
	    recurrenceIndexes.add(REPEATS_CUSTOM);

	}
	mRecurrenceIndexes = recurrenceIndexes;

	// indexOf(0) finds DOES_NOT_REPEAT, which is always at position 0.
	int position = recurrenceIndexes.indexOf(0); // Default selection is
						     // "Does not repeat"
	// set position
	if (rrule != null) {
	    if (isCustomRecurrence) {
		position = recurrenceIndexes.indexOf(REPEATS_CUSTOM);
	    } else {

		// Maps the rule's frequency to a list value; a frequency without a case keeps the default
		// position.
		switch (mEventRecurrence.freq) {
		case EventRecurrence.DAILY:
		    position = recurrenceIndexes.indexOf(REPEATS_DAILY);
		    break;
		case EventRecurrence.WEEKLY:
		    if (mEventRecurrence.repeatsOnEveryWeekDay()) {
			position = recurrenceIndexes.indexOf(REPEATS_EVERY_WEEKDAY);
		    } else {
			position = recurrenceIndexes.indexOf(REPEATS_EVERY_WEEKDAY);
		    }
		    break;
		case EventRecurrence.MONTHLY:
		    if (mEventRecurrence.repeatsMonthlyOnDayCount()) {
			position = recurrenceIndexes.indexOf(REPEATS_MONTHLY_ON_DAY_COUNT);
		    } else {
			position = recurrenceIndexes.indexOf(REPEATS_MONTHLY_ON_DAY);
		    }
		    break;
		case EventRecurrence.YEARLY:
		    position = recurrenceIndexes.indexOf(REPEATS_YEARLY);
		    break;
		}
	    }
	}

	if (!TextUtils.isEmpty(rrule)) {
	    if (!TextUtils.isEmpty(mEventRecurrence.until)) {
		mUntilTime.parse(mEventRecurrence.until);
		mUntilCheckBox.setChecked(true);
		mUntilButton.setEnabled(true);
	    } else if (mEventRecurrence.count != 0) {
		RecurrenceSet recur = new RecurrenceSet(rrule, null, null, null);
		RecurrenceProcessor rp = new RecurrenceProcessor();
		String timezone = mInitialValues.getAsString("timezone");
		MSTimeZone msTimeZone = new MSTimeZone(timezone);
		TimeZone tz = msTimeZone.getTimeZone();
		Time dtstartLocal = makeTimeForRecurrence(tz, mStartTimeMillis);
		try {
		    long lastTime = rp.getLastOccurence(dtstartLocal, recur, tz);
		    if (lastTime != -1) {
			mUntilTime.set(lastTime);
		    }
		} catch (DateException e) {
		    e.printStackTrace();
		}
		mUntilCheckBox.setChecked(true);
		mUntilButton.setEnabled(true);
	    } else {
		mUntilCheckBox.setChecked(false);
		mUntilButton.setEnabled(false);
	    }
	} else {
	    mUntilCheckBox.setChecked(false);
	    mUntilButton.setEnabled(false);
	}

	// The adapter is replaced on each call, so the selection is set after it.
	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, resource, repeatArray);
	adapter.setDropDownViewResource(R.layout.rrule_spinner);
	mRepeatsSpinner.setAdapter(adapter);

	mRepeatsSpinner.setSelection(position);

    }

    /**
     * Update the repeat number and until because of mUntilTime or mStartTime
     * modified.
     */
    private void updateUntilInRule() {
	// Until is stored as a UTC time string: the chosen date at the start's hour and minute
	// (midnight for all-day), read in the event zone except for series edits or when no zone is
	// known, then converted. For example day 20, a 09:30 start and a UTC+1 zone give a string
	// ending in 20T083000Z.
	boolean isUntilCheckBox = mUntilCheckBox.isChecked();
	if (isUntilCheckBox) {

	    boolean isAllDay = mAllDayCheckBox.isChecked();

	    Time startTime = new Time(mStartTime);
	    if (isAllDay) {
		startTime.hour = 0;
		startTime.minute = 0;
		startTime.second = 0;
		startTime.normalize(true);
	    }

	    Time untilTime = new Time(mUntilTime);
	    untilTime.hour = startTime.hour;
	    untilTime.minute = startTime.minute;
	    untilTime.second = 0;

	    Calendar calendar;
	    if (mMSTimeZone != null && mModification != MODIFY_ALL) {
		calendar = Calendar.getInstance(mMSTimeZone);
	    } else {
		calendar = Calendar.getInstance();
	    }
	    calendar.set(Calendar.YEAR, untilTime.year);
	    calendar.set(Calendar.MONTH, untilTime.month);
	    calendar.set(Calendar.DAY_OF_MONTH, untilTime.monthDay);
	    calendar.set(Calendar.HOUR_OF_DAY, untilTime.hour);
	    calendar.set(Calendar.MINUTE, untilTime.minute);
	    calendar.set(Calendar.SECOND, untilTime.second);

	    Calendar tmpCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    tmpCalendar.setTimeInMillis(calendar.getTimeInMillis());
	    String until = String.format(Locale.US, "%04d%02d%02dT%02d%02d%02dZ", //$NON-NLS-1$
		    tmpCalendar.get(Calendar.YEAR), tmpCalendar.get(Calendar.MONTH) + 1,
		    tmpCalendar.get(Calendar.DAY_OF_MONTH), tmpCalendar.get(Calendar.HOUR_OF_DAY),
		    tmpCalendar.get(Calendar.MINUTE), tmpCalendar.get(Calendar.SECOND));
	    mEventRecurrence.until = until;
	    // Count is cleared, so the rule carries either an until or no end.
	    mEventRecurrence.count = 0;
	} else {
	    mEventRecurrence.until = null;
	    mEventRecurrence.count = 0;
	}
    }

    /**
     * Removes every reminder row from the screen and from items.
     */
    static void clearReminder(Activity activity, ArrayList<LinearLayout> items) {
	LinearLayout parent = (LinearLayout) activity.findViewById(R.id.reminder_items_container);
	parent.removeAllViews();
	items.clear();
    }

    /**
     * 
     * when calendar view, change reminder
     * 
     * @param activity
     * @param item
     * @param minutes
     * @param values
     * @param labels
     */
    static void changeReminder(Activity activity, LinearLayout item, int minutes,
	    ArrayList<Integer> values, ArrayList<String> labels) {
	// Rebinds the row's spinner to labels and selects minutes, or index 0 when absent.
	Spinner spinner = (Spinner) item.findViewById(R.id.reminder_value);
	int resource = android.R.layout.simple_spinner_item;
	ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, resource, labels);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	spinner.setAdapter(adapter);
	int index = findMinutesInReminderList(values, minutes);
	spinner.setSelection(index);
    }

    /**
     * Inflates one reminder row into the container and selects minutes; returns its spinner, or
     * null without adding anything when MAX_REMINDERS rows exist.
     */
    static Spinner addReminder(Activity activity, ArrayList<LinearLayout> items,
	    ArrayList<Integer> values, ArrayList<String> labels, int minutes) {
	Spinner spinner = null;
	if (items.size() < MAX_REMINDERS) {
	    LayoutInflater inflater = activity.getLayoutInflater();
	    LinearLayout parent = (LinearLayout) activity.findViewById(R.id.reminder_items_container);
	    LinearLayout reminderItem = (LinearLayout) inflater.inflate(R.layout.edit_reminder_item,
		    null);
	    parent.addView(reminderItem);

	    spinner = (Spinner) reminderItem.findViewById(R.id.reminder_value);
	    int resource = android.R.layout.simple_spinner_item;
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, resource, labels);
	    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    spinner.setAdapter(adapter);

	    int index = findMinutesInReminderList(values, minutes);
	    spinner.setSelection(index);
	    items.add(reminderItem);

	}
	return spinner;
    }

    /**
     * Inserts a minute value missing from the ascending list at its sorted place, with a matching
     * label. For example with values 0, 5, 10, 15 and minutes 7, both lists get the new entry at
     * index 2; a value above all others is appended.
     */
    static void addMinutesToList(Context context, ArrayList<Integer> values,
	    ArrayList<String> labels, int minutes) {
	int index = values.indexOf(minutes);

	if (index == -1) {
	    String label = constructReminderLabel(context, minutes, false);
	    int len = values.size();
	    for (int i = 0; i < len; i++) {
		if (minutes < values.get(i)) {
		    values.add(i, minutes);
		    labels.add(i, label);
		    return;
		}
	    }

	    values.add(minutes);
	    labels.add(len, label);
	}
    }

    /**
     * Unknown values are logged and map to position 0.
     */
    private static int findMinutesInReminderList(ArrayList<Integer> values, int minutes) {
	int index = values.indexOf(minutes);
	if (index == -1) {
	    Log.e("Cal", "Cannot find minutes (" + minutes + ") in list"); //$NON-NLS-1$ //$NON-NLS-2$
	    index = 0;
	}
	return index;
    }

    /**
     * Picks the largest whole unit: minutes unless divisible by 60, hours unless divisible by
     * 1440, else days. For example 90 gives 90 minutes, 120 gives 2 hours and 2880 gives 2 days; 0
     * uses the minutes plural.
     */
    public static String constructReminderLabel(Context context, int minutes, boolean abbrev) {
	Resources resources = context.getResources();
	int value, resId;
	if (minutes == 0) {
	    value = minutes;
	    if (abbrev) {
		resId = R.plurals.Nmins;
	    } else {
		resId = R.plurals.Nminutes;
	    }
	} else if (minutes % 60 != 0) {
	    value = minutes;
	    if (abbrev) {
		resId = R.plurals.Nmins;
	    } else {
		resId = R.plurals.Nminutes;
	    }
	} else if (minutes % 1440 != 0) {
	    value = minutes / 60;
	    resId = R.plurals.Nhours;
	} else {
	    value = minutes / 1440;
	    resId = R.plurals.Ndays;
	}
	String format = resources.getQuantityString(resId, value);
	return String.format(format, value);
    }

    /**
     * Sensitivity values 0 to 3 equal their spinner positions; any other value leaves the
     * selection at the adapter's default.
     */
    private void populateSensitivity(int sensitivityStatus) {

	String[] strings = getResources().getStringArray(R.array.task_sensitivity);
	ArrayList<Integer> sensitivityIndexes = new ArrayList<Integer>(0);
	sensitivityIndexes.add(0);
	sensitivityIndexes.add(1);
	sensitivityIndexes.add(2);
	sensitivityIndexes.add(3);
	int position = sensitivityIndexes.indexOf(sensitivityStatus);
	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strings);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	mSensitivitySpinner.setAdapter(adapter);

	if (position != -1) {
	    mSensitivitySpinner.setSelection(position);
	}
    }

    /**
     * Busy status values 0 to 3 equal their spinner positions; any other value leaves the
     * selection at the adapter's default.
     */
    private void populateBusyStatus(int busyStatus) {
	String[] strings = getResources().getStringArray(R.array.showtime_as_values);
	ArrayList<Integer> busyStatusIndexes = new ArrayList<Integer>(0);
	busyStatusIndexes.add(0);
	busyStatusIndexes.add(1);
	busyStatusIndexes.add(2);
	busyStatusIndexes.add(3);
	int position = busyStatusIndexes.indexOf(busyStatus);

	ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, strings);
	adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	mBusyStatusSpinner.setAdapter(adapter);
	if (position != -1) {
	    mBusyStatusSpinner.setSelection(position);
	}
    }

    /**
     * Update the visibility of the reminder and category fields.
     */
    private void updateItemsVisibility() {
	// The reminder section is shown only when a row exists.
	if (mReminderItems.size() == 0) {
	    mRemindersSeparator.setVisibility(View.GONE);
	    mRemindersContainer.setVisibility(View.GONE);
	} else {
	    mRemindersSeparator.setVisibility(View.VISIBLE);
	    mRemindersContainer.setVisibility(View.VISIBLE);
	}

	// In an occurrence edit the reminder spinner is disabled when the relevant row has none: the
	// opened event when it has no series row, otherwise the series.
	if (mModification == MODIFY_SELECTED && !mReminderItems.isEmpty()) {
	    if (mOriginalEventId == 0 && mReminder == -1) {
		mReminderItems.get(0).findViewById(R.id.reminder_value).setEnabled(false);
	    } else if (mOriginalEventId != 0 && mOrignalReminder == -1) {
		mReminderItems.get(0).findViewById(R.id.reminder_value).setEnabled(false);
	    }
	}
	// Categories cannot be edited for a single occurrence.
	if (mModification == MODIFY_SELECTED) {
	    mCategoryLayout.setVisibility(View.GONE);
	} else {
	    mCategoryLayout.setVisibility(View.VISIBLE);
	}
    }

    /**
     * Returns the chosen busy status, equal to a position from 0 to 3, or -1 when the spinner is
     * hidden or has no selection; callers then use stored values or skip the column.
     */
    private int getBusyStatus() {
	if (mBusyStatusSpinner.getVisibility() != View.GONE) {
	    int position = mBusyStatusSpinner.getSelectedItemPosition();
	    if (position >= 0 && position < 4) {
		ArrayList<Integer> busyStatusIndexes = new ArrayList<Integer>(0);
		busyStatusIndexes.add(0);
		busyStatusIndexes.add(1);
		busyStatusIndexes.add(2);
		busyStatusIndexes.add(3);
		return busyStatusIndexes.get(position);
	    }
	}
	return -1;
    }

    /**
     * Returns the chosen sensitivity in the same way, or -1 when hidden or unselected.
     */
    private int getSensitivity() {
	if (mSensitivitySpinner.getVisibility() != View.GONE) {
	    int position = mSensitivitySpinner.getSelectedItemPosition();
	    if (position >= 0 && position < 4) {
		ArrayList<Integer> sensitivityIndexes = new ArrayList<Integer>(0);
		sensitivityIndexes.add(0);
		sensitivityIndexes.add(1);
		sensitivityIndexes.add(2);
		sensitivityIndexes.add(3);

		return sensitivityIndexes.get(position);
	    }
	}
	return -1;
    }

    /**
     * Formats millis as an abbreviated weekday and date with year, in the device zone.
     */
    private void setDate(TextView view, long millis) {
	int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR
		| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_NOON
		| DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH;
	view.setText(DateUtils.formatDateRange(this, millis, millis, flags));
    }

    /**
     * Formats millis as a time, in 24-hour form when the device uses it.
     */
    private void setTime(TextView view, long millis) {
	int flags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_NO_NOON;
	if (DateFormat.is24HourFormat(this)) {
	    flags |= DateUtils.FORMAT_24HOUR;
	}
	view.setText(DateUtils.formatDateRange(this, millis, millis, flags));
    }

    /**
     * Back saves pending changes. Repeated key events pass through, an empty new event is
     * discarded, and a stored event whose fields all equal the snapshot closes without saving.
     * Otherwise save runs, and a failed save consumes the key so the screen stays open.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	switch (keyCode) {
	case KeyEvent.KEYCODE_BACK:
	    if (event != null && event.getRepeatCount() != 0) {
		return super.onKeyDown(keyCode, event);
	    }
	    // When this activity is started as create event, uri is null.
	    // An empty new event is simply discarded.
	    if (mUri == null && isEmpty()) {
		break;
	    }
	    if (mUri != null) {
		String newTitle = mTitleTextView.getText().toString();
		String newLocation = mLocationTextView.getText().toString();
		String newDescription = mDescriptionTextView.getText().toString();
		String newRule = updateRecurrenceRule();
		String newCategory;
		if (mCategoryIndex != null) {
		    newCategory = mCategoryIndex;
		} else {
		    newCategory = "";
		}
		int newBusyStatus = getBusyStatus();
		int newSensitivity = getSensitivity();

		// Line breaks are compared in the stored CRLF form.
		newDescription = newDescription.replace("\n", "\r\n");

		boolean newAllDay = mAllDayCheckBox.isChecked();
		Time startTime = new Time(mStartTime);
		Time endTime = new Time(mEndTime);
		// Adds back the day that the all-day listener removes from a midnight end, so an untouched
		// all-day range can compare equal to INIT_END, which was recorded before that listener
		// ran.
		if (newAllDay) {
		    startTime.hour = 0;
		    startTime.minute = 0;
		    startTime.second = 0;
		    startTime.normalize(true);
		    endTime.hour = 0;
		    endTime.minute = 0;
		    endTime.second = 0;
		    endTime.monthDay++;
		    endTime.normalize(true);
		}
		long newStartTime = startTime.toMillis(true);
		long newEndTime = endTime.toMillis(true);
		long oldStartTime = mInitialValues.getAsLong(INIT_BEGIN);
		long oldEndTime = mInitialValues.getAsLong(INIT_END);
		ArrayList<Integer> reminderMinutes = reminderItemsToMinutes(mReminderItems,
			mReminderValues);
		// Only the first reminder row is compared.
		int newReminder = reminderMinutes.get(0);
		String oldDescription = mInitialValues.getAsString("description");
		String oldTitle = mInitialValues.getAsString("title");
		String oldLocation = mInitialValues.getAsString("eventLocation");
		String oldCategory = mInitialValues.getAsString("categories_index");

		int nReminder = mInitialValues.getAsInteger("reminder");
		boolean oldAllDayEvent = mInitialValues.getAsBoolean("allday");
		ContentResolver cr = getContentResolver();

		int oldBusyStatus = mInitialValues.getAsInteger("busy_status");
		int oldSensitivity = mInitialValues.getAsInteger("sensitivity");
		boolean bChangedAttendee = false;
		// Attendee changes are checked only outside occurrence edits, against the series id.
		if (mModification != MODIFY_SELECTED) {
		    bChangedAttendee = mAttendeeUi.isChangedAttendee(cr, getRealEventId());
		}
		if (oldDescription == null) {
		    oldDescription = "";
		}
		if (oldTitle == null) {
		    oldTitle = "";
		}
		if (oldLocation == null) {
		    oldLocation = "";
		}
		if (oldCategory == null) {
		    oldCategory = "";
		}
		if (TextUtils.equals(oldDescription, newDescription)
			&& TextUtils.equals(oldTitle, newTitle)
			&& TextUtils.equals(oldLocation, newLocation)
			&& TextUtils.equals(oldCategory, newCategory)
			&& (newReminder == nReminder)
			&& (newStartTime == oldStartTime) && (newEndTime == oldEndTime)
			&& (newAllDay == oldAllDayEvent) && !bChangedAttendee
			&& oldBusyStatus == newBusyStatus
			&& oldSensitivity == newSensitivity) {
		    // With all other fields unchanged, a changed rule still leads to a save unless only an
		    // occurrence is being edited.
		    if (TextUtils.equals(newRule, mRrule)) {
			return super.onKeyDown(keyCode, event);
		    } else {
			if (mModification == MODIFY_SELECTED) {
			    return super.onKeyDown(keyCode, event);
			}
		    }
		}
	    }
	    if (!save()) {
		return true;
	    }
	    break;
	default:
	    break;
	}
	return super.onKeyDown(keyCode, event);
    }

    /**
     * Validates and writes the event. Returns false when a dialog was shown and the screen must
     * stay open: invalid address, end before start, until before start, rejected recurrence or
     * reminder, duplicate occurrence, or a pending series confirmation. Returns true after a
     * write, when the caller may finish.
     */
    private boolean save() {
	if (!mAttendeeUi.checkEmailAddressValid()) {
	    new AlertDialog.Builder(this).setTitle(R.string.invalid_address)
		    .setIcon(android.R.drawable.ic_dialog_alert)
		    .setMessage(R.string.enter_valid_address)
		    .setPositiveButton(android.R.string.ok, null).create().show();
	    return false;
	}
	ContentResolver cr = getContentResolver();
	ContentValues values = getContentValuesFromUi();
	Uri uri = mUri;
	EasCalendar.Events.makeDTStamp(values);
	String timezoneStr = values.getAsString("timezone");
	MSTimeZone msTimeZone = new MSTimeZone(timezoneStr);
	TimeZone easTimeZone = msTimeZone.getTimeZone();

	TimeZone localTimezone = TimeZone.getDefault();

	// Check on time validation.
	if (values.containsKey("start_time_millis")
		&& values.containsKey("end_time_millis")) {
	    long startTimeMillis = values.getAsLong("start_time_millis");
	    long endTimeMillis = values.getAsLong("end_time_millis");
	    if (startTimeMillis > endTimeMillis) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.calendars);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.dialog_edit_message_range_error);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {

		    }
		});
		builder.setCancelable(true);
		builder.show();
		return false;
	    }
	    // Check on Until Date time. Should not be early start date.
	    long untilMillis = mUntilTime.toMillis(true);
	    // An until earlier than the start is rejected except in occurrence edits; -1 means
	    // mUntilTime could not be converted.
	    if (mModification != MODIFY_SELECTED && mUntilCheckBox.isChecked()
		    && (startTimeMillis > untilMillis && untilMillis != -1)) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.calendars);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(R.string.error_recurrence_until_time_over_start_time);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

		    @Override
		    public void onClick(DialogInterface dialog, int which) {

		    }
		});
		builder.setCancelable(true);
		builder.show();
		return false;
	    }

	}
	// Read before checkTimeDependentFields can strip it, so updateEvent still gets the start for
	// the alert reset.
	Long startTimeMillis = values.getAsLong("start_time_millis");
	// Insert

	if (uri == null) {
	    // New event: rule and duration are added, then the row is inserted; a missing folder id
	    // skips the insert but still returns true.
	    if (!addRecurrenceRuleOnException(values, easTimeZone)) {
		return false;
	    }

	    if (!isValidFolderInfo(values)) {
		return true;
	    }

	    uri = insertEvent(cr, values);
	}
	// Edit when have not rrule
	else if (mRrule == null) {
	    // Adding a repeat to a non-repeating event switches it to the device zone, in the Exchange
	    // time zone string form, before the rule is validated.
	    if (updateRecurrenceRule() != null) {
		TimeZoneHelper tzHelper = new TimeZoneHelper();
		String timezone = tzHelper.getTimeZoneToUTCToString(TimeZone.getTimeZone(TimeZone
			.getDefault().getID()));
		MSTimeZone timeZone = new MSTimeZone(timezone);
		easTimeZone = timeZone.getTimeZone();
		values.put("timezone", timezone);
	    }
	    if (!addRecurrenceRuleOnException(values, easTimeZone)) {
		return false;
	    }
	    checkTimeDependentFields(values);
	    updateEvent(cr, values, uri, null, startTimeMillis);

	}
	// Edit when the stored event had no rrule
	else if (mOriginalEventId == 0 && mInitialValues.getAsString("rrule") == null) {
	    if (updateRecurrenceRule() != null) {
		TimeZoneHelper tzHelper = new TimeZoneHelper();
		String timezone = tzHelper.getTimeZoneToUTCToString(TimeZone.getTimeZone(TimeZone
			.getDefault().getID()));
		MSTimeZone timeZone = new MSTimeZone(timezone);
		easTimeZone = timeZone.getTimeZone();
		values.put("timezone", timezone);
	    }
	    if (!addRecurrenceRuleOnException(values, easTimeZone)) {
		return false;
	    }
	    checkTimeDependentFields(values);
	    updateEvent(cr, values, uri, null, startTimeMillis);

	}
	// Edit when in exception
	else if (mModification == MODIFY_SELECTED) {
	    // Occurrence edit: the exception key is the instance's original start, taken from an
	    // existing exception row or built from beginTime in the form the series uses.
	    long eventId = getRealEventId();
	    long endTime = mInitialValues.getAsLong("endTime");
	    long startTime = mInitialValues.getAsLong("beginTime");

	    String exceptionTime = null;
	    if (mExceptionDate == null) {
		if (isAllDayInOriginal()) {
		    exceptionTime = Utils.getFormat2445(easTimeZone, startTime);
		} else {
		    Time tmpTime = new Time();
		    tmpTime.set(startTime);
		    tmpTime.switchTimezone("UTC");
		    exceptionTime = tmpTime.format2445();
		}
	    } else {
		exceptionTime = mExceptionDate;
	    }

	    // The new key is appended to the series exdates so the helper expands the series without
	    // this instance.
	    String exDates = mExRule;
	    exDates += exceptionTime + ",";//$NON-NLS-1$
	    boolean isAllDay = mAllDayCheckBox.isChecked();
	    Time startTimeForException = new Time(mStartTime);
	    Time endTimeForException = new Time(mEndTime);
	    TimeHelper.checkifAllDay(isAllDay, startTimeForException, endTimeForException);
	    // When the opened row is all-day, the stored instance millis go through
	    // TimeHelper.changeTimeForUTC with the event zone, as all-day times do elsewhere.
	    if (mCurrentOriginalAllDay) {
		endTime = TimeHelper.changeTimeForUTC(easTimeZone, endTime);
		startTime = TimeHelper.changeTimeForUTC(easTimeZone, startTime);
	    }

	    long startTimeEx;
	    long endTimeEx;

	    if (isAllDay) {
		startTimeEx = getMillisByTimeZoneForUtc(easTimeZone, startTimeForException);
		endTimeEx = getMillisByTimeZoneForUtc(easTimeZone, endTimeForException);
	    } else {
		startTimeEx = startTimeForException.toMillis(true);
		endTimeEx = endTimeForException.toMillis(true);
	    }
	    ExceptionRecurrenceHelper helper = new ExceptionRecurrenceHelper(mStartTimeMillis,
		    easTimeZone, mRrule, exDates, mDuration);

	    // Other live exceptions are added to the helper; the returned count is the number of
	    // exception rows of the series, including deleted ones and this one.
	    int exceptionCount = exceptionLoopAndReturnCount(cr, eventId, helper, easTimeZone);

	    int count = 0;
	    try {
		count = helper.getRecurrenceCount(startTime, endTime, startTimeEx, endTimeEx,
			localTimezone, isAllDay, timezoneStr);
	    } catch (DateException e1) {
		e1.printStackTrace();
	    }
	    // A non-zero count means the edited occurrence would collide with another occurrence or
	    // exception.
	    if (count != 0) {
		messageDuplicateRecurrenceError();
		return false;
	    }
	    uri = exceptionProcess(cr, values, uri, eventId, easTimeZone, exceptionCount);
	} else if (mModification == MODIFY_ALL) {
	    if (!addRecurrenceRuleOnException(values, easTimeZone)) {
		return false;
	    }

	    // handle condition: all events
	    if (mRrule == null) {
		// Show message box
		confirmContinueEventForRRule(mRemoveEventHandler);
		return false;
	    }
	    // Strips unchanged time fields from values, and for a moved series shifts the stored
	    // series start by the same offset.
	    boolean bChanged = checkTimeDependentFields(values);

	    if (mInitialValues.containsKey("rrule")) {
		String rrule = mInitialValues.getAsString("rrule");
		if (!TextUtils.equals(mRrule, rrule) || bChanged) {
		    confirmContinueEventForRRule(mChangeEventHandler);
		    return false;
		} else {
		    updateEvent(cr, values, uri, null, startTimeMillis);
		}
	    } else {
		updateEvent(cr, values, uri, null, startTimeMillis);
	    }
	    // A category change is pushed to the series' exception rows.
	    updateCategoryForException(cr, uri, values);

	}

	// Mirrors the write into the built-in calendar: an insert for a new event, a series update for
	// a series edit, an exception update for an occurrence.
	mSavedUri = uri;

	// In order to add/update event in build-in Calendar
	if (mUri == null) {
	    newEventInBuildInCalendar(cr, mSavedUri);
	} else if (mModification != MODIFY_SELECTED) {
	    if (mModification == MODIFY_ALL) {
		updateAllNoChangeEventInBuildInCalendar(cr, getRealEventId());
	    } else {
		updateEventInBuildInCalendar(cr, getRealEventId());
	    }
	} else {
	    updateExceptionEventInBuildInCalendar(cr, getRealEventId(), mSavedUri);
	}

	com.rentebex.sonyericsson.mail.engine.Utils.notifiyEvent(this);
	showToast();
	return true;
    }

    /**
     * Copies a changed category string to every event row whose original_event_id is the opened
     * event, with sync_dirty 0; errors are ignored. Returns false only for a null resolver or uri.
     */
    private boolean updateCategoryForException(ContentResolver cr, Uri uri, ContentValues values) {
	if (cr == null || uri == null) {
	    return false;
	}
	String oldCategory = mInitialValues.getAsString("categories");
	String newCategory = values.getAsString("categories");
	if (TextUtils.equals(oldCategory, newCategory)) {
	    return true;
	}

	long originalEventId = 0;
	Cursor cursor = null;
	try {
	    String id = mUri.getLastPathSegment();
	    if (id != null) {
		originalEventId = Long.valueOf(id);
	    }

	    cursor = cr.query(EasCalendar.Events.CONTENT_URI, new String[] { "_id" }, "original_event_id"
		    + "=" + originalEventId, null, null);

	    ContentValues value = new ContentValues();
	    value.put("categories", newCategory);
	    value.put("sync_dirty", 0);

	    if (cursor != null && cursor.moveToFirst()) {
		do {
		    long itemId = cursor.getLong(0);
		    if (itemId > 0) {
			cr.update(ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, itemId), value, null,
				null);
		    }
		} while (cursor.moveToNext());
	    }

	} catch (Exception e) {

	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}

	return true;
    }

    /**
     * True only when values has a non-empty folder_id.
     */
    private boolean isValidFolderInfo(ContentValues values) {

	if (!values.containsKey("folder_id")
		|| TextUtils.isEmpty(values.getAsString("folder_id"))) {
	    // Folder information is not correct
	    return false;
	}

	return true;
    }

    /**
     * Inserts a new event with the account's email as organizer. For a meeting, attendees are
     * saved after the insert because they need the new row id, then the command queue is broadcast
     * and an invitation mail is sent when attendees were saved.
     */
    private Uri insertEvent(ContentResolver cr, ContentValues values) {
	ContentValues accountInfo = EasSettings.Accounts.fetchInfo(getContentResolver(),
		new String[] { "email_address" });
	if (accountInfo != null) {
	    values.put("organizer_email", accountInfo.getAsString("email_address"));
	}

	Uri uri;
	if (mAttendeeUi.isMeeting(values)) {
	    values.putNull("key_do_not_broadcast");
	    uri = cr.insert(EasCalendar.Events.CONTENT_URI, values);
	    long eventId = mEventId;
	    // The new row id is the last segment of the returned uri.
	    String id = uri.getLastPathSegment();
	    if (!TextUtils.isEmpty(id)) {
		eventId = Integer.parseInt(id);
	    }
	    if (eventId != 0) {
		boolean bHasAttendee = mAttendeeUi.save(this, cr, eventId);
		// First : save Calendar Event ,Second: save Attendees
		// Launch Event Queue
		broadcastQueue();
		if (bHasAttendee) {
		    AttendeesUI.sendAttendeeMail(this, eventId, null,
			    "REQUEST");
		}
	    }
	} else {
	    uri = cr.insert(EasCalendar.Events.CONTENT_URI, values);
	}

	return uri;

    }

    /**
     * Broadcasts the command-queued action with the FolderKind extra.
     */
    private void broadcastQueue() {
	Intent i = new Intent();
	i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
	i.putExtra("FolderKind", 4);
	sendBroadcast(i);
    }

    /**
     * Updates a stored row after resetting any snoozed alert for the start and saving attendees,
     * then mails removed attendees a cancellation and the rest a request. The event id is the
     * series id, or the uri's last segment when that is 0.
     */
    private void updateEvent(ContentResolver cr, ContentValues values, Uri uri,
	    String exceptionTime, Long startTimeMillis) {
	long eventId = getRealEventId();
	if (eventId == 0) {
	    String id = uri.getLastPathSegment();
	    if (!TextUtils.isEmpty(id)) {
		eventId = Integer.parseInt(id);
	    }
	}

	ArrayList<Integer> reminderMinutes = reminderItemsToMinutes(mReminderItems, mReminderValues);
	int newReminder = reminderMinutes.get(0);
	if (startTimeMillis != null) {
	    cancelSnoozeAndResetAlert(this, cr, eventId, startTimeMillis, newReminder);
	}
	boolean bHasAttendee = mAttendeeUi.save(this, cr, eventId);
	cr.update(uri, values, null, null);

	if (bHasAttendee) {
	    Vector<AttendeesUI.Attendee> deletedAttendee = mAttendeeUi.getDeleteAttendee();
	    if (deletedAttendee != null && deletedAttendee.size() != 0) {
		AttendeesUI.sendAttendeeMail(this, eventId, exceptionTime, deletedAttendee,
			"CANCEL");
	    }
	    AttendeesUI.sendAttendeeMail(this, eventId, exceptionTime,
		    "REQUEST");
	}

    }

    /**
     * Asks before rewriting a series: OK sends message 0 to handle, whose case 0 performs the
     * write; cancel does nothing.
     */
    private void confirmContinueEventForRRule(final Handler handle) {
	CharSequence items[] = new CharSequence[] { getText(R.string.modify_event),
		getText(R.string.modify_all) };

	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(R.string.edit_event_label);
	builder.setIcon(android.R.drawable.ic_dialog_alert);
	builder.setMessage(R.string.dialog_edit_message_rrule);
	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

	    @Override
	    public void onClick(DialogInterface dialog, int which) {
		handle.sendEmptyMessage(0);
	    }
	});
	builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

	    @Override
	    public void onClick(DialogInterface dialog, int which) {

	    }
	});
	builder.setCancelable(true);
	builder.show();
    }

    /**
     * The series' all-day flag.
     */
    private Boolean isAllDayInOriginal() {
	return mOriginalAllDay;
    }

    /**
     * Returns the UTC millis carrying the wall-clock fields that startTimeMillis shows in
     * easTimeZone, or that day's midnight for all-day. For example 23:00 UTC seen in a UTC+9 zone
     * reads 08:00 the next day, so the result is that next day at 00:00 UTC for all-day and 08:00
     * UTC otherwise.
     */
    public static long changeTimeFromUTC(long startTimeMillis, TimeZone easTimeZone,
	    boolean bAllDay) {
	Calendar cal = Calendar.getInstance();

	cal.setTimeInMillis(startTimeMillis);
	cal.setTimeZone(easTimeZone);
	Time time = new Time();
	// Get easTimeZone's local time
	int year = cal.get(Calendar.YEAR);
	int month = cal.get(Calendar.MONTH);
	int monthDay = cal.get(Calendar.DAY_OF_MONTH);
	int hour = cal.get(Calendar.HOUR_OF_DAY);
	int minute = cal.get(Calendar.MINUTE);
	int second = cal.get(Calendar.SECOND);

	time.year = year;
	time.month = month;
	time.monthDay = monthDay;
	time.timezone = Time.TIMEZONE_UTC;
	if (bAllDay) {
	    time.hour = 0;
	    time.minute = 0;
	    time.second = 0;
	} else {
	    time.hour = hour;
	    time.minute = minute;
	    time.second = second;
	}
	return time.normalize(true);
    }

    /**
     * Thrown by addRecurrenceRule when a repeating event's duration is too long for its rule;
     * toString returns the text.
     */
    static class DurationException extends Exception {

	private String mString;

	public DurationException(String string) {
	    mString = string;
	}

	@Override
	public String toString() {
	    return mString;
	}
    }

    /**
     * Thrown when a repeat cannot carry the reminder; the type tells whether the next occurrence
     * starts before this one ends (DURATION) or within the reminder span after it ends (REMINDER).
     */
    public static class RecurrenceReminderException extends Exception {

	public static final int DURATION = 0;
	public static final int REMINDER = 1;
	private String mString;
	private int mType;

	public RecurrenceReminderException(String string, int type) {
	    mString = string;
	    mType = type;
	}

	@Override
	public String toString() {
	    return mString;
	}

	public int getType() {
	    return mType;
	}

	public boolean isDuration() {
	    return mType == DURATION;
	}
    }

    /**
     * Dialog helpers for rejected recurrences; each shows a title and message with an OK button
     * that only closes it.
     */
    private void messageDurationError() {
	alertMessage(R.string.edit_event_calendar_label, R.string.error_recurrence_duration);
    }

    private void messageReminderError() {
	alertMessage(R.string.edit_event_calendar_label, R.string.error_recurrence_reminder);
    }

    private void messageDuplicateRecurrenceError() {
	alertMessage(R.string.edit_event_calendar_label, R.string.error_recurrence_duplicate);
    }

    private void alertMessage(int titleId, int messageId) {
	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setTitle(titleId);
	builder.setIcon(android.R.drawable.ic_dialog_alert);
	builder.setMessage(messageId);
	builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	    }
	});
	builder.setCancelable(true);
	builder.show();
    }

    /**
     * Returns the series row id when the opened row belongs to one, else the opened row id.
     */
    private long getRealEventId() {
	long eventId = mEventId;
	if (mOriginalEventId != 0) {

	    eventId = mOriginalEventId;
	}
	return eventId;
    }

    /**
     * Writes an occurrence edit. An existing exception row is updated together with the opened
     * row, which is left not dirty; otherwise a new exception row is inserted, the count grows by
     * one, and the event row created for it is looked up by exception_id. The series row is then
     * marked dirty with the count, and attendees get a request mail for the occurrence.
     */
    private Uri exceptionProcess(ContentResolver cr, ContentValues values, Uri uri, long eventId,
	    TimeZone easTimeZone, int exceptionCount) {
	ContentValues exceptionValues = new ContentValues();
	String exceptionTime = makeExceptionValues(values, exceptionValues, easTimeZone);
	long exceptionID = 0;
	Uri returnUri;
	if (mOriginalEventId != 0) {
	    Uri uriException = ContentUris.withAppendedId(EasCalendar.Exceptions.CONTENT_URI, mExceptionId);
	    cr.update(uriException, exceptionValues, null, null);

	    values.put("sync_dirty", 0);
	    cr.update(mUri, values, null, null);
	    String id = mUri.getLastPathSegment();
	    if (!TextUtils.isEmpty(id)) {
		exceptionID = Integer.parseInt(id);
	    }
	    returnUri = uriException;
	} else {
	    returnUri = cr.insert(EasCalendar.Exceptions.CONTENT_URI, exceptionValues);
	    exceptionCount++;
	    String id = returnUri.getLastPathSegment();
	    if (!TextUtils.isEmpty(id)) {
		long parsedExceptionId = Integer.parseInt(id);

		Cursor c = cr.query(EasCalendar.Events.CONTENT_URI, new String[] { "_id" }, "exception_id"
			+ "=" + parsedExceptionId, null, null);

		if (c != null) {
		    try {
			if (c.moveToFirst()) {
			    exceptionID = c.getLong(0);

			}
		    } finally {
			c.close();
		    }
		}
	    }
	}

	Uri uriEvent = ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, eventId);
	ContentValues eventValues = new ContentValues();
	// A count of 0 leaves exceptions_count untouched.
	if (exceptionCount != 0) {
	    eventValues.put("exceptions_count", exceptionCount);
	}
	eventValues.put("sync_dirty", 1);

	Vector<AttendeesUI.Attendee> attendees = mAttendeeUi.getAttendees(cr, eventId);

	cr.update(uriEvent, eventValues, null, null);

	// Send mail

	if (attendees.size() != 0 && exceptionID != 0) {
	    // Mail goes out only when attendees exist and the occurrence's event row was found.
	    AttendeesUI.sendAttendeeMail(this, exceptionID, exceptionTime, attendees,
		    "REQUEST");
	}
	return returnUri;
    }

    /**
     * Registers each live exception except the one being edited with the helper, by its real start
     * and end, and returns the total number of the series' exception rows.
     */
    private int exceptionLoopAndReturnCount(ContentResolver cr, long eventId,
	    ExceptionRecurrenceHelper helper, TimeZone timeZone) {
	Cursor cursor = null;
	int exceptionCount = 0;
	try {
	    String where = "event_id = " + eventId; //$NON-NLS-1$

	    cursor = cr.query(EasCalendar.Exceptions.CONTENT_URI, PROJECTION_EXCEPTION, where, null, null);
	    if (cursor != null) {
		exceptionCount = cursor.getCount();
		if (cursor.moveToFirst()) {
		    do {
			long id = cursor.getLong(0);
			String startExceptionTime = cursor.getString(1);
			String endExceptionTime = cursor.getString(2);
			int isDeleted = cursor.getInt(4);

			if (id != mExceptionId) {
			    if (startExceptionTime != null && endExceptionTime != null
				    && isDeleted == 0) {
				Time startExTime = new Time();
				startExTime.parse(startExceptionTime);
				Time endExTime = new Time();
				endExTime.parse(endExceptionTime);
				long startTime = startExTime.toMillis(true);
				long endTime = endExTime.toMillis(true);
				helper.addExceptionInstance(id, startTime, endTime);
			    }
			}
		    } while (cursor.moveToNext());
		}
	    }
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return exceptionCount;
    }

    /**
     * For a new event whose folder query is still running, shows a cancellable loading dialog once
     * and sets mSaveAfterQueryComplete, so QueryHandler runs save and finish when folders arrive;
     * otherwise toasts creating or saving.
     */
    private void showToast() {
	if (mEventCursor == null) {
	    if (!mCalendarsQueryComplete) {
		if (mLoadingCalendarsDialog == null) {
		    mLoadingCalendarsDialog = ProgressDialog.show(this,
			    getText(R.string.loading_calendars_title),
			    getText(R.string.loading_calendars_message), true, true, this);
		    mSaveAfterQueryComplete = true;
		}
		return;
	    } else {
		Toast.makeText(this, R.string.creating_event, Toast.LENGTH_SHORT).show();
	    }
	} else {
	    Toast.makeText(this, R.string.saving_event, Toast.LENGTH_SHORT).show();
	}
    }

    /**
     * Fills exceptionValues for an occurrence edit and returns the exception key: the instance's
     * original start in UTC form, or in the series' all-day form, with an existing exception's own
     * key winning. Start and end come from the widgets; each text field and the reminder take the
     * new value when changed and the stored one otherwise, with empty text or -1 written as null.
     */
    private String makeExceptionValues(ContentValues values, ContentValues exceptionValues,
	    TimeZone easTimeZone) {
	boolean oldAllDay = isAllDayInOriginal();
	String oldSubject = mInitialValues.getAsString("title");
	String oldBody = mInitialValues.getAsString("description");
	String oldLocation = mInitialValues.getAsString("eventLocation");
	long oldReminder = mInitialValues.getAsLong("reminder");
	boolean newAllDay;
	if (values.getAsInteger("allday") == 1) {
	    newAllDay = true;
	} else {
	    newAllDay = false;
	}
	String newSubject = values.getAsString("title");
	String newBody = values.getAsString("description");
	String newLocation = values.getAsString("eventLocation");
	long newReminder = oldReminder;
	if (values.containsKey("reminder")) {
	    String s = values.getAsString("reminder");
	    if (s != null && !s.equals("")) {
		newReminder = values.getAsInteger("reminder");
	    } else {
		newReminder = -1;
	    }
	}
	long begin = mInitialValues.getAsLong("beginTime");
	String exceptionTime;

	if (oldAllDay) {
	    exceptionTime = Utils.getFormat2445(easTimeZone, begin);
	} else {
	    Time tmpTime = new Time();
	    tmpTime.set(begin);
	    tmpTime.switchTimezone(Time.TIMEZONE_UTC);
	    exceptionTime = tmpTime.format2445();
	}
	Time time = new Time(Time.TIMEZONE_UTC);
	time.setToNow();

	exceptionValues.put("dt_stamp", time.format2445());

	// Only a new exception row gets its parent id and key; an existing row keeps both.
	if (mOriginalEventId == 0) {
	    exceptionValues.put("event_id", mEventId);
	    exceptionValues.put("exception_start_time", exceptionTime);
	} else {
	    if (mExceptionDate != null) {
		exceptionTime = mExceptionDate;
	    }
	}
	Time startTime = new Time(mStartTime);
	Time endTime = new Time(mEndTime);
	String startUtcFormat = getFormat2445(easTimeZone, startTime, newAllDay, true);
	String endUtcFormat = getFormat2445(easTimeZone, endTime, newAllDay, false);
	exceptionValues.put("start_time", startUtcFormat);
	exceptionValues.put("end_time", endUtcFormat);
	// all_day_event is written only when it differs from the series.
	if (oldAllDay != newAllDay) {
	    exceptionValues.put("all_day_event", newAllDay ? 1 : 0);
	}

	if (oldReminder != newReminder) {
	    if (newReminder == -1) {
		exceptionValues.putNull("reminder");
	    } else {
		exceptionValues.put("reminder", newReminder);
	    }
	} else {
	    if (oldReminder == -1) {
		exceptionValues.putNull("reminder");
	    } else {
		exceptionValues.put("reminder", oldReminder);
	    }
	}

	if (!TextUtils.equals(newSubject, oldSubject)) {
	    exceptionValues.put("subject", newSubject);
	} else {
	    if (TextUtils.isEmpty(oldSubject)) {
		exceptionValues.putNull("subject");
	    } else {
		exceptionValues.put("subject", oldSubject);
	    }
	}

	if (!TextUtils.equals(newBody, oldBody)) {
	    exceptionValues.put("body", newBody);
	} else {
	    if (TextUtils.isEmpty(oldBody)) {
		exceptionValues.putNull("body");
	    } else {
		exceptionValues.put("body", oldBody);
	    }
	}

	if (!TextUtils.equals(newLocation, oldLocation)) {
	    exceptionValues.put("location", newLocation);
	} else {
	    if (TextUtils.isEmpty(oldLocation)) {
		exceptionValues.putNull("location");
	    } else {
		exceptionValues.put("location", oldLocation);
	    }
	}
	return exceptionTime;
    }

    /**
     * Normalizes startTime in place and converts the millis through TimeHelper.changeTimeForUTC.
     */
    private long getMillisByTimeZoneForUtc(TimeZone easTimeZone, Time startTime) {
	long startMillis = startTime.normalize(true);
	return TimeHelper.changeTimeForUTC(easTimeZone, startMillis);
    }

    /**
     * Formats a Time as a UTC iCalendar string. For all-day, startTime is changed in place to
     * midnight of its date (the next day when bStart is false), that date is read as midnight in
     * easTimeZone and the instant printed in UTC; midnight of day 10 in a UTC+9 zone prints as day
     * 9 at 150000Z. Timed values print their own instant in UTC.
     */
    private String getFormat2445(TimeZone easTimeZone, Time startTime, boolean newAllDay,
	    boolean bStart) {
	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	if (newAllDay) {
	    startTime.hour = 0;
	    startTime.minute = 0;
	    startTime.second = 0;
	    if (!bStart) {
		startTime.monthDay++;
	    }
	    startTime.normalize(true);
	    Calendar msCal = Calendar.getInstance(easTimeZone);
	    msCal.clear();
	    msCal.set(Calendar.YEAR, startTime.year);
	    msCal.set(Calendar.MONTH, startTime.month);
	    msCal.set(Calendar.DAY_OF_MONTH, startTime.monthDay);
	    msCal.set(Calendar.HOUR_OF_DAY, startTime.hour);
	    msCal.set(Calendar.MINUTE, startTime.minute);
	    msCal.set(Calendar.SECOND, startTime.second);
	    cal.setTimeInMillis(msCal.getTimeInMillis());
	} else {
	    long startTimeMillis = startTime.toMillis(true);
	    cal.setTimeInMillis(startTimeMillis);
	}

	return String.format(Locale.US, "%04d%02d%02dT%02d%02d%02dZ", cal.get(Calendar.YEAR), //$NON-NLS-1$
		cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH),
		cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    /**
     * Check time, rrule dependent field were changed or not
     * 
     * @param values
     * @return If changed, true.
     */
    private boolean checkTimeDependentFields(ContentValues values) {
	// beginTime and endTime are the instance as first shown; newBegin and newEnd are the edited
	// range.
	long oldBegin = mInitialValues.getAsLong("beginTime");
	long oldEnd = mInitialValues.getAsLong("endTime");
	boolean oldAllDay = mInitialValues.getAsBoolean("allday");
	String oldRrule = mInitialValues.getAsString("rrule");

	long newBegin = values.getAsLong("start_time_millis");
	long newEnd = values.getAsLong("end_time_millis");
	boolean newAllDay;
	if (values.getAsInteger("allday") == 1) {
	    newAllDay = true;
	} else {
	    newAllDay = false;
	}
	String newRrule = values.getAsString("rrule");
	// If time, all day, rrule did not modify, remove the values.
	if (oldBegin == newBegin && oldEnd == newEnd && oldAllDay == newAllDay
		&& TextUtils.equals(oldRrule, newRrule)) {

	    // Unchanged time fields are removed so the update leaves them, and the stored time zone,
	    // as they are.
	    values.remove("start_time_millis");
	    values.remove("end_time_millis");
	    values.remove("duration");
	    values.remove("allday");
	    values.remove("rrule");
	    values.remove("timezone");
	    values.remove("dtstart");
	    values.remove("dtend");
	    return false;
	} else {
	    // Adding or dropping a rule is not reported as a change here.
	    if (oldRrule == null || newRrule == null) {
		return false;
	    }
	    // A series edit moves the stored series start by the instance's shift. For example a
	    // series starting at 09:00 on day 1, whose day-8 instance moves from 09:00 to 10:00, gets
	    // an offset of one hour and a stored start of 10:00 on day 1.
	    if (mModification == MODIFY_ALL) {
		long oldStartMillis = mInitialValues.getAsLong("start_time_millis");
		if (oldBegin != newBegin) {
		    long offset = newBegin - oldBegin;
		    oldStartMillis += offset;
		}
		values.put("start_time_millis", oldStartMillis);
	    }

	    return true;
	}
    }

    /**
     * Maps each row's spinner position to minutes through reminderValues; the result has one entry
     * per row, in row order.
     */
    static ArrayList<Integer> reminderItemsToMinutes(ArrayList<LinearLayout> reminderItems,
	    ArrayList<Integer> reminderValues) {
	int len = reminderItems.size();
	ArrayList<Integer> reminderMinutes = new ArrayList<Integer>(len);

	for (int index = 0; index < len; index++) {
	    Spinner spinner = (Spinner) reminderItems.get(index).findViewById(R.id.reminder_value);
	    int minutes = reminderValues.get(spinner.getSelectedItemPosition());
	    reminderMinutes.add(minutes);
	}
	return reminderMinutes;
    }

    /**
     * When the alert lookup returns 0 for this event and start, the snoozed alarm is cancelled and
     * the alert row gets state 2 and the new minutes, with -1 written as 0.
     */
    static void cancelSnoozeAndResetAlert(Context context, ContentResolver cr, long eventId,
	    long begin, long minutes) {
	int alarmCheck = CalendarObjects.CalendarAlerts.alarmExistsAndSnooseCheck(cr, eventId, begin);
	if (alarmCheck == 0) {
	    long alert_id = CalendarObjects.CalendarAlerts.getIdByEventID(cr, eventId, begin);
	    CalendarObjects.cancelSnooseAlarmEvent(context, alert_id);
	    Uri uri = ContentUris.withAppendedId(CalendarObjects.CalendarAlerts.CONTENT_URI, alert_id);
	    ContentValues values = new ContentValues();
	    values.put("state", 2);
	    if (minutes == -1) {
		values.put("minutes", 0);
	    } else {
		values.put("minutes", minutes);
	    }
	    cr.update(uri, values, null, null);
	}
    }

    /**
     * Writes a single changed reminder; returns false when there is not exactly one row or the
     * value is unchanged. For an exception the exception row gets the reminder and the series is
     * marked dirty while the exception's own event row is written not dirty; a plain event row
     * gets only the reminder.
     */
    static boolean saveReminders(Context context, ContentResolver cr, long eventId, long begin,
	    long originalEventId, long exceptionId, ArrayList<Integer> reminderMinutes,
	    int originalMinutes) {
	if (reminderMinutes.size() != MAX_REMINDERS) {
	    return false;
	}
	int newMinute = reminderMinutes.get(0);
	if (newMinute == originalMinutes) {
	    return false;
	}
	cancelSnoozeAndResetAlert(context, cr, eventId, begin, newMinute);
	ContentValues values = new ContentValues();
	if (newMinute == -1) {
	    values.putNull("reminder");
	} else {
	    values.put("reminder", reminderMinutes.get(0));
	}

	Uri uri;
	if (originalEventId != 0 && exceptionId != 0) {
	    // this is exception
	    uri = ContentUris.withAppendedId(EasCalendar.Exceptions.CONTENT_URI, exceptionId);
	    cr.update(uri, values, null, null);
	    ContentValues valuesForUpdate = new ContentValues();
	    valuesForUpdate.put("sync_dirty", 1);
	    uri = ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, originalEventId);
	    cr.update(uri, valuesForUpdate, null, null);
	    values.put("sync_dirty", 0);
	}
	uri = ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, eventId);
	cr.update(uri, values, null, null);
	return true;
    }

    /**
     * Try to set "RRULE" field.
     * 
     * @param values
     * @return false if there is error.
     */
    private boolean addRecurrenceRuleOnException(ContentValues values, TimeZone msTimeZone) {
	// On a reminder rejection the reminder spinner is enabled so another value can be picked
	// before retrying.
	try {
	    addRecurrenceRule(values, msTimeZone);
	} catch (DurationException e) {
	    messageDurationError();
	    return false;
	} catch (RecurrenceReminderException e) {
	    setReminderToNone(this, mReminderItems, true);
	    messageReminderError();
	    return false;
	}

	return true;
    }

    /**
     * Enables or disables the reminder spinner, e.g. when the reminder can
     * not be saved to DB.
     * 
     * @param context
     * @param reminderItems
     */
    public static void setReminderToNone(Context context, ArrayList<LinearLayout> reminderItems,
	    boolean bEnableReminder) {
	if (!reminderItems.isEmpty()) {
	    Spinner reminder = (Spinner) reminderItems.get(0).findViewById(R.id.reminder_value);
	    reminder.setEnabled(bEnableReminder);
	}

    }

    /**
     * Sets rrule and duration for a repeating choice and validates them. Duration is whole days
     * rounded up for all-day and seconds otherwise: 36 hours all-day gives P2D, 90 minutes timed
     * gives P5400S. A monthly by-month-day rule lasting longer than interval times 28 days is
     * rejected, as is a duration of a day or more when expansion finds another occurrence inside
     * the first one's span. Finally the reminder is checked against the gap to the next
     * occurrence.
     */
    private void addRecurrenceRule(ContentValues values, TimeZone msTimeZone)
	    throws DurationException, RecurrenceReminderException {
	mRrule = updateRecurrenceRule();
	if (mRrule != null) {
	    values.put("rrule", mRrule);
	    Time startTime = new Time(mStartTime);
	    Time endTime = new Time(mEndTime);
	    boolean isAllDay = mAllDayCheckBox.isChecked();
	    TimeHelper.checkifAllDay(isAllDay, startTime, endTime);
	    long start;
	    long end;
	    if (isAllDay) {
		start = TimeHelper.changeTimeForUTC(msTimeZone, startTime.toMillis(true));
		end = TimeHelper.changeTimeForUTC(msTimeZone, endTime.toMillis(true));
	    } else {
		start = startTime.toMillis(true);
		end = endTime.toMillis(true);
	    }
	    String duration;
	    if (isAllDay) {
		long days = (end - start + DateUtils.DAY_IN_MILLIS - 1) / DateUtils.DAY_IN_MILLIS;
		duration = "P" + days + "D";
	    } else {
		long seconds = (end - start) / 1000;
		duration = "P" + seconds + "S";
	    }
	    Duration durationObj = new Duration();
	    try {
		durationObj.parse(duration);

		Time dtstartLocal = makeTimeForRecurrence(msTimeZone, start);
		ArrayList<Integer> reminderMinutes = reminderItemsToMinutes(mReminderItems,
			mReminderValues);
		int newReminderValue = reminderMinutes.get(0);
		RecurrenceSet recur = new RecurrenceSet(mRrule, null, null, mExRule);
		RecurrenceProcessor rp = new RecurrenceProcessor();
		if (mEventRecurrence != null) {
		    if (mEventRecurrence.freq == EventRecurrence.MONTHLY) {
			if (mEventRecurrence.bymonthdayCount != 0) {
			    long minute = durationObj.getMillis() / (1000 * 60);
			    if (mEventRecurrence.interval * 28L * 1440 < minute) {
				throw new DurationException("");
			    }
			}
		    }
		}
		// Expansion over the first occurrence's span returns occurrence starts; any start other
		// than the first means occurrences overlap.
		if (durationObj.getMillis() >= DateUtils.DAY_IN_MILLIS) {
		    long[] datas = rp.expand(dtstartLocal, recur, start, end, msTimeZone);
		    if (datas != null && datas.length != 0) {
			for (int i = 0; i < datas.length; i++) {
			    if (start != datas[i]) {
				throw new DurationException("");
			    }
			}
		    }
		}
		// Exdates are dropped so the reminder check sees the rule's real next occurrence.
		recur.exdates = null;
		innerValidateReminder(mRrule, msTimeZone, end, dtstartLocal, newReminderValue, recur,
			rp);
	    } catch (DateException e) {
		// A parse failure is only printed; duration is still written.
		e.printStackTrace();
	    }
	    values.put("duration", duration);

	}
    }

    /**
     * Checks a repeating rule with a non-negative reminder by asking for its second occurrence,
     * with the until removed and count set to 2 on recur. For example daily 09:00 to 10:00 with a
     * 1440-minute reminder has its next start at 09:00 the next day, before 10:00 plus 24 hours,
     * so REMINDER is thrown; a next start at or before the end gives DURATION.
     */
    private static void innerValidateReminder(String rrule, TimeZone msTimeZone, long end,
	    Time dtstartLocal, int newReminderValue, RecurrenceSet recur, RecurrenceProcessor rp)
	    throws DateException, RecurrenceReminderException {
	// validateReminder
	if (newReminderValue >= 0 && rrule != null) {
	    // Remove until
	    recur.rrules[0].until = null;
	    recur.rrules[0].count = 2;
	    long lastTime = rp.getLastOccurence(dtstartLocal, recur, msTimeZone);
	    if (lastTime <= end) {
		throw new RecurrenceReminderException("", RecurrenceReminderException.DURATION);
	    } else if (lastTime <= newReminderValue * DateUtils.MINUTE_IN_MILLIS + end) {
		throw new RecurrenceReminderException("", RecurrenceReminderException.REMINDER);
	    }

	}
    }

    /**
     * Returns whether the reminder fits the rule, treating any parse error as a no.
     */
    public static boolean beAbleToSaveReminder(String rule, long originalStartTimeMillis,
	    long endTimeMillis, int newReminder, TimeZone easTimeZone) {

	RecurrenceSet recur = new RecurrenceSet(rule, null, null, null);
	RecurrenceProcessor rp = new RecurrenceProcessor();
	Time dtstartLocal = makeTimeForRecurrence(easTimeZone, originalStartTimeMillis);
	try {
	    innerValidateReminder(rule, easTimeZone, endTimeMillis, dtstartLocal, newReminder, recur,
		    rp);
	} catch (RecurrenceReminderException e) {
	    return false;
	} catch (DateException e) {
	    return false;
	}
	return true;
    }

    /**
     * Builds a Time whose fields are the wall-clock fields of start in msTimeZone, with isDst 0;
     * the Time keeps its default zone.
     */
    private static Time makeTimeForRecurrence(TimeZone msTimeZone, long start) {
	Time dtstartLocal = new Time();

	Calendar cal = Calendar.getInstance(msTimeZone);
	cal.setTimeInMillis(start);
	dtstartLocal.year = cal.get(Calendar.YEAR);
	dtstartLocal.month = cal.get(Calendar.MONTH);
	dtstartLocal.monthDay = cal.get(Calendar.DAY_OF_MONTH);
	dtstartLocal.hour = cal.get(Calendar.HOUR_OF_DAY);
	dtstartLocal.minute = cal.get(Calendar.MINUTE);
	dtstartLocal.second = cal.get(Calendar.SECOND);
	dtstartLocal.isDst = 0;
	return dtstartLocal;
    }

    /**
     * Update date form, until, repeat.
     * 
     * @return the recurrence rule, or null when the event does not repeat
     */
    private String updateRecurrenceRule() {
	// Builds the rule string from the repeat spinner. Custom keeps the parsed rule and refreshes
	// only its until; the fixed choices rebuild mEventRecurrence from the start date; no repeat
	// returns null, and so does an unfilled spinner.
	int position = mRepeatsSpinner.getSelectedItemPosition();
	if (position < 0) {
	    return null;
	}
	int selection = mRecurrenceIndexes.get(position);
	String s;
	if (selection == DOES_NOT_REPEAT) {
	    s = null;
	} else if (selection == REPEATS_CUSTOM) {
	    updateUntilInRule();
	    s = mEventRecurrence.toString();
	} else {
	    mEventRecurrence = new EventRecurrence();

	    mEventRecurrence.interval = 1;
	    if (selection == REPEATS_DAILY) {
		mEventRecurrence.freq = EventRecurrence.DAILY;
	    } else if (selection == REPEATS_EVERY_WEEKDAY) {
		mEventRecurrence.freq = EventRecurrence.WEEKLY;
		// A weekly rule on the start's weekday.
		int[] days = new int[1];
		days[0] = EventRecurrence.timeDay2Day(mStartTime.weekDay);
		int[] dayNum = new int[1];
		dayNum[0] = 0;
		mEventRecurrence.byday = days;
		mEventRecurrence.bydayNum = dayNum;
		mEventRecurrence.bydayCount = 1;
	    } else if (selection == REPEATS_MONTHLY_ON_DAY) {
		mEventRecurrence.freq = EventRecurrence.MONTHLY;
		mEventRecurrence.bydayCount = 0;
		mEventRecurrence.bymonthdayCount = 1;
		int[] bymonthday = new int[1];
		bymonthday[0] = mStartTime.monthDay;
		mEventRecurrence.bymonthday = bymonthday;
	    } else if (selection == REPEATS_MONTHLY_ON_DAY_COUNT) {
		mEventRecurrence.freq = EventRecurrence.MONTHLY;
		mEventRecurrence.bydayCount = 1;
		mEventRecurrence.bymonthdayCount = 0;
		int[] byday = new int[1];
		int[] bydayNum = new int[1];
		int dayCount;

		// Week of the month of the start: day 15 gives 14 / 7 + 1 = 3, and day 29 gives 5.
		dayCount = (mStartTime.monthDay - 1) / 7 + 1;
		if (dayCount == 5) {
		    dayCount = -1; // the fifth week is treated as the last one
		}
		bydayNum[0] = dayCount;
		byday[0] = EventRecurrence.timeDay2Day(mStartTime.weekDay);
		mEventRecurrence.interval = 1;
		mEventRecurrence.byday = byday;
		mEventRecurrence.bydayNum = bydayNum;
	    } else if (selection == REPEATS_YEARLY) {
		// months are 0 based, so add 1
		int[] bymonth = new int[1];
		int[] bymonthday = new int[1];
		bymonth[0] = mStartTime.month + 1;
		bymonthday[0] = mStartTime.monthDay;
		mEventRecurrence.freq = EventRecurrence.YEARLY;
		mEventRecurrence.bymonthCount = 1;
		mEventRecurrence.bymonth = bymonth;
		mEventRecurrence.bymonthdayCount = 1;
		mEventRecurrence.bymonthday = bymonthday;
	    }
	    updateUntilInRule();

	    mEventRecurrence.wkst = EventRecurrence.calendarDay2Day(mFirstDayOfWeek);
	    s = mEventRecurrence.toString();
	}
	return s;
    }

    /**
     * Builds the row values from the widgets. All-day ranges run from midnight of the start date
     * to midnight after the end date in the event's zone (the stored zone when editing, the device
     * zone for new events and series edits) and are then stored as UTC midnights of those dates;
     * timed ranges are stored as their UTC instants. Folder, reminder, texts, time zone, dtstart
     * and dtend, sensitivity, busy status and categories are added.
     */
    private ContentValues getContentValuesFromUi() {

	String title = mTitleTextView.getText().toString();
	boolean isAllDay = mAllDayCheckBox.isChecked();
	String location = mLocationTextView.getText().toString();
	String description = mDescriptionTextView.getText().toString();
	ContentValues values = new ContentValues();

	TimeZoneHelper tzHelper = new TimeZoneHelper();

	Time startTime = new Time(mStartTime);
	Time endTime = new Time(mEndTime);

	long startMillis;
	long endMillis;
	String timezone;
	if (isAllDay) {
	    String tz = TimeZone.getDefault().getID();

	    // New events and "modify all" use the current time zone, others
	    // keep the time zone stored with the event.
	    if (mEventCursor != null && mModification != MODIFY_ALL) {
		String easTZ = mInitialValues.getAsString("timezone");
		if (!TextUtils.isEmpty(easTZ)) {
		    TimeZone localTimezone = CalendarTimeZoneUtilities.tziStringToTimeZone(easTZ);
		    tz = localTimezone.getID();
		}
	    }
	    startTime.timezone = tz;
	    startTime.hour = 0;
	    startTime.minute = 0;
	    startTime.second = 0;
	    startTime.normalize(true);
	    endTime.timezone = tz;
	    endTime.hour = 0;
	    endTime.minute = 0;
	    endTime.second = 0;
	    endTime.monthDay++;
	    endTime.normalize(true);
	    startTime.switchTimezone(Time.TIMEZONE_UTC);
	    endTime.switchTimezone(Time.TIMEZONE_UTC);

	    startMillis = startTime.toMillis(true);
	    endMillis = endTime.toMillis(true);

	    // New events take the folder from the spinner; edits keep the stored folder.
	    if (mEventCursor == null) {
		mFolderId = mCalendarsSpinner.getSelectedItemId();
		timezone = tzHelper.getTimeZoneToUTCToString(TimeZone.getDefault());
	    } else {
		mFolderId = mInitialValues.getAsLong("folder_rowid");
		if (mModification == MODIFY_ALL) {
		    timezone = tzHelper.getTimeZoneToUTCToString(TimeZone.getDefault());
		} else {
		    timezone = mInitialValues.getAsString("timezone");
		}
	    }
	    TimeZone easTimeZone = new MSTimeZone(timezone).getTimeZone();

	    // For example, midnight of day 10 in a UTC-5 zone is 05:00 UTC on day 10; with a matching
	    // event zone the result is day 10 at 00:00 UTC.
	    startMillis = changeTimeFromUTC(startMillis, easTimeZone, true);
	    endMillis = changeTimeFromUTC(endMillis, easTimeZone, true);
	} else {
	    startTime.switchTimezone(Time.TIMEZONE_UTC);
	    endTime.switchTimezone(Time.TIMEZONE_UTC);
	    startMillis = startTime.toMillis(true);
	    endMillis = endTime.toMillis(true);
	    if (mEventCursor == null) {
		mFolderId = mCalendarsSpinner.getSelectedItemId();
		timezone = tzHelper.getTimeZoneToUTCToString(TimeZone.getTimeZone(TimeZone
			.getDefault().getID()));
	    } else {
		mFolderId = mInitialValues.getAsLong("folder_rowid");
		if (mModification == MODIFY_ALL) {
		    timezone = tzHelper.getTimeZoneToUTCToString(TimeZone.getTimeZone(TimeZone
			    .getDefault().getID()));
		} else {
		    timezone = mInitialValues.getAsString("timezone");
		}
	    }

	}
	// Occurrence edits carry no meeting fields.
	if (mModification != MODIFY_SELECTED) {
	    mAttendeeUi.setValueMeetingRequest(values);
	}
	ArrayList<Integer> reminderMinutes = reminderItemsToMinutes(mReminderItems, mReminderValues);
	int newValue = reminderMinutes.get(0);

	if (newValue == -1) {
	    values.putNull("reminder");
	} else {
	    values.put("reminder", newValue);
	}

	if (mEventCursor == null) {
	    ContentResolver cr = this.getContentResolver();
	    EasCalendar.Events.makeMustFieldForInsert(values, cr, mFolderId, null);
	}

	description = description.replace("\n", "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$

	// For accounts whose protocol version compares at or above EAS_12_0, an empty title becomes
	// the no-title label and an empty description or location becomes null; otherwise texts are
	// written as typed. A not-ready account takes the second path.
	boolean bIs2007 = false;
	try {
	    bIs2007 = Account.getDefault(this)
		    .getProtocolVersion().compareTo(EASVersion.EAS_12_0) >= 0;
	} catch (Account.AccountNotReadyException e) {
	    bIs2007 = false;
	}

	if (bIs2007) {
	    if (!TextUtils.isEmpty(title)) {
		values.put("title", title);
	    } else {
		title = getString(R.string.no_title_label);
		values.put("title", title);
	    }
	    if (!TextUtils.isEmpty(description)) {
		values.put("description", description);
	    } else {
		values.putNull("description");
	    }
	    if (!TextUtils.isEmpty(location)) {
		values.put("eventLocation", location);
	    } else {
		values.putNull("eventLocation");
	    }
	} else {
	    values.put("title", title);
	    values.put("description", description);
	    values.put("eventLocation", location);
	}

	values.put("timezone", timezone);
	values.put("allday", isAllDay ? 1 : 0);
	values.put("start_time_millis", startMillis);
	values.put("end_time_millis", endMillis);
	// dtstart and dtend come from the Time objects, which for all-day events still hold the zone
	// midnight converted to UTC, while start_time_millis holds the UTC-midnight value.
	values.put("dtstart", startTime.format2445());
	values.put("dtend", endTime.format2445());

	int sensitivity = getSensitivity();
	if (sensitivity != -1) {
	    values.put("sensitivity", sensitivity);
	}
	int busy = getBusyStatus();
	if (busy != -1) {
	    values.put("busy_status", busy);
	}
	// Categories are stored as the names built from the index string.
	if (TextUtils.isEmpty(mCategoryIndex)) {
	    values.putNull("categories");
	} else {
	    values.put("categories", UiUtils.getCategoryNames(this, mCategoryIndex, true));
	}
	return values;
    }

    /**
     * @return true when all the views are empty
     */
    private boolean isEmpty() {
	// Only title, location and description are checked.
	String title = mTitleTextView.getText().toString();
	if (title.length() > 0) {
	    return false;
	}

	String location = mLocationTextView.getText().toString();
	if (location.length() > 0) {
	    return false;
	}

	String description = mDescriptionTextView.getText().toString();
	if (description.length() > 0) {
	    return false;
	}

	return true;
    }

    /**
     * True when the rule cannot be shown as one of the fixed choices: an interval over 1, a weekly
     * rule unless it has exactly one day, a monthly rule on a weekday count or not on one month
     * day, or an unknown frequency. freq 0, meaning nothing parsed, and daily or yearly rules are
     * not custom.
     */
    private boolean isCustomRecurrence() {
	if (mEventRecurrence.freq == 0) {
	    return false;
	}
	if (mEventRecurrence.interval > 1) {
	    return true;
	}

	if (mEventRecurrence.freq == EventRecurrence.DAILY) {
	    return false;
	}

	if (mEventRecurrence.freq == EventRecurrence.WEEKLY) {
	    if (mEventRecurrence.repeatsOnEveryWeekDay() && isWeekdayEvent()) {
		return true;
	    }
	    if (mEventRecurrence.bydayCount == 1) {
		return false;
	    }
	    return true;
	} else if (mEventRecurrence.freq == EventRecurrence.MONTHLY) {
	    if (mEventRecurrence.repeatsMonthlyOnDayCount()) {
		return true;
	    }
	    if (mEventRecurrence.bydayCount == 0 && mEventRecurrence.bymonthdayCount == 1) {
		return false;
	    }
	    return true;
	} else if (mEventRecurrence.freq == EventRecurrence.YEARLY) {
	    return false;
	}
	return true;
    }

    /**
     * False for a start on Saturday or Sunday.
     */
    private boolean isWeekdayEvent() {
	if (mStartTime.weekDay == Time.SUNDAY || mStartTime.weekDay == Time.SATURDAY) {
	    return false;
	}
	return true;
    }

    /**
     * Uri of the last saved row, set by save.
     */
    public Uri getSavedUri() {
	return mSavedUri;
    }

    /**
     * Results of activities started by the attendee UI are passed on to it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	mAttendeeUi.doActivityResult(requestCode, resultCode, data);
    }

    /**
     * Releases attendee resources and stops the overlap check.
     */
    @Override
    protected void onDestroy() {
	mAttendeeUi.destory();
	cancelConflictTask();
	super.onDestroy();
    }

    @Override
    protected void onStop() {
	mAttendeeUi.activityStop();
	super.onStop();
    }

    /**
     * Handles the folder count query: starts or restarts loader 0 to fill the folders spinner,
     * then either shows the no-folders dialog or marks folders ready and, when a save was waiting,
     * runs it and closes.
     */
    private class QueryHandler extends AsyncQueryHandler {
	public QueryHandler(ContentResolver cr) {
	    super(cr);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
	    int count = 0;
	    if (cursor != null) {
		count = cursor.getCount();
		cursor.close();
	    }
	    // Nothing to do if the activity is finishing.
	    if (isFinishing()) {
		return;
	    }
	    // initLoader on first use and restartLoader when the loader exists, so a second query also
	    // refreshes the spinner.
	    if (getLoaderManager().getLoader(0) == null) {
		getLoaderManager().initLoader(0, null, EditEvent.this);
	    } else {
		getLoaderManager().restartLoader(0, null, EditEvent.this);
	    }
	    getWindow().setFeatureInt(Window.FEATURE_INDETERMINATE_PROGRESS,
		    Window.PROGRESS_VISIBILITY_OFF);

	    if (count == 0) {
		if (mSaveAfterQueryComplete) {
		    mLoadingCalendarsDialog.cancel();
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(EditEvent.this);
		dialogBuilder.setTitle(R.string.no_syncable_calendars)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setMessage(R.string.no_calendars_found)
			.setPositiveButton(android.R.string.ok, EditEvent.this)
			.setOnCancelListener(EditEvent.this);
		mNoCalendarsDialog = dialogBuilder.show();
	    } else {
		mCalendarsQueryComplete = true;
		if (mSaveAfterQueryComplete) {
		    mLoadingCalendarsDialog.cancel();
		    save();
		    finish();
		}
	    }
	}
    }

    /**
     * Folder list for the spinner, ordered by type and then by localized name; its column
     * positions match CALENDARS_INDEX_*.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
	return new CursorLoader(this, EasCalendar.Folders.CONTENT_URI, new String[] { "_id", // 0
		"display_name" // 1
		}, null, null,

		"folder_type" + " ASC, " + "display_name" + " COLLATE LOCALIZED ASC");
    }

    /**
     * Selects the folder matching mFolderId, showing attendees only when it is the first entry;
     * with mFolderId -1 the first entry is selected.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
	if (cursor != null) {

	    CalendarsAdapter adapter = new CalendarsAdapter(this, cursor);
	    mCalendarsSpinner.setAdapter(adapter);
	    if (mFolderId != -1) {
		for (int i = 0; i < adapter.getCount(); i++) {
		    if (adapter.getItemId(i) == mFolderId) {
			mCalendarsSpinner.setSelection(i);
			if (i != 0) {
			    mAttendeeUi.hideUi();
			} else {
			    mAttendeeUi.showUi();
			}
		    }
		}
	    } else {
		mCalendarsSpinner.setSelection(0);
	    }
	}
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Binds a folder row to a checked text view, checked when its id is the spinner's current
     * item.
     */
    private class CalendarsAdapter extends ResourceCursorAdapter {
	public CalendarsAdapter(Context context, Cursor cursor) {
	    super(context, R.layout.calendars_item, cursor, false);
	    setDropDownViewResource(R.layout.calendars_dropdown_item);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
	    CheckedTextView name = (CheckedTextView) view.findViewById(R.id.calendar_name);
	    name.setText(cursor.getString(CALENDARS_INDEX_DISPLAY_NAME));
	    long calendarId = cursor.getLong(CALENDARS_INDEX_ID);
	    if (mCalendarsSpinner.getSelectedItemId() == calendarId) {
		name.setChecked(true);
	    } else {
		name.setChecked(false);
	    }
	}
    }

    /**
     * Opens a date picker seeded from the Time held by this listener.
     */
    private class DateClickListener implements View.OnClickListener {
	private Time mTime;

	public DateClickListener(Time time) {
	    mTime = time;
	}

	@Override
	public void onClick(View v) {
	    new DatePickerDialog(EditEvent.this, new DateListener(v), mTime.year, mTime.month,
		    mTime.monthDay).show();
	}
    }

    private class UntilDateClickListener implements View.OnClickListener {
	private Time mTime;

	public UntilDateClickListener(Time time) {
	    mTime = time;
	}

	@Override
	public void onClick(View v) {
	    new DatePickerDialog(EditEvent.this, new UntilDateListener(v), mTime.year, mTime.month,
		    mTime.monthDay).show();
	}
    }

    /**
     * Applies a picked date. A new start date moves the end by the same year, month and day
     * differences, which normalize resolves: start day 30 of month m and end day 2 of month m+1
     * give 0, 1 and -28, so a new start on day 10 of a 31-day month k yields day -18 of month k+1,
     * which is day 13 of month k. A new end date before the start is clamped to the start.
     */
    private class DateListener implements DatePickerDialog.OnDateSetListener {
	View mView;

	public DateListener(View view) {
	    mView = view;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int monthDay) {
	    Time startTime = new Time(mStartTime);
	    Time endTime = new Time(mEndTime);
	    long startMillis;
	    long endMillis;
	    if (mView == mStartDateButton) {
		// The start date was changed.
		int yearDuration = endTime.year - startTime.year;
		int monthDuration = endTime.month - startTime.month;
		int monthDayDuration = endTime.monthDay - startTime.monthDay;

		startTime.year = year;
		startTime.month = month;
		startTime.monthDay = monthDay;
		startMillis = startTime.normalize(true);

		// Also update the end date to keep the duration constant.
		endTime.year = year + yearDuration;
		endTime.month = month + monthDuration;
		endTime.monthDay = monthDay + monthDayDuration;
		endMillis = endTime.normalize(true);
	    } else {
		// The end date was changed.
		startMillis = startTime.toMillis(true);
		endTime.year = year;
		endTime.month = month;
		endTime.monthDay = monthDay;
		endMillis = endTime.normalize(true);

		// Do not allow an event to have an end time before the start
		// time.
		if (endTime.before(startTime)) {
		    endTime.set(startTime);
		    endMillis = startMillis;
		}
	    }
	    // normalize returns -1 for a time it cannot convert; nothing is applied then.
	    if (startMillis == -1 || endMillis == -1) {
		return;
	    }

	    mStartTime.set(startTime);
	    mEndTime.set(endTime);
	    setDate(mStartDateButton, startMillis);
	    setDate(mEndDateButton, endMillis);
	    setTime(mEndTimeButton, endMillis);
	    checkConflictEvent(startTime, endTime);
	}
    }

    /**
     * Stores the picked until date in mUntilTime and shows it.
     */
    private class UntilDateListener implements DatePickerDialog.OnDateSetListener {
	public UntilDateListener(View view) {
	}

	@Override
	public void onDateSet(DatePicker view, int year, int month, int monthDay) {
	    Time untilTime = mUntilTime;
	    untilTime.year = year;
	    untilTime.month = month;
	    untilTime.monthDay = monthDay;
	    long untilMillis = untilTime.normalize(true);
	    setDateUntil(untilMillis);
	}
    }

    /**
     * Opens a time picker seeded from this listener's Time, in 24-hour form when the device uses
     * it.
     */
    private class TimeClickListener implements View.OnClickListener {
	private Time mTime;

	public TimeClickListener(Time time) {
	    mTime = time;
	}

	@Override
	public void onClick(View v) {
	    new TimePickerDialog(EditEvent.this, new TimeListener(v), mTime.hour,
		    mTime.minute, DateFormat.is24HourFormat(EditEvent.this)).show();
	}
    }

    /**
     * Applies a picked time directly to mStartTime and mEndTime. A new start shifts the end by the
     * same hour and minute differences: 10:00 to 11:30 moved to start at 16:45 gives end hour 17
     * and minute 75, which normalizes to 18:15. A new end before the start is set to the start.
     */
    private class TimeListener implements TimePickerDialog.OnTimeSetListener {
	private View mView;

	public TimeListener(View view) {
	    mView = view;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

	    Time startTime = mStartTime;
	    Time endTime = mEndTime;
	    long startMillis;
	    long endMillis;
	    if (mView == mStartTimeButton) {
		// The start time was changed.
		int hourDuration = endTime.hour - startTime.hour;
		int minuteDuration = endTime.minute - startTime.minute;

		startTime.hour = hourOfDay;
		startTime.minute = minute;
		startMillis = startTime.normalize(true);

		// Also update the end time to keep the duration constant.
		endTime.hour = hourOfDay + hourDuration;
		endTime.minute = minute + minuteDuration;
		endMillis = endTime.normalize(true);
	    } else {
		// The end time was changed.
		startMillis = startTime.toMillis(true);
		endTime.hour = hourOfDay;
		endTime.minute = minute;
		endMillis = endTime.normalize(true);

		// Do not allow an event to have an end time before the start
		// time.
		if (endTime.before(startTime)) {
		    endTime.set(startTime);
		    endMillis = startMillis;
		}
	    }

	    setDate(mEndDateButton, endMillis);
	    setTime(mStartTimeButton, startMillis);
	    setTime(mEndTimeButton, endMillis);
	    checkConflictEvent(new Time(startTime), new Time(endTime));
	}
    }

    /**
     * Prefills title and description from the mail row: the body is decrypted, treated as plain
     * text when body_type is 1 and as HTML otherwise, and merged with the header fields into the
     * description text. A read error shows a toast, and fields not yet read stay empty.
     */
    private class MakeEventQueryHandler extends AsyncQueryHandler {

	public MakeEventQueryHandler(ContentResolver cr) {
	    super(cr);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor c) {
	    if (c != null) {
		String subject = "";
		String from = "";
		String to = "";
		String cc = "";
		String bcc = "";
		String body = "";
		long mailDate = 0;
		int bodyType = -1;

		try {
		    if (c.moveToFirst()) {
			int subjectIndex = c.getColumnIndexOrThrow("subject");
			subject = c.getString(subjectIndex);
			int displayFromIndex = c.getColumnIndexOrThrow("display_from");
			from = c.getString(displayFromIndex);
			int displayToIndex = c.getColumnIndexOrThrow("display_to");
			to = c.getString(displayToIndex);
			int ccIndex = c.getColumnIndexOrThrow("cc");
			cc = c.getString(ccIndex);
			int bccIndex = c.getColumnIndexOrThrow("bcc");
			bcc = c.getString(bccIndex);
			int bodyIndex = c.getColumnIndexOrThrow("body");
			body = DataEncryption
				.transDecryptBodyData(c.getString(bodyIndex));
			int dateReceivedIndex = c.getColumnIndexOrThrow("date_received");
			mailDate = c.getLong(dateReceivedIndex);
			int bodyTypeIndex = c.getColumnIndexOrThrow("body_type");
			bodyType = c.getInt(bodyTypeIndex);

		    }
		} catch (Exception e) {
		    Log.e("Error", e.getMessage());
		    Toast.makeText(EditEvent.this, getString(R.string.error_body_loading),
			    Toast.LENGTH_SHORT).show();
		} finally {
		    c.close();
		}

		boolean isHtml = true;
		if (1 == bodyType) {
		    isHtml = false;
		}
		String taskBody = UiUtils.makeOrgMsgHtmltoText(EditEvent.this, body, from, to, cc, bcc,
			subject, mailDate, isHtml);
		// Mail text is used when present, else the stored title and description.
		setStringToUi(mTitleTextView, mTitle, subject);
		setStringToUi(mDescriptionTextView, mDescription, taskBody);
		int len = mTitleTextView.length();
		mTitleTextView.setSelection(len);
		mTitleTextView.requestFocus();

	    }
	    super.onQueryComplete(token, cookie, c);
	}
    }

    /**
     * Checks in the background whether a start and end range overlaps another instance, and toasts
     * on the UI thread when it does.
     */
    class AsyncConflictChecker extends AsyncTask<Time, Void, Boolean> {
	@Override
	protected Boolean doInBackground(Time... params) {
	    Time startTime = params[0];
	    Time endTime = params[1];
	    ContentResolver cr = getContentResolver();
	    long itemId = -1;
	    // The opened event's id is passed to the query and used to skip its own stored instance.
	    if (mUri != null) {
		String id = mUri.getLastPathSegment();
		if (id != null) {
		    itemId = Long.valueOf(id);
		}
	    }
	    boolean bConflict = false;
	    String originalTimezone = startTime.timezone;

	    startTime.switchTimezone(Time.TIMEZONE_UTC);
	    endTime.switchTimezone(Time.TIMEZONE_UTC);
	    long begin = startTime.toMillis(true);
	    long end = endTime.toMillis(true);
	    long dbBegin = 0;
	    long dbEnd = 0;
	    if (mInitialValues.containsKey("beginTime")) {
		dbBegin = mInitialValues.getAsLong("beginTime");
	    }

	    if (mInitialValues.containsKey("endTime")) {
		dbEnd = mInitialValues.getAsLong("endTime");
	    }
	    // The query window runs from begin to maxEnd, by default one day past the end.
	    long duration = begin - end;
	    long maxEnd = end + DateUtils.DAY_IN_MILLIS;
	    if (duration > DateUtils.DAY_IN_MILLIS * 30) {
		maxEnd = DateUtils.DAY_IN_MILLIS * 30;
	    }
	    Uri uri = Uri.withAppendedPath(CalendarObjects.Instances.CONTENT_CONFLICT_URI,
		    String.format(Locale.US, "%d/%d/%d", begin, maxEnd, itemId));
	    Cursor cursor = cr.query(uri, new String[] { "event_id", "allday",
		    "utc_begin", "utc_end" }, null, null, null);
	    if (cursor != null) {
		try {
		    if (cursor.moveToFirst()) {
			Time time = new Time();
			do {
			    long eventId = cursor.getLong(0);
			    boolean allDay;
			    if (cursor.getInt(1) > 0) {
				allDay = true;
			    } else {
				allDay = false;
			    }
			    long utcBegin = cursor.getLong(2);
			    long utcEnd = cursor.getLong(3);
			    // All-day instance bounds are moved to midnight of their date in the zone the
			    // range came with.
			    if (allDay) {
				time.clear(originalTimezone);
				time.set(utcBegin);
				time.hour = 0;
				time.minute = 0;
				time.second = 0;
				utcBegin = time.normalize(false);
				time.clear(originalTimezone);
				time.set(utcEnd);
				time.hour = 0;
				time.minute = 0;
				time.second = 0;
				utcEnd = time.normalize(false);
			    }
			    // An instance is skipped only when it is this event at its stored range.
			    if (eventId != itemId || dbBegin != utcBegin || dbEnd != utcEnd) {

				// Overlap means the new start lies strictly inside the instance, the new end lies
				// strictly inside it, the instance lies strictly inside the new range, the bounds
				// are identical, or the ranges share an end or a start while the new range extends
				// past the instance. Touching edges do not count.
				if (utcBegin < begin && begin < utcEnd) {
				    bConflict = true;
				}
				if (bConflict == false && utcBegin < end && end < utcEnd) {
				    bConflict = true;
				}
				if (bConflict == false && (utcBegin > begin && end > utcEnd)) {
				    bConflict = true;
				}
				if (bConflict == false && (utcBegin == begin && end == utcEnd)) {
				    bConflict = true;
				}
				if (bConflict == false && (utcBegin > begin && end == utcEnd)) {
				    bConflict = true;
				}
				if (bConflict == false && (utcBegin == begin && end > utcEnd)) {
				    bConflict = true;
				}

				if (bConflict) {
				    break;
				}
			    }
			} while (cursor.moveToNext());
		    }
		} finally {
		    cursor.close();
		}
	    }

	    return bConflict;
	}

	/**
	 * Cancels with thread interruption.
	 */
	void cancel() {
	    super.cancel(true);
	}

	@Override
	protected void onPostExecute(Boolean bConflict) {
	    if (!isFinishing()) {
		if (bConflict) {
		    Toast.makeText(EditEvent.this, getString(R.string.conflict_event),
			    Toast.LENGTH_SHORT).show();
		}
	    }
	}
    }
}
