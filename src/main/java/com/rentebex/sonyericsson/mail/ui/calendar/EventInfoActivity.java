/*
 * Shows one calendar event loaded from the intent's data URI, lets the user change its single
 * reminder, and offers edit, copy, delete, reply, reply-all and categorize actions. onCreate loads
 * the event row through EVENT_PROJECTION. initCursor reads series data when the event is an
 * exception, and initControls, updateView and updateAttendees then fill the layout from that row
 * and from the attendee table. Fields derived here (event id, original event id, rules, times,
 * time zone, reminder) are shared by the menu actions and by onPause, which writes the reminder
 * back. The changeItem hook re-reads the same cursor and repaints the screen. onResume and onPause
 * pair the sync-progress receiver registration and the original-event cursor requery/deactivate.
 */
package com.rentebex.sonyericsson.mail.ui.calendar;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.method.HideReturnsTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.providers.helper.ColorTables;
import com.rentebex.sonyericsson.mail.providers.helper.EventRecurrence;
import com.rentebex.sonyericsson.mail.providers.helper.MSTimeZone;
import com.rentebex.sonyericsson.mail.providers.objects.CalendarObjects;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.calendar.meeting.MeetingResponseAction;
import com.rentebex.sonyericsson.mail.ui.common.AddressView;
import com.rentebex.sonyericsson.mail.ui.common.CategoryColorView;
import com.rentebex.sonyericsson.mail.ui.common.CategorySettingDialog;
import com.rentebex.sonyericsson.mail.ui.contacts.ContactsSenderSearchActivity;
import com.rentebex.sonyericsson.mail.ui.mail.Composer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Acts as its own listener for reminder remove buttons through onClick(View) and for attendee
 * address taps through onClick(int, String, String).
 */
