/*
 * Records sync results for one mailbox, both in its own SQLite database and in per-kind content
 * providers for mail, contacts, calendar, tasks and notes. The queue methods append AtomicTask
 * records to an in-memory list, and bulkExecute replays them in order, writing child rows keyed by
 * the new or updated parent row id and calling any attached platform operation, then empties the
 * list. Sync bookkeeping surrounds this: the start methods zero the bulk error counter and set
 * dirty and mark flags, each failed bulkExecute raises the counter, and the completion methods
 * store a new sync key and clear the dirty flag only while the counter is still zero. A folder
 * left dirty makes the next item sync throw DataIntegrityFailureException, and a dirty master
 * record makes the next folder sync delete every folder and restart from key "0". Static helpers
 * build quoted WHERE clauses and read single folder or item columns.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.platform.PlatformAssociateOperation;
import com.rentebex.sonyericsson.mail.providers.sync_calendar.PlatformCalendarOperation;
import com.rentebex.sonyericsson.mail.providers.sync_mail.PlatformMailOperation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import junit.framework.Assert;

/**
 * Each instance wraps one Mailbox and owns its own task queue and error counter, so queued work
 * and failure counts belong to that instance; the static helpers need only a ContentResolver.
 */
class MailboxManager {
    private final static String TAG = MailboxManager.class.getSimpleName();

    private final static boolean LOG_SQL = false;

    /**
     * Bundle keys that bulkExecute overwrites with its insert, update and delete counts;
     * setSyncItemsCompleted adds outdated-item deletions to AFFECTED_DELETES in the same Bundle.
     */
    public final static String AFFECTED_INSERTS = "AffectedInserts";
    public final static String AFFECTED_UPDATES = "AffectedUpdates";
    public final static String AFFECTED_DELETES = "AffectedDeletes";
    public final static String INSERTED_IDS = "InsertedIds";

    /**
     * Sub-table hints read only by an UPDATE task when a sub-table's value array is null: NORMAL
     * leaves existing child rows alone, DELETE_ITEMS_IF_NULL_VALUES deletes every child of the
     * updated row.
     */
    public final static int UPDATE_HINT_NORMAL = 0;
    public final static int UPDATE_HINT_DELETE_ITEMS_IF_NULL_VALUES = 1;

    private final Context mContext;
    private final Mailbox mMailbox;

    /**
     * Pending work in queue order; filled by the queue methods and emptied by every bulkExecute
     * run that reaches the database, whether it succeeds or fails.
     */
    private final ArrayList<AtomicTask> mTasks;
    /**
     * Number of failed bulkExecute runs since a start method last zeroed it; both completion
     * methods refuse to store a new sync key while it is non-zero.
     */
    private int mBulkExecuteErrorCount;

    /**
     * Task kinds dispatched by the switch in bulkExecute; INSERT and UPDATE_OR_INSERT_BY_FOLDER_ID
     * throw on a -1 row id, while COMMAND_INSERT ignores its insert result.
     */
    private final static int INSERT = 1;
    private final static int UPDATE = 2;
    private final static int DELETE = 3;
    private final static int COMMAND_INSERT = 4;
    private static final int UPDATE_OR_INSERT_BY_FOLDER_ID = 5;
    private static final int BULK_INSERT = 6;

    /**
     * Being true, a folder still marked dirty makes the start methods throw, and any bulk error
     * sends setSyncItemsCompleted down its failure branch.
     */
    private final static boolean STRICT_EXECUTION = true;

    /**
     * Thrown when a folder's sync_dirty flag is still 1 at the start of an item sync, meaning the
     * previous run ended with a bulk error or never reached its completion call; the message
     * carries the folder id.
     */
    public static class DataIntegrityFailureException extends Exception {
        private static final long serialVersionUID = 5213944696813496715L;

        public DataIntegrityFailureException(String folderId) {
            super(DataIntegrityFailureException.class.getSimpleName() + " - folderId:" + folderId);
        }
    }

    /**
     * The context is taken from the mailbox so both refer to the same source; the queue starts
     * empty and the error counter at zero.
     */
    public MailboxManager(Mailbox mailbox) {
        mContext = mailbox.mContext;
        mMailbox = mailbox;

        mTasks = new ArrayList<AtomicTask>();
        mBulkExecuteErrorCount = 0;
    }

    public Mailbox getMailbox() {
        return mMailbox;
    }

    /**
     * Clears download_ongoing through the attachments provider on every row where it is 1 and
     * returns how many rows changed; an event log entry is written only when at least one row was
     * reset.
     */
    public static int resetAttDownloadStatus(Context context) {
        final ContentResolver cr = context.getContentResolver();
        final ContentValues cv = new ContentValues();
        cv.put("download_ongoing", 0);

        final int nUpdated = cr.update(EmailProvider.Attachments.CONTENT_URI, cv, "download_ongoing=1", null);
        if (nUpdated > 0) {
            EasSettings.Eventlog.i(context, TAG, "Reset downloading status :" + nUpdated);
        }
        return nUpdated;
    }

    /**
     * Sums the rows whose sync_mark goes from 1 to 0 in the email, calendar, contacts and tasks
     * command tables, so 2 email rows and 1 calendar row return 3; notes commands are not touched
     * here.
     */
    public static int resetSyncDirtyStatus(Context context) {
        final ContentResolver cr = context.getContentResolver();
        final ContentValues cv = new ContentValues();
        cv.put("sync_mark", 0);

        final String where = "sync_mark=1";
        int nUpdated = 0;
        nUpdated += cr.update(EasEmail.Commands.CONTENT_URI, cv, where, null);
        nUpdated += cr.update(EasCalendar.Commands.CONTENT_URI, cv, where, null);
        nUpdated += cr.update(EasContacts.Commands.CONTENT_URI, cv, where, null);
        nUpdated += cr.update(EasTasks.Commands.CONTENT_URI, cv, where, null);
        if (nUpdated > 0) {
            EasSettings.Eventlog.i(context, TAG, "Reset sync_marked status :" + nUpdated);
        }
        return nUpdated;
    }

    private void clearTasks() {
        mTasks.clear();
    }

    /**
     * Maps a folder kind to the provider URI for its items; kinds 1 and 2 share the messages URI,
     * and any kind outside 1 to 6 gives null, which callers such as deleteItems pass on to the
     * resolver unchanged.
     */
    public static Uri getFolderItemsServerUri(int folderKind) {
        Uri folderUri = null;
        switch (folderKind) {
        case 1:
        case 2:
            folderUri = EasEmail.Messages.CONTENT_SERVER_URI;
            break;
        case 3:
            folderUri = EasContacts.Contacts.CONTENT_SERVER_URI;
            break;
        case 4:
            folderUri = EasCalendar.Events.CONTENT_SERVER_URI;
            break;
        case 5:
            folderUri = EasTasks.Tasks.CONTENT_SERVER_URI;
            break;
        case 6:
            folderUri = EasNotes.Notes.CONTENT_SERVER_URI;
            break;
        default:
            break;
        }
        return folderUri;
    }

    /**
     * Returns the folder type for new items of kinds 3 to 6 (3 gives 9, 4 gives 8, 5 gives 7, 6
     * gives 10); kinds 1 and 2 and every other value throw IllegalArgumentException.
     */
    public static int getDefaultFolderTypeForNewItem(int folderKind) {
        int folderType;
        switch (folderKind) {
        case 3:
            folderType = 9;
            break;
        case 4:
            folderType = 8;
            break;
        case 5:
            folderType = 7;
            break;
        case 6:
            folderType = 10;
            break;
        default:
            throw new IllegalArgumentException("not supported folderKind for newItem:" + folderKind);
        }
        return folderType;
    }

    /**
     * sqlEscapeString wraps the id in single quotes and doubles any quote inside it, so the id a'b
     * becomes folder_id='a''b' and stays one string literal.
     */
    public static String getFolderWhere(String folderId) {
        final String where = "folder_id=" + DatabaseUtils.sqlEscapeString(folderId);
        return where;
    }

