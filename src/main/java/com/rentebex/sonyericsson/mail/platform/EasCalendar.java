/*
 * Defines the contract for a content provider under one authority: table names, column-name
 * interfaces and one nested class per resource holding its content URI, MIME types, path and
 * integer codes. Events and Exceptions store similar data under different column names and repeat
 * the same numeric codes, so values can move between the two tables without translation. Events
 * also has static helpers that test meeting-status codes and fill the DT_STAMP, UID and folder_id
 * values a new row needs before insert. EasCalendarsHelper reads these column constants when it
 * converts event values.
 */
package com.rentebex.sonyericsson.mail.platform;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.UUID;

public final class EasCalendar {
	/**
	 * Every content URI below starts with this authority, and each CONTENT_TYPE string embeds the
	 * same text, so changing it means changing all of them together.
	 */
	public static final String AUTHORITY = "com.rentebex.sonyericsson.mail.providers.eas_calendars";
	static final String TAG = EasCalendar.class.getSimpleName();
	public static final String CALLER_IS_BATCH = "BATCH";
	
	/**
	 * COMMAND_TABLE, FOLDER_TABLE and ATTENDEE_TABLE reuse the PATH of their nested class, so each
	 * table name equals its URI path segment, and renaming a PATH renames the table.
	 */
	public static final String COMMAND_TABLE = Commands.PATH;
	public static final String CALENDAR_TABLE = "eas_calendar";
	public static final String CALEDNAR_META_DATA_TABLE = "cal_metadata";
	public static final String EXCEPTION_TABLE = "eas_exception";
	public static final String FOLDER_TABLE = Folders.PATH;
	public static final String CALENDAR_ALERTS_TABLE = "cal_alerts";
	public static final String CALENDAR_CLASS_TABLE = "cal_class";
	public static final String BUSY_BITS_TABLE = "cal_busy_bits";
	public static final String INSTANCE_TABLE = "cal_instances";
	public static final String ATTENDEE_TABLE = EasAttendees.PATH;
	
	
	/**
	 * ATTENDEE_ID is qualified with its table name, so it still names this table's key where
	 * another table's _id is also in scope.
	 */
	public interface EasAttendeesColumns {
		/**
         * The unique ID for an attendee.
         * <P>Type: INTEGER (long, primary key)</P>
         */
        public static final String ATTENDEE_ID = "eas_attendees._id";
		public static final String EVENT_ID = "event_id";
		public static final String NAME = "name";
		public static final String EMAIL = "email";
		public static final String STATUS = "status";
		public static final String TYPE = "type";
	}
	
	/**
	 * EXCEPTION_ID is a projection expression, not a bare column: it reads eas_exception._id under
	 * the alias exception_id, which is the same name as EventsColumns.EXCEPTION_ID.
	 */
	public interface ExceptionsColumns {
		// EXCEPTION_ID : eas_exception._id

		/**
         * The unique ID for an exception.
         * <P>Type: INTEGER (long, primary key)</P>
         */
        public static final String EXCEPTION_ID = "eas_exception._id exception_id";
        
        public static final String EVENT_ID = "event_id";
        /**
         * These names differ from EventsColumns, where SUBJECT is title, LOCATION is eventLocation
         * and BODY is description, so a constant from one interface cannot be used on the other
         * table.
         */
        public static final String SUBJECT = "subject";
        public static final String START_TIME = "start_time";
        public static final String END_TIME = "end_time";
        public static final String DELETED = "is_deleted";
        public static final String LOCATION = "location";
        public static final String BUSY_STATUS = "busy_status";
        public static final String REMINDER = "reminder";
        public static final String All_DAY_EVENT = "all_day_event";
        public static final String SENSITIVITY = "sensitivity";
        public static final String MEETING_STATUS = "meeting_status";
        public static final String EXCEPTION_START_TIME = "exception_start_time";
        public static final String EXCEPTION_START_TIME_MILLIS = "exception_start_time_millis";
        public static final String BODY = "body";
        public static final String DT_STAMP = "dt_stamp";
        public static final String BODY_TRUNCATED = "body_truncated";
        public static final String BODY_TYPE = "body_type";
	}
	
	/**
	 * Adds the calendar columns to the shared item columns from EasDbSchema.ItemsColumns.
	 */
	public interface EventsColumns extends EasDbSchema.ItemsColumns {
		public static final String EXCEPTION_ID = "exception_id";
		
