/*
 * Holds the folder id, item id and row id of one synced item. fetch loads the first two from the
 * items table chosen by the folder kind, for the row whose _id matches. It returns null when the
 * query yields no cursor or no row.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.database.Cursor;

import com.rentebex.sonyericsson.mail.platform.EasUtils;

public final class EasItemId {
    public String folderId;
    public String itemId;
    public long itemRid;

    EasItemId(String folderId, String itemId, long itemRid) {
        this.folderId = folderId;
        this.itemId = itemId;
        this.itemRid = itemRid;
    }

    static EasItemId fetch(ContentResolver cr, int folderKind, long itemRowId) {
        final EasItemId easItemId;
        final Cursor c = cr.query(EasUtils.getItemsUri(folderKind),
                new String[] {"folder_id", "item_id"},
                "_id=" + itemRowId, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    easItemId = new EasItemId(c.getString(0), c.getString(1), itemRowId);
                } else {
                    easItemId = null;
                }
            } finally {
                // The cursor is closed in finally, even if reading a column throws.
                c.close();
            }
        } else {
            easItemId = null;
        }
        return easItemId;
    }
}
