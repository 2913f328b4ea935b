/*
 * Keeps pending server work as rows in per-folder-kind command tables, reached through the
 * ContentResolver, and later runs that work against the server. The static enqueue methods insert
 * rows (sync 0, fetch 100, 701, 800 and 900, send 101, update 200, delete 401, move 402) and
 * broadcast COMMAND_QUEUED. processPendingCommands then drains one folder kind in a fixed order:
 * send or update, then move, delete, fetch and finally sync. Each phase marks its rows through
 * beginProcessing, calls a job or a SyncControllerService method, and passes the resulting status
 * to endProcessing. endProcessing deletes finished rows, clears the mark so the command can be
 * retried, or raises TryCountExceededException once the rows are gone. Progress goes out as
 * STARTED, DONE and FAILED broadcasts, and the command tables are the state the methods share.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.ui.plugin.EventStreamService;

import java.util.HashSet;
import java.util.Vector;

import junit.framework.Assert;

/**
 * Instance methods need the owning SyncControllerService for its instant add, update and folder
 * sync calls. The static methods work from any Context and reach the same command tables through
 * the ContentResolver, so callers can enqueue work or settle fetch commands without holding a
 * controller instance.
 */
public class CommandController {

    /**
     * Used for platform log lines and passed as the source tag to EasSettings.Eventlog for the
     * failure entries written when a command exhausts its retries.
     */
    private static final String TAG = CommandController.class.getSimpleName();
    /**
     * Performs the server-side work for processAddItems, processUpdateItems and processSyncItems
     * through its addItemsInstantly, updateItemsInstantly and syncFolderInstantly methods.
     */
    private final SyncControllerService mService;
    /**
     * Same object as mService, used wherever only Context behaviour is needed: content resolver
     * access, string resources and broadcasts.
     */
    private final Context mContext;

    /**
     * Constructor that saves the service and it's context.
     * @param service The SyncControllerService.
     */
    CommandController(SyncControllerService service) {
        mService = service;
        // The service itself serves as the Context, so both fields point at one object. The
        // assertion below therefore fails at construction time when a null service is passed,
        // rather than later in the first query.
        mContext = mService;
        Assert.assertNotNull(mContext);
    }

