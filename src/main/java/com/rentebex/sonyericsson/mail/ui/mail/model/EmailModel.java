/*
 * Helpers behind the mail screens that read the EasEmail folder and message tables through a
 * content resolver and pass message row ids to SyncControllerService. A small instance records two
 * protocol-dependent features of one account. The folder helpers query folder ids and join them
 * into comma-separated strings. The message helpers either read one column by row id or forward
 * the row id to the sync service. Read, temporary-read and delete each pick between two paths
 * based on a boolean default shared preference.
 */
package com.rentebex.sonyericsson.mail.ui.mail.model;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.SearchMailboxJob;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasUtils;

public class EmailModel {
    private static final String TAG = EmailModel.class.getSimpleName();

    public static final String MAIL_ROWID = "mail_row_id";
    public static final String MAIL_TITLE = "mail_title";
    public static final String MAIL_FOLDER_ROWID = "mail_folder_rowid";
    public static final String MAIL_SEARCH = "mail_search";
    public static final String MAIL_SEARCH_MODE = "mail_search_mode";
    public static final String MAIL_TIMESCAPE_ALL_FOLDER = "mail_all_folder";
    public static final String MAIL_SEARCH_KEYWORD = "mail_search_keyword";
    public static final int VIEW_MODE_LIST = 0;
    // Search modes
    public static final int LOCAL_SEARCH_MODE = 0;
    public static final int ONLINE_SEARCH_MODE = 1;

    /**
     * True when the account protocol is EAS 12.0 or later.
     */
    private boolean mIsFlagSupported;
    /**
     * The exact complement of mIsFlagSupported, so every account has exactly one of the two set.
     */
    private boolean mIsConvertHtmlSupported;

    /** Projection for email list content. */
    public static final String[] sProjection = {
            "_id",
            "folder_type",
            "display_from",
            "display_to",
            "to_message",
            "from_message",
            "cc",
            "bcc",
            "subject",
            "body_truncated",
            "body_type",
            "date_received",
            "read",
            "importance",
            "info_bits",
            "sync_dirty",
            "message_type",
            "flag_status",
            "folder_rowid",
            "mime_size",
            "categories_index",
            "reply_action"
    };

    /**
     * Both flags are computed once from the account's protocol version, so a later version change
     * on the account is not seen by this instance.
     */
    public EmailModel(Account account) {
        EASVersion accountProtocolVersion = account.getProtocolVersion();
        mIsFlagSupported = accountProtocolVersion.compareTo(EASVersion.EAS_12_0) >= 0;
        mIsConvertHtmlSupported = accountProtocolVersion.compareTo(EASVersion.EAS_12_0) < 0;
    }

    public boolean isFlagEnable(int folderKind) {
        // Example: a 12.0 account with folder kind 2 gives true, the same account with kind 3, 4
        // or 6 gives false, and any pre-12.0 account gives false for every kind.
        return mIsFlagSupported && (3 != folderKind)
               && (6 != folderKind) &&
               (4 != folderKind);
    }

    /**
     * Joins the auto-sync folder ids, so {5, 9, 12} becomes "5,9,12". A query with no rows gives
     * an empty string, while a query that returns no cursor gives null, so callers must handle
     * both.
     */
    public static String getAllBoxSelectionStr(Context context) {
        final long[] syncFolders = getAllSyncFolders(context);
        String sAllSelectionStr = null;
        if (syncFolders == null) {
            sAllSelectionStr = null;
        } else {
            sAllSelectionStr = "";
            for (int folder = 0; folder < syncFolders.length; folder++) {
                sAllSelectionStr = sAllSelectionStr.concat(Long.toString(syncFolders[folder]));
                // The comma goes only between ids, so no separator is left at the end.
                if (folder != (syncFolders.length - 1)) {
                    sAllSelectionStr = sAllSelectionStr.concat(",");
                }
            }
        }
        return sAllSelectionStr;
    }

    /**
     * Same joining rules as getAllBoxSelectionStr, applied to the folders returned by
     * getTimescapeAllMailFolders.
     */
    public static String getTimescapeAllMailSelectionStr(Context context) {
        final long[] syncFolders = getTimescapeAllMailFolders(context);
        String sAllSelectionStr = null;
        if (syncFolders == null) {
            sAllSelectionStr = null;
        } else {
            sAllSelectionStr = "";
            for (int folder = 0; folder < syncFolders.length; folder++) {
                sAllSelectionStr = sAllSelectionStr.concat(Long.toString(syncFolders[folder]));
                if (folder != (syncFolders.length - 1)) {
                    sAllSelectionStr = sAllSelectionStr.concat(",");
                }
            }
        }
        return sAllSelectionStr;
    }

