/*
 * Declares the content-provider contract for Exchange ActiveSync contacts: one authority built
 * from EasConstants.PACKAGE_NAME, and for each table (contacts, contact emails, folders, commands)
 * its path, content URIs and directory and item MIME types. Column names come from the EasDbSchema
 * interfaces, so the contacts table carries the shared item columns plus its own. The only
 * behaviour is addToFolder, which tags a row with a folder row id and inserts it through a
 * ContentResolver. The nested EasPersonal, EasBusiness and Profile classes map extra fields onto
 * the generic dataN columns of Android ContactsContract data rows.
 */
package com.rentebex.sonyericsson.mail.platform;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.ContactsContract;

/**
 * EAS Contacts
 */
public final class EasContacts {
    /**
     * Content provider AUTHORITY string for EAS contacts
     */
    public static final String AUTHORITY =
        EasConstants.PACKAGE_NAME + ".providers.eas_contacts";

    /**
     * Extending ItemsColumns makes item_id, folder_id, folder_rowid, categories, sync_dirty and
     * categories_index part of the contacts column set alongside the contact fields below.
     */
    public interface ContactsColumns extends EasDbSchema.ItemsColumns {
        public static final String PICTURE = "picture";

        public static final String BIRTHDAY = "birthday";

        public static final String CUSTOMER_ID = "customer_id";
        
        public static final String GOVERNMENT_ID = "government_id";

        public static final String ANNIVERSARY = "anniversary";
        
        public static final String FILE_AS = "file_as";

        public static final String TITLE = "title";

        public static final String FIRST_NAME = "first_name";

        public static final String LAST_NAME = "last_name";

        public static final String MIDDLE_NAME = "middle_name";

        public static final String SUFFIX = "suffix";

        public static final String EMAIL1 = "email1";

        public static final String EMAIL2 = "email2";

        public static final String EMAIL3 = "email3";

        public static final String COMPANY = "company";

        /**
         * The column string is "company_main_phone", not "company_phone", so code must use the
         * constant rather than derive the name from it.
         */
        public static final String COMPANY_PHONE = "company_main_phone";

        public static final String HOME_PHONE = "home_phone";

        public static final String HOME2_PHONE = "home2_phone";

        public static final String HOME_STREET = "home_street";

        public static final String HOME_CITY = "home_city";

        public static final String HOME_STATE = "home_state";

        public static final String HOME_POSTAL_CODE = "home_postal_code";

        public static final String HOME_COUNTRY = "home_country";
        
        public static final String NICK_NAME = "nick_name";

        public static final String HOME_FAX = "home_fax";

        public static final String CAR_PHONE = "car_phone";

        public static final String DEPARTMENT = "department";

        public static final String ACCOUNT_NAME = "account_name";

        public static final String OTHER_STREET = "other_street";

        public static final String OTHER_CITY = "other_city";

        public static final String OTHER_STATE = "other_state";

        public static final String OTHER_POSTAL_CODE = "other_postal_code";

        public static final String OTHER_COUNTRY = "other_country";

        public static final String WORK_STREET = "work_street";

        public static final String WORK_CITY = "work_city";

        public static final String WORK_STATE = "work_state";

        public static final String WORK_POSTAL_CODE = "work_postal_code";

        public static final String WORK_COUNTRY = "work_country";

        public static final String MANAGER_NAME = "manager_name";

        public static final String RADIO_PHONE = "radio_phone";

        public static final String WORK2_PHONE = "work2_phone";

        public static final String WORK_PHONE = "work_phone";

        public static final String WORK_FAX = "work_fax";

        public static final String MMS = "mms";

        public static final String PAGER = "pager";

        public static final String MOBILE_PHONE = "mobile_phone";

        public static final String SPOUSE = "spouse";
        
        public static final String OFFICE_LOCATION = "office_location";

        public static final String WEB_PAGE = "web_page";

        public static final String ASSISTANT_NAME = "assistant_name";

        public static final String ASSISTANT_PHONE = "assistant_phone";

        public static final String BODY = "body";

        // Phonetic company name
        public static final String YOMI_COMPANY = "yomi_company";

        // Phonetic first name
        public static final String YOMI_FIRST_NAME = "yomi_first_name";

        // Phonetic last name
        public static final String YOMI_LAST_NAME = "yomi_last_name";
        
        /**
         * The native body type.
         */
        public static final String NATIVE_BODY_TYPE = "native_body_type";
        
