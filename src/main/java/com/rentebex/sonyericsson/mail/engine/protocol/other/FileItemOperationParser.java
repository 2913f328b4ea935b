package com.rentebex.sonyericsson.mail.engine.protocol.other;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Streams the WBXML response of an ItemOperations fetch of an attachment or document, decoding
 * its data into a new file in attachmentFolder. The sync status is the ItemOperations status.
 */
public class FileItemOperationParser extends MimeParser {
    private final String mAttachmentFolder;

    public FileItemOperationParser(String attachmentFolder, InputStream in) {
        super(in, null);
        mAttachmentFolder = attachmentFolder;
    }

    @Override
    protected File createFile() throws IOException {
        File folder = new File(mAttachmentFolder);
        folder.mkdirs();
        return File.createTempFile("download", null, folder);
    }

    public String getFilePath() {
        return getMimeData();
    }
}
