/*
 * Deletes items on the server by running a SyncItemsJob on the folder with this object as its
 * adapter, and returns that job's status. localChanges turns the stored item ids into one Delete
 * element each. commit clears the ids, so any later localChanges call returns null.
 * hasDeleteAsMove always reports true.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSync;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CommandsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.DeleteElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement;

public final class DeleteItemsJob extends AbstractSyncAdapter {
    /**
     * Debug logging.
     */
    private static final String TAG = DeleteItemsJob.class.getSimpleName();

    private final Context mContext;

    private final int mFolderKind;

    private final String mFolderId;

    /**
     * Not final because commit sets it to null once the server response has been handled.
     */
    private String[] mItemIds;

    public DeleteItemsJob(Context context, int folderKind, String folderId, String[] itemIds) {
        mContext = context;
        mFolderKind = folderKind;
        mFolderId = folderId;
        mItemIds = itemIds;
    }

    public int run() {
        // The deletes are sent as local changes of a sync on the folder.
        SyncItemsJob syncJob = new SyncItemsJob(mContext, mFolderKind, mFolderId, this);
        // The returned status is whatever SyncItemsJob.run produces; this class adds no mapping of
        // its own.
        return syncJob.run();
    }

    @Override
    public void commit(ResponseSync responseSync, CollectionIdElement collectionId) {
        DeleteElement[] deletes = responseSync.getResponseDelete(collectionId);
        if (deletes != null) {
            for (DeleteElement delete : deletes) {
                StatusElement status = delete.getStatus();
                if (status == StatusElement.SUCCESS) {
                }
            }
        }
        // Clearing the ids makes localChanges return null from now on, whatever statuses the
        // response held.
        mItemIds = null;
    }

    @Override
    public boolean hasDeleteAsMove() {
        return true;
    }

    @Override
    public CommandsElement localChanges(EASVersion version) {
        CommandsElement changes = null;
        // A null or empty id array yields null instead of an empty Commands element.
        if (mItemIds != null && mItemIds.length > 0) {
            DeleteElement[] deletes = new DeleteElement[mItemIds.length];
            int i = 0;
            for (String itemId : mItemIds) {
                // Keeps the array order: ids {"a", "b"} give two Delete elements, "a" first.
                deletes[i++] = DeleteElement.createInstance(itemId);
            }
            changes = CommandsElement.createInstance(deletes);
        }
        return changes;
    }

}
