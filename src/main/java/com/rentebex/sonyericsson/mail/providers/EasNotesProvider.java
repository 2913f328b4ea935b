/*
 * Exposes a SQLite database of Exchange ActiveSync notes, together with folders and queued sync
 * commands, through content URIs. Each public operation matches the URI against a static matcher
 * and then works on the table it selects. For notes, the code tells local edits from server sync
 * writes with EasUtils.isServerInitiatedUri. A local edit marks the row sync_dirty or queues a
 * delete command, then broadcasts COMMAND_QUEUED with folder kind 6. A server write changes the
 * row directly. Successful writes notify observers of the URI they touched.
 */
package com.rentebex.sonyericsson.mail.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.platform.EasUtils;

public final class EasNotesProvider extends ContentProvider
{
	static final String TAG = "EasNotesProvider";
	private static final boolean ENABLE_LOG = false;

	public static final String AUTHORITY = "com.rentebex.sonyericsson.mail.providers.eas_notes";

	public static final String EAS_NOTES_TABLE = "notes";

	private static final int DB_VERSION = 2;

	/**
	 * Created in onCreate and shared by every operation; each call opens the database through it
	 * on demand.
	 */
	private SQLiteOpenHelper mInternalDbHelper;

	/**
	 * Match codes only need to be distinct; the base offsets keep each table's codes in their own
	 * range.
	 */
	private static final int FOLDERS_BASE = 100;
	private static final int FOLDERS = FOLDERS_BASE + 1;
	private static final int FOLDERS_ID = FOLDERS_BASE + 2;

	private static final int COMMANDS_BASE = 10;
	private static final int COMMANDS = COMMANDS_BASE + 1;

	private static final int NOTES_BASE = 200;
	private static final int NOTES = NOTES_BASE + 1;
	private static final int NOTES_ID = NOTES_BASE + 3;

	private static final UriMatcher sUriMatcher;

	static {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI(AUTHORITY, "folders", FOLDERS);
		sUriMatcher.addURI(AUTHORITY, "folders" + "/#", FOLDERS_ID);
		sUriMatcher.addURI(AUTHORITY, "commands", COMMANDS);
		sUriMatcher.addURI(AUTHORITY, EAS_NOTES_TABLE, NOTES);
		sUriMatcher.addURI(AUTHORITY, EAS_NOTES_TABLE + "/#", NOTES_ID);
	}

	public static class DbHelper extends SQLiteOpenHelper
	{
		public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
		{
			super(context, name, factory, version);
		}

		/**
		 * Only the notes table is declared here; EasUtils.createEasCommonObjects is given the
		 * folder kind 6 and this table name. The UNIQUE pair means a second row with the same
		 * folder_id and item_id fails to insert.
		 */
		private void createAllObjects(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + EAS_NOTES_TABLE + " ("
					+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ " folder_rowid INTEGER NOT NULL DEFAULT -1,"
					+ " folder_id TEXT NULL,"
					+ " item_id TEXT,"
					+ " categories TEXT DEFAULT NULL,"
					+ " categories_index TEXT DEFAULT NULL,"
					+ " sync_dirty INTEGER DEFAULT 0,"
					+ " body TEXT,"
					+ " body_truncated INTEGER DEFAULT 1,"
					+ " body_type INTEGER DEFAULT 1,"
					+ " estimated_size INTEGER,"
					+ " native_body_type INTEGER DEFAULT 1,"
					+ " subject TEXT,"
					+ " last_modified_date INTEGER DEFAULT 0,"
					+ " message_class TEXT,"
					+ " FOREIGN KEY (folder_id) REFERENCES folders (folder_id) ,"
					+ " UNIQUE (folder_id,item_id)"
					+ ");");

