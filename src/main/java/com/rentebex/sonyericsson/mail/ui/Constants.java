package com.rentebex.sonyericsson.mail.ui;

/**
 * Every field is a compile-time constant, so classes using them inline the value and must be
 * rebuilt when it changes.
 */
public class Constants {
    /**
     * These boolean flags are fixed; code guarded by one whose value is false never runs.
     */
    public static final boolean CA_AUTOMATIC_ACCEPT = false;
    public static final boolean SHOW_TOU_DIALOG  = false;
    public static final boolean USE_ZOOM_CONTROLS = true;


    // the preference name
    public static final String PREF_BODY_TRUNCATION = "preference_init_body_size";
    /**
     * These strings are keys in stored preferences. Changing one leaves values saved under the old
     * key unread.
     */
    public static final String PREF_READ_SYNC_ON_SERVER = "read_sync_on_server";
    public static final String PREF_DELETE_SYNC_ON_SERVER = "delete_sync_on_server";
    public static final String PREF_VIEW_MODE = "view_mode";
    public static final String PREF_CALENDAR_LAST_TIME = "preference_last_time";
    public static final String PREF_TASK_FILTER = "preference_tasks_filter";
    public static final String PREF_TASK_FILTER_FLAG_SAVE = "preference_task_filter_flag_save";
    public static final String PREF_TASK_SORT = "preference_tasks_sort";
    public static final String PREF_CONTACTS_SORT = "preference_contacts_sort";
    public static final String PREF_CONTACTS_SORT_SAVE = "preference_contacts_sort_save";
    public static final String PREF_CURRENT_FOLDER = "preference_current_folder";
    public static final String PREF_CALENDAR_CURRENT_FOLDER = "preference_current_calendar_folder";
    public static final String PREF_TASK_CURRENT_FOLDER = "preference_task_current_folder";
    public static final String PREF_CONTACTS_CURRENT_FOLDER = "preference_contacts_current_folder";
    public static final String PREF_ASK_DELETE = "ask_delete";
    public static final String PREF_QUESTION_HIDE_DLG = "preference_question_hide_dlg";
    public static final String PREF_SIGNATURE = "preference_signature";
    public static final String PREF_SIGNATURE_CONTENT = "preference_signature_content";
    
    public static final String PREF_KEYMANAGER = "PREF_KEYMANAGER";
    public static final String PREF_NOTE_FILTER_FLAG_SAVE = "preference_note_filter_flag_save";
    public static final String PREF_NOTES_SORT = "preference_notes_sort";
    /**
     * The key text must stay exactly as written, or saved values under it are lost.
     */
    public static final String PREF_NOTES_SEVER_VERSION_CHECKED = "pref_sever_version_checked";
    public static final String PREF_NOTES_CURRENT_FOLDER = "preference_notes_current_folder";

    // the preference key of mail widget category
    public static final String PREF_WIDGET_MAIL_CATEGORY_OPTION = "widget_mail_category_option";

    // the preference key of task widget category
    public static final String PREF_WIDGET_TASK_CATEGORY_OPTION = "widget_tasks_category_option";

    // the preference key of mail filter
    public static final String PREF_WIDGET_MAIL_FILTER_OPTION = "widget_mail_filter_option";
    
    // the preference key of task filter
    public static final String PREF_WIDGET_TASK_FILTER_OPTION = "widget_tasks_filter_option";
    
	// the first space follow last index for contact display name
    public static final int CONTACT_PREFS_FIRST_SPACE_LAST_INDEX = 1;
    /**
     * These two name orders for the contact display name are stored by index.
     */
    public static final int CONTACT_PREFS_LAST_SPACE_FIRST_INDEX = 0;

    /**
     * Sort choices are stored as 0 to 3, in this order.
     */
    public static final int CONTACT_DISPLAYNAME_ASC_SORT_INDEX = 0;
    public static final int CONTACT_DISPLAYNAME_DESC_SORT_INDEX = 1;
    public static final int CONTACT_COMPANY_ASC_SORT_INDEX = 2;
    public static final int CONTACT_COMPANY_DESC_SORT_INDEX = 3;
    
    public static final String PREFS_FILE_AS = "file_as_key";
    public static final String PREFS_DISPLAY_OPTION = "display_option_key";
    public static final String KEY_PASSWORD = "KEY_PASSWORD";

    // the first space follow last index
    public static final int FIRST_SPACE_LAST_INDEX = 3;

    /**
     * File-as choices share one index range, 0 to 10, together with the entries below. Each value
     * must stay unique and keep its position.
     */
    public static final int COMPANY_INDEX = 4;

    public static final int COMPANY_AND_LAST_COMMA_FIRST_INDEX = 8;
    public static final int COMPANY_AND_LAST_FIRST_INDEX = 9;
    public static final int COMPANY_AND_LAST_SPACE_FIRST_INDEX = 10;