public class EventInfoActivity extends ViewObserveFromServer implements
		View.OnClickListener, AddressView.OnAddressClickListener {

	/**
	 * Column positions into EVENT_PROJECTION; each must match the order of that array, so
	 * inserting a column there means renumbering every later constant.
	 */
	private static final int EVENT_INDEX_ID = 0;
	private static final int EVENT_INDEX_TITLE = 1;
	private static final int EVENT_INDEX_RRULE = 2;
	private static final int EVENT_INDEX_ALL_DAY = 3;
	private static final int EVENT_INDEX_EVENT_TIMEZONE = 4;
	private static final int EVENT_INDEX_DESCRIPTION = 5;
	private static final int EVENT_INDEX_EVENT_LOCATION = 6;
	private static final int EVENT_INDEX_REMINDER = 7;
	private static final int EVENT_INDEX_MEETING_STATUS = 8;
	private static final int EVENT_INDEX_ORIGINAL_EVENT_ID = 9;
	private static final int EVENT_INDEX_SYNC_DIRTY = 10;
	private static final int EVENT_INDEX_ORGANIZER_EMAIL = 11;
	private static final int EVENT_INDEX_EXCEPTION_ID = 12;
	private static final int EVENT_INDEX_ORGANIZER_NAME = 13;
	private static final int EVENT_INDEX_FOLDER_ROWID = 14;
	/**
	 * Reads position 15, which repeats the meeting_status column of position 8; initControls
	 * passes it to the editable and deletable checks and to isMeetingReceive.
	 */
	private static final int EVENT_INDEX_MEETING_REQUEST = 15;
	private static final int EVENT_INDEX_START_TIME = 16;
	private static final int EVENT_INDEX_END_TIME = 17;
	private static final int EVENT_INDEX_DURATION = 18;
	private static final int EVENT_INDEX_DTSTAMP = 19;
	/**
	 * Millisecond start and end of the shown instance, read by changeItem; onCreate instead takes
	 * these from the intent's beginTime and endTime extras.
	 */
	private static final int EVENT_INDEX_START_TIME_MILLIS = 20;
	private static final int EVENT_INDEX_END_TIME_MILLIS = 21;
	private static final int EVENT_INDEX_CATEGORY = 22;

	/**
	 * Positions into ATTENDEES_PROJECTION, read by updateAttendees and doReplyAll.
	 */
	public static final int ATTENDEES_INDEX_TYPE = 1;
	public static final int ATTENDEES_INDEX_STATUS = 2;
	public static final int ATTENDEES_INDEX_NAME = 3;
	public static final int ATTENDEES_INDEX_EMAIL = 4;

	/**
	 * Used both for the shown event's CursorLoader and for the original-event query in initCursor,
	 * so both cursors share the EVENT_INDEX_* positions.
	 */
	private static final String[] EVENT_PROJECTION = new String[] {
			"_id", // 0
			"title", // 1
			"rrule", // 2
			"allday", // 3
			"timezone", // 4
			"description", // 5
			"eventLocation", // 6
			"reminder", // 7
			"meeting_status", // 8
			"original_event_id", // 9
			"sync_dirty", "organizer_email", // 11
			"exception_id", "organizer_name", // 13
			"folder_rowid", // 14
			"meeting_status", // 15
			"dtstart", // 16
			"dtend", // 17
			"duration", // 18
			"dt_stamp", // 19
			"start_time_millis", // 20
			"end_time_millis", // 21
			"categories_index",
	};

	/**
	 * Column order fixes the ATTENDEES_INDEX_* constants; the row id is given with its table
	 * prefix.
	 */
	private static final String[] ATTENDEES_PROJECTION = new String[] {
			"eas_attendees._id", // 0
			"type", // 1
			"status", // 2
			"name", // 3
			"email", // 4
	};

	private static final int[] ATTENDEE_VALUES = { 3, 2, 4, 5, };

	/**
	 * Filled with a long event id under Locale.US so the digits stay ASCII whatever the default
	 * locale is; e.g. id 42 gives event_id=42.
	 */
	private static final String ATTENDEES_WHERE = "event_id=%d";
	private static final String ATTENDEES_WHERE_WITH_STRING = "event_id=%s";

	/**
	 * Row of the shown event, positioned on its first row by initEventCursor and requeried by the
	 * edit, copy and delete actions before they act.
	 */
	private Cursor mEventCursor;
	/**
	 * Row of the original (series) event when the shown event is an exception; deactivated in
	 * onPause, requeried in onResume and closed in onDestroy.
	 */
	private Cursor mOriginalEventCursor = null;
	private long mEventId;

	/**
	 * Instance start and end shown in the When line and passed to the editors; they come from
	 * intent extras and are replaced from the millis columns in changeItem.
	 */
	private long mStartMillis;
	private long mEndMillis;

	private static final int MENU_ADD_REMINDER = 1;
	private static final int MENU_EDIT = 2;
	private static final int MENU_COPY = 3;
	private static final int MENU_DELETE = 4;

	/**
	 * Each group id equals its item id, so onOptionsItemSelected can switch on getItemId using the
	 * group constants. Every item sits in a group of its own, so onPrepareOptionsMenu can toggle
	 * one item alone.
	 */
	private static final int MENU_GROUP_EDIT = 2;
	private static final int MENU_GROUP_COPY = 3;
	private static final int MENU_GROUP_DELETE = 4;

	private static final int MENU_GROUP_REPLY = 5;
	private static final int MENU_GROUP_REPLY_ALL = 6;

	private static final int MENU_REPLY = 5;
	private static final int MENU_REPLY_ALL = 6;

	private static final int MENU_CATEGORY = 7;
	private static final int MENU_GROUP_CATEGORY = 7;

	/**
	 * Parallel lists: the reminder minute options and their labels at the same positions, built in
	 * onCreate from string arrays and extended by EditEvent.addMinutesToList with the event's own
	 * minute.
	 */
	private ArrayList<Integer> mReminderValues;
	private ArrayList<String> mReminderLabels;
	private LinearLayout mRemindersContainer;
	/**
	 * Snapshot of the displayed values, built by updateView and handed out through getInitValues.
	 */
	private ContentValues mInitialValues;
	/**
	 * -1 stands for no reminder on the event, as set in updateView when the column is null.
	 */
	private int mReminderMinute = -1;
	/**
	 * Reminder rows currently on screen; onClick removes rows from it, and onPause saves only when
	 * exactly one remains.
	 */
	private final ArrayList<LinearLayout> mReminderItems = new ArrayList<LinearLayout>(
			0);
	/**
	 * Rule of the original event, left empty when the shown event is not an exception; when
	 * present, initControls, updateView and the edit and save paths use it instead of the event's
	 * own rule.
	 */
	private String mOriginalRule = "";
	/**
	 * Set by initControls from the meeting status and whether the event recurs; they disable edit
	 * and delete in the menu and block the delete key.
	 */
	private boolean mDontEditMode = false;
	private boolean mDontDeleteMode = false;
	/**
	 * Row id of the original event; 0 means the shown event is not an exception, which many
	 * branches test.
	 */
	private long mOriginalEventID = 0;
	private long mExceptionId = 0;
	/**
	 * True when the meeting status marks a received meeting; it hides attendee response labels and
	 * routes deletion through MeetingResponseAction.
	 */
	private boolean mbMeetingReceive = false;
	private Uri mUri;
	/**
	 * The event's own rule; onPause and the edit menu overwrite it with mOriginalRule when that is
	 * set.
	 */
	private String mRRule = "";
	private String mDtStamp = "";
	private DeleteEventHelper mDeleteEventHelper;
	/**
	 * Registered in onResume and unregistered in onPause; each of the three sync broadcasts
	 * re-checks whether the calendar folder is syncing and toggles the title-bar spinner.
	 */
	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_STARTED")
					|| action.equals("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_FAILED")
					|| action.equals("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_DONE")) {
				refreshSyncProgress();
			}
		}
	};
	/**
	 * True when the original event's reminder column is null; then onPause skips saving and
	 * setReminderNone forces the reminder row to none.
	 */
	private boolean mNullOriginalReminder = false;
	/**
	 * Event start and end parsed from the dtstart and dtend strings by getTimeMillis, used for the
	 * recurring-reminder check.
	 */
	private long mStartTimeMillis = 0;
	private long mEndTimeMillis;
	private long mFolderId;
	/**
	 * Time zone decoded by MSTimeZone from the timezone column; it holds the device zone until
	 * initEventCursor runs.
	 */
	private TimeZone mEasTimeZone = TimeZone.getDefault();
	private String mDuration = "";
	private boolean mDicardToastMessage = false;
	/**
	 * Account email address read in setMyAddress and sent as the From extra of replies; stays
	 * empty when the account info is missing.
	 */
	private String mMyAddr = "";

	/**
	 * Handles the remove button of a reminder row. The button's parent must be the row and the
	 * row's parent the container. The row leaves both the layout and mReminderItems, so onPause
	 * will not save it, and the section hides once no rows are left.
	 */
	@Override
	public void onClick(View v) {
		LinearLayout reminderItem = (LinearLayout) v.getParent();
		LinearLayout parent = (LinearLayout) reminderItem.getParent();
		parent.removeView(reminderItem);
		mReminderItems.remove(reminderItem);
		updateRemindersVisibility();
	}

	/**
	 * With no data URI nothing is loaded and no layout is set. loadInBackground is called
	 * directly, so the event query runs synchronously on this thread. Order matters: initCursor
	 * must position the cursor before initControls, updateView and updateAttendees read it, and
	 * updateView sets mReminderMinute before makeReminder builds the reminder row.
	 */
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		Intent intent = getIntent();

		mUri = intent.getData();
		if (mUri != null) {
			ContentResolver cr = getContentResolver();

			mStartMillis = intent.getLongExtra("beginTime", 0);
			mEndMillis = intent.getLongExtra("endTime", 0);
			CursorLoader cursorLoader = new CursorLoader(
					EventInfoActivity.this, mUri, EVENT_PROJECTION, null, null,
					null);
			mEventCursor = cursorLoader.loadInBackground();

			setContentView(R.layout.event_info_activity);

			Resources res = getResources();

			// initCursor has already called finish when the event row is missing or empty, so
			// setup stops here.
			if (initCursor(cr, res) == false) {
				return;
			}

			// Create a list of all the reminder minutes options
			String[] strings = res.getStringArray(R.array.reminder_minutes_values);
			int size = strings.length;
			ArrayList<Integer> list = new ArrayList<Integer>(size);
			// Integer.parseInt throws on a non-numeric entry, so every value in the array must be
			// a plain minute count.
			for (int i = 0; i < size; i++) {
				list.add(Integer.parseInt(strings[i]));
			}
			mReminderValues = list;

			// Create a list of all the reminder strings that correspond to
			// each of the minute option
			String[] labels = res.getStringArray(R.array.reminder_minutes_labels);
			mReminderLabels = new ArrayList<String>(Arrays.asList(labels));

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(EventInfoActivity.this);
			mDefaultReminderMinutes = Integer.parseInt(prefs.getString(
					"preferences_default_reminder", "10"));

			mRemindersContainer = (LinearLayout) findViewById(R.id.reminders_container);
			setMyAddress();
			initControls();
			updateView(mEventCursor);
			updateAttendees();
			makeReminder();
			updateRemindersVisibility();

			mDeleteEventHelper = new DeleteEventHelper(this, true);
			// Received meetings get the response bar. For an exception it targets the original
			// event and carries the exception's dtstart string, while a plain event passes its own
			// id from the URI and a null start.
			if (mbMeetingReceive) {
				String eventName = mEventCursor.getString(EVENT_INDEX_TITLE);
				if (eventName == null || eventName.length() == 0) {
					eventName = res.getString(R.string.no_title_label);
				}
				// Long.parseLong throws if the URI's last segment is not numeric.
				long eventId = Long.parseLong(mUri.getLastPathSegment());
				long originalEventId = eventId;
				String startTime = null;
				if (mOriginalEventID != 0) {
					originalEventId = mOriginalEventID;
					startTime = mEventCursor.getString(EVENT_INDEX_START_TIME);
				}
				mMeetingResponse = MeetingResponseAction.createMeetingResponse(
						this, originalEventId, startTime, eventName,
						mStartMillis, mEndMillis,
						new MeetingResponseAction.IMeetingResponseCallBack() {

							@Override
							public void finishUi() {
								finish();
							}
						});
				mMeetingResponse.setUI(true);
			} else {
				MeetingResponseAction.hide(this);
			}
		}
	}

	private MeetingResponseAction mMeetingResponse;

	/**
	 * Positions the event cursor, then, for an exception, opens a cursor on the original event to
	 * read its rule and whether its reminder is null. Any earlier original-event cursor is closed
	 * first, because changeItem calls this again. Returns false only when initEventCursor has
	 * finished the activity.
	 */
	private boolean initCursor(ContentResolver cr, Resources r) {
		if (!initEventCursor()) {
			return false;
		}
		// A null original_event_id leaves mOriginalEventID and mExceptionId at their previous
		// values.
		if (mEventCursor != null
				&& !mEventCursor.isNull(EVENT_INDEX_ORIGINAL_EVENT_ID)) {
			mOriginalEventID = mEventCursor
					.getLong(EVENT_INDEX_ORIGINAL_EVENT_ID);
			mExceptionId = mEventCursor.getLong(EVENT_INDEX_EXCEPTION_ID);
			if (mOriginalEventID != 0) {
				Uri uri = ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI,
						mOriginalEventID);
				if (mOriginalEventCursor != null) {
					mOriginalEventCursor.close();
				}
				mOriginalEventCursor = cr.query(uri, EVENT_PROJECTION, null,
						null, null);
				if (mOriginalEventCursor != null
						&& mOriginalEventCursor.getCount() > 0
						&& mOriginalEventCursor.moveToFirst()) {
					mOriginalRule = mOriginalEventCursor
							.getString(EVENT_INDEX_RRULE);
					mNullOriginalReminder = mOriginalEventCursor
							.isNull(EVENT_INDEX_REMINDER);
				}
			}
		}
		if (mEventCursor != null) {
			mRRule = mEventCursor.getString(EVENT_INDEX_RRULE);
		}

		setTitleByAttendee(r);
		return true;
	}

	/**
	 * Always returns true, accepting any changed row.
	 */
	@Override
	protected boolean isApplyChangeItem(Cursor cursor) {
		return true;
	}

	/**
	 * Re-reads the event through initCursor, takes the instance times from the millis columns of
	 * the given cursor and repaints. The reminder row is only rebuilt when the stored minute
	 * changed, e.g. from 10 to 30, so an on-screen choice is otherwise kept.
	 */
	@Override
	protected void changeItem(Cursor cursor) {
		ContentResolver cr = getContentResolver();
		Resources r = getResources();
		int oldReminder = mReminderMinute;

		if (initCursor(cr, r) == false) {
			return;
		}
		mStartMillis = cursor.getLong(EVENT_INDEX_START_TIME_MILLIS);
		mEndMillis = cursor.getLong(EVENT_INDEX_END_TIME_MILLIS);
		updateView(cursor);
		updateAttendees();
		if (oldReminder != mReminderMinute) {
			changeReminder();
		}

		updateRemindersVisibility();
	}

	/**
	 * Leaves mMyAddr empty when the account info cannot be fetched.
	 */
	private void setMyAddress() {
		ContentResolver mContentResolver = getContentResolver();
		ContentValues mDataContentValues = EasSettings.Accounts.fetchInfo(
				mContentResolver,
				new String[] { "email_address" });
		if (mDataContentValues != null) {
			mMyAddr = mDataContentValues
					.getAsString("email_address");
		}
	}

	// return will be closed by caller
	private Cursor getAttendeeCursor() {
		// Attendees are stored under the original event, so an exception looks them up by
		// mOriginalEventID; e.g. an exception of event 7 queries event_id=7 rather than its own
		// id.
		String attendeesWhere = "";
		if (mOriginalEventID != 0) {
			attendeesWhere = String.format(Locale.US, ATTENDEES_WHERE,
					mOriginalEventID);
		} else {
			attendeesWhere = String.format(Locale.US, ATTENDEES_WHERE, mEventId);
		}
		return getContentResolver().query(EasCalendar.EasAttendees.CONTENT_URI,
				ATTENDEES_PROJECTION, attendeesWhere, null, null);
	}

	/**
	 * Picks the invitation title when the event has at least one attendee row and the plain title
	 * otherwise; a null cursor leaves the title unchanged.
	 */
	private void setTitleByAttendee(Resources r) {
		Cursor attendeeCursor = null;
		try {
			attendeeCursor = getAttendeeCursor();
			if (attendeeCursor != null) {
				if (attendeeCursor.getCount() != 0) {
					setTitle(r.getString(R.string.event_info_title_invite));
				} else {
					setTitle(r.getString(R.string.event_info_title));
				}
			}
		} finally {
			if (attendeeCursor != null) {
				attendeeCursor.close();
			}
		}
	}

	/**
	 * Uses the original rule when the event is an exception, so an exception of a recurring series
	 * counts as recurring in the editable and deletable checks. Both mode flags are only ever set
	 * to true here and are never cleared.
	 */
	private void initControls() {
		long meeting_request = mEventCursor
				.getLong(EVENT_INDEX_MEETING_REQUEST);
		String rrule = mRRule;
		if (!TextUtils.isEmpty(mOriginalRule)) {
			rrule = mOriginalRule;
		}
		if (!CalendarObjects.isEventDeleteable(meeting_request,
				!TextUtils.isEmpty(rrule))) {
			mDontDeleteMode = true;
		}
		if (!CalendarObjects.isEventEditable(meeting_request,
				!TextUtils.isEmpty(rrule))) {
			mDontEditMode = true;
		}
		mbMeetingReceive = EasCalendar.Events.isMeetingReceive(meeting_request);
	}

	/**
	 * Reply items depend on this; it mirrors updateAttendees, which shows the container only when
	 * the event has attendees.
	 */
	private boolean isAttendeeShow() {
		return (findViewById(R.id.attendees_container).getVisibility() == View.VISIBLE);
	}

	/**
	 * Rebuilds one row per attendee and clears old rows first, so repeated calls from changeItem
	 * do not duplicate them. With no attendees the whole section is hidden.
	 */
	private void updateAttendees() {
		LayoutInflater inflater = getLayoutInflater();
		LinearLayout parent = (LinearLayout) findViewById(R.id.attendees_items_container);

		if (parent != null) {
			parent.removeAllViews();
		}

		Cursor attendeeCursor = null;
		try {
			attendeeCursor = getAttendeeCursor();
			if (attendeeCursor != null) {
				LinearLayout ateendeesView = (LinearLayout) findViewById(R.id.attendees_container);
				if (attendeeCursor.getCount() == 0) {
					ateendeesView.setVisibility(View.GONE);
					return;
				}
				attendeeCursor.moveToFirst();
				ateendeesView.setVisibility(View.VISIBLE);
				Resources resource = getResources();
				String accept = resource.getString(R.string.status_accpet);
				String decline = resource.getString(R.string.status_decline);
				String tentative = resource.getString(R.string.status_tentative);
				String noReponse = resource
						.getString(R.string.status_noresponse);
				String unknown = resource.getString(R.string.none);
				if (attendeeCursor.moveToFirst()) {

					do {
						String name = attendeeCursor
								.getString(ATTENDEES_INDEX_NAME);
						String email = attendeeCursor
								.getString(ATTENDEES_INDEX_EMAIL);
						int status = attendeeCursor
								.getInt(ATTENDEES_INDEX_STATUS);
						LinearLayout attendeesItem = (LinearLayout) inflater
								.inflate(R.layout.attendees_item, null);
						parent.addView(attendeesItem);
						// Display text falls back in steps: the personal part of the parsed name,
						// else the raw name when it does not parse, else the email, else the
						// literal <empty>. A name that parses to an address without a personal
						// part keeps the email.
						Address[] address = Address.parse(name);
						String text = email;
						if (address.length > 0) {
							if (address[0].getPersonal() != null) {
								text = address[0].getPersonal();
							}
						} else if (!TextUtils.isEmpty(name)) {
							text = name;
						}
						if (TextUtils.isEmpty(text)) {
							text = "<empty>";
						}
						attendeesItem.setTag(email);

						AddressView addressView = (AddressView) attendeesItem
								.findViewById(R.id.attendees_email);
						addressView.addAddress(text, email);
						addressView.setOnAddressClickListener(this);

						TextView tv = (TextView) attendeesItem
								.findViewById(R.id.attendees_status);
						// Status codes map as 0 none, 2 tentative, 3 accepted, 4 declined and 5 no
						// response; any other code leaves value null and hides the label, as does
						// viewing a received meeting.
						String value = null;
						switch (status) {
						case 0:
							value = unknown;
							break;
						case 3:
							value = accept;
							break;
						case 4:
							value = decline;
							break;
						case 2:
							value = tentative;
							break;
						case 5:
							value = noReponse;
							break;
						}
						if (value != null && !mbMeetingReceive) {
							tv.setText(value);
						} else {
							tv.setVisibility(View.GONE);
						}
					} while (attendeeCursor.moveToNext());
				}
			}

		} finally {
			if (attendeeCursor != null) {
				attendeeCursor.close();
			}
		}
	}

	private int mDefaultReminderMinutes;

	/**
	 * Re-reads the event row before the base resumes and finishes the activity if the row vanished
	 * while paused. Registering the receiver here pairs with the unregister in onPause;
	 * unregistering a receiver that is not registered throws, so the two must stay matched.
	 */
	@Override
	protected void onResume() {
		initEventCursor();
		super.onResume();
		if (mOriginalEventCursor != null) {
			mOriginalEventCursor.requery();
		}
		IntentFilter intentFilter = new IntentFilter(
				"com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_STARTED");
		intentFilter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_FAILED");
		intentFilter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_DONE");
		registerReceiver(mIntentReceiver, intentFilter);
		refreshSyncProgress();
		updateCategoryView();
	}

	/**
	 * A TextView scrolls a marquee ellipsis only while it is selected or focused, so the title is
	 * marked selected on each focus change.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		TextView title = (TextView) findViewById(R.id.title);
		if (title != null) {
			title.setSelected(true);

		}
		super.onWindowFocusChanged(hasFocus);
	}

	private void refreshSyncProgress() {
		// 4 is the calendar folder type
		if (EasUtils.isFolderSynchronizing(getContentResolver(), 4)) {
			setProgressBarIndeterminateVisibility(true);
		} else {
			setProgressBarIndeterminateVisibility(false);
		}
	}

	/**
	 * Finishes the activity and returns false when the cursor is missing, empty or cannot move to
	 * its first row. Otherwise it caches the id, the start and end parsed from dtstart and dtend,
	 * the duration, the time zone and the dtstamp, then hands the cursor to the base class.
	 */
	private boolean initEventCursor() {
		if (mEventCursor == null || mEventCursor.getCount() <= 0) {
			finish();
			return false;
		}
		if (!mEventCursor.moveToFirst()) {
			finish();
			return false;
		}
		mEventId = mEventCursor.getInt(EVENT_INDEX_ID);
		mStartTimeMillis = getTimeMillis(mEventCursor
				.getString(EVENT_INDEX_START_TIME));
		mEndTimeMillis = getTimeMillis(mEventCursor
				.getString(EVENT_INDEX_END_TIME));

		mDuration = mEventCursor.getString(EVENT_INDEX_DURATION);
		String timezone = mEventCursor.getString(EVENT_INDEX_EVENT_TIMEZONE);
		MSTimeZone msTimeZone = new MSTimeZone(timezone);
		mEasTimeZone = msTimeZone.getTimeZone();
		mDtStamp = mEventCursor.getString(EVENT_INDEX_DTSTAMP);

		super.init(mEventCursor);

		return true;
	}

	/**
	 * Shows the category icon area only when the category view preference is on; it is checked on
	 * every resume so a changed setting applies.
	 */
	private void updateCategoryView() {
		FrameLayout categoryLayoutView = (FrameLayout) findViewById(R.id.category_icon_layout);
		if (categoryLayoutView != null) {
			if (UiUtils.getCategoryViewEnablePreference(this, 4)) {
				categoryLayoutView.setVisibility(View.VISIBLE);
			} else {
				categoryLayoutView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Parses a date-time string in the form Time.parse accepts and converts it to epoch
	 * milliseconds; Time.parse throws TimeFormatException on a malformed string.
	 */
	private long getTimeMillis(String string) {
		Time time = new Time();
		time.parse(string);
		return time.toMillis(false);
	}

	/**
	 * Saves the reminder only when exactly one reminder row is on screen; the minute comes from
	 * that row through EditEvent.reminderItemsToMinutes.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (mOriginalEventCursor != null) {
			mOriginalEventCursor.deactivate();
		}
		unregisterReceiver(mIntentReceiver);
		ContentResolver cr = getContentResolver();
		ArrayList<Integer> reminderMinutes = EditEvent.reminderItemsToMinutes(
				mReminderItems, mReminderValues);
		if (reminderMinutes.size() == 1) {
			boolean bChange = false;
			int newMinute = reminderMinutes.get(0);
			// For an exception this swaps in the original rule; mOriginalEventID is then nonzero,
			// so the next branch still treats the event as an exception.
			if (!TextUtils.isEmpty(mOriginalRule)) {
				mRRule = mOriginalRule;
			}

			// A recurring event that is not an exception is saved only if
			// EditEvent.beAbleToSaveReminder accepts the new minute for its times and zone.
			// Exceptions and single events are saved unless the original event's reminder is null.
			if (mOriginalEventID == 0 && !TextUtils.isEmpty(mRRule)) {
				if (EditEvent.beAbleToSaveReminder(mRRule, mStartTimeMillis,
						mEndTimeMillis, newMinute, mEasTimeZone)) {
					bChange = EditEvent.saveReminders(this, cr, mEventId,
							mStartTimeMillis, mOriginalEventID, mExceptionId,
							reminderMinutes, mReminderMinute);
				}
			} else if (!mNullOriginalReminder) {
				bChange = EditEvent.saveReminders(this, cr, mEventId,
						mStartTimeMillis, mOriginalEventID, mExceptionId,
						reminderMinutes, mReminderMinute);
			}

			// The toast and the event notification follow only when saveReminders reports a
			// change.
			if (bChange) {
				Toast.makeText(this, R.string.saving_event, Toast.LENGTH_SHORT)
						.show();
				com.rentebex.sonyericsson.mail.engine.Utils.notifiyEvent(this);
			}
		}
	}

	/**
	 * Closes the original-event cursor opened in initCursor.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mOriginalEventCursor != null) {
			mOriginalEventCursor.close();
			mOriginalEventCursor = null;
		}
	}

	/**
	 * Adds every item once; onPrepareOptionsMenu decides which are visible or enabled each time
	 * the menu opens.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		item = menu.add(MENU_GROUP_REPLY, MENU_REPLY, 0, R.string.menu_reply);
		item.setIcon(R.drawable.ic_menu_reply);
		item.setAlphabeticShortcut('r');

		item = menu.add(MENU_GROUP_REPLY_ALL, MENU_REPLY_ALL, 0,
				R.string.menu_reply_all);
		item.setIcon(R.drawable.ic_menu_reply_all);
		item.setAlphabeticShortcut('a');

		item = menu.add(MENU_GROUP_EDIT, MENU_EDIT, 0, R.string.edit_event_label);
		item.setIcon(R.drawable.ic_menu_edit_event);
		item.setAlphabeticShortcut('e');
		item = menu.add(MENU_GROUP_COPY, MENU_COPY, 0, R.string.event_duplicate);
		item.setIcon(R.drawable.ic_menu_duplicate_event);
		item.setAlphabeticShortcut('c');
		item = menu.add(MENU_GROUP_DELETE, MENU_DELETE, 0,
				R.string.delete_event_label);
		item.setIcon(R.drawable.ic_menu_delete);
		item.setAlphabeticShortcut('d');

		item = menu.add(MENU_GROUP_CATEGORY, MENU_CATEGORY, 0,
				R.string.menu_categorize);
		item.setIcon(R.drawable.ic_menu_category);

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * When editing or deleting is not allowed, the group is disabled but left visible, so the item
	 * shows greyed out. Reply and reply-all appear only while the attendee section is showing.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (!mDontEditMode) {
			menu.setGroupVisible(MENU_GROUP_EDIT, true);
			menu.setGroupEnabled(MENU_GROUP_EDIT, true);
		} else {
			menu.setGroupEnabled(MENU_GROUP_EDIT, false);
		}

		if (!mDontDeleteMode) {
			menu.setGroupVisible(MENU_GROUP_DELETE, true);
			menu.setGroupEnabled(MENU_GROUP_DELETE, true);
		} else {
			menu.setGroupEnabled(MENU_GROUP_DELETE, false);
		}
		menu.setGroupVisible(MENU_GROUP_COPY, true);
		if (isAttendeeShow()) {
			menu.setGroupVisible(MENU_GROUP_REPLY, true);
			menu.setGroupVisible(MENU_GROUP_REPLY_ALL, true);
		} else {
			menu.setGroupVisible(MENU_GROUP_REPLY, false);
			menu.setGroupVisible(MENU_GROUP_REPLY_ALL, false);
		}

		menu.setGroupVisible(MENU_GROUP_CATEGORY, true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected ContentValues getInitValues() {
		return mInitialValues;
	}

	/**
	 * Always returns true after the base class has seen the item. Editing a recurring event, or an
	 * exception of one, first asks whether to change the occurrence or the series; a non-recurring
	 * event goes straight to doEdit(0).
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case MENU_GROUP_EDIT:
			if (!TextUtils.isEmpty(mOriginalRule)) {
				mRRule = mOriginalRule;
			}
			if (!TextUtils.isEmpty(mRRule)) {
				selectEditMethod();
			} else {
				doEdit(0);
			}
			break;
		case MENU_GROUP_COPY:
			doCopy();
			break;
		case MENU_GROUP_DELETE:
			doDelete();
			break;
		case MENU_GROUP_REPLY:
			doReply();
			break;
		case MENU_GROUP_REPLY_ALL:
			doReplyAll();
			break;
		case MENU_GROUP_CATEGORY:
			showCategoryDialog(true);
			break;
		}

		return true;
	}

	/**
	 * Collects attendee addresses into To (types 0 and 1) and into a second list (type 2) that
	 * sendReplyMessage sends as Cc; other types are dropped. A name that does not parse as an
	 * address is wrapped around the email as "name" <email>. Each entry is followed by a comma and
	 * a space, and the organizer, when present, is appended last to To.
	 */
	private void doReplyAll() {
		Cursor attendeeCursor = null;
		StringBuffer toAttendee = new StringBuffer();
		StringBuffer bccAttendee = new StringBuffer();
		String email;
		try {
			attendeeCursor = getAttendeeCursor();
			if (attendeeCursor == null) {
				return;
			}
			if (attendeeCursor.moveToFirst()) {
				do {
					email = attendeeCursor.getString(ATTENDEES_INDEX_EMAIL);
					String name = attendeeCursor.getString(ATTENDEES_INDEX_NAME);
					long type = attendeeCursor
							.getLong(ATTENDEES_INDEX_TYPE);
					Address[] addresses = Address.parse(name);
					if (addresses.length == 0) {
						email = "\"" + name + "\" <" + email + ">";
					}

					if (type == 1) {
						toAttendee.append(email);
						toAttendee.append(", ");
					} else if (type == 2) {
						bccAttendee.append(email);
						bccAttendee.append(", ");
					} else if (type == 0) {
						toAttendee.append(email);
						toAttendee.append(", ");
					}
				} while (attendeeCursor.moveToNext());
			}
		} finally {
			if (attendeeCursor != null) {
				attendeeCursor.close();
			}
		}
		// Without an organizer email, the trailing separator is trimmed from the Cc list when it
		// is longer than two characters; e.g. "x, " (length 3) becomes "x", while an empty list is
		// left as is.
		email = mEventCursor.getString(EVENT_INDEX_ORGANIZER_EMAIL);
		String name = mEventCursor.getString(EVENT_INDEX_ORGANIZER_NAME);
		if (!TextUtils.isEmpty(email)) {
			if (!TextUtils.isEmpty(name)) {
				email = "\"" + name + "\" <" + email + ">";
			}
			toAttendee.append(email);
		} else if (bccAttendee.length() > 2) {
			bccAttendee.delete(bccAttendee.length() - 2, bccAttendee.length());
		}
		sendReplyMessage(toAttendee.toString(), bccAttendee.toString(),
				"com.rentebex.sonyericsson.mail.intent.action.MEETING_REPLY_ALL");
	}

	/**
	 * Categories belong to the original event, so an exception edits them under mOriginalEventID.
	 * The menu opens the dialog checkable; tapping the category icon opens it with checkable
	 * false.
	 */
	private void showCategoryDialog(boolean checkable) {
		long itemRid;
		if (mOriginalEventID != 0) {
			itemRid = mOriginalEventID;
		} else {
			itemRid = mEventId;
		}
		new CategorySettingDialog(this, 2,
				itemRid, null, checkable).show();
	}

	/**
	 * Opens the composer with subject, From, To, Cc and a quoted block of subject, organizer, time
	 * range and description. All-day events are formatted in UTC with date and weekday, so the
	 * date is not shifted by the local offset. Timed events show date and time, in 24-hour form
	 * when the device uses it.
	 */
	private void sendReplyMessage(String toAttendee, String bccAttendee,
			String action) {
		String description = mEventCursor.getString(EVENT_INDEX_DESCRIPTION);
		String email = mEventCursor.getString(EVENT_INDEX_ORGANIZER_EMAIL);
		String name = mEventCursor.getString(EVENT_INDEX_ORGANIZER_NAME);
		String subject = mEventCursor.getString(EVENT_INDEX_TITLE);
		boolean allDay = mEventCursor.getInt(EVENT_INDEX_ALL_DAY) != 0;
		int flags = DateUtils.FORMAT_NO_NOON;
		if (allDay) {
			flags |= DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_DATE;
			flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
		} else {
			flags |= DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
			if (DateFormat.is24HourFormat(this)) {
				flags |= DateUtils.FORMAT_24HOUR;
			}
		}
		String when = DateUtils.formatDateRange(this, mStartMillis,
				mEndMillis, flags);

		// Carriage returns are removed, so CRLF line ends in the description become single
		// newlines in the body.
		if (TextUtils.isEmpty(description)) {
			description = "";
		} else {
			description = description.replace("\r", "");
		}
		if (TextUtils.isEmpty(subject)) {
			subject = "";
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append("\n\n-------------------------------\n");
		buffer.append("Subject: " + subject + "\n");
		if (!TextUtils.isEmpty(email)) {
			if (TextUtils.isEmpty(name)) {
				buffer.append("Organizer: " + email);
			} else {
				buffer.append("Organizer: " + name + "<" + email + ">");
			}
		}
		buffer.append(" \n" + "When: " + when + "\n");
		buffer.append(description + "\n");
		Intent intent = new Intent(this, Composer.class);
		intent.setAction(action);
		intent.putExtra("Subject", subject);
		intent.putExtra("From", mMyAddr);
		intent.putExtra("To", toAttendee.toString());
		intent.putExtra("Cc", bccAttendee.toString());
		intent.putExtra(android.content.Intent.EXTRA_TEXT, buffer.toString());
		startActivity(intent);
	}

	/**
	 * Replies to the organizer only; without an organizer email nothing happens.
	 */
	private void doReply() {
		String email = mEventCursor.getString(EVENT_INDEX_ORGANIZER_EMAIL);
		String name = mEventCursor.getString(EVENT_INDEX_ORGANIZER_NAME);
		if (!TextUtils.isEmpty(email)) {
			if (!TextUtils.isEmpty(name)) {
				email = "\"" + name + "\" <" + email + ">";
			}
			sendReplyMessage(email, "",
					"com.rentebex.sonyericsson.mail.intent.action.MEETING_REPLY");
		}
	}

	/**
	 * Offers the occurrence or the whole series as the edit scope and passes the chosen mode to
	 * doEdit; cancelling leaves the screen as it is.
	 */
	public void selectEditMethod() {
		int itemIndex = 0;
		CharSequence[] items = new CharSequence[2];
		items[itemIndex++] = getText(R.string.modify_event);
		items[itemIndex++] = getText(R.string.modify_all);

		new AlertDialog.Builder(EventInfoActivity.this)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
					}
				})
				.setTitle(R.string.edit_event_label)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 1: this occurrence only, 2: the whole series
						int modification = 0;
						if (which == 0) {
							modification = 1;
						} else if (which == 1) {
							modification = 2;
						}
						doEdit(modification);
					}
				}).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The delete key deletes directly when the menu allows deleting, with the same existence
		// check as the menu.
		case KeyEvent.KEYCODE_DEL:
			if (!mDontDeleteMode) {
				doDelete();
			}
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Hides the reminders section when no rows remain, e.g. after the user removes the last one.
	 */
	private void updateRemindersVisibility() {
		if (mReminderItems.size() == 0) {
			mRemindersContainer.setVisibility(View.GONE);
			return;
		} else {
			mRemindersContainer.setVisibility(View.VISIBLE);
		}
	}

	private int findResponseIndexFor(int response) {
		int size = ATTENDEE_VALUES.length;
		for (int index = 0; index < size; index++) {
			if (ATTENDEE_VALUES[index] == response) {
				return index;
			}
		}
		return 0;
	}

	/**
	 * Requeries the event first; if the requery fails or the row is gone, the base class shows its
	 * changed-event alert and nothing opens. Mode 2 on an exception opens the original event's
	 * URI, and every other case opens the shown event's own. The editor gets the instance times,
	 * folder id and mode, and this screen finishes.
	 */
	private void doEdit(int modification) {
		if (mEventCursor != null) {
			if (!mEventCursor.requery()) {
				super.performAlertAsChangedEvent();
				return;
			} else {
				if (!mEventCursor.moveToFirst()) {
					super.performAlertAsChangedEvent();
					return;
				}
			}
		}
		Uri uri;
		if (modification == 2
				&& mOriginalEventID != 0) {
			uri = ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI,
					mOriginalEventID);
		} else {
			uri = ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, mEventId);
		}

		mDicardToastMessage = true;

		Intent intent = new Intent(Intent.ACTION_EDIT, uri);
		intent.putExtra("beginTime", mStartMillis);
		intent.putExtra("endTime", mEndMillis);
		intent.putExtra("FolderRowId", mFolderId);
		intent.putExtra("modify_time", modification);
		intent.setClass(EventInfoActivity.this, EditEvent.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Uses the same requery guard as doEdit, then opens the editor on this event with modify_time
	 * 4 and finishes.
	 */
	private void doCopy() {
		if (mEventCursor != null) {
			if (!mEventCursor.requery()) {
				super.performAlertAsChangedEvent();
				return;
			} else {
				if (!mEventCursor.moveToFirst()) {
					super.performAlertAsChangedEvent();
					return;
				}
			}
		}
		Uri uri = ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, mEventId);

		mDicardToastMessage = true;

		Intent intent = new Intent(Intent.ACTION_EDIT, uri);
		intent.putExtra("beginTime", mStartMillis);
		intent.putExtra("endTime", mEndMillis);
		intent.putExtra("FolderRowId", mFolderId);
		intent.putExtra("modify_time", 4);
		intent.setClass(this, EditEvent.class);
		startActivity(intent);
		finish();
	}

	/**
	 * After the same requery guard, a received meeting is deleted through MeetingResponseAction,
	 * which needs the response bar created in onCreate; anything else goes to DeleteEventHelper
	 * with -1 as the last argument.
	 */
	public void doDelete() {
		if (mEventCursor != null) {
			if (!mEventCursor.requery()) {
				super.performAlertAsChangedEvent();
				return;
			} else {
				if (!mEventCursor.moveToFirst()) {
					super.performAlertAsChangedEvent();
					return;
				}
			}
		}
		if (mEventCursor != null) {

			if (mbMeetingReceive && mMeetingResponse != null) {
				mMeetingResponse.deleteMeetingResponse(mEventCursor);
			} else {
				mDeleteEventHelper.delete(mStartMillis, mEndMillis,
						mEventCursor, -1);
			}

		}
	}

	/**
	 * Fills each field of the layout from one event row and ends by recording a snapshot in
	 * mInitialValues. The original rule replaces the row's own rule for the repeat text. Line
	 * breaks are stripped from the title so it stays on one line.
	 */
	private void updateView(Cursor cursor) {

		if (cursor != null) {
			Resources res = getResources();
			ContentResolver cr = getContentResolver();
			String eventName = cursor.getString(EVENT_INDEX_TITLE);

			if (eventName == null || eventName.length() == 0) {
				eventName = res.getString(R.string.no_title_label);
			} else {
				eventName = eventName.replace("\r", "").replace("\n", "");
			}

			boolean allDay = cursor.getInt(EVENT_INDEX_ALL_DAY) != 0;

			String location = cursor.getString(EVENT_INDEX_EVENT_LOCATION);
			String description = cursor.getString(EVENT_INDEX_DESCRIPTION);

			String rRule = cursor.getString(EVENT_INDEX_RRULE);
			String name = cursor.getString(EVENT_INDEX_ORGANIZER_NAME);
			String email = cursor.getString(EVENT_INDEX_ORGANIZER_EMAIL);
			String categories = cursor.getString(EVENT_INDEX_CATEGORY);
			long folderId = cursor.getLong(EVENT_INDEX_FOLDER_ROWID);
			
			if (!"".equals(mOriginalRule)) {
				rRule = mOriginalRule;
			}
			if (TextUtils.isEmpty(email)) {
				email = "";
			}

			LinearLayout image = (LinearLayout) findViewById(R.id.calendar_color);
			int color = ColorTables.getColorFromDatabase(cr, folderId);
			image.setBackgroundColor(color);

			if (eventName != null) {
				setTextCommon(R.id.title, eventName);
			}

			if (email != null) {

				if (TextUtils.isEmpty(name)) {
					setTextCommon(R.id.from, email);
				} else {
					setTextCommon(R.id.from, name + " <" + email + ">");
				}
			}

			int flags = DateUtils.FORMAT_NO_NOON;
			if (allDay) {
				flags |= DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_DATE;
				flags |= DateUtils.FORMAT_SHOW_WEEKDAY;
			} else {
				flags |= DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE;
				if (DateFormat.is24HourFormat(this)) {
					flags |= DateUtils.FORMAT_24HOUR;
				}
			}

			String when = DateUtils.formatDateRange(this, mStartMillis,
					mEndMillis, flags);
			setTextCommon(R.id.when, when);

			// A new Time starts in the device's default zone, so the label shows the device zone
			// id rather than the event's.
			Time time = new Time();
			String localTimezone = time.timezone;
			String title = getResources().getString(
					R.string.view_event_timezone_label);
			setTextCommon(R.id.timezone, title + " : " + localTimezone);

			// Show repeating rule and hide the rule for non repeating events
			if (!TextUtils.isEmpty(rRule)) {
				EventRecurrence eventRecurrence = new EventRecurrence();
				eventRecurrence.parse(rRule);

				Time date = new Time();
				// All-day starts are set in UTC so the recurrence start date matches the
				// UTC-formatted date in the When line.
				if (allDay) {
					date.timezone = Time.TIMEZONE_UTC;
				}

				setVisibilityCommon(R.id.repeat_container, View.VISIBLE);
				date.set(mStartMillis);
				eventRecurrence.setStartDate(date);
				String repeatString = eventRecurrence
						.getRepeatString(getResources());
				setTextCommon(R.id.repeat, repeatString);
			} else {
				setVisibilityCommon(R.id.repeat_container, View.GONE);
			}

			if (location == null || location.length() == 0) {
				setVisibilityCommon(R.id.where, View.GONE);
			} else {
				setTextCommon(R.id.where, location);
			}

			if (description == null || description.length() == 0) {
				setVisibilityCommon(R.id.description, View.GONE);
				setVisibilityCommon(R.id.description_none, View.VISIBLE);
				Resources r = getResources();
				String noneText = r.getString(R.string.description_none);
				TextView textView = (TextView) findViewById(R.id.description_none);
				if (textView != null) {
					textView.setText(noneText);
					Typeface tf = textView.getTypeface();
					textView.setTypeface(Typeface.create(tf, Typeface.BOLD));
					textView.setTextSize(16.0f);
				}
			} else {
				description = description.replace("\r", "");
				setTextCommon(R.id.description, description);
				setVisibilityCommon(R.id.description_none, View.GONE);
			}

			CategoryColorView categoryView = (CategoryColorView) findViewById(R.id.category_icon);
			FrameLayout categoryLayoutView = (FrameLayout) findViewById(R.id.category_icon_layout);
			categoryView.setColor(categories);
			// The icon opens the category dialog only when a color was set from the categories
			// value; otherwise its click listener is removed.
			if (categoryView.isSetColor()) {
				categoryLayoutView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showCategoryDialog(false);
					}
				});
			} else {
				categoryLayoutView.setOnClickListener(null);
			}

			if (cursor.isNull(EVENT_INDEX_REMINDER)) {
				mReminderMinute = -1;
			} else {
				mReminderMinute = cursor.getInt(EVENT_INDEX_REMINDER);
			}
			mInitialValues = new ContentValues();
			mInitialValues.put("start_time_millis", mStartMillis);
			mInitialValues.put("end_time_millis", mEndMillis);
			mInitialValues.put("allday", allDay);
			mInitialValues.put("rrule", rRule);
			mInitialValues.put("reminder", mReminderMinute);
			mInitialValues.put("title", eventName);
			mInitialValues.put("eventLocation", location);
			mInitialValues.put("description", description);
			// sync_dirty is read from mEventCursor, not from the cursor passed in.
			mInitialValues.put("sync_dirty",
					mEventCursor.getLong(EVENT_INDEX_SYNC_DIRTY));
			mInitialValues.put("categories_index", categories);
		}
	}

	/**
	 * Rebuilds only the first reminder row for the new minute, first adding that minute to the
	 * option lists when there is one, then reapplies the none rule.
	 */
	private void changeReminder() {
		if (mReminderMinute != -1) {
			EditEvent.addMinutesToList(this, mReminderValues, mReminderLabels,
					mReminderMinute);
		}

		if (mReminderItems.size() >= 1) {
			EditEvent.changeReminder(this, mReminderItems.get(0),
					mReminderMinute, mReminderValues, mReminderLabels);
			setReminderNone();
		}
	}

	/**
	 * Clears the existing rows, adds the event's minute to the option lists when there is one,
	 * adds a row for it through EditEvent, then applies the none rule.
	 */
	private void makeReminder() {

		EditEvent.clearReminder(this, mReminderItems);

		if (mReminderMinute != -1) {
			EditEvent.addMinutesToList(this, mReminderValues, mReminderLabels,
					mReminderMinute);
		}

		EditEvent.addReminder(this, mReminderItems, mReminderValues,
				mReminderLabels, mReminderMinute);

		setReminderNone();
	}

	/**
	 * For a recurring event that is not an exception, the row is forced to none when
	 * beAbleToSaveReminder rejects the minute; 10 is used in place of -1, so a missing reminder is
	 * still tested. For exceptions and single events, the row is forced to none when the original
	 * event's reminder is null.
	 */
	private void setReminderNone() {
		if (mOriginalEventID == 0 && !TextUtils.isEmpty(mRRule)) {
			int tmpReminderMinute = mReminderMinute;
			if (tmpReminderMinute == -1) {
				tmpReminderMinute = 10;
			}
			if (!EditEvent.beAbleToSaveReminder(mRRule, mStartTimeMillis,
					mEndTimeMillis, tmpReminderMinute, mEasTimeZone)) {
				EditEvent.setReminderToNone(this, mReminderItems, false);
			}
		} else if (mNullOriginalReminder) {
			EditEvent.setReminderToNone(this, mReminderItems, false);
		}
	}

	/**
	 * Skips missing views. HideReturnsTransformationMethod draws carriage returns invisibly, and
	 * the view is made visible in case an earlier update hid it.
	 */
	private void setTextCommon(int id, CharSequence text) {
		TextView textView = (TextView) findViewById(id);
		if (textView == null)
			return;
		textView.setTransformationMethod(HideReturnsTransformationMethod
				.getInstance());
		textView.setVisibility(View.VISIBLE);
		textView.setText(text);
	}

	/**
	 * Skips ids not present in the layout.
	 */
	private void setVisibilityCommon(int id, int visibility) {
		View v = findViewById(id);
		if (v != null)
			v.setVisibility(visibility);
	}

	/**
	 * Opens the contacts sender search for a tapped attendee address, passing its name and email.
	 */
	@Override
	public void onClick(int type, String name, String email) {
		Intent intent = new Intent(this, ContactsSenderSearchActivity.class);
		intent.putExtra("name", name);
		intent.putExtra("email", email);
		startActivity(intent);
	}

	/**
	 * Long presses on an attendee address are ignored.
	 */
	@Override
	public void onLongClick(int type, String name, String email) {

	}

}
