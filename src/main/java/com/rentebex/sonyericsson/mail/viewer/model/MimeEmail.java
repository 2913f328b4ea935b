/*
 * Email with no database: prepareAttachment returns 0, so files get no row-id prefix and
 * beSavingAttachmentToDatabase is never reached.
 */
package com.rentebex.sonyericsson.mail.viewer.model;

public class MimeEmail extends Email {

    public MimeEmail(String savePath, long mailId) {
        super(savePath, mailId);
    }

    @Override
    protected long prepareAttachment(String fileName, String contentId) {
        return 0;
    }

    @Override
    protected void beSavingAttachmentToDatabase(String fileName, long rId, long size) {
    }
}
