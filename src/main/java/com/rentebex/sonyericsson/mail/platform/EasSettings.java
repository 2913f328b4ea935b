/*
 * Defines the column names, content URIs, MIME types and default values for the tables that the
 * mail provider authority serves, along with static helpers that read and write those tables
 * through a ContentResolver. Most helpers act on the default account, which is the first account
 * row with activated=1; Accounts.getDefaultRowId finds its id and many other helpers call it.
 * SyncSettings holds per-folder-kind sync options, and its setters write those rows and can also
 * change the platform's automatic-sync flag. Eventlog writes rows to the event table and dumps
 * them as text, while the schedule classes (SyncDays, SyncTimes, SyncView) look up the sync method
 * for a time of day. The UNCManager and PasswordHistory helpers add, update or clear rows in their
 * own tables.
 */
package com.rentebex.sonyericsson.mail.platform;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class EasSettings {
	/**
	 * Logging tag taken from the simple class name; SyncSettings uses it for its warning messages.
	 */
	static final String TAG = EasSettings.class.getSimpleName();
	
    public static final String AUTHORITY = "com.rentebex.sonyericsson.mail.providers.email";

    
    /**
     * Column names for the accounts table, which Accounts joins with the standard _ID column from
     * BaseColumns.
     */
    public interface AccountsColumns {
        String ACCOUNT_UUID = "account_uuid";
        String EMAIL_ADDRESS = "email_address";
        String HOST = "host";
        String USER_ID = "user_id";
        String DOMAIN = "domain";
        String PASSWORD = "password";
        String MAILBOX_PATH = "mailbox_path";
        String USE_SSL = "use_ssl";

        String NOTIFY_NEW_MAIL = "notify_new_mail";
        String RINGTONE_URI = "ringtone_uri";
        String VIBRATE_NEW_MAIL = "vibrate_new_mail";
        String LED_NEW_MAIL = "led_new_mail";

        String SAVE_IN_SENT = "save_in_sent";
        String ASK_READ_REPORT = "ask_read_report";
        String ATTACHMENTS_ENABLED = "attachments_enabled";
        String ATTACHMENT_PATH = "attachment_path";
        String MAX_EMAIL_HTML_BODY_TRUNCATION_SIZE = "max_email_html_body_truncation_size";
        String MAX_EMAIL_BODY_TRUNCATION_SIZE = "max_email_body_truncation_size";
        String MAX_EMAIL_AGE_FILTER = "max_email_age_filter";
        String MAX_CALENDAR_AGE_FILTER = "max_calendar_age_filter";
        String MAX_ATTACHMENT_SIZE = "max_attachment_size";
        /**
         * PROTOCOL_VERSION and SERVER_ACTIVESYNC_VERSION are two separate columns with different
         * stored names.
         */
        String PROTOCOL_VERSION = "protocol_version";
        String SERVER_ACTIVESYNC_VERSION = "server_as_version";
        String USE_CLIENT_CERTIFICATE = "use_client_cert";
        String USE_SDCARD = "use_sdcard";
        String ALLOW_HTML_EMAIL = "allow_html_email";
        String SYNC_MODE = "sync_method";
        String PING_INTERVAL_IN_SECONDS = "ping_interval";
        String POLLING_INTERVAL_IN_SECONDS = "polling_interval"; 
        String REQUIRE_MANUAL_SYNC_WHEN_ROAMING = "require_manual_sync_when_roaming";
        String ALWAYS_GET_EMAIL_WITH_HTML = "always_get_email_with_html";
        /**
         * fetchInfo and getDefaultRowId select only rows where this column is 1, so this flag
         * decides which account counts as the default.
         */
        String ACTIVATED = "activated";
        String USER_DEVICE_TYPE = "user_device_type";
        
        String USE_DATA_ROAMING = "enable_profile_in_roaming";
        String SYNC_PROFILE_ID = "sync_profile_id";

        //provision
        String PROVISION_LOCK = "provision_lock";
        String SERVER_USE_PROVISION = "server_use_provision";
        /**
         * The stored column name is spelled "server_use_setings"; queries must use that exact
         * string.
         */
        String SERVER_USE_SETTINGS = "server_use_setings";
        String POLICY_KEY = "policy_key";
        String TEMP_POLICY_KEY = "temp_policy_key";
                
        //security policy
        String POLICY_ENCRYPTION_DEVICE = "policy_encryption_device";
        String POLICY_ENCRYPTION_STORAGE = "policy_encryption_storage";
        String POLICY_LOCK_TIME = "policy_lock_time";
        String POLICY_PASS_TYPE = "password_type";
        String POLICY_PASS_FAIL = "policy_pass_max_failedAttempts";
        String POLICY_PASS_MINLENGTH = "policy_pass_minlength";
        String POLICY_PASS_HISTORY = "policy_password_history";
        String POLICY_PASS_RECOVERY = "policy_password_recovery";
        String POLICY_PASS_EXPIRE_TIME = "policy_pass_expire_time";
        String POLICY_PASS_COMPLEX_CHAR = "password_complex_char";   

    }

    /**
     * Column names for sync profiles; each SyncDays row refers to a profile through
     * SYNC_PROFILE_ID.
     */
    public interface SyncProfileColumns {
    	static final String DISPLAY_NAME = "display_name";
    	static final String DESCRIPTION = "description";
    }
    
    public interface SyncDaysColumns {
    	static final String SYNC_PROFILE_ID = "sync_profile_id";
    	/**
    	 * Weekday numbers run from 1 for Sunday to 7 for Saturday, matching the
    	 * SyncDays.SUNDAY..SATURDAY constants.
    	 */
    	static final String WEEKDAY_INDEX = "weekday_index"; //sunday 1 - Saturday 7
    }

    /**
     * Columns for one time window within a sync day: the owning day id, the sync method, and a
     * begin value and an end value that getSyncMethod and getIntervalToBegin compare with the
     * current time.
     */
    public interface SyncTimesColumns {
    	static final String SYNC_DAY_ID = "sync_day_id";
    	static final String SYNC_METHOD = "sync_method";
    	static final String BEGIN = "begin";
    	static final String END = "end";
    }
    
    /**
     * Rows that join a profile and weekday with a time window, so a single query can filter on day
     * id and time range together.
     */
    public interface SyncViewColumns {
    	static final String SYNC_PROFILE_ID = "sync_profile_id";
    	static final String WEEKDAY_INDEX = "weekday_index";
    	static final String SYNC_DAY_ID = "sync_day_id";
    	static final String SYNC_METHOD = "sync_method";
    	static final String BEGIN = "begin";
    	static final String END = "end";
    }
    
    /**
     * Columns for an event log row: a one-letter severity (I, W or E), a tag, the message text and
     * a millisecond timestamp.
     */
    public interface EventlogColumns {
    	static final String TYPE = "type";
    	static final String TAG = "tag";
    	static final String MSG = "msg";
    	static final String DATE = "date";
    }
    
    public interface SyncSettingsColumns {
    	/** Settings linked to the accounts this folder belongs to */
		static final String ACCOUNT_ID = "account_id";
		
		/** Current sync status, one of SyncSettings.SYNC_STATUS_xxx */
		static final String SYNC_STATUS = "sync_status";
		
		/**
		 * Age filter for the items of this folder kind
		 * @see SyncSettings#FILTER_NONE
		 */
		static final String FILTER = "filter";
				
		/**
		 * Used alongside FILTER, TRUNCATION and the other per-kind settings;
		 * DEFAULT_WINDOW_SIZE_FOR_MAIL and DEFAULT_WINDOW_SIZE give its defaults.
		 */
		static final String WINDOW_SIZE = "window_size";
		
		/**
		 * One of SyncSettings.FETCH_PARTIALLY or FETCH_ALL_OR_NONE.
		 */
		static final String FETCH_METHOD = "fetch_method";
		
		/**
		 * One of SyncSettings.DELETE_AS_MOVES or DELETE_INSTANTLY.
		 */
		static final String DELETE_METHOD = "delete_method";
		
		/** Truncation level, one of SyncSettings.TRUNCATION_xxx */
		static final String TRUNCATION = "truncation";

		/** Number of bytes matching the truncation level */
		static final String TRUNCATION_SIZE = "truncation_size";
		
		/** Body type the client prefers, one of SyncSettings.BODY_TYPE_xxx */
		static final String BODY_TYPE = "body_type";
		
		/** When MIME data is sent, one of SyncSettings.xxx_MIME_DATA_xxx */
		static final String MIME_SUPPORT = "mime_support";
		
		/** Truncation level when MIME is used as body type, one of SyncSettings.MIME_TRUNCATION_xxx */
		static final String MIME_TRUNCATION = "mime_truncation";
		
		/** Conflict resolving method: 0=Client, 1=Server */
		static final String CONFLICT_RESOLVING_METHOD = "conflict";
		
		/** Folder kind these settings apply to */
		static final String FOLDER_KIND = "folder_kind";
    }
        
    /**
     * Name/value pairs for engine settings, stored as generic key and value columns.
     */
    public interface EngineSettingsColumns {
        static final String NAME = "name";
        static final String VALUE = "value";
    }
    
    /**
     * Columns for a stored previous password together with the time it was set.
     */
    public interface PasswordHistoryColumns {
    	static final String PASSWORD_HISTORY_TIME = "set_time";
		static final String PASSWORD_HISTORY_OLD = "old_password";
    }

    public interface CategoryColumns {
    	static final String CATEGORY_NAME = "category_name";
    	static final String CATEGORY_COLOR = "category_color";
    }
    
    /**
     * Columns that track one remote file or folder entry tied to a mail item, along with its
     * download progress and server metadata.
     */
    public interface UNCManagerColumns {
    	static final String UNC_DISPLAYNAME = "unc_displayname";
    	/**
    	 * The stored column name is spelled "unc_origianl_path"; queries must use that exact
    	 * string.
    	 */
    	static final String UNC_ORIGINAL_PATH = "unc_origianl_path";
		static final String UNC_DOWNLOAD_STATUS = "unc_download_status";
		static final String UNC_LOCAL_PATH = "unc_local_path";
		static final String UNC_MAIL_ITEM_ID = "unc_mail_item_id";
		static final String UNC_CONTENT_TYPE = "unc_content_type";
		static final String UNC_FILE_SIZE = "unc_file_size";
		static final String UNC_IS_FOLDER = "unc_is_folder";
		static final String UNC_DOWNLOAD_FAIL_CODE = "unc_download_fail_code";
		static final String UNC_SERVER_CREATE_TIME = "unc_server_create_time";
		static final String UNC_SERVER_MODIFY_TIME = "unc_server_modify_time";
		static final String UNC_LOCAL_DOWNLOAD_TIME = "unc_local_time";
    }
    
    /**
     * Key names for out-of-office fields; unlike the other column holders this is a class, and it
     * does not implement BaseColumns.
     */
    public static class OofColumns {
    	public static final String STATE = "OofState";
    	public static final String START_TIME = "StartTime";
    	public static final String END_TIME = "EndTime";
    	public static final String INTERNAL_ENABLED = "InternalEnabled";
    	public static final String INTERNAL_BODY_TYPE = "InternalBodyType";    	
    	public static final String INTERNAL_REPLY_MESSAGE = "InternalReplyMessage";
    	public static final String EXTERNAL_KNOWN_ENABLED = "ExternalKnownEnabled";
    	public static final String EXTERNAL_UNKNOWN_ENABLED = "ExternalUnknownEnabled";
    	public static final String EXTERNAL_KNOWN_BODY_TYPE = "ExternalKnownBodyType";
    	public static final String EXTERNAL_UNKNOWN_BODY_TYPE = "ExternalUnKnownBodyType";
    	public static final String EXTERNAL_KNOWN_REPLY_MESSAGE = "ExternalKnownReplyMessage";
    	public static final String EXTERNAL_UNKNOWN_REPLY_MESSAGE = "ExternalUnknownReplyMessage";
    	public static final String EXTERNAL_REPLY_MESSAGE = "ExternalReplyMessage";
    }
    
    /**
     * Default values for the accounts table columns, the table's URI and MIME types, and lookups
     * of the activated account.
     */
    public static class Accounts implements AccountsColumns, BaseColumns {
    	public static final int ASK_READ_REPORT_NO = 0;
		public static final int ASK_READ_REPORT_YES = 1;
		public static final int SAVE_IN_SENT_NO = 0;
        public static final int SAVE_IN_SENT_YES = 1;
        public static final int DEFAULT_USE_CLIENT_CERITIFICATE = 0;
        public static final int DEFAULT_USE_SDCARD = 0;
        public static final int DEFAULT_USE_SSL = 1;
        public static final int DEFAULT_USE_DATA_ROAMING = 0;
        public static final int DEFAULT_ALLOW_HTML_EMAIL = 1;
        /**
         * 512000 bytes, which is 500 * 1024.
         */
        public static final int DEFAULT_MAX_EMAIL_HTML_BODY_TRUNCATION_SIZE = 512000;
        public static final int DEFAULT_PREV_MAX_EMAIL_HTML_BODY_TRUNCATION_SIZE = 512000;
        /**
         * -1 is the default for this truncation size, while the matching PREV default just below
         * is 512000.
         */
        public static final int DEFAULT_MAX_EMAIL_BODY_TRUNCATION_SIZE = -1;
        public static final int DEFAULT_PREV_MAX_EMAIL_BODY_TRUNCATION_SIZE = 512000;
        public static final int DEFAULT_MAX_EMAIL_AGE_FILTER = 0;
        public static final int DEFAULT_PREV_MAX_EMAIL_AGE_FILTER = 5;
        public static final int DEFAULT_MAX_CALENDAR_AGE_FILTER = 0;
        /**
         * 5242880 bytes is 5 * 1024 * 1024.
         */
        public static final int DEFAULT_MAX_ATTACHMENT_SIZE = 5242880; //5M
        public static final int DEFAULT_LED_NEW_MAIL = 0;
        public static final String DEFAULT_RINGTONE_URI = "content://settings/system/notification_sound";
        public static final int DEFAULT_VIBRATE_NEW_MAIL = 1;
        public static final int MANUAL_SYNC_MODE = 0;
        public static final int PROFILED_SYNC_MODE = 1;
        /**
         * New accounts default to profile-driven sync rather than manual sync.
         */
        public static final int DEFAULT_SYNC_MODE = PROFILED_SYNC_MODE;
        /**
         * 10 * 60 = 600 seconds; the polling default just below is 30 * 60 = 1800 seconds.
         */
        public static final int DEFAULT_PING_INTERVAL_IN_SECONDS = 10 * 60;
        public static final int DEFAULT_POLLING_INTERVAL_IN_SECONDS = 30 * 60;
        public static final int DEFAULT_REQUIRE_MANUAL_SYNC_WHEN_ROAMING = 0;
        public static final int DEFAULT_NOTIFY_NEW_MAIL = 1;
        public static final int DEFAULT_SAVE_IN_SENT = 1;
        public static final int DEFAULT_ALWAYS_GET_EMAIL_WITH_HTML = 0;
        public static final int DEFAULT_ASK_READ_REPORT = 0;
        public static final int DEFAULT_ATTACHMENTS_ENABLED = 1;
        public final static int DEFAULT_POLICY_ENCRYPTION_N0_USE = 0;
        public final static int DEFAULT_POLICY_ENCRYPTION_USE = 1;
        /**
         * 5 * 60 = 300, in line with the seconds used by the interval defaults above.
         */
        public final static int DEFAULT_POLICY_LOCK_TIME = 5*60;
        public final static int DEFAULT_POLICY_TYPE_NONE = 0;
        public final static int DEFAULT_POLICY_TYPE_SIMPLE = 1;
        public final static int DEFAULT_POLICY_TYPE_ALPHA = 2;
        public final static int DEFAULT_POLICY_MIN_LENGTH = 4;
        public final static int DEFAULT_POLICY_MAX_FAIL_ATTEMPTS = 10;
        public final static int DEFAULT_POLICY_MIN_COMPLEX_CHARACTER = 0;
        public final static int DEFAULT_POLICY_PASS_RECOVERY_NO_USE = 0;
        public final static int DEFAULT_POLICY_PASS_RECOVERY_USE = 1;
        public final static int DEFAULT_POLICY_PASS_EXPIRE_TIME = 0;
    	
        public static final String PATH = "accounts";
        public static final String ACCOUNT_SUB_TEXT = "setting_text";
        public static final String ACCOUNT_STATUS_DONE = "setup_completed";
        public static final String RENTEBEX_DEFAULT_RINGTONE_PATH = "notification_sound";
        public static final String RENTEBEX_DEFAULT_RINGTONE_URI = "content://settings/system/" + RENTEBEX_DEFAULT_RINGTONE_PATH;
        
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

        /**
         * Follow the Android cursor MIME convention: a dir type for a set of rows and an item type
         * for a single row; the other tables repeat this pattern with their own PATH.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "."+ PATH;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "."+ PATH;
    	
        /**
         * True exactly when getDefaultRowId finds an activated account, that is, when it does not
         * return -1.
         */
        public static boolean exists(ContentResolver resolver) {
           	return (-1 != getDefaultRowId(resolver));
        }
        
        /**
         * Returns the _ID of the first activated account row in provider order, or -1 when the
         * cursor is null, has no rows, or the query throws IllegalStateException.
         */
        public static long getDefaultRowId(ContentResolver resolver) {
        	try {
    			Cursor c = resolver.query(CONTENT_URI, 
    					new String[] { _ID }, 
    					"activated=1", null, null);
    			if (c != null) {
        			try {
        				// When more than one account is activated, only the first row returned
        				// counts.
        				if (c.moveToFirst()) return c.getLong(0);
        			} finally {
        				// The finally block closes the cursor on both the found and the not-found
        				// paths.
        				c.close();
        			}
        		}
			} catch (IllegalStateException e) {
			}
			return -1;
        	
        }
        
        //fetch from Email settings
    	public static ContentValues fetchInfo(
    			ContentResolver resolver,
    			String[] projection) {
    		// Stays null when no account is activated, so callers must check for null before
    		// reading values.
    		ContentValues values = null;
    		Cursor c = resolver.query(
    				Accounts.CONTENT_URI,
    				projection,
    				"activated=1", // 0=>deactivated, 1=activated
                    null, null);
    		if (c != null) {
    			try {
    				if (c.moveToFirst()) {
    					values = new ContentValues();
    					
    					// Every column is read with getString and stored as a string. For example,
    					// a projection of {use_ssl} on a row holding 1 yields "1", and
    					// ContentValues.getAsInteger can still parse that.
    					for (String name: projection) {
    						// getColumnIndex returns -1 for a name missing from the cursor, so
    						// each projection entry must be a real column of the table.
    						values.put(name, c.getString(c.getColumnIndex(name)));
    					}
    				}
    			} finally {
    				c.close();
    			}
    		}
    		return values;
    	}        
    }

    /**
     * Writes severity-tagged rows to the event log table and formats the whole log as text for
     * diagnostics.
     */
    public static final class Eventlog implements EventlogColumns, BaseColumns {
    	
    	public static final String INFO = "I";
    	public static final String WARNING = "W";
    	public static final String ERROR = "E";
    	
    	/**
    	 * Cap on the number of log entries.
    	 */
    	public static final int MAX_LOG_SIZE = 1000;
    	
    	public static final String PATH = "eventlog";

  	    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

        public static final String DEFAULT_SORT_ORDER = DATE + " DESC";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "."+ PATH;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "."+ PATH;

        /**
         * Inserts an error row stamped with the current time. A null tag or message becomes the
         * literal "(empty)", so the stored columns never hold null.
         */
        public static void e(ContentResolver cr, String tag, String msg) {
        	ContentValues values = new ContentValues();
        	values.put(EventlogColumns.TYPE, ERROR);
        	values.put(EventlogColumns.TAG, tag == null ? "(empty)" : tag);
        	values.put(EventlogColumns.MSG, msg == null ? "(empty)" : msg);
        	values.put(EventlogColumns.DATE, System.currentTimeMillis());
        	
        	// Disk I/O and disk-full errors are printed and swallowed, so a failed log write does
        	// not interrupt the caller; other exceptions from insert still propagate.
        	try {
        		cr.insert(CONTENT_URI, values);
        	} catch (SQLiteDiskIOException e) {
				e.printStackTrace();
			} catch (SQLiteFullException e) {
				e.printStackTrace();
			}
		}

        /**
         * Same as e but stores the WARNING type "W".
         */
        public static void w(ContentResolver cr, String tag, String msg) {
        	ContentValues values = new ContentValues();
        	values.put(EventlogColumns.TYPE, WARNING);
        	values.put(EventlogColumns.TAG, tag == null ? "(empty)" : tag);
        	values.put(EventlogColumns.MSG, msg == null ? "(empty)" : msg);
        	values.put(EventlogColumns.DATE, System.currentTimeMillis());
		    try {
        		cr.insert(CONTENT_URI, values);
        	} catch (SQLiteDiskIOException e) {
				e.printStackTrace();
			} catch (SQLiteFullException e) {
				e.printStackTrace();
			}
		}
        
        /**
         * Same as e but stores the INFO type "I".
         */
        public static void i(ContentResolver cr, String tag, String msg) {
        	ContentValues values = new ContentValues();
        	values.put(EventlogColumns.TYPE, INFO);
        	values.put(EventlogColumns.TAG, tag == null ? "(empty)" : tag);
        	values.put(EventlogColumns.MSG, msg == null ? "(empty)" : msg);
        	values.put(EventlogColumns.DATE, System.currentTimeMillis());
		    try {
        		cr.insert(CONTENT_URI, values);
        	} catch (SQLiteDiskIOException e) {
				e.printStackTrace();
			} catch (SQLiteFullException e) {
				e.printStackTrace();
			}
        }

		/**
		 * These overloads take a Context for convenience and pass its ContentResolver to the
		 * matching resolver-based method.
		 */
		public static void e(Context context, String tag, String msg) {
			e(context.getContentResolver(), tag, msg);
		}
		
		public static void w(Context context, String tag, String msg) {
			w(context.getContentResolver(), tag, msg);			
		}

		public static void i(Context context, String tag, String msg) {
			i(context.getContentResolver(), tag, msg);
		}
		
		/**
		 * Appends a header line and then one line per log row, newest first because of the DATE
		 * DESC sort order. Each line has the form date|type|tag|msg; for example, an error logged
		 * on 3 May at 14:05:09.120 appears as 05-03 14:05:09.120|E|tag|msg.
		 */
		public static void dump(Context context, StringBuffer sb) {
			final ContentResolver cr = context.getContentResolver(); 
			Cursor c = cr.query(CONTENT_URI, null, null,
  					null, DEFAULT_SORT_ORDER);
			
			sb.append("--- Rentebex Mail Event log ---\n");
			// Locale.US keeps the digits and separators fixed whatever the device locale is.
			SimpleDateFormat df = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
			if (c != null) {
				try {
					// A null or empty cursor appends nothing after the header.
					if (c.moveToFirst()) do {
						sb.append(df.format(new Date(c.getLong(c.getColumnIndex(DATE)))));
						sb.append('|');
						sb.append(c.getString(c.getColumnIndex(TYPE)));
						sb.append('|');
						sb.append(c.getString(c.getColumnIndex(TAG)));
						sb.append('|');
						sb.append(c.getString(c.getColumnIndex(MSG)));
						sb.append('\n');
					} while (c.moveToNext());
				} finally {
					c.close();
				}
			}
			
		}
		
		/**
		 * Appends the default account's email address and protocol version to the buffer. If no
		 * default account exists, nothing is appended, and the exceptions caught at the end are
		 * printed instead of being thrown.
		 */
		public static void appendAccountInfo(Context context, StringBuffer sb) {
			try {
				final com.rentebex.sonyericsson.mail.engine.Account account = com.rentebex.sonyericsson.mail.engine.Account.getDefault(context);
				if (account != null) {
					final EASVersion serverProtocolVersion = account.getProtocolVersion();
	                String serverAddress =  account.getString(AccountsColumns.EMAIL_ADDRESS);
	                // A missing or empty address is written as "unknown".
	                if (TextUtils.isEmpty(serverAddress)) serverAddress = "unknown";
	                try {
	                	sb.append("Server Address : " + serverAddress + "\n");
	                } catch (NullPointerException e) {
	                	sb.append("Server Address exception");
	                }
	                try {
	                	// A null protocol version is written as 0.0, so this line is always
	                	// appended when an account exists.
	                	sb.append("ProtocolVersion : " + (serverProtocolVersion != null ? serverProtocolVersion.doubleValue() : 0.0) + "\n");
	                } catch (NullPointerException e) {
	                	sb.append("Server Address exception");
	                }
				}
			} catch (com.rentebex.sonyericsson.mail.engine.Account.AccountNotReadyException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
    }
    
    
    /**
     * URI and MIME types for the category table; its columns are a name and a color.
     */
    public static final class CategoryInfo implements CategoryColumns, BaseColumns {
    	public static final String PATH = "category_info";
    	
    	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "."+ PATH;
    	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "."+ PATH;
    }
    
    /**
     * Stores previous passwords with their set times, as used by the password-history policy.
     */
    public static final class PasswordHistory implements PasswordHistoryColumns, BaseColumns {
    	public static final int DEFAULT_POLICY_PASS_HISTORY = 0;
    	/**
    	 * Cap on the number of stored password history entries.
    	 */
    	public static final int MAX_LOG_SIZE = 50;
    	public static final String PATH = "password_history";
    	
    	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "."+ PATH;
    	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "."+ PATH;
    	
    	/*
    	 * remove all password history entries
    	 * */
    	public static void removePasswordHistory(Context context) {
    		// A null selection deletes every row in the table for every account.
    		final ContentResolver cr = context.getContentResolver();
			if (cr != null) {
				cr.delete(PasswordHistory.CONTENT_URI, null, null);
			}
    	}
    }

    /**
     * Per-folder-kind sync options for an account: status, age filter, truncation, body type and
     * the platform auto-sync link.
     */
    public static final class SyncSettings implements SyncSettingsColumns, BaseColumns {
    	/**
    	 * Age filter codes run from 0 for no filter up to 7 for six months back; 8 is
    	 * FILTER_INCOMPLETE.
    	 */
    	public static final int FILTER_NONE = 0;
    	public static final int FILTER_1_DAY_BACK = 1;
    	public static final int FILTER_3_DAY_BACK = 2;
    	public static final int FILTER_1_WEEK_BACK = 3;
    	public static final int FILTER_2_WEEK_BACK = 4;
    	public static final int FILTER_1_MONTH_BACK = 5;
    	public static final int FILTER_3_MONTH_BACK = 6;
    	public static final int FILTER_6_MONTH_BACK = 7;
    	public static final int FILTER_INCOMPLETE = 8;
    	
    	public static final int FETCH_PARTIALLY = 0;
    	public static final int FETCH_ALL_OR_NONE = 1;
    	
    	public static final int DELETE_AS_MOVES = 0;
    	public static final int DELETE_INSTANTLY = 1;
    	
    	/**
    	 * Truncation level codes; setTruncation turns each code into the byte count in the
    	 * trailing comment, which is stored in TRUNCATION_SIZE.
    	 */
    	public static final int TRUNCATION_ALL = 0;
    	public static final int TRUNCATION_OVER_512 = 1; //512
    	public static final int TRUNCATION_OVER_1024 = 2; //1024=1k
    	public static final int TRUNCATION_OVER_2048 = 3; //2*1024=2k
    	public static final int TRUNCATION_OVER_5120 = 4; //5*1024=5k
    	public static final int TRUNCATION_OVER_10240 = 5; //10*1024=10k
    	public static final int TRUNCATION_OVER_20480 = 6; //20*1024=20k
    	public static final int TRUNCATION_OVER_51200 = 7; //50*1024=50k
    	public static final int TRUNCATION_OVER_102400 = 8; //100*1024=100k
    	public static final int TRUNCATION_NONE = 9;
    	/**
    	 * 10240 bytes matches DEFAULT_TRUNCATION, which is TRUNCATION_OVER_10240.
    	 */
    	public static final int DEFAULT_TRUNCATION_SIZE = 10240;
    	
    	public static final int BODY_TYPE_PLAIN_TEXT = 1;
    	public static final int BODY_TYPE_HTML = 2;
    	public static final int BODY_TYPE_RTF = 3;
    	public static final int BODY_TYPE_MIME = 4;
    	public static final int BODY_TYPE_NATIVE = 9;
    	
    	public static final int MIME_TRUNCATION_ALL = 0;
    	public static final int MIME_TRUNCATION_OVER_4096 = 1;
    	public static final int MIME_TRUNCATION_OVER_5120 = 2;
    	public static final int MIME_TRUNCATION_OVER_7168 = 3;
    	public static final int MIME_TRUNCATION_OVER_10240 = 4;
    	public static final int MIME_TRUNCATION_OVER_20480 = 5;
    	public static final int MIME_TRUNCATION_OVER_51200 = 6;
    	public static final int MIME_TRUNCATION_OVER_102400 = 7;
    	public static final int MIME_TRUNCATION_NONE = 8;
    	
    	public static final int NEVER_SEND_MIME_DATA = 0;
    	public static final int SEND_MIME_DATA_FOR_SMIME_MEASSAGES_ONLY = 1;
    	public static final int SEND_MIME_DATA_FOR_ALL_MESSAGES = 2;
    	
    	public static final int RESOLVED_BY_CLIENT = 0;
    	public static final int RESOLVED_BY_SERVER = 1;
    	
    	public static final int SYNC_STATUS_DISABLED = 0;
    	public static final int SYNC_STATUS_ENABLED = 1;
    	/**
    	 * A failed status is neither enabled nor disabled, so isSyncEnabled returns false for it
    	 * and only isSyncFailed returns true.
    	 */
    	public static final int SYNC_STATUS_FAILED = -1;
    	
    	/**
    	 * Mail uses a 3-day filter (code 2) and calendar a 2-week filter (code 4); every other
    	 * kind uses DEFAULT_FILTER, which is no filter.
    	 */
    	public static final int DEFAULT_FILTER_FOR_MAIL = FILTER_3_DAY_BACK;
    	public static final int DEFAULT_FILTER_FOR_CALENDAR = FILTER_2_WEEK_BACK;
    	public static final int DEFAULT_FILTER = FILTER_NONE;
    	public static final int DEFAULT_WINDOW_SIZE_FOR_MAIL = 20;
    	public static final int DEFAULT_WINDOW_SIZE = 50;
    	public static final int DEFAULT_FETCH_METHOD = FETCH_PARTIALLY;
    	public static final int DEFAULT_DELETE_METHOD = DELETE_AS_MOVES;
    	public static final int DEFAULT_TRUNCATION = TRUNCATION_OVER_10240;
    	/**
    	 * Mail asks for the native body type (9), while other kinds default to plain text (1).
    	 */
    	public static final int DEFAULT_BODY_TYPE_FOR_MAIL = BODY_TYPE_NATIVE;
    	public static final int DEFAULT_BODY_TYPE = BODY_TYPE_PLAIN_TEXT;    	
    	public static final int DEFAULT_MIME_TRUNCATION = MIME_TRUNCATION_ALL;
    	public static final int DEFAULT_MIME_SUPPORT = NEVER_SEND_MIME_DATA;
    	public static final int DEFAULT_CONFLICT_RESOLVING_METHOD = RESOLVED_BY_CLIENT;
    	public static final int DEFAULT_SYNC_STATUS_FOR_MAIL = SYNC_STATUS_ENABLED;
    	public static final int DEFAULT_SYNC_STATUS = SYNC_STATUS_DISABLED;
    	
    	public static final String PATH = "folder_kinds";
    	
    	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);

        public static final String DEFAULT_SORT_ORDER = _ID + " ASC";

        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "."+ PATH;
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "."+ PATH;
    	
    	//fetch from Email settings
    	public static ContentValues fetchInfo(
    			ContentResolver resolver,
    			String[] projection, int folderKind) {
    		// Looks up the settings row for the default account. When no account is activated,
    		// accountId is -1 and the query matches only a row whose account_id is -1.
    		return fetchInfo(resolver, projection, Accounts.getDefaultRowId(resolver), folderKind);
    	}

    	/**
    	 * Reads the projection columns from the single row for this folder kind and account, each
    	 * as a string, and returns null when no row matches.
    	 */
    	public static ContentValues fetchInfo(
    			ContentResolver resolver,
    			String[] projection, 
    			long accountId, int folderKind) {
    		ContentValues values = null;
    		Cursor c = resolver.query(
    				CONTENT_URI,
    				projection,
    				EasSettings.SyncSettings.FOLDER_KIND + '=' + folderKind + " AND " +
    				EasSettings.SyncSettings.ACCOUNT_ID + '=' + accountId,
                    null, null);
    		if (c != null) {
    			try {
    				if (c.moveToFirst()) {
    					values = new ContentValues();
    					
    					for (String name: projection) {
    						values.put(name, c.getString(c.getColumnIndex(name)));
    					}
    				}
    			} finally {
    				c.close();
    			}
    		}
    		return values;    			
    	}    	
    	
    	/**
    	 * Turns platform automatic sync on or off for the first account of the mail account type.
    	 * Folder kind 2 maps to this provider's authority, 3 to the contacts authority, 4 to the
    	 * calendar authority and 5 to the tasks authority; any other kind, or having no such
    	 * account, changes nothing.
    	 */
    	public static void setSyncEnablePlatform(final Context context, final int folderKind, final boolean enabled) {
    		// toggle automatic platform sync for the authority matching the folder kind
			Account[] accounts = AccountManager.get(context).getAccountsByType("com.rentebex.sonyericsson.mail");
			if (accounts != null && accounts.length > 0) {
				Account account = accounts[0];
				switch (folderKind) {
				case 2:
					ContentResolver.setSyncAutomatically(account, AUTHORITY, enabled);
					break;
				case 3:
					ContentResolver.setSyncAutomatically(account, android.provider.ContactsContract.AUTHORITY, enabled);
					break;
				case 4:
					ContentResolver.setSyncAutomatically(account, "com.android.calendar", enabled);
					break;
				case 5:
					ContentResolver.setSyncAutomatically(account, "com.rentebex.sonyericsson.mail.providers.eas_tasks", enabled);
					break;
				}
			}
    	}    	
    	
    	/**
    	 * Writes the status code into the settings row for the folder kind and account. It throws
    	 * IllegalStateException when the update changes zero rows, so a missing row is reported to
    	 * the caller.
    	 */
    	private static void setSyncEnabled(ContentResolver resolver, long accountId, int folderKind, int status) throws IllegalStateException {
    		ContentValues values = new ContentValues();
    		values.put(EasSettings.SyncSettings.SYNC_STATUS, status);
    		if (
    				resolver.update(
    						CONTENT_URI,    		
    						values, 
    						EasSettings.SyncSettings.FOLDER_KIND + '=' + folderKind + " AND " +
    						EasSettings.SyncSettings.ACCOUNT_ID + '=' + accountId,
    						null
    				) <= 0 )
    			throw new IllegalStateException("failed to setSyncEnabled - accountId:" + accountId + ", folderKind:" + folderKind);    		
    	}
    	
    	/**
    	 * Maps true to SYNC_STATUS_ENABLED (1) and false to SYNC_STATUS_DISABLED (0) for the
    	 * default account. If the row is missing, the IllegalStateException from the private
    	 * overload reaches the caller.
    	 */
    	public static void setSyncEnabled(ContentResolver resolver, int folderKind, boolean enabled) throws IllegalStateException {
    		setSyncEnabled(
    				resolver, 
    				Accounts.getDefaultRowId(resolver),
    				folderKind, 
    				enabled ? SYNC_STATUS_ENABLED : SYNC_STATUS_DISABLED
    		);
    		
    	}
    	
    	/**
    	 * Turns off platform auto-sync first and then stores SYNC_STATUS_FAILED (-1). If the
    	 * status update throws, auto-sync has already been turned off.
    	 */
    	public static void setSyncFailed(final Context context, final ContentResolver resolver, final int folderKind) throws IllegalStateException {
    		setSyncEnablePlatform(context, folderKind, false);
    		setSyncEnabled(
    				resolver, 
    				Accounts.getDefaultRowId(resolver),
    				folderKind, 
    				SYNC_STATUS_FAILED
    		);    		
    	}
    	
    	/**
    	 * True only when the row's status equals 1. A missing row, a disabled status or a failed
    	 * status all return false.
    	 */
    	public static boolean isSyncEnabled(ContentResolver resolver, int folderKind) {
    		Cursor c = resolver.query(
    				CONTENT_URI,    		
    				new String[] {EasSettings.SyncSettings.SYNC_STATUS}, 
    				EasSettings.SyncSettings.FOLDER_KIND + '=' + folderKind + " AND " +
    				EasSettings.SyncSettings.ACCOUNT_ID + '=' + Accounts.getDefaultRowId(resolver),
                    null, null);
    		if (c != null) {
    			try {
    				if (c.moveToFirst()) {
    					return c.getInt(0) == SYNC_STATUS_ENABLED;
    				}
    			} finally {
    				c.close();
    			}
    		}
    		return false;    		
    	}

    	/**
    	 * True only when the row's status equals -1. A missing row returns false.
    	 */
    	public static boolean isSyncFailed(ContentResolver resolver, int folderKind) {
    		Cursor c = resolver.query(
    				CONTENT_URI,    		
    				new String[] {EasSettings.SyncSettings.SYNC_STATUS}, 
    				EasSettings.SyncSettings.FOLDER_KIND + '=' + folderKind + " AND " +
    				EasSettings.SyncSettings.ACCOUNT_ID + '=' + Accounts.getDefaultRowId(resolver),
                    null, null);
    		if (c != null) {
    			try {
    				if (c.moveToFirst()) {
    					return c.getInt(0) == SYNC_STATUS_FAILED;
    				}
    			} finally {
    				c.close();
    			}
    		}
    		return false;    		
    	}

    	/**
    	 * Reads FILTER for the default account's row. fetchInfo returns null when no row matches,
    	 * so this lookup needs an existing settings row.
    	 */
    	public static int getFilter(final Context context, final int folderKind) {
    		return fetchInfo(context.getContentResolver(), new String[] {FILTER}, folderKind).getAsInteger(FILTER);
    	}
    	
    	
    	/**
    	 * Stores the new filter and then sets filter_dirty=1 on the rows of the folders URI for
    	 * this kind. The early return for a null URI happens before any write, so the filter never
    	 * changes without the dirty mark being set too.
    	 */
    	public static void setFilter(final Context context, final int folderKind, final int filter) {
    		final Uri u = EasUtils.getFoldersUri(folderKind);
    		if (u == null) {
    			Log.w(TAG, "setFilter failed - foldersUri not exists:" + folderKind);
    			return;
    		}
    		ContentValues cv = new ContentValues();
    		cv.put(FILTER, filter);
    		final ContentResolver cr = context.getContentResolver();    		
			cr.update(
					CONTENT_URI, cv,
					SyncSettings.FOLDER_KIND + "=" + folderKind + " AND " +
					SyncSettings.ACCOUNT_ID + "=" + Accounts.getDefaultRowId(cr) 
					, null);
			
    		// Clearing the values lets the same object carry only filter_dirty, so the folder
    		// update does not also write FILTER.
    		cv.clear();
    		cv.put("filter_dirty", 1);
    		cr.update(u, cv, FOLDER_KIND + "=" + folderKind, null);
    	}    	
    	
    	// body part truncation
    	
    	public static int getTruncation(final Context context, final int folderKind) {
        	final ContentResolver cr = context.getContentResolver();    		
			ContentValues cv = fetchInfo(cr, 
					new String[] {TRUNCATION, TRUNCATION_SIZE}, 
					folderKind);
			return cv != null ? cv.getAsInteger(TRUNCATION) : -1;
    	}    	
    	
    	// body part truncation
    	public static void setTruncation(final Context context, final int folderKind, final int truncation) {
    		final Uri u = EasUtils.getFoldersUri(folderKind);
    		if (u == null) {
    			Log.w(TAG, "setTruncation failed - foldersUri not exists:" + folderKind);
    			return;
    		}
    		ContentValues cv = new ContentValues();
    		cv.put(TRUNCATION, truncation);
    		switch (truncation) {
    		case TRUNCATION_ALL: cv.put(TRUNCATION_SIZE, 0); break;
    		case TRUNCATION_OVER_512: cv.put(TRUNCATION_SIZE, 512); break;
    		case TRUNCATION_OVER_1024: cv.put(TRUNCATION_SIZE, 1024); break;
    		case TRUNCATION_OVER_2048: cv.put(TRUNCATION_SIZE, 2048); break;
    		case TRUNCATION_OVER_5120: cv.put(TRUNCATION_SIZE, 5120); break;
    		case TRUNCATION_OVER_10240: cv.put(TRUNCATION_SIZE, 10240); break;
    		case TRUNCATION_OVER_20480: cv.put(TRUNCATION_SIZE, 20480); break;
    		case TRUNCATION_OVER_51200: cv.put(TRUNCATION_SIZE, 51200); break;
    		case TRUNCATION_OVER_102400: cv.put(TRUNCATION_SIZE, 102400); break;
    		// TRUNCATION_NONE (9) and any unknown code store -1. For example, TRUNCATION_OVER_5120
    		// (4) stores 5120, and TRUNCATION_ALL (0) stores 0.
    		default: cv.put(TRUNCATION_SIZE, -1);
    		}
    		final ContentResolver cr = context.getContentResolver();    		
    		// Any exception from the update is swallowed, so callers get no signal when the write
    		// fails.
    		try {
    			cr.update(CONTENT_URI, cv,	
    					SyncSettings.FOLDER_KIND + "=" + folderKind + " AND " +
    					SyncSettings.ACCOUNT_ID + "=" + Accounts.getDefaultRowId(cr) 
    					, null);			
    		} catch (Exception e) {
    		}
    	}    	
    }
    
    /**
     * URI, MIME types and fixed ids of the built-in sync profiles; the default profile id 1 is the
     * same as SYNC_PROFILE_MANUAL.
     */
    public static class SyncProfiles implements SyncProfileColumns, BaseColumns {
    	 public static final String PATH = "sync_profiles";
 	     public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
         public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
         public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "."+ PATH;
         public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "."+ PATH;
         public static final int DEFAULT_SYNC_PROFILE = 1;
         public static final int SYNC_PROFILE_MANUAL = 1;
         public static final int SYNC_PROFILE_PUSH_ALWAYS = 2;
         public static final int SYNC_PROFILE_POLLING_ALWAYS = 3;
         public static final int SYNC_PROFILE_9_5_PUSH_OTHERWISE_POLLING = 4;
    }

    /**
     * One row per weekday of a profile; the weekday constants use 1 for Sunday through 7 for
     * Saturday.
     */
    public static final class SyncDays implements SyncDaysColumns, BaseColumns {
    	 public static final String PATH = "sync_days";
 	     public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
  	     public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
         public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "."+ PATH;
         public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "."+ PATH;
         public static final int SUNDAY = 1;
         public static final int MONDAY = 2;
         public static final int TUESDAY = 3;
         public static final int WEDNESDAY = 4;
         public static final int THURSDAY = 5;
         public static final int FRIDAY = 6;
         public static final int SATURDAY = 7;

         /**
          * Returns the _ID of the day row for the profile and weekday. When several rows match,
          * moveToLast takes the last one in provider order. It throws IllegalStateException when
          * no row exists, so callers must handle a missing day.
          */
         public static int getSyncDayId(ContentResolver resolver, int profileId, int day) {
 			Cursor c = resolver.query(
 					CONTENT_URI,
 					new String[] {BaseColumns._ID},
 					SYNC_PROFILE_ID + "=" + profileId + " AND " +
 					WEEKDAY_INDEX + "=" + day,
 					null, null);
 			if (c != null) {
 				try {
 					if (c.moveToLast()) return c.getInt(0);
 				} finally {
 					c.close();
 				}
 			}
 			throw new IllegalStateException("SyncDay not found: " + profileId + ", " + day );
         }
    }

    /**
     * Time windows within a sync day, each with a sync method of manual (0), direct push (1) or
     * polling (2).
     */
    public static final class SyncTimes implements SyncTimesColumns, BaseColumns { 
   	 	 public static final int SYNC_BY_MANUAL = 0;
   	 	 public static final int SYNC_BY_DIRECT_PUSH = 1;
   	 	 public static final int SYNC_BY_POLLING = 2;

         public static final int DEFAULT_SYNC_METHOD = SYNC_BY_DIRECT_PUSH;
    	 public static final String PATH = "sync_times";
 	     public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
  	     public static final String DEFAULT_SORT_ORDER = _ID + " ASC";
         public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "."+ PATH;
         public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "."+ PATH;

        /**
         * Finds a window that contains curTime, with begin <= curTime < end, and returns its
         * method. For example, a window from 540 to 1020 matches curTime 600 but not 1020. With no
         * match, or a null cursor, it returns SYNC_BY_MANUAL.
         */
        public static int getSyncMethod(ContentResolver resolver, int syncDayId, int curTime) {
 	   		Cursor c = resolver.query(
				CONTENT_URI,
				new String[] {SyncTimes.SYNC_METHOD},
				SYNC_DAY_ID + "=" + syncDayId + " AND " + SyncTimes.BEGIN + "<=" + curTime + " AND " + SyncTimes.END + ">" + curTime,
				null, null);
		   	   if (c != null) {
				 try {
					 if (c.moveToLast()) return c.getInt(0);
				} finally {
					c.close();
				  }
			   }
	        return SyncTimes.SYNC_BY_MANUAL; //0
        }
        
        /**
         * Returns how far curTime is from the next window start on this day, in the same units as
         * begin. For example, with begins at 540 and 1020 and curTime 600, the ascending sort
         * picks 1020 and the result is 420. It returns -1 when no later window exists.
         */
        public static int getIntervalToBegin(ContentResolver resolver, int syncDayId, int curTime) {
    		Cursor c = resolver.query(
    				CONTENT_URI,
					new String[] {BEGIN},
					SYNC_DAY_ID + "=" + syncDayId + " AND " + BEGIN + ">" + curTime,
					null, BEGIN + " ASC");
			if (c != null) {
				 try {
					 if (c.moveToFirst()) return c.getInt(0) - curTime; 
				 } finally {
					c.close();
				 }
			}
			return -1;
        }
    }

    /**
     * The same two lookups as SyncTimes, run against the joined view; its constants repeat the
     * SyncTimes method codes.
     */
    public static final class SyncView implements SyncViewColumns, BaseColumns { 
      	 public static final int SYNC_BY_MANUAL = 0;
   	 	 public static final int SYNC_BY_DIRECT_PUSH = 1;
   	 	 public static final int SYNC_BY_POLLING = 2;

         public static final int DEFAULT_SYNC_METHOD = SYNC_BY_DIRECT_PUSH;
    	 public static final String PATH = "sync_view";
 	     public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
  	     public static final String DEFAULT_SORT_ORDER = SYNC_DAY_ID + " ASC";
         public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "."+ PATH;
         public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "."+ PATH;

        /**
         * The filter uses the SyncTimes BEGIN and END names, which are the same "begin" and "end"
         * strings as the view's own columns. Window matching and the manual fallback work as in
         * SyncTimes.getSyncMethod.
         */
        public static int getSyncMethod(ContentResolver resolver, int syncDayId, int curTime) {
 	   		Cursor c = resolver.query(
				CONTENT_URI,
				new String[] {SyncView.SYNC_METHOD},
				SyncView.SYNC_DAY_ID + "=" + syncDayId + " AND " +
				SyncTimes.BEGIN + "<=" + curTime + " AND " + SyncTimes.END + ">" + curTime,
				null, 
				null
			);
		   	   if (c != null) {
				 try {
					 if (c.moveToLast()) return c.getInt(0);
				} finally {
					c.close();
				  }
			   }
	        return SyncView.SYNC_BY_MANUAL; //0
        }
        
        /**
         * Same calculation as SyncTimes.getIntervalToBegin but against the view, returning -1 when
         * no later begin exists.
         */
        public static int getIntervalToBegin(ContentResolver resolver, int syncDayId, int curTime) {
    		Cursor c = resolver.query(
    				CONTENT_URI,
					new String[] {BEGIN},
					SyncView.SYNC_DAY_ID + "=" + syncDayId + " AND " + BEGIN + ">" + curTime,
					null, BEGIN + " ASC");
			if (c != null) {
				 try {
					 if (c.moveToFirst()) return c.getInt(0) - curTime; 
				 } finally {
					c.close();
				 }
			}
			return -1;
        }
    }
    
    /**
     * Tracks remote file and folder entries linked to mail items, from the first request through
     * download completion or failure.
     */
    public static final class UNCManager implements UNCManagerColumns, BaseColumns {
    	public static final String PATH = "unc_manager";
    	
    	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + PATH);
    	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd." + AUTHORITY + "."+ PATH;
    	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd." + AUTHORITY + "."+ PATH;

    	public static final int UNC_TYPE_FILE = 0;
    	public static final int UNC_TYPE_FOLDER = 1;    	
    	public static final int UNC_DOWNLOAD_STATUS_UNKNOWN = 0;
    	public static final int UNC_DOWNLOAD_STATUS_STARTED = 1;
    	public static final int UNC_DOWNLOAD_STATUS_COMPLETE = 2;    	
    	public static final int UNC_DOWNLOAD_STATUS_FAIL = 3;
   
    	/*
    	 * Add a new UNC record with download status "started", return the row id or -1
    	 * */
    	public static long addNewUNC(Context context, long mailItemId, String originalUNCPath, String displayName) {
			// -1 is returned when the resolver is null or the insert returns no URI; otherwise the
			// new row id is parsed from the URI.
			long ret = -1;
			final ContentResolver cr = context.getContentResolver();
			if (cr != null) {
				ContentValues cv = new ContentValues();
				cv.put(UNCManagerColumns.UNC_MAIL_ITEM_ID, mailItemId);
				cv.put(UNCManagerColumns.UNC_DISPLAYNAME, displayName);
				cv.put(UNCManagerColumns.UNC_ORIGINAL_PATH, originalUNCPath);
				cv.put(UNCManagerColumns.UNC_DOWNLOAD_STATUS, UNC_DOWNLOAD_STATUS_STARTED);
				Uri uri = cr.insert(UNCManager.CONTENT_URI, cv);
				if (uri != null) {
					ret = ContentUris.parseId(uri);
				}
			}
			return ret;
    	}
    	/*
    	 * Update UNC SearchFile 
    	 * */
    	public static void updateSearchUNCfile(Context context, long id, int isFolder, String contentType, long fileSize, String createTime, String modifyTime) {
			final ContentResolver cr = context.getContentResolver();
    		if (cr != null) {
				ContentValues cv = new ContentValues();
				cv.put(UNCManagerColumns.UNC_IS_FOLDER, isFolder);
				if (!TextUtils.isEmpty(contentType)) {
					cv.put(UNCManagerColumns.UNC_CONTENT_TYPE, contentType);
				}
				if (fileSize > 0) {
					cv.put(UNCManagerColumns.UNC_FILE_SIZE, fileSize);	
				}
				
				if (!TextUtils.isEmpty(createTime)) {
					cv.put(UNCManagerColumns.UNC_SERVER_CREATE_TIME, createTime);	
				}

				if (!TextUtils.isEmpty(modifyTime)) {
					cv.put(UNCManagerColumns.UNC_SERVER_MODIFY_TIME, modifyTime);
				}
				cr.update(CONTENT_URI, cv, _ID + "=" + id, null);
			}    		
    	}
    	
    	/*
    	 * Update UNC FetchFile result
    	 * */
    	public static void updateFetchUNCfile(Context context, final long localId, final String localPath, 
    			final String truncatedDisplayName, final long attachmentFileSize, final int status, final int failCode) {
			final ContentResolver cr = context.getContentResolver();
    		if (cr != null) {
				ContentValues cv = new ContentValues();
        		if (!TextUtils.isEmpty(truncatedDisplayName)) {
        			cv.put(UNC_DISPLAYNAME, truncatedDisplayName);
        		}
        		
        		if (!TextUtils.isEmpty(localPath)) {
        			cv.put(UNC_LOCAL_PATH, localPath);
        		}
				
        		if (attachmentFileSize >0) {
        			cv.put(UNC_FILE_SIZE, attachmentFileSize);
        		}
        		
				// The local download time is set only on completion, so an earlier completed time
				// stays in place when a later status is written.
				if (status == UNC_DOWNLOAD_STATUS_COMPLETE) {
					cv.put(UNC_LOCAL_DOWNLOAD_TIME, System.currentTimeMillis());
				}
				
        		cv.put(UNC_DOWNLOAD_STATUS, status);
        		
        		// The fail code is stored only for status 3 (failed); other statuses leave any
        		// earlier code untouched.
        		if (status == UNC_DOWNLOAD_STATUS_FAIL)
        			cv.put(UNC_DOWNLOAD_FAIL_CODE, failCode);
        		
        		cr.update(EasSettings.UNCManager.CONTENT_URI, cv, EasSettings.UNCManager._ID + "=" + localId, null);
			}
    	}
    	
		/**
		 * Deletes every row in the table and removes the two stored preference entries; commit
		 * writes the preference change synchronously before returning.
		 */
		public static void removeUNCManager(Context context) {
			final ContentResolver cr = context.getContentResolver();
			if (cr != null) {
				cr.delete(EasSettings.UNCManager.CONTENT_URI, null, null);
			}
			
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			final SharedPreferences.Editor edit = prefs.edit();
			edit.remove("pref_unc_user_id");
        	edit.remove("pref_unc_user_password");
        	edit.commit();
		}
    	
    	
    }
}
