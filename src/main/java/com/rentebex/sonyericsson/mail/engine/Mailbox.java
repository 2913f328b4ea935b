/*
 * Keeps one account's mail store in an SQLite file and builds or upgrades its schema to DB_VERSION
 * when the file is opened. A new file gets every table, index, view and trigger inside one
 * transaction. An old file replays chained upgrade steps, and any version that has no step is
 * dropped and rebuilt. While the file is open, callers reach it through getDb and getManager.
 * Triggers keep the rest consistent: folder unread counts, each message's folder_rowid, info_bits
 * and flag_status, and dependent rows. The constructor opens the file, closeDatabase releases it,
 * and deleteOnlyData and delete reset or remove the account's data through the content resolver,
 * close the database and delete its files.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.providers.objects.CalendarObjects;

import java.io.File;

/**
 * The class implements the local storage.
 */
public final class Mailbox {
	/**
	 * Log tag for deleteAttachmentFiles; the rest of the class logs through EasSettings.Eventlog
	 * with this same tag.
	 */
	private static final String TAG = Mailbox.class.getSimpleName();

	/**
	 * The exception thrown when the mailbox operation is requested before the
	 * mail box is ready to operate.
	 */
	public static class MailboxNotReadyException extends Exception {
		private static final long serialVersionUID = -5695418190355846891L;

		/**
		 * Initializes a new instance of MailboxNotReadyException class.
		 */
		public MailboxNotReadyException() {
			// Thrown by getDb whenever mDb is null or no longer open, for example after
			// closeDatabase, deleteOnlyData or delete has run.
			super("The mailbox is not ready");
		}
	}

	/** The version information of the mail database scheme. */
	private static final int DB_VERSION = 40;

	/* Synchronization table. */
	public static final String SYNC_MASTER_TABLE = "sync_master";

	/* The table keeps all the folders on the server. */
	public static final String ALL_FOLDER_TABLE = "all_folders";

	/* Email table. */
	public static final String MESSAGE_TABLE = "messages";

	/**
	 * Selects every messages column plus the owning folder's folder_type through a LEFT JOIN on
	 * folder_id, so a message whose folder_id has no folders row still appears, with a NULL
	 * folder_type; createAllObjects and upgradeSyncOnServer define it identically.
	 */
	public static final String MESSAGE_VIEW = "messages_view";

	/* The table contains sending type for pending outgoing email messages. */
	public static final String LOCAL_MESSAGES_META_TABLE = "local_messages_meta";

	/* Attachment table. */
	public static final String ATTACHMENT_TABLE = "attachments";

	/*
	 * Table storing the sorting and filter settings for local folders.
	 */
	public static final String MAIL_FILTER_SETTING_TABLE = "messages_filter";

	/* Table for the Meeting request. */
	public static final String MEETING_REQUEST_TABLE = "meeting_requests";

	/* Table for the flags */
	public static final String FLAG_TABLE = "flags";

	/* GAL search table. */
	public static final String SEARCH_GAL_TABLE = "search_gal";

	/**
	 * Assigned in openOrCreateDatabase only after mDb is set, and cleared together with mDb in
	 * closeDatabase.
	 */
	private MailboxManager mManager;
	/**
	 * Null before opening and after closeDatabase; openOrCreateDatabase refuses to run while it is
	 * non-null, so an instance never holds two handles.
	 */
	private SQLiteDatabase mDb;
	Context mContext;
	/**
	 * Fixed at construction from the account; equals(String) compares against it and delete
	 * removes the file at this path.
	 */
	private final String mDbPath;
	/**
	 * Created on open if missing; deleteOnlyData and delete remove its direct entries and then the
	 * directory.
	 */
	private final String mAttDirPath;

	/**
	 * Gets the opened database of the mailbox.
	 */
	public synchronized SQLiteDatabase getDb() throws MailboxNotReadyException {
		// Synchronized like openOrCreateDatabase and closeDatabase, so a caller never sees a
		// handle while it is being replaced; a handle closed elsewhere is rejected the same way as
		// a missing one.
		if ((mDb == null) || !mDb.isOpen()) {
			throw new MailboxNotReadyException();
		}
		return mDb;
	}

	/**
	 * Delete the attached files of a message.
	 * 
	 * @param messageRid
	 *            The local ID of the MESSAGES table row.
	 * 
	 * @return The count of the deleted attached files
	 */
	public int deleteAttachmentFiles(long messageRid) {
		int deleted = 0;

		try {
			SQLiteDatabase db = this.getDb();
			// Only rows that carry a file path are read, and the rows themselves stay in the
			// table: this method removes files, not records.
			Cursor c = db.query("attachments", new String[] { "_data" }, "message_id=" + messageRid
					+ " AND _data IS NOT NULL", null, null, null, null);
			if (c != null) {
				try {
					if (c.moveToFirst()) {
						File file;
						do {
							// A missing file or a failed delete is skipped without error, so the
							// result counts only files actually removed; e.g. three rows, one file
							// already gone and two deleted, returns 2, and two rows sharing one
							// path count once.
							file = new File(c.getString(0));
							if (file.exists()) {
								if (file.delete()) {
									deleted++;
								}
							}
						} while (c.moveToNext());
					}
				} finally {
					// Closing in finally releases the cursor even if a File call throws while
					// iterating.
					c.close();
				}
			}
		} catch (MailboxNotReadyException e) {
			// A closed mailbox touches nothing and yields 0, the same result as a message with no
			// stored files.
			Log.e(TAG, "mailbox is not ready!!");
		}
		return deleted;
	}

	/**
	 * Get the attachment directory of the account.
	 * 
	 * @param path
	 *            The attachment directory path of the account
	 * @return The file object referencing to the attachment directory.
	 */
	private static File getAttachmentDir(String path) {
		return new File(path);
	}

	/** @return Return pointer to mailbox manager */
	public MailboxManager getManager() {
		return mManager;
	}

	/**
	 * Check if the path of the mail box database is the input path.
	 * 
	 * @param path
	 *            The path to be checked
	 * @return True if it is the same as the current mDbPath.
	 */
	public boolean equals(String path) {
		// An overload taking a String, not an override of Object.equals, so collections and
		// equals(Object) never call it; it matches this mailbox to a database path.
		return mDbPath.equals(path);
	}

