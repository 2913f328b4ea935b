/*
 * Declares the column names, integer codes and URIs for a tasks content provider with its own
 * authority, covering tasks, folders and commands. Task columns hold subject, importance,
 * sensitivity, reminder data, UTC and local date pairs, recurrence rules and body fields. Tasks
 * supplies the integer codes stored in several of these columns. Tasks.addToFolder is the only
 * method: it can attach a folder row id to the values and then inserts them through a
 * ContentResolver. Besides the main table URI, further URIs add extra path segments for widget and
 * alarm requests.
 */
package com.rentebex.sonyericsson.mail.platform;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

public final class EasTasks {

    static final String TAG = EasTasks.class.getSimpleName();
    public static final String AUTHORITY = "com.rentebex.sonyericsson.mail.providers.eas_tasks";

    /**
     * Extends the shared item columns. Interface fields are implicitly public static final even
     * without the public modifier, so every name here is visible to callers.
     */
    public static interface TasksColumns extends EasDbSchema.ItemsColumns {
        static final String SUBJECT = "subject";
        static final String IMPORTANCE = "importance";
        static final String SENSITIVITY = "sensitivity";
        static final String REMINDER_SET = "reminder_set";
        static final String REMINDER_STATE = "reminder_state";
        static final String REMINDER_TIME = "reminder_time";
        static final String REMINDER_TIME_MILLIS = "reminder_time_millis";
        static final String COMPLETE = "complete";

        /**
         * Start and due dates each come in a UTC form and a local form, stored in separate
         * columns.
         */
        static final String UTC_START_DATE = "utc_start_date";
        static final String START_DATE = "start_date";
        static final String UTC_DUE_DATE = "utc_due_date";
        static final String DUE_DATE = "due_date";

        static final String DATE_COMPLETED = "date_completed";
        static final String ESTIMATED_SIZE = "estimated_size";

        /* Recurrence */
        /**
         * Example recur type to day_of_week (recur_start_time)
         *
         * every 2nd week on Tuesday and Saturday: recurrence_type == 1,
         * day_of_week == TUESDAY | SATURDAY, interval == 2
         *
         * every 3rd month on the 15th day: recurrence_type == 2,
         * day_of_month == 15, interval == 3
         *
         * every 5th month on third Sunday: recurrence_type == 3,
         * day_of_week == SUNDAY, week_of_month == 3, interval == 5
         *
         * every 3rd year in January on the 15th day: rectype == 5,
         * day_of_month == 15, month == January, interval == 3
         *
         * every 3rd year in January on third Sunday: recurrence_type == 6,
         * day_of_week == SUNDAY, week_of_month == 3, month == January,
         * interval == 3
         */

        /**
         * Recurrence type may be one of RECUR_DAILY (0), RECUR_WEEKLY (1),
         * RECUR_MONTHLY (2), RECUR_MONTHLY_ON_NTH_DAY (3), RECUR_YEARLY (5),
         * RECUR_YEARLY_ON_NTH_DAY (6)
         */
        static final String RECURRENCE_TYPE = "recurrence_type";
        static final String RECURRENCE_START = "recurrence_start";
        static final String RECURRENCE_UNTIL = "recurrence_until";
        static final String RECURRENCE_OCCURRENCES = "recurrence_occurrences";
        static final String RECURRENCE_INTERVAL = "recurrence_interval";
        static final String RECURRENCE_DAY_OF_WEEK = "recurrence_day_of_week";
        static final String RECURRENCE_DAY_OF_MONTH = "recurrence_day_of_month";
        static final String RECURRENCE_WEEK_OF_MONTH = "recurrence_week_of_month";
        static final String RECURRENCE_MONTH_OF_YEAR = "recurrence_month_of_year";
        static final String RECURRENCE_REGENERATE = "recurrence_regenerate";
        static final String RECURRENCE_DEAD_OCCUR = "recurrence_dead_occur";

        /* AirSyncBase fields*/
        static final String BODY_TYPE = "body_type";
        static final String BODY = "body";
        static final String NATIVE_BODY_TYPE = "native_body_type";
        static final String BODY_TRUNCATED = "body_truncated";

        /**
         * Column name "rtf". Inside Tasks this name is hidden by the int constant Tasks.RTF (3),
         * so code that means the column must write TasksColumns.RTF.
         */
        static final String RTF = "rtf";
    }

    public static final class Tasks implements TasksColumns, BaseColumns {

        /**
         * Three state codes, 0 to 2; going by their names, they describe a reminder moving from
         * scheduled to fired to dismissed.
         */
        public static final int SCHEDULED = 0;
        public static final int FIRED = 1;
        public static final int DISMISSED = 2;

        /**
         * Sensitivity codes run from 0 to 3, and new tasks default to 0 (normal).
         */
        public static final int SENSITIVITY_NORMAL = 0;
        public static final int SENSITIVITY_PERSONAL = 1;
        public static final int SENSITIVITY_PRIVATE = 2;
        public static final int SENSITIVITY_CONFIDENTIAL = 3;
        public static final int DEFAULT_SENSITIVITY = SENSITIVITY_NORMAL;