		/**
		 * Start and end are each stored twice: dtstart and dtend hold the UTC string that
		 * Time.format2445 produces, and the *_millis columns hold epoch milliseconds.
		 * EasCalendarsHelper fills whichever one is missing from the other and never overwrites a
		 * non-empty value.
		 */
		public static final String START_TIME = "dtstart";
        public static final String START_TIME_MILLIS = "start_time_millis";

        public static final String END_TIME = "dtend";
        public static final String END_TIME_MILLIS = "end_time_millis";
        public static final String DURATION = "duration";
        
        public static final String RRULE = "rrule";
        public static final String EXRULE = "exrule";
        public static final String RRULE_STATE = "rule_state";
        
        /**
         * TIMEZONE receives the string from TimeZoneHelper, and TIMEZONE_JAVA holds the zone ID
         * passed to TimeZone.getTimeZone and android.text.format.Time.
         */
        public static final String TIMEZONE = "timezone";
        public static final String TIMEZONE_JAVA = "timezone_java";
		
		public static final String SUBJECT = "title";
		public static final String LOCATION = "eventLocation";
		public static final String LAST_TIME = "last_time";
		public static final String MEETING_STATUS = "meeting_status";
		/**
		 * The RECURRENCE_* columns carry the rule in split fields, while RRULE holds it as one
		 * string; EasCalendarsHelper converts between the two through TranslateRecurrence.
		 */
		public static final String RECURRENCE_TYPE = "recurrence_type";
        public static final String RECURRENCE_WEEK_OF_MONTH = "recurrence_week_of_month";
        public static final String RECURRENCE_DAY_OF_WEEK = "recurrence_day_of_week";
        public static final String RECURRENCE_DAY_OF_MONTH = "recurrence_day_of_month";
        public static final String RECURRENCE_MONTH_OF_YEAR = "recurrence_month_of_year";
        public static final String RECURRENCE_INTERVAL = "recurrence_interval";
        public static final String RECURRENCE_OCCURRENCES = "recurrence_occurrences";
        public static final String RECURRENCE_UNTIL = "recurrence_until";
		public static final String BUSY_STATUS = "busy_status";
		public static final String REMINDER = "reminder";
		/**
		 * Uses the same name, allday, as EventInstances.ALL_DAY.
		 */
		public static final String ALL_DAY_EVENT = "allday";
		public static final String SENSITIVITY = "sensitivity";
		public static final String BODY = "description";
		public static final String BODY_TRUNCATED = "body_truncated";
		public static final String BODY_TYPE = "body_type";
		public static final String NATIVE_BODY_TYPE = "native_body_type";
        public static final String DT_STAMP = "dt_stamp";
        public static final String UID = "uid";
        public static final String ORGANIZER_NAME = "organizer_name";
        public static final String ORGANIZER_EMAIL = "organizer_email";
        public static final String ESTIMATED_SIZE = "estimated_size";
        public static final String ATTENDEES_COUNT = "attendees_count";
        public static final String EXCEPTIONS_COUNT = "exceptions_count";
        public static final String ORIGINAL_EVENT_ID = "original_event_id";
	}
	
    public static final class Events implements EventsColumns, BaseColumns {
    	public static final long ALL_CALENDAR_KEY = -1;
        /**
         * CONTENT_SERVER_URI differs from CONTENT_URI only by the SERVER=1 query parameter.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/eas_calendars");
        public static final Uri CONTENT_SERVER_URI =
                Uri.parse("content://" + AUTHORITY + "/eas_calendars?SERVER=1");
        /**
         * Both schedule-alarm URIs share one path; only the remove variant carries the remove=1
         * parameter.
         */
        public static final Uri CONTENT_SCHEDULE_ALARM_REMOVE_URI =
                Uri.parse("content://" + AUTHORITY + "/eas_calendars/schedule_alarm_remove?remove=1");
        public static final Uri CONTENT_SCHEDULE_ALARM_URI =
                Uri.parse("content://" + AUTHORITY + "/eas_calendars/schedule_alarm_remove");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.eas_calendars";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.eas_calendars";
        public static final String PATH = "eas_calendars";
        public static final int CALENDAR_VIEW_TIME_TYPE_1HOUR_LINE = 1;
    	public static final int CALENDAR_VIEW_TIME_TYPE_30MIN_LINE = 2;
    	public static final int CALENDAR_VIEW_TIME_TYPE_15MIN_LINE = 4;
    	