    // the last comma follow first index
    // index for spinner file type of contact
    public static final int LAST_COMMA_FIRST_INDEX = 0;

    // the last space follow first index
    public static final int LAST_SPACE_FIRST_INDEX = 1;

    // the last first index
    public static final int LAST_FIRST_INDEX = 2;

    // the last first, and company index
    public static final int LAST_COMMA_FIRST_AND_COMPANY_INDEX = 5;
    public static final int LAST_SPACE_FIRST_AND_COMPANY_INDEX = 6;
    public static final int LAST_FIRST_AND_COMPANY_INDEX = 7;

    public static final int ATTACHMENT_1KB = 1024;
    /**
     * This works out to 1024 * 1024 = 1,048,576 bytes.
     */
    public static final int ATTACHMENT_1MB = ATTACHMENT_1KB * ATTACHMENT_1KB;

    // Tasks build-in Category Index
    public static final int TASK_ALL_FILTER_INDEX = 0;
    /**
     * Task filter values are stored indexes 0 to 2. The default is 0, meaning all tasks.
     */
    public static final int TASK_COMPLETE_FILTER_INDEX = 1;
    public static final int TASK_INCOMPLETE_FILTER_INDEX = 2;

    // Tasks build-in Sort Index
    public static final int TASK_SUBJECT_SORT_INDEX = 0;
    /**
     * Task sort values are stored indexes 0 to 2. The default is 0, meaning subject.
     */
    public static final int TASK_DATE_SORT_INDEX = 1;
    public static final int TASK_IMPORTANCE_SORT_INDEX = 2;

    // Mail build-in Filter Index
    public static final int MAIL_ALL_FILTER_INDEX = 0;
    /**
     * Mail filter values are indexes 0 to 2. The default is 0, meaning all mail.
     */
    public static final int MAIL_UNREAD_FILTER_INDEX = 1;
    public static final int MAIL_ATTCHMENTS_FILTER_INDEX = 2;

    // the default tasks category index of saved in preferences
    public static final int DEFAULT_TASK_FILTER_INDEX = TASK_ALL_FILTER_INDEX;

    // the default tasks sort index of saved in the preferences
    public static final int DEFAULT_TASK_SORT_INDEX = TASK_SUBJECT_SORT_INDEX;

    // the default contact file as type of saved in the preferences
    public static final int DEFAULT_FILE_AS_INDEX = LAST_COMMA_FIRST_INDEX;

    // the default mail filter index
    public static final int DEFAULT_MAIL_FILTER_INDEX = MAIL_ALL_FILTER_INDEX;

    /** tasks DateTime format **/
    public static final String TASKS_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static final String RENTEBEX_FAQ_PAGE_ADDRESS = "http://www.vendor.example/detect-layout/?path=/mail/faq/";
    public static final String RENTEBEX_SUPPORT_EMAIL_ADDRESS = "support@vendor.example";
    public static final String REPORTING_LOG_SUBJECT = "[" + "Vendor Pro" + "] Event Logs";

    /**
     * Task status is stored as 0 for in progress and 1 for complete.
     */
    public static final int TASKS_STATUS_IN_PROGRESS_VALUE = 0;
    public static final int TASKS_STATUS_COMPLETE_VALUE = 1;

    /** calendar event columns **/
    public static final String EVENT_BEGIN_TIME = "beginTime";
    public static final String EVENT_END_TIME = "endTime";

    // Command
    public static final int COMMAND_ACCOUNT_VERIFY = 0;
    /**
     * Command codes run from 0 to 8 and are distinct.
     */
    public static final int COMMAND_FETCH = 1;
    public static final int COMMAND_ATTACH_DOWNLOAD = 2;
    public static final int COMMAND_FOLDER_SYNC = 3;
    public static final int COMMAND_SYNC_ITEM = 4;
    public static final int COMMAND_MEETING_RESPONSE = 5;
    public static final int COMMAND_OOF = 6;
    public static final int COMMAND_SEARCH = 7;
    public static final int COMMAND_MIME_FETCH = 8;

    /**
     * At -1, this lies outside the command range and marks no command.
     */
    public static final int COMMAND_NOT_DEFINE = -1;

    public static final String MODIFY_TYPE ="modify_time";

    /**
     * These two sentinel row ids are both negative and differ from each other.
     */
    public static final long INVALID_ROW_ID = -1;

    public static final long ALL_BOX_RID = -100;

    /**
     * At -2, this differs from both row-id sentinels above.
     */
    public static final int IGNORE_SRC_REMINDER = -2;
    
    // Don't move email to exchange folder wizard setting
    public static final String KEY_DONT_MOVE_WIZARD = "DON_MOVE_WIZARD";

    /**
     * With these constant false, logging blocks guarded by them never execute.
     */
    public static final boolean DEBUG = false;
    // LOG Levels
    public static final boolean LOGD = false;
    public static final boolean LOGV = false;
    public static final boolean LOGVV = false;

}
