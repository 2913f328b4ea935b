/*
 * Builds Android contacts-provider operations for one raw contact and appends each one to a shared
 * BatchOperation, turning sync-server field maps into ContactsContract data rows. An instance is
 * made in one of two modes. The first inserts a new raw contact, and later data inserts point back
 * to that insert's result. The second targets an existing raw-contact id, and data rows carry that
 * id directly. The add methods queue optional deletes of old rows and then inserts. The update
 * methods rewrite or delete a single provider row chosen by a cursor. All of them reuse one
 * scratch ContentValues and one yield flag, so the methods must be called one at a time on a given
 * instance.
 */
package com.rentebex.sonyericsson.mail.providers.sync_contact;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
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
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.rentebex.sonyericsson.mail.R;

/**
 *  Represents RawContact operation
 */
public class ContactOperations {

    /**
     * Each update flag is a distinct power of two (0x01 up to 0x400), so the update methods'
     * return values can be combined with bitwise OR without colliding.
     */
    public static final int FLAG_UPDATE_WEBSITE = 0x01;
    public static final int FLAG_UPDATE_NOTE = 0x02;
    public static final int FLAG_UPDATE_ORGANIZATION = 0x04;
    public static final int FLAG_UPDATE_STRUCTURED_POSTAL_HOME = 0x08;
    public static final int FLAG_UPDATE_STRUCTURED_POSTAL_WORK = 0x10;
    public static final int FLAG_UPDATE_STRUCTURED_POSTAL_OTHER = 0x20;
    public static final int FLAG_UPDATE_NICKNAME = 0x40;
    public static final int FLAG_UPDATE_EVENT = 0x80;
    public static final int FLAG_UPDATE_EAS_PERSONAL = 0x100;
    public static final int FLAG_UPDATE_EAS_BUSINESS = 0x200;
    public static final int FLAG_UPDATE_STRUCTURED_NAME  = 0x0400;

    /**
     * Construct a {@link ContactOperations} object for insert new RawContact.
     * @param context the sync services' context
     * @param batchOperation the batch operation which all operations add to
     * @return a new {@link ContactOperations} object.
     */
    public static ContactOperations createNewContact(Context context, String sourceId,
            String folderId, String accountName, BatchOperation batchOperation) {
        // The instance's constructor immediately appends the raw-contact insert to the batch, so
        // this must be called before any data rows for the contact are added.
        return new ContactOperations(context, sourceId, folderId, accountName, batchOperation);
    }

    /**
     * Construct a {@link ContactOperations} object for update an existing
     * RawContact.
     * @param context the sync services' context
     * @param rawContactId the unique id of the RawContact to be update.
     * @param batchOperation the batch operation which all operations add to
     * @return a new {@link ContactOperations} object.
     */
    public static ContactOperations updateExistingContact(Context context, long rawContactId,
            BatchOperation batchOperation) {
        // No operation is queued here; the id is stored and used as RAW_CONTACT_ID and in delete
        // selections by later calls.
        return new ContactOperations(context, rawContactId, batchOperation);
    }
    /**
     * Set only by the two mode constructors; it decides whether addInsertOp writes the stored
     * raw-contact id or a back reference.
     */
    private boolean mIsNewContact;
    /**
     * Holds the most recent builder; it is overwritten by every queued operation and is not read
     * back after its operation is built.
     */
    private ContentProviderOperation.Builder mBuilder;
    /**
     * Shared scratch values, cleared at the start of nearly every public method and then filled
     * for the next operation, so the methods are not reentrant on one instance.
     */
    private final ContentValues mValues;
    private final BatchOperation mBatchOperation;
    /**
     * Stays 0 for a new contact, so every delete guarded by mRawContactId > 0 is skipped in insert
     * mode.
     */
    private long mRawContactId;
    /**
     * Index in the batch of the raw-contact insert, used as a back reference so inserted data rows
     * receive the new raw contact's id.
     */
    private int mBackReference;
    /**
     * True only until the first operation from this instance is queued; that one operation is
     * marked yield-allowed and all later ones are not.
     */
    private boolean mYield;
    /**
     * Counts TYPE_WORK phone rows seen by updatePhone on this instance; it is never reset, so one
     * instance should serve one contact's rows.
     */
    private int mFlagWorkPhone = 0;
    /**
     * Same role as mFlagWorkPhone, for TYPE_HOME phone rows.
     */
    private int mFlagHomePhone = 0;
    /**
     * The three strings are loaded from resources at construction and used only by
     * addProfileAction.
     */
    private String mProfileName;
    private String mProfileDetail;
    private String mUnknownName;

    public ContactOperations(Context context, BatchOperation batchOperation) {
        mValues = new ContentValues();
        // Starting with yield allowed lets the first queued operation mark a point where the
        // provider may yield during the batch.
        mYield = true;
        mBatchOperation = batchOperation;
        mProfileName = context.getString(R.string.contact_profile_name);
        mProfileDetail = context.getString(R.string.contact_profile_detail);
        mUnknownName = context.getString(R.string.status_unknown);
    }

    /**
     * Constructor for inserting one {@link android.provider.ContactsContract.RawContacts}
     * @param context the sync services' context
     * @param sourceId the unique contact id
     * @param folderId the folder contact belongs to
     * @param accountName the account contact belongs to
     * @param batchOperation the batch operation which all operations add to
     */
    public ContactOperations(Context context, String sourceId, String folderId,
            String accountName, BatchOperation batchOperation) {
        this(context, batchOperation);
        // The batch size before the insert is appended is taken as the position that insert will
        // occupy. For example, if the batch already holds 5 operations, the raw contact becomes
        // index 5 and data inserts reference result 5.
        mBackReference = mBatchOperation.size();
        mIsNewContact = true;
        mValues.put(RawContacts.SOURCE_ID, sourceId);
        // The folder id is kept in the provider's SYNC4 column, and the account type is a fixed
        // string, so rows can later be matched to their folder and account.
        mValues.put(RawContacts.SYNC4, folderId);
        mValues.put(RawContacts.ACCOUNT_TYPE,
                "com.rentebex.sonyericsson.mail");
        mValues.put(RawContacts.ACCOUNT_NAME, accountName);
        // The raw-contact insert is built with yield explicitly allowed, so it always starts a
        // yield point regardless of mYield.
        mBuilder = newInsertCpo(RawContacts.CONTENT_URI, true)
                .withValues(mValues);
        mBatchOperation.add(mBuilder.build());
        // Data rows added after the raw contact must not yield, so they stay in the same step as
        // the raw-contact insert they reference.
        mYield = false;
    }

    /**
     * Constructor for updating one {@link android.provider.ContactsContract.RawContacts}
     * @param context the sync services' context
     * @param rawContactId the unique contact id
     * @param batchOperation the batch operation which all operations add to
     */
    public ContactOperations(Context context, long rawContactId, BatchOperation batchOperation) {
        // Delegating first loads the resource strings and creates mValues before the id is stored.
        this(context, batchOperation);
        mIsNewContact = false;
        mRawContactId = rawContactId;
    }

