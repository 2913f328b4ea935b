/*
 * Holds a content provider authority and the base content URI parsed from it.
 */
package com.rentebex.sonyericsson.mail.platform;

import android.net.Uri;

public class EasLocalFile {
    public static final String AUTHORITY = "com.rentebex.sonyericsson.mail.providers.localfile";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
}
