package com.rentebex.sonyericsson.mail.engine.protocol.other;

import android.content.Context;

import java.io.InputStream;

/**
 * Streams the WBXML response of an ItemOperations fetch of a signed message, writing the MIME
 * data of its body to the file named dataPath in the application's files directory. The sync
 * status is the ItemOperations status.
 */
public class SignMimeParserByItemOperations extends SignMimeParser {
    public SignMimeParserByItemOperations(Context context, String dataPath, InputStream in) {
        super(context, dataPath, in);
    }
}