        /**
         * Contacts declares body type codes PLAIN_TEXT 1, HTML 2, RTF 3 and MIME 4, with
         * PLAIN_TEXT as DEFAULT_BODY_TYPE.
         */
        public static final String BODY_TYPE = "body_type";

        /**
         * Contacts declares NOT_FETCHED 1, NOW_FETCHING 2 and WHOLE_FETCHED 0, with NOT_FETCHED as
         * DEFAULT_BODY_TRUNCATED; note that 0 means whole fetched, not unfetched.
         */
        public static final String BODY_TRUNCATED = "body_truncated";
        
        public static final String ESTIMATED_SIZE = "estimated_size";

    }

    /**
     * Parent class for EAS contacts emails database
     */
    public interface ContactsEmailsColumns {
        public static final String EMAIL = "email";

        public static final String FILE_AS = "file_as";

        /**
         * Used as an SQL ORDER BY clause: "file_as ASC" sorts rows alphabetically by the file-as
         * name.
         */
        public static final String DEFAULT_SORT_ORDER = FILE_AS + " ASC";
    }
    
    /**
     * BaseColumns adds the _ID and _COUNT column names to the email column set.
     */
    public static final class ContactsEmails implements BaseColumns, ContactsEmailsColumns {
        /**
         * The path for the table.
         */
        public static final String PATH = "eas_contacts_emails";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://" + AUTHORITY + "/" + PATH);
        
        public static final Uri CONTENT_SERVER_URI = Uri
            .parse("content://" + EasContacts.AUTHORITY + "/"
              + PATH + "?SERVER=1");
        
        /**
         * Appends the path segment email_filter after the table path instead of a query parameter,
         * giving .../eas_contacts_emails/email_filter.
         */
        public static final Uri CONTENT_FILTER_URI = Uri
        .parse("content://" + EasContacts.AUTHORITY + "/"
          + PATH + "/email_filter");

        /**
         * Hides the inherited ContactsEmailsColumns.DEFAULT_SORT_ORDER with the same "file_as ASC"
         * value, so either reference gives identical ordering.
         */
        public static final String DEFAULT_SORT_ORDER = FILE_AS + " ASC";
        
        /**
         * The dir type describes a cursor of many rows and the item type below a single row,
         * following Android's vnd.android.cursor.dir and vnd.android.cursor.item convention; both
         * embed the authority and table path.
         */
        public static final String CONTENT_TYPE =
            "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail"
                + ".providers.eas_contacts.eas_contacts_emails";
        
        public static final String CONTENT_ITEM_TYPE =
            "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers"
                + ".eas_contacts.eas_contacts_emails";
        

    }

    // Folders table
    public static final class Folders implements EasDbSchema.FoldersColumns, BaseColumns {
        /**
         * Orders folder rows ascending by the folder_type column, not by display name.
         */
        public static final String DEFAULT_SORT_ORDER = EasDbSchema.FoldersColumns.TYPE + " ASC";

        /** The path for the Folders table. */
        public static final String PATH = EasDbSchema.TBL_FOLDERS;

        /** The content:// style URL for this table. */
        public static final Uri CONTENT_URI = Uri
                .parse("content://" + AUTHORITY + "/" + PATH);

        /** The mime type of a directory of items. */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail"
                        + ".providers.eas_contacts.folders";

        /** The mime type of a single item. */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers"
                        + ".eas_contacts.folders";

        /**
         * Unlike the other holder classes here, Folders can be instantiated; it holds no state.
         */
        public Folders() {
        }
    }

    // Commands table
    public static final class Commands implements EasDbSchema.CommandsColumns, BaseColumns {
        /**
         * The path for the Commands table. 
         */
        public static final String PATH = EasDbSchema.TBL_COMMANDS;

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://" + AUTHORITY + "/" + PATH);

        /**
         * The mime type of a directory of items.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail"
                        + ".providers.eas_contacts.commands";

        /**
         * The mime type of a single item.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers"
                        + ".eas_contacts.commands";
    }
    
    /**
     * Contacts for ContactsProviderParser.
     */
    public static final class Contacts implements ContactsColumns, BaseColumns {

        /**
         * The path for the table.
         */
        public static final String PATH = "eas_contacts";

        /**
         * The content:// style URL for this table.
         */
        public static final Uri CONTENT_URI = Uri
                .parse("content://" + AUTHORITY + "/" + PATH);
        
