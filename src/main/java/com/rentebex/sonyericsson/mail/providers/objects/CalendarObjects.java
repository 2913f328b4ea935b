/*
 * Defines the contract for a calendar content provider under one authority: the URIs, column
 * names, MIME types and state codes for calendar classes, metadata, alerts, instances and busy
 * bits. It also has static helpers that copy attendee and exception rows into ContentValues
 * arrays, and that insert, find, update and reschedule alert rows. One helper builds the raw SQL
 * that selects upcoming instances still lacking an alert. Snoozed reminders are tracked in one
 * process-wide static map keyed by the decimal string of an id. Callers add entries and later
 * cancel, delete or clear them; only cancelling also stops the alarm in AlarmManager.
 */
package com.rentebex.sonyericsson.mail.providers.objects;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.ui.calendar.AlertReceiver;

import java.util.HashMap;

public class CalendarObjects {
	
	/**
	 * Every content URI in this class starts with this authority.
	 */
	private static final String AUTHORITY = "com.rentebex.sonyericsson.mail.providers.eas_calendars";
	private static final String TAG = CalendarObjects.class.getSimpleName();
	/**
	 * Keys are String.valueOf(id), so each add, delete and cancel must turn the id into text the
	 * same way. The map lives only in memory and is never written to the provider.
	 */
	private static HashMap<String, PendingIntent> mSnooseHashMap = new HashMap<String, PendingIntent>();
	/**
	 * Returns null when the query yields no cursor or no rows; otherwise it returns one
	 * ContentValues per attendee row. Each holds name, email, status and type, read by position 0
	 * to 3 in projection order. For example, an event with three attendees gives an array of
	 * length 3.
	 */
	public static ContentValues[] createAttendeesContentValues(
			Context context, long itemRid) {
		
		ContentValues[] values = null;
		
		ContentResolver resolver = context.getContentResolver();
		// The selection is built by appending the numeric id, so no selection arguments are
		// needed.
		Cursor cursor = resolver.query(EasCalendar.EasAttendees.CONTENT_URI, 
				new String[]{"name", "email", "status", "type"}, "event_id=" + itemRid, null, null);
		
		if (cursor != null) {
			try {
				int cnt = cursor.getCount();
				// moveToFirst is required before any read, and a count above zero sizes the array.
				if ((cnt > 0) && (cursor.moveToFirst())) {
					values = new ContentValues[cnt];
					
					int cnt_cursor = 0;
					while(true) {
						values[cnt_cursor] = new ContentValues();
						
						values[cnt_cursor].put("name",   cursor.getString(0));
						values[cnt_cursor].put("email",  cursor.getString(1));
						values[cnt_cursor].put("status", cursor.getString(2));
						values[cnt_cursor].put("type",   cursor.getString(3));
						
						// The loop exits right after the last row is copied, so moveToNext runs
						// only while rows remain. With cnt = 2 it copies row 0, moves, copies row
						// 1, then breaks.
						if (++cnt_cursor >= cnt) {
							break;
						}
						cursor.moveToNext();
					}
				}
			} finally {
				// The finally block closes the cursor even if reading a column throws, so the
				// values built so far are discarded.
				cursor.close();
			}
		}
		
		return values;
	}
	