    /**
     * Marks the commands matching the given query as being processed.
     * @param context
     * @param folderKind
     * @param query
     * @return True if any command matches the query.
     */
    private static boolean beginProcessing(Context context, int folderKind, String query) {
        // Marks first and then re-queries with the same selection, so the result is true only when
        // at least one row matched. It is false when nothing matched or when the provider returned
        // no cursor. Callers start server work only on true, and each of them later passes the
        // identical selection to endProcessing, so the mark is either deleted with the rows or
        // cleared again.
        ContentResolver cr = context.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        ContentValues values = new ContentValues();
        // sync_mark 1 flags the selected rows as in progress for this run; endProcessing either
        // deletes them or writes sync_mark 0 back.
        values.put("sync_mark", 1);
        cr.update(uri, values, query, null);
        boolean isProcessing = false;
        Cursor c = cr.query(uri, new String[] {
                "_id"
        }, query, null, null);
        // A null cursor leaves isProcessing false, so the caller skips its server work even though
        // the update above may already have marked rows.
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    isProcessing = true;
                } else {
                    isProcessing = false;
                }
            } finally {
                c.close();
            }
        }
        return isProcessing;
    }

    /**
     * Resets sending tries count
     * @param context
     */
    static void resetTryCount(Context context) {
        // A single ContentValues holding try_count 0 is applied with no selection to the commands
        // table of each of the four folder kinds listed. Every stored command therefore gets its
        // counter cleared, whatever its mark or code.
        ContentResolver cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("try_count", 0);
        for (int folderKind : new int[] {
                4,
                3,
                2,
                5
        }) {
            Uri uri = EasUtils.getCommandsUri(folderKind);
            cr.update(uri, values, null, null);
        }
    }

    /**
     * Finishes processing of the matching commands according to the status code: finished
     * commands are removed, the others are unmarked.
     * @param context
     * @param folderKind
     * @param query
     * @param statusCode
     * @return The incremented try count of the command.
     * @throws TryCountExceededException
     */
    private static int endProcessing(Context context, int folderKind, String query, int statusCode)
            throws TryCountExceededException {
        // Picks a path by status code. Status 1 and the listed negative codes delete the matching
        // rows as finished, and -7 only clears the mark without reading the counter. Any other
        // code reads the counter, clears the mark and then checks whether the rows still exist.
        // Example: status 0 with a stored try_count of 2 returns 3 while the rows remain, and
        // throws once they are gone.
        ContentResolver cr = context.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        ContentValues values = new ContentValues();
        int tryCount = 0;
        switch (statusCode) {
            // Every code listed here shares the delete path with success, so a command ending with
            // any of them is removed and never retried.
            case -106:
            case -104:
            case -103:
            case -102:
            case -101:
            case -100:
            case -99:
            case 1:
                cr.delete(uri, query, null);
                break;
            // On this path try_count is neither read nor written and the method returns 0, so
            // callers report no attempt count for it.
            case -7:
                values.put("sync_mark", 0);
                cr.update(uri, values, query, null);
                break;
            default:
                // Only the first matching row is read, so for a batch selection such as _id IN
                // (...) the returned count belongs to whichever row the provider lists first.
                Cursor c = cr.query(uri, new String[] {
                        "try_count", "max_try_count"
                }, query, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            // The returned value is the stored try_count plus one. This method
                            // writes only sync_mark back, so the stored counter itself is not
                            // changed here.
                            tryCount = c.getInt(0) + 1;
                            c.getInt(1);
                        }
                    } finally {
                        c.close();
                    }
                }
                values.put("sync_mark", 0);
                cr.update(uri, values, query, null);
                // Re-queries after unmarking. If the provider returns no cursor, the check is
                // skipped and no exception is raised.
                c = cr.query(uri, new String[] {
                        "_id"
                }, query, null, null);
                if (c != null) {
                    try {
                        // The provider drops commands once their try count is exhausted
                        if (c.getCount() <= 0) {
                            throw new TryCountExceededException("Too many trial failed...");
                        }
                    } finally {
                        c.close();
                    }
                }
                break;
        }
        // tryCount stays 0 on the delete and -7 paths, and also when the counter query returned no
        // cursor or no row.
        return tryCount;
    }

    /**
     * Returns all pending operations.
     * @param folderKind
     * @return
     */
    private HashSet<Integer> getWaitingCommands(int folderKind) {
        // Reads every row of the kind's commands table with no selection and keeps only the
        // distinct command codes. A null or empty cursor yields an empty set, which makes
        // processPendingCommands return early.
        ContentResolver cr = mContext.getContentResolver();
        HashSet<Integer> cmdSet = new HashSet<Integer>();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        Cursor c = cr.query(uri, new String[] {
                "command"
        }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // A HashSet collapses duplicates, so ten queued fetch commands with code 100
                    // contribute a single entry.
                    do
                        cmdSet.add(c.getInt(0));
                    while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        return cmdSet;
    }

    /**
     * Processes operations on the folder given.
     *      Returns 1 if a folder sync was processed, 0 otherwise.
     * @param folderKind
     * @return
     */
    int processPendingCommands(int folderKind) {
        // Returns 0 without touching the queue when the device is offline, when sync is disabled
        // for the kind, or when no command is queued. Otherwise it runs the phases in a fixed
        // order, and it runs the sync and add phases only when a sync command (code 0) was queued.
        // Example: a kind 2 queue holding codes 101 and 0 sends mail, runs the move, delete and
        // fetch passes, syncs folders, skips additions and returns 1.
        if (!Utils.isNetworkConnected(mContext)) {
            return 0;
        }
        ContentResolver cr = mContext.getContentResolver();
        if (!EasSettings.SyncSettings.isSyncEnabled(cr, folderKind)) {
            return 0;
        }
        // The set is read once, before any phase runs, so the sync check further down reflects the
        // queue as it was at the start of this call.
        HashSet<Integer> cmdSet = getWaitingCommands(folderKind);
        if (cmdSet.isEmpty()) {
            return 0;
        }
        // Kind 2 goes to processSendMails, which reads send commands (code 101).
        // processUpdateItems, which reads update commands (code 200), runs only for the other
        // kinds.
        if (folderKind == 2) {
            processSendMails();
        } else {
            processUpdateItems(folderKind);
        }
        // Move, delete and fetch run for every kind, even when the set holds none of their codes;
        // each then finds no rows and returns without server work.
        processMoveItems(folderKind);
        processDeleteItems(folderKind);
        processFetchItems(mContext, folderKind);
        // The sync phase needs a queued code 0. Local additions follow it, except for kind 2.
        if (cmdSet.contains(0)) {
            processSyncItems(folderKind);
            if (folderKind != 2) {
                processAddItems(folderKind);
            }
            // A return of 1 means the sync phase ran, regardless of whether each folder sync
            // succeeded.
            return 1;
        }
        return 0;
    }

    /**
     * Processes all pending items to be added to server.
     * @param folderKind
     */
    private void processAddItems(int folderKind) {
        // Pushes locally created items, those with no server item_id yet and sync_dirty 1, to the
        // server through mService.addItemsInstantly. Items without a folder go to the folder whose
        // type equals MailboxManager's default type for new items of this kind. Items that do have
        // a folder are grouped per folder row and sent in one call per folder.
        ContentResolver cr = mContext.getContentResolver();
        int saveToMailboxType;
        Uri uri = EasUtils.getItemsUri(folderKind);
        long[] itemRidsWithNullFolder = null;
        Cursor c = cr.query(uri, new String[] {
                "_id"
        }, (new StringBuilder()).append("item_id")
                .append(" IS NULL AND ").append("sync_dirty").append("=")
                .append("1").toString(), null, null);
        if (c != null) {
            try {
                // Exits early when no new dirty item exists at all; the finally block still closes
                // the cursor. A null cursor skips this check, and the method goes on to the
                // queries below.
                if (c.getCount() <= 0) {
                    return;
                }
            } finally {
                c.close();
            }
        }
        // This second query narrows the same condition to items whose folder_id is also NULL.
        c = cr.query(uri, new String[] {
                "_id"
        }, (new StringBuilder()).append("folder_id")
                .append(" IS NULL AND ").append("item_id")
                .append(" IS NULL AND ").append("sync_dirty").append("=")
                .append("1").toString(), null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // The array is sized from the cursor count and filled in cursor order with
                    // item row ids. It stays null when no folderless item exists.
                    itemRidsWithNullFolder = new long[c.getCount()];
                    int i = 0;
                    do
                        itemRidsWithNullFolder[i++] = c.getLong(0);
                    while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        uri = EasUtils.getFoldersUri(folderKind);
        c = cr.query(uri, new String[] {
                "folder_id", "folder_type"
        }, null, null, null);
        if (c != null) {
            // The default type is computed only when the folder cursor exists, and it is compared
            // against each folder's type inside the loop.
            saveToMailboxType = MailboxManager.getDefaultFolderTypeForNewItem(folderKind);
            try {
                if (c.moveToFirst()) {
                    do {
                        String folderId = c.getString(0);
                        int folderType = c.getInt(1);
                        // Folderless items are passed, together with that folder's id, for each
                        // folder row whose type matches the default type.
                        if (itemRidsWithNullFolder != null && saveToMailboxType == folderType) {
                            mService.addItemsInstantly(folderKind, itemRidsWithNullFolder, folderId);
                        }
                        // The folder id is bound as a selection argument rather than concatenated,
                        // so folder ids containing quotes need no escaping.
                        String query = (new StringBuilder()).append("folder_id")
                                .append("=? AND ").append("item_id")
                                .append(" IS NULL AND ").append("sync_dirty")
                                .append("=").append("1").toString();
                        uri = EasUtils.getItemsUri(folderKind);
                        Cursor cc = cr.query(uri, new String[] {
                                "_id"
                        }, query, new String[] {
                                folderId
                        }, null);
                        if (cc != null) {
                            try {
                                if (cc.moveToFirst()) {
                                    // One batched add call is made per folder that has at least
                                    // one matching item; folders with none are skipped.
                                    long[] itemRids = new long[cc.getCount()];
                                    int i = 0;
                                    do
                                        itemRids[i++] = cc.getLong(0);
                                    while (cc.moveToNext());

                                    mService.addItemsInstantly(folderKind, itemRids, folderId);
                                }
                            } finally {
                                cc.close();
                            }
                        }
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Processes the update of all pending operations on the folder given.
     * @param folderKind
     */
    private void processUpdateItems(int folderKind) {
        // For each update command (code 200) of this kind, looks up the item row. If the item
        // already has a server item_id it is updated; if not, it is added. The command is then
        // settled through endProcessing, and started, done or failed is broadcast with progress
        // counters.
        ContentResolver cr = mContext.getContentResolver();
        Uri uri;
        Uri cmdUri = EasUtils.getCommandsUri(folderKind);

        // folder_kind is matched as well as the command code, so only commands for this kind are
        // read even if the table holds others.
        String query = (new StringBuilder()).append("command").append("=")
                .append(200).append(" AND ")
                .append("folder_kind").append("=").append(folderKind).toString();
        Cursor c = cr.query(cmdUri, new String[] {
                "folder_id", "item_rowid"
        }, query, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // currentPos advances only for rows that are actually processed, while
                    // totalCount counts all command rows. With 3 commands whose second item no
                    // longer exists, the broadcasts carry positions 1 and 2 out of 3.
                    int currentPos = 1;
                    int totalCount = c.getCount();
                    do {
                        String folderId = c.getString(0);
                        long itemRid = c.getLong(1);
                        String itemId = null;
                        uri = EasUtils.getItemsUri(folderKind);
                        Cursor cc = cr.query(uri, new String[] {
                                "item_id", "folder_id"
                        }, (new StringBuilder()).append("_id").append("=")
                                .append(itemRid).toString(), null, null);
                        if (cc != null) {
                            try {
                                if (cc.moveToFirst()) {
                                    itemId = cc.getString(0);
                                    // The selection covers every update command for this item row,
                                    // so duplicate update commands for one item are marked and
                                    // settled together.
                                    String where = (new StringBuilder()).append("command")
                                            .append("=")
                                            .append(200)
                                            .append(" AND ").append("item_rowid")
                                            .append("=").append(itemRid).toString();
                                    // If beginProcessing finds no rows to mark, nothing is sent
                                    // and no broadcast is made for this command.
                                    if (beginProcessing(mContext, folderKind, where)) {
                                        Intent intent = new Intent(
                                                "com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_STARTED");
                                        // The same intent object is reused below for the done or
                                        // failed broadcast; this method does not overwrite its
                                        // StatusCode extra with the result.
                                        intent.putExtra("StatusCode", 1);
                                        intent.putExtra("FolderId", folderId);
                                        intent.putExtra("CurrentPos", currentPos++);
                                        intent.putExtra("TotalCount", totalCount);
                                        intent.putExtra("FolderKind", folderKind);
                                        mContext.sendBroadcast(intent);

                                        int result;
                                        // A null folder_id on the command falls back to the item's
                                        // own folder_id, which is read from the second column of
                                        // the item cursor.
                                        folderId = folderId != null ? folderId : cc
                                                .getString(1);
                                        // A null item_id means the server has never seen the item,
                                        // so it is added rather than updated, using the local row
                                        // id.
                                        if (itemId != null) {
                                            String[] itemIds = new String[1];
                                            itemIds[0] = itemId;
                                            result = mService.updateItemsInstantly(folderKind,
                                                    folderId, itemIds);
                                        } else {
                                            long[] itemRids = new long[1];
                                            itemRids[0] = itemRid;
                                            result = mService.addItemsInstantly(folderKind,
                                                    itemRids, folderId);
                                        }
                                        // An exhausted retry is only logged here. The failed
                                        // broadcast below is still sent, because the result is not
                                        // 1.
                                        try {
                                            endProcessing(mContext, folderKind, where, result);
                                        } catch (TryCountExceededException e) {
                                            EasSettings.Eventlog.e(mContext, TAG,
                                                    "UpdateItems failed..." + result);
                                        }
                                        if (result == 1) {
                                            intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_DONE");
                                            mContext.sendBroadcast(intent);
                                        } else {
                                            intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_FAILED");
                                            mContext.sendBroadcast(intent);
                                        }
                                    }
                                }
                            } finally {
                                cc.close();
                            }
                        }
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Processes all pending move operations on the given folder.
     *
     * @param folderKind
     */
    private void processMoveItems(int folderKind) {
        // Each move command row supplies its source folder_id and its destination in arg1.
        // moveItems then gathers every move command for that pair and handles them in one batch.
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        Cursor c = cr.query(uri, new String[] {
                "folder_id", "arg1"
        }, (new StringBuilder()).append("command").append("=402").toString(),
                null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        String folderId = c.getString(0);
                        String dstFolderId = c.getString(1);
                        moveItems(folderKind, folderId, dstFolderId);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Processes all pending delete operations on the given folder.
     *
     * @param folderKind
     */
    private void processDeleteItems(int folderKind) {
        // For each delete command (code 401) of this kind, calls deleteItems with the command's
        // folder_id, which may be null. deleteItems gathers all delete commands of that folder
        // into one batch.
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        String where = (new StringBuilder()).append("command").append("=")
                .append(401).append(" AND ")
                .append("folder_kind").append("=").append(folderKind).toString();
        Cursor c = cr.query(uri, new String[] {
                "folder_id"
        }, where, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        String folderId = c.getString(0);
                        deleteItems(folderKind, folderId);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Processes on the given folder all pending operations to be synchronized on the server.
     * @param folderKind
     */
    private void processSyncItems(int folderKind) {
        // For each sync command (code 0) of this kind, resolves the target folder, marks the
        // command and asks the service to sync that folder. It then settles the command with
        // endProcessing and broadcasts started, done or failed with progress counters. A folder
        // whose command is gone after a failure is moved from auto sync to suspended, and after
        // the loop one last-email notification is sent if any sync succeeded.
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        Uri folderUri = EasUtils.getFoldersUri(folderKind);
        String query = (new StringBuilder()).append("command").append("=")
                .append(0).append(" AND ")
                .append("folder_kind").append("=").append(folderKind).toString();
        Cursor c = cr.query(uri, new String[] {
                "_id", "folder_id"
        }, query, null, null);
        boolean somethingHappened = false;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int currentPos = 1;
                    int totalCount = c.getCount();
                    ContentValues folderValues;
                    String folderId;
                    do {
                        long cmdSn = c.getLong(0);
                        folderId = c.getString(1);
                        // A sync command without a folder id targets the folder whose type is the
                        // default for new items of this kind.
                        if (folderId == null) {
                            int folderType = MailboxManager
                                    .getDefaultFolderTypeForNewItem(folderKind);
                            String[] projection = new String[] {
                                    "_id", "display_name",
                                    "folder_id"
                            };
                            query = (new StringBuilder()).append("folder_type")
                                    .append("=").append(folderType).toString();
                            folderValues = MailboxManager.fetchFolder(cr, folderKind, projection,
                                    query, null);
                            if (folderValues == null) {
                                // continue inside a do-while jumps to the moveToNext condition, so
                                // the command stays queued untouched and the loop goes on with the
                                // next row.
                                continue;
                            }
                            folderId = folderValues.getAsString("folder_id");
                        } else {
                            String[] projection = new String[] {
                                    "_id", "display_name",
                                    "folder_id"
                            };
                            // Looks up the named folder by bound folder_id to get its row id and
                            // display data; a command for a folder that no longer exists is
                            // skipped, not deleted.
                            query = (new StringBuilder()).append("folder_id")
                                    .append("=?").toString();
                            folderValues = MailboxManager.fetchFolder(cr, folderKind, projection,
                                    query, new String[] {
                                        folderId
                                    });
                            if (folderValues == null) {
                                continue;
                            }
                            // search folder is never synchronized, drop its command
                            if ("rentebex:search_folder".equals(folderId)) {
                                // Unlike a missing folder, which leaves its command in place, this
                                // case deletes the command row by its id.
                                Log.w(TAG, "processSyncItems() - skip id:" + folderId);
                                uri = EasUtils.getCommandsUri(folderKind);
                                if (uri != null) {
                                    cr.delete(uri,
                                            (new StringBuilder()).append("_id")
                                                    .append("=").append(cmdSn).toString(), null);
                                }
                                continue;
                            }
                        }
                        long folderRid = folderValues.getAsLong("_id");
                        // Connectivity is rechecked before each folder. Losing the network ends
                        // the loop, which leaves the remaining commands unmarked and queued for a
                        // later run.
                        if (!Utils.isNetworkConnected(mContext)) {
                            break;
                        }
                        // Selection by the command's own row id, so each sync command is marked
                        // and settled on its own.
                        if (beginProcessing(mContext, folderKind,
                                (new StringBuilder()).append("_id").append("=")
                                        .append(cmdSn).toString())) {
                            Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_STARTED");
                            intent.putExtra("StatusCode", 1);
                            intent.putExtra("FolderRowId", folderRid);
                            intent.putExtra("CurrentPos", currentPos++);
                            intent.putExtra("TotalCount", totalCount);
                            intent.putExtra("FolderKind", folderKind);
                            mContext.sendBroadcast(intent);
                            // currentPos has already advanced, so the next processed command
                            // reports the following position.
                            int result = mService.syncFolderInstantly(folderKind, folderId);
                            int tryCount = 0;
                            // The done and failed broadcasts carry the service result as
                            // StatusCode, whereas the started broadcast carried 1.
                            intent.putExtra("StatusCode", result);
                            try {
                                tryCount = endProcessing(mContext, folderKind,
                                        (new StringBuilder()).append("_id")
                                                .append("=").append(cmdSn).toString(), result);
                            } catch (TryCountExceededException e) {
                                EasSettings.Eventlog.e(mContext, TAG, "SyncItems failed..."
                                        + result);
                                // auto_sync is changed from 1 to 2 only for this folder and only
                                // while it is 1. The warning is logged only when a row actually
                                // changed, as the AUTO -> SUSPENDED message states.
                                ContentValues values = new ContentValues();
                                values.put("auto_sync", 2);
                                if (cr.update(
                                        folderUri,
                                        values,
                                        (new StringBuilder())
                                                .append("folder_id")
                                                .append("=?")
                                                .append(" AND ")
                                                .append("auto_sync")
                                                .append("=")
                                                .append(1)
                                                .toString(), new String[] {
                                            folderId
                                        }) > 0) {
                                    EasSettings.Eventlog
                                            .w(mContext, TAG,
                                                    "SyncMode: AUTO -> SUSPENDED - folderId:"
                                                            + folderId);
                                }
                            }
                            if (result == 1) {
                                somethingHappened = true;
                                // folderValues is reused as the update values: its fetched columns
                                // are cleared so that only filter_dirty 0 is written to the synced
                                // folder.
                                folderValues.clear();
                                folderValues.put("filter_dirty", 0);
                                intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_DONE");
                                mContext.sendBroadcast(intent);
                                cr.update(folderUri,
                                        folderValues, MailboxManager.getFolderWhere(folderId), null);
                            } else {
                                // tryCount is 0 when endProcessing threw, or when it took a path
                                // that does not count attempts.
                                intent.putExtra("TryCount", tryCount);
                                intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_FAILED");
                                mContext.sendBroadcast(intent);
                            }
                        }
                    } while (c.moveToNext());
                    // Evaluated once per call, after all commands, and only when the command
                    // cursor had rows.
                    if (somethingHappened)
                        Utils.notifiyLastEmail(mContext, folderKind);
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Processes all pending fetch operations of the folder.
     * @param context
     * @param folderKind
     * @return
     */
    static boolean processFetchItems(Context context, int folderKind) {
        // Reads every fetch command (codes 100, 701, 800 and 900) of this kind and dispatches by
        // code. Each fetcher then handles all commands of its own code in the given folder, so
        // every row triggers one call, which runs its own query. The result is true when any of
        // those calls reported work.
        boolean somethingHappened = false;
        ContentResolver cr = context.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        String where = (new StringBuilder()).append("command")
                .append(" IN (")
                .append(100)
                .append(", ")
                .append(701)
                .append(", ")
                .append(800)
                .append(", ")
                .append(900)
                .append(")")
                .append(" AND ").append("folder_kind").append("=")
                .append(folderKind).toString();
        Cursor c = cr.query(uri, new String[] {
                "command", "folder_id"
        }, where, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        int cmd = c.getInt(0);
                        String folderId = c.getString(1);
                        // Any code that is not 100, 800 or 900 reaches the last branch, and the
                        // selection limits that to 701, the inline attachment fetch.
                        if (cmd == 100)
                            somethingHappened |= fetchItems(context, folderKind, folderId);
                        else if (cmd == 800)
                            somethingHappened |= fetchMimeItems(context, folderKind, folderId);
                        else if (cmd == 900)
                            somethingHappened |= fetchSMIMEItems(context, folderKind, folderId);
                        else
                            somethingHappened |= fetchInlineAttachments(context, folderKind,
                                    folderId);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        return somethingHappened;
    }

    /**
     * Processes all pending fetch inline attachment operations on the given folder.
     *
     * @param context
     * @param folderKind
     * @return
     */
    static boolean processFetchInlineAttachments(Context context, int folderKind) {
        // Same dispatch restricted to code 701: fetchInlineAttachments is called once per command
        // row with that row's folder_id, and the results are combined with OR.
        boolean somethingHappened = false;
        ContentResolver cr = context.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        String query = (new StringBuilder()).append("command").append("=")
                .append(701)
                .append(" AND ").append("folder_kind").append("=").append(folderKind)
                .toString();
        Cursor c = cr.query(uri, new String[] {
                "folder_id"
        }, query, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        String folderId = c.getString(0);
                        somethingHappened |= fetchInlineAttachments(context, folderKind, folderId);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }
        return somethingHappened;
    }

    /**
     * Processes the first pending send mail operation; the message has to be located in the
     * outbox.
     */
    private boolean processSendMails() {
        // Handles only the first send command (code 101) the provider returns, so further send
        // commands wait for later runs. Returns true when endProcessing finished without
        // exhausting retries, even if the send result was not 1, and false in every other case.
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(2);
        long messageRowId = -1L;
        long cmdRid = -1L;
        Cursor c = cr.query(uri, new String[] {
                "_id", "item_rowid"
        }, (new StringBuilder()).append("command").append("=")
                .append(101).toString(), null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    cmdRid = c.getLong(0);
                    messageRowId = c.getLong(1);
                }
            } finally {
                c.close();
            }
        }
        // The -1 defaults remain when no command row exists, so a non-positive value in either id
        // ends the call.
        if (cmdRid <= 0L || messageRowId <= 0L) {
            return false;
        }

        ContentValues vv = EmailProvider.Messages.fetchInfo(cr,
                new String[] {
                        "folder_type"
                }, messageRowId);
        // A missing message or a folder type other than 6 drops the command permanently and logs
        // that the message is not in the outbox. This check runs before the connectivity test, so
        // such commands are removed even while offline.
        if (vv == null
                || vv.getAsInteger("folder_type").intValue() != 6) {
            cr.delete(uri,
                    (new StringBuilder()).append("_id").append("=").append(cmdRid)
                            .toString(), null);
            EasSettings.Eventlog.w(mContext, "SendMail",
                    "The message is not located in the outbox.");
            return false;
        }
        // While offline, a valid send command stays queued and unmarked.
        if (!Utils.isNetworkConnected(mContext)) {
            return false;
        }

        if (beginProcessing(mContext, 2,
                (new StringBuilder()).append("_id").append("=").append(cmdRid)
                        .toString())) {
            // Static service call that sends the message identified by its local row id.
            int result = SyncControllerService.sendMailInstantly(mContext, messageRowId);
            try {
                endProcessing(mContext, 2,
                        (new StringBuilder()).append("_id").append("=").append(cmdRid)
                                .toString(), result);
                // The local copy is removed and observers of messages are notified only after a
                // successful send.
                if (result == 1) {
                    cr.delete(EmailProvider.Messages.CONTENT_URI, "_id" + "="
                            + messageRowId, null);
                    cr.notifyChange(EmailProvider.Messages.CONTENT_URI, null);
                    Utils.sendItemChangesOccurredOnDraftOrOutbox(mContext);
                }
                return true;
            } catch (TryCountExceededException e) {
                // Give up sending: move the message back to the drafts folder
                ContentValues values = new ContentValues();
                // The drafts folder id is looked up from the provider at this point. The outbox
                // change broadcast and a user notification carrying the error text for result
                // follow.
                values.put("folder_id",
                        EmailProvider.Folders.getDraftsFolderId(cr));
                cr.update(EmailProvider.Messages.CONTENT_URI, values, "_id" + "="
                        + messageRowId, null);
                Utils.sendItemChangesOccurredOnDraftOrOutbox(mContext);
                EasSettings.Eventlog.e(mContext, TAG, "SendMail failed..." + result);
                String title = mContext.getString(R.string.noti_sending_failed_title);
                Utils.notifyMessage(mContext, title, Utils.getErrorMessage(mContext, result));
            }
        }
        return false;
    }

    /**
     * Moves all items from {@code folderId} to {@code dstFolderId} on the server.
     *
     * @param folderKind
     * @param folderId
     * @param dstFolderId
     */
    private void moveItems(int folderKind, String folderId, String dstFolderId) {
        // Collects every move command with the same source folder_id and destination arg1, marks
        // them together by row id and runs one MoveItemsJob for their item ids. When dstFolderId
        // is null no job runs and errCode stays 0, which endProcessing handles on its counting
        // path rather than deleting the commands.
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        String[] projection = new String[] {
                "_id", "item_id"
        };
        String query = (new StringBuilder()).append("command").append("=")
                .append(402).append(" AND ")
                .append("folder_id").append("=?").append(" AND ")
                .append("arg1").append("=?").toString();
        Cursor c = cr.query(uri, projection, query, new String[] {
                folderId, dstFolderId
        }, null);
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst()) {
                // Two parallel arrays: position i holds a command row id and the item_id stored
                // with that command.
                long[] commandRowIds = new long[c.getCount()];
                String[] itemIds = new String[c.getCount()];
                int i = 0;
                do {
                    commandRowIds[i] = c.getLong(0);
                    itemIds[i++] = c.getString(1);
                } while (c.moveToNext());
                StringBuilder sb = new StringBuilder();
                Utils.appendAsCsv(sb, commandRowIds);
                // For command row ids 4, 7 and 9 this builds the selection _id IN (4,7,9), which
                // beginProcessing and endProcessing both use so the same rows are marked and
                // settled.
                query = (new StringBuilder()).append("_id").append(" IN (")
                        .append(sb.toString()).append(")").toString();
                if (beginProcessing(mContext, folderKind, query)) {
                    int errCode = 0;
                    if (dstFolderId != null) {
                        MoveItemsJob moveItemsJob = new MoveItemsJob(mContext, folderKind,
                                folderId, itemIds, dstFolderId);
                        errCode = moveItemsJob.run();
                    }
                    try {
                        endProcessing(mContext, folderKind, query, errCode);
                    } catch (TryCountExceededException e) {
                        // On exhausted retries the user is told through a notification titled from
                        // noti_moving_failed_title, with the error text for errCode.
                        EasSettings.Eventlog.e(mContext, TAG, "MoveItems failed..." + errCode);
                        String title = mContext.getString(R.string.noti_moving_failed_title);
                        Utils.notifyMessage(mContext, title, Utils.getErrorMessage(mContext, errCode));
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Deletes all items from the server.
     *
     * @param folderKind
     * @param folderId
     */
    private void deleteItems(int folderKind, String folderId) {
        // A null folderId needs its own IS NULL selection, because an equality test against NULL
        // never matches in SQL. All delete commands of that folder are marked together, and their
        // distinct non-null item ids go to one DeleteItemsJob.
        ContentResolver cr = mContext.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        Cursor c;
        if (folderId != null) {
            String query = (new StringBuilder()).append("command").append("=")
                    .append(401).append(" AND ")
                    .append("folder_id").append("=?").toString();
            c = cr.query(uri, new String[] {
                    "_id", "item_id"
            }, query, new String[] {
                    folderId
            }, null);
        } else {
            String query = (new StringBuilder()).append("command").append("=")
                    .append(401).append(" AND ")
                    .append("folder_id").append(" IS NULL").toString();
            c = cr.query(uri, new String[] {
                    "_id", "item_id"
            }, query, null, null);
        }
        if (c == null) {
            return;
        }
        try {
            if (c.moveToFirst()) {
                long[] commandRowIds = new long[c.getCount()];
                // The set removes duplicate item ids, so two delete commands for one server item
                // send it only once; null ids are skipped.
                HashSet<String> itemIdSet = new HashSet<String>();
                int i = 0;
                do {
                    commandRowIds[i++] = c.getLong(0);
                    if (!c.isNull(1))
                        itemIdSet.add(c.getString(1));
                } while (c.moveToNext());
                StringBuilder sb = new StringBuilder();
                Utils.appendAsCsv(sb, commandRowIds);
                String query = (new StringBuilder()).append("_id").append(" IN (")
                        .append(sb.toString()).append(")").toString();
                if (beginProcessing(mContext, folderKind, query)) {
                    // errCode starts at 1, so a batch whose commands carry no item id is settled
                    // as finished and deleted without running any job.
                    int errCode = 1;
                    if (itemIdSet.size() > 0) {
                        String[] itemIds = itemIdSet.toArray(new String[itemIdSet.size()]);
                        DeleteItemsJob deleteItemsJob = new DeleteItemsJob(mContext, folderKind,
                                folderId, itemIds);
                        errCode = deleteItemsJob.run();
                    }
                    try {
                        endProcessing(mContext, folderKind, query, errCode);
                    } catch (TryCountExceededException e) {
                        EasSettings.Eventlog.e(mContext, TAG, "DeleteItems failed..." + errCode);
                        String title = mContext.getString(R.string.noti_deleting_failed_title);
                        Utils.notifyMessage(mContext, title, Utils.getErrorMessage(mContext, errCode));
                    }
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Fetches from the Exchange server all pending SMIME items on the {@code folderKind} folder.
     * @param context
     * @param folderKind
     * @param folderId
     * @return True if some work was done.
     */
    private static boolean fetchSMIMEItems(Context context, int folderKind, String folderId) {
        // Batches every SMIME fetch command (code 900) of the folder by command row id and
        // broadcasts the start. It then picks the fetch path from the account's protocol version
        // and settles the batch with the resulting status. Returns true whenever a matching
        // command existed, even if beginProcessing had nothing to mark.
        ContentResolver cr = context.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        Cursor c = cr
                .query(uri,
                        new String[] {
                                "_id", "item_rowid"
                        }, (new StringBuilder()).append("command").append("=")
                                .append(900).append(" AND ")
                                .append("folder_id").append("=?").toString(),
                        new String[] {
                            folderId
                        }, null
                );
        if (c == null) {
            return false;
        }
        try {
            if (c.moveToFirst()) {
                int status;
                int i = 0;
                long[] commandRowIds = new long[c.getCount()];
                long[] itemRowIds = new long[c.getCount()];
                do {
                    commandRowIds[i] = c.getLong(0);
                    itemRowIds[i++] = c.getLong(1);
                } while (c.moveToNext());
                if (itemRowIds.length <= 0)
                    return false;
                StringBuilder sb = new StringBuilder();
                Utils.appendAsCsv(sb, commandRowIds);
                String query = (new StringBuilder()).append("_id").append(" IN (")
                        .append(sb.toString()).append(")").toString();
                if (beginProcessing(context, folderKind, query)) {
                    Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_STARTED");
                    intent.putExtra("StatusCode", 1);
                    intent.putExtra("ItemRowIds", itemRowIds);
                    context.sendBroadcast(intent);
                    try {
                        // Failures to get the account or its protocol version, and
                        // IllegalStateException from the fetch itself, all become status -999,
                        // which endProcessing settles on its counting path.
                        Account account = Account.getDefault(context);
                        EASVersion version;
                        try {
                            version = account.getProtocolVersion();
                        } catch (IllegalStateException e2) {
                            // An IllegalStateException from getProtocolVersion is rethrown as
                            // AccountNotReadyException, so it is handled by the same catch below.
                            throw new Account.AccountNotReadyException();
                        }
                        // Accounts at EAS_12_0 or later use FetchSMIMEItemOperation; older
                        // protocol versions use FetchSMIMEJob.
                        if (version.compareTo(EASVersion.EAS_12_0) >= 0)
                            status = (new FetchSMIMEItemOperation(context, folderKind, itemRowIds))
                                    .run();
                        else
                            status = (new FetchSMIMEJob(context, folderKind, itemRowIds)).run();
                    } catch (Account.AccountNotReadyException e) {
                        EasSettings.Eventlog.e(context, TAG,
                                (new StringBuilder()).append("FetchSMIMEItems failed...")
                                        .append(e.getMessage()).toString());
                        status = -999;
                    } catch (IllegalStateException e) {
                        EasSettings.Eventlog.e(context, TAG,
                                (new StringBuilder()).append("FetchSMIMEItems failed...")
                                        .append(e.getMessage()).toString());
                        status = -999;
                    }
                    // The done and failed broadcasts carry the final status and the same
                    // ItemRowIds array as the started broadcast.
                    intent.putExtra("StatusCode", status);
                    try {
                        endProcessing(context, folderKind, query, status);
                    } catch (TryCountExceededException e) {
                        EasSettings.Eventlog.e(context, TAG, "FetchItems failed..." + status);
                    }
                    if (status == 1) {
                        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_DONE");
                        context.sendBroadcast(intent);
                    } else {
                        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_FAILED");
                        context.sendBroadcast(intent);
                    }
                }
                return true;
            }
        } finally {
            c.close();
        }
        return false;
    }

    /**
     * Fetches items from the server using a MIME approach, instead of the usual one.
     * @param context
     * @param folderKind
     * @param folderId
     * @return True if some work was done.
     */
    private static boolean fetchMimeItems(Context context, int folderKind, String folderId) {
        // Same batching and broadcasting as fetchSMIMEItems, but FetchMimeJob is used whatever the
        // protocol version. status starts at -999 and keeps that value when the job throws
        // IllegalStateException.
        ContentResolver cr = context.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        Cursor c = cr
                .query(uri,
                        new String[] {
                                "_id", "item_rowid"
                        }, (new StringBuilder()).append("command").append("=")
                                .append(800).append(" AND ")
                                .append("folder_id").append("=?").toString(),
                        new String[] {
                            folderId
                        }, null
                );
        if (c == null) {
            return false;
        }
        try {
            if (c.moveToFirst()) {
                int i = 0;
                long[] commandRowIds = new long[c.getCount()];
                long[] itemRowIds = new long[c.getCount()];
                do {
                    commandRowIds[i] = c.getLong(0);
                    itemRowIds[i++] = c.getLong(1);
                } while (c.moveToNext());
                if (itemRowIds.length <= 0)
                    return false;
                StringBuilder sb = new StringBuilder();
                Utils.appendAsCsv(sb, commandRowIds);
                String query = (new StringBuilder()).append("_id").append(" IN (")
                        .append(sb.toString()).append(")").toString();
                if (beginProcessing(context, folderKind, query)) {
                    Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_STARTED");
                    intent.putExtra("StatusCode", 1);
                    intent.putExtra("ItemRowIds", itemRowIds);
                    context.sendBroadcast(intent);
                    int status = -999;
                    try {
                        FetchMimeJob fetchMimeJob = new FetchMimeJob(context, folderKind, itemRowIds);
                        status = fetchMimeJob.run();
                    } catch (IllegalStateException e) {
                        EasSettings.Eventlog.e(context, TAG,
                                (new StringBuilder()).append("FetchItems failed...")
                                        .append(e.getMessage()).toString());
                    }
                    intent.putExtra("StatusCode", status);
                    try {
                        endProcessing(context, folderKind, query, status);
                    } catch (TryCountExceededException e) {
                        EasSettings.Eventlog.e(context, TAG, "FetchItems failed..." + status);
                    }
                    if (status == 1) {
                        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_DONE");
                        context.sendBroadcast(intent);
                    } else {
                        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_FAILED");
                        context.sendBroadcast(intent);
                    }
                }
                return true;
            }
        } finally {
            c.close();
        }
        return false;
    }

    /**
     * Fetches items from the server.
     * @param context
     * @param folderKind
     * @param folderId
     * @return True if some work was done.
     */
    private static boolean fetchItems(Context context, int folderKind, String folderId) {
        // Same batching through FetchItemsJob. Unlike the MIME and SMIME variants, no exception
        // thrown by the job is caught here.
        ContentResolver cr = context.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        Cursor c = cr.query(uri, new String[] {
                "_id", "item_rowid"
        }, (new StringBuilder()).append("command").append("=")
                .append(100).append(" AND ")
                .append("folder_id").append("=?").toString(), new String[] {
                folderId
        }, null);
        if (c == null) {
            return false;
        }
        try {
            if (c.moveToFirst()) {
                int i = 0;
                long[] commandRowIds = new long[c.getCount()];
                long[] itemRowIds = new long[c.getCount()];
                do {
                    commandRowIds[i] = c.getLong(0);
                    itemRowIds[i++] = c.getLong(1);
                } while (c.moveToNext());
                if (itemRowIds.length <= 0)
                    return false;
                StringBuilder sb = new StringBuilder();
                Utils.appendAsCsv(sb, commandRowIds);
                String query = (new StringBuilder()).append("_id").append(" IN (")
                        .append(sb.toString()).append(")").toString();
                if (beginProcessing(context, folderKind, query)) {
                    Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_STARTED");
                    intent.putExtra("StatusCode", 1);
                    intent.putExtra("ItemRowIds", itemRowIds);
                    context.sendBroadcast(intent);
                    FetchItemsJob fetchItemsJob = new FetchItemsJob(context, folderKind, itemRowIds);
                    int status = fetchItemsJob.run();
                    intent.putExtra("StatusCode", status);
                    try {
                        endProcessing(context, folderKind, query, status);
                    } catch (TryCountExceededException e) {
                        EasSettings.Eventlog.e(context, TAG, "FetchItems failed..." + status);
                    }
                    if (status == 1) {
                        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_DONE");
                        context.sendBroadcast(intent);
                    } else {
                        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_FAILED");
                        context.sendBroadcast(intent);
                    }
                }
                return true;
            }
        } finally {
            c.close();
        }
        return false;
    }

    /**
     * Fetches item inline attachments from the server.
     *
     * @param context
     * @param folderKind eg 2 for email
     * @param folderId the folder that will be affected.
     * @return True if some work was done.
     */
    private static boolean fetchInlineAttachments(Context context, int folderKind, String folderId) {
        // Unlike the batch fetchers, each inline attachment command (code 701) is marked, run and
        // settled on its own, using the FETCH_ITEM_* broadcast actions with a one-element
        // ItemRowIds array.
        ContentResolver cr = context.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        Cursor c = cr
                .query(uri,
                        new String[] {
                                "_id", "item_rowid"
                        }, (new StringBuilder()).append("command").append("=")
                                .append(701)
                                .append(" AND ").append("folder_id").append("=?")
                                .toString(),
                        new String[] {
                            folderId
                        }, null
                );
        if (c == null) {
            return false;
        }
        try {
            if (c.moveToFirst()) {
                int currentRow = 0;
                long[] commandRowIds = new long[c.getCount()];
                long[] itemRowIds = new long[c.getCount()];
                do {
                    commandRowIds[currentRow] = c.getLong(0);
                    itemRowIds[currentRow++] = c.getLong(1);
                } while (c.moveToNext());
                // The cursor is still open at this point, so getCount() equals the length of both
                // arrays.
                for (currentRow = 0; currentRow < c.getCount(); currentRow++) {
                    long cmdSn = commandRowIds[currentRow];
                    long itemRid = itemRowIds[currentRow];
                    String query = (new StringBuilder()).append("_id").append("=")
                            .append(cmdSn).toString();
                    if (beginProcessing(context, folderKind, query)) {
                        Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_STARTED");
                        intent.putExtra("StatusCode", 1);
                        intent.putExtra("ItemRowIds", new long[] {
                            itemRid
                        });
                        context.sendBroadcast(intent);
                        // The service fetches by item row id alone; the folder id served only to
                        // select the commands.
                        int status = SyncControllerService.fetchInlineAttachments(context, itemRid);
                        intent.putExtra("StatusCode", status);
                        try {
                            endProcessing(context, folderKind, query, status);
                        } catch (TryCountExceededException e) {
                            EasSettings.Eventlog.e(context, TAG,
                                    "FetchInlineAttachments failed..." + status);
                        }
                        if (status == 1) {
                            intent.setAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_DONE");
                            context.sendBroadcast(intent);
                        } else {
                            intent.setAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_FAILED");
                            context.sendBroadcast(intent);
                        }
                    }
                }

                return true;
            }
        } finally {
            c.close();
        }
        return false;
    }

    /**
     * Removes on the {@code folderKind} folder all commands of code {@code command}.
     * @param context
     * @param folderKind
     * @param command
     */
    static void removeCommand(Context context, int folderKind, int command) {
        // Deletes every command with that code in the kind's table regardless of sync_mark,
        // including rows that a running phase has marked.
        ContentResolver cr = context.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        String where = (new StringBuilder()).append("command").append("=")
                .append(command).toString();
        cr.delete(uri, where, null);
    }

    /**
     * Remove all commands from the pending commands queues of the folder given.
     * @param context
     * @param folderKind
     */
    static void removeAllCommands(Context context, int folderKind) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = EasUtils.getCommandsUri(folderKind);
        // With no selection the whole commands table for this kind is emptied.
        cr.delete(uri, null, null);
    }

    /**
     * Request the enqueueing, and immediate notification, of mail items.
     * @param context
     * @param itemRid
     */
    static void enqueueSendMail(Context context, long itemRid) {
        // Inserts one send command (code 101) for kind 2 directly into
        // EasEmail.Commands.CONTENT_URI rather than through EasUtils.getCommandsUri, and sets no
        // max_try_count. The broadcast asks for immediate execution of kind 2.
        ContentValues values = new ContentValues();
        values.put("command", 101);
        values.put("folder_kind", 2);
        values.put("item_rowid", itemRid);
        context.getContentResolver().insert(EasEmail.Commands.CONTENT_URI, values);
        Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
        intent.putExtra("FolderKind", 2);
        intent.putExtra("RunImmediately", true);
        context.sendBroadcast(intent);
    }

    /**
     * Requests the SyncControllerService to insert a sync command for each folder id listed in the
     * array argument.
     *
     * @param context
     * @param folderIds
     */
    static void enqueueSyncItems(Context context, String[] folderIds) {
        // Needs the default account's mailbox manager; if the account or mailbox is not ready, the
        // request is dropped without any log. One sync command with max_try_count 10 is then
        // inserted per folder found, and the broadcast carries no FolderKind or RunImmediately
        // extra.
        MailboxManager mailboxManager = null;
        try {
            Account account = Account.getDefault(context);
            Mailbox mailbox = account.getMailbox();
            mailboxManager = mailbox.getManager();
        } catch (Account.AccountNotReadyException e1) {
            return;
        } catch (Mailbox.MailboxNotReadyException e1) {
            return;
        }
        Cursor c = mailboxManager
                .fetchAllFolders(new String[] {
                        "folder_kind", "folder_id"
                }, MailboxManager.getFoldersWhere(folderIds), null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // One ContentValues is reused across rows; each iteration overwrites all four
                    // keys, so no value from an earlier folder carries over.
                    ContentValues values = new ContentValues();
                    do {
                        int folderKind = c.getInt(0);
                        String folderId = c.getString(1);
                        values.put("command", 0);
                        values.put("folder_kind", folderKind);
                        values.put("folder_id", folderId);
                        values.put("max_try_count", 10);
                        context.getContentResolver().insert(
                                EasUtils.getCommandsUri(folderKind), values);
                    } while (c.moveToNext());
                    Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                    context.sendBroadcast(intent);
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Requests the SyncControllerService to insert a sync command for each folder row id listed in
     * the second array argument.
     *
     * @param context
     * @param folderKind eg 3
     * @param folderRids array of long values representing folder row ids.
     * @param runImmediate true to notify immediate command execution, false to notify just enqueued.
     */
    static void enqueueSyncItems(Context context, int folderKind, long[] folderRids, boolean runImmediate) {
        // A null or empty array does nothing, not even the broadcast. Each folder row id is
        // resolved to its server folder_id before a sync command with max_try_count 10 is built
        // for it.
        if (folderRids != null && folderRids.length > 0) {
            ContentValues[] valuesArray = new ContentValues[folderRids.length];
            ContentResolver cr = context.getContentResolver();
            String[] projection = new String[] {
                "folder_id"
            };
            int i = 0;
            for (long folderRid : folderRids) {
                ContentValues vv = MailboxManager.fetchFolder(cr, folderKind, projection,
                        "_id" + "=" + folderRid, null);
                if (vv == null) {
                    EasSettings.Eventlog.e(context, TAG,
                            "enqueueSyncItems : Null folderInfo fetched...");
                } else {
                    valuesArray[i] = new ContentValues();
                    valuesArray[i].put("command", 0);
                    valuesArray[i].put("folder_kind", folderKind);
                    valuesArray[i].put("folder_id",
                            vv.getAsString("folder_id"));
                    valuesArray[i].put("max_try_count", 10);
                }
                // i advances for every row id, including those whose lookup failed, so valuesArray
                // positions line up with folderRids.
                i++;
            }
            // All commands go to the provider in one bulkInsert, and a single COMMAND_QUEUED
            // broadcast tells the service which kind to run and whether to run at once.
            cr.bulkInsert(EasUtils.getCommandsUri(folderKind), valuesArray);
            Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
            intent.putExtra("RunImmediately", runImmediate);
            intent.putExtra("FolderKind", folderKind);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Requests the server to delete the array of item rows ids from the given connection context.
     * Also takes care of notifying through the sendBroadcast() method.
     *
     * @param context
     * @param folderKind eg 2 for email
     * @param itemRowIds array of long values representing item row ids.
     */
    static void enqueueDeleteItems(Context context, int folderKind, long[] itemRowIds) {
        // Copies each item's row id, folder_id and item_id into a delete command (code 401).
        // processDeleteItems later groups the commands by that folder_id, and deleteItems sends
        // the stored item ids. Row ids that the items query does not find are not enqueued, and no
        // max_try_count is set here.
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[] {
                "_id", "folder_id",
                "item_id"
        };
        Uri itemsUri = EasUtils.getItemsUri(folderKind);
        String itemsWhere = MailboxManager.getItemsWhere(itemRowIds);
        Cursor c = cr.query(itemsUri, projection, itemsWhere, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    ContentValues[] valuesArray = new ContentValues[c.getCount()];
                    int i = 0;
                    do {
                        valuesArray[i] = new ContentValues();
                        valuesArray[i].put("command", 401);
                        valuesArray[i].put("folder_kind", folderKind);
                        valuesArray[i].put("item_rowid", c.getLong(0));
                        valuesArray[i].put("folder_id", c.getString(1));
                        valuesArray[i].put("item_id", c.getString(2));
                        i++;
                    } while (c.moveToNext());
                    cr.bulkInsert(EasUtils.getCommandsUri(folderKind), valuesArray);
                    // Items observers are notified after the commands are inserted, followed by
                    // the COMMAND_QUEUED broadcast for this kind.
                    context.getContentResolver().notifyChange(itemsUri, null);

                    Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                    intent.putExtra("FolderKind", folderKind);
                    context.sendBroadcast(intent);
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Moves the array of item row ids from their current location to the given destination
     * folder.
     *
     * @param context
     * @param folderKind eg 2 for email
     * @param itemRowIds array of long values representing item row ids.
     * @param dstFolderRid long value corresponding to the destination folder row id
     */
    static void enqueueMoveItems(Context context, int folderKind, long[] itemRowIds, long dstFolderRid) {
        Uri notifyUri;
        // Only kind 2 is accepted; any other kind throws IllegalArgumentException before anything
        // is read or written.
        switch (folderKind) {
            case 2:
                notifyUri = EmailProvider.Messages.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Unsupported folder kind:" + folderKind);
        }
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[] {
            "folder_id"
        };
        String selection = "_id" + "=" + dstFolderRid;

        // The destination row id is resolved to its server folder_id, which goes into arg1 and
        // which processMoveItems and moveItems read as the destination. A missing destination
        // folder enqueues nothing.
        ContentValues vv = MailboxManager.fetchFolder(cr, folderKind, projection, selection, null);
        if (vv == null) {
            return;
        }
        String dstFolderId = vv.getAsString("folder_id");
        projection = new String[] {
            "_id", "folder_id",
            "item_id"
        };
        Uri itemsUri = EasUtils.getItemsUri(folderKind);
        selection = MailboxManager.getItemsWhere(itemRowIds);

        Cursor c = cr.query(itemsUri, projection, selection, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    ContentValues[] valuesArray = new ContentValues[c.getCount()];
                    long[] messageRowIds = new long[c.getCount()];
                    int i = 0;
                    do {
                        valuesArray[i] = new ContentValues();
                        valuesArray[i].put("command", 402);
                        valuesArray[i].put("folder_kind", folderKind);
                        valuesArray[i].put("item_rowid", c.getLong(0));
                        valuesArray[i].put("folder_id", c.getString(1));
                        valuesArray[i].put("item_id", c.getString(2));
                        valuesArray[i].put("arg1", dstFolderId);
                        messageRowIds[i++] = c.getLong(0);
                    } while (c.moveToNext());

                    // i is reused to hold the number of rows inserted; the messages are removed
                    // from EventStreamService only when at least one command was inserted.
                    i = cr.bulkInsert(EasUtils.getCommandsUri(folderKind), valuesArray);
                    if (i > 0)
                        EventStreamService.removeMessagesById(context, messageRowIds);

                    context.getContentResolver().notifyChange(notifyUri, null);
                    Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                    intent.putExtra("FolderKind", folderKind);
                    context.sendBroadcast(intent);
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * Enqueues fetch commands of the given type for the item ids given, skipping items that
     * already have one.
     *
     * @param context
     * @param folderKind eg 2 for email
     * @param itemRowIds array of long values representing item row ids.
     * @param fetchType
     * @param runImmediate true to notify immediate command execution, false to notify just enqueued.
     */
    static void enqueueFetchItemsByType(Context context, int folderKind, long[] itemRowIds,
            int fetchType, boolean runImmediate) {
        // Only kind 2 is accepted. For each item, a command with the same code and item row id is
        // looked up first, and the item is skipped if one exists. Example: for item rows 5 and 6,
        // where 5 already has a code 100 command, only row 6 gets a new one. Observers are
        // notified and COMMAND_QUEUED is broadcast even when nothing new was inserted.
        Uri notifyUri;
        Uri commandUri = EasUtils.getCommandsUri(folderKind);
        switch (folderKind) {
            case 2:
                notifyUri = EmailProvider.Messages.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Unsupported folder kind:" + folderKind);
        }
        ContentResolver cr = context.getContentResolver();
        Uri itemsUri = EasUtils.getItemsUri(folderKind);
        String[] projection = new String[] {
                "_id", "folder_id",
                "item_id"
        };
        String selection = MailboxManager.getItemsWhere(itemRowIds);

        Cursor c = cr.query(itemsUri, projection, selection, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    Vector<ContentValues> valuesVector = new Vector<ContentValues>();
                    do {
                        String query = (new StringBuilder()).append("command")
                                .append("=").append(fetchType).append(" AND ")
                                .append("folder_kind").append("=").append(folderKind)
                                .append(" AND ").append("item_rowid").append("=")
                                .append(c.getLong(0)).toString();
                        Cursor cc = cr.query(commandUri, new String[] {
                                "_id"
                        }, query, null, null);
                        if (cc != null) {
                            try {
                                // continue inside the try block runs the finally first, closing
                                // cc, and then jumps to the outer moveToNext condition.
                                if (cc.moveToFirst())
                                    continue;
                            } finally {
                                cc.close();
                            }
                        }
                        ContentValues value = new ContentValues();
                        value.put("command", fetchType);
                        value.put("folder_kind", folderKind);
                        value.put("item_rowid", c.getLong(0));
                        value.put("folder_id", c.getString(1));
                        value.put("item_id", c.getString(2));
                        // Fetch commands get max_try_count 1, whereas sync commands get 10.
                        value.put("max_try_count", 1);
                        valuesVector.add(value);
                    } while (c.moveToNext());

                    // The Vector collects only new commands, so its size can be smaller than the
                    // cursor count; bulkInsert is skipped when it is empty.
                    if (valuesVector.size() > 0) {
                        ContentValues[] valuesArray = new ContentValues[valuesVector.size()];
                        valuesVector.toArray(valuesArray);
                        cr.bulkInsert(commandUri, valuesArray);
                    }

                    context.getContentResolver().notifyChange(notifyUri, null);
                    Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                    intent.putExtra("RunImmediately", runImmediate);
                    intent.putExtra("FolderKind", folderKind);
                    context.sendBroadcast(intent);
                }

            } finally {
                c.close();
            }
        }
    }

    /**
     * Same as {@link #enqueueFetchItemsByType(Context, int, long[], int, boolean)} with the
     * additional parameter {@code fetchType} set to 900 (SMIME fetch).
     */
    static void enqueueSMIMEFetchItems(Context context, int folderKind, long[] itemRowIds,
            boolean runImmediate) {
        enqueueFetchItemsByType(context, folderKind, itemRowIds,
                900, runImmediate);
    }

    /**
     * Same as {@link #enqueueFetchItemsByType(Context, int, long[], int, boolean)} with the
     * additional parameter {@code fetchType} set to 800 (MIME fetch).
     */
    static void enqueueMimeFetchItems(Context context, int folderKind,
            long[] itemRowIds, boolean runImmediate) {
        enqueueFetchItemsByType(context, folderKind, itemRowIds,
                800, runImmediate);
    }

    /**
     * Same as {@link #enqueueFetchItemsByType(Context, int, long[], int, boolean)} with the
     * additional parameter {@code fetchType} set to 100 (item fetch).
     */
    static void enqueueFetchItems(Context context, int folderKind,
            long[] itemRowIds, boolean runImmediate) {
        enqueueFetchItemsByType(context, folderKind, itemRowIds, 100, runImmediate);
    }

    /**
     * Same as {@link #enqueueFetchItemsByType(Context, int, long[], int, boolean)} with the
     * additional parameter {@code fetchType} set to 701 (inline attachments fetch).
     */
    static void enqueueFetchInlineAttachments(Context context, int folderKind,
            long[] fetchRids, boolean runImmediate) {
        enqueueFetchItemsByType(context, folderKind, fetchRids,
                701, runImmediate);
    }

    /**
     * Updates the array of item row ids in the given folder kind folder.
     *
     * @param context
     * @param folderKind eg 2 for email
     * @param itemRowIds array of long values representing item row ids.
     */
    @Deprecated
    static void enqueueUpdateItems(Context context, int folderKind, long[] itemRowIds) {
        // Only kind 2 is accepted. One update command (code 200) is inserted per item found,
        // without checking for an existing one, and processUpdateItems later reads these commands.
        Uri notifyUri;
        Uri commandUri = EasUtils.getCommandsUri(folderKind);
        switch (folderKind) {
            case 2:
                notifyUri = EmailProvider.Messages.CONTENT_URI;
                break;
            default:
                throw new IllegalArgumentException("Unsupported folder kind:" + folderKind);
        }
        ContentResolver cr = context.getContentResolver();
        Uri itemsUri = EasUtils.getItemsUri(folderKind);
        String[] projection = new String[] {
                "_id", "folder_id",
                "item_id"
        };
        String selection = MailboxManager.getItemsWhere(itemRowIds);

        Cursor c = cr.query(itemsUri, projection, selection, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    ContentValues[] valuesArray = new ContentValues[c.getCount()];
                    int i = 0;
                    do {
                        valuesArray[i] = new ContentValues();
                        valuesArray[i].put("command", 200);
                        valuesArray[i].put("folder_kind", folderKind);
                        valuesArray[i].put("item_rowid", c.getLong(0));
                        valuesArray[i].put("folder_id", c.getString(1));
                        valuesArray[i].put("item_id", c.getString(2));

                        i++;
                    } while (c.moveToNext());

                    cr.bulkInsert(commandUri, valuesArray);
                    context.getContentResolver().notifyChange(notifyUri, null);
                    Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                    intent.putExtra("FolderKind", folderKind);
                    context.sendBroadcast(intent);
                }
            } finally {
                c.close();
            }
        }
    }

    /**
     * This exception indicates that a command was tried and failed too many times.
     */
    private static class TryCountExceededException extends Exception {

        /**
         * Thrown only by endProcessing when the settled rows no longer exist, and every caller in
         * this class catches it to log, notify or suspend auto sync.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Constructor with a message
         * @param detailMessage The exception message.
         */
        public TryCountExceededException(String detailMessage) {
            super(detailMessage);
        }

        /**
         * Constructor with a message and a throwable
         * @param detailMessage The exception message.
         * @param throwable The throwable.
         */
        public TryCountExceededException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }

}
