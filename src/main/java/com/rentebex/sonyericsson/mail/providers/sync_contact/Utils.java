/*
 * Helpers that move contact data between this app's Exchange-style contact values (keys such as
 * mobile_phone, email1, im_address) and the platform ContactsContract provider. initContactItem
 * puts a null for every Exchange field, createContactsContentValues then fills the same value set
 * from one cursor row, and the two convertEasToBuildInContactType overloads copy single fields
 * from Exchange key names to platform column names. lookupRawContact and lookupGroup map a server
 * id to the local raw contact or group row by matching SOURCE_ID within this app's account type,
 * and clearDirty resets the DIRTY flag on synced raw contacts in one batch.
 */
package com.rentebex.sonyericsson.mail.providers.sync_contact;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.util.ArrayList;

public class Utils {

    /**
     * Selection for lookupRawContact: it limits raw contacts to this app's account type and binds
     * the server item id as the single ? argument, so the id never needs quoting. COLUMN_ID is the
     * index of _ID in PROJECTION.
     */
    private interface ContactIdQuery {
        String SELECTION = RawContacts.ACCOUNT_TYPE + "='" + "com.rentebex.sonyericsson.mail" + "'"
                + " AND " + RawContacts.SOURCE_ID + "=?";

        String[] PROJECTION = {
                RawContacts._ID
        };

        int COLUMN_ID = 0;
    }

    /**
     * Same lookup shape as ContactIdQuery but over Groups, so lookupGroup can find a local group
     * by the server folder id stored in SOURCE_ID.
     */
    private interface FolderIdQuery {
        String SELECTION = Groups.ACCOUNT_TYPE + "='" + "com.rentebex.sonyericsson.mail" + "'"
                + " AND " + Groups.SOURCE_ID + "=?";

        String[] PROJECTION = {
                Groups._ID
        };

        int COLUMN_ID = 0;

    }


    public static String convertEmailToExchange(String address, String name) {
        if (address == null) {
            return null;
        } else {
            if (name == null) {
                name = address;
            }
            return "\"" + name + "\" <" + address + ">";
        }
    }

    /**
     * Puts an explicit null under every Exchange contact key, and an empty byte array under
     * picture, so that each key is present in the set. When createContactsContentValues fills this
     * same set afterwards, any field it skips because it is empty remains present with a null
     * value rather than being absent.
     */
    public static void initContactItem(ContentValues entry) {
        
        //EAS contact item
        
        // Name
        entry.putNull("first_name");
        entry.putNull("last_name");
        entry.putNull("middle_name");
        entry.putNull("suffix");
        entry.putNull("yomi_first_name");
        entry.putNull("yomi_last_name");
        entry.putNull("title");
        entry.putNull("file_as");

        // Picture
        entry.put("picture", new byte[] {});

        // Communication
        entry.putNull("nick_name");
        entry.putNull("customer_id");
        entry.putNull("government_id");
        entry.putNull("account_name");
        entry.putNull("web_page");

        // Date
        entry.putNull("anniversary");

        // Email
        entry.putNull("email1");
        entry.putNull("email2");
        entry.putNull("email3");

        // Phone
        entry.putNull("mms");
        entry.putNull("work_fax");
        entry.putNull("work_phone");
        entry.putNull("work2_phone");
        entry.putNull("company_main_phone");
        entry.putNull("home_fax");
        entry.putNull("home_phone");
        entry.putNull("home2_phone");
        entry.putNull("mobile_phone");
        entry.putNull("car_phone");
        entry.putNull("radio_phone");
        entry.putNull("pager");
        entry.putNull("assistant_phone");

        // IM
        entry.putNull("im_address");
        entry.putNull("im_address2");
        entry.putNull("im_address3");

        // Relation
        entry.putNull("assistant_name");
        entry.putNull("manager_name");
        entry.putNull("spouse");

        // Home Address
        entry.putNull("home_city");
        entry.putNull("home_street");
        entry.putNull("home_country");
        entry.putNull("home_postal_code");
        entry.putNull("home_state");

        // Work Address
        entry.putNull("work_city");
        entry.putNull("work_street");
        entry.putNull("work_country");
        entry.putNull("work_postal_code");
        entry.putNull("work_state");

        // Other Address
        entry.putNull("other_city");
        entry.putNull("other_street");
        entry.putNull("other_country");
        entry.putNull("other_postal_code");
        entry.putNull("other_state");

        // Work
        entry.putNull("company");
        entry.putNull("job_title");
        entry.putNull("yomi_company");
        entry.putNull("office_location");

        // Notes
        entry.putNull("body");
    }

