/*
 * Shared constants for the stored settings data: column names for the account, settings, sync,
 * delete, license and profile tables, the integer codes kept in those columns, and the units used
 * for time values. Each of the six table classes implements BaseColumns, so each also inherits _ID
 * and _COUNT. SettingsKeyReference takes its account column mapping, weekday keys, sync-method
 * code and profile defaults from here. Time values come in two scales: seconds in
 * PullingIntervalValue and minutes of the day in custom time sections.
 */
package com.rentebex.sonyericsson.mail.ui.settingskey;

import android.provider.BaseColumns;

public class SettingsMetaDataValue {
	
	/**
	 * Minutes in a day, 60 * 24 = 1440, the same unit as the begin and end values that
	 * makeDefaultCustomTimeData writes.
	 */
	public static final int _24_HOURS_TO_MINUTES = 60 * 24;
	
	/**
	 * Index i is the weekday numbered i in WeekDayIdx, with Sunday first.
	 * makeDefaultCustomTimeData loops over this array and switches on those indices, so the order
	 * has to match WeekDayIdx.
	 */
	final public static String[] WeekDayKey = new String[]{
						"sun",
						"mon",
						"tue",
						"wed",
						"thu",
						"fri",
						"sat",
						};
	
	public static final class AccountTableColumns implements BaseColumns{
		
		public static final String ACCOUNT_TYPE = "account_type";
		
		public static final String DEVICE_TYPE = "device_type";
		public static final String HOST = "host";
		public static final String DOMAIN = "domain";
		public static final String USER_ID = "user_id";
		
		public static final String USE_CLIENT_CERTIFICATE = "use_client_cert";
		public static final String CERTIFICATE_DATA = "certificate_data";
		public static final String CERTIFICATE_PASSWORD = "certificate_password";
		public static final String NOTIFY_NEW_MAIL = "notify_new_mail";
		public static final String VIBRATE_NEW_MAIL = "vibrate_new_mail";
		public static final String LED_NEW_MAIL = "led_new_mail";
		public static final String USE_SSL = "use_ssl";
		public static final String EMAIL_ADDRESS = "email_address";
		public static final String PASSWORD = "password"; 
		
		public static final String CERTIFICATE_FILE_PATH = "certificate_file_name";
		
		/**
		 * Three-state code: besides off (0) and on (1), the value 2 marks PENDING; UseSSLStatus
		 * uses the same numbering.
		 */
		public static final class UseClientCertificateStatus {
			
			public static final int DISABLE = 0;
			public static final int ENABLE = 1;
			public static final int PENDING = 2;
		}
		
		public static final class UseSSLStatus {
			
			public static final int DISABLE = 0;
			public static final int ENABLE = 1;
			public static final int PENDING = 2;
		}
		
	}
	
	public static final class SettingsTableColumns implements BaseColumns{
		
		public static final String ACCOUNT_TYPE = "account_type";
		public static final String SETTING_DATA_JSONSTRING = "settings_data_json_string";
		
		
	}
	
	public static final class SyncDataTableColumns implements BaseColumns{		
		public static final String ACCOUNT_TYPE = "account_type";
		
		public static final String EMAIL_SYNC = "email_sync";
		public static final String CALENDAR_SYNC = "calendar_sync";
		public static final String CONTACTS_SYNC = "contacts_sync";
		public static final String TASKS_SYNC = "tasks_sync";
		public static final String NOTES_SYNC = "notes_sync";
		
		
		public static final class Status{
			public final static int DISABLE = 0;
			public final static int ENABLE = 1;
			public final static int PENDING = 2;
		}
		
		public static final class Settings{
			/**
			 * Every data type starts in PENDING (2) rather than ENABLE or DISABLE.
			 */
			public final static int DEFAULT_SYNC_STATUS_FOR_MAIL = Status.PENDING;
			public final static int DEFAULT_SYNC_STATUS_FOR_CALENDAR = Status.PENDING;
			public final static int DEFAULT_SYNC_STATUS_FOR_CONTACTS = Status.PENDING;
			public final static int DEFAULT_SYNC_STATUS_FOR_TASKS = Status.PENDING;
			public final static int DEFAULT_SYNC_STATUS_FOR_NOTES = Status.PENDING;
		}
	}
	
	
	
	public static final class DeleteDataTableColumns implements BaseColumns{		
		public static final String ACCOUNT_TYPE = "account_type";
		
		public static final String EMAIL_DELETE = "email_data_delete";
		public static final String CALENDAR_DELETE = "calendar_data_delete";
		public static final String CONTACTS_DELETE = "contacts_data_delete";
		public static final String TASKS_DELETE = "tasks_data_delete";
		public static final String NOTES_DELETE = "notes_data_delete";
		
		
		public static final class Status{
			public final static int DISABLE = 0;
			public final static int ENABLE = 1;
		}
		