	/**
	 * Same pattern as the attendee copy, but it queries every column of the exception rows and
	 * looks each one up by name. The column order of the table therefore does not matter. Returns
	 * null when there is no cursor or no rows.
	 */
	public static ContentValues[] createExceptionsContentValues(
			Context context, long itemRid) {
		ContentValues[] values = null;
		
		if(Log.isLoggable(TAG, Log.DEBUG)){
			Log.d(TAG, "createExceptionsContentValues:"+itemRid);
		}
		
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(EasCalendar.Exceptions.CONTENT_URI, 
				null, "event_id=" + itemRid, null, null);
		
		if (cursor != null) {
			try {
				
				int cnt = cursor.getCount();
				if ((cnt > 0) && (cursor.moveToFirst())) {
					values = new ContentValues[cnt];
					
					// Exactly cnt rows are read, moving forward once after each row.
					for (int Idx = 0; Idx < cnt; Idx++) {
						values[Idx] = new ContentValues();
						// Flags and enumerations are read as ints; the times, text fields and
						// dt_stamp are read as strings and stored in those types.
						values[Idx].put("is_deleted",           cursor.getInt   (cursor.getColumnIndex("is_deleted")));
						values[Idx].put("exception_start_time", cursor.getString(cursor.getColumnIndex("exception_start_time")));
						values[Idx].put("start_time",           cursor.getString(cursor.getColumnIndex("start_time")));
						values[Idx].put("end_time",             cursor.getString(cursor.getColumnIndex("end_time")));
						values[Idx].put("subject",              cursor.getString(cursor.getColumnIndex("subject")));
						values[Idx].put("body",                 cursor.getString(cursor.getColumnIndex("body")));
						values[Idx].put("body_truncated",       cursor.getInt   (cursor.getColumnIndex("body_truncated")));
						values[Idx].put("body_type",            cursor.getInt   (cursor.getColumnIndex("body_type")));
						values[Idx].put("location",             cursor.getString(cursor.getColumnIndex("location")));
						values[Idx].put("sensitivity",          cursor.getInt   (cursor.getColumnIndex("sensitivity")));
						values[Idx].put("busy_status",          cursor.getInt   (cursor.getColumnIndex("busy_status")));
						values[Idx].put("all_day_event",        cursor.getInt   (cursor.getColumnIndex("all_day_event")));
						values[Idx].put("reminder",             cursor.getInt   (cursor.getColumnIndex("reminder")));
						values[Idx].put("dt_stamp",             cursor.getString(cursor.getColumnIndex("dt_stamp")));
						values[Idx].put("meeting_status",       cursor.getInt   (cursor.getColumnIndex("meeting_status")));
						cursor.moveToNext();
					}
				}
			} finally {
				cursor.close();
			}
		}
		
		return values;
	}
	

	public static void clearMetaData(ContentResolver cr) {
		// A null selection deletes every metadata row.
		cr.delete(CalendarMetaData.CONTENT_URI, null, null);
	}
	
	public static boolean isEventDeleteable(long lMeetingStatus, boolean isRepeat) {
		// Both arguments are ignored; the answer is true for every meeting status.
		return true;
	}
	
	
	/**
	 * Editability depends only on the meeting status; isRepeat is not consulted. Any status other
	 * than received or cancelled returns true.
	 */
	public static boolean isEventEditable(long lMeetingStatus, boolean isRepeat) {
		// received or cancelled meetings cannot be edited
		if (EasCalendar.Events.isMeetingReceive(lMeetingStatus) || EasCalendar.Events.isMeetingCancelled(lMeetingStatus))  {
			return false;
		} else {
			return true;
		}
	}
	
