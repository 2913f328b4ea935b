/*
 * Stand-in for the phone's own contacts provider (ContactsContract, authority com.android.contacts),
 * used by providers/sync_contact, ui/contacts/GoogleNewContactAccessor, ui/ContactPicker,
 * ui/EmailAddressAdapterMerge, ui/plugin/EventStreamService and the sync adapter. Not the platform
 * provider: raw contacts, their data rows, groups and settings in SQLite; each raw contact is its
 * own aggregate contact, whose display name and photo come from its data rows. Runs and tests
 * register it with hosts.Hosts.register().
 */
package hosts.phone;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsProvider extends PhoneProvider {

    private static final int RAW_CONTACTS = 1;
    private static final int RAW_CONTACT = 2;
    private static final int DATA = 3;
    private static final int DATA_ITEM = 4;
    private static final int EMAILS = 5;
    private static final int EMAILS_FILTER = 6;
    private static final int EMAILS_LOOKUP = 7;
    private static final int PHONES = 8;
    private static final int CONTACTS = 9;
    private static final int CONTACT = 10;
    private static final int GROUPS = 11;
    private static final int GROUP = 12;
    private static final int SETTINGS = 13;

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String a = ContactsContract.AUTHORITY;
        sMatcher.addURI(a, "raw_contacts", RAW_CONTACTS);
        sMatcher.addURI(a, "raw_contacts/#", RAW_CONTACT);
        sMatcher.addURI(a, "data", DATA);
        sMatcher.addURI(a, "data/#", DATA_ITEM);
        sMatcher.addURI(a, "data/emails", EMAILS);
        sMatcher.addURI(a, "data/emails/filter", EMAILS_FILTER);
        sMatcher.addURI(a, "data/emails/filter/*", EMAILS_FILTER);
        sMatcher.addURI(a, "data/emails/lookup/*", EMAILS_LOOKUP);
        sMatcher.addURI(a, "data/phones", PHONES);
        sMatcher.addURI(a, "contacts", CONTACTS);
        sMatcher.addURI(a, "contacts/#", CONTACT);
        sMatcher.addURI(a, "groups", GROUPS);
        sMatcher.addURI(a, "groups/#", GROUP);
        sMatcher.addURI(a, "settings", SETTINGS);
    }

    private static final String SYNC_COLUMNS = "sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT";

    @Override
    protected String databaseName() {
        return "phone_contacts.db";
    }

    @Override
    protected String[] schema() {
        StringBuilder data = new StringBuilder();
        for (int i = 1; i <= 14; i++) {
            data.append("data").append(i).append(" TEXT, ");
        }
        return new String[] {
            "CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, photo_id INTEGER,"
                    + " starred INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, contact_id INTEGER,"
                    + " account_name TEXT, account_type TEXT, sourceid TEXT,"
                    + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                    + " deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0, "
                    + SYNC_COLUMNS + ")",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER NOT NULL,"
                    + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0,"
                    + " is_super_primary INTEGER NOT NULL DEFAULT 0,"
                    + " data_version INTEGER NOT NULL DEFAULT 0, " + data + "data15 BLOB,"
                    + " data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT, data_sync4 TEXT)",
            "CREATE TABLE groups (_id INTEGER PRIMARY KEY, account_name TEXT, account_type TEXT,"
                    + " sourceid TEXT, title TEXT, notes TEXT, system_id TEXT,"
                    + " group_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1,"
                    + " version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,"
                    + " deleted INTEGER NOT NULL DEFAULT 0, " + SYNC_COLUMNS + ")",
            "CREATE TABLE settings (account_name TEXT, account_type TEXT, data_set TEXT,"
                    + " ungrouped_visible INTEGER NOT NULL DEFAULT 0, should_sync INTEGER NOT NULL DEFAULT 1)",
            // Data rows of live raw contacts, with their raw contact's account and contact.
            "CREATE VIEW view_data AS SELECT data.*, r.contact_id AS contact_id,"
                    + " r.account_name AS account_name, r.account_type AS account_type,"
                    + " r.sourceid AS sourceid, r.dirty AS dirty, r.version AS version,"
                    + " c.display_name AS display_name, c.photo_id AS photo_id, c.starred AS starred"
                    + " FROM data JOIN raw_contacts r ON r._id = data.raw_contact_id"
                    + " JOIN contacts c ON c._id = r.contact_id WHERE r.deleted = 0",
            "CREATE VIEW view_contacts AS SELECT *, _id AS name_raw_contact_id,"
                    + " EXISTS (SELECT 1 FROM view_data d WHERE d.contact_id = contacts._id AND d.mimetype = '"
                    + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number FROM contacts"
                    + " WHERE EXISTS (SELECT 1 FROM raw_contacts r WHERE r.contact_id = contacts._id AND r.deleted = 0)",
        };
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table;
        int match = sMatcher.match(uri);
        switch (match) {
            case RAW_CONTACTS:
            case RAW_CONTACT:
                table = "raw_contacts";
                selection = withAccount(uri, withId(uri, match == RAW_CONTACT, selection));
                break;
            case DATA:
            case DATA_ITEM:
                table = "view_data";
                selection = withId(uri, match == DATA_ITEM, selection);
                break;
            case EMAILS:
            case EMAILS_FILTER:
            case EMAILS_LOOKUP:
                table = "view_data";
                selection = and("mimetype='" + Email.CONTENT_ITEM_TYPE + "'", selection);
                String key = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : null;
                if (match == EMAILS_LOOKUP) {
                    selection = and("data1=" + DatabaseUtils.sqlEscapeString(key) + " COLLATE NOCASE", selection);
                } else if (key != null && key.length() > 0) {
                    // Matches only the start of the address or of the whole display name, so "smi"
                    // finds "smith@…" but not "John Smith"; the platform's email filter also
                    // matches the start of each word of the name.
                    String like = DatabaseUtils.sqlEscapeString(key + "%");
                    selection = and("data1 LIKE " + like + " OR display_name LIKE " + like, selection);
                }
                break;
            case PHONES:
                table = "view_data";
                selection = and("mimetype='" + Phone.CONTENT_ITEM_TYPE + "'", selection);
                break;
            case CONTACTS:
            case CONTACT:
                table = "view_contacts";
                selection = withId(uri, match == CONTACT, selection);
                break;
            case GROUPS:
            case GROUP:
                table = "groups";
                selection = withAccount(uri, withId(uri, match == GROUP, selection));
                break;
            case SETTINGS:
                table = "settings";
                selection = withAccount(uri, selection);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return notifying(db().query(table, projection, selection, selectionArgs, null, null, sortOrder), uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (sMatcher.match(uri)) {
            case RAW_CONTACTS:
                ContentValues contact = new ContentValues();
                contact.putNull("display_name");
                ContentValues raw = dirtyUnlessSyncAdapter(uri, values);
                raw.put("contact_id", db().insert("contacts", null, contact));
                id = db().insert("raw_contacts", null, raw);
                break;
            case DATA:
                ContentValues row = new ContentValues(values);
                nameDisplay(row);
                id = db().insert("data", null, row);
                dataChanged(uri, new long[] {row.getAsLong("raw_contact_id")});
                break;
            case GROUPS:
                id = db().insert("groups", null, dirtyUnlessSyncAdapter(uri, values));
                break;
            case SETTINGS:
                id = db().insert("settings", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange(uri);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        int match = sMatcher.match(uri);
        switch (match) {
            case RAW_CONTACTS:
            case RAW_CONTACT:
                // The starred column of a raw contact is not copied to its contact row here, so
                // view_data and view_contacts keep showing starred 0; the platform keeps a
                // contact's starred in step with its raw contacts.
                count = db().update("raw_contacts", dirtyUnlessSyncAdapter(uri, values),
                        withAccount(uri, withId(uri, match == RAW_CONTACT, selection)), selectionArgs);
                break;
            case DATA:
            case DATA_ITEM:
                selection = withId(uri, match == DATA_ITEM, selection);
                long[] raws = ids("data", "raw_contact_id", selection, selectionArgs);
                ContentValues row = new ContentValues(values);
                nameDisplay(row);
                count = db().update("data", row, selection, selectionArgs);
                dataChanged(uri, raws);
                break;
            case GROUPS:
            case GROUP:
                count = db().update("groups", dirtyUnlessSyncAdapter(uri, values),
                        withAccount(uri, withId(uri, match == GROUP, selection)), selectionArgs);
                break;
            case SETTINGS:
                count = db().update("settings", values, withAccount(uri, selection), selectionArgs);
                break;
            // Contacts and contact URIs land here and throw, while the platform lets a contact be
            // updated, for instance its starred flag.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        int match = sMatcher.match(uri);
        switch (match) {
            case RAW_CONTACTS:
            case RAW_CONTACT:
                selection = withAccount(uri, withId(uri, match == RAW_CONTACT, selection));
                if (isSyncAdapter(uri)) {
                    long[] raws = ids("raw_contacts", "_id", selection, selectionArgs);
                    db().delete("data", inList("raw_contact_id", raws), null);
                    count = db().delete("raw_contacts", inList("_id", raws), null);
                    db().delete("contacts", "_id NOT IN (SELECT contact_id FROM raw_contacts)", null);
                } else {
                    ContentValues deleted = new ContentValues();
                    deleted.put("deleted", 1);
                    deleted.put("dirty", 1);
                    count = db().update("raw_contacts", deleted, selection, selectionArgs);
                }
                break;
            case DATA:
            case DATA_ITEM:
                selection = withId(uri, match == DATA_ITEM, selection);
                long[] raws = ids("data", "raw_contact_id", selection, selectionArgs);
                count = db().delete("data", selection, selectionArgs);
                dataChanged(uri, raws);
                break;
            case GROUPS:
            case GROUP:
                selection = withAccount(uri, withId(uri, match == GROUP, selection));
                if (isSyncAdapter(uri)) {
                    count = db().delete("groups", selection, selectionArgs);
                } else {
                    ContentValues deleted = new ContentValues();
                    deleted.put("deleted", 1);
                    deleted.put("dirty", 1);
                    count = db().update("groups", deleted, selection, selectionArgs);
                }
                break;
            case SETTINGS:
                count = db().delete("settings", withAccount(uri, selection), selectionArgs);
                break;
            // Deleting through a contacts URI throws here, while the platform deletes the contact
            // together with its raw contacts.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        notifyChange(uri);
        return count;
    }

    /** A structured name given only in parts gets its display name (data1) from them. */
    private static void nameDisplay(ContentValues row) {
        // Only builds the display name from the parts; the platform also goes the other way,
        // splitting a display name given alone into given, family and other parts, which this stub
        // never does.
        if (!StructuredName.CONTENT_ITEM_TYPE.equals(row.getAsString("mimetype"))
                || row.getAsString(StructuredName.DISPLAY_NAME) != null) {
            return;
        }
        StringBuilder name = new StringBuilder();
        for (String part : new String[] {StructuredName.PREFIX, StructuredName.GIVEN_NAME,
                StructuredName.MIDDLE_NAME, StructuredName.FAMILY_NAME, StructuredName.SUFFIX}) {
            String value = row.getAsString(part);
            if (value != null && value.length() > 0) {
                name.append(name.length() > 0 ? " " : "").append(value);
            }
        }
        if (name.length() > 0) {
            row.put(StructuredName.DISPLAY_NAME, name.toString());
        }
    }

    /**
     * After data rows change: their raw contacts turn dirty (unless the sync adapter wrote), and
     * their contacts take the name and photo of the data rows they now have.
     */
    private void dataChanged(Uri uri, long[] rawContactIds) {
        if (rawContactIds.length == 0) {
            return;
        }
        if (!isSyncAdapter(uri)) {
            db().execSQL("UPDATE raw_contacts SET dirty = 1, version = version + 1 WHERE "
                    + inList("_id", rawContactIds));
        }
        // The display name comes only from structured name rows, so a contact with just an email
        // or phone keeps a null name; the platform falls back to other kinds such as nickname,
        // organization, phone or email.
        db().execSQL("UPDATE contacts SET"
                + " display_name = (SELECT d.data1 FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                + " WHERE r.contact_id = contacts._id AND d.mimetype = ? ORDER BY d._id LIMIT 1),"
                + " photo_id = (SELECT d._id FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id"
                + " WHERE r.contact_id = contacts._id AND d.mimetype = ? AND d.data15 IS NOT NULL"
                + " ORDER BY d._id LIMIT 1)"
                + " WHERE _id IN (SELECT contact_id FROM raw_contacts WHERE " + inList("_id", rawContactIds) + ")",
                new Object[] {StructuredName.CONTENT_ITEM_TYPE, Photo.CONTENT_ITEM_TYPE});
    }
}
