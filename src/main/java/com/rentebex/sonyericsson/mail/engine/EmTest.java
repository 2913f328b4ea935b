/*
 * Subclasses MediaScannerConnection without adding behavior, passing the context and client
 * straight to its constructor.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.Context;
import android.media.MediaScannerConnection;

class EmTest extends MediaScannerConnection {
    public EmTest(Context context, MediaScannerConnection.MediaScannerConnectionClient client) {
        super(context, client);
    }
}