    /**
     * Copies the item id, folder id and the non-empty phone, e-mail and IM
     * fields of the contact at the cursor position into the given values.
     */
    public static boolean createContactsContentValues(Cursor cursor, ContentValues entry) {
        // _id
        final String itemId = cursor.getString(cursor
                .getColumnIndexOrThrow("_id"));

        // Each getColumnIndexOrThrow throws IllegalArgumentException when the column is missing,
        // so the cursor's projection must contain every column read here, including _id and
        // folder_id.
        String fileAs = cursor.getString(cursor
                .getColumnIndexOrThrow("file_as"));
        String mobile = cursor.getString(cursor
                .getColumnIndexOrThrow("mobile_phone"));
        String companyMainPhone = cursor.getString(cursor
                .getColumnIndexOrThrow("company_main_phone"));
        String pager = cursor.getString(cursor
                .getColumnIndexOrThrow("pager"));
        String assistantPhone = cursor.getString(cursor
                .getColumnIndexOrThrow("assistant_phone"));
        String homePhone = cursor.getString(cursor
                .getColumnIndexOrThrow("home_phone"));
        String home2Phone = cursor.getString(cursor
                .getColumnIndexOrThrow("home2_phone"));
        String workPhone = cursor.getString(cursor
                .getColumnIndexOrThrow("work_phone"));
        String work2Phone = cursor.getString(cursor
                .getColumnIndexOrThrow("work2_phone"));
        String carPhone = cursor.getString(cursor
                .getColumnIndexOrThrow("car_phone"));
        String radioPhone = cursor.getString(cursor
                .getColumnIndexOrThrow("radio_phone"));
        String homeFax = cursor.getString(cursor
                .getColumnIndexOrThrow("home_fax"));
        String workFax = cursor.getString(cursor
                .getColumnIndexOrThrow("work_fax"));

        String mail1 = cursor.getString(cursor
                .getColumnIndexOrThrow("email1"));

        String mail2 = cursor.getString(cursor
                .getColumnIndexOrThrow("email2"));
        String mail3 = cursor.getString(cursor
                .getColumnIndexOrThrow("email3"));

        String im1 = cursor.getString(cursor
                .getColumnIndexOrThrow("im_address"));

        String im2 = cursor.getString(cursor
                .getColumnIndexOrThrow("im_address2"));

        String im3 = cursor.getString(cursor
                .getColumnIndexOrThrow("im_address3"));
        
        final String folderId = cursor.getString(cursor
                .getColumnIndexOrThrow("folder_id"));
        
        // The item id and folder id are copied even when they are null. Every other field below is
        // copied only when it is non-empty, so whatever the set already holds for that key (for
        // example the null put by initContactItem) is left in place.
        entry.put("contact_item_id", itemId);
        entry.put("folder_id", folderId);

        if (fileAs != null
                && !TextUtils.isEmpty(fileAs)) {
            entry.put("file_as", fileAs);
        }

        if (mobile != null && !TextUtils.isEmpty(mobile)) {
            entry.put("mobile_phone", mobile);
        }
        if (companyMainPhone != null && !TextUtils.isEmpty(companyMainPhone)) {
            entry.put("company_main_phone", companyMainPhone);
        }
        if (pager != null && !TextUtils.isEmpty(pager)) {
            entry.put("pager", pager);
        }
        if (assistantPhone != null && !TextUtils.isEmpty(assistantPhone)) {
            entry.put("assistant_phone", assistantPhone);
        }
        if (carPhone != null && !TextUtils.isEmpty(carPhone)) {
            entry.put("car_phone", carPhone);
        }
        if (radioPhone != null && !TextUtils.isEmpty(radioPhone)) {
            entry.put("radio_phone", radioPhone);
        }
        if (homePhone != null && !TextUtils.isEmpty(homePhone)) {
            entry.put("home_phone", homePhone);
        }
        if (home2Phone != null && !TextUtils.isEmpty(home2Phone)) {
            entry.put("home2_phone", home2Phone);
        }
        if (workPhone != null && !TextUtils.isEmpty(workPhone)) {
            entry.put("work_phone", workPhone);
        }
        if (work2Phone != null && !TextUtils.isEmpty(work2Phone)) {
            entry.put("work2_phone", work2Phone);
        }
        if (homeFax != null && !TextUtils.isEmpty(homeFax)) {
            entry.put("home_fax", homeFax);
        }
        if (workFax != null && !TextUtils.isEmpty(workFax)) {
            entry.put("work_fax", workFax);
        }
        if (mail1 != null && !TextUtils.isEmpty(mail1)) {
            entry.put("email1", mail1);
        }
        if (mail2 != null && !TextUtils.isEmpty(mail2)) {
            entry.put("email2", mail2);
        }
        if (mail3 != null && !TextUtils.isEmpty(mail3)) {
            entry.put("email3", mail3);
        }
        if (im1 != null && !TextUtils.isEmpty(im1)) {
            entry.put("im_address", im1);
        }
        if (im2 != null && !TextUtils.isEmpty(im2)) {
            entry.put("im_address2", im2);
        }
        if (im3 != null && !TextUtils.isEmpty(im3)) {
            entry.put("im_address3", im3);
        }
        // The result is true on every path, so callers cannot use it to tell whether any field was
        // copied.
        return true;
    }
    