		public static final class Settings{
			/**
			 * Deletion starts disabled (0) for every data type.
			 */
			public final static int DEFAULT_DELETE_STATUS_FOR_MAIL = Status.DISABLE;
			public final static int DEFAULT_DELETE_STATUS_FOR_CALENDAR = Status.DISABLE;
			public final static int DEFAULT_DELETE_STATUS_FOR_CONTACTS = Status.DISABLE;
			public final static int DEFAULT_DELETE_STATUS_FOR_TASKS = Status.DISABLE;
			public final static int DEFAULT_DELETE_STATUS_FOR_NOTES = Status.DISABLE;
		}
	}
	
	public static final class LicenseTableColumns implements BaseColumns{
		
		public static final String ACCOUNT_TYPE = "account_type";
		
		public static final String LICENSE_KEY = "license_key";
		public static final String LICENSE_MAIL_ADDR = "license_mail_address";
		public static final String LICENSE_VALID_VALUE = "license_valid_value";
		
		public static final class Value {
			public static final int DISABLE = 0;
			public static final int ENABLE = 1;
		}
		
	}

	public static final class ProfileTableColumns implements BaseColumns{
		
		public static final String ACCOUNT_TYPE = "account_type";
		
		public static final String SYNC_PROFILE_ID = "sync_profile_id";
		public static final String ENABLE_PROFILE_IN_ROAMING = "enable_profile_in_roaming";
		public static final String POLLING_INTERVAL = "polling_interval";
		public static final String CUSTOM_TIME_DATA_JSONSTRING = "custom_time_data";
		public static final String CUSTOM_OTHER_MODE = "custom_other_mode";
		
		/**
		 * Profile ids 1 to 4, the same numbers as SyncProfileId; DefaultValues picks 2 (push
		 * always).
		 */
		public static final int SYNC_PROFILE_MANUAL = 1;
		public static final int SYNC_PROFILE_PUSH_ALWAYS = 2;
		public static final int SYNC_PROFILE_POLLING_ALWAYS = 3;
		public static final int SYNC_PROFILE_CUSTOM = 4;
		
		public static final int CUSTOM_OTHER_MANUAL_MODE = 0;
		public static final int CUSTOM_OTHER_POLLING_MODE = 1;
		
		/**
		 * DefaultValues is an inner, non-static class, so its static fields are legal only while
		 * they stay compile-time constants. Each one is currently a constant expression built from
		 * constants in this file.
		 */
		public class DefaultValues {
			public static final int DEFAULT_POLLING_INTERVAL = PullingIntervalValue._30_MINUITE_TO_SECONDS;
			public static final int DEFAULT_SYNC_PROFILE_ID = SYNC_PROFILE_PUSH_ALWAYS;
			public static final int DEFAULT_ENABLE_IN_ROAMING = 0;
			public static final int DEFAULT_CUSTOM_OTHER_MODE = CUSTOM_OTHER_MANUAL_MODE;
		}
	}
	
	/**
	 * Every value is in seconds, for example _12_HOUR_TO_SECONDS = 12 * 3600 = 43200 and
	 * _30_MINUITE_TO_SECONDS = 1800. The members are not listed in ascending order.
	 */
	public static final class PullingIntervalValue {
		public static final int _5_MINUITE_TO_SECONDS = 5 * 60;
		public static final int _12_HOUR_TO_SECONDS = 12 * 3600;
		public static final int _15_MINUITE_TO_SECONDS = 15 * 60;
		public static final int _1_HOUR_TO_SECONDS = 1 * 3600;
		public static final int _30_MINUITE_TO_SECONDS = 30 * 60;
		public static final int _3_HOUR_TO_SECONDS = 3 * 3600;
		public static final int _6_HOUR_TO_SECONDS = 6 * 3600;
		public static final int _24_HOUR_TO_SECONDS = 24 * 3600;
	}
	
	/**
	 * Sync-method codes; makeDefaultCustomTimeData writes SYNC_DIRECT_PUSH (1) into each weekday
	 * section.
	 */
	public static final class SyncMethod {
		public static final int SYNC_MANUAL = 0;
		public static final int SYNC_DIRECT_PUSH = 1;
		public static final int SYNC_POLLING = 2;
	}

	public static final class SyncProfileId {
		public static final int SYNC_PROFILE_MANUAL = 1;
		public static final int SYNC_PROFILE_PUSH_ALWAYS = 2;
		public static final int SYNC_PROFILE_POLLING_ALWAYS = 3;
		public static final int SYNC_PROFILE_CUSTOM = 4;
	}
	
	public static final class WeekDayIdx {
		public static final int SUNDAY = 0;
		public static final int MONDAY = 1;
		public static final int TUEDAY = 2;
		public static final int WEDDAY = 3;
		public static final int THUDAY = 4;
		public static final int FRIDAY = 5;
		public static final int SATDAY = 6;
		
		/**
		 * Returns a literal 7 rather than WeekDayKey.length, so the two have to be kept equal by
		 * hand.
		 */
		public static int size(){
			return 7;
		}
	}

}
