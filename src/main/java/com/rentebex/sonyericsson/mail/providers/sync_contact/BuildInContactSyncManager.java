/*
 * Moves contacts both ways between the Android contacts provider and an EAS contact store.
 * syncRawContacts reads the account's dirty raw contacts. applyRawContact flattens each one's data
 * rows into a single ContentValues keyed by EAS column names. Insert, update or delete operations
 * are queued on one BatchOperation, which runs once at the end. In the other direction,
 * syncContactsFromDatabase and syncContactsFromContentValues feed EAS items keyed by ITEM_ID to
 * syncContacts, which updates, deletes or creates the matching raw contact through
 * ContactOperations and flushes the batch every 50 operations. updateSourceId links a raw contact
 * to its EAS row and clears DIRTY, which is what later syncRawContacts passes use to choose update
 * over insert; the remaining methods delete an account's or folder's raw contacts and mirror EAS
 * folders as contact groups.
 */
package com.rentebex.sonyericsson.mail.providers.sync_contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.Relation;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.platform.EasUtils;

import java.util.ArrayList;

public class BuildInContactSyncManager {

    public static final String TAG = BuildInContactSyncManager.class
            .getSimpleName();
    /**
     * Key under which incoming EAS values carry the item id; syncContacts requires it, and
     * addContact passes it to ContactOperations as the new raw contact's server id.
     */
    public static final String ITEM_ID = "contact_item_id";
    public static final String IS_DELETED = "contact_is_deleted";

    /**
     * Pushes the dirty raw contacts of the account to the EAS contact store:
     * new ones are inserted, deleted ones removed and changed ones updated.
     *
     * @param context
     *            the context
     * @param accountName
     *            the name of the account
     */
    public static void syncRawContacts(Context context, String accountName) {
        ContentResolver cr = context.getContentResolver();
        // The account name and type query parameters limit the query to this account's raw
        // contacts, and CALLER_IS_SYNCADAPTER marks the request as coming from the sync adapter.
        Uri rawContactUri = RawContacts.CONTENT_URI.buildUpon()
                .appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName)
                .appendQueryParameter(RawContacts.ACCOUNT_TYPE, "com.rentebex.sonyericsson.mail")
                .appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
        // The loop reads these columns by position (0 = _ID, 1 = SOURCE_ID, 2 = DELETED), so their
        // order here must not change.
        String[] rawContactIdProjection = new String[] {
                ContactsContract.RawContacts._ID, ContactsContract.RawContacts.SOURCE_ID,
                ContactsContract.RawContacts.DELETED
        };
        // A raw contact deleted by a non-sync-adapter caller is kept with DELETED=1 and also
        // marked dirty, so deletions come through this selection along with edits.
        String selection = RawContacts.DIRTY + "=1 ";
        Cursor c = cr.query(rawContactUri, rawContactIdProjection, selection, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // A single batch collects the operations for every dirty row; nothing is
                    // written to the EAS store until execute is called after the loop.
                    BatchOperation batchOperation = BatchOperation.createEas(context, cr);
                    // One ContentValues is reused for every row and cleared at the bottom of the
                    // loop, so fields from one contact never carry over to the next.
                    ContentValues cv = new ContentValues();
                    // Only rows sent down the update path are recorded here. Inserted rows have no
                    // entry, and DIRTY is cleared for a raw contact when updateSourceId stores its
                    // EAS row id.
                    ArrayList<Long> rawContactIds = new ArrayList<Long>();
                    Uri uri = null;
                    long rawContactId;
                    String serverId, folderId = null;
                    
                    // Looks up the folder_id of the folder row that matches the selection. If
                    // nothing is found, folderCv is null, folderId stays null, and inserts are
                    // queued without a folder_id.
                    ContentValues folderCv = 
                        EasUtils.fetchFolderInfo(cr, 3, new String[] {
                            "folder_id"
                    }, "folder_type=9", null);
                    
                    if (folderCv != null) {
                        folderId = folderCv.getAsString("folder_id");
                    }
                    do {
                        rawContactId = c.getLong(0);
                        serverId = c.getString(1);
                        // An empty SOURCE_ID means the raw contact has no EAS row yet, so it is
                        // inserted, or removed locally when it is already deleted. Once
                        // updateSourceId has stored the row id, later passes take the update or
                        // delete path.
                        if (TextUtils.isEmpty(serverId) && c.getInt(2) == 1) {
                            // Because the URI carries the sync adapter flag, the provider removes
                            // the row outright instead of only flagging it, so it does not show up
                            // as dirty again.
                            cr.delete(addCallerIsSyncAdapterParameter(ContentUris.withAppendedId(
                                    RawContacts.CONTENT_URI, rawContactId)), null, null);
                        } else if (TextUtils.isEmpty(serverId)) {
                            // A new item has no EAS row id yet, so the raw contact id is passed as
                            // a query parameter on the batch URI instead of an appended id.
                            uri = EasContacts.Contacts.CONTENT_BATCH_URI.buildUpon()
                                    .appendQueryParameter("raw_contact_id",
                                            String.valueOf(rawContactId)).build();
                            // create new one
                            applyRawContact(context, cr, accountName, cv, rawContactId, batchOperation,
                                    uri, false, folderId);
                        } else {
                            // SOURCE_ID holds the numeric EAS row id written by updateSourceId,
                            // and it is parsed back into the id appended to the batch URI.
                            uri = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_BATCH_URI, 
                                    Integer.valueOf(serverId));
                            if (c.getInt(2) == 1) {
                                // delete
                                deleteRawContact(batchOperation, uri);
                            } else {
                                // update
                                Utils.initContactItem(cv);
                                applyRawContact(context, cr, accountName, cv, rawContactId, batchOperation,
                                        uri, true, folderId);
                                // The id is recorded only after the update is queued, so
                                // clearDirty below covers exactly the raw contacts sent as
                                // updates.
                                rawContactIds.add(rawContactId);
                            }
                        }
                        cv.clear();
                    } while(c.moveToNext());
                    
