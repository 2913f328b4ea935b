/*
 * Handles a broadcast on a new thread. When SyncEngineService reports sync method 1, it queries
 * messages flagged sync_dirty=1 and gathers the distinct folder row ids they belong to. It then
 * starts the sync-items service for those folders with RunImmediately set. Nothing is started if
 * the method differs, the query returns null or no dirty message exists.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.HashSet;
import java.util.Set;

public class DelaySyncMailReceiver extends BroadcastReceiver {

    private static final String SELECTION_SYNC_DIRTY = "sync_dirty=1";

    private static final String[] ID_AND_FOLDER_ROWID_PROJECTION = {
        "_id",
        "folder_rowid"
    };

    @Override
    public void onReceive(final Context context, final Intent intent) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The query runs here rather than in onReceive, so the broadcast callback returns
                // at once.
                handleReceive(context);
            }
        }).start();
    }


    private void handleReceive(Context context) {
        int syncMethod = SyncEngineService.getSyncMethod(context);
        // Any sync method other than 1 leaves dirty messages untouched here.
        if (syncMethod == 1) {
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr.query(EmailProvider.Messages.CONTENT_URI, ID_AND_FOLDER_ROWID_PROJECTION,
                    SELECTION_SYNC_DIRTY, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        // Collect the folders holding dirty messages and request their sync.
                        Set<Long> targetFolders = new HashSet<Long>();
                        // The HashSet removes duplicates: dirty messages in folders 5, 5 and 7
                        // give the set {5, 7}, in no fixed order.
                        do {
                            long folderRowId = c.getLong(1);
                            targetFolders.add(Long.valueOf(folderRowId));
                        } while (c.moveToNext());

                        Intent svc = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
                        // The folder kind is fixed at 2 for every folder gathered here.
                        svc.putExtra("FolderKind", 2);
                        svc.putExtra("FolderRowIds", changeLongListTolongArray(targetFolders));
                        svc.putExtra("RunImmediately", true);
                        context.startService(svc);
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

    /**
     * Copies the set into a primitive array in the set's iteration order; an empty set gives an
     * empty array.
     */
    public static long[] changeLongListTolongArray(Set<Long> list) {
        Long[] array = list.toArray(new Long[list.size()]);
        final long[] select_array = new long[array.length];
        int arrayLen = array.length;
        for (int i = 0; i < arrayLen; i++) {
            select_array[i] = array[i];
        }
        return select_array;
    }

}
