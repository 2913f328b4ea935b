package com.rentebex.sonyericsson.mail.ui;

import android.database.Cursor;
import android.net.Uri;

import easserver.Store;

import org.robolectric.RuntimeEnvironment;

/**
 * Reads a contact, task or note on both sides: the server id of the app's row once nothing of it
 * is left to send, and a field of the server's item.
 */
public final class PimItems {

    private PimItems() {
    }

    /** The server id of the first row that matches and is in step with the server, or null. */
    public static String syncedItemId(Uri uri, String where) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri,
                new String[] { "item_id" }, where + " AND sync_dirty=0 AND item_id IS NOT NULL",
                null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The text of the item's field (any code page), or null. */
    public static String field(Store.Item item, String name) {
        int i = item.data.indexOf(null, name, 0);
        return i < 0 ? null : item.data.getElement(i).getText(0);
    }
}