                    // Every queued operation runs before dirty flags are cleared, so a contact is
                    // only marked clean after its update has been sent.
                    batchOperation.execute();
                    // clear the dirty flag of the updated raw contacts
                    Utils.clearDirty(context, cr, rawContactIds);
                }
            } finally {
                c.close();
            }
        }
    }

    private static void deleteRawContact(BatchOperation batchOperation,
            Uri uri) {
        batchOperation.add(ContactOperations.newDeleteCpoEas(uri).build());
    }

    /**
     * Reads every data row of one raw contact and maps each recognised mimetype into cv, then
     * queues one update, or one insert when anything was collected. For single-valued kinds, a
     * later row of the same kind overwrites an earlier one, because ContentValues.put replaces
     * existing keys. Emails and IMs fill up to three slots in cursor order, home and work phones
     * two slots each, and any rows beyond those slots are dropped.
     */
    private static void applyRawContact(Context context, ContentResolver cr, String accountName, 
            ContentValues cv, long rawContactId, BatchOperation batchOperation, Uri uri,
            boolean isUpdate, String folderId) {
        // A null projection returns all columns, which the mimetype branches below look up by
        // name.
        Cursor cursor = cr.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID + "=? ",
                new String[] {
                    String.valueOf(rawContactId)
                }, null);
        ContentProviderOperation.Builder builder = null;
        String mimeType;
        byte[] photoBytes;
        // The slot counters are local, so numbering starts over for each raw contact.
        int columnMimeType, emailIdx = 0, imIdx = 0, homePhoneIdx = 0, workPhoneIdx = 0;
        String email, comment;
        try {
            while (cursor.moveToNext()) {
                columnMimeType = cursor.getColumnIndex(Data.MIMETYPE);
                mimeType = cursor.getString(columnMimeType);
                // PREFIX goes to title and DISPLAY_NAME to file_as, so the full display name is
                // sent next to the separate name parts.
                if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                    // build name
                    cv.put("first_name", cursor.getString(cursor
                            .getColumnIndex(StructuredName.GIVEN_NAME)));
                    cv.put("last_name", cursor.getString(cursor
                            .getColumnIndex(StructuredName.FAMILY_NAME)));
                    cv.put("middle_name", cursor.getString(cursor
                            .getColumnIndex(StructuredName.MIDDLE_NAME)));
                    cv.put("suffix", cursor.getString(cursor
                            .getColumnIndex(StructuredName.SUFFIX)));
                    cv.put("yomi_first_name", cursor.getString(cursor
                            .getColumnIndex(StructuredName.PHONETIC_GIVEN_NAME)));
                    cv.put("yomi_last_name", cursor.getString(cursor
                            .getColumnIndex(StructuredName.PHONETIC_FAMILY_NAME)));
                    cv.put("title", cursor.getString(cursor
                            .getColumnIndex(StructuredName.PREFIX)));
                    cv.put("file_as", cursor.getString(cursor
                            .getColumnIndex(StructuredName.DISPLAY_NAME)));
                    // Each recognised branch ends in continue, so a row is handled by at most one
                    // mimetype check, and unrecognised mimetypes fall through to the end of the
                    // loop.
                    continue;
                }
                if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
                    // build photo
                    photoBytes = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
                    if (photoBytes != null) {
                        cv.put("picture", photoBytes);
                    } else {
                        // an empty picture clears the photo on the server
                        cv.put("picture", new byte[0]);
                    }
                    continue;
                }
                if (mimeType.equals(Nickname.CONTENT_ITEM_TYPE)) {
                    // nickname
                    cv.put("nick_name", cursor.getString(cursor
                            .getColumnIndex(Nickname.NAME)));
                    continue;
                }
                // Custom kinds have no named column constants, so their fields are read from the
                // generic dataN columns by name.
                if (mimeType.equals("vnd.android.cursor.item/eas_business")) {
                    // build EAS business information
                    cv.put("customer_id", cursor.getString(cursor
                            .getColumnIndex("data6")));
                    cv.put("government_id", cursor.getString(cursor
                            .getColumnIndex("data7")));
                    cv.put("account_name", cursor.getString(cursor
                            .getColumnIndex("data8")));
                    continue;
                }
                if (mimeType.equals(Website.CONTENT_ITEM_TYPE)) {
                    // website
                    cv.put("web_page", cursor.getString(cursor
                            .getColumnIndex(Website.URL)));
                    continue;
                }
                // Only data2 of this custom kind is sent, as the anniversary value.
                if (mimeType.equals("vnd.android.cursor.item/eas_personal")) {
                    // anniversary
                    cv.put("anniversary", cursor.getString(cursor
                            .getColumnIndex("data2")));
                    continue;
                }
                if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
                    // The counter goes up before the slot test. For example, with four email rows
                    // the first three become email1, email2 and email3, and the fourth reaches the
                    // else branch and is dropped.
                    emailIdx++;
                    email = cursor.getString(cursor
                            .getColumnIndex(Email.DATA));
                    comment = cursor.getString(cursor
                            .getColumnIndex(Email.DISPLAY_NAME));
                    // The address and its display name are merged into one string by Utils before
                    // they are stored in a slot.
                    email = Utils.convertEmailToExchange(email, comment);
                    if (emailIdx == 1) {
                        cv.put("email1", email);
                    } else if (emailIdx == 2) {
                        cv.put("email2", email);
                    } else if (emailIdx == 3) {
                        cv.put("email3", email);
                    } else {
                        continue;
                    }
                    continue;
                }
                if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
                    // Here comment holds the phone number, not a comment.
                    comment = cursor.getString(cursor
                            .getColumnIndex(Phone.NUMBER));
                    int phoneType = cursor.getInt(cursor
                            .getColumnIndex(Phone.TYPE));
                    // Home and work numbers each have two slots; for example, three home rows give
                    // home_phone and home2_phone, and the third is skipped. Every other mapped
                    // type keeps only the last row seen, and types not listed, such as TYPE_OTHER,
                    // are dropped by the default branch.
                    switch (phoneType) {
                        case Phone.TYPE_HOME:
                            if (homePhoneIdx == 0) {
                                cv.put("home_phone", comment);
                                homePhoneIdx++;
                            } else if (homePhoneIdx == 1) {
                                cv.put("home2_phone", comment);
                                homePhoneIdx++;
                            } else {
                                continue;
                            }
                            continue;
                        case Phone.TYPE_MOBILE:
                            cv.put("mobile_phone", comment);
                            continue;
                        case Phone.TYPE_WORK:
                            if (workPhoneIdx == 0) {
                                cv.put("work_phone", comment);
                                workPhoneIdx++;
                            } else if (workPhoneIdx == 1) {
                                cv.put("work2_phone", comment);
                                workPhoneIdx++;
                            } else {
                                continue;
                            }
                            continue;
                        case Phone.TYPE_CAR:
                            cv.put("car_phone", comment);
                            continue;
                        case Phone.TYPE_PAGER:
                            cv.put("pager", comment);
                            continue;
                        case Phone.TYPE_ASSISTANT:
                            cv.put("assistant_phone", comment);
                            continue;
                        case Phone.TYPE_FAX_WORK:
                            cv.put("work_fax", comment);
                            continue;
                        case Phone.TYPE_FAX_HOME:
                            cv.put("home_fax", comment);
                            continue;
                        case Phone.TYPE_MMS:
                            cv.put("mms", comment);
                            continue;
                        case Phone.TYPE_RADIO:
                            cv.put("radio_phone", comment);
                            continue;
                        case Phone.TYPE_COMPANY_MAIN:
                            cv.put("company_main_phone", comment);
                            continue;
                        default:
                            continue;
                    }
                }
                if (mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
                    // IM addresses use three slots in the same way as emails; the protocol column
                    // is not read, so only the address is sent.
                    imIdx++;
                    comment = cursor.getString(cursor
                            .getColumnIndex(Im.DATA));
                    if (imIdx == 1) {
                        cv.put("im_address", comment);
                    } else if (imIdx == 2) {
                        cv.put("im_address2", comment);
                    } else if (imIdx == 3) {
                        cv.put("im_address3", comment);
                    } else {
                        continue;
                    }
                    continue;
                }
                if (mimeType.equals(Relation.CONTENT_ITEM_TYPE)) {
                    comment = cursor.getString(cursor
                            .getColumnIndex(Relation.DATA));
                    int relationType = cursor.getInt(cursor
                            .getColumnIndex(Relation.TYPE));
                    // Only assistant, manager and spouse relations have EAS fields; other relation
                    // types are skipped.
                    switch (relationType) {
                        case Relation.TYPE_ASSISTANT:
                            cv.put("assistant_name", comment);
                            continue;
                        case Relation.TYPE_MANAGER:
                            cv.put("manager_name", comment);
                            continue;
                        case Relation.TYPE_SPOUSE:
                            cv.put("spouse", comment);
                            continue;
                        default:
                            continue;
                    }
                }
                if (mimeType.equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                    int addressType = cursor.getInt(cursor
                            .getColumnIndex(StructuredPostal.TYPE));
                    // Any type other than HOME or WORK, including custom types, goes to the other_
                    // fields. In each group, a later address of the same type replaces an earlier
                    // one.
                    if (addressType == StructuredPostal.TYPE_HOME) {
                        cv.put("home_city", cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.CITY)));
                        cv.put("home_street", cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.STREET)));
                        cv.put("home_country", cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.COUNTRY)));
                        cv.put("home_postal_code", cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.POSTCODE)));
                        cv.put("home_state", cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.REGION)));
                    } else if (addressType == StructuredPostal.TYPE_WORK) {
                        cv.put("work_city", cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.CITY)));
                        cv.put("work_street", cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.STREET)));
                        cv.put("work_country", cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.COUNTRY)));
                        cv.put("work_postal_code", cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.POSTCODE)));
                        cv.put("work_state", cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.REGION)));
                    } else {
                        /* default OTHER address */
                        cv.put("other_city", cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.CITY)));
                        cv.put("other_street", cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.STREET)));
                        cv.put("other_country", cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.COUNTRY)));
                        cv.put("other_postal_code", cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.POSTCODE)));
                        cv.put("other_state", cursor.getString(cursor
                                .getColumnIndex(StructuredPostal.REGION)));
                    }
                    continue;
                }
                if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
                    // Company, title, phonetic name and office location all come from the same
                    // Organization row, so a second organization row overwrites all four.
                    cv.put("company", cursor.getString(cursor
                            .getColumnIndex(Organization.COMPANY)));
                    cv.put("job_title", cursor.getString(cursor
                            .getColumnIndex(Organization.TITLE)));
                    cv.put("yomi_company", cursor.getString(cursor
                            .getColumnIndex(Organization.PHONETIC_NAME)));
                    cv.put("office_location", cursor.getString(cursor
                            .getColumnIndex(Organization.OFFICE_LOCATION)));
                    continue;
                }
                if (mimeType.equals(Note.CONTENT_ITEM_TYPE)) {
                    comment = cursor.getString(cursor
                            .getColumnIndex(Note.NOTE));
                    if (comment != null) {
                        // Line breaks are changed to CRLF before sending; for example, "a\nb"
                        // becomes "a\r\nb". A null note stays null and is put into cv as null.
                        comment = comment.replaceAll("\n", "\r\n");
                    }
                    cv.put("body", comment);
                    continue;
                }
            }
        } finally {
            // The cursor is closed before any operation is built, including when a branch throws.
            cursor.close();
        }
        
        // An update is queued whatever cv holds. An insert is queued only when at least one field
        // was collected, so a raw contact with no mapped data rows gets no insert and keeps an
        // empty SOURCE_ID.
        if (isUpdate) {
            builder = ContactOperations.newUpdateCpoEas(uri).withValues(cv);
        } else {
            if (cv.size() > 0) {
                // add new item
                if (!TextUtils.isEmpty(folderId)) {
                    // Only inserts get a folder_id, so an update never changes the folder an
                    // existing EAS item is in.
                    cv.put("folder_id", folderId);
                }
                builder = ContactOperations.newInsertCpoEas(uri).withValues(cv);
            }
        }
        if (builder != null) {
            batchOperation.add(builder.build());
        }
    }

    /**
     * Applies one EAS contact to the local contacts: updates or deletes the
     * existing raw contact, or inserts a new one. Returns false when the
     * values carry no item id.
     */
    private static boolean syncContacts(Context context, ContentResolver cr, ContentValues cv,  
            String accountName, BatchOperation batchOperation) {
        long rawContactId = 0;
        // A missing item id means the values cannot be matched to a raw contact, so nothing is
        // queued and false is returned.
        String itemId = cv.getAsString(ITEM_ID);
        if (itemId == null) {
            return false;
        } else {
            // case 1. raw contact exists for the item id, update or delete it
            rawContactId = Utils.lookupRawContact(cr, itemId);
            if (rawContactId != 0) {
                if (!Utils.isDeleted(cv)) {
                    updateContact(context, cr, accountName, cv, rawContactId, batchOperation);
                } else {
                    deleteContact(context, rawContactId, batchOperation);
                }
            } else if (!Utils.isDeleted(cv)){
                // case 2. insert new raw contact and its data
                addContact(context, accountName, cv, batchOperation);
            }
        }
        // Both callers in this class ignore this result.
        return true;
    }

    /**
     * Sync contacts from a database query
     *
     * @param context
     *            the context
     * @param accountName
     *            the name of the account
     * @param c
     *            the query Cursor
     * @param entityCV
     *            a ContentValues object
     */
    public static void syncContactsFromDatabase(Context context, String accountName,
            Cursor c, ContentValues entityCV) {
        ContentResolver cr = context.getContentResolver();
        BatchOperation batchOperation = BatchOperation.createBuildIn(context, cr);
        ContentValues cv = new ContentValues();
        do {
            cv.clear();
            // The values in entityCV are copied into every row's ContentValues before the row's
            // own columns are added.
            cv.putAll(entityCV);
            // A row is skipped when Utils.createContactsContentValues returns false.
            if (Utils.createContactsContentValues(c, cv)) {
                syncContacts(context, cr, cv, accountName, batchOperation);
                // The batch is flushed once it holds 50 or more operations. Since one contact can
                // queue several operations, a batch can go past 50; for example, 48 queued plus a
                // new contact with 10 operations flushes 58.
                if (batchOperation.size() >= 50) {
                    batchOperation.execute();
                }
            }
        } while (c.moveToNext());
        // This final execute sends whatever stayed below the threshold, including a batch that was
        // never flushed in the loop.
        batchOperation.execute();
    }

    /**
     * Sync the given EAS contacts to the contacts provider in batches.
     *
     * @param context
     *            the context
     * @param accountName
     *            the name of the account
     * @param cvList
     *            the list of ContentValues objects
     */
    public static synchronized void syncContactsFromContentValues(Context context, String accountName,
            ContentValues[] cvList) {
        ContentResolver cr = context.getContentResolver();
        BatchOperation batchOperation = BatchOperation.createBuildIn(context, cr);
        for (ContentValues cv : cvList) {
            syncContacts(context, cr, cv, accountName, batchOperation);
            if (batchOperation.size() >= 50) {
                batchOperation.execute();
            }
        }
        batchOperation.execute();
    }

    /**
     * Queues a delete of the raw contact itself through ContactOperations.newDeleteCpo; its data
     * rows are not handled separately here.
     */
    private static void deleteContact(Context context, long rawContactId, 
            BatchOperation batchOperation) {
        // delete contact cpo
        batchOperation.add(ContactOperations.newDeleteCpo(
                ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), true).build());
    }

    /**
     * Updates the existing rows of the single-row kinds in place, then adds the rest. Each update
     * method returns a flag that is ORed into existingFlags. Photo, phone, email, IM and relation
     * data always go through their add calls with true. Each remaining add call is gated by
     * Utils.isAbleNewItem, using the flags collected here and its own power-of-two value.
     */
    private static void updateContact(Context context, ContentResolver cr,  
            String accountName, ContentValues cv, long rawContactId,
            BatchOperation batchOperation) {
        ContactOperations operations = ContactOperations.updateExistingContact(
                context, rawContactId, batchOperation);
        // Uri for contact data
        Uri contactUri;
        // Flag of contact EAS headers
        int existingFlags = 0;
        long dataId = 0;
        // The first argument is the raw contact id, and the nine mimetypes after it match the nine
        // placeholders in the IN clause. Adding a kind means adding both an argument and a
        // placeholder.
        String[] whereArgs = new String[] {
                String.valueOf(rawContactId),
                StructuredName.CONTENT_ITEM_TYPE, Website.CONTENT_ITEM_TYPE,
                Note.CONTENT_ITEM_TYPE, Organization.CONTENT_ITEM_TYPE,
                StructuredPostal.CONTENT_ITEM_TYPE, Nickname.CONTENT_ITEM_TYPE,
                Event.CONTENT_ITEM_TYPE, "vnd.android.cursor.item/eas_personal",
                "vnd.android.cursor.item/eas_business"
        };
        Cursor c = cr.query(Data.CONTENT_URI, null, Data.RAW_CONTACT_ID
                + "=? and " + Data.MIMETYPE + " in (?,?,?,?,?,?,?,?,?)", whereArgs, null);
        try {
            String mimeType;
            if (c.moveToFirst()) {
                do {
                    final int columnId = c.getColumnIndex(Data._ID);
                    final int columnType = c.getColumnIndex(Data.MIMETYPE);
                    dataId = c.getLong(columnId);
                    mimeType = c.getString(columnType);
                    // Each update is aimed at the specific data row found, so it is addressed by
                    // that row's _ID.
                    contactUri = ContentUris.withAppendedId(Data.CONTENT_URI,
                            dataId);
                    if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
                        // update EXISTING_NAME
                        existingFlags |= operations.updateName(contactUri, cv,
                                c);
                    } else if (mimeType.equals(Website.CONTENT_ITEM_TYPE)) {
                        // update EXISTING_WEBSITE
                        existingFlags |= operations.updateWebSite(contactUri,
                                cv, c);
                    } else if (mimeType.equals(Note.CONTENT_ITEM_TYPE)) {
                        // update EXISTING_BODY
                        existingFlags |= operations.updateNote(contactUri, cv,
                                c);
                    } else if (mimeType
                            .equals(Organization.CONTENT_ITEM_TYPE)) {
                        // update EXISTING_ORGANIZATION
                        existingFlags |= operations.updateOrganization(
                                contactUri, cv, c);
                    } else if (mimeType
                            .equals(StructuredPostal.CONTENT_ITEM_TYPE)) {
                        // update EXISTING_STRUCTUREDPOSTAL
                        existingFlags |= operations.updateStructuredPostal(
                                contactUri, cv, c);
                    } else if (mimeType
                            .equals(Nickname.CONTENT_ITEM_TYPE)) {
                        // update EXISTING_NICKNAME
                        existingFlags |= operations.updateNickname(
                                contactUri, cv, c);
                    } else if (mimeType
                            .equals(Event.CONTENT_ITEM_TYPE)) {
                        // update EXISTING_EVENT
                        existingFlags |= operations.updateEvent(
                                contactUri, cv, c);
                    } else if (mimeType
                            .equals("vnd.android.cursor.item/eas_personal")) {
                        // update EXISTING_PERSONAL
                        existingFlags |= operations.updateEasPersonal(
                                contactUri, cv, c);
                    } else if (mimeType
                            .equals("vnd.android.cursor.item/eas_business")) {
                        // update EXISTING_BUSINESS
                        existingFlags |= operations.updateEasBusiness(
                                contactUri, cv, c);
                    }
                } while (c.moveToNext());
            }
        } finally {
            c.close();
        }

        // add/update data which not in the raw contact
        operations.addPhoto(cv, true);
        // These add calls run without any flag check, whatever data the raw contact already has.
        operations.addPhone(cv, true);
        operations.addEmail(cv, true);
        operations.addIm(cv, true);
        operations.addRelation(cv, true);
        // Each gated add is paired with a distinct bit: 1024, then 1 up to 512 in powers of two.
        // Changing one value means it must still match the bit that the matching update method ORs
        // in.
        if (Utils.isAbleNewItem(existingFlags, 1024)) {
            operations.addName(cv, true);
        }
        if (Utils.isAbleNewItem(existingFlags, 1)) {
            operations.addWebsite(cv, true);
        }
        if (Utils.isAbleNewItem(existingFlags, 2)) {
            operations.addNote(cv, true);
        }
        if (Utils.isAbleNewItem(existingFlags, 4)) {
            operations.addOrganization(cv, true);
        }
        if (Utils.isAbleNewItem(existingFlags, 8)) {
            operations.addHomeAddress(cv, true);
        }
        if (Utils.isAbleNewItem(existingFlags, 16)) {
            operations.addWorkAddress(cv, true);
        }
        if (Utils.isAbleNewItem(existingFlags, 32)) {
            operations.addOtherAddress(cv, true);
        }
        if (Utils.isAbleNewItem(existingFlags, 64)) {
            operations.addNickName(cv, true);
        }
        if (Utils.isAbleNewItem(existingFlags, 128)) {
            operations.addBirthDay(cv, true);
        }
        if (Utils.isAbleNewItem(existingFlags, 256)) {
            operations.addPersonal(cv, true);
        }
        if (Utils.isAbleNewItem(existingFlags, 512)) {
            operations.addBusiness(cv, true);
        }
    }

    /**
     * Create a new contact from EAS contact data
     */
    private static void addContact(Context context, String accountName,
            ContentValues cv, BatchOperation batchOperation) {
        // syncContacts has already checked ITEM_ID, so serverId is not null here, while folder_id
        // may be missing.
        String serverId = cv.getAsString(ITEM_ID);
        String folderId = cv.getAsString("folder_id");
        ContactOperations operations = ContactOperations
                .createNewContact(context, serverId, folderId, accountName, batchOperation);

        // Every add call passes false, unlike updateContact, which passes true.
        operations.addName(cv, false); // insert StructuredName
        operations.addNickName(cv, false);// insert NickName
        operations.addPhoto(cv, false); // insert Photo
        operations.addWebsite(cv, false); // insert WebSite
        operations.addNote(cv, false); // insert Note
        operations.addRelation(cv, false); // insert Relation
        operations.addOrganization(cv, false); // insert Organization
        operations.addIm(cv, false); // insert Im
        operations.addHomeAddress(cv, false); // insert StructuredPostal
        operations.addWorkAddress(cv, false); // insert StructuredPostal
        operations.addOtherAddress(cv, false); // insert StructuredPostal
        operations.addEmail(cv, false); // insert Email
        operations.addPhone(cv, false); // insert Phone
        operations.addBirthDay(cv, false); // insert Event
        operations.addPersonal(cv, false); // insert Eas Personal
        operations.addBusiness(cv, false); // insert Eas Business
    }

    /**
     * Clear down all contacts data for an account
     *
     * @param cr
     *            the ContentResolver for the provider
     * @param accountName
     *            the name of the email account
     */
    public static void cleanupLocalContacts(ContentResolver cr, String accountName) {
        // The Groups account name and type constants name the same columns that raw contacts have,
        // so this clause selects the account's raw contacts. sqlEscapeString quotes each value for
        // the SQL text.
        StringBuffer buff = new StringBuffer();
        buff.append(ContactsContract.Groups.ACCOUNT_NAME);
        buff.append("=");
        buff.append(DatabaseUtils.sqlEscapeString(accountName));
        buff.append(" and ");
        buff.append(ContactsContract.Groups.ACCOUNT_TYPE);
        buff.append("=");
        buff.append(DatabaseUtils.sqlEscapeString("com.rentebex.sonyericsson.mail"));

        // With the sync adapter flag, matching raw contacts are removed outright rather than
        // marked DELETED, and their data rows go with them.
        cr.delete(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI), buff.toString(), null);
    }

    /**
     * Clear down all contacts data for a folder
     *
     * @param cr
     *            the ContentResolver for the provider
     * @param accountName
     *            the name of the email account
     * @param serverId
     *            the server id of the folder
     */
    public static void cleanupFolderContacts(ContentResolver cr, String accountName, String serverId) {
        StringBuffer buff = new StringBuffer();
        buff.append(ContactsContract.Groups.ACCOUNT_NAME);
        buff.append("=");
        buff.append(DatabaseUtils.sqlEscapeString(accountName));
        buff.append(" and ");
        buff.append(ContactsContract.Groups.ACCOUNT_TYPE);
        buff.append("=");
        buff.append(DatabaseUtils.sqlEscapeString("com.rentebex.sonyericsson.mail"));
        buff.append(" and ");
        // Raw contacts are matched to a folder through the SYNC4 column, compared against the
        // folder's serverId.
        buff.append(RawContacts.SYNC4);
        buff.append("=");
        buff.append(DatabaseUtils.sqlEscapeString(serverId));

        cr.delete(addCallerIsSyncAdapterParameter(RawContacts.CONTENT_URI), buff.toString(), null);
    }

    /**
     * Links a raw contact to its EAS row. The next syncRawContacts pass reads this SOURCE_ID back,
     * so the contact takes the update or delete path instead of being inserted again.
     */
    public static void updateSourceId(Context context, long rowId, long rawContactId) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put(RawContacts.SOURCE_ID, rowId);
        // Because the caller is marked as sync adapter, DIRTY can be set to 0 explicitly and the
        // provider does not mark the row dirty again.
        cv.put(RawContacts.DIRTY, 0);
        resolver.update(
                addCallerIsSyncAdapterParameter(ContentUris.withAppendedId(RawContacts.CONTENT_URI,
                        rawContactId)), cv, null, null);
    }

    public static void syncFolderToGroup(Context context, String accountName, ContentValues cv) {
        ContentResolver resolver = context.getContentResolver();
        String folderId = cv.getAsString("folder_id");
        // Values without folder_id cannot be matched to a group, so they are ignored.
        if (folderId == null) {
            return;
        }

        // A group id of 0 means no group with this folder id exists yet.
        long groupId = Utils.lookupGroup(resolver, folderId);
        String displayName = cv.getAsString("display_name");
        // A missing or empty display name falls back to "Unknown", both for a new group and for a
        // title update.
        if (TextUtils.isEmpty(displayName)) {
            displayName = "Unknown";
        }

        if (groupId == 0) {
            ContentValues groupCv = new ContentValues();
            groupCv.put(Groups.TITLE, displayName);
            groupCv.put(Groups.ACCOUNT_NAME, accountName);
            groupCv.put(Groups.ACCOUNT_TYPE, "com.rentebex.sonyericsson.mail");
            groupCv.put(Groups.GROUP_VISIBLE, "1");
            groupCv.put(Groups.SOURCE_ID, folderId);
            // The new group is visible, belongs to this account, and stores folder_id as its
            // SOURCE_ID.
            resolver.insert(Groups.CONTENT_URI, groupCv);
        } else {
            if (Utils.isDeleted(cv)) {
                // With the sync adapter flag, the group row is removed outright.
                resolver.delete(
                        addCallerIsSyncAdapterParameter(ContentUris.withAppendedId(
                                Groups.CONTENT_URI, groupId)), null, null);
            } else {
                // The title changes only when display_name is present in the values. If it is
                // present but empty, the title becomes "Unknown".
                if(cv.containsKey("display_name")) {
                    ContentValues groupCv = new ContentValues();
                    groupCv.put(Groups.TITLE, displayName);
                    resolver.update(
                            addCallerIsSyncAdapterParameter(ContentUris.withAppendedId(
                                    Groups.CONTENT_URI, groupId)), groupCv
                            , null, null);
                }
            }
        }

    }

    /**
     * Adds CALLER_IS_SYNCADAPTER=true, so the provider treats the change as coming from the sync
     * adapter: deletes are final and DIRTY is not set on the rows.
     */
    private static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
                .build();
    }

}