    /**
     * Builds _id IN (...) from folder row ids, with the list text written by Utils.appendAsCsv.
     */
    public static String getFoldersWhere(long[] folderRids) {
        final StringBuilder sb = new StringBuilder();
        sb.append("_id IN (");
        Utils.appendAsCsv(sb, folderRids);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Builds folder_id IN (...); the text of each id is whatever Utils.appendAsCsv writes, as this
     * method adds no quoting of its own.
     */
    public static String getFoldersWhere(String[] folderIds) {
        final StringBuilder sb = new StringBuilder();
        sb.append("folder_id IN (");
        Utils.appendAsCsv(sb, folderIds);
        sb.append(")");
        return sb.toString();
    }

    /**
     * Clause for one item in one folder with both values quoted: folder 5 and item 9:1 give
     * folder_id='5' AND item_id='9:1'.
     */
    public static String getItemWhere(String folderId, String itemId) {
        final String where = "folder_id=" + DatabaseUtils.sqlEscapeString(folderId) + " AND "
                + "item_id=" + DatabaseUtils.sqlEscapeString(itemId);
        return where;
    }

    /**
     * Each item id is quoted and the ids are comma-separated: folder A with items x and y gives
     * folder_id='A' AND item_id IN ('x','y').
     */
    public static String getItemsWhere(String folderId, String[] itemIds) {
        final StringBuilder sb = new StringBuilder();
        sb.append("folder_id=");
        DatabaseUtils.appendEscapedSQLString(sb, folderId);
        sb.append(" AND item_id IN (");
        for (int i = 0; i < itemIds.length; i++) {
            if (i > 0)
                sb.append(',');
            DatabaseUtils.appendEscapedSQLString(sb, itemIds[i]);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Row ids are numbers and are appended unquoted: {3, 5} gives _id IN (3,5).
     */
    public static String getItemsWhere(long[] itemRids) {
        final StringBuilder sb = new StringBuilder();
        sb.append("_id IN (");
        for (int i = 0; i < itemRids.length; i++) {
            if (i > 0)
                sb.append(',');
            sb.append(itemRids[i]);
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * True when the folder id has at least one row under the kind's folders URI; a null cursor
     * counts as not found, and the finally block closes the cursor on the early return too.
     */
    public static boolean isFolderExist(ContentResolver cr, int folderKind, String folderId) {
        final Uri uri = EasUtils.getFoldersUri(folderKind);

        final Cursor c = cr.query(uri, new String[] { "_id" }, getFolderWhere(folderId), null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    return true;
                }
            }
            finally {
                c.close();
            }
        }
        return false;
    }

    /**
     * Same check as isFolderExist, but against the kind's items URI for one folder and item pair.
     */
    public static boolean isItemExist(ContentResolver cr, int folderKind, String folderId, String itemId) {
        final Uri uri = EasUtils.getItemsUri(folderKind);

        final Cursor c = cr.query(uri, new String[] { "_id" }, getItemWhere(folderId, itemId), null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    return true;
                }
            }
            finally {
                c.close();
            }
        }
        return false;
    }

    /**
     * Counts matching rows in the mailbox's own messages table rather than through a provider; a
     * database that is not ready reports false.
     */
    public boolean isMessageExist(String folderId, String itemId) {
        final SQLiteDatabase db;
        try {
            db = mMailbox.getDb();
        }
        catch (Mailbox.MailboxNotReadyException e) {
            return false;
        }
        final Cursor c = db.query("messages", new String[] { "COUNT(*)" }, getItemWhere(folderId, itemId), null, null,
                null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getInt(0) > 0;
                }
            }
            finally {
                c.close();
            }
        }
        return false;
    }

    /**
     * Reads sync_mark from the first row matching the given row ids, so with several ids only one
     * folder's flag decides the result. A null cursor or no matching row throws
     * IllegalStateException instead of returning false.
     */
    public static boolean isSyncMarkFolder(ContentResolver cr, int folderKind, long[] folderRids) {
        final Uri uri = EasUtils.getFoldersUri(folderKind);

        final Cursor c = cr.query(uri, new String[] { "sync_mark" }, getFoldersWhere(folderRids), null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return (c.getInt(0) == 1) ? true : false;
                }
            }
            finally {
                c.close();
            }
        }

        throw new IllegalStateException("foler not found:" + getFoldersWhere(folderRids));
    }

    /**
     * Single-folder variant: true only when sync_mark is exactly 1, and a folder that is not found
     * throws IllegalStateException.
     */
    public static boolean isSyncMarkFolder(ContentResolver cr, int folderKind, String folderId) {
        final Uri uri = EasUtils.getFoldersUri(folderKind);

        final Cursor c = cr.query(uri, new String[] { "sync_mark" }, getFolderWhere(folderId), null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return (c.getInt(0) == 1) ? true : false;
                }
            }
            finally {
                c.close();
            }
        }

        throw new IllegalStateException("foler not found:" + getFolderWhere(folderId));
    }

    /**
     * True only when sync_dirty is 1; both start methods use it to refuse a new item sync for a
     * folder left dirty, and a folder that is not found throws IllegalStateException.
     */
    public static boolean isSyncDirtyFolder(ContentResolver cr, int folderKind, String folderId) {
        final Uri uri = EasUtils.getFoldersUri(folderKind);
        final Cursor c = cr.query(uri, new String[] { "sync_dirty" }, getFolderWhere(folderId), null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return (c.getInt(0) == 1) ? true : false;
                }
            }
            finally {
                c.close();
            }
        }
        throw new IllegalStateException("foler not found:" + getFolderWhere(folderId));
    }

    /**
     * Looks the folder up with a bound argument instead of a quoted literal and returns its
     * folder_type, or 0 when no folder matches or the cursor is null.
     */
    public static int getFolderType(ContentResolver cr, int folderKind, String folderId) {
        final Uri uri = EasUtils.getFoldersUri(folderKind);
        final Cursor c = cr.query(uri, new String[] { "folder_type" },
                "folder_id=?", new String[] { folderId }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getInt(0);
                }
            }
            finally {
                c.close();
            }
        }
        return 0;
    }

    /**
     * Returns the _id of the first matching item from the kind's items URI, or -1 when none
     * matches.
     */
    public static long getItemRid(ContentResolver cr, int folderKind, String folderId, String itemId) {
        final Uri uri = EasUtils.getItemsUri(folderKind);
        final Cursor c = cr.query(uri, new String[] { "_id" }, getItemWhere(folderId, itemId), null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getInt(0);
                }
            }
            finally {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Returns the folder's _id from the kind's folders URI, or -1 when no folder matches.
     */
    public static long getFolderRid(ContentResolver cr, int folderKind, String folderId) {
        final Uri uri = EasUtils.getFoldersUri(folderKind);
        final Cursor c = cr.query(uri, new String[] { "_id" }, "folder_id=?",
                new String[] { folderId }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getInt(0);
                }
            }
            finally {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Queries the all_folders table directly; returns null when the mailbox database is not ready,
     * otherwise an open cursor that the caller must close.
     */
    public Cursor fetchAllFolders(String[] projection, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final SQLiteDatabase db;
        try {
            db = mMailbox.getDb();
        }
        catch (Mailbox.MailboxNotReadyException e) {
            e.printStackTrace();
            return cursor;
        }

        cursor = db.query("all_folders", projection, selection, selectionArgs, null, null, null);
        return cursor;
    }

    /**
     * Returns -1 both when the database is not ready and when the count query yields no row; an
     * empty table gives 0, not -1.
     */
    public int getAllFoldersCount() {
        final SQLiteDatabase db;
        try {
            db = mMailbox.getDb();
        }
        catch (Mailbox.MailboxNotReadyException e) {
            e.printStackTrace();
            return -1;
        }

        final Cursor c = db.rawQuery("select count(*) from all_folders", null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getInt(0);
                }
            }
            finally {
                c.close();
            }
        }
        return -1;
    }

    /**
     * Copies the first matching all_folders row into ContentValues, every column read as a string
     * and keyed by its projection name; projection must be non-null because it is iterated.
     * Returns null when no row matches or the database is not ready.
     */
    public ContentValues fetchFolderFromAllFolders(String[] projection, String selection, String[] selectionArgs) {
        ContentValues values = null;

        final SQLiteDatabase db;
        try {
            db = mMailbox.getDb();
        }
        catch (Mailbox.MailboxNotReadyException e) {
            e.printStackTrace();
            return null;
        }
        final Cursor c = db.query("all_folders", projection, selection, selectionArgs, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    values = new ContentValues();
                    for (String columnName : projection)
                        values.put(columnName, c.getString(c.getColumnIndex(columnName)));
                }
            }
            finally {
                c.close();
            }
        }

        return values;
    }

    /**
     * Provider-based twin of fetchFolderFromAllFolders: uses the kind's folders URI, returns null
     * for an unknown kind or when no row matches, and stores each projected column as a string.
     */
    public static ContentValues fetchFolder(ContentResolver resolver, int folderKind, String[] projection,
            String selection, String[] selectionArgs) {
        ContentValues values = null;
        Uri foldersUri = EasUtils.getFoldersUri(folderKind);
        if (foldersUri != null) {
            final Cursor c = resolver.query(foldersUri, projection, selection, selectionArgs, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        values = new ContentValues();
                        for (String columnName : projection)
                            values.put(columnName, c.getString(c.getColumnIndex(columnName)));
                    }
                }
                finally {
                    c.close();
                }
            }
        }
        return values;
    }

    /**
     * Sums unread_count over folders with the given row ids, reading the mailbox database
     * directly; a sum of zero or below is reported as 0, and so is a database that is not ready.
     */
    public int getTotalUnreadCount(long[] folderRids) {
        int totalCount = 0;
        final StringBuilder sb = new StringBuilder();
        sb.append("SELECT SUM(unread_count) FROM folders WHERE _id IN (");
        Utils.appendAsCsv(sb, folderRids);
        sb.append(")");

        final SQLiteDatabase db;
        try {
            db = mMailbox.getDb();
        }
        catch (Mailbox.MailboxNotReadyException e) {
            return totalCount;
        }
        final Cursor c = db.rawQuery(sb.toString(), null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    totalCount = c.getInt(0);
                    if (totalCount <= 0) {
                        totalCount = 0;
                    }
                }
            }
            finally {
                c.close();
            }
        }
        return totalCount;
    }

    /**
     * Same sum selected by folder_type; a null or empty array skips the query and returns 0, and
     * unlike the row-id variant a negative sum is returned unchanged.
     */
    public int getTotalUnreadCount(int[] folderTypes) {
        int totalCount = 0;
        if (folderTypes != null && folderTypes.length > 0) {
            final StringBuilder sb = new StringBuilder();
            sb.append("SELECT SUM(unread_count) FROM folders WHERE folder_type IN (");
            Utils.appendAsCsv(sb, folderTypes);
            sb.append(")");

            final SQLiteDatabase db;
            try {
                db = mMailbox.getDb();
            }
            catch (Mailbox.MailboxNotReadyException e) {
                return totalCount;
            }
            final Cursor c = db.rawQuery(sb.toString(), null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        totalCount = c.getInt(0);
                    }
                }
                finally {
                    c.close();
                }
            }
        }
        return totalCount;
    }

    /**
     * Deletes item rows by _id through the kind's items URI and reports whether at least one row
     * was removed.
     */
    public boolean deleteItems(int folderKind, long[] itemRids) {
        final Uri uri = getFolderItemsServerUri(folderKind);
        final int nDeleted = mContext.getContentResolver().delete(uri, getItemsWhere(itemRids), null);
        return (nDeleted > 0) ? true : false;
    }

    /**
     * When the item exists, only body, body_type and body_truncated are written and every other
     * key is dropped; otherwise the full values are inserted with folder_id and item_id added.
     * body_type and body_truncated must be present because they are unboxed to int. On the insert
     * path the caller's ContentValues gains the two id keys; on the update path it is left
     * unchanged, since a fresh object is built.
     */
    public boolean addOrReplaceBodyFetchItem(int folderKind, ContentValues values, String folderId, String itemId,
            boolean notify) {
        final ContentResolver cr = mContext.getContentResolver();
        final Uri uri = getFolderItemsServerUri(folderKind);

        final String where = getItemWhere(folderId, itemId);
        final Cursor c = cr.query(uri, new String[] { "_id" }, where, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    final String body = values.getAsString("body");
                    final int bodyType = values.getAsInteger("body_type");
                    final int bodyTruncated = values.getAsInteger("body_truncated");

                    values = new ContentValues();
                    values.put("body", body);
                    values.put("body_type", bodyType);
                    values.put("body_truncated", bodyTruncated);

                    final int nUpdated = cr.update(uri, values, where, null);
                    if (nUpdated > 0) {
                        return true;
                    }
                    else {
                        Log.e(TAG, "addOrReplaceBodyFetchItem - db.update error");
                        return false;
                    }
                }
            }
            finally {
                c.close();
            }
        }
        values.put("folder_id", folderId);
        values.put("item_id", itemId);
        final Uri insertedUri = cr.insert(uri, values);
        if (insertedUri != null) {
            return true;
        }
        return false;
    }

    /**
     * Like addOrReplaceBodyFetchItem, but an existing item gets every key of values. Returns false
     * when an item matched yet the update changed no row, or when the insert returned null; the
     * insert path adds folder_id and item_id to the caller's values.
     */
    public boolean addOrReplaceItem(int folderKind, ContentValues values, String folderId, String itemId, boolean notify) {
        final ContentResolver cr = mContext.getContentResolver();
        final Uri uri = getFolderItemsServerUri(folderKind);

        final String where = getItemWhere(folderId, itemId);
        final Cursor c = cr.query(uri, new String[] { "_id" }, where, null, null);
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    final int nUpdated = cr.update(uri, values, where, null);
                    if (nUpdated > 0) {
                        return true;
                    }
                    else {
                        Log.e(TAG, "addOrReplaceItem - db.update error");
                        return false;
                    }
                }
            }
            finally {
                c.close();
            }
        }
        values.put("folder_id", folderId);
        values.put("item_id", itemId);
        final Uri insertedUri = cr.insert(uri, values);
        if (insertedUri != null) {
            return true;
        }
        return false;
    }

    /**
     * Updates attachments rows in the mailbox database directly and, when notify is set and a row
     * changed, notifies observers of the messages URI; returns false when the database is not
     * ready or no row matched.
     */
    private boolean updateAttachmentInternal(ContentValues values, String where, boolean notify) {
        final SQLiteDatabase db;
        try {
            db = getMailbox().getDb();
        }
        catch (Mailbox.MailboxNotReadyException e) {
            return false;
        }
        if (db.update("attachments", values, where, null) > 0) {
            if (notify) {
                final ContentResolver cr = mContext.getContentResolver();
                cr.notifyChange(EasEmail.Messages.CONTENT_URI, null);
            }
            return true;
        }
        return false;
    }

    /**
     * Queues two inserts holding the same ContentValues object: one into all_folders and, when the
     * kind has a folders URI, one into that provider with account_name as a query parameter. The
     * provider URI comes from the values' folder_kind, not from the folderKind argument, so values
     * must hold folder_kind.
     */
    public void queueInsertFolder(int folderKind, ContentValues values, final String accountName) {
        mTasks.add(new AtomicTask(INSERT, "all_folders", values, null, null));
        final Uri folderUri = EasUtils.getFoldersUri(values.getAsInteger("folder_kind"));
        if (folderUri != null) {
            final Uri uri = folderUri.buildUpon().appendQueryParameter("account_name", accountName).build();
            mTasks.add(new AtomicTask(INSERT, uri, values, null, null));
        }
    }

    /**
     * Queues an all_folders update, then an update-or-insert against the kind's provider. Both
     * tasks hold the same ContentValues, so removing folder_id here also removes it from the
     * all_folders update when bulkExecute runs; the update-or-insert branch puts it back from
     * whereArgs before it inserts.
     */
    public void queueUpdateFolder(int folderKind, ContentValues values, String folderId, final String accountName) {
        final String where = "folder_id=?";
        mTasks.add(new AtomicTask(UPDATE, "all_folders", values, where, new String[] { folderId }));

        final Uri folderUri = EasUtils.getFoldersUri(folderKind);
        if (folderUri != null) {
            if (values.containsKey("folder_id")) {
                values.remove("folder_id");
            }
            final Uri uri = folderUri.buildUpon().appendQueryParameter("account_name", accountName).build();
            mTasks.add(new AtomicTask(UPDATE_OR_INSERT_BY_FOLDER_ID, uri, values, where, new String[] { folderId }));
        }
    }

    /**
     * Queues deletes of the folder row from all_folders and from the kind's provider; the folder's
     * items and sub-folders are not queued here.
     */
    public void queueDeleteFolder(int folderKind, String folderId, final String accountName) {
        final String where = "folder_id=?";
        mTasks.add(new AtomicTask(DELETE, "all_folders", null, where, new String[] { folderId }));

        final Uri folderUri = EasUtils.getFoldersUri(folderKind);
        if (folderUri != null) {
            final Uri uri = folderUri.buildUpon().appendQueryParameter("account_name", accountName).build();
            mTasks.add(new AtomicTask(DELETE, uri, null, where, new String[] { folderId }));
        }
    }

    /**
     * Contact tasks go through the contacts provider URI with no sub-tables and no platform
     * operation.
     */
    public void queueInsertContact(ContentValues values) {
        mTasks.add(new AtomicTask(INSERT, EasContacts.Contacts.CONTENT_SERVER_URI, values, null, null, null));
    }

    /**
     * folder_id is added only when absent, so a caller can supply a different folder_id to move
     * the item while the WHERE still matches it by its current folder.
     */
    public void queueUpdateContact(ContentValues values, String folderId, String itemId) {
        if (!values.containsKey("folder_id")) {
            values.put("folder_id", folderId);
        }

        final String where = "folder_id=? AND item_id=?";
        mTasks.add(new AtomicTask(UPDATE, EasContacts.Contacts.CONTENT_SERVER_URI, values, where, new String[] {
                folderId, itemId }));
    }

    public void queueDeleteContact(String folderId, String itemId) {
        final String where = "folder_id=? AND item_id=?";
        mTasks.add(new AtomicTask(DELETE, EasContacts.Contacts.CONTENT_SERVER_URI, null, where, new String[] {
                folderId, itemId }));
    }

    /**
     * The event insert carries two provider sub-tables, attendees and exceptions, which
     * bulkExecute fills with event_id set to the new event row id; a null array inserts nothing
     * for that sub-table. The platform operation is built now from the same objects and runs after
     * the child inserts.
     */
    public void queueInsertCalendar(final String accountName, ContentValues values, ContentValues[] attendeeValues,
            ContentValues[] exceptionValues) {
        mTasks.add(new AtomicTask(INSERT, EasCalendar.Events.CONTENT_SERVER_URI, values, null, null,
                new AtomicTask.SubTableItem[] {
        new AtomicTask.SubTableItem(EasCalendar.EasAttendees.CONTENT_SERVER_URI, "event_id",
                attendeeValues, UPDATE_HINT_NORMAL),
        new AtomicTask.SubTableItem(EasCalendar.Exceptions.CONTENT_SERVER_URI, "event_id",
                exceptionValues, UPDATE_HINT_NORMAL)
        }, PlatformCalendarOperation.createOperation(mContext.getContentResolver(), values, attendeeValues,
                exceptionValues, accountName)));
    }

    /**
     * In bulkExecute the platform delete operation runs before the event rows are removed and
     * receives the same WHERE and arguments.
     */
    public void queueDeleteCalendar(String folderId, final String accountName, String itemId) {
        final String where = "folder_id=? AND item_id=?";
        mTasks.add(new AtomicTask(DELETE, EasCalendar.Events.CONTENT_SERVER_URI, null, where, new String[] {
                folderId, itemId }, null, PlatformCalendarOperation.createDatabaseEmptyOperation(mContext
                        .getContentResolver(), accountName)));

    }

    /**
     * Passes NORMAL hints, so a null attendee or exception array leaves the existing child rows
     * unchanged.
     */
    public void queueUpdateCalendar(final String accountName, ContentValues values, String folderId, String itemId,
            ContentValues[] attendeeValues, ContentValues[] exceptionValues) {
        queueUpdateCalendar(accountName, values, folderId, itemId, attendeeValues, UPDATE_HINT_NORMAL, exceptionValues,
                UPDATE_HINT_NORMAL);
    }

    /**
     * A non-null attendee or exception array replaces all existing children of the event; a null
     * array removes them only when its hint is UPDATE_HINT_DELETE_ITEMS_IF_NULL_VALUES. The
     * platform update is called in bulkExecute even when no event row matched.
     */
    public void queueUpdateCalendar(final String accountName, ContentValues values, String folderId, String itemId,
            ContentValues[] attendeeValues, int attendeeUpdateHint, ContentValues[] exceptionValues, int exceptionHint) {

        if (!values.containsKey("folder_id")) {
            values.put("folder_id", folderId);
        }

        final String where = "folder_id=? AND item_id=?";
        mTasks.add(new AtomicTask(UPDATE, EasCalendar.Events.CONTENT_SERVER_URI, values, where, new String[] {
                folderId, itemId }, new AtomicTask.SubTableItem[] {
        new AtomicTask.SubTableItem(EasCalendar.EasAttendees.CONTENT_SERVER_URI, "event_id",
                attendeeValues, attendeeUpdateHint),
        new AtomicTask.SubTableItem(EasCalendar.Exceptions.CONTENT_SERVER_URI, "event_id",
                exceptionValues, exceptionHint)
        }, PlatformCalendarOperation.createOperation(mContext.getContentResolver(), values, attendeeValues,
                exceptionValues, accountName)));

    }

    /**
     * Task items use the tasks provider URI with no sub-tables and no platform operation.
     */
    public void queueInsertTask(ContentValues values) {
        mTasks.add(new AtomicTask(INSERT, EasTasks.Tasks.CONTENT_SERVER_URI, values, null, null, null));
    }

    /**
     * As with contacts, folder_id is filled in only when the caller has not set one.
     */
    public void queueUpdateTask(ContentValues values, String folderId, String itemId) {
        if (!values.containsKey("folder_id")) {
            values.put("folder_id", folderId);
        }

        final String where = "folder_id=? AND item_id=?";
        mTasks.add(new AtomicTask(UPDATE, EasTasks.Tasks.CONTENT_SERVER_URI, values, where, new String[] { folderId,
                itemId }));
    }

    public void queueDeleteTask(String folderId, String itemId) {
        final String where = "folder_id=? AND item_id=?";
        mTasks.add(new AtomicTask(DELETE, EasTasks.Tasks.CONTENT_SERVER_URI, null, where, new String[] { folderId,
                itemId }));
    }

    /**
     * Notes follow the same pattern as tasks, through the notes provider URI.
     */
    public void queueInsertNote(ContentValues values) {
        mTasks.add(new AtomicTask(INSERT, EasNotes.Notes.CONTENT_SERVER_URI, values, null, null, null));
    }

    /**
     * folder_id is filled in only when absent; the WHERE always matches the passed folder and item
     * ids.
     */
    public void queueUpdateNote(ContentValues values, String folderId, String itemId) {
        if (!values.containsKey("folder_id")) {
            values.put("folder_id", folderId);
        }

        final String where = "folder_id=? AND item_id=?";
        mTasks.add(new AtomicTask(UPDATE, EasNotes.Notes.CONTENT_SERVER_URI, values, where, new String[] { folderId,
                itemId }));
    }

    public void queueDeleteNote(String folderId, String itemId) {
        final String where = "folder_id=? AND item_id=?";
        mTasks.add(new AtomicTask(DELETE, EasNotes.Notes.CONTENT_SERVER_URI, null, where, new String[] { folderId,
                itemId }));
    }

    /**
     * Stores the array for a single ContentResolver.bulkInsert call; the count the provider
     * returns is added to the insert total.
     */
    public void queueBulkInsert(final Uri contentUri, final ContentValues[] bulkValues) {
        mTasks.add(AtomicTask.createBulkInsertTask(contentUri, bulkValues));
    }

    /**
     * Attachments, meeting request and flags are sub-tables written straight to the mailbox
     * database, each row given message_id equal to the new message row id; a single meeting
     * request or flag row is wrapped in a one-element array, and null means no row. The mail
     * platform operation receives the new row id after those inserts.
     */
    public void queueInsertMessage(ContentValues values, ContentValues[] attachmentsValues,
            ContentValues meetingRequestValues, ContentValues flagValues, int folderType) {
        mTasks
                .add(new AtomicTask(INSERT, EasEmail.Messages.CONTENT_SERVER_URI, values, null, null, new AtomicTask.SubTableItem[] {
                new AtomicTask.SubTableItem("attachments", "message_id",
                        attachmentsValues, UPDATE_HINT_NORMAL),
                new AtomicTask.SubTableItem("meeting_requests", "message_id",
                        meetingRequestValues != null ? new ContentValues[] { meetingRequestValues } : null,
                                UPDATE_HINT_NORMAL),
                        new AtomicTask.SubTableItem("flags", "message_id",
                                flagValues != null ? new ContentValues[] { flagValues } : null, UPDATE_HINT_NORMAL)
                }, new PlatformMailOperation(mContext, values, folderType)));
    }

    /**
     * Only the flags sub-table is attached: a non-null flagValues replaces the message's flag
     * rows, and null leaves them as they are because the hint is NORMAL.
     */
    public void queueUpdateMessage(ContentValues values, String folderId, String messageId, ContentValues flagValues,
            int folderType) {
        if (!values.containsKey("folder_id")) {
            values.put("folder_id", folderId);
        }

        final String where = "folder_id=? AND item_id=?";
        mTasks.add(new AtomicTask(UPDATE, EasEmail.Messages.CONTENT_SERVER_URI, values, where, new String[] { folderId,
                messageId }, new AtomicTask.SubTableItem[] { new AtomicTask.SubTableItem("flags",
                        "message_id", flagValues != null ? new ContentValues[] { flagValues }
                        : null, UPDATE_HINT_NORMAL) }));
    }

    /**
     * Deletes one message by folder and item id through the messages provider, with no sub-tables
     * and no platform operation.
     */
    public void queueDeleteMessage(String folderId, String itemId, int folderType) {
        final String where = "folder_id=? AND item_id=?";
        mTasks.add(new AtomicTask(DELETE, EasEmail.Messages.CONTENT_SERVER_URI, null, where, new String[] { folderId,
                itemId }, null));
    }

    /**
     * Deletes every message of the folder through the messages provider URI.
     */
    public void queueDeleteMessages(String folderId) {
        final String where = "folder_id=?";
        mTasks.add(new AtomicTask(DELETE, EasEmail.Messages.CONTENT_SERVER_URI, null, where, new String[] { folderId }));
    }

    /**
     * Inserts a local message together with its meta data and attachments in one transaction.
     */
    public long insertLocalMessage(ContentValues values, ContentValues metaValues, ContentValues[] attachmentsValues) {
        final SQLiteDatabase db;
        try {
            db = getMailbox().getDb();
        }
        catch (Mailbox.MailboxNotReadyException e) {
            return -1;
        }
        long rowId = -1;
        // The message, its meta row and its attachments share one transaction, so the child rows
        // commit together with the message.
        db.beginTransaction();
        try {
            rowId = db.insert("messages", null, values);
            // If the message insert fails, no child row is written, the transaction is still
            // marked successful and -1 is returned; the results of the child inserts are not
            // checked.
            if (rowId != -1) {
                if (metaValues != null) {
                    // metaValues and each attachment's values are changed in place to carry the
                    // new message_id.
                    metaValues.put("message_id", rowId);
                    db.insert("local_messages_meta", null, metaValues);
                }
                if (attachmentsValues != null) {
                    for (ContentValues cv : attachmentsValues) {
                        cv.put("message_id", rowId);
                        db.insert("attachments", null, cv);
                    }
                }
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }

        // Observers are notified after the transaction ends, whether or not a row was inserted.
        final ContentResolver cr = mContext.getContentResolver();
        cr.notifyChange(EasEmail.Messages.CONTENT_URI, null);

        return rowId;
    }

    /**
     * When the message update changes a row, its meta row and attachments are replaced wholesale:
     * existing rows are deleted, then the new ones inserted, so a null metaValues or
     * attachmentsValues leaves the message with none. If no row matched, nothing else changes, but
     * observers are still notified.
     */
    public void updateLocalMessage(long messageId, ContentValues values, ContentValues metaValues,
            ContentValues[] attachmentsValues) {
        final SQLiteDatabase db;
        try {
            db = getMailbox().getDb();
        }
        catch (Mailbox.MailboxNotReadyException e) {
            return;
        }
        db.beginTransaction();
        try {
            if (db.update("messages", values, "_id=" + messageId, null) > 0) {
                if (messageId != -1) {
                    db.delete("local_messages_meta", "message_id=" + messageId, null);
                    if (metaValues != null) {
                        metaValues.put("message_id", messageId);
                        db.insert("local_messages_meta", null, metaValues);
                    }
                    db.delete("attachments", "message_id=" + messageId, null);

                    if (attachmentsValues != null) {
                        for (ContentValues cv : attachmentsValues) {
                            cv.put("message_id", messageId);
                            db.insert("attachments", null, cv);
                        }
                    }
                }
            }
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
        }
        final ContentResolver cr = mContext.getContentResolver();
        cr.notifyChange(EasEmail.Messages.CONTENT_URI, null);
    }
    /**
     * Marks one attachment as downloading and notifies message observers; resetAttDownloadStatus
     * clears such flags in bulk.
     */
    public boolean setAttachmentDownloadStarted(long rid) {
        final ContentValues values = new ContentValues();
        values.put("download_ongoing", 1);

        final String where = "_id=" + rid;
        return updateAttachmentInternal(values, where, true);
    }

    /**
     * A null dataPath or mimeType explicitly clears that column; size is written only when
     * positive, so 0 keeps whatever _size the row already had.
     */
    public boolean setAttachmentDownloadCompleted(long rid, String dataPath, String mimeType, long size) {
        final ContentValues values = new ContentValues();
        values.put("download_ongoing", 0);
        if (dataPath == null) {
            values.putNull("_data");
        }
        else {
            values.put("_data", dataPath);
        }
        if (mimeType == null) {
            values.putNull("mime_type");
        }
        else {
            values.put("mime_type", mimeType);
        }
        if (size > 0) {
            values.put("_size", size);
        }
        final String where = "_id=" + rid;
        return updateAttachmentInternal(values, where, true);
    }

    /**
     * Reads sync_dirty from the first sync_master row; a database that is not ready reports false,
     * but a missing row throws IllegalStateException.
     */
    public boolean isMasterSyncDirty() {
        final SQLiteDatabase db;
        try {
            db = getMailbox().getDb();
        }
        catch (Mailbox.MailboxNotReadyException e1) {
            return false;
        }
        final Cursor c = db.query("sync_master", new String[] { "sync_dirty" }, null, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return (c.getInt(0) == 1) ? true : false;
                }
            }
            finally {
                c.close();
            }
        }
        throw new IllegalStateException("master sync_key not found");
    }

    /**
     * Returns the master sync key, null when the database is not ready, and throws
     * IllegalStateException when sync_master has no row.
     */
    public String getMasterSyncKey() {
        try {
            final SQLiteDatabase db = getMailbox().getDb();
            final Cursor c = db.query("sync_master", new String[] { "sync_key" }, null, null, null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getString(0);
                    }
                }
                finally {
                    c.close();
                }
            }
        }
        catch (Mailbox.MailboxNotReadyException e) {
            return null;
        }
        throw new IllegalStateException("master sync_key not found");
    }

    /**
     * Starts a folder sync by zeroing the error counter and setting sync_dirty and sync_mark on
     * sync_master. When the previous folder sync left the master dirty, the key is reset to "0"
     * and every provider's folders are deleted first, so the folder list is rebuilt. Returns false
     * when no master row changed or the database is not ready.
     */
    public boolean setMasterSyncStarted() {
        boolean updated = true;
        resetBulkExecuteErrorCount();

        final ContentValues values = new ContentValues();

        // isMasterSyncDirty throws IllegalStateException when sync_master has no row, and that
        // exception escapes this method.
        if (isMasterSyncDirty()) {
            EasSettings.Eventlog.w(mContext, TAG, "Previous FolderSync has dirty flag");
            values.put("sync_key", "0");

            // full initial sync! so delete ALL folders!
            final ContentResolver cr = mContext.getContentResolver();
            cr.delete(EasTasks.Folders.CONTENT_URI, null, null);

            cr.delete(EasContacts.Folders.CONTENT_URI, null, null);
            cr.delete(EasCalendar.Folders.CONTENT_URI, null, null);
            cr.delete(EasNotes.Folders.CONTENT_URI, null, null);

            // フォルダを全消去する
            cr.delete(EmailProvider.Folders.CONTENT_URI, null, null);

            cr.delete(EmailProvider.Folders.CONTENT_URI_ALL, null, null);
        }

        // The dirty flag set here is cleared only by a setMasterSyncCompleted call that sees no
        // bulk errors and a non-null key.
        values.put("sync_dirty", 1);
        values.put("sync_mark", 1);
        try {
            if (getMailbox().getDb().update("sync_master", values, null, null) <= 0) {
                updated = false;
            }
        }
        catch (Mailbox.MailboxNotReadyException e) {
            e.printStackTrace();
            updated = false;
        }
        return updated;
    }

    /**
     * Always clears sync_mark and stamps sync_date; the new key is stored and sync_dirty cleared
     * only when no bulkExecute failed since setMasterSyncStarted and syncKey is non-null.
     * Otherwise the master stays dirty and the next setMasterSyncStarted performs the full reset.
     * Afterwards the sub-folders of folders with folder_type 4 are removed.
     */
    public void setMasterSyncCompleted(String syncKey) {
        final ContentValues values = new ContentValues();
        values.put("sync_mark", 0);
        values.put("sync_date", System.currentTimeMillis());
        if (mBulkExecuteErrorCount == 0 && syncKey != null) {
            values.put("sync_key", syncKey);
            values.put("sync_dirty", 0);
        }

        try {
            // The account lookup comes before the update, so if the account is not ready the
            // exception skips the sync_master update as well as the cleanup.
            final String accountName = Account.getDefault(mContext).getString("email_address");
            final SQLiteDatabase db = getMailbox().getDb();
            db.update("sync_master", values, null, null);
            cleanupDeletedFoldersChildren(db, accountName);
        }
        catch (Mailbox.MailboxNotReadyException e) {
            e.printStackTrace();
        }
        catch (Account.AccountNotReadyException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds every all_folders row with folder_type 4 and removes its descendants; each matching
     * folder is passed as root and is itself kept.
     */
    private void cleanupDeletedFoldersChildren(SQLiteDatabase db, final String accountName) {
        final String[] projection = new String[] { "folder_kind", "folder_id" };

        final Cursor c = db.query("all_folders", projection, "folder_type=4", null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        deleteSubFoldersRecursively(db, c.getInt(0), c.getString(1), true, accountName);
                    } while (c.moveToNext());
                }
            }
            finally {
                c.close();
            }
        }
    }

    /**
     * Depth-first: the current folder is deleted from its kind's provider unless it is the root,
     * then its children are found by parent_id in all_folders and handled the same way.
     * all_folders is not modified here, so the child lookup still sees the whole tree. An unknown
     * kind skips the delete but still recurses, and a null folder id fails the assertion.
     */
    private void deleteSubFoldersRecursively(SQLiteDatabase db, final int folderKind, final String parentFolderId,
            boolean isRoot, final String accountName) {

        Assert.assertNotNull(parentFolderId);

        final String[] projection = new String[] { "folder_kind", "folder_id" };
        final Uri folderUri = EasUtils.getFoldersUri(folderKind);

        if (!isRoot && folderUri != null) {
            final ContentResolver cr = mContext.getContentResolver();
            final Uri uri = folderUri.buildUpon().appendQueryParameter("account_name", accountName).build();
            cr.delete(uri, "folder_id=?", new String[] { parentFolderId });
        }

        final Cursor c = db.query("all_folders", projection, "parent_id=?",
                new String[] { parentFolderId }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        deleteSubFoldersRecursively(db, c.getInt(0), c.getString(1), false, accountName);
                    } while (c.moveToNext());
                }
            }
            finally {
                c.close();
            }
        }
    }

    /**
     * Reads the folder's sync_key through the kind's folders URI; a folder that is not found
     * throws IllegalStateException rather than returning null.
     */
    public String getSyncKey(int folderKind, final String folderId) {
        final Uri folderUri = EasUtils.getFoldersUri(folderKind);
        final Cursor c = mContext.getContentResolver().query(folderUri, new String[] { "sync_key" },
                getFolderWhere(folderId), null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getString(0);
                }
            }
            finally {
                c.close();
            }
        }
        throw new IllegalStateException("foler not found:" + folderId);
    }

    /**
     * Same lookup for sync_date, returned as the stored milliseconds value.
     */
    public long getSyncDate(int folderKind, final String folderId) {
        final Uri folderUri = EasUtils.getFoldersUri(folderKind);
        final Cursor c = mContext.getContentResolver().query(folderUri, new String[] { "sync_date" },
                getFolderWhere(folderId), null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return c.getLong(0);
                }
            }
            finally {
                c.close();
            }
        }
        throw new IllegalStateException("foler not found:" + folderId);
    }

    /**
     * Logs the start of a sync, zeroes the error counter and throws DataIntegrityFailureException
     * when the folder is still dirty. Unlike setSyncItemsStarted it does not set the folder's
     * dirty or mark flags.
     */
    public void checkDataIntegrityFailure(int folderKind, final String folderId) throws DataIntegrityFailureException {
        EasSettings.Eventlog.i(mContext, TAG, "Sync has started - folderId: " + folderId);
        resetBulkExecuteErrorCount();
        final ContentResolver cr = mContext.getContentResolver();
        if (isSyncDirtyFolder(cr, folderKind, folderId) && STRICT_EXECUTION) {
            EasSettings.Eventlog.w(mContext, TAG, "Previous ItemSync has dirty flag - folderId:" + folderId);
            throw new DataIntegrityFailureException(folderId);
        }

        // For kind 2, flags is reset to 0 on every row under that kind's items URI with non-zero
        // flags, not only on rows of this folder.
        if (folderKind == 2) {
            final ContentValues values = new ContentValues();
            final Uri uri = EasUtils.getItemsUri(folderKind);
            values.put("flags", 0);
            cr.update(uri, values, "flags<>0", null);
        }
    }

    /**
     * Starts an item sync: zeroes the error counter, throws when the folder is still dirty, then
     * sets sync_dirty and sync_mark to 1. The dirty flag stays set until setSyncItemsCompleted
     * clears it, so a run that never completes is caught by the next call.
     */
    public void setSyncItemsStarted(int folderKind, final String folderId) throws DataIntegrityFailureException {
        resetBulkExecuteErrorCount();
        final ContentResolver cr = mContext.getContentResolver();
        if (isSyncDirtyFolder(cr, folderKind, folderId) && STRICT_EXECUTION) {
            EasSettings.Eventlog.w(mContext, TAG, "Previous ItemSync has dirty flag - folderId:" + folderId);
            throw new DataIntegrityFailureException(folderId);
        }
        setSyncStatus(cr, folderKind, folderId, true, true);
    }

    /**
     * Three outcomes: no bulk errors with a key purges outdated items, stores key and date and
     * clears both flags; no errors with a null key clears both flags and keeps the old key; any
     * error leaves the folder dirty with mark cleared, so the next setSyncItemsStarted throws. An
     * empty folder name is logged as unknown.
     */
    public void setSyncItemsCompleted(int folderKind, final String folderId, String folderName, final String syncKey,
            Bundle bulkResult) {
        final ContentResolver cr = mContext.getContentResolver();
        if (TextUtils.isEmpty(folderName)) {
            folderName = "unknown";
        }

        // With STRICT_EXECUTION true the second test is always false, so only a zero error count
        // reaches the commit branch.
        if (mBulkExecuteErrorCount == 0 || !STRICT_EXECUTION) {
            if (syncKey != null) {

                // delete all old messages.
                final long outdatedStartUtc = getOutdatedItemsUtcStartTime(cr, folderKind, folderId);
                // A positive cutoff queues command 400 in the kind's commands table, with the
                // cutoff in arg1 and the folder id; the id of the returned URI is read as the
                // number of deleted items and added to AFFECTED_DELETES.
                if (outdatedStartUtc > 0) {
                    final ContentValues values = new ContentValues();
                    values.put("command", 400);
                    values.put("arg1", outdatedStartUtc);
                    values.put("folder_id", folderId);
                    final Uri resultUri = cr.insert(EasUtils.getCommandsUri(folderKind), values);
                    if (resultUri != null) {
                        try {
                            // A last path segment that is not a number is ignored, leaving the
                            // delete count unchanged.
                            final int nDeleted = (int) ContentUris.parseId(resultUri);
                            if (nDeleted > 0) {
                                bulkResult.putInt(AFFECTED_DELETES, bulkResult.getInt(AFFECTED_DELETES) + nDeleted);
                            }
                        }
                        catch (NumberFormatException e) {
                        }
                    }

                    // filter_dirty is cleared only for this folder and only where it was 1, so
                    // later completions compute a cutoff only when the day of the month has
                    // changed.
                    values.clear();
                    final String where = getFolderWhere(folderId);
                    values.put("filter_dirty", 0);
                    cr.update(EasUtils.getFoldersUri(folderKind), values, where + " AND filter_dirty=1", null);
                }

                // Clean finish: stores the key and date with both flags cleared, which also moves
                // a suspended folder back to automatic sync.
                setSyncKeyWithStatus(cr, folderKind, folderId, syncKey, false, false);

                EasSettings.Eventlog.i(mContext, TAG, "Sync has finished - folderId: " + folderId + ", syncKey: "
                        + syncKey + ",folderName: " + folderName + ", folderKind: " + folderKind);

            }
            else {
                // FAILURE... EXIT
                setSyncStatus(cr, folderKind, folderId, false, false);

                EasSettings.Eventlog.w(mContext, TAG, "Sync has failed... folderId: " + folderId + ", syncKey: "
                        + syncKey + ",folderName: " + folderName + ", folderKind: " + folderKind);
            }
        }
        else {
            // DATA FAILURE... EXIT
            setSyncStatus(cr, folderKind, folderId, true, false);

            EasSettings.Eventlog.e(mContext, TAG, "Sync has failed... folderId: " + folderId + ", " + "syncKey: "
                    + syncKey + ", Database error detected," + "folderName: " + folderName + ", folderKind: "
                    + folderKind);
        }
    }

    /**
     * Returns a UTC cutoff in milliseconds: the current time with hour, minute and second zeroed,
     * moved back by the filter's span. Filters 1 to 4 step back 1, 3, 7 and 14 days, filters 5 to
     * 7 step back 1, 3 and 6 months, and any other value gives -1, meaning no cutoff. For filter 3
     * at 15:20 UTC the result is 00:00:00 UTC seven days earlier, with the current millisecond
     * field kept.
     */
    public static long getOutdatedItemsUtcStartTime(int filterType) {
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);

        int amount;
        switch (filterType) {
        case 1:
            amount = -1;
            calendar.add(Calendar.DAY_OF_MONTH, amount);
            break;
        case 2:
            amount = -3;
            calendar.add(Calendar.DAY_OF_MONTH, amount);
            break;
        case 3:
            amount = -7;
            calendar.add(Calendar.DAY_OF_MONTH, amount);
            break;
        case 4:
            amount = -14;
            calendar.add(Calendar.DAY_OF_MONTH, amount);
            break;
        case 5:
            amount = -1;
            calendar.add(Calendar.MONTH, amount);
            break;
        case 6:
            amount = -3;
            calendar.add(Calendar.MONTH, amount);
            break;
        case 7:
            amount = -6;
            calendar.add(Calendar.MONTH, amount);
            break;
        default:
            return -1;
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Reads filter_dirty and sync_date for the folder, then the kind's filter setting, and returns
     * the cutoff for that filter; an unknown kind or missing settings give -1. A folder that is
     * not found leaves the last sync time at 0 before the comparison below.
     */
    public static long getOutdatedItemsUtcStartTime(ContentResolver cr, int folderKind, final String folderId) {
        Assert.assertNotNull(folderId);

        final Uri folderUri = EasUtils.getFoldersUri(folderKind);
        if (folderUri == null) {
            return -1;
        }

        boolean isDirty = false;
        long lastSyncTime = 0;
        final Cursor c = cr.query(folderUri, new String[] { "filter_dirty", "sync_date" },
                getFolderWhere(folderId), null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    isDirty = (c.getInt(0) == 1) ? true : false;
                    lastSyncTime = c.getLong(1);
                }
            }
            finally {
                c.close();
            }
        }

        final ContentValues values = EasSettings.SyncSettings.fetchInfo(cr, new String[] { "filter" },
                folderKind);
        if (values != null) {
            // The filter value is unboxed to int, so the settings row must hold one.
            final int syncDuration = values.getAsInteger("filter");

            final Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());

            final Calendar last = Calendar.getInstance();
            last.setTimeInMillis(lastSyncTime);

            // A last sync on the 3rd with today being the 4th yields a cutoff; two syncs on the
            // 4th yield -1 unless the filter is dirty. Both days are read in the default time
            // zone.
            if (isDirty || last.get(Calendar.DAY_OF_MONTH) != now.get(Calendar.DAY_OF_MONTH)) {
                return getOutdatedItemsUtcStartTime(syncDuration);
            }
        }

        return -1;

    }

    /**
     * Writes both flags for one folder and reports whether a row changed; setSyncItemsStarted
     * passes true and true, and the failure branches pass true, false or false, false.
     */
    public static boolean setSyncStatus(ContentResolver cr, int folderKind, String folderId, boolean dirty,
            boolean marked) {
        final ContentValues cv = new ContentValues();
        cv.put("sync_dirty", dirty ? 1 : 0);
        cv.put("sync_mark", marked ? 1 : 0);
        final Uri uri = EasUtils.getFoldersUri(folderKind);
        final String where = getFolderWhere(folderId);
        final int nUpdated = cr.update(uri, cv, where, null);
        if (nUpdated > 0) {
            return true;
        }
        return false;
    }

    /**
     * Stores key, flags and the current time in one update; only for a clean finish, with a key
     * present and both flags false, does it check for auto_sync 2 and set it to 1 in the same
     * update.
     */
    private static boolean setSyncKeyWithStatus(ContentResolver cr, int folderKind, String folderId,
            String syncKey, boolean dirty, boolean marked) {
        final ContentValues cv = new ContentValues();
        cv.put("sync_dirty", dirty ? 1 : 0);
        cv.put("sync_mark", marked ? 1 : 0);
        cv.put("sync_key", syncKey);
        cv.put("sync_date", System.currentTimeMillis());

        final Uri uri = EasUtils.getFoldersUri(folderKind);
        final String where = getFolderWhere(folderId);

        if (syncKey != null && !dirty && !marked) {
            // auto_sync 2 = suspended, 1 = auto
            final Cursor suspendFolders = cr.query(uri, new String[] { "auto_sync" }, where + " AND auto_sync=2",
                    null, null);
            if (suspendFolders != null) {
                try {
                    if (suspendFolders.getCount() > 0) {
                        EasSettings.Eventlog.i(cr, TAG, "SyncMode: SUSPENDED -> AUTO - folderId:" + folderId);
                        cv.put("auto_sync", 1);
                    }
                }
                finally {
                    suspendFolders.close();
                }
            }
        }

        final int nUpdated = cr.update(uri, cv, where, null);
        if (nUpdated > 0) {
            return true;
        }
        return false;
    }

    /**
     * Stores the key and the current time without touching the dirty or mark flags.
     */
    public static boolean setSyncKey(ContentResolver cr, int folderKind, String folderId, String syncKey) {
        final ContentValues cv = new ContentValues();
        cv.put("sync_key", syncKey);
        cv.put("sync_date", System.currentTimeMillis());
        final Uri uri = EasUtils.getFoldersUri(folderKind);
        final String where = getFolderWhere(folderId);
        final int nUpdated = cr.update(uri, cv, where, null);
        if (nUpdated > 0) {
            return true;
        }
        return false;
    }

    private void resetBulkExecuteErrorCount() {
        mBulkExecuteErrorCount = 0;
    }

    /**
     * Runs every queued task in order against the mailbox database or the resolver, then clears
     * the queue. Any exception stops the run, is logged and counts as one error, and the counts
     * gathered before it still reach bulkResult. If the database is not ready, the counts stay 0
     * and the queue is kept for a later call. notifyUri, when given, is notified after every run
     * that reached the database.
     */
    public Bundle bulkExecute(Uri notifyUri, Bundle bulkResult, boolean mailboxTransactionRequired) {
        boolean result = false;
        long rowId = -1;

        int affectedInserts = 0;
        int affectedUpdates = 0;
        int affectedDeletes = 0;

        // The counts are written as 0 first, so an empty queue or an unready database still
        // returns all three keys.
        bulkResult.putInt(AFFECTED_UPDATES, affectedUpdates);
        bulkResult.putInt(AFFECTED_DELETES, affectedDeletes);
        bulkResult.putInt(AFFECTED_INSERTS, affectedInserts);

        if (mTasks.size() > 0) {
            final SQLiteDatabase db;
            try {
                db = getMailbox().getDb();
            }
            catch (Mailbox.MailboxNotReadyException e) {
                return bulkResult;
            }
            final ContentResolver cr = mContext.getContentResolver();
            try {
                // Tasks run in queue order, so for folders the all_folders write always precedes
                // the provider write queued with it.
                for (AtomicTask task : mTasks) {
                    switch (task.type) {
                    case INSERT:
                        // INSERT: a table name writes directly to the database, otherwise the URI
                        // goes through the resolver and the id is parsed from the returned URI; -1
                        // from either path aborts the run.
                        rowId = -1;
                        if (task.table != null)
                            rowId = db.insert(task.table, null, task.values);
                        else if (task.uri != null) {
                            final Uri insertedUri = cr.insert(task.uri, task.values);
                            if (insertedUri != null)
                                rowId = ContentUris.parseId(insertedUri);
                        }
                        if (rowId == -1) {
                            throw new IllegalStateException("insertion failed");
                        }
                        ++affectedInserts;

                        // Each child row gets the join key set to the new parent id, so
                        // attachments rows get message_id equal to the inserted message's _id;
                        // null entries are skipped and a failed child insert aborts the run.
                        // Assert failures are Errors, so they escape the catch below, while the
                        // finally block still clears the queue and counts the failure.
                        if (task.subTableItems != null) {
                            for (AtomicTask.SubTableItem subTableItem : task.subTableItems) {
                                if (subTableItem != null && subTableItem.mValues != null) {
                                    Assert.assertNotNull("SubTableJoinKey should not be NULL", subTableItem.mJoinKey);

                                    for (ContentValues cv : subTableItem.mValues) {
                                        if (cv != null) {
                                            cv.put(subTableItem.mJoinKey, rowId);
                                            long insertedRowId = -1;
                                            if (subTableItem.mTableName != null) {
                                                insertedRowId = db.insert(subTableItem.mTableName, null, cv);
                                            }
                                            else if (subTableItem.mUri != null) {
                                                final Uri uri = cr.insert(subTableItem.mUri, cv);
                                                if (uri != null) {
                                                    insertedRowId = ContentUris.parseId(uri);
                                                }
                                            }
                                            if (insertedRowId == -1) {
                                                throw new IllegalStateException("subInsertion failed");
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The platform insert runs only after the parent and all its children
                        // exist, and receives the new row id.
                        if (task.platformOperation != null) {
                            task.platformOperation.syncInsertOperation(rowId);
                        }

                        break;
                    case UPDATE:
                        int nUpdated = 0;
                        if (task.table != null)
                            nUpdated = db.update(task.table, task.values, task.where, task.whereArgs);
                        else if (task.uri != null)
                            nUpdated = cr.update(task.uri, task.values, task.where, task.whereArgs);

                        // The platform update runs with the task's WHERE even when no row matched.
                        if (task.platformOperation != null) {
                            task.platformOperation.syncUpdateOperation(task.where, task.whereArgs);
                        }
                        // Children are rewritten only when the update changed a row; the parent id
                        // is the _id of the first row that the same WHERE matches after the
                        // update.
                        if (nUpdated > 0) {
                            affectedUpdates += nUpdated;

                            if (task.subTableItems != null) {
                                rowId = -1;
                                Cursor c = null;
                                if (task.table != null) {
                                    c = db.query(task.table, new String[] { "_id" }, task.where,
                                            task.whereArgs, null, null, null);
                                }
                                else {
                                    c = cr.query(task.uri, new String[] { "_id" }, task.where, task.whereArgs,
                                            null);
                                }
                                if (c != null) {
                                    try {
                                        if (c.moveToFirst()) {
                                            rowId = c.getInt(0);
                                        }
                                    }
                                    finally {
                                        c.close();
                                    }
                                }
                                // No row found for the WHERE aborts the run even though the update
                                // itself succeeded.
                                if (rowId == -1) {
                                    throw new IllegalStateException("updating failed");
                                }

                                for (AtomicTask.SubTableItem subTableItem : task.subTableItems) {

                                    if (subTableItem != null) {
                                        Assert.assertNotNull("SubTableJoinKey should not be NULL", subTableItem.mJoinKey);

                                        // With join key message_id and parent id 42 the child
                                        // clause is message_id=42. A null array deletes children
                                        // only under the delete hint; a non-null array deletes all
                                        // children and inserts its entries, so an empty array just
                                        // clears them.
                                        final StringBuilder deleteWhereOfSub = new StringBuilder();
                                        deleteWhereOfSub.append(subTableItem.mJoinKey + "=" + rowId);
                                        if (subTableItem.mValues == null) {
                                            if (subTableItem.mUpdateHint == UPDATE_HINT_DELETE_ITEMS_IF_NULL_VALUES) {
                                                if (subTableItem.mTableName != null) {
                                                    db.delete(subTableItem.mTableName, deleteWhereOfSub.toString(),
                                                            null);
                                                }
                                                else {
                                                    cr.delete(subTableItem.mUri, deleteWhereOfSub.toString(), null);
                                                }
                                            }
                                        }
                                        else {
                                            if (subTableItem.mTableName != null) {
                                                db.delete(subTableItem.mTableName, deleteWhereOfSub.toString(), null);
                                            }
                                            else {
                                                cr.delete(subTableItem.mUri, deleteWhereOfSub.toString(), null);
                                            }

                                            for (ContentValues cv : subTableItem.mValues) {
                                                // Empty ContentValues entries are skipped here,
                                                // whereas the INSERT branch skips only nulls.
                                                if (cv != null && cv.size() > 0) {
                                                    cv.put(subTableItem.mJoinKey, rowId);
                                                    long insertedRowId = -1;
                                                    if (subTableItem.mTableName != null) {
                                                        insertedRowId = db.insert(subTableItem.mTableName, null, cv);
                                                    }
                                                    else {
                                                        final Uri uri = cr.insert(subTableItem.mUri, cv);
                                                        if (uri != null) {
                                                            insertedRowId = ContentUris.parseId(uri);
                                                        }
                                                    }
                                                    if (insertedRowId == -1) {
                                                        throw new IllegalStateException("subInsertion failed");
                                                    }

                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                        break;
                    // Updates by folder_id; if no row changed, folder_id is restored from
                    // whereArgs[0] and the values are inserted instead. The break inside the if
                    // ends the case after a successful update.
                    case UPDATE_OR_INSERT_BY_FOLDER_ID:
                        nUpdated = 0;
                        if (task.table != null) {
                            nUpdated = db.update(task.table, task.values, task.where, task.whereArgs);
                        }
                        else if (task.uri != null) {
                            nUpdated = cr.update(task.uri, task.values, task.where, task.whereArgs);
                        }
                        if (nUpdated > 0) {
                            affectedUpdates += nUpdated;
                            break;
                        }
                        else {
                            task.values.put("folder_id", task.whereArgs[0]);
                        }
                        rowId = -1;

                        if (task.table != null)
                            rowId = db.insert(task.table, null, task.values);
                        else if (task.uri != null) {
                            final Uri insertedUri = cr.insert(task.uri, task.values);
                            if (insertedUri != null)
                                rowId = ContentUris.parseId(insertedUri);
                        }

                        if (rowId == -1) {
                            throw new IllegalStateException("insertion failed");
                        }
                        ++affectedInserts;
                        break;
                    // The platform delete runs before the rows are removed; the deleted row count
                    // is added to the delete total on both paths.
                    case DELETE:
                        if (task.platformOperation != null) {
                            task.platformOperation.syncDeleteOperation(task.where, task.whereArgs);
                        }

                        if (task.table != null) {
                            nUpdated = db.delete(task.table, task.where, task.whereArgs);
                            affectedDeletes += nUpdated;
                        }
                        else {
                            nUpdated = cr.delete(task.uri, task.where, task.whereArgs);
                            affectedDeletes += nUpdated;
                        }
                        break;
                    // The insert result is not checked; afterwards observers of the items URI for
                    // the values' folder_kind are notified, so values must contain folder_kind.
                    case COMMAND_INSERT:
                        if (task.table != null)
                            db.insert(task.table, null, task.values);
                        else if (task.uri != null)
                            cr.insert(task.uri, task.values);

                        final Integer folderKind = task.values.getAsInteger("folder_kind");
                        final Uri folderItemsUri = EasUtils.getItemsUri(folderKind);
                        if (folderItemsUri != null)
                            cr.notifyChange(folderItemsUri, null);
                        break;
                    // The provider's returned row count is added to the insert total.
                    case BULK_INSERT:
                        affectedInserts += cr.bulkInsert(task.uri, task.bulkValues);
                        break;
                    default:
                        // An unknown type raises an Error, which the catch below does not handle.
                        Assert.fail("unknown command");
                    }
                }
                // The database is marked successful only when a transaction is already open on it;
                // this method begins none itself.
                if (db.inTransaction()) {
                    db.setTransactionSuccessful();
                }

                result = true;
            }
            catch (Exception e) {
                e.printStackTrace();
                EasSettings.Eventlog.e(mContext, "bulkExecute - Transaction Failed", e.getMessage());
            }
            finally {
                // Runs after success and failure alike: an open transaction is ended, the queue
                // cleared, a failed run counted, and notifyUri notified.
                if (db.inTransaction())
                    db.endTransaction();
                clearTasks();
                if (!result)
                    ++mBulkExecuteErrorCount;

                if (notifyUri != null) {
                    cr.notifyChange(notifyUri, null);
                }
            }

            // Reached after a caught failure too, so bulkResult reports the partial counts of the
            // tasks that ran before the error.
            bulkResult.putInt(AFFECTED_INSERTS, affectedInserts);
            bulkResult.putInt(AFFECTED_UPDATES, affectedUpdates);
            bulkResult.putInt(AFFECTED_DELETES, affectedDeletes);
        }
        return bulkResult;
    }

    /**
     * One queued write: type selects the branch in bulkExecute, table or uri selects direct
     * database or resolver access, and subTableItems and platformOperation add child rows and
     * platform calls.
     */
    static final class AtomicTask {
        /**
         * Child rows of a task's parent; each constructor sets exactly one of mTableName and mUri,
         * and mJoinKey names the column that receives the parent row id.
         */
        static final class SubTableItem {
            String mTableName;
            Uri mUri;
            String mJoinKey;
            ContentValues[] mValues;
            int mUpdateHint;

            public SubTableItem(final String tableName, final String joinKey, final ContentValues[] values,
                    final int updateHint) {
                mTableName = tableName;
                mUri = null;
                mJoinKey = joinKey;
                mValues = values;
                mUpdateHint = updateHint;
            }

            public SubTableItem(final Uri uri, final String joinKey, final ContentValues[] values,
                    final int updateHint) {
                mTableName = null;
                mUri = uri;
                mJoinKey = joinKey;
                mValues = values;
                mUpdateHint = updateHint;
            }
        }

        /**
         * Called only from createBulkInsertTask; the other fields keep their defaults.
         */
        public AtomicTask(final int type) {
            this.type = type;
            this.platformOperation = null;
        }

        /**
         * Builds a BULK_INSERT task for a URI and value array, with no table, WHERE or sub-tables.
         */
        public static AtomicTask createBulkInsertTask(final Uri contentUri, final ContentValues[] bulkValues) {
            final AtomicTask task = new AtomicTask(BULK_INSERT);
            task.uri = contentUri;
            task.bulkValues = bulkValues;
            task.platformOperation = null;
            return task;
        }

        /**
         * Table-based constructors make bulkExecute write directly to the mailbox database; the
         * URI-based ones further down go through the ContentResolver.
         */
        public AtomicTask(final int type, final String table, final ContentValues values, final String where,
                final String[] whereArgs) {
            this.type = type;
            this.table = table;
            this.uri = null;
            this.values = values;
            this.where = where;
            this.whereArgs = whereArgs;
            this.subTableItems = null;
            this.platformOperation = null;
        }

        public AtomicTask(final int type, final Uri uri, final ContentValues[] bulkValues) {
            this.type = BULK_INSERT;
            this.bulkValues = bulkValues;
        }

        public AtomicTask(final int type, final String table, final ContentValues values, final String where,
                final String[] whereArgs, final SubTableItem[] subTableItems) {
            this.type = type;
            this.table = table;
            this.uri = null;
            this.values = values;
            this.where = where;
            this.whereArgs = whereArgs;
            this.subTableItems = subTableItems;
            this.platformOperation = null;
        }

        public AtomicTask(final int type, final String table, final ContentValues values, final String where,
                final String[] whereArgs, final SubTableItem[] subTableItems,
                final PlatformAssociateOperation platform) {
            this.type = type;
            this.table = table;
            this.uri = null;
            this.values = values;
            this.where = where;
            this.whereArgs = whereArgs;
            this.subTableItems = subTableItems;
            this.platformOperation = platform;
        }

        /**
         * URI-based form: table stays null, so bulkExecute takes the resolver path.
         */
        public AtomicTask(final int type, final Uri uri, final ContentValues values, final String where,
                final String[] whereArgs) {
            this.type = type;
            this.table = null;
            this.uri = uri;
            this.values = values;
            this.where = where;
            this.whereArgs = whereArgs;
            this.subTableItems = null;
            this.platformOperation = null;
        }

        public AtomicTask(final int type, final Uri uri, final ContentValues values, final String where,
                final String[] whereArgs, final SubTableItem[] subTableItems) {
            this.type = type;
            this.table = null;
            this.uri = uri;
            this.values = values;
            this.where = where;
            this.whereArgs = whereArgs;
            this.subTableItems = subTableItems;
            this.platformOperation = null;
        }

        /**
         * Full URI form, used for calendar and message tasks that carry sub-tables and a platform
         * operation.
         */
        public AtomicTask(final int type, final Uri uri, final ContentValues values, final String where,
                final String[] whereArgs, final SubTableItem[] subTableItems,
                final PlatformAssociateOperation platform) {
            this.type = type;
            this.table = null;
            this.uri = uri;
            this.values = values;
            this.where = where;
            this.whereArgs = whereArgs;
            this.subTableItems = subTableItems;
            this.platformOperation = platform;
        }

        /**
         * Debug text of type, table, WHERE and each argument followed by |; an all_folders update
         * of folder 7 gives 2,all_folders,folder_id=?,7|, and URI tasks print null for the table.
         */
        @Override
        public String toString() {
            final StringBuffer sb = new StringBuffer(64);
            sb.append(type + ",");
            sb.append(table + ",");
            sb.append(where + ",");
            if (whereArgs != null)
                for (String a : whereArgs)
                    sb.append(a + "|");

            return sb.toString();
        }

        /**
         * values and whereArgs are held by reference, so changes that bulkExecute makes, such as
         * added join keys or a restored folder_id, also appear in the caller's objects.
         */
        int type;
        String table;
        Uri uri;
        ContentValues values;
        String where;
        String[] whereArgs;
        SubTableItem[] subTableItems;
        PlatformAssociateOperation platformOperation;
        ContentValues[] bulkValues;
    }
}