    /**
     * Returns null when the provider gives no cursor or no folder row has that id.
     */
    public static String getCurrentFolderName(Context activity, long folderRowId) {
        String sfolderName = null;
        // -100 stands for the combined "all mail" folder
        if (folderRowId != -100L) {
            ContentResolver resolver = activity.getContentResolver();
            // The row id is appended straight into the selection text instead of being passed as a
            // selection argument.
            Cursor folderCursor = resolver.query(EasEmail.Folders.CONTENT_URI,
                    new String[] {
                        "display_name"
                    }, "_id=" + folderRowId, null, null);
            if (folderCursor != null) {
                try {
                    if (folderCursor.moveToFirst()) {
                        sfolderName = folderCursor.getString(0);
                    }
                } finally {
                    folderCursor.close();
                }
            }
        } else {
            sfolderName = activity.getResources().getString(R.string.all_mail_box);
        }
        return sfolderName;
    }

    public static long[] getTimescapeAllMailFolders(Context context) {
        ContentResolver resolver = context.getContentResolver();
        long[] rv = null;
        // Selects folders of kind 2 that also match the extra selection from EasEmail.Messages.
        Cursor folderCursor = resolver.query(
                EasEmail.Folders.CONTENT_URI,
                new String[] {
                    "_id"
                },
                "folder_kind=2"
                + " AND " +
                EasEmail.Messages.getTimescapeAllSyncSelection(),
                null, null);
        if (folderCursor != null) {
            try {
                // The array is sized from the row count before filling, so its length always
                // equals the number of rows, and an empty result gives a zero-length array rather
                // than null.
                rv = new long[folderCursor.getCount()];
                int i = 0; // index for the query cursor
                if (folderCursor.moveToFirst()) {
                    do {
                        rv[i++] = folderCursor.getLong(0);
                    } while (folderCursor.moveToNext());
                }
            } finally {
                folderCursor.close();
            }
        }
        // rv is still null here only when the query returned no cursor.
        if (rv == null) {
            Log.w(TAG, "getAllSyncFolders() returns null");
        }
        return rv;
    }

    /**
     * Get all of the IDs of folders that are set to synchronize.
     *
     * @param context
     * @return An array of folder rowIDs that are to be synchronized (empty if there are none);
     *         <code>null</code> if the query failed, in which case a warning log is emitted.
     */
    public static long[] getAllSyncFolders(Context context) {
        ContentResolver resolver = context.getContentResolver();
        long[] rv = null;
        Cursor folderCursor = resolver.query(EasEmail.Folders.CONTENT_URI,
                new String[] {
                    "_id"
                },
                "auto_sync=1" + " AND " + "folder_kind=2", null, null);
        if (folderCursor != null) {
            try {
                rv = new long[folderCursor.getCount()];
                int i = 0; // index for the query cursor
                if (folderCursor.moveToFirst()) {
                    do {
                        rv[i++] = folderCursor.getLong(0);
                    } while (folderCursor.moveToNext());
                }
            } finally {
                folderCursor.close();
            }
        }
        if (rv == null) {
            Log.w(TAG, "getAllSyncFolders() returns null");
        }
        return rv;
    }

    /**
     * Get a reply-to value for a message, falling back to the sender.
     *
     * @param context The context for looking up messages
     * @param messageRowId The message rowId
     * @return A reply-to value (email address) or null if the message could not be located
     */
    public static String getReplyTo(Context context, long messageRowId) {
        String replyTo = null;
        // A row id of zero or less skips the query and returns null.
        if (messageRowId > 0) {
            Uri messageUri = ContentUris.withAppendedId(EasEmail.Messages.CONTENT_URI, messageRowId);
            Cursor messageCursor = context.getContentResolver().query(messageUri,
                    new String[] {
                            "from_message",
                            "reply_to"
                    }, null, null, null);
            if (messageCursor != null) {
                try {
                    if (messageCursor.moveToFirst()) {
                        replyTo =
                                messageCursor.getString(messageCursor
                                        .getColumnIndexOrThrow("reply_to"));
                        // An empty or missing reply_to falls back to from_message. For example, if
                        // reply_to is "" and from_message holds an address, that address is
                        // returned.
                        if (null == replyTo || replyTo.length() <= 0)
                            replyTo =
                                    messageCursor.getString(messageCursor
                                            .getColumnIndexOrThrow("from_message"));
                    }
                } finally {
                    messageCursor.close();
                }
            }
        }
        return replyTo;
    }

    /**
     * Get the Search folder RowId for searching
     */
    public static long getSearchFolderRid(Context context) {
        return SearchMailboxJob.getSearchFolderRowId(context.getContentResolver());
    }