        /**
         * Importance codes run from 0 to 2, and the default is the middle value 1 (normal).
         */
        public static final int IMPORTANCE_LOW = 0;
        public static final int IMPORTANCE_NORMAL = 1;
        public static final int IMPORTANCE_HIGH = 2;
        public static final int DEFAULT_IMPORTANCE = IMPORTANCE_NORMAL;

        /**
         * Expands to "due_date ASC", so task lists come back with the earliest due date first.
         */
        public static final String DEFAULT_SORT_ORDER = DUE_DATE + " ASC";

        /**
         * Recurrence codes. The value 4 is skipped, so yearly is 5 and yearly-on-nth-day is 6.
         * RECUR_NONE (-1) marks a task with no recurrence and is the default.
         */
        public static final int RECUR_NONE = -1;
        public static final int RECUR_DAILY = 0;
        public static final int RECUR_WEEKLY = 1;
        public static final int RECUR_MONTHLY = 2;
        public static final int RECUR_MONTHLY_ON_NTH_DAY = 3;
        public static final int RECUR_YEARLY = 5;
        public static final int RECUR_YEARLY_ON_NTH_DAY = 6;

        public static final int DEFAULT_RECUR_TYPE = RECUR_NONE;

        /**
         * Weekday bits that are OR-ed together in the day-of-week field. Tuesday and Saturday give
         * 4 | 64 = 68, and (value & RECUR_TUESDAY) != 0 tests a single day.
         */
        public static final int RECUR_SUNDAY = (1 << 0); // 1
        public static final int RECUR_MONDAY = (1 << 1); // 2
        public static final int RECUR_TUESDAY = (1 << 2); // 4
        public static final int RECUR_WEDNESDAY = (1 << 3); // 8
        public static final int RECUR_THURSDAY = (1 << 4); // 16
        public static final int RECUR_FRIDAY = (1 << 5); // 32
        public static final int RECUR_SATURDAY = (1 << 6); // 64

        /**
         * Fetch state codes with the same values as in EasNotes.Notes.
         */
        public static final int WHOLE_FETCHED = 0;
        public static final int NOT_FETCHED = 1;
        public static final int NOW_FETCHING = 2;

        /**
         * Body format codes 1 to 4. DEFAULT_BODY_TRUNCATED uses 1, the same value as NOT_FETCHED.
         */
        public static final int PLAIN_TEXT = 1;
        public static final int HTML = 2;
        public static final int RTF = 3;
        public static final int MIME = 4;

        public static final int DEFAULT_BODY_TYPE = PLAIN_TEXT;
        public static final int DEFAULT_BODY_TRUNCATED = 1;

        public static final String PATH = "tasks";

        public static final Uri CONTENT_URI = Uri.parse("content://"
                + AUTHORITY + "/" + PATH);
        /**
         * Adds the path segment widget under tasks, so the provider must match tasks/widget apart
         * from the plain table path.
         */
        public static final Uri CONTENT_WIDGET_URI = Uri.parse("content://"
                + AUTHORITY + "/" + PATH +  "/widget");
        /**
         * Same path as CONTENT_URI with the query parameter SERVER=1 appended. Providers read the
         * flag through Uri.getQueryParameter.
         */
        public static final Uri CONTENT_SERVER_URI = Uri.parse("content://"
                + AUTHORITY + "/" + PATH + "?SERVER=1");

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY
                + "." + PATH;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
                + AUTHORITY + "." + PATH;

        /* Additional content provider URIs */
        public static final Uri CONTENT_SCHEDULE_ALARM_REMOVE_URI = Uri.parse("content://"
                + AUTHORITY + "/" + PATH +  "/schedule_alarm_remove");
        /**
         * The path tasks/tasks_widget differs from CONTENT_WIDGET_URI's tasks/widget. The
         * provider's Uri matching decides which request each one reaches, so the two are not
         * interchangeable.
         */
        public static final Uri CONTENT_TASKS_WIDGET_URI = Uri.parse("content://"
                + AUTHORITY + "/" + PATH +  "/tasks_widget");


        /**
         * Works like EasNotes.Notes.addToFolder. A folderRowId of -1 leaves folder_rowid unset,
         * any other id is written into the caller's cv in place, and the result is the provider's
         * insert Uri.
         */
        public static Uri addToFolder(final ContentResolver resolver,
                final ContentValues cv, final long folderRowId) {
            if (folderRowId != -1L) {
                cv.put("folder_rowid", folderRowId);
            }
            return resolver.insert(CONTENT_URI, cv);
        }
    }

    public static final class Folders implements EasDbSchema.FoldersColumns, BaseColumns {

        public static final String PATH = "folders";
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + EasTasks.AUTHORITY + "/" + PATH);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + EasTasks.AUTHORITY
                + "." + PATH;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
                + EasTasks.AUTHORITY + "." + PATH;

        /**
         * Folders sort by folder_type in ascending order.
         */
        public static final String DEFAULT_SORT_ORDER = "folder_type ASC";
    }

    public static final class Commands implements EasDbSchema.CommandsColumns, BaseColumns {

        public static final String PATH = "commands";
        /**
         * Built on EasTasks.AUTHORITY, so the same commands path resolves under a different
         * authority than EasNotes.Commands.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://"
                + EasTasks.AUTHORITY + "/" + PATH);
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd."
                + EasTasks.AUTHORITY + "." + PATH;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd."
                        + EasTasks.AUTHORITY + "." + PATH;
    }

}