    	public static final int DEFAULT_TIME_LINE = CALENDAR_VIEW_TIME_TYPE_1HOUR_LINE;
        public static final String KEY_DO_NOT_BROADCAST = "key_do_not_broadcast";

        /**
         * The STATUS
         */
        public static final int NOT_FETCHED = 1;
        /**
         * WHOLE_FETCHED is 0, so a status column holding zero reads as fully fetched.
         */
        public static final int NOW_FETCHING = 2;
        public static final int WHOLE_FETCHED = 0;


        /**
            * PLATFORM_EVENT_ID
            * This is event id in platform calendar
            */
        public static final String PLATFORM_EVENT_ID = "platform_event_id";

        /**
         * Free busy status for the event. Type: INTEGER
         * ({@link #STATUS_BUSY}, {@link #STATUS_FREE}, {@link #STATUS_OUT_OF_OFFICE}, or {@link #STATUS_TENTATIVE})
         */
        public static final int STATUS_FREE = 0;
        /**
         * The values 0 to 3 match Exceptions.BUSY_STATUS_*, so a busy status copies between the
         * two tables unchanged.
         */
        public static final int STATUS_TENTATIVE = 1;
        public static final int STATUS_BUSY = 2;
        public static final int STATUS_OUT_OF_OFFICE = 3;

        public static final int RRULE_FREE = 0;
        public static final int RRULE_BUSY = 1;

        public static final int IS_MEETING = 1;
        public static final int IS_NOT_MEETING = 0;

        /**
         * The recurrence time type
         */
        public static final int RECUR_NONE = -1;
        /**
         * RECUR_NONE (-1) is the default. No recurrence type uses the value 4.
         */
        public static final int RECUR_DAILY = 0;
        public static final int RECUR_WEEKLY = 1;
        public static final int RECUR_MONTHLY = 2;
        public static final int RECUR_MONTHLY_ON_NTH_DAY = 3;
        public static final int RECUR_YEARLY = 5;
        public static final int RECUR_YEARLY_ON_NTH_DAY = 6;

        /**
         * The Weekly Recurrence Type
         */
        public static final int RECUR_SUNDAY = 1;
        /**
         * Each weekday is a single bit, so a set of days is their OR: Monday, Wednesday and Friday
         * give 2|8|32 = 42, and all seven days give 127.
         */
        public static final int RECUR_MONDAY = 2;
        public static final int RECUR_TUESDAY = 4;
        public static final int RECUR_WEDNESDAY = 8;
        public static final int RECUR_THURSDAY = 16;
        public static final int RECUR_FRIDAY = 32;
        public static final int RECUR_SATURDAY = 64;

        /**
         * Default start day of week
         */
        public static final int DEFAULT_START_DAY = 1;

        /**
         * Meeting status of event
         */
        public static final int DEFAULT_MEETING_STATUS = IS_NOT_MEETING;
        /**
         * Meeting status uses 0 and the odd values 1, 3, 5 and 7, the same numbers as
         * Exceptions.MEETING_STATUS_*. The helpers below compare for equality, not for bits.
         */
        public static final int MEETING_RECEIVED = 3;
        public static final int MEETING_CANCELED = 5;
        public static final int MEETING_CANCELED_AND_RECEIVE = 7;

        /**
         * Busy status of event
         */
        public static final int DEFAULT_BUSY_STATUS = STATUS_BUSY;

        /**
         * Recurrence Type of Event
         */
        public static final int DEFAULT_RECUR_TYPE = RECUR_NONE;

        /**
         * Sensitivity of event
         */
        public static final int DEFAULT_SENSITIVITY = Events.SENSITIVITY_NORMAL;
        /**
         * Sensitivity 0 to 3 and body types 1 to 4 use the same numbers as in Exceptions.
         */
        public static final int SENSITIVITY_NORMAL = 0;
        public static final int SENSITIVITY_PERSONAL = 1;
        public static final int SENSITIVITY_PRIVATE = 2;
        public static final int SENSITIVITY_CONFIDENTIAL = 3;

