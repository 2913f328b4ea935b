package com.rentebex.sonyericsson.mail.engine.protocol.other;

import android.content.Context;

import java.io.File;
import java.io.InputStream;

/**
 * Streams the WBXML response of a Sync fetch of a signed message, writing its MIME data to the
 * file named dataPath in the application's files directory.
 */
public class SignMimeParser extends MimeParser {
    private final File mFile;

    public SignMimeParser(Context context, String dataPath, InputStream in) {
        super(in, context);
        mFile = new File(context.getFilesDir(), dataPath);
    }

    @Override
    protected File createFile() {
        return mFile;
    }

    public String getFilePath() {
        return getMimeData();
    }
}