			EasUtils.createEasCommonObjects(db, 6, EAS_NOTES_TABLE);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			createAllObjects(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Only a database at version 1 is migrated, by adding the category support and moving
			// it to version 2; any other old version is left unchanged.
			switch (oldVersion) {
				case 1:
					EasUtils.upgradeForCategory(db, EAS_NOTES_TABLE);
					db.setVersion(2);
					break;
				default:
					// Unknown versions are left as they are.
					break;
			}
		}
	}

	@Override
	public boolean onCreate()
	{
		// DB_VERSION decides whether onCreate or onUpgrade runs when the database is first opened.
		mInternalDbHelper = new DbHelper(getContext(), "notes.db", null, DB_VERSION);
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		// Plain table URIs map to a "dir" MIME type and numeric-id URIs to an "item" type, under
		// the same authority-based vendor name.
		switch (sUriMatcher.match(uri)) {
			case COMMANDS:
				return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + "commands";
			case FOLDERS:
				return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + "folders";
			case FOLDERS_ID:
				return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + "folders";
			case NOTES:
				return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + EAS_NOTES_TABLE;
			case NOTES_ID:
				return "vnd.android.cursor.item/vnd." + AUTHORITY + "." + EAS_NOTES_TABLE;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
	{
		// A null from insertInternal means no row id was produced, for example when db.insert
		// returns -1 on a constraint failure; that case becomes an SQLException.
		Uri insertedUri = insertInternal(uri, initialValues);
		if (insertedUri != null) {
			getContext().getContentResolver().notifyChange(insertedUri, null);
		} else {
			Log.e(TAG, String.valueOf(initialValues));
			throw new SQLException("Failed to insert row into: " + uri);
		}
		return insertedUri;
	}

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
    	// All rows are inserted in one transaction, and observers get one notification on the
    	// collection URI instead of one per row. The return value counts only rows whose
    	// insertInternal result was non-null.
    	int ret = 0;
        SQLiteDatabase db = mInternalDbHelper.getWritableDatabase();
        if (db != null && values != null) {
        	db.beginTransaction();
            try {
                int numValues = values.length;
                int numInserted = 0;
                for (int i = 0; i < numValues; i++) {
                	if (insertInternal(uri, values[i]) != null) {
                		numInserted++;
                	}
                }
                db.setTransactionSuccessful();
                ret = numInserted;
            } finally {
                db.endTransaction();
            }
        }
        if (ret > 0) {
        	getContext().getContentResolver().notifyChange(uri, null);
        }
        return ret;
    }

	/**
	 * Shared by insert and bulkInsert, so it sends no change notification itself. A null values
	 * argument is replaced by an empty ContentValues.
	 */
	private Uri insertInternal(final Uri uri, final ContentValues values_param)
	{
		final ContentValues values = values_param != null ? values_param : new ContentValues();
		final SQLiteDatabase db = mInternalDbHelper.getWritableDatabase();
		Uri result = null;
		long rowID = -1;
		switch (sUriMatcher.match(uri)) {
			case COMMANDS: {
				// The command code must be present, because it is unboxed into an int.
				final int cmdId = values.getAsInteger("command");
				switch (cmdId) {
					case 400:
						// Not stored, only acknowledged
						result = EasNotes.Commands.CONTENT_URI;
						break;
					default:
						// The commands URI is returned whatever db.insert gives back, so an insert
						// through this case never ends in the SQLException thrown by insert.
						rowID = db.insert("commands", null, values);
						result = EasNotes.Commands.CONTENT_URI;
				}
			}
				break;
			case FOLDERS: {
				rowID = db.insert("folders", null, values);
			}
				break;
			case NOTES: {
				// Local note inserts are marked sync_dirty = 1 so a later sync can find them, and
				// the broadcast tells listeners that work is queued. Server inserts skip both
				// steps, so they don't look like pending local changes.
				EasUtils.updateCategoryInfoInValue(getContext(), values);
				if (!EasUtils.isServerInitiatedUri(uri)) {	// device initiated?
					values.put("sync_dirty", 1);
					rowID = db.insert(EAS_NOTES_TABLE, null, values);
					final Intent i = new Intent();
					i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
					i.putExtra("FolderKind", 6);
					getContext().sendBroadcast(i);
				} else {	// server initiated
					rowID = db.insert(EAS_NOTES_TABLE, null, values);
				}
			}
			default:
				break;
		}
		// A new row's URI is the request URI with the row id appended, for example notes plus id
		// 12 gives notes/12; a rowID of -1 leaves the result null.
		if (rowID > 0 && result == null) {
			result = ContentUris.withAppendedId(uri, rowID);
		}
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		SQLiteDatabase db = mInternalDbHelper.getWritableDatabase();
		int count;
		switch (sUriMatcher.match(uri)) {
			case COMMANDS:
				count = db.update("commands", values, selection, selectionArgs);
				break;
			case FOLDERS:
				count = db.update("folders", values, selection, selectionArgs);
				break;
			case FOLDERS_ID:
				// The row id comes from the URI path and is ANDed with the caller's selection. The
				// selection is wrapped in parentheses so an OR inside it can't widen the match
				// past that id. Example: notes/5 with "subject=?" gives "_id=5 AND (subject=?)".
				String segment = uri.getPathSegments().get(1);
				count = db.update(
						"folders",
						values,
						"_id"
								+ "="
								+ segment
								+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ')' : ""), selectionArgs);
				break;
			case NOTES: {
				EasUtils.updateCategoryInfoInValue(getContext(), values);
				// A local update sets sync_dirty even if values already carried another value. The
				// broadcast is sent only when a row actually changed.
				if (!EasUtils.isServerInitiatedUri(uri)) {	// device initiated?
					values.put("sync_dirty", 1);
					count = db.update(EAS_NOTES_TABLE, values, selection, selectionArgs);
					if (count > 0) {
						final Intent i = new Intent();
						i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
						i.putExtra("FolderKind", 6);
						getContext().sendBroadcast(i);
					}
				} else {	// server initiated
					count = db.update(EAS_NOTES_TABLE, values, selection, selectionArgs);
				}
			}
				break;
			case NOTES_ID: {
				EasUtils.updateCategoryInfoInValue(getContext(), values);
				if (!EasUtils.isServerInitiatedUri(uri)) {	// device initiated?
					values.put("sync_dirty", 1);
					// segment is declared in the FOLDERS_ID case but is still in scope here, so it
					// has to be assigned again before use.
					segment = uri.getPathSegments().get(1);
					count = db.update(EAS_NOTES_TABLE, values,
							"_id" + '=' + segment
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""), selectionArgs);
					if (count > 0) {
						final Intent i = new Intent();
						i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
						i.putExtra("FolderKind", 6);
						getContext().sendBroadcast(i);
					}
				} else {	// server initiated
					segment = uri.getPathSegments().get(1);
					count = db.update(EAS_NOTES_TABLE, values,
							"_id" + '=' + segment
									+ (!TextUtils.isEmpty(selection) ? " AND ("
											+ selection + ')' : ""), selectionArgs);
				}
			}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Observers are told only when at least one row changed.
		if (count > 0) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		final SQLiteDatabase db = mInternalDbHelper.getWritableDatabase();
		int count;
		Uri subNotiUri = null;
		switch (sUriMatcher.match(uri)) {
			case COMMANDS:
				count = db.delete("commands", selection, selectionArgs);
				break;
			case FOLDERS:
				count = db.delete("folders", selection, selectionArgs);
				// Removing folders also notifies the notes URI, so observers of notes refresh as
				// well.
				subNotiUri = EasNotes.Notes.CONTENT_URI;
				break;
			case FOLDERS_ID: {
				final String segment = uri.getPathSegments().get(1);
				count = db.delete(
						"folders",
						"_id"
								+ "="
								+ segment
								+ (!TextUtils.isEmpty(selection) ? " AND ("
										+ selection + ')' : ""), selectionArgs);
				subNotiUri = EasNotes.Notes.CONTENT_URI;
			}
				break;
			case NOTES: {
				if (!EasUtils.isServerInitiatedUri(uri)) {	// device initiated?
					// A local delete leaves the note rows in place and only queues delete commands
					// for them.
					count = deleteItem(db, 6, selection, selectionArgs);
				} else {	// server initiated
					count = db.delete(EAS_NOTES_TABLE, selection, selectionArgs);
				}
			}
				break;
			case NOTES_ID: {
				if (!EasUtils.isServerInitiatedUri(uri)) {	// device initiated?
					count = deleteItem(db, 6,
							"_id"
							+ "="
							+ uri.getPathSegments().get(1)
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ")" : ""), selectionArgs);
				} else {	// server initiated
					count = db.delete(EAS_NOTES_TABLE,
							"_id"
							+ '='
							+ uri.getPathSegments().get(1)
							+ (!TextUtils.isEmpty(selection) ? " AND ("
									+ selection + ')' : ""), selectionArgs);
				}
			}
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Unlike update, delete notifies even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		if (subNotiUri != null) {
			getContext().getContentResolver().notifyChange(subNotiUri, null);
		}
		return count;
	}