	/**
	 * Initializes the instance of the Mailbox class.
	 */
	public Mailbox(Account account) {
		// The constructor opens at once, so getDb works as soon as it returns; an exception thrown
		// while upgrading the schema leaves the constructor after the handle has been closed.
		mContext = account.mContext;
		mDbPath = account.getMailboxDbPath();
		mAttDirPath = account.getAttachmentDirPath();
		mDb = null;
		openOrCreateDatabase();
	}

	/** Initial sync of a database, only folder list is synced. */
	public void syncFromScratch(SQLiteDatabase db) {
		EasSettings.Eventlog.i(mContext, TAG, "syncFromScratch() - Do initial folderSync...");

		// Emptying sync_master and inserting one row with sync_key '0' leaves exactly one row
		// holding the initial key; an INSERT does not fire syncMasterUpdate, which reacts only to
		// UPDATE of sync_key.
		db.execSQL("DELETE FROM " + Mailbox.SYNC_MASTER_TABLE);
		db.execSQL("INSERT INTO " + Mailbox.SYNC_MASTER_TABLE + " (sync_key) VALUES ('0')");

		// Tells the user that the folder list will be fetched again.
		Utils.notifyMessage(mContext, mContext.getString(R.string.noti_sync_folders_from_scratch_title),
				mContext.getString(R.string.noti_sync_folders_from_scratch_msg));
	}