        /**
         * Default body type
         */
        public static final int DEFAULT_BODY_TYPE = Events.PLAIN_TEXT;
        public static final int DEFAULT_BODY_TRUNCATED = 0;    // 0:No   1:Yes
        public static final int PLAIN_TEXT = 1;
        public static final int HTML = 2;
        public static final int RTF = 3;
        public static final int MIME = 4;
        
        /**
         * Writes the current UTC time in RFC 2445 form to DT_STAMP, replacing any value already in
         * cv.
         */
        public static void makeDTStamp(ContentValues cv) {
    		Time time = new Time(Time.TIMEZONE_UTC);
    		time.setToNow();
    		cv.put(DT_STAMP, time.format2445());
    	}
        
        /**
         * True only for 5 and 7; a received meeting (3) returns false.
         */
        public static boolean isMeetingCancelled(long status) {
			return (status == MEETING_CANCELED || status == MEETING_CANCELED_AND_RECEIVE);
		}
        
		/**
		 * Exact match on 1, so a received (3) or canceled (5) meeting returns false.
		 */
		public static boolean isMeeting(long status) {
			return status == IS_MEETING;
		}
		
		public static boolean isNotMeeting(long status) {
			return status == IS_NOT_MEETING;
		}
		
		public static boolean isMeetingReceive(long status) {
			return status == MEETING_RECEIVED;
		}
		
		/**
		 * Returns true for every input; neither argument is read.
		 */
		public static boolean isEventEditable(int selfAttendeeStatus, boolean isRepeating) {
			return true;
		}
		
		/**
		 * Returns false when the value is 3, 5 or 7, and true for anything else, including 0 and
		 * 1. For example, 5 makes isMeetingCancelled true, so the result is false. isRepeating is
		 * not read.
		 */
		public static boolean isEventDeleteable(int selfAttendeeStatus, boolean isRepeating) {
			return !isMeetingReceive(selfAttendeeStatus) && !isMeetingCancelled(selfAttendeeStatus);
		}
		
		/**
		 * Sets DT_STAMP, UID and folder_id on cv. Each call creates a new UID, so calling it twice
		 * on the same values replaces the first UID.
		 */
		public static void makeMustFieldForInsert(ContentValues cv, ContentResolver cr, long folderRowId, String folderID) {
			makeDTStamp(cv);
			String uid = UUID.randomUUID().toString();
			// A UUID string has 36 characters; removing its 4 dashes leaves 32 hex digits, and the
			// 32 zeros appended next bring the UID to 64 characters.
			uid = uid.replace("-", "");
			uid += "00000000000000000000000000000000";
			cv.put(UID, uid);
			// When no folder ID is given, it is looked up from the folder row whose _id equals
			// folderRowId. If that lookup returns nothing, folderID keeps its empty or null value.
			if (TextUtils.isEmpty(folderID)) {
				ContentValues values = EasUtils.fetchFolderInfo(cr, 4, new String[]{"folder_id"}, _ID + "=" + folderRowId, null);
				if (values != null) {
					folderID = values.getAsString("folder_id");
				}
			}
			// Written even when folderID is null or empty.
			cv.put("folder_id", folderID);
		}
	}

	/**
	 * Holds the URIs and codes for the exception table. Its busy, meeting, sensitivity and
	 * body-type numbers match the ones in Events.
	 */
	public static final class Exceptions implements ExceptionsColumns,
			BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/exceptions");
		public static final Uri CONTENT_SERVER_URI = Uri
				.parse("content://"
						+ AUTHORITY + "/exceptions?SERVER=1");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.exceptions";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.exceptions";

		public static final String PATH = "exceptions";

		public static final int BUSY_STATUS_FREE = 0;
		public static final int BUSY_STATUS_TENTATIVE = 1;
		public static final int BUSY_STATUS_BUSY = 2;
		public static final int BUSY_STATUS_OOF = 3;

		public static final int DEFAULT_BUSY_STATUS = BUSY_STATUS_BUSY;

		/**
		 * Meeting status of event
		 */
		public static final int DEFAULT_MEETING_STATUS = Exceptions.MEETING_STATUS_IS_NOT_A_MEETING;
		public static final int MEETING_STATUS_IS_NOT_A_MEETING = 0;
		public static final int MEETING_STATUS_IS_A_MEETING = 1;
		public static final int MEETING_STATUS_MEETING_RECEIVED = 3;
		public static final int MEETING_STATUS_MEETING_CANCELED = 5;
		public static final int MEETING_STATUS_MEETNIG_CANCELED_AND_RECEIVED = 7;