	// Queues a delete command for every matching item instead of deleting the rows directly.
	private int deleteItem(final SQLiteDatabase db, final int folderKind, final String selection,
			final String[] selectionArgs)
	{
		// Every selected note gets its own command 401 row carrying the folder kind and the note's
		// row id, folder_id and item_id. One broadcast is sent for the whole batch, and only if at
		// least one row matched.
		int count = 0;
		final Cursor cursor = db.query(EAS_NOTES_TABLE,
						new String[] { "_id",
								"folder_id",
								"item_id",
						}, selection, selectionArgs, null, null,
						null);
		boolean inserted = false;
		if (cursor != null) {
			try {
				for (boolean done = cursor.moveToFirst(); done; done = cursor.moveToNext()) {
					final ContentValues v = new ContentValues();
					v.put("command", 401);
					v.put("folder_kind", folderKind);
					v.put("item_rowid", cursor.getLong(0));
					v.put("folder_id", cursor.getString(1));
					v.put("item_id", cursor.getString(2));
					db.insert("commands", null, v);
					inserted = true;
				}
				if (inserted) {
					final Intent i = new Intent();
					i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
					i.putExtra("FolderKind", folderKind);
					getContext().sendBroadcast(i);
				}
				// The count is the number of matched notes. These rows are still in the notes
				// table when this returns.
				count = cursor.getCount();
			} finally {
				cursor.close();
			}
		}
		return count;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder)
	{
		// The query builder's id restriction from appendWhere is ANDed with the caller's
		// selection. No grouping is applied.
		SQLiteDatabase db = mInternalDbHelper.getReadableDatabase();
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		Cursor c = null;
		String groupBy = null;

		final int matchNum = sUriMatcher.match(uri);
		switch (matchNum) {
			case COMMANDS:
				qb.setTables("commands");
				break;
			case FOLDERS:
				qb.setTables("folders");
				break;
			case FOLDERS_ID:
				qb.setTables("folders");
				qb.appendWhere("_id" + '=' + uri.getPathSegments().get(1));
				break;
			case NOTES:
				qb.setTables(EAS_NOTES_TABLE);
				break;
			case NOTES_ID:
				qb.setTables(EAS_NOTES_TABLE);
				qb.appendWhere("_id" + '=' + uri.getPathSegments().get(1));
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Any exception raised while querying is printed and swallowed, so callers get a null
		// cursor rather than an exception. The notification URI lets the returned cursor see later
		// changes reported for this URI.
		try {
			if (null != db) {
				c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
			}
			if (c != null) {
				c.setNotificationUri(getContext().getContentResolver(), uri);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return c;
	}
}
