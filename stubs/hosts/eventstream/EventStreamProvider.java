/*
 * Stand-in for the event-stream host app's content providers (authority
 * com.sonyericsson.eventstream: plugin, source and event), which ui/plugin/EventStreamService
 * registers with and posts new mails to. Not the host app: a plain SQLite-backed provider that
 * stores and returns those rows. Runs and tests register it with hosts.Hosts.register().
 */
package hosts.eventstream;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class EventStreamProvider extends ContentProvider {

    public static final String AUTHORITY = "com.sonyericsson.eventstream";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new SQLiteOpenHelper(getContext(), "eventstream_host.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE plugin (_id INTEGER PRIMARY KEY, plugin_key TEXT, name TEXT,"
                        + " icon_uri TEXT, api_version INTEGER, config_activity TEXT, config_text TEXT,"
                        + " config_state INTEGER, status_support INTEGER)");
                db.execSQL("CREATE TABLE source (_id INTEGER PRIMARY KEY, name TEXT, icon_uri TEXT,"
                        + " current_status TEXT, enabled INTEGER)");
                db.execSQL("CREATE TABLE event (_id INTEGER PRIMARY KEY, source_id INTEGER, event_key TEXT,"
                        + " title TEXT, message TEXT, image_uri TEXT, published_time INTEGER,"
                        + " outgoing INTEGER, personal INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** plugin, source or event; anything else is refused. */
    private static String table(Uri uri) {
        String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!table.equals("plugin") && !table.equals("source") && !table.equals("event")) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return table;
    }

    private static String where(Uri uri, String selection) {
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        String id = "_id=" + ContentUris.parseId(uri);
        return selection == null ? id : id + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = mHelper.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update(table(uri), values, where(uri, selection),
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete(table(uri), where(uri, selection), selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/" + table(uri);
    }
}
