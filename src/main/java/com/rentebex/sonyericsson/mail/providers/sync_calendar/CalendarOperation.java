/*
 * Thin static wrappers that return ContentProviderOperation builders for update, insert or delete
 * on a given Uri. The caller adds the selection and values, then calls build().
 */
package com.rentebex.sonyericsson.mail.providers.sync_calendar;

import android.content.ContentProviderOperation;
import android.net.Uri;

public class CalendarOperation {
    public static ContentProviderOperation.Builder newUpdateCpo(Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }
    public static ContentProviderOperation.Builder newInsertCpo(Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }
    public static ContentProviderOperation.Builder newDeleteCpo(Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }
}
