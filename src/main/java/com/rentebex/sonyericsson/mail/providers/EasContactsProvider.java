/*
 * Serves a local SQLite store of synced contacts, their folders and a queue of pending commands
 * through a content provider. Each URI is mapped by sUriMatcher to an integer code, and getType,
 * query, insertInternal, update, delete and openAssetFile each switch on that code. Writes from
 * the local side, meaning any URI that EasUtils does not report as server-initiated, mark contact
 * rows sync_dirty and either queue rows in commands or broadcast COMMAND_QUEUED. Contact changes
 * are mirrored into the built-in contact store through BuildInContactSyncManager, under an account
 * name that falls back to the default account. openAssetFile writes a contact out as a vCard file
 * or its picture as a PNG in the cache directory, and DbHelper creates or upgrades the schema when
 * the database is first opened.
 */
package com.rentebex.sonyericsson.mail.providers;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.pim.vcard.VCardManager;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.providers.sync_contact.BuildInContactSyncManager;
import com.rentebex.sonyericsson.mail.ui.UiUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public final class EasContactsProvider extends ContentProvider
{
    /**
     * Every pattern in sUriMatcher is registered under this authority, so a URI built on another
     * authority never matches and falls to the default branches.
     */
    public static final String AUTHORITY = "com.rentebex.sonyericsson.mail.providers.eas_contacts";

    /**
     * Log tag, used by insert when it logs the values of a failed insert.
     */
    static final String TAG = EasContactsProvider.class.getSimpleName();

    /**
     * commands
     */
    private static final int COMMANDS_BASE = 10;
    /**
     * Each match code is a family base plus an offset. Only uniqueness across the matcher matters,
     * because every switch compares exact values. EAS_CONTACT_PHOTO_DATA is 304, inside the email
     * family's range, yet it serves the eas_contacts photo path.
     */
    private static final int COMMANDS = COMMANDS_BASE + 1;

    /**
     * contacts_folder
     */
    private static final int FOLDERS_BASE = 100;
    private static final int FOLDERS = FOLDERS_BASE + 1;
    private static final int FOLDERS_ID = FOLDERS_BASE + 2;

    /**
     * contacts
     */
    private static final int EAS_CONTACTS_BASE = 200;
    private static final int EAS_CONTACTS = EAS_CONTACTS_BASE + 1;
    private static final int EAS_CONTACTS_ID = EAS_CONTACTS_BASE + 3;
    private static final int EAS_CONTACTS_VCARD = EAS_CONTACTS_BASE + 4;

    /**
     * contactsEmails
     */
    private static final int EAS_CONTACTS_EMAILS_BASE = 300;
    private static final int EAS_CONTACTS_EMAILS = EAS_CONTACTS_EMAILS_BASE + 1;
    private static final int EAS_CONTACTS_EMAILS_ID = EAS_CONTACTS_EMAILS_BASE + 3;
    private static final int EAS_CONTACATS_EMAILS_FILTER = EAS_CONTACTS_EMAILS_BASE + 5;
    private static final int EAS_CONTACT_PHOTO_DATA = EAS_CONTACTS_EMAILS_BASE + 4;

    /**
     * Searchable
     */
    private static final int SEARCH_SUGGESTIONS = 7001;
    private static final int SEARCH_SHORTCUT = 7002;

    /**
     * Database Version
     */
    private static final int DB_VERSION = 4;
    /**
     * This must stay the position of "picture" within PICTURE_PROJECTION, because openAssetFile
     * reads the blob by index rather than by name.
     */
    private static final int PICTURE_COLUMN_INDEX = 1;
    private static final String[] PICTURE_PROJECTION = new String[] {
        "_id", "picture"
    };

    /**
     * These names are shared by the URI paths, the CREATE statements in DbHelper and the raw SQL
     * assembled in query, so renaming one must be done in all of them.
     */
    public static final String EAS_CONTACTS_TABLE = "eas_contacts";
    public static final String EAS_CONTACTS_EMAILS_VIEW = "eas_contacts_emails";

    /**
     * UriMatcher
     */
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // In these patterns '#' matches one numeric segment and '*' matches any single segment. A
        // URI that fits none of them yields NO_MATCH, and every switch in this class then throws
        // or returns nothing.
        sUriMatcher.addURI(AUTHORITY, "commands",
            COMMANDS);
        sUriMatcher.addURI(AUTHORITY, "folders", FOLDERS);
        sUriMatcher.addURI(AUTHORITY, "folders/#", FOLDERS_ID);
        sUriMatcher.addURI(AUTHORITY, EAS_CONTACTS_TABLE, EAS_CONTACTS);
        sUriMatcher.addURI(AUTHORITY, EAS_CONTACTS_TABLE + "/#", EAS_CONTACTS_ID);
        sUriMatcher.addURI(AUTHORITY, EAS_CONTACTS_TABLE + "/#/vcard", EAS_CONTACTS_VCARD);
        sUriMatcher.addURI(AUTHORITY, EAS_CONTACTS_EMAILS_VIEW, EAS_CONTACTS_EMAILS);
        sUriMatcher.addURI(AUTHORITY, EAS_CONTACTS_EMAILS_VIEW + "/#", EAS_CONTACTS_EMAILS_ID);
        // The filter is registered both with a term and with a bare trailing slash, and both map
        // to one code, so query must handle a request that carries no term.
        sUriMatcher.addURI(AUTHORITY, EAS_CONTACTS_EMAILS_VIEW + "/email_filter/*",
            EAS_CONTACATS_EMAILS_FILTER);
        sUriMatcher.addURI(AUTHORITY, EAS_CONTACTS_EMAILS_VIEW + "/email_filter/",
            EAS_CONTACATS_EMAILS_FILTER);
        // Suggestion URIs are accepted with or without a query segment. Without one,
        // handleSearchSuggestionsQuery returns false and query returns null.
        sUriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY, SEARCH_SUGGESTIONS);
        sUriMatcher.addURI(AUTHORITY, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", SEARCH_SUGGESTIONS);
        // Segment 1 here is the contact row id, just as in EAS_CONTACTS_ID. The icon column of the
        // suggestion projection builds URIs ending in "/<_id>/photo/data" to match this pattern.
        sUriMatcher.addURI(AUTHORITY, "eas_contacts/#/photo/data", EAS_CONTACT_PHOTO_DATA);
    }
    /**
     * Assigned in onCreate. Every other entry point takes its database from this helper, so none
     * of them may run before onCreate.
     */
    private SQLiteOpenHelper mInternalDbHelper;

    /**
     * Projection map for search suggestions
     */
    private static HashMap<String, String> mSearchSuggestionsProjectionMap;
    static {
        // With this map installed, SQLiteQueryBuilder rewrites each requested suggestion column
        // into the SQL expression stored here. A null projection selects every expression in the
        // map.
        mSearchSuggestionsProjectionMap = new HashMap<String, String>();
        mSearchSuggestionsProjectionMap.put(SearchManager.SUGGEST_COLUMN_TEXT_1,
                "file_as AS "
                        + SearchManager.SUGGEST_COLUMN_TEXT_1);
        // The intent data id is the contact's row id, so a chosen suggestion carries the
        // eas_contacts _id.
        mSearchSuggestionsProjectionMap.put(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID,
                "_id AS " + SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID);
        // The identity alias keeps a column literally named _id in the result, which
        // CursorAdapter-based consumers require.
        mSearchSuggestionsProjectionMap.put("_id",
                "_id AS _id");
        // Contacts without a picture get the default icon resource
        mSearchSuggestionsProjectionMap.put(SearchManager.SUGGEST_COLUMN_ICON_1,
                "(CASE WHEN picture IS NOT NULL THEN '" +
                EasContacts.Contacts.CONTENT_URI + "/' || " + EAS_CONTACTS_TABLE +
                        "._id || '/photo/data' ELSE " +
                        2130837590 +
                        " END) AS " + SearchManager.SUGGEST_COLUMN_ICON_1);
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#onCreate()
     */
    @Override
    public boolean onCreate()
    {
        // SQLiteOpenHelper opens the file lazily. A creation or upgrade to DB_VERSION therefore
        // runs on the first getReadableDatabase or getWritableDatabase call, not here, and
        // returning true only reports that the provider loaded.
        mInternalDbHelper =
            new DbHelper(getContext(), "eas_contacts.db", null, DB_VERSION);
        return true;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#openAssetFile(android.net.Uri, java.lang.String)
     */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {
        // Only the vCard and photo codes produce a file. Every other code, and every failure
        // below, surfaces as FileNotFoundException, the one checked exception this method
        // declares.
        int uriType = sUriMatcher.match(uri);
        SQLiteDatabase db;

        switch (uriType)
        {
            case EAS_CONTACTS_VCARD:
                // Only plain read mode is served, because the file is regenerated from the
                // database on every call. "w", "rw" and a null mode are all rejected.
                if (!"r".equals(mode))
                {
                    throw new FileNotFoundException("Mode " + mode + " not supported.");
                }
                db = mInternalDbHelper.getReadableDatabase();

                // The pattern eas_contacts/#/vcard guarantees a numeric segment 1. For example,
                // .../eas_contacts/42/vcard yields "42".
                String id = uri.getPathSegments().get(1);
                // A null projection fetches every column, because the whole row is handed to
                // VCardManager for both the file name and the vCard text.
                Cursor c = db.query(EAS_CONTACTS_TABLE, null, "_id=" + id, null,
                    null, null, null);
                if (c == null)
                {
                    throw new FileNotFoundException("No file at: " + uri);
                }
                try
                {
                    if (c.moveToFirst())
                    {
                        // The file lives in the app's cache directory under the name VCardManager
                        // derives from the row, so a later export of the same contact with the
                        // same name overwrites it.
                        String fileName = VCardManager.getVCardFileName(c);
                        File outputDir = getContext().getCacheDir();
                        File outputFile = new File(outputDir, fileName);
                        FileOutputStream fos = null;
                        try
                        {
                            // The vCard text is built before the stream is opened, so a failing
                            // export throws before any file is created. A single newline is
                            // appended after the vCard text.
                            String vCardString = VCardManager.exportContactsToVCard(c);
                            fos = new FileOutputStream(outputFile);
                            fos.write(vCardString.getBytes());
                            fos.write("\n".getBytes());
                            fos.close();
                        } catch (Exception e)
                        {
                            // Any failure during export or writing closes the stream if it was
                            // opened and is reported as FileNotFoundException, so callers see one
                            // exception type.
                            e.printStackTrace();
                            if (fos != null)
                            {
                                try
                                {
                                    fos.close();
                                } catch (IOException ignored)
                                {
                                }
                            }
                            throw new FileNotFoundException("No file at: " + uri);
                        }
                        // The descriptor is opened only after the stream has been closed, so
                        // outputFile.length() counts every written byte, and the
                        // AssetFileDescriptor spans the whole file from offset 0.
                        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(outputFile,
                            ParcelFileDescriptor.MODE_READ_ONLY);
                        return new AssetFileDescriptor(pfd, 0, outputFile.length());
                    }
                }
                finally
                {
                    // The cursor is closed on both the return path and the fall-through path. An
                    // id with no matching row falls through to the exception after this block.
                    c.close();
                }
                throw new FileNotFoundException("No file at: " + uri);
            // A null cursor, no matching row or a NULL picture all skip the block below and end in
            // the exception after the finally clause.
            case EAS_CONTACT_PHOTO_DATA:
                if (!"r".equals(mode))
                {
                    throw new FileNotFoundException("Mode " + mode + " not supported.");
                }

                db = mInternalDbHelper.getReadableDatabase();
                String rowId = uri.getPathSegments().get(1);
                Cursor cursor =
                    db.query(EAS_CONTACTS_TABLE, PICTURE_PROJECTION, "_id="
                        + rowId, null, null, null, null);
                try
                {
                    if ((cursor != null) && cursor.moveToFirst() && !cursor.isNull(PICTURE_COLUMN_INDEX))
                    {
                        // The file name depends only on the row id. For example, row 42 is always
                        // written to thmb_42, so repeated requests overwrite one file.
                        String fileName = "thmb_" + rowId;
                        File outputDir = getContext().getCacheDir();
                        File outputFile = new File(outputDir, fileName);
                        FileOutputStream fos = null;
                        try
                        {
                            byte[] data = cursor.getBlob(PICTURE_COLUMN_INDEX);
                            // BitmapFactory returns null for bytes it cannot decode. The compress
                            // call then throws a RuntimeException, which the catch clauses absorb,
                            // and the method ends in the null return below. The image is
                            // re-encoded as PNG, the type getType reports for this code, and PNG
                            // ignores the quality argument of 100.
                            Bitmap resizeBmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                            fos = new FileOutputStream(outputFile);
                            resizeBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.close();
                            // As in the vCard branch, the file is opened for reading only after
                            // the stream has been closed, so the reported length is final.
                            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(outputFile,
                                ParcelFileDescriptor.MODE_READ_ONLY);
                            return new AssetFileDescriptor(pfd, 0, outputFile.length());
                        } catch (IOException e)
                        {
                        } catch (RuntimeException e)
                        {
                        } finally
                        {
                            // This close also runs after the successful close above. A second
                            // close of a FileOutputStream has no effect.
                            if (fos != null)
                            {
                                try
                                {
                                    fos.close();
                                } catch (IOException ignored)
                                {
                                }
                            }
                        }
                        // The picture could not be written out
                        return null;
                    }
                } finally
                {
                    // Unlike the vCard branch, the query result here is checked for null before it
                    // is closed.
                    if (cursor != null)
                    {
                        cursor.close();
                    }
                }
                throw new FileNotFoundException("No file at: " + uri);
            default:
                throw new FileNotFoundException("No file at: " + uri);
        }
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#getType(android.net.Uri)
     */
    @Override
    public String getType(Uri uri)
    {
        // Collections return a vnd.android.cursor.dir type and single rows a
        // vnd.android.cursor.item type, following the Android cursor MIME convention. The vCard
        // and photo codes return the types of the files openAssetFile writes.
        String type;
        switch (sUriMatcher.match(uri))
        {
            case COMMANDS:
                type = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_contacts.commands";
                break;
            case FOLDERS:
                type = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_contacts.folders";
                break;
            case FOLDERS_ID:
                type = "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.eas_contacts.folders";
                break;
            case EAS_CONTACTS:
                type = "vnd.android.cursor.dir/vnd.com.rentebex.sonyericsson.mail.providers.eas_contacts.eas_contacts";
                break;
            case EAS_CONTACTS_ID:
                type = "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.eas_contacts.eas_contacts";
                break;
            case EAS_CONTACTS_VCARD:
                type = "text/x-vcard";
                break;
            case EAS_CONTACT_PHOTO_DATA:
                type = "image/png";
                break;
            case SEARCH_SUGGESTIONS:
                type = SearchManager.SUGGEST_MIME_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return type;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#query(android.net.Uri,
     * java.lang.String[], java.lang.String, java.lang.String[],
     * java.lang.String)
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder)
    {
        // Most cases only choose a table, and sometimes an _id restriction, on the shared builder.
        // The query itself runs once after the switch with the caller's projection, selection and
        // sort order. The vCard case and a failed suggestion parse return early.
        SQLiteDatabase db = mInternalDbHelper.getReadableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String groupBy = null;
        int matchNum = sUriMatcher.match(uri);
        Cursor c;

        switch (matchNum)
        {
            case COMMANDS:
                qb.setTables("commands");
                break;
            case FOLDERS:
                qb.setTables("folders");
                break;
            case FOLDERS_ID:
                qb.setTables("folders");
                // appendWhere is combined by the builder with the caller's selection using AND.
                // For example, folders/5 with selection "sync_key='1'" queries rows where _id=5
                // and sync_key='1'.
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            case EAS_CONTACTS:
                qb.setTables(EAS_CONTACTS_TABLE);
                break;
            case EAS_CONTACTS_ID:
                qb.setTables(EAS_CONTACTS_TABLE);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            // This returns metadata rather than contact columns: one row holding DISPLAY_NAME and
            // SIZE, the OpenableColumns pair that consumers read before opening the stream from
            // openAssetFile. SIZE is always reported as 0.
            case EAS_CONTACTS_VCARD:
                String id = uri.getPathSegments().get(1);
                c = db.query(EAS_CONTACTS_TABLE, null, "_id=" + id, null,
                    null, null, null);
                MatrixCursor cursor = new MatrixCursor(new String[] {
                        OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE
                });
                String fileName = null;
                if (c != null)
                {
                    fileName = VCardManager.getVCardFileName(c);
                    c.close();
                }
                // When VCardManager yields a null or empty name, or no cursor came back, the
                // display name falls back to "Unknown.vcf".
                if (TextUtils.isEmpty(fileName))
                {
                    fileName = "Unknown.vcf";
                }
                cursor.addRow(new Object[] {
                        fileName, 0
                });
                if (cursor != null)
                {
                    cursor.setNotificationUri(getContext().getContentResolver(), uri);
                }
                return cursor;
            case EAS_CONTACTS_EMAILS:
                qb.setTables(EAS_CONTACTS_EMAILS_VIEW);
                break;
            case EAS_CONTACTS_EMAILS_ID:
                qb.setTables(EAS_CONTACTS_EMAILS_VIEW);
                qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                break;
            // A URI carrying a term has three segments (eas_contacts_emails, email_filter, term).
            // The bare email_filter/ form has two, because Uri drops the empty trailing segment,
            // and it leaves filterParam null.
            case EAS_CONTACATS_EMAILS_FILTER:
                qb.setTables(EAS_CONTACTS_EMAILS_VIEW);
                String filterParam = null;
                if (uri.getPathSegments().size() > 2)
                {
                    filterParam = uri.getLastPathSegment();
                    if (TextUtils.isEmpty(filterParam))
                    {
                        filterParam = null;
                    }
                }
                if (!TextUtils.isEmpty(filterParam))
                {
                    filterParam = Uri.decode(filterParam);
                    // Names match anywhere in the text and email addresses only as a prefix. For
                    // the term "ann", email is tested against 'ann%' and file_as and nick_name
                    // against '%ann%'. sqlEscapeString quotes the pattern and doubles any single
                    // quote, but a % or _ inside the term still acts as a LIKE wildcard.
                    String name = DatabaseUtils.sqlEscapeString("%" + filterParam + "%");
                    String email = DatabaseUtils.sqlEscapeString(filterParam + "%");
                    StringBuilder selectionSb = new StringBuilder();
                    // For "ann" the finished clause reads (email LIKE 'ann%') or (_id IN (SELECT
                    // _id FROM eas_contacts WHERE file_as LIKE '%ann%' or nick_name LIKE
                    // '%ann%')). For "a@b" it reduces to (email LIKE 'a@b%').
                    selectionSb.append("(email LIKE " + email);
                    // If the parameter does not have a @, we also search
                    // the file as and nick name
                    if (!filterParam.contains("@"))
                    {
                        selectionSb.append(") or (_id"
                            + " IN (");
                        selectionSb.append("SELECT _id FROM "
                            + EAS_CONTACTS_TABLE + " WHERE "
                            + "file_as LIKE " + name);
                        selectionSb.append(" or nick_name LIKE "
                            + name + ")");
                    }
                    selectionSb.append(")");
                    qb.appendWhere(selectionSb);
                }
                else
                {
                    // A constant-false WHERE makes an empty term return no rows instead of the
                    // whole view.
                    qb.appendWhere(" 0 ");
                }
                // Grouping by address and contact id yields one row per contact per matching
                // address.
                groupBy = "email,"
                    + "_id";
                break;
            case SEARCH_SUGGESTIONS:
                // Only a null sort order or exactly "file_as ASC" is accepted. Either one is then
                // replaced by an ascending order on file_as using the LOCALIZED collation.
                if (sortOrder != null)
                {
                    if (!"file_as ASC".equals(sortOrder))
                    {
                        throw new IllegalArgumentException(
                            "Sort ordering not allowed for this URI");
                    }
                }
                sortOrder = "file_as COLLATE LOCALIZED ASC";
                if (!handleSearchSuggestionsQuery(uri, qb))
                {
                    // Something wrong with parameter in URI, return null
                    return null;
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        c = null;
        // Any exception from the query is printed and swallowed, so callers receive null both for
        // SQL errors and for a rejected suggestion URI. A non-null cursor is registered on the
        // request URI, so notifyChange on that URI reaches its observers.
        if (db != null)
        {
            try
            {
                c = qb.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
                if (c != null)
                {
                    c.setNotificationUri(getContext().getContentResolver(), uri);
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return c;
    }

    /**
     * Handle query request for suggestions specifically.
     *
     * @param url Query URI. Should be of the form
     *         '{@code content://<authority>/search_suggest_query/<query>}'. The
     *         last path segment is used to filter the contacts.
     * @param qb A query builder being used to execute the query.
     * @return {@code true} if the query can proceed. {@code false} to indicate that
     *         the query must return null (i.e. there is an error).
     */
    private boolean handleSearchSuggestionsQuery(Uri url, SQLiteQueryBuilder qb)
    {
        // The table and projection map are set even when the URI is rejected, but query then
        // returns null without running the builder.
        boolean validQuery = false;

        qb.setTables(EAS_CONTACTS_TABLE);
        qb.setProjectionMap(mSearchSuggestionsProjectionMap);

        // {@link android.app.SearchManager} class provides the query in the last path
        // segment of the URL passed.
        if (url.getPathSegments().size() > 1)
        {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            String query = url.getLastPathSegment();
            // The current contacts folder id is read from default SharedPreferences and is -1 when
            // unset. UiUtils turns that id and the term into the WHERE clause.
            long accountId = sp.getLong("preference_contacts_current_folder", -1);
            String selection = UiUtils.getContactsFilterSelection(accountId, query, false);
            qb.appendWhere(selection);

            validQuery = true;
        }

        return validQuery;
    }

    /**
     * Returns the URI of the inserted row, or null when nothing was inserted. Null also results
     * for the folder-id, view and photo codes, which have no case here and leave rowId at -1. When
     * initialValues is non-null it is used directly, so the keys put below also appear in the
     * caller's object.
     */
    private Uri insertInternal(Uri uri, ContentValues initialValues)
    {
        ContentValues values;
        long rowId = -1;
        Uri insertedUri = null;
        if (initialValues != null)
        {
            values = initialValues;
        }
        else
        {
            values = new ContentValues();
        }

        SQLiteDatabase db = mInternalDbHelper.getWritableDatabase();

        switch (sUriMatcher.match(uri))
        {
            case COMMANDS:
                // A command insert returns the commands collection URI rather than a row URI, so
                // the row id is not handed back to the caller.
                rowId = db.insert("commands", null, values);
                insertedUri = EasContacts.Commands.CONTENT_URI;
                break;
            case FOLDERS:
                rowId = db.insert("folders", null, values);
                break;
            case EAS_CONTACTS:
                EasUtils.updateCategoryInfoInValue(getContext(), values);

                // Server-initiated inserts are stored exactly as given, so sync_dirty keeps its
                // column default of 0. Local inserts are flagged dirty before the insert.
                if (EasUtils.isServerInitiatedUri(uri))
                {
                    rowId = db.insert(EAS_CONTACTS_TABLE, null, values);
                }
                else
                {
                    values.put("sync_dirty", 1);
                    rowId = db.insert(EAS_CONTACTS_TABLE, null, values);
                    if (rowId > 0)
                    {
                        if (!EasUtils.isBatchUri(uri))
                        {
                            // contact_item_id is added only after the row has been written, so it
                            // never reaches the eas_contacts table. It only carries the new row id
                            // into the built-in contact sync call.
                            values.put("contact_item_id", String.valueOf(rowId));
                            String accountName = uri.getQueryParameter("account_name");
                            // Fall back to the default account when none is given
                            accountName = getDefaultAccountName(accountName);
                            if (accountName != null)
                            {
                                BuildInContactSyncManager.syncContactsFromContentValues(
                                    getContext(), accountName, new ContentValues[] {values});
                            }
                            // Non-batch local inserts broadcast COMMAND_QUEUED with FolderKind 3,
                            // the same kind that the contact delete path queues under.
                            Intent intent = new Intent();
                            intent.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                            intent.putExtra("FolderKind", 3);
                            getContext().sendBroadcast(intent);
                        }
                        else
                        {
                            // Batch inserts skip the mirror step and only link the new row to an
                            // existing raw contact when raw_contact_id is given. A non-numeric id
                            // makes Long.valueOf throw NumberFormatException.
                            String contactId = uri.getQueryParameter("raw_contact_id");
                            if (contactId != null)
                            {
                                BuildInContactSyncManager.updateSourceId(getContext(), rowId,
                                    Long.valueOf(contactId));
                            }
                        }
                    }
                }
                break;
        }
        // SQLiteDatabase.insert returns -1 on failure, which leaves insertedUri null unless the
        // commands case already set it. For example, a contact insert that returns row 17 yields
        // the request URI with /17 appended.
        if (rowId > 0)
        {
            if (insertedUri == null)
            {
                insertedUri = ContentUris.withAppendedId(uri, rowId);
            }
        }
        return insertedUri;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#bulkInsert(android.net.Uri,
     * android.content.ContentValues[])
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        // Every element goes through insertInternal inside one transaction. A failed element only
        // lowers the count, and the transaction is still marked successful, so the rows that did
        // insert are kept.
        SQLiteDatabase db = mInternalDbHelper.getWritableDatabase();
        int insertCount = 0;
        long[] rowids = null;

        if ((db != null) && (values != null))
        {
            db.beginTransaction();
            try
            {
                int count = values.length;
                if (count > 0)
                {
                   // rowids stays null for an empty array, and the loop then does nothing.
                   rowids = new long[count];
                }
                for (int i = 0; i < count; i++)
                {
                    Uri insertedUri = insertInternal(uri, values[i]);
                    if (insertedUri != null)
                    {
                        insertCount++;
                        // Only a URI ending in a digit-only segment yields a row id. Any other
                        // URI, or a failed insert, records 0 for that index.
                        String rowid = insertedUri.getLastPathSegment();
                        if (TextUtils.isDigitsOnly(rowid))
                        {
                            rowids[i] = Long.valueOf(rowid);
                            // Writing the id back into the caller's values lets the single sync
                            // call below see each new row's id.
                            values[i].put("contact_item_id", rowid);
                        }
                        else
                        {
                            rowids[i] = 0;
                        }
                    }
                    else
                    {
                        rowids[i] = 0;
                    }
                }
                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
            }
        }
        if (insertCount > 0)
        {
            int matchNum = sUriMatcher.match(uri);
            // Server-initiated contact inserts are mirrored here once, after the transaction has
            // committed, because insertInternal does not mirror them per row. The whole array is
            // passed, including failed elements, which lack contact_item_id.
            if (EasUtils.isServerInitiatedUri(uri) && (matchNum == EAS_CONTACTS) && (rowids != null))
            {
                String accountName = uri.getQueryParameter("account_name");
                // Fall back to the default account when none is given
                accountName = getDefaultAccountName(accountName);
                if (accountName != null)
                {
                    BuildInContactSyncManager.syncContactsFromContentValues(getContext(),
                        accountName, values);
                }
            }
            // One notification on the request URI covers the whole batch, and none is sent when
            // nothing was inserted.
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return insertCount;

    }

    /* (non-Javadoc)
     * @see
     * android.content.ContentProvider#insert(android.net.Uri,
     * android.content.ContentValues)
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues)
    {
        // Unlike bulkInsert, a null result is turned into an SQLException after the values are
        // logged. The notification goes to the returned URI: the new row's URI, or the commands
        // collection URI.
        Uri noti_uri = insertInternal(uri, initialValues);

        if (noti_uri == null)
        {
            Log.e(TAG, String.valueOf(initialValues));
            throw new SQLException("Failed to insert row into: " + uri);
        }
        getContext().getContentResolver().notifyChange(noti_uri, null);
        return noti_uri;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#update(android.net.Uri,
     * android.content.ContentValues, java.lang.String, java.lang.String[])
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = mInternalDbHelper.getWritableDatabase();
        int count = 0;
        switch (sUriMatcher.match(uri))
        {
            case COMMANDS:
                count = db.update("commands", values, selection, selectionArgs);
                break;
            // A sync_key of "0" first clears the built-in contacts of the folders matched by the
            // selection. That step reads folder_id from those rows, so it runs before the folder
            // rows are updated.
            case FOLDERS:
                if (values.containsKey("sync_key"))
                {
                    // Resetting the syncKey would mean that the folder is going to be
                    // resynced
                    String syncKey = values.getAsString("sync_key");
                    if ("0".equals(syncKey))
                    {
                        String accountName = uri.getQueryParameter("account_name");
                        accountName = getDefaultAccountName(accountName);
                        buildInDeleteLocalContacts(db, accountName, selection, selectionArgs);
                    }
                }
                count =
                    db.update("folders", values, selection, selectionArgs);
                break;
            case FOLDERS_ID:
                // The row id is ANDed with any caller selection. For example, folders/5 with
                // selection "sync_key='1'" becomes "_id=5 AND (sync_key='1')".
                String finalSelection =
                    "_id=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ')') : "");
                if (values.containsKey("sync_key"))
                {
                    // Resetting the syncKey would mean that the folder is going to be resynced
                    String syncKey = values.getAsString("sync_key");
                    if ("0".equals(syncKey))
                    {
                        String accountName = uri.getQueryParameter("account_name");
                        accountName = getDefaultAccountName(accountName);
                        buildInDeleteLocalContacts(db, accountName, finalSelection, selectionArgs);
                    }
                }
                count =
                    db.update("folders", values, finalSelection,
                        selectionArgs);
                break;
            case EAS_CONTACTS:
                // The values are passed to EasUtils.updateCategoryInfoInValue before any write.
                // Local updates are flagged sync_dirty, and COMMAND_QUEUED is broadcast only when
                // rows changed and the URI is not a batch URI.
                EasUtils.updateCategoryInfoInValue(getContext(), values);
                if (EasUtils.isServerInitiatedUri(uri))
                {
                    count = db.update(EAS_CONTACTS_TABLE, values, selection, selectionArgs);
                }
                else
                {
                    values.put("sync_dirty", 1);
                    count = db.update(EAS_CONTACTS_TABLE, values, selection, selectionArgs);
                    if ((count > 0) && !EasUtils.isBatchUri(uri))
                    {
                        Intent intent = new Intent();
                        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                        intent.putExtra("FolderKind", 3);
                        getContext().sendBroadcast(intent);
                    }
                }
                // The mirror step is gated only on the batch flag, so server-initiated non-batch
                // updates are mirrored too.
                if (!EasUtils.isBatchUri(uri))
                {
                    updateBuildInContacts(db, values, uri, selection, selectionArgs);
                }
                break;
            case EAS_CONTACTS_ID:

                EasUtils.updateCategoryInfoInValue(getContext(), values);
                finalSelection =
                    "_id=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ')') : "");
                if (EasUtils.isServerInitiatedUri(uri))
                {
                    count = db.update(EAS_CONTACTS_TABLE, values, finalSelection, selectionArgs);
                }
                else
                {
                    values.put("sync_dirty", 1);
                    count = db.update(EAS_CONTACTS_TABLE, values, finalSelection, selectionArgs);
                    if ((count > 0) && !EasUtils.isBatchUri(uri))
                    {
                        Intent intent = new Intent();
                        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                        intent.putExtra("FolderKind", 3);
                        getContext().sendBroadcast(intent);
                    }
                }
                if (!EasUtils.isBatchUri(uri))
                {
                    updateBuildInContacts(db, values, uri, finalSelection, selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The notification is sent even when no row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    private void updateBuildInContacts(SQLiteDatabase db, ContentValues values, Uri uri,
            String selection, String[] selectionArgs)
    {
        // Updates that carry only the dirty flag, or only the dirty flag plus item_id and
        // folder_id, carry no contact fields and are not mirrored. Because local updates add
        // sync_dirty first, a local update of just item_id and folder_id reaches three keys and is
        // skipped.
        if ((values.containsKey("sync_dirty")
                && values.containsKey("item_id")
                && values.containsKey("folder_id") && (values.size() == 3))
                || (values.containsKey("sync_dirty") && (values.size() == 1)))
        {
            // ignore the update if it's a marked dirty update
            return;
        }
        // The rows are re-read after the update with the same selection, so the selection must
        // still match them once the new values are applied. The cursor is handed over already
        // positioned on the first row.
        Cursor cursor = db.query(EAS_CONTACTS_TABLE, null, selection, selectionArgs, null, null,
                null);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    String accountName = uri.getQueryParameter("account_name");
                    accountName = getDefaultAccountName(accountName);
                    if (accountName != null)
                    {
                        BuildInContactSyncManager.syncContactsFromDatabase(getContext(),
                            accountName, cursor, values);
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
    }

    private void deleteBuildInContacts(SQLiteDatabase db, Uri uri, String selection,
            String[] selectionArgs)
    {
        // This must run before the rows are removed or queued, because it reads their _id values.
        // It builds one deletion record per matched row and mirrors them all in a single call.
        Cursor cursor = db.query(EAS_CONTACTS_TABLE, new String[] {"_id"},
            selection, selectionArgs, null, null, null);
        if (cursor != null)
        {
            try
            {
                if (cursor.moveToFirst())
                {
                    ArrayList<ContentValues> contentValues = new ArrayList<ContentValues>();
                    String accountName = uri.getQueryParameter("account_name");
                    // Fall back to the default account when none is given
                    accountName = getDefaultAccountName(accountName);
                    // With no explicit or default account, nothing is mirrored and the rows are
                    // only iterated for the empty check.
                    if (accountName != null)
                    {
                        do
                        {
                            ContentValues values = new ContentValues();
                            values.put("contact_item_id", cursor.getLong(0));
                            values.put("contact_is_deleted", true);
                            contentValues.add(values);
                        } while (cursor.moveToNext());
                        BuildInContactSyncManager.syncContactsFromContentValues(getContext(),
                            accountName, contentValues.toArray(new ContentValues[0]));
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
    }

    private int deleteItem(SQLiteDatabase db, int kind, String selection,
            String[] selectionArgs, boolean requireQueue)
    {
        // No contact row is deleted here. Each matched row gets one command row holding command
        // 401, the folder kind, the row id, folder_id and item_id. The return value is the number
        // of matched rows, or 0 when none match.
        Cursor c = db.query(EAS_CONTACTS_TABLE,
            new String[] {
                    "_id", "folder_id",
                    "item_id"
            }, selection, selectionArgs, null, null, null);
        if (c != null)
        {
            try
            {
                if (c.moveToFirst())
                {
                    ContentValues values;
                    do
                    {
                        values = new ContentValues();
                        values.put("command", 401);
                        values.put("folder_kind", kind);
                        values.put("item_rowid", c.getLong(0));
                        values.put("folder_id", c.getString(1));
                        values.put("item_id", c.getString(2));
                        db.insert("commands", null, values);
                    } while (c.moveToNext());
                    // The broadcast is sent once per call rather than per row, and only when
                    // requireQueue is set, which delete passes as false for batch URIs.
                    if (requireQueue)
                    {
                        Intent intent = new Intent();
                        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                        intent.putExtra("FolderKind", kind);
                        getContext().sendBroadcast(intent);
                    }
                    return c.getCount();
                }
            }
            finally
            {
                c.close();
            }
        }

        return 0;
    }

    /**
     * Nothing happens without a resolved account name or a selection. Otherwise each folder row
     * with a non-empty folder_id is synced to a group, using the given values plus that folder_id.
     */
    private void buildInUpdateLocalFolder(SQLiteDatabase db, String accountName, ContentValues value,
            String selection, String[] selectionArgs)
    {
        accountName = getDefaultAccountName(accountName);
        if ((accountName == null) || (selection == null))
        {
            return;
        }

        Cursor cursor = db.query("folders",
            new String[] {"folder_id"}, selection, selectionArgs, null, null,
            null);
        try
        {
            if (cursor != null && cursor.moveToFirst())
            {
                ContentValues cv = new ContentValues();
                do
                {
                    // cv is cleared and refilled on each pass, so no folder_id from the previous
                    // row carries over. The caller's value object is never modified.
                    cv.clear();
                    cv.putAll(value);
                    String folderId = cursor.getString(0);
                    if (!TextUtils.isEmpty(folderId))
                    {
                        cv.put("folder_id", folderId);
                        BuildInContactSyncManager.syncFolderToGroup(getContext(), accountName, cv);
                    }
                } while (cursor.moveToNext());
            }
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    private void buildInDeleteLocalContacts(SQLiteDatabase db, String accountName, String selection,
            String[] selectionArgs)
    {
        accountName = getDefaultAccountName(accountName);
        if (accountName == null)
        {
            return;
        }

        // A null selection means every folder, so all local contacts of the account are cleaned up
        // at once. Otherwise the cleanup runs per matched folder id, and empty ids are skipped.
        if (selection == null)
        {
            Context context = getContext();
            if (context != null)
            {
                BuildInContactSyncManager.cleanupLocalContacts(context.getContentResolver(),
                    accountName);
            }
        }
        else
        {
            // Clean up the local contacts of each matching folder
            Cursor cursor = db.query("folders", new String[] {
                    "folder_id"
            }, selection, selectionArgs, null, null, null);
            try
            {
                ContentResolver resolver = getContext().getContentResolver();
                if (cursor != null && cursor.moveToFirst())
                {
                    do
                    {
                        String folderId = cursor.getString(0);
                        if (!TextUtils.isEmpty(folderId))
                        {
                            BuildInContactSyncManager.cleanupFolderContacts(resolver,
                                    accountName, folderId);
                        }
                    } while (cursor.moveToNext());
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
    }

    // If no account assigned, get default one
    private String getDefaultAccountName(String accountName)
    {
        // A non-empty name is returned as is, so repeated calls on a name that is already resolved
        // cost nothing. Otherwise the default account's email_address is used. Null is returned
        // when the account is not ready or has no address, and callers treat null as a reason to
        // skip mirroring.
        if (!TextUtils.isEmpty(accountName))
        {
            return accountName;
        }

        try
        {
            Account acc = Account.getDefault(getContext());
            accountName = acc.getString("email_address");
            if (!TextUtils.isEmpty(accountName))
            {
                return accountName;
            }
        }
        catch (Account.AccountNotReadyException e)
        {
        }
        return null;
    }

    /* (non-Javadoc)
     * @see android.content.ContentProvider#delete(android.net.Uri,
     * java.lang.String, java.lang.String[])
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        SQLiteDatabase db = mInternalDbHelper.getWritableDatabase();
        int count = 0;
        Uri subNotiUri = null;

        int matchNum = sUriMatcher.match(uri);
        switch (matchNum)
        {
            case COMMANDS:
                count = db.delete("commands", selection, selectionArgs);
                break;
            // The built-in contacts of the matched folders are cleaned up before the folder rows
            // are deleted, because that cleanup reads folder_id from them. The contacts URI is
            // notified as well, since those folders' contacts are affected.
            case FOLDERS:
            {
                // Delete the contacts of the matching folders from build-in db
                String accountName = uri.getQueryParameter("account_name");
                // Fall back to the default account when none is given
                accountName = getDefaultAccountName(accountName);
                buildInDeleteLocalContacts(db, accountName, selection, selectionArgs);
                count = db.delete("folders", selection, selectionArgs);

                subNotiUri = EasContacts.Contacts.CONTENT_URI;
            }
                break;
            case FOLDERS_ID:
            {
                String accountName = uri.getQueryParameter("account_name");
                // Fall back to the default account when none is given
                accountName = getDefaultAccountName(accountName);
                // Delete the contacts of this folder from build-in db
                String finalSelection =
                    "_id=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ')') : "");

                buildInDeleteLocalContacts(db, accountName, finalSelection, selectionArgs);
                count = db.delete("folders", finalSelection, selectionArgs);

                subNotiUri = EasContacts.Contacts.CONTENT_URI;
            }
                break;
            // The deletion is mirrored first, while the rows still exist. Server-initiated deletes
            // then remove the rows, and local ones only queue delete commands through deleteItem,
            // with a broadcast unless the URI is a batch URI.
            case EAS_CONTACTS:
            {
                deleteBuildInContacts(db, uri, selection, selectionArgs);
                if (EasUtils.isServerInitiatedUri(uri))
                {
                    count = db.delete(EAS_CONTACTS_TABLE, selection, selectionArgs);
                }
                else if (EasUtils.isBatchUri(uri))
                {
                    count = deleteItem(db, 3, selection, selectionArgs, false);
                }
                else
                {
                    count = deleteItem(db, 3, selection, selectionArgs, true);
                }
            }
                break;

            case EAS_CONTACTS_ID:
            {
                String finalSelection =
                    "_id=" + uri.getPathSegments().get(1)
                        + (!TextUtils.isEmpty(selection) ? (" AND (" + selection + ')') : "");
                deleteBuildInContacts(db, uri, finalSelection, selectionArgs);
                if (EasUtils.isServerInitiatedUri(uri))
                {
                    count = db.delete(EAS_CONTACTS_TABLE, finalSelection, selectionArgs);
                }
                else if (EasUtils.isBatchUri(uri))
                {
                    count = deleteItem(db, 3, finalSelection, selectionArgs, false);
                }
                else
                {
                    count = deleteItem(db, 3, finalSelection, selectionArgs, true);
                }
            }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The request URI is always notified, even when count is 0. Folder deletes also notify the
        // contacts URI.
        getContext().getContentResolver().notifyChange(uri, null);
        if (subNotiUri != null)
        {
            getContext().getContentResolver().notifyChange(subNotiUri, null);
        }

        return count;
    }

    /**
     * Creates the schema on first open and upgrades older files. Calls reach it only through
     * mInternalDbHelper.
     */
    private static class DbHelper extends SQLiteOpenHelper
    {
        public DbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        private void createAllObjects(SQLiteDatabase db)
        {
            // UNIQUE (folder_id,item_id) makes a second row with the same pair fail. db.insert
            // then returns -1, insertInternal returns null and insert throws SQLException.
            // sync_dirty defaults to 0, so server inserts that omit it are stored clean.
            db.execSQL("CREATE TABLE eas_contacts ( " +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "folder_rowid INTEGER NOT NULL DEFAULT -1, " +
                "folder_id TEXT NULL, " +
                "item_id TEXT NULL, " +
                "categories TEXT DEFAULT NULL, " +
                "categories_index TEXT DEFAULT NULL, " +
                "sync_dirty INTEGER NOT NULL DEFAULT 0, " +
                "first_name TEXT, " +
                "middle_name TEXT, " +
                "last_name TEXT, " +
                "file_as TEXT, " +
                "company TEXT, " +
                "department TEXT, " +
                "job_title TEXT, " +
                "picture BLOB, " +
                "birthday TEXT, " +
                "anniversary TEXT, " +
                "assistant_name TEXT, " +
                "assistant_phone TEXT, " +
                "spouse TEXT, " +
                "suffix TEXT, " +
                "title TEXT, " +
                "web_page TEXT, " +
                "yomi_company TEXT, " +
                "yomi_first_name TEXT, " +
                "yomi_last_name TEXT, " +
                "work_phone TEXT, " +
                "work2_phone TEXT, " +
                "work_fax TEXT, " +
                "home_phone TEXT, " +
                "home2_phone TEXT, " +
                "home_fax TEXT, " +
                "mobile_phone TEXT, " +
                "car_phone TEXT, " +
                "radio_phone TEXT, " +
                "pager TEXT, " +
                "email1 TEXT, " +
                "email2 TEXT, " +
                "email3 TEXT, " +
                "office_location TEXT, " +
                "work_street TEXT, " +
                "work_city TEXT, " +
                "work_state TEXT, " +
                "work_postal_code TEXT, " +
                "work_country TEXT, " +
                "home_street TEXT, " +
                "home_city TEXT, " +
                "home_state TEXT, " +
                "home_postal_code TEXT, " +
                "home_country TEXT, " +
                "other_street TEXT, " +
                "other_city TEXT, " +
                "other_state TEXT, " +
                "other_postal_code TEXT, " +
                "other_country TEXT, " +
                "body_type INTEGER DEFAULT 1, " +
                "estimated_size INTEGER DEFAULT -1, " +
                "body_truncated INTEGER DEFAULT 1, " +
                "body TEXT, " +
                "native_body_type INTEGER DEFAULT 1, " +
                "account_name TEXT, " +
                "company_main_phone TEXT, " +
                "customer_id TEXT, " +
                "government_id TEXT, " +
                "im_address TEXT, " +
                "im_address2 TEXT, " +
                "im_address3 TEXT, " +
                "manager_name TEXT, " +
                "mms TEXT, " +
                "nick_name TEXT, " +
                "FOREIGN KEY (folder_id) REFERENCES " +
                    "folders (folder_id) " + ", " +
                ("UNIQUE (folder_id,item_id)") +
                ");");

            // The view yields one row per non-null email slot, so a contact with email1 and email3
            // set appears twice under the same _id. UNION drops rows that are exact duplicates, so
            // one address stored in two slots appears once.
            db.execSQL("CREATE VIEW " + EAS_CONTACTS_EMAILS_VIEW + " AS " + "select "
                    + "_id, file_as, email1"
                    + " as email from " + EAS_CONTACTS_TABLE + " where "
                    + "email1 is not NULL union "
                    + "select _id, file_as, email2"
                    + " as email from " + EAS_CONTACTS_TABLE + " where "
                    + "email2 is not NULL union "
                    + "select _id, file_as, email3"
                    + " as email from " + EAS_CONTACTS_TABLE + " where "
                    + "email3 is not NULL");

            // The shared objects are created through EasUtils with kind 3 and this table's name,
            // the same kind value that the delete and broadcast paths use.
            EasUtils.createEasCommonObjects(db, 3, EAS_CONTACTS_TABLE);
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            createAllObjects(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // The cases have no break. A version-1 file runs all three steps in order, a version-2
            // file runs the last two, a version-3 file runs only the last, and any other version
            // reaches default and changes nothing.
            switch (oldVersion)
            {
                case 1:
                    // Upgrade from version 1 to version 2
                    EasUtils.upgradeEasCommonObject_v2(db);
                    db.setVersion(4);
                case 2:
                    // Upgrade from version 2 to version 3
                    EasUtils.upgradeEasCommonObject_v4(db, EAS_CONTACTS_TABLE);
                    db.setVersion(4);
                case 3:
                    // Upgrade from version 3 to version 4
                    EasUtils.upgradeForCategory(db, EAS_CONTACTS_TABLE);
                    db.setVersion(4);

                default:
                    break;
            }
        }
    }
}
