package com.rentebex.sonyericsson.mail.viewer.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.engine.EmMediaScannerNotifier;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 * Helpers of the .eml and S/MIME viewers.
 */
public final class Utility {

    private Utility() {
    }

    public static boolean isSdCardMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reads the whole stream in the charset; a missing or unknown charset reads UTF-8. A null
     * stream, or one that fails, gives null.
     */
    public static String getInputStreamToStringByCharset(InputStream in, String charset) {
        if (in == null) {
            return null;
        }
        Charset cs = Charset.forName("UTF-8");
        try {
            if (charset != null && Charset.isSupported(charset)) {
                cs = Charset.forName(charset);
            }
        } catch (IllegalArgumentException e) {
            // An illegal charset name reads UTF-8 too.
        }
        try {
            return IOUtils.toString(in, cs);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Escapes the text for HTML and turns its line breaks into br tags.
     */
    public static String textToHtml(String text) {
        return TextUtils.htmlEncode(text).replaceAll("\r?\n", "<br>");
    }

    /**
     * The addresses of a header value such as To; none for null.
     */
    public static Address[] makeAddressHashMap(String addresses) {
        return Address.parse(addresses);
    }

    /**
     * Scans the file into the media store; the listener gets its Uri, or null, and userData.
     */
    public static EmMediaScannerNotifier mediaScan(Context context, String path,
            EmMediaScannerNotifier.EmMediaScanCompleteListener listener, Object userData) {
        return new EmMediaScannerNotifier(context, path, listener, userData);
    }

    /**
     * A file of the app's own files folder, where downloaded S/MIME messages are kept.
     */
    public static File getFile(Context context, String fileName) {
        return context.getFileStreamPath(fileName);
    }
}