		/**
		 * Sensitivity of event
		 */
		public static final int DEFAULT_SENSITIVITY = Exceptions.SENSITIVITY_NORMAL;
		public static final int SENSITIVITY_NORMAL = 0;
		public static final int SENSITIVITY_PERSONAL = 1;
		public static final int SENSITIVITY_PRIVATE = 2;
		public static final int SENSITIVITY_CONFIDENTIAL = 3;

		/**
		 * Default body type
		 */
		public static final int DEFAULT_BODY_TYPE = Exceptions.PLAIN_TEXT;
		public static final int PLAIN_TEXT = 1;
		public static final int HTML = 2;
		public static final int RTF = 3;
		public static final int MIME = 4;
	}
	
	/**
	 * DEFAULT_SORT_ORDER lists folders by folder_type in ascending order.
	 */
	public static final class Folders implements EasDbSchema.FoldersColumns, BaseColumns {

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/folders");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.folders";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.folders";

		public static final String DEFAULT_SORT_ORDER = "folder_type ASC";
		public static final String PATH = "folders";

		/**
		 * Returns the fixed string "-1" without querying anything.
		 */
		public static String getTrashFolderId() {
			return "-1";
		}
	}
	
	public static final class Commands implements EasDbSchema.CommandsColumns, BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/commands");
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.commands";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.commands";
		public static final String PATH = "commands";
	}
	
	public static final class EasAttendees implements EasAttendeesColumns, BaseColumns {
		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/eas_attendees");
		public static final Uri CONTENT_SERVER_URI = Uri.parse("content://"
				+ AUTHORITY + "/eas_attendees?SERVER=1");

		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.eas_attendees";
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.eas_attendees";

		public static final String PATH = "eas_attendees";		
		
	    /**
	     * The relationship between the attendee and the owner. Can be one of the following:
	     */
		/**type*/
        public static final int TYPE_UNKNOWN = 0;
        public static final int TYPE_REQUIRED = 1;
        public static final int TYPE_OPTIONAL = 2;
        public static final int TYPE_RESOURCE = 3;

        /**
         * The user's status in relation to the event. Can be one of the following:
         */
        public static final int DEFAULT_ATTENDEE_STATUS = EasAttendees.STATUS_UNKNOWN;
        /**
         * The attendee status codes are 0, 2, 3, 4 and 5, with no 1. The default is 0
         * (STATUS_UNKNOWN).
         */
        public static final int STATUS_UNKNOWN = 0;
        public static final int STATUS_TENTATIVE = 2;
        public static final int STATUS_ACCEPT = 3;
        public static final int STATUS_DECLINE = 4;
        public static final int STATUS_NO_RESPONDED = 5;
        /**type*/
        public static final int DEFAULT_ATTENDEE_TYPE = TYPE_UNKNOWN;
	}

	/**
	 * Contains methods to provide instance
	 */
	public static final class EventInstances {
		/**
		 * The LOCATION, TITLE and ALL_DAY names match the Events columns eventLocation, title and
		 * allday.
		 */
		public static final String LOCATION = "eventLocation";
		public static final String REMINDER = "reminder";
		public static final String EVENT_ID = "event_id";
		public static final String TITLE = "title";
		public static final String RRULE = "rrule";
		public static final String BEGIN = "utc_begin";
		public static final String END = "utc_end";

		public static final String START_DAY = "start_day";
		public static final String END_DAY = "end_day";
		public static final String START_MINUTE = "start_minute";
		public static final String END_MINUTE = "end_minute";
		public static final String ALL_DAY = "allday";
		/**
		 * Rows are ordered by start_day, then by the larger allday value first within a day, then
		 * by utc_begin. For example, two rows on one day with allday 1 and 0 put the allday 1 row
		 * first.
		 */
		public static final String EVENT_SORT_ORDER = START_DAY + " ASC, " + ALL_DAY + " DESC, " + BEGIN +" ASC";

		public static final String PATH = "event_instance";
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_calendars.event_instance";
		/**
		 * Built from PATH, so the URI and the path constant always agree.
		 */
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
	}
}