    /**
     * Add one Nickname
     *
     * @param map ContentValues
     */
    public boolean addNickName(final ContentValues map, boolean isDelete) {
        // Returns true only when a nickname was queued for insert. The value is copied from the
        // map's "nick_name" key through Utils, and an empty result means nothing is queued.
        mValues.clear();
        boolean bRet = true;
        Utils.convertEasToBuildInContactType(mValues, map,
                Nickname.NAME, "nick_name");

        if(mValues.size() > 0) {
            mValues.put(Data.DATA2, Nickname.TYPE_DEFAULT);
            mValues.put(Data.MIMETYPE,
                    Nickname.CONTENT_ITEM_TYPE);

            // With isDelete on an existing contact, all of the contact's nickname rows are deleted
            // before the new one is inserted, so the server value replaces rather than adds.
            if (isDelete && mRawContactId > 0) {
                addDeleteOpWithSelection(
                        Data.CONTENT_URI,
                        Data.RAW_CONTACT_ID + "=?"
                                + " and " + Data.MIMETYPE + "=?",
                        new String[] {
                                String.valueOf(mRawContactId),
                                Nickname.CONTENT_ITEM_TYPE
                        });
            }
            addInsertOp();
        }else {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Add the contact picture
     *
     * @param map ContentValues containing picture data
     */
    public boolean addPhoto(ContentValues map, boolean isDelete) {
        // Returns false when the map has no "picture" key or its byte array is null or has zero
        // length. Otherwise the photo bytes become a Photo data row.
        boolean bRet = true;
        mValues.clear();

        if (map.containsKey("picture")) {
          byte[] rawPic = map.getAsByteArray("picture");
          //Contact have picture
          if (rawPic == null || rawPic.length == 0) {
              //contact picture is empty, don't add it
              bRet = false;
          } else {
              mValues.put(Data.MIMETYPE,
                       Photo.CONTENT_ITEM_TYPE);
              mValues.put(Photo.PHOTO, rawPic);

              // The delete of existing photo rows is queued before the insert, so after the batch
              // runs the new photo is the contact's only photo row.
              if (isDelete ) {
                  addDeleteOpWithSelection(
                          Data.CONTENT_URI,
                          Data.RAW_CONTACT_ID + "=?"
                                  + " and " + Data.MIMETYPE + "=?",
                          new String[] {
                                 String.valueOf(mRawContactId),
                                 Photo.CONTENT_ITEM_TYPE
                          });
              }

              addInsertOp();
          }
        } else {
            //contact don't have picture
          bRet = false;
        }
        return bRet;
    }

    /**
     * Add a website
     *
     * @param map ContentValues
     */
    public boolean addWebsite(final ContentValues map, boolean isDelete) {
        // The website comes from "web_page" and is always stored as TYPE_WORK. The return value
        // reports whether an insert was queued.
        mValues.clear();
        boolean bRet = true;
        Utils.convertEasToBuildInContactType(mValues, map,
                Website.URL, "web_page");
        if(mValues.size() > 0) {
            mValues.put(Data.DATA2, Website.TYPE_WORK);
            mValues.put(Data.MIMETYPE,
                    Website.CONTENT_ITEM_TYPE);

            if (isDelete && mRawContactId > 0) {
                addDeleteOpWithSelection(
                        Data.CONTENT_URI,
                        Data.RAW_CONTACT_ID + "=?"
                                + " and " + Data.MIMETYPE + "=?",
                        new String[] {
                                String.valueOf(mRawContactId),
                                Website.CONTENT_ITEM_TYPE
                        });
            }
            addInsertOp();
        }else {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Add a note.
     *
     * @param map ContentValues containing note name
     */
    public boolean addNote(final ContentValues map, boolean isDelete) {
        // Starts false and becomes true only once an insert is actually queued, unlike most add
        // methods, which start at true.
        mValues.clear();
        boolean bRet = false;
        Utils.convertEasToBuildInContactType(mValues, map,
                Note.NOTE, "body");
        String note = mValues.getAsString(Note.NOTE);

        if (null != note) {
            // Server notes may use CRLF line ends; they are normalized to LF, so "a\r\nb" becomes
            // "a\nb".
            note = note.replace("\r\n", "\n");
            //a note consisting only of "\n" is not added
            if (!note.equals("\n")) {
                mValues.put(Note.NOTE, note);

                // This check always passes here because NOTE was just put; the delete-then-insert
                // path runs for every non-blank note.
                if(mValues.size() > 0) {
                    mValues.put(Data.MIMETYPE, Note.CONTENT_ITEM_TYPE);

                    if (isDelete && mRawContactId > 0) {
                        addDeleteOpWithSelection(
                                Data.CONTENT_URI,
                                Data.RAW_CONTACT_ID + "=?"
                                        + " and " + Data.MIMETYPE + "=?",
                                new String[] {
                                        String.valueOf(mRawContactId),
                                        Note.CONTENT_ITEM_TYPE
                                });
                    }
                    addInsertOp();
                    bRet = true;
                }
            }
         }

         return bRet;
    }
    /**
     * Add a relation.
     * Called from addRelation(ContentValues, boolean)
     */

    public int addRelation (String relation, int type, boolean isDelete, int iDeleteOp) {
        // Returns 1 when a row was inserted and 0 when the name is null or empty. The caller sums
        // these to know whether earlier names already triggered the delete.
        int iRet = 0;
        mValues.clear();

        if (!TextUtils.isEmpty(relation)) {

            mValues.put(Relation.NAME, relation);
            mValues.put(Relation.TYPE, type);

            if(mValues.size() > 0) {
                mValues.put(Data.MIMETYPE, Relation.CONTENT_ITEM_TYPE);
                // iDeleteOp is the count of rows already inserted in this group. The delete of all
                // relation rows runs only before the first insert, so later names don't remove the
                // earlier ones just added.
                if (iDeleteOp==0 && isDelete && mRawContactId > 0) {
                    addDeleteOpWithSelection(
                            Data.CONTENT_URI,
                            Data.RAW_CONTACT_ID + "=?"
                                    + " and " + Data.MIMETYPE + "=?",
                            new String[] {
                                     String.valueOf(mRawContactId),
                                     Relation.CONTENT_ITEM_TYPE
                            });
                }

                addInsertOp();
                iRet = 1;
            }
        }
        return iRet;
    }


    /**
     * Add a relationship, at present only can add 3 related names:
     * assistant, manager and spouse.
     *
     * @param map
     *                ContentValues containing assistant_name, manager_name,
     *                spouse.
     */
    public boolean addRelation(final ContentValues map, boolean isDelete) {
        mValues.clear();
        boolean bRet = false;
        int iLeftDelete = 0;

        // Each call receives the running total. If assistant_name is empty (adds 0) and
        // manager_name is set, the manager call sees 0 and queues the delete, then spouse sees 1
        // and only inserts.
        iLeftDelete += addRelation(map.getAsString(
                "assistant_name"),
                Relation.TYPE_ASSISTANT, isDelete,
                iLeftDelete);

        iLeftDelete += addRelation(map.getAsString(
                "manager_name"),
                Relation.TYPE_MANAGER, isDelete,
                iLeftDelete);

        iLeftDelete += addRelation(map.getAsString(
                "spouse"),
                Relation.TYPE_SPOUSE, isDelete,
                iLeftDelete);

        // True when at least one of the three names produced an insert.
        if(iLeftDelete > 0) {
            bRet = true;
        }

        return bRet;
    }

    /**
     * @param map ContentValues containing organization name
     */
    public boolean addOrganization(final ContentValues map, boolean isDelete) {
        // The four organization fields are gathered into one row of TYPE_WORK. If none of them
        // yields a value, nothing is queued and false is returned.
        mValues.clear();
        boolean bRet = true;
        Utils.convertEasToBuildInContactType(mValues, map,
                Organization.COMPANY, "company");
        Utils.convertEasToBuildInContactType(mValues, map,
                Organization.TITLE, "job_title");
        Utils.convertEasToBuildInContactType(mValues, map,
                Organization.PHONETIC_NAME, "yomi_company");
        Utils.convertEasToBuildInContactType(mValues, map,
                Organization.OFFICE_LOCATION, "office_location");

        if(mValues.size() >0) {
            mValues.put(Data.DATA2, CommonDataKinds.Organization.TYPE_WORK);
            mValues.put(Data.MIMETYPE,
                    CommonDataKinds.Organization.CONTENT_ITEM_TYPE);

            // Any existing organization rows are deleted first, so only the freshly built row
            // remains.
            if (isDelete && mRawContactId > 0) {
                addDeleteOpWithSelection(
                        Data.CONTENT_URI,
                        Data.RAW_CONTACT_ID + "=?"
                                + " and " + Data.MIMETYPE + "=?",
                        new String[] {
                                String.valueOf(mRawContactId),
                                CommonDataKinds.Organization.CONTENT_ITEM_TYPE
                        });
            }

            addInsertOp();
        } else {
               bRet = false;
        }

        return bRet;
    }

    /**
     * Each address is stored with custom type and custom protocol, and the protocol label is "IM "
     * plus the slot number. An address from im_address2 is labelled "IM 2". Returns 1 if inserted,
     * 0 if the address is empty.
     */
    private int addIm (String imaddress, int type, boolean isDelete, int iDeleteOp) {
        int iRet = 0;
        mValues.clear();

        if (!TextUtils.isEmpty(imaddress)) {

            mValues.put(Im.DATA, imaddress);
            mValues.put(Im.TYPE, Im.TYPE_CUSTOM);
            mValues.put(Im.PROTOCOL, Im.PROTOCOL_CUSTOM);
            mValues.put(Im.CUSTOM_PROTOCOL, "IM " + type);

            if(mValues.size() > 0) {
                mValues.put(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
                // Same first-insert-only delete rule as addRelation: existing IM rows are cleared
                // once, just before the first non-empty address is inserted.
                if (iDeleteOp==0 && isDelete && mRawContactId > 0) {
                    addDeleteOpWithSelection(Data.CONTENT_URI,
                            Data.RAW_CONTACT_ID + "=?"
                                    + " and " + Data.MIMETYPE + "=?",
                            new String[] {
                                    String.valueOf(mRawContactId),
                                    Im.CONTENT_ITEM_TYPE
                            });
                }

                addInsertOp();
                iRet = 1;
            }
        }
        return iRet;
    }

    /**
     * Add a IM address.
     *
     * @param map ContentValues containing im_address, im_address2...
     */
    public boolean addIm(final ContentValues map, boolean isDelete) {
        // The three slots are tried in order 1, 2, 3. The running count both blocks repeat deletes
        // and decides the boolean result.
        mValues.clear();
        boolean bRet = false;
        int iLeftDelete = 0;

        final String address1 = map.getAsString("im_address");
        iLeftDelete += addIm(address1, 1, isDelete, iLeftDelete);

        final String address2 = map.getAsString("im_address2");
        iLeftDelete += addIm(address2, 2, isDelete, iLeftDelete);

        final String address3 = map.getAsString("im_address3");
        iLeftDelete += addIm(address3, 3, isDelete, iLeftDelete);

        if(iLeftDelete >0) {
            bRet = true;
        }

        return bRet;
    }

    /**
     * Add a HOME_ADDRESS
     *
     * @param map ContentValues containing column list, refer to documents
     */
    public boolean addHomeAddress(final ContentValues map, boolean isDelete) {
        // Builds one home postal row from the five home_* keys. Returns false when none of them
        // produced a value.
        mValues.clear();
        boolean bRet = true;
        Utils.convertEasToBuildInContactType(mValues, map,
                StructuredPostal.CITY, "home_city");
        Utils.convertEasToBuildInContactType(mValues, map,
                StructuredPostal.STREET, "home_street");
        Utils.convertEasToBuildInContactType(mValues, map,
                StructuredPostal.COUNTRY, "home_country");
        Utils.convertEasToBuildInContactType(mValues, map,
                StructuredPostal.POSTCODE, "home_postal_code");
        Utils.convertEasToBuildInContactType(mValues, map,
                StructuredPostal.REGION, "home_state");

        if (mValues.size() > 0) {
            mValues.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
            mValues.put(Data.DATA2, StructuredPostal.TYPE_HOME);

            // The selection also matches DATA2 (the postal type), so replacing the home address
            // leaves work and other addresses of the same contact untouched.
            if (isDelete && mRawContactId > 0) {
                addDeleteOpWithSelection(Data.CONTENT_URI,
                        Data.RAW_CONTACT_ID + "=?"
                                + " and " + Data.MIMETYPE + "=?"
                                + " and " + Data.DATA2 + "=?",
                        new String[] {
                                String.valueOf(mRawContactId),
                                StructuredPostal.CONTENT_ITEM_TYPE,
                                String.valueOf(StructuredPostal.TYPE_HOME)
                        });
            }

            addInsertOp();
        }
        else{
            bRet = false;
        }

        return bRet;
    }

    /**
     * Add a WORK_ADDRESS
     *
     * @param map ContentValues containing column list, refer to documents
     */
    public boolean addWorkAddress(final ContentValues map, boolean isDelete) {
        // Same as addHomeAddress but reads the work_* keys and writes TYPE_WORK rows.
        mValues.clear();
        boolean bRet = true;
        Utils.convertEasToBuildInContactType(mValues, map,
                StructuredPostal.CITY, "work_city");
        Utils.convertEasToBuildInContactType(mValues, map,
                StructuredPostal.STREET, "work_street");
        Utils.convertEasToBuildInContactType(mValues, map,
                StructuredPostal.COUNTRY, "work_country");
        Utils.convertEasToBuildInContactType(mValues, map,
                StructuredPostal.POSTCODE, "work_postal_code");
        Utils.convertEasToBuildInContactType(mValues, map,
                StructuredPostal.REGION, "work_state");

        if (mValues.size() > 0) {
            mValues.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
            mValues.put(Data.DATA2, StructuredPostal.TYPE_WORK);
            // Only rows whose type column equals TYPE_WORK are deleted, preserving home and other
            // addresses.
            if (isDelete && mRawContactId > 0) {
                addDeleteOpWithSelection(Data.CONTENT_URI,
                        Data.RAW_CONTACT_ID + "=?"
                                + " and " + Data.MIMETYPE + "=?"
                                + " and " + Data.DATA2 + "=?",
                        new String[] {
                                String.valueOf(mRawContactId),
                                StructuredPostal.CONTENT_ITEM_TYPE,
                                String.valueOf(StructuredPostal.TYPE_WORK)
                        });
            }

            addInsertOp();
        }
        else{
            bRet = false;
        }

        return bRet;
    }

    /**
     * Add a OTHER_ADDRESS
     *
     * @param map ContentValues containing column list, refer to documents
     */
    public boolean addOtherAddress(final ContentValues map, boolean isDelete) {
        // Same as addHomeAddress but reads the other_* keys and writes TYPE_OTHER rows.
        mValues.clear();
        boolean bRet = true;
        Utils.convertEasToBuildInContactType(mValues, map,
                StructuredPostal.CITY, "other_city");
        Utils.convertEasToBuildInContactType(mValues, map,
                StructuredPostal.STREET, "other_street");
        Utils.convertEasToBuildInContactType(mValues, map,
                StructuredPostal.COUNTRY, "other_country");
        Utils.convertEasToBuildInContactType(mValues, map,
                StructuredPostal.POSTCODE, "other_postal_code");
        Utils.convertEasToBuildInContactType(mValues, map,
                StructuredPostal.REGION, "other_state");

        if (mValues.size() > 0) {
            mValues.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
            mValues.put(Data.DATA2, StructuredPostal.TYPE_OTHER);

            // The type is part of the selection, so only TYPE_OTHER postal rows are replaced.
            if (isDelete && mRawContactId > 0) {
                addDeleteOpWithSelection(Data.CONTENT_URI,
                        Data.RAW_CONTACT_ID + "=?"
                        + " and " + Data.MIMETYPE + "=?"
                        + " and " + Data.DATA2 + "=?",
                        new String[] {
                            String.valueOf(mRawContactId),
                                StructuredPostal.CONTENT_ITEM_TYPE,
                                String.valueOf(StructuredPostal.TYPE_OTHER)
                        });
            }

            addInsertOp();
        }
        else{
            bRet = false;
        }
        return bRet;
    }

    /**
     * Update the structured name of an existing contact
     *
     * @param uri The contact item uri need to update
     * @param map ContentValues
     */
    public int updateName(final Uri uri, final ContentValues map,
            Cursor componentCursor) {
        // The componentCursor overload of the Utils helper is used for each name part. An update
        // on the given row URI is queued only if at least one column was produced.
        mValues.clear();
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                StructuredName.GIVEN_NAME, "first_name");
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                StructuredName.FAMILY_NAME, "last_name");
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                StructuredName.MIDDLE_NAME, "middle_name");
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                StructuredName.SUFFIX, "suffix");
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                StructuredName.PHONETIC_GIVEN_NAME, "yomi_first_name");
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                StructuredName.PHONETIC_FAMILY_NAME, "yomi_last_name");
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                StructuredName.PREFIX, "title");
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                StructuredName.DISPLAY_NAME, "file_as");
        if (mValues.size() > 0) {
            addUpdateOp(uri);
        }

        // The structured-name flag is returned whether or not an update was queued.
        return FLAG_UPDATE_STRUCTURED_NAME;
    }

    /**
     * Add a contact name
     *
     * @param map ContentValues containing column list, refer to documents
     */
    public ContactOperations addName(final ContentValues map,
            boolean isDelete) {

            // Eight name parts are mapped from the server keys, with "file_as" feeding the display
            // name. The isDelete argument is not consulted, and no delete is queued here.
            mValues.clear();
            Utils.convertEasToBuildInContactType(mValues, map,
                    StructuredName.GIVEN_NAME, "first_name");
            Utils.convertEasToBuildInContactType(mValues, map,
                    StructuredName.FAMILY_NAME, "last_name");
            Utils.convertEasToBuildInContactType(mValues, map,
                    StructuredName.MIDDLE_NAME, "middle_name");
            Utils.convertEasToBuildInContactType(mValues, map,
                    StructuredName.SUFFIX, "suffix");
            Utils.convertEasToBuildInContactType(mValues, map,
                    StructuredName.PHONETIC_GIVEN_NAME, "yomi_first_name");
            Utils.convertEasToBuildInContactType(mValues, map,
                    StructuredName.PHONETIC_FAMILY_NAME, "yomi_last_name");
            Utils.convertEasToBuildInContactType(mValues, map,
                    StructuredName.PREFIX, "title");
            Utils.convertEasToBuildInContactType(mValues, map,
                    StructuredName.DISPLAY_NAME, "file_as");

            // The name row is inserted only if some name part was present. The method returns
            // this, so calls can be chained.
            if (mValues.size() > 0) {
                mValues.put(ContactsContract.Data.MIMETYPE,
                    StructuredName.CONTENT_ITEM_TYPE);
                addInsertOp();
            }

            return this;
    }

    /**
     * Add an email
     *
     * @param email String containing the email address
     */
    public int addEmail (String email, int type, boolean isDelete, int iDeleteOp) {
        // Returns 1 when a row was inserted, 0 when the string is null or empty. The caller adds
        // these up to gate the one-time delete.
        int iRet = 1;
        mValues.clear();

        if (!TextUtils.isEmpty(email)) {
            // The value is parsed as an RFC 822 address list and only the first token is used. A
            // value giving a display name followed by an angle-bracketed address splits into name
            // and address, while extra addresses in the same string are ignored.
            final Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(email);
            String address, display;
            // If tokenizing produces nothing, empty strings are stored for both name and address,
            // but the row is still inserted.
            if (tokens.length == 0) {
                address = "";
                display = "";
            } else {
                final Rfc822Token token = tokens[0];
                address = token.getAddress();
                display = token.getName();
            }
            mValues.put(Email.DISPLAY_NAME, display);
            mValues.put(Email.ADDRESS, address);
            // Every email inserted here is stored as TYPE_OTHER, and the type argument is not
            // consulted.
            mValues.put(Email.TYPE, Email.TYPE_OTHER);
            mValues.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);

            // Existing email rows are deleted only before the first email of this call is
            // inserted, so email2 and email3 do not wipe out email1.
            if (iDeleteOp==0 && isDelete && mRawContactId > 0) {
                addDeleteOpWithSelection(
                        Data.CONTENT_URI,
                        Data.RAW_CONTACT_ID + "=?"
                                + " and " + Data.MIMETYPE + "=?",
                        new String[] {
                                String.valueOf(mRawContactId),
                                Email.CONTENT_ITEM_TYPE
                        });
            }

            addInsertOp();
        }
        else{
            iRet = 0;
        }

        return iRet;
    }

    /**
     * Add an email address.
     *
     * @param map ContentValues containing column list, refer to documents
     */
    public boolean addEmail(final ContentValues map, boolean isDelete) {
        // Tries email1, email2, email3 in that order. The result is true when at least one of them
        // was inserted.
        int iLeftDelete = 0;

        final String email1 = map.getAsString("email1");
        iLeftDelete +=  addEmail(email1, 1, isDelete, iLeftDelete);

        final String email2 = map.getAsString("email2");
        iLeftDelete += addEmail(email2, 2, isDelete, iLeftDelete);

        final String email3 = map.getAsString("email3");
        iLeftDelete += addEmail(email3, 3, isDelete, iLeftDelete);

        return (iLeftDelete > 0);
    }

    /**
     * Add a phone.
     *
     * @param phoneNumber String containing phone number
     * @param phoneType The type for the phone, for example home
     */
    public int addPhone(String phoneNumber, int phoneType, boolean isDelete, int iDeleteOp) {
        // Returns 1 when the number was inserted, 0 when it is null or empty. The caller passes
        // the running total back in as iDeleteOp.
        int iRet = 1;
        mValues.clear();

        if (!TextUtils.isEmpty(phoneNumber)) {
            mValues.put(Phone.NUMBER, phoneNumber);
            mValues.put(Phone.TYPE, phoneType);
            mValues.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);

            // Only the first non-empty number of the list queues a delete, and that delete removes
            // every phone row of the contact, not just one type.
            if (iDeleteOp==0 && isDelete && mRawContactId > 0) {
                addDeleteOpWithSelection(
                        Data.CONTENT_URI,
                        Data.RAW_CONTACT_ID + "=?"
                                + " and " + Data.MIMETYPE + "=?",
                        new String[] {
                                String.valueOf(mRawContactId),
                                Phone.CONTENT_ITEM_TYPE
                        });
            }

            addInsertOp();
        }
        else{
            iRet = 0;
        }

        return iRet;
    }

    /**
     * Add a phone list.
     *
     * @param map ContentValues containing phone list
     */
    public boolean addPhone(final ContentValues map, boolean isDelete) {
        // Walks thirteen server phone keys in a fixed order. work_phone and work2_phone both map
        // to TYPE_WORK, and home_phone and home2_phone both map to TYPE_HOME.
        boolean bRet = true;
        int iLeftDelete = 0;

        final String phone1 = map.getAsString("mms");
        iLeftDelete +=  addPhone(phone1, Phone.TYPE_MMS, isDelete, iLeftDelete);

        final String phone2 = map.getAsString("work_fax");
        iLeftDelete +=  addPhone(phone2, Phone.TYPE_FAX_WORK, isDelete, iLeftDelete);

        final String phone3 = map.getAsString("work_phone");
        iLeftDelete +=  addPhone(phone3, Phone.TYPE_WORK, isDelete, iLeftDelete);

        final String phone4 = map.getAsString("work2_phone");
        iLeftDelete +=  addPhone(phone4, Phone.TYPE_WORK, isDelete, iLeftDelete);

        final String phone5 = map.getAsString("company_main_phone");
        iLeftDelete +=  addPhone(phone5, Phone.TYPE_COMPANY_MAIN, isDelete, iLeftDelete);

        final String phone6 = map.getAsString("home_fax");
        iLeftDelete +=  addPhone(phone6, Phone.TYPE_FAX_HOME, isDelete, iLeftDelete);

        final String phone7 = map.getAsString("home_phone");
        iLeftDelete +=  addPhone(phone7, Phone.TYPE_HOME, isDelete, iLeftDelete);

        final String phone8 = map.getAsString("home2_phone");
        iLeftDelete +=  addPhone(phone8, Phone.TYPE_HOME, isDelete, iLeftDelete);

        final String phone9 = map.getAsString("mobile_phone");
        iLeftDelete +=  addPhone(phone9, Phone.TYPE_MOBILE, isDelete, iLeftDelete);

        final String phone10 = map.getAsString("car_phone");
        iLeftDelete +=  addPhone(phone10, Phone.TYPE_CAR, isDelete, iLeftDelete);

        final String phone11 = map.getAsString("radio_phone");
        iLeftDelete +=  addPhone(phone11, Phone.TYPE_RADIO, isDelete, iLeftDelete);

        final String phone12 = map.getAsString("pager");
        iLeftDelete +=  addPhone(phone12, Phone.TYPE_PAGER, isDelete, iLeftDelete);

        final String phone13 = map.getAsString("assistant_phone");
        iLeftDelete +=  addPhone(phone13, Phone.TYPE_ASSISTANT, isDelete, iLeftDelete);

        // Returns false only when none of the thirteen keys held a number.
        if (iLeftDelete == 0 ) {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Add a profile action
     *
     * @param serverContactId The unique id belonging to this RawContact
     * @param map ContentValues
     */
    public boolean addProfileAction(final String serverContactId, final ContentValues map) {
        // Inserts a custom-mimetype row linking the raw contact to its server id. Returns false
        // when that id is null or empty.
        boolean bRet = true;
        mValues.clear();
        if (!TextUtils.isEmpty(serverContactId)) {
            String summary = map.getAsString("file_as");
            // A missing or empty "file_as" falls back to the "unknown" resource string, so DATA3
            // always ends with some summary text.
            if (TextUtils.isEmpty(summary)) {
                summary = mUnknownName;
            }

            mValues.put(Data.DATA1, serverContactId);
            mValues.put(Data.DATA2, mProfileName);
            // DATA3 is the profile detail string directly concatenated with the summary, with no
            // separator added here.
            mValues.put(Data.DATA3, mProfileDetail + summary);

            mValues.put(Data.MIMETYPE,
                    "vnd.android.cursor.item/vnd.com.rentebex.sonyericsson.mail.providers.eas_contacts.profile");
            // add profile action.
            addInsertOp();
        } else {
            bRet = false;
        }
        return bRet;
    }

    /**
     * crate Insert operation and added it to the batch operations.
     */
    private void addInsertOp() {
        // For an existing contact the stored id is written into the row. For a new contact the id
        // comes from the back reference below, since it doesn't exist until the batch runs.
        if (!mIsNewContact) {
            mValues.put(RawContacts.Data.RAW_CONTACT_ID, mRawContactId);
        }
        mBuilder =newInsertCpo(addCallerIsSyncAdapterParameter(
                Data.CONTENT_URI), mYield);

        mBuilder.withValues(mValues);
        if (mIsNewContact) {
            // The raw-contact-id column is filled at apply time from the result of the operation
            // at mBackReference, which is the raw-contact insert queued by the constructor.
            mBuilder.withValueBackReference(ContactsContract.CommonDataKinds.StructuredName.RAW_CONTACT_ID, mBackReference);
        }
        // Clearing yield after queuing means only the first operation from this instance, if any,
        // is yield-allowed.
        mYield = false;
        mBatchOperation.add(mBuilder.build());
    }

    /**
     * crate Update operation and added it to the batch operations.
     */
    private void addUpdateOp(final Uri uri) {
        // Updates whatever row the uri points at with the current mValues. Callers pass the
        // specific data row URI chosen from their cursor.
        mBuilder =newUpdateCpo(uri,
                mYield).withValues(mValues);
        mYield = false;
        mBatchOperation.add(mBuilder.build());
    }

    /**
     * crate Delete operation and added it to the batch operations.
     */
    private void addDeleteOp(final Uri uri) {
        // Deletes exactly the row addressed by the uri; it is used when an update finds the server
        // value emptied.
        mBuilder =newDeleteCpo(uri, mYield);
        mYield = false;
        mBatchOperation.add(mBuilder.build());
    }

    /**
     * Deletes every row matching the selection. Callers use it with raw-contact id and mimetype
     * (and for addresses the postal type) to clear a whole data kind before re-inserting.
     */
    private void addDeleteOpWithSelection(final Uri uri, final String where,
            final String[] selectionArgs) {
        mBuilder = newDeleteCpo(uri, mYield);
        mBuilder.withSelection(where, selectionArgs);
        mYield = false;
        mBatchOperation.add(mBuilder.build());
    }

    /**
     * All three builders mark the URI as coming from a sync adapter, which tells the contacts
     * provider not to flag the changes as dirty for upload back to the server.
     */
    public static ContentProviderOperation.Builder newInsertCpo(Uri uri, boolean  yieldAllowed) {
      return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri))
              .withYieldAllowed(yieldAllowed);
   }

    public static ContentProviderOperation.Builder newUpdateCpo(Uri uri,
            boolean yieldAllowed) {
        return ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri))
                .withYieldAllowed(yieldAllowed);
    }

    public static ContentProviderOperation.Builder newDeleteCpo(Uri uri,
            boolean yieldAllowed) {
        return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri))
                   .withYieldAllowed(yieldAllowed);
    }

    /**
     * Unlike newInsertCpo, these three variants leave the URI as given and don't set the yield
     * flag.
     */
    public static ContentProviderOperation.Builder newInsertCpoEas(Uri uri) {
        return ContentProviderOperation.newInsert(uri);
    }

    public static ContentProviderOperation.Builder newUpdateCpoEas(Uri uri) {
        return ContentProviderOperation.newUpdate(uri);
    }

    public static ContentProviderOperation.Builder newDeleteCpoEas(Uri uri) {
        return ContentProviderOperation.newDelete(uri);
    }

    /**
     * Appends the caller_is_syncadapter=true query parameter to a copy of the URI built with
     * buildUpon.
     */
    private static Uri addCallerIsSyncAdapterParameter(final Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    /**
     * Returns true when the map holds the key but its value is empty, meaning the matched email
     * row should be deleted. A non-empty value puts the first RFC 822 token's address and display
     * name into mValues. A missing key returns false and leaves mValues unchanged. It does not
     * clear mValues, so it relies on updateEmail having done so.
     */
    public boolean mappingEmail(final ContentValues map,
            final Cursor componentCursor, String emailType) {
        boolean bDelete = false;
        if (map.containsKey(emailType)) {
            final String email = map.getAsString(emailType);
            if (!TextUtils.isEmpty(email)) {
                final Rfc822Token[] tokens = Rfc822Tokenizer
                        .tokenize(email);
                String address, display;
                if (tokens.length == 0) {
                    address = "";
                    display = "";
                } else {
                    final Rfc822Token token = tokens[0];
                    address = token.getAddress();
                    display = token.getName();
                }
                mValues.put(Email.DISPLAY_NAME, display);
                mValues.put(Email.ADDRESS, address);
            } else {
                //email value is empty, delete the selected email
                bDelete = true;
            }
        }
        return bDelete;
    }

    /**
     * Update the Phone
     *
     * @param map ContentValues containing column list, refer to documents
     * @param componentCursor the common data cursor need to be Update
     */
    public boolean updatePhone(final Uri uri, final ContentValues map,
            final Cursor componentCursor) {
        boolean bRet = true;
        mValues.clear();
        // getColumnIndexOrThrow throws if the cursor lacks the TYPE column, so the cursor must be
        // positioned on a phone data row that includes it.
        final int phoneTypeColumn = componentCursor
                .getColumnIndexOrThrow(CommonDataKinds.Phone.TYPE);

        boolean bDelete = false;

        final int type = componentCursor.getInt(phoneTypeColumn);

        // The Nth TYPE_WORK row seen by this instance picks its server key by position. The first
        // maps to work_phone when present, and later rows, or the first when work_phone is absent,
        // map to work2_phone.
        if( type == Phone.TYPE_WORK) {
            mFlagWorkPhone++;
            if(map.containsKey("work_phone") && mFlagWorkPhone==1) {
                // The Utils helper's boolean result is used as the signal to delete this row
                // rather than update it.
                bDelete = Utils.convertEasToBuildInContactType(
                        mValues, map, componentCursor,
                        CommonDataKinds.Phone.NUMBER, "work_phone");
            } else if(map.containsKey("work2_phone")){
                bDelete = Utils.convertEasToBuildInContactType(
                        mValues, map, componentCursor,
                        CommonDataKinds.Phone.NUMBER, "work2_phone");
            }
        } else if (type == Phone.TYPE_HOME) {
            // Home rows follow the same counting rule as work rows, using home_phone for the first
            // and home2_phone afterwards.
            mFlagHomePhone++;
            if(map.containsKey("home_phone") && mFlagHomePhone==1) {
                bDelete = Utils.convertEasToBuildInContactType(
                        mValues, map, componentCursor,
                        CommonDataKinds.Phone.NUMBER, "home_phone");
            } else if(map.containsKey("home2_phone")){
                bDelete = Utils.convertEasToBuildInContactType(
                        mValues, map, componentCursor,
                        CommonDataKinds.Phone.NUMBER, "home2_phone");
            }
        } else if(map.containsKey("mms") && type == Phone.TYPE_MMS) {
            bDelete = Utils.convertEasToBuildInContactType(
                    mValues, map, componentCursor,
                    CommonDataKinds.Phone.NUMBER, "mms");
        } else if(map.containsKey("work_fax") && type == Phone.TYPE_FAX_WORK) {
            bDelete = Utils.convertEasToBuildInContactType(
                    mValues, map, componentCursor,
                    CommonDataKinds.Phone.NUMBER, "work_fax");
        } else if(map.containsKey("company_main_phone") && type ==Phone.TYPE_COMPANY_MAIN) {
            bDelete = Utils.convertEasToBuildInContactType(
                    mValues, map, componentCursor,
                    CommonDataKinds.Phone.NUMBER, "company_main_phone");
        } else if(map.containsKey("home_fax") && type ==Phone.TYPE_FAX_HOME) {
            bDelete = Utils.convertEasToBuildInContactType(
                    mValues, map, componentCursor,
                    CommonDataKinds.Phone.NUMBER, "home_fax");
        } else if(map.containsKey("mobile_phone") && type ==Phone.TYPE_MOBILE) {
            bDelete = Utils.convertEasToBuildInContactType(
                    mValues, map, componentCursor,
                    CommonDataKinds.Phone.NUMBER, "mobile_phone");
        } else if(map.containsKey("car_phone") && type ==Phone.TYPE_CAR) {
            bDelete = Utils.convertEasToBuildInContactType(
                    mValues, map, componentCursor,
                    CommonDataKinds.Phone.NUMBER, "car_phone");
        } else if(map.containsKey("radio_phone") && type == Phone.TYPE_RADIO) {
            bDelete = Utils.convertEasToBuildInContactType(
                    mValues, map, componentCursor,
                    CommonDataKinds.Phone.NUMBER, "radio_phone");
        } else if(map.containsKey("pager") && type ==Phone.TYPE_PAGER) {
            bDelete = Utils.convertEasToBuildInContactType(
                    mValues, map, componentCursor,
                    CommonDataKinds.Phone.NUMBER, "pager");
        } else if(map.containsKey("assistant_phone") && type == Phone.TYPE_ASSISTANT) {
            bDelete = Utils.convertEasToBuildInContactType(
                    mValues, map, componentCursor,
                    CommonDataKinds.Phone.NUMBER, "assistant_phone");
        }

        // Delete takes priority over update. If neither applies (no matching key or no value
        // produced), nothing is queued and the method returns false.
        if (bDelete) {
            addDeleteOp(uri);
        }else if (mValues.size() > 0) {
            addUpdateOp(uri);
        }else {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Update the Email
     *
     * @param map ContentValues containing column list, refer to documents
     * @param componentCursor the common data cursor need to be Update
     */
    public boolean updateEmail(final Uri uri, final ContentValues map,
            final Cursor componentCursor) {
        boolean bRet = true;
        mValues.clear();
        // The type is read through the Phone.TYPE column name. Email rows are then dispatched by
        // type: home to email1, work to email2, other to email3.
        final int phoneTypeColumn = componentCursor
                .getColumnIndexOrThrow(CommonDataKinds.Phone.TYPE);

        boolean bDelete = false;
        final int type = componentCursor.getInt(phoneTypeColumn);
        if (map.containsKey("email1") && type == Email.TYPE_HOME) {
            bDelete = mappingEmail(map, componentCursor, "email1");
        } else if (map.containsKey("email2") && type == Email.TYPE_WORK) {
            bDelete = mappingEmail(map, componentCursor, "email2");
        } else if (map.containsKey("email3") && type == Email.TYPE_OTHER) {
            bDelete = mappingEmail(map, componentCursor, "email3");
        }

        // An emptied server email deletes the row, a non-empty one updates its name and address,
        // and anything else queues nothing and returns false.
        if (bDelete) {
            addDeleteOp(uri);
        } else if (mValues.size() > 0) {
            addUpdateOp(uri);
        } else {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Add a BIRTHDAY
     *
     * @param map ContentValues containing column list, refer to documents
     */
    public boolean addBirthDay(final ContentValues map, boolean isDelete) {
        // The "birthday" value becomes an Event start date of TYPE_BIRTHDAY. Returns false when
        // the map gave no value.
        boolean bRet = true;

        mValues.clear();
        Utils.convertEasToBuildInContactType(mValues, map,
                Event.START_DATE, "birthday");

        if (mValues.size() > 0) {
            mValues.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
            mValues.put(Event.TYPE, Event.TYPE_BIRTHDAY);

            // All event rows of the contact are deleted before the insert, not only birthday-typed
            // ones, since the selection does not include the type.
            if (isDelete && mRawContactId > 0) {
                addDeleteOpWithSelection(Data.CONTENT_URI,
                        Data.RAW_CONTACT_ID + "=?"
                                + " and " + Data.MIMETYPE + "=?",
                        new String[] {
                                String.valueOf(mRawContactId),
                                Event.CONTENT_ITEM_TYPE
                        });
            }

            addInsertOp();
         }else {
            bRet = false;
         }

        return bRet;
    }

    /**
     * Add a PERSONAL
     *
     * @param map ContentValues containing column list, refer to documents
     */
    public boolean addPersonal(final ContentValues map, boolean isDelete) {
        // Stores "anniversary" in raw column data2 of a custom personal mimetype row. Returns
        // false if no value was produced.
        boolean bRet = true;

        mValues.clear();
        Utils.convertEasToBuildInContactType(mValues, map,
                "data2", "anniversary");

        if (mValues.size() > 0) {
            mValues.put(Data.MIMETYPE,
                    "vnd.android.cursor.item/eas_personal");

            // The delete uses the same custom mimetype string as the insert, so only this kind's
            // rows are replaced.
            if (isDelete && mRawContactId > 0) {
                addDeleteOpWithSelection(Data.CONTENT_URI,
                        Data.RAW_CONTACT_ID + "=?"
                                + " and " + Data.MIMETYPE + "=?",
                        new String[] {
                                String.valueOf(mRawContactId),
                                "vnd.android.cursor.item/eas_personal"
                        });
            }

            addInsertOp();
        } else {
            bRet = false;
        }

        return bRet;
    }

    /**
     * Add a BUSINESS
     *
     * @param map ContentValues containing column list, refer to documents
     */
    public boolean addBusiness(ContentValues map, boolean isDelete) {
        // Maps customer_id, government_id and account_name to raw columns data6, data7 and data8
        // of one custom business row. Returns false when none produced a value.
        boolean bRet = true;
        mValues.clear();
        Utils.convertEasToBuildInContactType(mValues, map,
                        "data6", "customer_id");
        Utils.convertEasToBuildInContactType(mValues, map,
               "data7", "government_id");
        Utils.convertEasToBuildInContactType(mValues, map,
                "data8", "account_name");

        if(mValues.size() > 0) {
            mValues.put(Data.MIMETYPE,
                    "vnd.android.cursor.item/eas_business");

            // Old business rows of this contact are removed first, so exactly one such row remains
            // after the batch.
            if (isDelete && mRawContactId > 0) {
                addDeleteOpWithSelection(Data.CONTENT_URI,
                        Data.RAW_CONTACT_ID + "=?"
                                + " and " + Data.MIMETYPE
                                + "=?",
                        new String[] {
                                String.valueOf(mRawContactId),
                                "vnd.android.cursor.item/eas_business"
                        });
            }

            addInsertOp();
        } else {
            bRet = false;
        }
        return bRet;
    }

    /**
     * Update the WEBSITE
     *
     * @param map ContentValues containing column list, refer to documents
     * @param updateWebSiteiteCursor the common data cursor need to be Update
     */
    public int updateWebSite(final Uri uri, final ContentValues map,
            final Cursor updateWebSiteiteCursor) {
        // Queues an update of the given row only if "web_page" produced a value.
        // FLAG_UPDATE_WEBSITE is returned in either case.
        mValues.clear();
        Utils.convertEasToBuildInContactType(mValues, map, updateWebSiteiteCursor,
                CommonDataKinds.Website.URL, "web_page");

        if (mValues.size() > 0) {
            addUpdateOp(uri);

        }

        return FLAG_UPDATE_WEBSITE;
    }

    /**
     *  Update NOTE
     *
     *  @param map ContentValues containing column list, refer to documents
     *  @param componentCursor the common data cursor need to be Update
     */
    public int updateNote(final Uri uri, final ContentValues map,
            final Cursor componentCursor) {
        // Not all sync adapters handle new lines in notes, so clean them up.
        int iRet = FLAG_UPDATE_NOTE;
        mValues.clear();
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                CommonDataKinds.Note.NOTE, "body");
        // The note is re-read raw from the map, so the cleaned string below overwrites whatever
        // the Utils helper stored for NOTE.
        String note = map.getAsString("body");

        if (null==note) {
            iRet = 0; //return 0, so this will not get update
        } else {
            // A CRLF-only note becomes "\n" and is skipped without an update, yet the method still
            // returns FLAG_UPDATE_NOTE because the body was not null.
            note = note.replace("\r\n", "\n");
            if (!note.equals("\n")) {
                mValues.put(CommonDataKinds.Note.NOTE, note);

                if (mValues.size() > 0) {
                    // update the database.
                    addUpdateOp(uri);
                }
            }
        }

        return iRet;
    }

    /**
     * Update ORGANIZATION
     *
     * @param map ContentValues containing column list, refer to documents
     * @param componentCursor the common data cursor need to be Update
     */
    public int updateOrganization(final Uri uri, final ContentValues map,
            final Cursor componentCursor) {

        // All four organization columns are rebuilt from the map for this row. The organization
        // flag is returned whether or not an update was queued.
        mValues.clear();
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                Organization.COMPANY, "company");
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                Organization.TITLE, "job_title");
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                Organization.PHONETIC_NAME, "yomi_company");
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                Organization.OFFICE_LOCATION, "office_location");

        if (mValues.size() > 0) {
            addUpdateOp(uri);
        }

        return FLAG_UPDATE_ORGANIZATION;
    }

    /**
     * Update a home, work or other address
     *
     * @param map ContentValues containing column list, refer to documents
     * @param componentCursor the common data cursor need to be Update
     */
    public int updateStructuredPostal(final Uri uri, final ContentValues map,
            final Cursor componentCursor) {
        mValues.clear();
        // The cursor's postal type selects which server key group (home, work or other) rewrites
        // this row.
        final int typeColumn = componentCursor
                .getColumnIndexOrThrow(CommonDataKinds.StructuredPostal.TYPE);

        int iRet;
        if (typeColumn == -1) {
            iRet = 0; //If there is no type column, return 0, no update this
        } else {
            final int type = componentCursor.getInt(typeColumn);
            if (type == CommonDataKinds.StructuredPostal.TYPE_HOME) {
                Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                        CommonDataKinds.StructuredPostal.CITY, "home_city");
                Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                        CommonDataKinds.StructuredPostal.STREET, "home_street");
                Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                        CommonDataKinds.StructuredPostal.COUNTRY, "home_country");
                Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                        CommonDataKinds.StructuredPostal.POSTCODE, "home_postal_code");
                Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                        CommonDataKinds.StructuredPostal.REGION, "home_state");

                iRet = FLAG_UPDATE_STRUCTURED_POSTAL_HOME;
            } else if (type == CommonDataKinds.StructuredPostal.TYPE_WORK) {
                Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                        CommonDataKinds.StructuredPostal.CITY, "work_city");
                Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                        CommonDataKinds.StructuredPostal.STREET, "work_street");
                Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                        CommonDataKinds.StructuredPostal.COUNTRY, "work_country");
                Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                        CommonDataKinds.StructuredPostal.POSTCODE, "work_postal_code");
                Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                        CommonDataKinds.StructuredPostal.REGION, "work_state");

                iRet = FLAG_UPDATE_STRUCTURED_POSTAL_WORK;
            } else {
                Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                        CommonDataKinds.StructuredPostal.CITY, "other_city");
                Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                        CommonDataKinds.StructuredPostal.STREET, "other_street");
                Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                        CommonDataKinds.StructuredPostal.COUNTRY, "other_country");
                Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                        CommonDataKinds.StructuredPostal.POSTCODE, "other_postal_code");
                Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                        CommonDataKinds.StructuredPostal.REGION, "other_state");

                iRet = FLAG_UPDATE_STRUCTURED_POSTAL_OTHER;
            }

            // The flag for the matched type is returned even when no column changed and no update
            // was queued.
            if (mValues.size() > 0) {
                addUpdateOp(uri);
            }

        }

        return iRet;
    }

    /**
     * Update NICK NAME
     *
     * @param map ContentValues containing column list, refer to documents
     * @param componentCursor the common data cursor need to be Update
     */
    public int updateNickname(final Uri uri, final ContentValues map,
            final Cursor componentCursor) {
        // Rewrites the nickname row from "nick_name" when a value is produced.
        // FLAG_UPDATE_NICKNAME is returned unconditionally.
        mValues.clear();
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                CommonDataKinds.Nickname.NAME, "nick_name");

        if (mValues.size() > 0) {
            addUpdateOp(uri);
        }

        return FLAG_UPDATE_NICKNAME;
    }

    /**
     * Update BIRTHDAY
     *
     *
     * @param map ContentValues containing column list, refer to documents
     * @param componentCursor the common data cursor need to be Update
     */
    public int updateEvent(final Uri uri, final ContentValues map,
            final Cursor componentCursor) {
        // Only the start date is rewritten; the event's type on the existing row is left as it is.
        // Always returns FLAG_UPDATE_EVENT.
        mValues.clear();
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                Event.START_DATE, "birthday");

        if (mValues.size() > 0) {
            addUpdateOp(uri);
        }

        return FLAG_UPDATE_EVENT;
    }

    /**
     * Update PERSONAL
     *
     *
     * @param map ContentValues containing column list, refer to documents
     * @param componentCursor the common data cursor need to be Update
     */
    public int updateEasPersonal(final Uri uri, final ContentValues map,
            final Cursor componentCursor) {
        // Writes "anniversary" into raw column data2 of the row at uri. Always returns
        // FLAG_UPDATE_EAS_PERSONAL.
        mValues.clear();
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                "data2", "anniversary");

        if (mValues.size() > 0) {
            addUpdateOp(uri);
        }

        return FLAG_UPDATE_EAS_PERSONAL;
    }

    /**
     * Update BUSINESS
     *
     * @param map ContentValues containing column list, refer to documents
     * @param componentCursor the common data cursor need to be Update
     */
    public int updateEasBusiness(final Uri uri, final ContentValues map,
            final Cursor componentCursor) {
        // Rewrites data6 to data8 of the business row from the three server keys. Always returns
        // FLAG_UPDATE_EAS_BUSINESS.
        mValues.clear();

        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                "data6", "customer_id");
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
               "data7", "government_id");
        Utils.convertEasToBuildInContactType(mValues, map, componentCursor,
                "data8", "account_name");

        if (mValues.size() > 0) {
            addUpdateOp(uri);
        }

        return FLAG_UPDATE_EAS_BUSINESS;
    }
    /**
    * Add GROUPS
    *
    * @param map ContentValues containing the folder id
    */
    public boolean addGroups(final ContentValues map,
            boolean isDelete) {
        boolean bRet = true;
        mValues.clear();

        // The server folder id becomes the group source id, which links the contact to the group
        // with that source id. A missing folder_id leaves mValues empty, so false is returned and
        // nothing is queued.
        final String groupId = map.getAsString("folder_id");
        if (groupId != null) {
            mValues.put(GroupMembership.GROUP_SOURCE_ID, groupId);
        }

        if (mValues.size() > 0) {
            mValues.put(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);
            // Existing group memberships of the contact are deleted first, so the contact ends up
            // in only this folder's group.
            if (isDelete && mRawContactId > 0) {
                addDeleteOpWithSelection(Data.CONTENT_URI,
                        Data.RAW_CONTACT_ID + "=?"
                                + " and " + Data.MIMETYPE + "=?",
                        new String[] {
                                String.valueOf(mRawContactId),
                                GroupMembership.CONTENT_ITEM_TYPE
                        });
            }
            addInsertOp();
        }else {
            bRet = false;
        }

        return bRet;
    }
}
