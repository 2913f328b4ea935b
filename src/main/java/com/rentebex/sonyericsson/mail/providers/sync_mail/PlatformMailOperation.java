/*
 * Forwards stored mail messages to EventStreamService. An instance holds the values and folder
 * type of one message; when the message is inserted, it passes those values with the new row id to
 * EventStreamService.addMessage, but only if EasEmail.Messages.isEnableFolderType accepts the
 * folder type. The update and delete hooks do nothing. The static createAddEmail does the same for
 * a batch of existing messages: it builds an _id selection from the given ids, queries the
 * all-mail URI, and forwards the preview, date, subject and sender of each row whose
 * delete_sync_on_server is 1 and whose folder type is accepted.
 */
package com.rentebex.sonyericsson.mail.providers.sync_mail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.PlatformAssociateOperation;
import com.rentebex.sonyericsson.mail.ui.plugin.EventStreamService;

public class PlatformMailOperation extends PlatformAssociateOperation {

    public static final String TAG = "PlatformMailOperation";
    private final Context mContext;
    private final ContentValues mValues;
    /**
     * Folder type of the message source. It is read only in syncInsertOperation to decide whether
     * the message is forwarded.
     */
    private final int mFolderType;

    public PlatformMailOperation(
            final Context context, final ContentValues values, final int srcType) {
        this.mContext = context;
        this.mValues = values;
        this.mFolderType = srcType;
    }

    /**
     * id is the row id of the newly inserted message. Nothing is forwarded when no values were
     * supplied or when the folder type is not accepted.
     */
    @Override
    public void syncInsertOperation(final long id) {
        if (mValues != null && EasEmail.Messages.isEnableFolderType(mFolderType)) {
            EventStreamService.addMessage(mContext, mValues, id);
        }
    }

    /**
     * Left empty, so updates to stored messages are not forwarded to the event stream.
     */
    @Override
    public void syncUpdateOperation(
            final String selection, final String[] selectionArgs) {
    }

    /**
     * Left empty, so deletions are likewise not forwarded.
     */
    @Override
    public void syncDeleteOperation(
            String selection, String[] selectionArgs) {
    }

    /**
     * Joins the ids with commas, so {5, 9} gives "5,9". Because idsCnt ends up equal to the array
     * length, two or more ids produce "_id IN (5,9)", a single id {5} produces "_id=5", and an
     * empty array produces an empty string, so no query runs at all.
     */
    public static void createAddEmail(final Context ctx, final long[] add, String[] folderId) {
        StringBuffer buff = new StringBuffer();
        int len = add.length;
        int idsCnt = 0;
        for (int i = 0; i < len; i++) {
            buff.append(add[i]);
            if (i != len - 1) {
                buff.append(",");
            }
            idsCnt++;
        }
        String aliveItems = buff.toString();
        if (!TextUtils.isEmpty(aliveItems)) {
            String selection = null;
            if (idsCnt > 1) {
                selection = "_id" + " IN (" + aliveItems + ")";
            } else {
                selection = "_id" + "=" + aliveItems;
            }
            final ContentResolver resolver = ctx.getContentResolver();
            // The ids are written directly into the selection as numbers, so no selectionArgs are
            // passed.
            final Cursor cursor = resolver.query(EmailProvider.Messages.CONTENT_URI_ALL_MAIL, new String[] {
                    "_id",
                    "item_id",
                    "preview_body",
                    "date_received",
                    "subject",
                    "folder_type",
                    "from_message",
                    "delete_sync_on_server"
                }, selection, null, null);
            // A null cursor is skipped silently, and nothing is forwarded in that case.
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // A fresh value set is created for each row, so each addMessage call
                            // receives its own object holding only that row's four fields.
                            final ContentValues values = new ContentValues();

                            final long platformId = cursor.getLong(cursor
                                    .getColumnIndexOrThrow("_id"));
                            final int folderType = cursor
                                    .getInt(cursor
                                            .getColumnIndexOrThrow("folder_type"));
                            final String preview_body = cursor.getString(cursor
                                    .getColumnIndexOrThrow("preview_body"));

                            final long received = cursor.getLong(cursor
                                    .getColumnIndexOrThrow("date_received"));
                            final String subject = cursor.getString(cursor
                                    .getColumnIndexOrThrow("subject"));
                            final String from = cursor.getString(cursor
                                    .getColumnIndexOrThrow("from_message"));

                            values.put("preview_body", preview_body);
                            values.put("date_received", received);
                            values.put("subject", subject);
                            values.put("from_message", from);
                          

                            final int syncOnServer = cursor
                                    .getInt(cursor
                                            .getColumnIndexOrThrow("delete_sync_on_server"));

                            // Only rows whose delete_sync_on_server equals 1 and whose folder type
                            // is accepted by isEnableFolderType are forwarded; every other row is
                            // read and then dropped.
                            if (syncOnServer == 1
                                    && EasEmail.Messages.isEnableFolderType(folderType)) {
                                    EventStreamService.addMessage(
                                            ctx, values, platformId);
                            }
                            
                        } while (cursor.moveToNext());
                    }
                } finally {
                    // Sits in finally, so the cursor is closed even when addMessage throws partway
                    // through the rows.
                    cursor.close();
                }
            }
        }

    }
}