	/** Upgrades the DB structure. */
	private void upgradeDatabase(SQLiteDatabase db) {
		// SQLite stores this version in the file header; a newly created file reports 0.
		int oldVersion = db.getVersion();

		// All new upgrades below here must be in new databases too (create
		// tables + update does both)
		if (oldVersion != DB_VERSION) {
			// Each numbered case applies one step, stores the version it reached and falls through
			// to the next case, so an old file replays every step from its own version up to
			// DB_VERSION; e.g. a file at 30 runs the GAL picture, category, delete-sync,
			// signature, recipient-count and later steps in order and ends at 40.
			switch (oldVersion) {
			// New databases start here
			case 0:
				// Only a new database is built inside a transaction. The upgrade steps below run
				// without one, and each step stores the version it has reached as soon as it finishes.
				db.beginTransaction();
				try {
					createAllObjects(db);
					db.setVersion(DB_VERSION);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				break;

			// 24 is the oldest version upgraded in place; versions 1 to 23 and any value above 40
			// reach default instead.
			case 24:
				EasUtils.upgradeEasCommonObject_v2(db);
				db.setVersion(25);

			case 25:
				EasUtils.upgradeEasCommonObject_v3(db);
				db.setVersion(26);

			case 26:
				// Each upgradeForFroyo call drops its triggers before recreating them, so running
				// it again in case 27 replaces them.
				upgradeForFroyo(db);
				db.setVersion(27);

			case 27:
				upgradeForFroyo(db);
				upgradeForPreviewBody(db);
				db.setVersion(28);

			case 28:
				// DROP INDEX has no IF EXISTS here, so this step expects messageIndex4 to be
				// present.
				upgradeDropIndexOnMessages(db);
				db.setVersion(29);

			case 29:
				// This step recreates the filter table, so filter settings stored before it are
				// lost.
				upgradeForFilterSettings(db);
				db.setVersion(30);

			case 30:
				upgradeForGALPicture(db);
				db.setVersion(31);

			case 31:
				EasUtils.upgradeForCategory(db, MESSAGE_TABLE);
				db.setVersion(32);

			case 32:
				// Adds delete_sync_on_server, rebuilds MESSAGE_VIEW and installs the triggers that
				// adjust unread_count when that flag changes.
				upgradeSyncOnServer(db);
				db.setVersion(33);

			case 33: // S/MIME signature columns
				upgradeForSignatureCert(db);
				db.setVersion(34);

			// The signature columns are applied again together with the recipient-count column,
			// each in its own try, so an exception from either is printed and the step still
			// stores 35.
			case 34:
				try {
					upgradeForSignatureCert(db);
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					upgradeForRecipientCertsCount(db);
				} catch (Exception e) {
					e.printStackTrace();
				}
				db.setVersion(35);

			case 35:
				EasUtils.upgradeEasCommonObject_v4(db);
				db.setVersion(36);

			case 36:
				addFieldToEmail(db);
				db.setVersion(37);

			case 37:
				// No version is stored after this step; the version moves to 39 once the case-38
				// step completes.
				addFieldSMIMEFlagToEmail(db);

			case 38:
				addFieldReplyStateToEmail(db);
				db.setVersion(39);

			case 39:
				upgradeTriggerMessagesDelete(db);
				// The last step stores DB_VERSION and leaves the switch.
				db.setVersion(DB_VERSION);
				break;

			default:
				// Any other version is not migrated: Utils drops the existing objects, and
				// createAllObjects rebuilds the schema at DB_VERSION.
				Utils.dropDatabaseTablesOrViews(db, null);
				createAllObjects(db);
				db.setVersion(DB_VERSION);
				// createAllObjects has already inserted a '0' sync_master row; syncFromScratch
				// replaces it with one fresh row and notifies the user that folders will sync
				// again.
				syncFromScratch(db);
				break;
			}

		}

	}

	/** Recreates the delete trigger so that messages deleted on server do not change the unread count. */
	private void upgradeTriggerMessagesDelete(SQLiteDatabase db) {
		// Dropping first makes the step repeatable. The new body skips rows whose
		// delete_sync_on_server is 1, because messagesSyncOnServerDelete already decremented when
		// that flag went from 0 to 1; e.g. an unread message flagged and then deleted lowers
		// unread_count by 1 in total, not 2.
		db.execSQL("DROP TRIGGER IF EXISTS messagesDelete");
		db.execSQL("CREATE TRIGGER messagesDelete" + " DELETE ON " + MESSAGE_TABLE + " BEGIN"
				+ " UPDATE folders SET unread_count=(unread_count - 1)"
				+ " WHERE folder_id = old.folder_id AND old.read=0 AND old.delete_sync_on_server=0;"
				+ "END");
	}

	private void addFieldToEmail(SQLiteDatabase db) {
		try {
			// Existing rows read the default 0 for the new column; the exception is swallowed so a
			// repeated run leaves the table unchanged.
			db.execSQL("ALTER TABLE " + Mailbox.MESSAGE_TABLE + " ADD COLUMN flags INTEGER DEFAULT 0 ");
		} catch (Exception e) {
			// Ignore - column probably already exists
		}
	}

	private void addFieldSMIMEFlagToEmail(SQLiteDatabase db) {
		try {
			// Like addFieldToEmail, the default 0 applies to existing rows and a failing ALTER is
			// ignored.
			db.execSQL("ALTER TABLE " + Mailbox.MESSAGE_TABLE + " ADD COLUMN smime_flags INTEGER DEFAULT 0 ");
		} catch (Exception e) {
			// Ignore - column probably already exists
		}
	}

	private void addFieldReplyStateToEmail(SQLiteDatabase db) {
		try {
			// Both columns are added inside one try; reply_time has no default, so existing rows
			// hold NULL.
			db.execSQL("ALTER TABLE " + Mailbox.MESSAGE_TABLE + " ADD COLUMN reply_action INTEGER DEFAULT 0 ");
			db.execSQL("ALTER TABLE " + Mailbox.MESSAGE_TABLE + " ADD COLUMN reply_time TEXT ");
		} catch (Exception e) {
			// Ignore - column probably already exists
		}
	}

	private void upgradeDropIndexOnMessages(SQLiteDatabase db) {
		db.execSQL("DROP INDEX messageIndex4;");
	}

	private void upgradeForPreviewBody(SQLiteDatabase db) {
		// Existing messages get NULL in preview_body until it is written.
		db.execSQL("ALTER TABLE " + Mailbox.MESSAGE_TABLE + " ADD COLUMN preview_body TEXT ");
	}

	private void upgradeForSignatureCert(SQLiteDatabase db) {
		// ALTER TABLE ADD COLUMN fails when the column name already exists, which is why the
		// case-34 step wraps its repeated call in try.
		db.execSQL("ALTER TABLE " + Mailbox.MESSAGE_TABLE + " ADD COLUMN signature_cert TEXT DEFAULT NULL ");
		db.execSQL("ALTER TABLE " + Mailbox.MESSAGE_TABLE + " ADD COLUMN signature_state INTEGER DEFAULT 0 ");
		db.execSQL("ALTER TABLE " + Mailbox.LOCAL_MESSAGES_META_TABLE + " ADD COLUMN smime_type INTEGER DEFAULT 0 ");
	}

	private void upgradeForRecipientCertsCount(SQLiteDatabase db) {
		// Existing outgoing meta rows start with a count of 0.
		db.execSQL("ALTER TABLE " + Mailbox.LOCAL_MESSAGES_META_TABLE
				+ " ADD COLUMN recipient_certs_count INTEGER DEFAULT 0 ");
	}

	private void upgradeSyncOnServer(SQLiteDatabase db) {

		// add new rows
		db.execSQL("ALTER TABLE " + Mailbox.MESSAGE_TABLE + " ADD COLUMN delete_sync_on_server INTEGER DEFAULT 0 ");

		// update view
		db.execSQL("DROP VIEW IF EXISTS " + Mailbox.MESSAGE_VIEW);
		// The view is dropped and recreated in the same form that createAllObjects uses.
		db.execSQL("CREATE VIEW " + Mailbox.MESSAGE_VIEW + " AS "
				+ "SELECT a.*, b.folder_type as folder_type " + "FROM " + Mailbox.MESSAGE_TABLE + " a " + " LEFT JOIN "
				+ "folders" + " b " + " ON a.folder_id = b.folder_id");

		// update unread-count triggers for delete_sync_on_server changes
		db.execSQL("DROP TRIGGER IF EXISTS messagesSyncOnServerDelete");
		// Fires only when a message stays in its folder and the flag goes from 0 to 1; if the
		// message is unread, its folder's unread_count falls by 1. Folder moves and other values
		// do not fire it.
		db.execSQL("CREATE TRIGGER messagesSyncOnServerDelete AFTER UPDATE OF delete_sync_on_server ON "
				+ Mailbox.MESSAGE_TABLE + " WHEN old.folder_id = new.folder_id"
				+ " AND old.delete_sync_on_server <> new.delete_sync_on_server AND ( "
				+ "old.delete_sync_on_server = 0 AND new.delete_sync_on_server = 1"
				+ ")BEGIN" + " UPDATE folders"
				+ " SET unread_count=(unread_count - 1)" + " WHERE folder_id = old.folder_id AND old.read=0;END");

		db.execSQL("DROP TRIGGER IF EXISTS messagesSyncOnServerInsert");
		// The reverse transition, 1 back to 0, restores the 1 that the previous trigger took from
		// an unread message's folder.
		db.execSQL("CREATE TRIGGER messagesSyncOnServerInsert AFTER UPDATE OF delete_sync_on_server ON "
				+ Mailbox.MESSAGE_TABLE + " WHEN old.folder_id = new.folder_id"
				+ " AND old.delete_sync_on_server <> new.delete_sync_on_server AND ( "
				+ "old.delete_sync_on_server = 1 AND new.delete_sync_on_server = 0"
				+ ")BEGIN" + " UPDATE folders"
				+ " SET unread_count=(unread_count + 1)" + " WHERE folder_id = old.folder_id AND old.read=0;END");
	}

	private void upgradeForGALPicture(SQLiteDatabase db) {
		// Existing search_gal rows hold NULL in the new picture column.
		db.execSQL("ALTER TABLE " + Mailbox.SEARCH_GAL_TABLE + " ADD COLUMN picture BLOB ");
	}

	private void upgradeForFilterSettings(SQLiteDatabase db) {
		// Dropping first discards older settings; UNIQUE (folder_rowid) allows at most one
		// settings row per folder.
		db.execSQL("DROP TABLE IF EXISTS " + Mailbox.MAIL_FILTER_SETTING_TABLE);
		db.execSQL("CREATE TABLE " + Mailbox.MAIL_FILTER_SETTING_TABLE + "("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT," + " folder_rowid INTEGER NOT NULL," + " sorting INTEGER DEFAULT 0,"
				+ " filter  INTEGER DEFAULT 0 ," + " UNIQUE (folder_rowid) " + ");");

		db.execSQL("DROP TRIGGER IF EXISTS messagesRead");
		// read value 2 is counted as 1 in both CASE expressions, and the change from 2 to 1 is
		// excluded. Worked cases: 0 to 1 gives +0-1, so -1; 1 to 0 gives +1; 2 to 0 gives +1-0, so
		// +1; 0 to 2 gives -1.
		db.execSQL("CREATE TRIGGER messagesRead AFTER UPDATE OF read ON " + Mailbox.MESSAGE_TABLE
				+ " WHEN old.folder_id = new.folder_id AND " + " old.read <> new.read AND NOT ( "
				+ "old.read = 2 AND new.read = 1"
				+ " ) BEGIN" + " UPDATE folders SET unread_count=(unread_count + (CASE WHEN old.read=2 THEN 1 ELSE old.read"
				+ " END ) - (CASE WHEN new.read = 2 THEN 1 ELSE new.read END ))"
				+ " WHERE folder_id = new.folder_id;END");

		db.execSQL("DROP TRIGGER IF EXISTS foldersFkDeleteMail");
		// Filter rows are keyed by folders._id, so deleting a folder removes its settings row with
		// it.
		db.execSQL("CREATE TRIGGER foldersFkDeleteMail DELETE ON folders BEGIN "
				+ "DELETE FROM " + Mailbox.MAIL_FILTER_SETTING_TABLE + " WHERE folder_rowid"
				+ " = old._id;" + "END;");
	}

	private void upgradeForFroyo(SQLiteDatabase db) {
		// Create trigger to delete entire list when sync_key =='0'
		db.execSQL("DROP TRIGGER IF EXISTS syncMasterUpdate");
		// When sync_key is updated to "0", every all_folders row is deleted, so the server's
		// folder list is rebuilt on the next folder sync.
		db.execSQL("CREATE TRIGGER syncMasterUpdate UPDATE OF sync_key ON "
				+ SYNC_MASTER_TABLE + " WHEN new.sync_key=\"0\"" + " BEGIN " + "DELETE FROM "
				+ ALL_FOLDER_TABLE + ";" + "END");
		EasUtils.upgradeEasCommonObject_v4(db, MESSAGE_TABLE);

		// A qualifying command 401 is rewritten as a 402 row: item_rowid, folder_id and item_id
		// come from the message, and arg1 is the folder_id of the first folder with folder_type 4,
		// or NULL if none exists. RAISE(IGNORE) then drops the original insert. The 402 row does
		// not match the WHEN clause, so the trigger does not fire again on it. If item_rowid
		// matches no message, nothing is inserted and the 401 is still dropped.
		db.execSQL("DROP TRIGGER IF EXISTS commandsDeleteAsMove");

		// A delete outside the trash folder becomes a final delete that moves the item to the trash
		db.execSQL("CREATE TRIGGER commandsDeleteAsMove BEFORE INSERT ON commands" +
				" WHEN new.command=401 AND new.folder_kind=2" +
				" AND NOT EXISTS (SELECT * FROM " + Mailbox.ALL_FOLDER_TABLE + " WHERE folder_type=4 AND folder_id=new.folder_id) " +
				" AND new.item_id IS NOT NULL BEGIN" +

				" INSERT INTO commands (command, folder_kind, item_rowid, folder_id, item_id, arg1)" +
				" SELECT 402, 2, _id, folder_id, item_id, (SELECT folder_id FROM " + Mailbox.ALL_FOLDER_TABLE + " WHERE folder_type=4" +
				" LIMIT 1)" +
				" FROM " + Mailbox.MESSAGE_TABLE + "  WHERE _id=new.item_rowid;" +
				"SELECT RAISE(IGNORE);" +
				"END");
	}

	/**
	 * Opens the database of the mailbox.
	 */
	public synchronized void openOrCreateDatabase() {
		if (mDb != null) {
			// A held handle must be released with closeDatabase first; after that, the same
			// instance can be opened again.
			throw new IllegalStateException("has previously opened database!");
		}

		// when creating the DB we need to create the entire path first
		File dbFolder = new File(mDbPath).getParentFile();
		// SQLite creates the database file but not missing parent directories, so the directories
		// are created before opening.
		if (!dbFolder.exists()) {
			dbFolder.mkdirs();
		}

		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(mDbPath, null);
		try {
			// If the upgrade throws, the handle is closed and mDb stays null, so the instance
			// remains not ready and can be opened again.
			upgradeDatabase(db);
		} catch (RuntimeException e) {
			db.close();
			throw e;
		}
		mDb = db;
		// A new manager is built on every open and refers back to this instance.
		mManager = new MailboxManager(this);

		// If needed, also build the Attachment directory
		File attDir = new File(mAttDirPath);
		// The attachment directory is created after the database is ready; the result of mkdirs is
		// not checked.
		if (!attDir.exists()) {
			attDir.mkdirs();
		}
	}

	/**
	 * Closes the database of the mailbox.
	 */
	public synchronized void closeDatabase() {
		if (mDb != null) {
			// Both Exception and Error from close are logged, never rethrown, and finally clears
			// both fields regardless, so getDb throws afterwards.
			try {
				mDb.close();
			} catch (Exception e) {
				EasSettings.Eventlog.e(mContext, TAG, e.toString());
			} catch (java.lang.Error b) {
				EasSettings.Eventlog.e(mContext, TAG, b.toString());
			} finally {
				mManager = null;
				mDb = null;
			}
		}
	}

	/**
	 * Deletes only the data of the database.
	 */
	public void deleteOnlyData() {
		ContentResolver resolver = mContext.getContentResolver();

		ContentValues cv = new ContentValues();
		// These values put every folder back into a never-synced state: initial sync key, no
		// unread messages and cleared sync marks.
		cv.put("sync_key", "0");
		cv.put("unread_count", 0);
		cv.put("sync_mark", 0);
		cv.put("sync_dirty", 0);

		// For each data kind, its pending commands are deleted and all its folder rows are reset,
		// not removed.
		resolver.delete(EasContacts.Commands.CONTENT_URI, null, null);
		resolver.update(EasContacts.Folders.CONTENT_URI, cv, null, null);

		resolver.delete(EasTasks.Commands.CONTENT_URI, null, null);
		resolver.update(EasTasks.Folders.CONTENT_URI, cv, null, null);

		resolver.delete(EasCalendar.Commands.CONTENT_URI, null, null);
		resolver.update(EasCalendar.Folders.CONTENT_URI, cv, null, null);

		resolver.delete(EasNotes.Commands.CONTENT_URI, null, null);
		resolver.update(EasNotes.Folders.CONTENT_URI, cv, null, null);

		// Category info is deleted outright rather than reset.
		resolver.delete(EasSettings.CategoryInfo.CONTENT_URI, null, null);

		resolver.delete(EasEmail.Commands.CONTENT_URI, null, null);
		resolver.update(EasEmail.Folders.CONTENT_URI, cv, null, null);

		// The provider calls run first; the mailbox database is then closed and not reopened here,
		// so getDb throws until openOrCreateDatabase runs again.
		this.closeDatabase();

		try {
			File f = Mailbox.getAttachmentDir(mAttDirPath);
			// listFiles returns null when the path is not a readable directory, and then neither
			// the entries nor the directory are touched; only direct entries are deleted, and
			// delete results are ignored.
			File[] fileList = f.listFiles();
			if (fileList != null) {
				for (File aFileList : fileList) {
					if (aFileList.exists()) {
						aFileList.delete();
					}
				}
				if (f.exists()) {
					f.delete();
				}
			}
		} catch (Exception e) {
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		}
		// Observers of the messages URI are told to reload now that local mail is gone.
		resolver.notifyChange(EasEmail.Messages.CONTENT_URI, null);
	}

	/**
	 * Deletes the database of the mailbox.
	 */
	public void delete() {
		// Unlike deleteOnlyData, this removes folder rows instead of resetting them, and it also
		// deletes calendar class rows.
		ContentResolver resolver = mContext.getContentResolver();
		resolver.delete(EasContacts.Commands.CONTENT_URI, null, null);
		resolver.delete(EasContacts.Folders.CONTENT_URI, null, null);

		resolver.delete(EasTasks.Commands.CONTENT_URI, null, null);
		resolver.delete(EasTasks.Folders.CONTENT_URI, null, null);

		resolver.delete(EasCalendar.Commands.CONTENT_URI, null, null);
		resolver.delete(EasCalendar.Folders.CONTENT_URI, null, null);
		resolver.delete(CalendarObjects.CalendarClass.CONTENT_URI, null, null);

		resolver.delete(EasNotes.Commands.CONTENT_URI, null, null);
		resolver.delete(EasNotes.Folders.CONTENT_URI, null, null);
		resolver.delete(EasSettings.CategoryInfo.CONTENT_URI, null, null);

		// The handle is released before the file it uses is deleted.
		this.closeDatabase();

		try {
			File dbFile = new File(mDbPath);
			if (dbFile.exists()) {
				// The delete result is ignored; a failure only logs if an exception is thrown.
				dbFile.delete();
			}

		} catch (Exception e) {
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		}

		try {
			File f = Mailbox.getAttachmentDir(mAttDirPath);
			// Handled the same way as in deleteOnlyData: only direct entries are removed, then the
			// directory.
			File[] fileList = f.listFiles();
			if (fileList != null) {
				for (File aFileList : fileList) {
					if (aFileList.exists()) {
						aFileList.delete();
					}
				}
				if (f.exists()) {
					f.delete();
				}
			}
		} catch (Exception e) {
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		}
		// Notifies the messages URI so any open message list reloads.
		resolver.notifyChange(EasEmail.Messages.CONTENT_URI, null);
	}

	/**
	 * Creates the DB tables etc. Note We need to use db.execSQL(String) for
	 * creating TRIGGERS.
	 */
	private void createAllObjects(SQLiteDatabase db) {
		// Tables come first and the indexes and triggers that name them come after; an exception
		// here aborts the surrounding transaction in the version-0 path.
		db.execSQL("CREATE TABLE " + SYNC_MASTER_TABLE + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, sync_key TEXT NOT NULL DEFAULT '0',"
				+ "sync_dirty INTEGER NOT NULL DEFAULT 0,sync_mark INTEGER NOT NULL DEFAULT 0,"
				+ "sync_date INTEGER"
				+ ");");

		// folder_id is unique, so each server folder has at most one row; syncMasterUpdate empties
		// this table.
		db.execSQL("CREATE TABLE " + ALL_FOLDER_TABLE + " ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " folder_id TEXT NOT NULL,"
				+ " parent_id TEXT,"
				+ " display_name TEXT,"
				+ " folder_kind INTEGER NOT NULL,"
				+ " folder_type INTEGER NOT NULL,"
				+ " auto_sync INTEGER NOT NULL DEFAULT 0,"
				+ " filter_dirty INTEGER NOT NULL DEFAULT 0,"
				+ " UNIQUE (folder_id)"
				+ " );");

		// This column list already includes every column that the upgrade steps add, so a new
		// database matches a fully upgraded one. SQLite treats NULLs as distinct in UNIQUE, so
		// several messages with no item_id can share a folder.
		db.execSQL("CREATE TABLE " + MESSAGE_TABLE + " ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " folder_rowid INTEGER NOT NULL DEFAULT -1,"
				+ " folder_id TEXT NOT NULL,"
				+ " item_id TEXT DEFAULT NULL,"
				+ " categories TEXT DEFAULT NULL,"
				+ " categories_index TEXT DEFAULT NULL,"
				+ " sync_dirty INTEGER NOT NULL DEFAULT 0,"
				+ " body TEXT,"
				+ " body_truncated INTEGER DEFAULT 1,"
				+ " body_type INTEGER DEFAULT 1,"
				+ " estimated_size INTEGER DEFAULT -1,"
				+ " cc TEXT,"
				+ " bcc TEXT,"
				+ " date_received INTEGER,"
				+ " display_to TEXT,"
				+ " display_from TEXT,"
				+ " from_message TEXT,"
				+ " importance INTEGER DEFAULT 1,"
				+ " internet_cpid TEXT,"
				+ " message_class TEXT,"
				+ " message_type INTEGER DEFAULT 0,"
				+ " report_type INTEGER DEFAULT 0,"
				+ " mime_data TEXT,"
				+ " mime_size INTEGER DEFAULT 0,"
				+ " mime_truncated INTEGER DEFAULT 0,"
				+ " native_body_type INTEGER DEFAULT 1,"
				+ " read INTEGER DEFAULT 0,"
				+ " reply_to TEXT,"
				+ " subject TEXT,"
				+ " thread_topic TEXT,"
				+ " to_message TEXT,"
				+ " info_bits INTEGER DEFAULT 0,"
				+ " preview_body TEXT ,"
				+ " flag_status INTEGER DEFAULT 0,"
				+ " delete_sync_on_server INTEGER DEFAULT 0,"
				+ " signature_cert TEXT DEFAULT NULL,"
				+ " signature_state INTEGER DEFAULT 0,"
				+ " flags INTEGER DEFAULT 0,"
				+ " smime_flags INTEGER DEFAULT 0,"
				+ " reply_action INTEGER DEFAULT 0,"
				+ " reply_time TEXT,"
				+ " FOREIGN KEY (folder_id) REFERENCES folders (folder_id) ,"
				+ " UNIQUE (folder_id,item_id)"
				+ ");");

		// Indexes on received date, folder and the folder plus item pair; no messageIndex4 is
		// created.
		db.execSQL("CREATE INDEX messageIndex3 ON " + MESSAGE_TABLE + "(date_received);");
		db.execSQL("CREATE INDEX messageIndex2 ON " + MESSAGE_TABLE + "(folder_id);");
		db.execSQL("CREATE INDEX messageIndex1 ON " + MESSAGE_TABLE + "(folder_id,item_id);");

		// message_id is the primary key, so a message has at most one outgoing meta row.
		db.execSQL("CREATE TABLE " + LOCAL_MESSAGES_META_TABLE + " ("
				+ "message_id INTEGER PRIMARY KEY NOT NULL REFERENCES " + MESSAGE_TABLE + "(_id),"
				+ "original_message_id INTEGER NOT NULL DEFAULT -1, "
				+ "sending_type INTEGER NOT NULL DEFAULT 0,"
				+ "read_report INTEGER NOT NULL DEFAULT 0 , "
				+ "inline_meta_data TEXT, "
				+ "mimeType TEXT, "
				+ "smime_type INTEGER DEFAULT 0, "
				+ "recipient_certs_count INTEGER DEFAULT 0 "
				+ ");");

		// method defaults to EmailProvider.Attachments.METHOD_REGULAR_ATTACHMENT; _data holds the
		// stored file path that deleteAttachmentFiles and attachmentsFkDelete read.
		db.execSQL("CREATE TABLE " + ATTACHMENT_TABLE + " ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " message_id INTEGER NOT NULL,"
				+ " _data TEXT, "
				+ " _size INTEGER, "
				+ " _display_name TEXT, "
				+ " mime_type TEXT, "
				+ " method INTEGER NOT NULL DEFAULT " + EmailProvider.Attachments.METHOD_REGULAR_ATTACHMENT + ","
				+ " content_id TEXT, "
				+ " content_location TEXT, "
				+ " is_inline INTEGER NOT NULL DEFAULT 0, "
				+ " server_path TEXT,"
				+ " download_ongoing INTEGER NOT NULL DEFAULT 0,"
				+ " FOREIGN KEY (message_id) REFERENCES " + MESSAGE_TABLE + "(_id)" + " );");

		// Supports the per-message lookups in deleteAttachmentFiles and attachmentsFkDelete.
		db.execSQL("CREATE INDEX attachmentsIndex1 ON " + ATTACHMENT_TABLE + "(message_id);");

		// Keyed to a message by message_id; messagesFkDelete removes these rows, and meetingInsert
		// marks the owning message.
		db.execSQL("CREATE TABLE " + MEETING_REQUEST_TABLE + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " message_id INTEGER NOT NULL,"
				+ " all_day_event INTEGER DEFAULT 0,"
				+ " start_time TEXT,"
				+ " dt_stamp TEXT,"
				+ " end_time TEXT,"
				+ " instance_type INTEGER DEFAULT 0,"
				+ " location TEXT,"
				+ " organizer TEXT,"
				+ " recurrence_id TEXT,"
				+ " recurrence_type INTEGER,"
				+ " recurrence_occurrences INTEGER,"
				+ " recurrence_interval INTEGER,"
				+ " recurrence_day_of_week INTEGER,"
				+ " recurrence_day_of_month INTEGER,"
				+ " recurrence_week_of_month INTEGER,"
				+ " recurrence_month_of_year INTEGER,"
				+ " recurrence_until TEXT,"
				+ " reminder INTEGER,"
				+ " response_requested INTEGER DEFAULT 0,"
				+ " sensitivity INTEGER DEFAULT 0,"
				+ " busy_status INTEGER DEFAULT 0,"
				+ " time_zone TEXT,"
				+ " global_obj_id TEXT,"
				+ " FOREIGN KEY (message_id) REFERENCES " + MESSAGE_TABLE + "(_id)" + " );");

		db.execSQL("CREATE INDEX meetingRequestsIndex1 ON " + MEETING_REQUEST_TABLE + "(message_id);");

		// flagsInsert, flagsUpdate and flagsDelete mirror status into the owning message's
		// flag_status.
		db.execSQL("CREATE TABLE " + FLAG_TABLE + " ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " message_id INTEGER NOT NULL,"
				+ " subject TEXT,"
				+ " status INTEGER,"
				+ " flag_type TEXT,"
				+ " date_completed TEXT,"
				+ " complete_time TEXT,"
				+ " start_date TEXT,"
				+ " due_date TEXT,"
				+ " utc_start_date TEXT,"
				+ " utc_end_date TEXT,"
				+ " reminder_set INTEGER DEFAULT 0,"
				+ " reminder_time INTEGER,"
				+ " ordinal_date TEXT,"
				+ " sub_ordinal_date TEXT,"
				+ " FOREIGN KEY (message_id) REFERENCES " + MESSAGE_TABLE + "(_id)" + " );");

		db.execSQL("CREATE INDEX flagsIndex1 ON " + FLAG_TABLE + "(message_id);");

		// GAL search table
		db.execSQL("DROP TABLE IF EXISTS " + Mailbox.SEARCH_GAL_TABLE);
		// Dropped first so that the rebuild in default does not fail if the table survives the
		// drop step.
		db.execSQL("CREATE TABLE " + Mailbox.SEARCH_GAL_TABLE + "("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " alias TEXT,"
				+ " company TEXT,"
				+ " display_name TEXT,"
				+ " email_address TEXT,"
				+ " first_name TEXT,"
				+ " home_phone TEXT,"
				+ " mobile_phone TEXT,"
				+ " last_name TEXT,"
				+ " office TEXT,"
				+ " phone TEXT,"
				+ " title TEXT,"
				+ " picture BLOB"
				+ ");");

		// mail filter setting table
		db.execSQL("DROP TABLE IF EXISTS " + Mailbox.MAIL_FILTER_SETTING_TABLE);
		// Same definition as upgradeForFilterSettings, one row per folder.
		db.execSQL("CREATE TABLE " + Mailbox.MAIL_FILTER_SETTING_TABLE + "("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " folder_rowid INTEGER NOT NULL,"
				+ " sorting INTEGER DEFAULT 0,"
				+ " filter  INTEGER DEFAULT 0 ,"
				+ " UNIQUE (folder_rowid) "
				+ ");");

		// Create triggers etc
		db.execSQL("CREATE TRIGGER syncMasterUpdate UPDATE OF sync_key ON "
				+ SYNC_MASTER_TABLE + " WHEN new.sync_key=\"0\"" + " BEGIN " + "DELETE FROM "
				+ ALL_FOLDER_TABLE + ";" + "END");
		// A trigger with no timing keyword runs BEFORE the delete, so the row being deleted is
		// still counted; e.g. with two rows sharing a path, deleting the first sees 2 and keeps
		// the file, and deleting the second sees 1 and passes the path to _DELETE_FILE.
		db.execSQL("CREATE TRIGGER attachmentsFkDelete DELETE ON " + ATTACHMENT_TABLE + " WHEN "
				+ "old._data IS NOT NULL AND 1 = " + "(SELECT COUNT(*) FROM "
				+ Mailbox.ATTACHMENT_TABLE + " WHERE _data=old._data"
				+ ")" + " BEGIN " + "SELECT _DELETE_FILE(old._data);END");
		// Dependent meta, meeting-request and flag rows go with the message; attachment rows are
		// not deleted by this trigger.
		db.execSQL("CREATE TRIGGER messagesFkDelete DELETE ON " + MESSAGE_TABLE + " BEGIN " + "DELETE FROM "
				+ LOCAL_MESSAGES_META_TABLE + " WHERE message_id = old._id;"
				+ "DELETE FROM " + MEETING_REQUEST_TABLE + " WHERE message_id = old._id;"
				+ "DELETE FROM " + FLAG_TABLE + " WHERE message_id = old._id;"
				+ "END");

		// folder_rowid is filled from the folders table after insert. If no folder matches
		// folder_id, it becomes -1.
		db.execSQL("CREATE TRIGGER messagesInsert AFTER INSERT ON " + MESSAGE_TABLE + " BEGIN " + "UPDATE folders"
				+ " SET unread_count=(unread_count + 1)" + " WHERE folder_id = new.folder_id AND new.read=0;" +

				"UPDATE " + MESSAGE_TABLE + " SET folder_rowid=COALESCE((SELECT _id FROM folders WHERE folder_id=new.folder_id), -1)"
				+ " WHERE _id=new._id;" +
				"END");

		// Lowers the count only for unread rows not already taken out by
		// messagesSyncOnServerDelete.
		db.execSQL("CREATE TRIGGER messagesDelete DELETE ON " + MESSAGE_TABLE + " BEGIN " + "UPDATE folders"
				+ " SET unread_count=(unread_count - 1)"
				+ " WHERE folder_id = old.folder_id AND old.read=0 AND old.delete_sync_on_server=0;" +
				"END");

		// Same rule as in upgradeForFilterSettings: a value of 2 counts as read, and the change
		// from 2 to 1 leaves the count unchanged.
		db.execSQL("CREATE TRIGGER messagesRead AFTER UPDATE OF read ON " + MESSAGE_TABLE
				+ " WHEN old.folder_id = new.folder_id AND " + " old.read <> new.read AND NOT ( " +
				"old.read = 2 AND new.read = 1"
				+ " ) BEGIN " + "UPDATE folders SET unread_count="
				+ "(unread_count + (CASE WHEN old.read=2 THEN 1 ELSE old.read"
				+ " END ) - (CASE WHEN new.read = 2 THEN 1 ELSE new.read END ))" +
				" WHERE folder_id = new.folder_id;END");

		db.execSQL("DROP TRIGGER IF EXISTS messagesSyncOnServerDelete");
		db.execSQL("CREATE TRIGGER messagesSyncOnServerDelete AFTER UPDATE OF delete_sync_on_server"
				+ " ON " + MESSAGE_TABLE + " WHEN old.folder_id = new.folder_id AND"
				+ " old.delete_sync_on_server <> new.delete_sync_on_server AND ( " +
				"old.delete_sync_on_server = 0 AND new.delete_sync_on_server = 1"
				+ ")BEGIN UPDATE folders SET unread_count=(unread_count - 1) WHERE folder_id = old.folder_id"
				+ " AND old.read=0;END");

		db.execSQL("DROP TRIGGER IF EXISTS messagesSyncOnServerInsert");
		// Pairs with messagesSyncOnServerDelete, so toggling the flag twice on an unread message
		// leaves unread_count where it started.
		db.execSQL("CREATE TRIGGER messagesSyncOnServerInsert AFTER UPDATE OF delete_sync_on_server"
				+ " ON " + MESSAGE_TABLE + " WHEN old.folder_id = new.folder_id AND"
				+ " old.delete_sync_on_server <> new.delete_sync_on_server AND ( "
				+ "old.delete_sync_on_server = 1 AND new.delete_sync_on_server = 0"
				+ ")BEGIN " + "UPDATE folders SET unread_count=(unread_count + 1) WHERE folder_id = old.folder_id"
				+ " AND old.read=0;END");

		// A move takes one unread count from the old folder and adds it to the new one, then
		// points folder_rowid at the new folder's row.
		db.execSQL("CREATE TRIGGER messagesFolderChange UPDATE OF folder_id ON "
				+ MESSAGE_TABLE + " WHEN new.folder_id"
				+ " <> old.folder_id BEGIN" + " UPDATE folders"
				+ " SET unread_count=(unread_count - 1)"
				+ " WHERE folder_id = old.folder_id AND old.read=0;"
				+ "UPDATE folders"
				+ " SET unread_count=(unread_count + 1)"
				+ " WHERE folder_id = new.folder_id AND new.read=0;" +

				"UPDATE " + MESSAGE_TABLE + " SET folder_rowid=(SELECT _id FROM folders WHERE folder_id=new.folder_id)"
				+ " WHERE _id=new._id;" +
				"END");

		// info_bits 2 is set for each non-inline attachment; these triggers only OR bits in and
		// none of them clears a bit.
		db.execSQL("CREATE TRIGGER attachmentsInsert AFTER INSERT ON " + ATTACHMENT_TABLE + " WHEN "
				+ "new.is_inline = 0 BEGIN "
				+ "UPDATE " + Mailbox.MESSAGE_TABLE + " SET info_bits="
				+ "(info_bits | 2) WHERE _id=new.message_id;" + "END");

		// A meeting request sets info_bits 4 on its message.
		db.execSQL("CREATE TRIGGER meetingInsert AFTER INSERT ON " + Mailbox.MEETING_REQUEST_TABLE + " BEGIN "
				+ "UPDATE " + Mailbox.MESSAGE_TABLE + " SET info_bits="
				+ "(info_bits | 4) WHERE _id=new.message_id;" + "END");

		// A flag row sets info_bits 8 and copies its status into flag_status.
		db.execSQL("CREATE TRIGGER flagsInsert AFTER INSERT ON " + Mailbox.FLAG_TABLE + " BEGIN "
				+ "UPDATE " + Mailbox.MESSAGE_TABLE + " SET info_bits="
				+ "(info_bits | 8) WHERE _id=new.message_id;" +
				"UPDATE " + Mailbox.MESSAGE_TABLE + " SET flag_status=new.status WHERE _id=new.message_id;" + "END");

		// Keeps flag_status equal to the flag row's status after each update of status.
		db.execSQL("CREATE TRIGGER flagsUpdate UPDATE OF status ON " + Mailbox.FLAG_TABLE + " BEGIN "
				+ "UPDATE " + Mailbox.MESSAGE_TABLE + " SET flag_status=new.status WHERE _id=new.message_id;" + "END");

		// Deleting the flag row resets the message's flag_status to 0 but leaves info_bits 8 set.
		db.execSQL("CREATE TRIGGER flagsDelete DELETE ON " + Mailbox.FLAG_TABLE + " BEGIN "
				+ "UPDATE " + Mailbox.MESSAGE_TABLE + " SET flag_status=0 WHERE _id=old.message_id;" + "END");

		// This method creates no commands or folders table before this point, yet later triggers
		// are declared ON commands and ON folders, and SQLite requires a trigger's table to exist
		// when the trigger is created; keep those triggers after this call.
		EasUtils.createEasCommonObjects(db, 2, MESSAGE_TABLE);

		// Identical to the view that upgradeSyncOnServer builds.
		db.execSQL("CREATE VIEW " + Mailbox.MESSAGE_VIEW + " AS "
				+ "SELECT a.*, b.folder_type as folder_type " + "FROM " + Mailbox.MESSAGE_TABLE + " a " + " LEFT JOIN "
				+ "folders" + " b " + " ON a.folder_id = b.folder_id");

		// A delete outside the trash folder becomes a final delete that moves the item to the trash
		db.execSQL("CREATE TRIGGER commandsDeleteAsMove BEFORE INSERT ON commands" +
				" WHEN new.command=401 AND new.folder_kind=2" +
				" AND NOT EXISTS (SELECT * FROM " + Mailbox.ALL_FOLDER_TABLE + " WHERE folder_type=4 AND folder_id=new.folder_id) " +
				" AND new.item_id IS NOT NULL BEGIN" +

				" INSERT INTO commands (command, folder_kind, item_rowid, folder_id, item_id, arg1)" +
				" SELECT 402, 2, _id, folder_id, item_id, (SELECT folder_id FROM " + Mailbox.ALL_FOLDER_TABLE + " WHERE folder_type=4" +
				" LIMIT 1)" +
				" FROM " + MESSAGE_TABLE + "  WHERE _id=new.item_rowid;" +
				"SELECT RAISE(IGNORE);" +
				"END");

		// Seeds the single sync_master row with the initial key; being an INSERT, it does not fire
		// syncMasterUpdate.
		db.execSQL("INSERT INTO " + Mailbox.SYNC_MASTER_TABLE + " (sync_key) VALUES ('0');");

		// Removes a folder's filter-settings row when the folder row is deleted, matching rows on
		// folders._id.
		db.execSQL("CREATE TRIGGER foldersFkDeleteMail DELETE ON folders BEGIN "
				+ "DELETE FROM " + Mailbox.MAIL_FILTER_SETTING_TABLE + " WHERE folder_rowid"
				+ " = old._id;" + "END;");
	}
}
