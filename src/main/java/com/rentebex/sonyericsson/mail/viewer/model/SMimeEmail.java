/*
 * Stores the attachments pulled out of an S/MIME message as attachment rows of one message id, in
 * two steps. prepareAttachment inserts a row with name, mime type, content id and inline flag and
 * returns the new row id. beSavingAttachmentToDatabase then fills in that same row's size and file
 * path from makeFullPath. Both rely on the context and message id captured in the constructor.
 */
package com.rentebex.sonyericsson.mail.viewer.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.engine.FetchAttachmentJob;

/**
 * For S/MIME message. Existing attachment rows of the message are cleared and the extracted
 * attachments are stored again.
 **/
public class SMimeEmail extends Email {
    private final Context mContext;
    private final long mMessageId;

    public SMimeEmail(Context context, long messageId, String path) {
        super(path, messageId);
        mContext = context;
        mMessageId = messageId;
        EmailProvider.Attachments.deleteAllByMessageId(context, messageId);
    }

    @Override
    protected long prepareAttachment(String nameAttachment, String contentID) {
        ContentValues cv = new ContentValues();

        // An empty or null name leaves mime_type null; otherwise the type is looked up from the
        // name, with application/octet-stream passed as the first argument.
        String mimeType = TextUtils.isEmpty(nameAttachment) ? null : FetchAttachmentJob
                .getMimeType("application/octet-stream", nameAttachment);
        cv.put("_display_name", nameAttachment);
        cv.put("download_ongoing", 2);
        cv.put("content_id", contentID);
        cv.put("mime_type", mimeType);
        // A content id marks the part as inline: "img1" gives 1, while null or "" gives 0.
        cv.put("is_inline", TextUtils.isEmpty(contentID) ? 0 : 1);
        cv.put("server_path", "");
        cv.put("message_id", mMessageId);
        Uri uri = EmailProvider.Attachments.saveItem(mContext, cv);
        // The row id is parsed from the returned Uri; -1 signals that the insert produced no Uri.
        return uri != null ? ContentUris.parseId(uri) : -1;
    }

    @Override
    protected void beSavingAttachmentToDatabase(String nameAttachment, long lInsertedId,
            long uSizeData) {
        ContentValues cv = new ContentValues();
        cv.put("_size", uSizeData);
        cv.put("_data", makeFullPath(lInsertedId, nameAttachment));

        ContentResolver cr = mContext.getContentResolver();
        // The row is addressed by appending lInsertedId to CONTENT_URI, so the id must be the one
        // prepareAttachment returned for this attachment.
        cr.update(ContentUris.withAppendedId(EmailProvider.Attachments.CONTENT_URI, lInsertedId), cv, null, null);
    }

}