    /**
     * Returns the stored flag_status, or 0 when there is no cursor or no such message, so a
     * missing message cannot be told apart from a stored 0.
     */
    public static int getFlagStatus(Context context, long messageRowId) {
        Cursor cursor = context.getContentResolver().query(
                EasEmail.Messages.CONTENT_URI,
                new String[] {
                    "flag_status"
                },
                "_id=" + messageRowId,
                null,
                null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // Returning from inside the try still runs the finally block, so the cursor is
                    // closed on this path too.
                    return cursor.getInt(0);
                }
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Shows the window's indeterminate progress indicator while EasUtils reports that folders of
     * kind 2 are synchronizing, and hides it otherwise. A null activity is ignored.
     */
    public static void refreshSyncProcess(Activity activity) {
        if (activity != null) {
            boolean isSyncState =
                    EasUtils.isFolderSynchronizing(activity.getContentResolver(),
                            2);
            activity.setProgressBarIndeterminateVisibility(isSyncState);
        }
    }

    public static void messageMarkRead(Context context, long messageRowId, boolean read) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference defaults to false when it has never been set.
        boolean isReadSyncServer = prefs.getBoolean("read_sync_on_server", false);
        // When the preference is true, the request goes to the DontSyncOnServer variant; otherwise
        // it goes to requestReadItems. Both receive a one-element id array.
        if (isReadSyncServer) {
            SyncControllerService.requestReadItemsDontSyncOnServer(context, new long[] {
                messageRowId
            }, read);
        } else {
            SyncControllerService.requestReadItems(context, new long[] {
                messageRowId
            }, read);
        }
    }

    /**
     * Always uses the DontSyncOnServer request and ignores the preference.
     */
    public static void messageMarkReadDontSyncOnServer(Context context, long messageRowId, boolean read) {
        SyncControllerService.requestReadItemsDontSyncOnServer(context, new long[] {
            messageRowId
        }, read);
    }

    // Temporarily mark a message as read
    public static void requestTempReadItems(Context context, long messageRowId, boolean read) {
        // Chooses between the two temporary-read requests using the same preference and the same
        // branch direction as messageMarkRead.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isReadSyncServer = prefs.getBoolean("read_sync_on_server", false);
        if (isReadSyncServer) {
            SyncControllerService.requestTempReadItemsDontSyncOnServer(context, new long[] {
                messageRowId
            }, read);
        } else {
            SyncControllerService.requestTempReadItems(context, new long[] {
                messageRowId
            }, read);
        }
    }

    // Temporarily mark a message as read without writing back to the server
    public static void requestTempReadItemsDontSyncOnServer(Context context, long messageRowId, boolean read) {
        SyncControllerService.requestTempReadItemsDontSyncOnServer(context, new long[] {
            messageRowId
        }, read);
    }

    /**
     * Sets delete_sync_on_server to 1 on the matching message rows instead of removing them, and
     * returns the number of rows updated.
     */
    private static int messageDeleteDontSyncOnServer(Context context, String selection,
            String[] selectionArgs) {
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("delete_sync_on_server", 1);
        int result = contentResolver.update(EasEmail.Messages.CONTENT_URI, values, selection, selectionArgs);
        // update widget
        Intent intent = new Intent();
        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
        // The widget update is broadcast even when no row matched.
        context.sendBroadcast(intent);
        return result;
    }

    /**
     * Returns true when at least one row was updated or deleted. With no match, or a null
     * selection that the provider rejects, the result depends on the provider.
     */
    public static boolean messageDelete(Context context, String selection, String[] selectionArgs) {
        int result;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The preference key is the same string as the column that messageDeleteDontSyncOnServer
        // writes.
        boolean isDeleteSyncServer = prefs.getBoolean("delete_sync_on_server", false);
        ContentResolver contentResolver = context.getContentResolver();
        // When the preference is true, rows are only marked; otherwise they are deleted through
        // the messages URI.
        if (isDeleteSyncServer) {
            result =
                    messageDeleteDontSyncOnServer(context, selection,
                            selectionArgs);
        } else {
            result = contentResolver.delete(EasEmail.Messages.CONTENT_URI, selection, selectionArgs);
        }
        // Called in both branches, even when the result is zero.
        Utils.notifiyLastEmail(context, 2);
        return result > 0;
    }

    public static void messagesMove(Context context, long[] messageRowIds, long folderRowId) {
        SyncControllerService.requestMoveItems(context, messageRowIds, folderRowId);
    }

    public static void reSendMessages(Context context, long messageRowId) {
        // Long.MIN_VALUE is treated as "no message". Any other value, including zero or a negative
        // id, is passed to sendMail.
        if (messageRowId != Long.MIN_VALUE) {
            SyncControllerService.sendMail(context, messageRowId);
        }
    }

    /**
     * Deletes through CONTENT_SERVER_URI without checking any preference, and ignores the count of
     * deleted rows.
     */
    public static void messageLocalDelete(Activity activity, String where, String[] selectionArgs) {
        ContentResolver contentResolver = activity.getContentResolver();
        contentResolver.delete(EasEmail.Messages.CONTENT_SERVER_URI, where, selectionArgs);
        Utils.notifiyLastEmail(activity, 2);
    }

    /**
     * True only for accounts below EAS 12.0, since it returns the flag set in the constructor.
     */
    public boolean isHtmlEnable() {
        return mIsConvertHtmlSupported;
    }
}