    /**
     * Copies one value from Exchange key exchangeType to platform key buildInType, but only if
     * values contains that key. A key present with a null value still copies a null, which clears
     * the target field in entry.
     */
    public static void convertEasToBuildInContactType(
            ContentValues entry, ContentValues values, String buildInType, String exchangeType) {
        if(values.containsKey(exchangeType)) {
            entry.put(buildInType, values.getAsString(exchangeType));
        }
    }
    
    /**
     * Reads as not deleted when the contact_is_deleted key is absent; otherwise the stored Boolean
     * decides.
     */
    public static boolean isDeleted(ContentValues values) {
        return values.containsKey("contact_is_deleted")
        && values.getAsBoolean("contact_is_deleted");
    }
    
    /**
     * Compares the platform value already stored in the cursor row with the incoming Exchange
     * value and puts the new value only when they differ. TextUtils.equals treats two nulls as
     * equal, so old "555" and new "555" add nothing, while old null and new "555" put "555".
     * Unchanged fields therefore never reach the update entry.
     */
    public static boolean convertEasToBuildInContactType(ContentValues entry, ContentValues values,
            Cursor cursor, String buildInType, String exchangeType) {
        boolean update = false;
        int columnIndex = cursor.getColumnIndexOrThrow(buildInType);
        if (columnIndex != -1) {
            if (values.containsKey(exchangeType)) {
                String oldDate = cursor.getString(columnIndex);
                String newDate = values.getAsString(exchangeType);
                if (!TextUtils.equals(oldDate, newDate)) {
                    entry.put(buildInType, newDate);
                }
            }
        }
        return update;
    }
    

    /**
     * Returns true unless every bit of bitMask is already set in mask. With mask 0b0110, bitMask
     * 0b0010 gives 0b0010, which equals bitMask, so the result is false; bitMask 0b1000 gives 0,
     * so the result is true. A bitMask of 0 always yields false.
     */
    public static boolean isAbleNewItem(int mask, int bitMask) {
       return (mask & bitMask) != bitMask; 
    }
    
    /**
     * Queues one update per raw contact id that sets DIRTY to 0, then runs the whole batch once.
     * The CALLER_IS_SYNCADAPTER=true parameter marks each update as coming from the sync adapter,
     * so the contacts provider does not mark the row dirty again because of this write. An empty
     * list queues nothing before execute.
     */
    public static void clearDirty(final Context ctx, final ContentResolver resolver,
            final ArrayList<Long> updatedList) {
        BatchOperation operation = BatchOperation.createBuildIn(
                ctx, resolver);
        final int length = updatedList.size();
        for (int i = 0; i < length; i++) {
            final long dataId = updatedList.get(i);
            final ContentProviderOperation.Builder builder =
                    ContentProviderOperation
                            .newUpdate(
                                    ContentUris
                                            .withAppendedId(
                                                    RawContacts.CONTENT_URI,
                                                    dataId)
                                            .buildUpon()
                                            .appendQueryParameter(
                                                    ContactsContract.CALLER_IS_SYNCADAPTER,
                                                    "true")
                                            .build())
                            .withValue(RawContacts.DIRTY, 0);

            operation.add(builder.build());
        }
        // Runs once, after every update has been added, so all rows are cleared in a single batch.
        operation.execute();
    }

    /**
     * Returns the {@link ContactsContract.RawContacts#_ID} of the local
     * {@link ContactsContract.RawContacts} entry whose
     * {@link ContactsContract.RawContacts#SOURCE_ID} is the given id, or 0.
     */
    public static long lookupRawContact(ContentResolver resolver, String item_id) {
        // 0 is the not-found result; callers must treat it as "no local raw contact" rather than
        // as a row id.
        long authorId = 0;
        final Cursor authorQuery = resolver.query(RawContacts.CONTENT_URI,
                ContactIdQuery.PROJECTION, ContactIdQuery.SELECTION,
                new String[] {
                    item_id
                }, null);
        try {
            // Only the first row is read. If several raw contacts share the same SOURCE_ID, the
            // provider's default order decides which one wins, because no sort order is passed.
            if (authorQuery.moveToFirst()) {
                authorId = authorQuery.getLong(ContactIdQuery.COLUMN_ID);
            }
        } finally {
            if (authorQuery != null) {
                authorQuery.close();
            }
        }
        return authorId;
    }
    
    /**
     * Group counterpart of lookupRawContact: returns the _ID of the local group whose SOURCE_ID
     * equals the given server folder id within this app's account type, or 0 when there is none.
     */
    public static long lookupGroup(ContentResolver resolver, String item_id) {
        long id = 0;
        final Cursor authorQuery = resolver.query(Groups.CONTENT_URI,
                FolderIdQuery.PROJECTION, FolderIdQuery.SELECTION,
                new String[] {
                    item_id
                }, null);
        try {
            if (authorQuery.moveToFirst()) {
                id = authorQuery.getLong(FolderIdQuery.COLUMN_ID);
            }
        } finally {
            if (authorQuery != null) {
                authorQuery.close();
            }
        }
        return id;
    }
}
