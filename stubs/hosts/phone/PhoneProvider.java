/*
 * Shared part of the stand-ins for the phone's own contacts and calendar providers
 * (ContactsProvider, CalendarProvider beside this file), which Robolectric does not have. Not the
 * platform providers: plain SQLite tables with the columns the app's code uses, and the rules it
 * relies on for a sync adapter (caller_is_syncadapter=true): its writes leave rows clean and its
 * deletes remove them; anyone else's writes mark the row dirty and its deletes only flag the row
 * deleted. A batch runs in one transaction.
 */
package hosts.phone;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;

abstract class PhoneProvider extends ContentProvider {

    protected SQLiteOpenHelper mHelper;

    /** Database file name and the CREATE statements of its tables and views. */
    protected abstract String databaseName();

    protected abstract String[] schema();

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), databaseName(), null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : schema()) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    protected SQLiteDatabase db() {
        return mHelper.getWritableDatabase();
    }

    protected static boolean isSyncAdapter(Uri uri) {
        return "true".equals(uri.getQueryParameter("caller_is_syncadapter"));
    }

    protected static String and(String a, String b) {
        if (a == null || a.length() == 0) {
            return b;
        }
        return b == null || b.length() == 0 ? a : "(" + a + ") AND (" + b + ")";
    }

    /** Limits the selection to the row id at the end of an item URI. */
    protected static String withId(Uri uri, boolean item, String selection) {
        return item ? and("_id=" + ContentUris.parseId(uri), selection) : selection;
    }

    /** Limits the selection to the account a sync adapter names in the URI, if it names one. */
    protected static String withAccount(Uri uri, String selection) {
        String name = uri.getQueryParameter("account_name");
        String type = uri.getQueryParameter("account_type");
        if (name != null) {
            selection = and("account_name=" + DatabaseUtils.sqlEscapeString(name), selection);
        }
        if (type != null) {
            selection = and("account_type=" + DatabaseUtils.sqlEscapeString(type), selection);
        }
        return selection;
    }

    /** The ids of the rows of table that the selection picks. */
    protected long[] ids(String table, String column, String selection, String[] args) {
        Cursor c = db().query(table, new String[] {column}, selection, args, null, null, null);
        try {
            long[] ids = new long[c.getCount()];
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getLong(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    protected static String inList(String column, long[] ids) {
        StringBuilder b = new StringBuilder(column).append(" IN (");
        for (int i = 0; i < ids.length; i++) {
            b.append(i > 0 ? "," : "").append(ids[i]);
        }
        return b.append(")").toString();
    }

    /** Marks the rows dirty unless the writer is the sync adapter or sets dirty itself. */
    protected static ContentValues dirtyUnlessSyncAdapter(Uri uri, ContentValues values) {
        ContentValues v = new ContentValues(values);
        if (!isSyncAdapter(uri) && !v.containsKey("dirty")) {
            v.put("dirty", 1);
        }
        return v;
    }

    protected Cursor notifying(Cursor c, Uri uri) {
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    protected void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null, !isSyncAdapter(uri));
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