	public static int addSnooseAlarmEvent(long Id, PendingIntent pi) {
		// The id becomes text here to match the key form used by the delete and cancel methods.
		String idstr = String.valueOf(Id);
		// An existing entry for the same id is replaced. The returned size counts distinct ids:
		// adding 5, then 7, then 5 again returns 1, 2, 2.
		mSnooseHashMap.put(idstr, pi);
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "add SnooseAlarmEvent : " + idstr + " / " + pi.toString());
		return mSnooseHashMap.size();
	}

	/**
	 * Removes the entry without cancelling its alarm. Returns true only when the id was present.
	 */
	public static boolean deleteSnooseAlarmEvent(long id) {
		String idstr = String.valueOf(id);
		boolean res = false;
		if (mSnooseHashMap.containsKey(idstr)) {
			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, "delete SnooseAlarmEvent : " + idstr + " / " + mSnooseHashMap.get(idstr).toString());
			mSnooseHashMap.remove(idstr);
			res = true;
		}
		return res;
	}

	public static boolean cancelSnooseAlarmEvent(Context context, long Id) {
		String idstr = String.valueOf(Id);
		// The AlarmManager is fetched before the lookup, even when nothing will be cancelled.
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		boolean canceled = false;
		if (mSnooseHashMap.containsKey(String.valueOf(Id))) {
			if (Log.isLoggable(TAG, Log.DEBUG))
				Log.d(TAG, "cancel SnooseAlarmEvent : " + idstr + " / "
						+ mSnooseHashMap.get(idstr).toString());
			// The stored PendingIntent is cancelled first and then removed, so a false return
			// means no alarm was touched.
			am.cancel(mSnooseHashMap.get(idstr));
			mSnooseHashMap.remove(idstr);
			canceled = true;
		}
		return canceled;
	}

	public static void cleanSnooseAlarmEvent() {
		// The map is emptied without calling AlarmManager.cancel, so alarms already set still
		// fire.
		mSnooseHashMap.clear();
		if (Log.isLoggable(TAG, Log.DEBUG))
			Log.d(TAG, "SnooseAlarmEvent clear");
		
	}

	public interface CalendarClassColumns {
		public static final String FOLDER_ROWID = "folder_rowid";

		public static final String COLOR = "color";
	}
	
	public static class CalendarClass implements CalendarClassColumns {
		
		
		public static final String PATH = "calendar_class";
		public static final Uri    CONTENT_URI = Uri.parse("content://"   + AUTHORITY + "/" + PATH);
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.calendar_class";
		public static final String CONTENT_TYPE_ID = "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.calendar_class";
	}
	
	
	
	public interface CalendarMetaDataColumns {
		public static final String	LOCAL_TIMEZONE	= "localTimezone";
		public static final String	MIN_INSTANCE	= "minInstance";
		public static final String	MAX_INSTANCE	= "maxInstance";
		public static final String	MIN_BUSYBITS	= "minBusyBits";
		public static final String	MAX_BUSYBITS	= "maxBusyBits";
	}

	/**
	 * The metadata table has only a directory URI and type; clearMetaData deletes through this
	 * URI.
	 */
	public static final class CalendarMetaData implements CalendarMetaDataColumns {
		public static final String	PATH	    = "calendar_metadata";
		public static final String	CONTENT_TYPE	= "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.calendar_metadata";
		public static final Uri	CONTENT_URI	= Uri.parse("content://" + AUTHORITY + "/" + PATH);
	}

	public interface CalendarAlertsColumns {
		public static final String	EVENT_ID	=	"event_id";

		/**
		 * This is a projection expression, not a plain column name. It qualifies _id with the
		 * cal_alerts table and renames it _id, so it belongs in projections and not in
		 * ContentValues keys.
		 */
		public static final String	ALERT_ID	=	"cal_alerts._id AS _id";
		public static final String	BEGIN		=	"begin";
		public static final String	END			=	"end";
		public static final String	ALARM_TIME	=	"alarmTime";
		public static final String	CREATION_TIME =	"creationTime";
		public static final String	RECEIVED_TIME =	"receivedTime";
		public static final String	NOTIFY_TIME =	"notifyTime";
		public static final String	STATE		= "state";
		public static final String	MINUTES		=	"minutes";

		
	}

	public static final class CalendarAlerts implements BaseColumns, CalendarAlertsColumns  {
		public static final String PATH = "calendar_alerts";

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/" + PATH);

		/**
		 * This appends the path segment by_instance to the alerts URI.
		 */
		public static final Uri CONTENT_URI_BY_INSTANCE = Uri.parse("content://"
				+ AUTHORITY + "/" + PATH + "/by_instance");

		/**
		 * Gives the earliest alarm first, with ties broken by instance start. findNextAlarmTime
		 * and getIdByEventID rely on this to make the first row the answer.
		 */
		public static final String DEFAULT_SORT_ORDER = " alarmTime ASC,begin ASC ";

		/**
		 * An alert for this instance has been scheduled but has not fired yet.
		 */
		public static final int SCHEDULED = 0;

		/**
		 * The alarm for this instance has fired and the user has been notified.
		 */
		public static final int FIRED = 1;

		/**
		 * The user has dismissed the alarm for this instance.
		 */
		public static final int DISMISSED = 2;

		/**
		 * This is a return code of alarmExistsAndSnooseCheck, not an alert state. It shares the
		 * value 0 with SCHEDULED, so the two must not be compared across contexts.
		 */
		public static final int SNOOSE_ALARM = 0;

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.calendar_alerts";

		public static final String CONTENT_TYPE_INSTANCE = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.calendar_alerts-instance";

		public static final String CONTENT_TYPE_ID = "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.calendar_alerts";

		/**
		 * These are the other two return codes of alarmExistsAndSnooseCheck. ALARM_NO_EXIST is
		 * private, so callers test for SNOOSE_ALARM or ALARM_EXIST and treat anything else as
		 * absent.
		 */
		public static final int ALARM_EXIST = 1;
		private static final int ALARM_NO_EXIST = 2;

		/**
		 * Each new alert starts in SCHEDULED with the current creation time and zero received and
		 * notify times. It returns the URI the provider gives back for the inserted row.
		 */
		public static final Uri insert(ContentResolver cr, long eventId,
				long begin, long end, long alarmTime, int minutes) {
			ContentValues values = new ContentValues();
			values.put(CalendarAlertsColumns.EVENT_ID, eventId);
			values.put(CalendarAlertsColumns.BEGIN, begin);
			values.put(CalendarAlertsColumns.END, end);
			values.put(CalendarAlertsColumns.ALARM_TIME, alarmTime);
			values.put(CalendarAlertsColumns.CREATION_TIME, System.currentTimeMillis());
			values.put(CalendarAlertsColumns.RECEIVED_TIME, 0);
			values.put(CalendarAlertsColumns.NOTIFY_TIME, 0);
			values.put(CalendarAlertsColumns.STATE, SCHEDULED);
			values.put(CalendarAlertsColumns.MINUTES, minutes);
			return cr.insert(CONTENT_URI, values);
		}

		public static final String getTableName() {
			return "cal_alerts";
		}

		/**
		 * Finds the next alarm after (or equal to) the given time and returns
		 * the time of that alarm or -1 if no such alarm exists.
		 *
		 * @param cr
		 *            the ContentResolver
		 * @param millis
		 *            the time in UTC milliseconds
		 * @return the next alarm time greater than or equal to "millis", or -1
		 *         if no such alarm exists.
		 */
		public static final long findNextAlarmTime(ContentResolver cr, long millis) {
			// Only SCHEDULED alerts at or after millis match. For example, with millis = 1000 and
			// scheduled alarms at 900, 1200 and 1500, the sorted first row is 1200.
			String selection = ALARM_TIME + ">=" + millis + " and " + STATE + "=" + SCHEDULED;
			String[] projection = new String[] { ALARM_TIME };

			long alarmTime = -1;
			Cursor cursor = query(cr, projection, selection, null);
			try {
				// A null cursor or an empty result leaves the -1 sentinel in place.
				if ((cursor != null) && cursor.moveToFirst()) {
					alarmTime = (cursor.getLong(0));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return alarmTime;
		}

		/**
		 * Queries the alerts table, sorted by alarm time and begin time.
		 *
		 * @param cr           The ContentResolver
		 * @param projection   The columns to return
		 * @param selection    The table.column-level selection clause
		 * @param selectionArgs The arguments to finish the selection clause
		 * @return A Cursor over all rows in the table that match the selection
		 */
		public static final Cursor query(ContentResolver cr, String[] projection,
				String selection, String[] selectionArgs) {
			return cr.query(CONTENT_URI, projection, selection,
					selectionArgs, DEFAULT_SORT_ORDER);
		}

		/**
		 * Searches the CalendarAlerts table for alarms that should have fired but
		 * have not and then reschedules them.
		 *
		 * @param cr The ContentResolver
		 * @param context the Context
		 * @param manager the AlarmManager
		 */
		public static final void rescheduleMissedAlarms(ContentResolver cr,
				Context context, AlarmManager manager) {
			// Get all the alerts that have been scheduled but have not fired
			// and should have fired by now and are not too old.
			long now = System.currentTimeMillis();
			// Missed alarms are searched for only within the last day, measured back from now.
			long ancient = now - DateUtils.DAY_IN_MILLIS;

			// An alert qualifies only if it is still SCHEDULED, was due after ancient and before
			// now, and its event has not yet ended. An alarm three hours late for an event that
			// ends tomorrow is rescheduled. One two days late, or for an event that ended an hour
			// ago, is not.
			String selection = STATE + "=" + SCHEDULED + " AND " + ALARM_TIME
					+ "<" + now + " AND " + ALARM_TIME + ">" + ancient
					+ " AND " + END + ">=" + now ;
			String[] projection = new String[] {ALERT_ID , BEGIN , END , ALARM_TIME};
			Cursor cursor = null;
			cursor = query(cr, projection, selection, null);

			if (cursor != null) {
				if (Log.isLoggable(TAG, Log.DEBUG)) {
					Log.d(TAG, "missed alarms found: " + cursor.getCount());
				}

				try {
					// The new cursor starts before the first row, so moveToNext alone walks every
					// row.
					while (cursor.moveToNext()) {
						long cal_id = cursor.getLong(0);
						long start = cursor.getLong(1);
						long end = cursor.getLong(2);
						long alarmTime = cursor.getLong(3);

						// Putting the alert URI in the intent data makes each intent distinct.
						// Without it, PendingIntent.getBroadcast with request code 0 would return
						// the same PendingIntent for every alert, and each set would replace the
						// previous alarm.
						Uri uri = ContentUris.withAppendedId(CONTENT_URI, cal_id);
						Intent intent = new Intent(context, AlertReceiver.class);
						intent.setData(uri);
						intent.setAction("com.rentebex.sonyericsson.mail.intent.action.EVENT_REMINDER");
						intent.putExtra("dtstart", start);
						intent.putExtra("dtend", end);
						PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
						// Each alarm time here is already in the past, and AlarmManager delivers
						// past RTC_WAKEUP alarms right away. The broadcast reaches AlertReceiver
						// with the instance start and end as extras.
						manager.set(AlarmManager.RTC_WAKEUP, alarmTime, sender);
					}
				} finally {
					cursor.close();
				}
			}
		}

		// A matching alert without minutes is a snoozed one
		public static final int alarmExistsAndSnooseCheck(ContentResolver cr,
				long eventId, long eventStartTime) {
			String selection = EVENT_ID + "=" + eventId + " AND " +
					BEGIN + "=" + eventStartTime;
			String[] projection = new String[] { ALARM_TIME , MINUTES};
			Cursor cursor = query(cr, projection, selection, null);
			try {
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						// Column 1 is minutes. A NULL there marks a snoozed alert, which update
						// writes when it is given null minutes.
						if (cursor.isNull(1)) {
							return SNOOSE_ALARM;
						} else {
							return ALARM_EXIST;
						}
					}
					// This is reached only when rows were counted but moveToFirst still failed.
					return ALARM_NO_EXIST;
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			// A null cursor or zero rows means no alert exists for this instance.
			return ALARM_NO_EXIST;
		}

		/**
		 * Returns SQL text without running it. Each instance's alarm time is utc_begin minus
		 * reminder minutes times 60000. For example, an instance beginning at 36000000 with a
		 * 15-minute reminder gives 35100000. Rows come back as myAlarmTime, eventId, utc_begin,
		 * utc_end, title, allday, reminder.
		 */
		public static String makeNextAlarmQuery(long startupDelay, long nextAlarmFireMillis, long today) {
			StringBuffer query = new StringBuffer();
			query.append("SELECT ");
			query.append(InstancesColumns.UTC_BEGIN + "-(reminder*60000) AS myAlarmTime,");
			query.append("cal_instances." + InstancesColumns.EVENT_ID + " AS eventId, ");
			query.append(InstancesColumns.UTC_BEGIN + ", " + InstancesColumns.UTC_END + ", ");
			query.append("title");
			query.append(", ");
			query.append("allday");
			query.append(", ");
			query.append("reminder");
			query.append(" from ");
			query.append("cal_instances");
			query.append(" INNER JOIN ");
			query.append("eas_calendar");
			query.append(" ON ");
			query.append("eas_calendar._id");
			query.append(" = ");
			query.append("cal_instances." + InstancesColumns.EVENT_ID);
			// The window is inclusive at both ends. Instances that ended before today are dropped
			// even if their alarm time falls inside the window.
			query.append(" WHERE myAlarmTime>=" + startupDelay);
			query.append(" AND myAlarmTime<=" + nextAlarmFireMillis);
			query.append(" AND " + InstancesColumns.UTC_END + ">= " + today);
			// The correlated count keeps only instances with no cal_alerts row that has the same
			// event, begin and alarm time. Instances that already have that alert are therefore
			// not returned again.
			query.append(" AND 0=(");
			query.append("SELECT count(*) from cal_alerts CA ");
			query.append(" where CA." + CalendarAlertsColumns.EVENT_ID + "=cal_instances." + InstancesColumns.EVENT_ID);
			query.append(" AND CA." + CalendarAlertsColumns.BEGIN + "=cal_instances." + InstancesColumns.UTC_BEGIN);
			query.append(" AND CA." + CalendarAlertsColumns.ALARM_TIME + "=" + "myAlarmTime");
			query.append(")");
			query.append(" ORDER BY ");
			// The ordering matches the alert sort: alarm time, then start time, then title.
			query.append("myAlarmTime,utc_begin,title");
			return query.toString();
		}

		/**
		 * Targets a single alert through its id URI and reports true when the provider changed at
		 * least one row.
		 */
		public static boolean updateItemToNewState(ContentResolver resolver, long alertRid, int newState) {
			Uri alertUri = ContentUris.withAppendedId(CONTENT_URI, alertRid);
			ContentValues values = new ContentValues();
			values.put(CalendarAlertsColumns.STATE, newState);
			final int result = resolver.update(alertUri, values, null, null);
			return (result > 0);
		}

		/**
		 * Does the same as updateItemToNewState, but the state is always DISMISSED.
		 */
		public static boolean updateItemToDissmiss(ContentResolver resolver, long alertRid) {
			Uri alertUri = ContentUris.withAppendedId(CONTENT_URI, alertRid);
			ContentValues values = new ContentValues();
			values.put(CalendarAlertsColumns.STATE, DISMISSED);
			final int result = resolver.update(alertUri, values, null, null);
			return (result > 0);
		}

		/**
		 * Rewrites an existing alert as a fresh SCHEDULED one with new times, a new creation time
		 * and zeroed received and notify times.
		 */
		public static boolean update(ContentResolver cr,
				Uri uri, long begin, long end, long alarmStartTime, Integer minutes) {
			ContentValues values = new ContentValues();
			values.put(CalendarAlertsColumns.BEGIN, begin);
			values.put(CalendarAlertsColumns.END, end);
			values.put(CalendarAlertsColumns.ALARM_TIME, alarmStartTime);
			values.put(CalendarAlertsColumns.CREATION_TIME, System.currentTimeMillis());
			values.put(CalendarAlertsColumns.RECEIVED_TIME, 0);
			values.put(CalendarAlertsColumns.NOTIFY_TIME, 0);
			values.put(CalendarAlertsColumns.STATE, SCHEDULED);
			// Null minutes is stored as SQL NULL, which alarmExistsAndSnooseCheck later reports as
			// a snoozed alert.
			if (minutes == null) {
				values.putNull(CalendarAlertsColumns.MINUTES);
			} else {
				values.put(CalendarAlertsColumns.MINUTES, minutes);
			}
			int rows = cr.update(uri, values, null, null);
			// Only an update of exactly one row counts as success; zero rows or several rows both
			// return false.
			if (rows == 1) {
				return true;
			}
			return false;
		}

		/**
		 * Returns the _id of the first matching alert in alarm-time order, or -1 when none matches
		 * or the query returns no cursor.
		 */
		public static long getIdByEventID(ContentResolver cr, long eventId,
				long beginTime) {
			String[] projection = new String[] { ALERT_ID };

			String selection = EVENT_ID + "=" + eventId + " and "
					+ BEGIN + "=" + beginTime;

			long alertId = -1;
			Cursor cursor = query(cr, projection, selection, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					alertId = (cursor.getLong(0));
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return alertId;
		}
	}

	public interface InstancesColumns {
		/**
		 * The event _id field.
		 * <P>
		 * Type: INTEGER (foreign key to the events table _id field)
		 * </P>
		 */
		public static final String EVENT_ID = "event_id";

		/**
		 * The start time of the instance, in UTC milliseconds
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String UTC_BEGIN = "utc_begin";

		/**
		 * The end time of the instance, in UTC milliseconds
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String UTC_END = "utc_end";

		/**
		 * The local start time of the instance in minutes past midnight.
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String START_MINUTE = "start_minute";

		/**
		 * The local end time of the instance in minutes past midnight.
		 * <P>
		 * Type: INTEGER
		 * </P>
		 */
		public static final String END_MINUTE = "end_minute";

		/**
		 * The local start date of the instance as a Julian day.
		 * <P>
		 * Type: INTEGER (Julian day number)
		 * </P>
		 */
		public static final String START_DAY = "start_day";

		/**
		 * The local end date of the instance as a Julian day.
		 * <P>
		 * Type: INTEGER (Julian day number)
		 * </P>
		 */
		public static final String END_DAY = "end_day";

		/**
		 * Package-private and table-qualified, for use where instance ids appear in join queries.
		 */
		static final String _INSTANCE_ID = "cal_instances._id";
	}

	public static final class Instances implements InstancesColumns, BaseColumns {
		
		
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/instances/when");

		/**
		 * This is a sibling path of the instances URI, instances/conflict, and no helper in this
		 * class builds on it.
		 */
		public static final Uri CONTENT_CONFLICT_URI = Uri.parse("content://" + AUTHORITY + "/instances/conflict");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.instances";

		public static final String DEFAULT_SORT_ORDER = "utc_begin ASC";

		/**
		 * At the same start time, longer instances come first because end time sorts descending,
		 * and then titles sort alphabetically.
		 */
		public static final String SORT_CALENDAR_VIEW = "utc_begin ASC, utc_end DESC, title ASC";

		public static final String PATH = "instances";

		public static final Cursor query(ContentResolver cr, String[] projection,
				long begin, long end, long folderRid) {
			Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
			ContentUris.appendId(builder, begin);
			ContentUris.appendId(builder, end);
			ContentUris.appendId(builder, folderRid);
			return cr.query(builder.build(), projection, null, null, DEFAULT_SORT_ORDER);
		}

		public static final Cursor query(ContentResolver cr, String[] projection,
				long begin, long end, long folderRid, String where, String orderBy) {
			Uri.Builder builder = Instances.CONTENT_URI.buildUpon();
			ContentUris.appendId(builder, begin);
			ContentUris.appendId(builder, end);
			ContentUris.appendId(builder, folderRid);

			String selection = where;
			// A non-empty clause is wrapped in parentheses so an OR inside it stays grouped if it
			// is joined with other conditions. A null or empty clause is passed through unchanged.
			if(!TextUtils.isEmpty(where)){
				selection = "(" + where + ")"; 
			}

			return cr.query(builder.build(), projection, selection, null,
					(orderBy == null ? DEFAULT_SORT_ORDER : orderBy));
		}
	}

	public interface BusyBitsColumns {
		public static final String DAY		= "day";
		
		public static final String BUSYBITS	= "busyBits";
		public static final String ALL_DAY_COUNT	= "allDayCount";
	}

	public static final class BusyBits implements BusyBitsColumns {
		/**
		 * The content:// style URL for this table
		 */
		public static final Uri	CONTENT_URI	= Uri.parse("content://" + AUTHORITY + "/busybits/when");

		public static final String	CONTENT_TYPE	= "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.busybits";

		/**
		 * Twenty-four intervals of 60 minutes cover 1440 minutes, one full day.
		 */
		public static final int		INTERVALS_PER_DAY	= 24;
		public static final int		MINUTES_PER_BUSY_INTERVAL = 60;

		public static final String	PATH		= "busybits";

		/**
		 * The projection order is fixed, so callers can read day, busyBits and allDayCount by
		 * position 0 to 2.
		 */
		public static final String[]	PROJECTION	= new String[] { DAY, BUSYBITS, ALL_DAY_COUNT };

		/**
		 * Returns null without querying when numDays is below 1. Otherwise the end day is
		 * inclusive: beginDay 10 with numDays 3 gives endDay 12 and the path
		 * busybits/when/10/12/folderId, sorted by day.
		 */
		public static final Cursor query(ContentResolver cr, int beginDay, int numDays, long folderId) {
			Cursor cursor = null;
			if (numDays < 1) {
				cursor = null;
			} else {
				int endDay = beginDay + numDays - 1;

				Uri.Builder builder = BusyBits.CONTENT_URI.buildUpon();
				ContentUris.appendId(builder, beginDay);
				ContentUris.appendId(builder, endDay);
				ContentUris.appendId(builder, folderId);
				cursor = cr.query(builder.build(), PROJECTION, null, null, DAY);
			}
			return cursor;
		}

	}
}