        public static final Uri CONTENT_SERVER_URI = Uri
                .parse("content://" + AUTHORITY + "/"
                  + PATH + "?SERVER=1");
        
        /**
         * As above, the BATCH=1 query parameter is the only difference from CONTENT_URI.
         */
        public static final Uri CONTENT_BATCH_URI = Uri
                .parse("content://" + AUTHORITY + "/"
                  + PATH + "?BATCH=1");
        

        /**
         * The mime type of a directory of items.
         */
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail"
                        + ".providers.eas_contacts.eas_contacts";

        /**
         * The mime type of a single item.
         */
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers"
                        + ".eas_contacts.eas_contacts";

        /**
         * These defaults use the qualified names Contacts.PLAIN_TEXT and Contacts.NOT_FETCHED
         * because those constants are declared further down; a simple name there would be an
         * illegal forward reference. Both are compile-time constants, so the defaults are 1 and 1.
         */
        public static final int DEFAULT_BODY_TYPE = Contacts.PLAIN_TEXT;
        public static final int DEFAULT_BODY_TRUNCATED = Contacts.NOT_FETCHED;

        public static final String DEFAULT_SORT_ORDER = ContactsColumns.FILE_AS + " ASC";

        public static final int PLAIN_TEXT = 1;
        public static final int HTML = 2;
        public static final int RTF = 3;
        public static final int MIME = 4;

        /**
         * NOT_FETCHED and PLAIN_TEXT share the value 1 but belong to different code sets, so the
         * numbers alone do not tell them apart.
         */
        public static final int NOT_FETCHED = 1;
        public static final int NOW_FETCHING = 2;
        public static final int WHOLE_FETCHED = 0;
        
        /**
         * Inserts one contact row through the resolver at CONTENT_URI and returns the URI the
         * resolver gives back. When folderId is not -1 it is written into the caller's
         * ContentValues as folder_rowid before insertion, so the passed object is modified; with
         * -1 the values go in as given, keeping any folder_rowid already present. Example:
         * folderId 7 adds folder_rowid=7 and then inserts.
         */
        public static Uri addToFolder(ContentResolver cr, ContentValues values, long folderId) {
            if (folderId != -1) {
                values.put(EasDbSchema.ItemsColumns.FOLDER_ROWID, folderId);
            }
            return cr.insert(CONTENT_URI, values);
        }

        /**
         * Aliases the Android ContactsContract.Data column that links a data row to its raw
         * contact.
         */
        public static final String RAW_CONTACT_ID = ContactsContract.Data.RAW_CONTACT_ID;

        /**
         * Class to serve as the Contacts Android Data definition
         */
        public static final class EasPersonal {

            /**
             * Android data rows keep type-specific fields in generic columns data1 to data15; this
             * row kind stores the anniversary in data2 and the file-as name in data4, tagged with
             * the eas_personal MIME type below.
             */
            public static final String ANNIVERSARY = "data2";

            public static final String FILE_AS = "data4";

            // The MIME type of the item represented by this row.
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/eas_personal";

        }

        // Identical to EasPersonal, but for work (Exchange-specific) contacts
        public static final class EasBusiness {
            /**
             * Business rows use data6 for the customer id, data7 for the government id and data8
             * for the account name, keyed by the eas_business MIME type.
             */
            public static final String ACCOUNT_NAME = "data8";

            public static final String GOVERNMENT_ID = "data7";

            public static final String CUSTOMER_ID = "data6";

            // The MIME type of the item represented by this row.
            public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/eas_business";
        }

        // Data for profiles, used to add links back to our content provider
        public static final class Profile {

            /**
             * Profile rows are identified by this MIME type and use data1 for the message id,
             * data2 for the summary and data3 for the detail.
             */
            public static final String MIME_PROFILE = "vnd.android.cursor.item"
                    + "/vnd.com.rentebex.sonyericsson.mail" +
                    ".providers.eas_contacts.profile";

            /**
             * The details for the profile. The format is defined by the MIME type.
             */
            public static final String DATA_DETAIL = "data3";

            /**
             * The message src db id identifying the mail profile.
             */
            public static final String DATA_PID = "data1";

            /**
             * The plain text summary of profile.
             */
            public static final String DATA_SUMMARY = "data2";
        }

        /**
         * Contacts has only static members; the private constructor prevents instances.
         */
        private Contacts() {

        }

    }

}
