/*
 * Shows a vCard file as a read-only contact screen and lets the user copy it into the app's
 * contacts. onCreate reads the file path from the launching intent, decodes the file to a
 * temporary copy when encrypted storage is on, parses it into one VCardEntry, and deletes the
 * copy. Each onResume clears seven section lists and refills them from that entry through the
 * build methods. The nested adapter flattens the sections into list rows, and a row click starts
 * the intent stored on its entry. The copy menu item turns the same entry into ContentValues
 * through four save methods and adds them to the folder saved in preferences.
 */
package com.rentebex.sonyericsson.mail.ui.contacts;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.provision.DataEncryption;
import com.rentebex.sonyericsson.mail.pim.vcard.VCardEntry;
import com.rentebex.sonyericsson.mail.pim.vcard.VCardManager;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.ui.common.LockListActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Holds the parsed card in mVcard, which both display and copying read. The seven entry lists are
 * owned here and shared by reference with the adapter.
 */
public class VCardViewActivity extends LockListActivity {

    private static final String TAG = "ViewContact";

    /**
     * The same flag goes to getView, onListItemClick and setSections, so a row position maps to
     * the same entry when it is drawn and when it is clicked.
     */
    private static final boolean SHOW_SEPARATORS = false;

    private ViewAdapter mAdapter;

    private int mNumPhoneNumbers = 0;

    /**
     * Each list holds the rows for one section. dataChanged clears and refills them, and the
     * adapter reads them through mSections.
     */
    ArrayList<ViewEntry> mPhoneEntries = new ArrayList<ViewEntry>();

    ArrayList<ViewEntry> mSmsEntries = new ArrayList<ViewEntry>();

    ArrayList<ViewEntry> mEmailEntries = new ArrayList<ViewEntry>();

    ArrayList<ViewEntry> mPostalEntries = new ArrayList<ViewEntry>();

    ArrayList<ViewEntry> mImEntries = new ArrayList<ViewEntry>();

    ArrayList<ViewEntry> mOrganizationEntries = new ArrayList<ViewEntry>();

    ArrayList<ViewEntry> mOtherEntries = new ArrayList<ViewEntry>();

    /**
     * The order of the adds in onCreate fixes the display order: phone, SMS, email, IM, postal,
     * organization, other.
     */
    ArrayList<ArrayList<ViewEntry>> mSections = new ArrayList<ArrayList<ViewEntry>>();

    private SharedPreferences mPrefs;

    /**
     * Derived in dataChanged from the file_as_key preference and used to build a display name when
     * the card has no file-as value of its own.
     */
    private int mFileAsIndex;
    
    /**
     * Each of these four flags is set by one save method during AddToContacts, and nothing is
     * inserted when all four are true. Every save method rewrites its flag on each call, so values
     * from an earlier copy do not carry over.
     */
    private boolean mIsProfileDataEmpty = true;
    
    private boolean mIsContactDataEmpty = true;

    private boolean mIsAddressDataEmpty = true;

	private boolean mIsDetailDataEmpty = true;

    /**
     * Row model for the list. intent is started on click, and auxIntent carries the SMS intent on
     * phone rows. An actionIcon of -1 hides the icon in bindView, and a maxLabelLines of 1 makes
     * the label a single line ending in an ellipsis.
     */
    static final class ViewEntry extends ContactsEntryAdapter.Entry {
        public Intent intent;
        public int primaryIcon = -1;
        public Intent auxIntent = null;
        public int actionIcon = -1;
        public int maxLabelLines = 1;
    }

    private TextView mNameView;

    private TextView mCompanyView;

    private TextView mTitleView;

    private ImageView mPhotoView;

    private int mNoPhotoResource;

	/**
	 * Parsed card. It stays null if parsing failed, and then dataChanged and AddToContacts do
	 * nothing.
	 */
	private VCardEntry mVcard;

	private String mFileName;

    /**
     * Intent extra key whose value is the path of the vCard file to show.
     */
    public static final String FILE_NAME = "file_name";

	/**
	 * Equal to Menu.FIRST and matched in onOptionsItemSelected.
	 */
	public static final int MENU_ITEM_ADD_CONTACT = Menu.FIRST;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.view_contact);
        getListView().setOnCreateContextMenuListener(this);

        mNameView = (TextView) findViewById(R.id.name);
        mCompanyView = (TextView) findViewById(R.id.company);
        mTitleView = (TextView) findViewById(R.id.job_title);
        mPhotoView = (ImageView) findViewById(R.id.photo);
        mNoPhotoResource = R.drawable.contact_default_img;

        Intent intent =   getIntent();
        if (intent != null) {
            mFileName = intent.getStringExtra(FILE_NAME);
        }

        File file = new File(mFileName);
        if (file == null) {
            Toast.makeText(this, getString(R.string.could_not_open_file) + " : " + mFileName,
                    Toast.LENGTH_SHORT).show();
            finish();
        }
        File vcardFile = file;
        // With encrypted storage active, the parser is given a decoded temporary copy instead of
        // the stored file. getDecryptedFile returns the original file itself if decoding fails.
        if (DataEncryption.useEnCryptionStorage() && DataEncryption.checkVerifyAPI()) {
            vcardFile = getDecryptedFile(file);
        }
        VCardManager vCardManager = new VCardManager(vcardFile);
        try {
            // On failure mVcard stays null. finish() does not return from this method, so the
            // preferences and sections below are still set up.
            mVcard = vCardManager.parseVCARD();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.fail_contact_vcard, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
            finish();
        } finally {
            // This is a reference comparison: only a temporary copy made by getDecryptedFile is
            // deleted, never the original file. Because it runs in finally, the copy is removed
            // whether or not parsing succeeded.
            if (vcardFile != file) {
                vcardFile.delete();
            }
        }
        // Assigned here, before onResume runs, because dataChanged reads it.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The display order of the sections is fixed here, not by the order of the build calls in
        // dataChanged.
        mSections.add(mPhoneEntries);
        mSections.add(mSmsEntries);
        mSections.add(mEmailEntries);
        mSections.add(mImEntries);
        mSections.add(mPostalEntries);
        mSections.add(mOrganizationEntries);
        mSections.add(mOtherEntries);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds every row each time the activity comes to the front, so a changed file-as
        // preference shows on return.
        dataChanged();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Decodes vcard into a new file in the cache directory and returns that file. On any exception
     * it removes the partial copy and returns vcard itself, so callers tell the two outcomes apart
     * by comparing references. The caller must delete a returned temporary file.
     */
    private File getDecryptedFile(File vcard) {
        FileInputStream in = null;
        FileOutputStream out = null;
        File tempVCard = vcard;
        try {
            in = new FileInputStream(vcard);
            // The suffix is everything from the last dot of mFileName, so "contact.vcf" gives
            // ".vcf". A name without a dot makes substring(-1) throw, and the catch then returns
            // the original file.
            tempVCard = File.createTempFile("temp", mFileName.substring(mFileName.lastIndexOf(".")),
                    this.getCacheDir());
            out = new FileOutputStream(tempVCard);
            DataEncryption.decodeFileData(in, out);
        } catch (Exception e) {
            // tempVCard differs from vcard only once createTempFile has succeeded, so this deletes
            // a partly written copy.
            if (tempVCard != vcard) {
                tempVCard.delete();
            }
            tempVCard = vcard;
        } finally {
            // Both streams are closed on the success and failure paths. Close failures are
            // swallowed and do not change which file is returned.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }
            } catch (IOException e) {
            }
        }
        return tempVCard;
    }

    /**
     * Refreshes the header views and all sections from mVcard, and does nothing while mVcard is
     * null.
     */
    private void dataChanged() {
        if (mVcard != null) {
            // The preference stores a position in R.array.file_as as a string and defaults to "0".
            // For example, "2" picks the third string, which getIndexByFileAsFormat turns into the
            // index used for getFileAs.
            mFileAsIndex = ContactsUtils.getIndexByFileAsFormat(this,
                    getResources().getStringArray(R.array.file_as)[Integer.valueOf(
                            mPrefs.getString("file_as_key",
                                    String.valueOf(0)))]);
            String fileAs;
            // For display, the card's own file-as value wins. Only when it is empty is a name
            // built from the name parts and company. saveProfileData uses the opposite precedence.
            if (!TextUtils.isEmpty(mVcard.mFileAs)) {
                fileAs = mVcard.mFileAs;
            } else {
                fileAs = ContactsUtils.getFileAs(mFileAsIndex, mVcard.mFirstName,
                    mVcard.mMiddleName, mVcard.mLastName, mVcard.mCompanyName);
            }
            if (!TextUtils.isEmpty(fileAs)) {
                mNameView.setText(fileAs);
            } else {
                mNameView.setText(getText(android.R.string.unknownName));
            }

            byte[] photo = mVcard.mPhoto;
            Bitmap photoBm = null;
            if (photo != null) {
                // decodeStream returns null for bytes it cannot decode as an image, and that case
                // falls through to the default picture below.
                photoBm = BitmapFactory.decodeStream(new ByteArrayInputStream(photo));
            }

            if (photoBm != null) {
                mPhotoView.setImageBitmap(photoBm);
            } else {
                mPhotoView.setImageResource(mNoPhotoResource);
            }

            mCompanyView.setText(mVcard.mCompanyName);
            mTitleView.setText(mVcard.mJobTitle);
            // Clearing before the build calls keeps repeated onResume calls from duplicating rows.
            int numSections = mSections.size();
            for (int i = 0; i < numSections; i++) {
                mSections.get(i).clear();
            }
            // Each builder appends only to its own lists, so the order of these calls does not
            // change the display order.
            buildPhoneEntries(mVcard);
            buildEmailEntries(mVcard);
            buildIMEntries(mVcard);
            buildPostalEntries(mVcard);
            buildOrganization(mVcard);
            buildOther(mVcard);

            // The adapter is created once and keeps mSections. Later refreshes pass the same lists
            // back through setSections.
            if (mAdapter == null) {
                mAdapter = new ViewAdapter(this, mSections);
                setListAdapter(mAdapter);
            } else {
                mAdapter.setSections(mSections, SHOW_SEPARATORS);
            }
        }
      }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_ADD_CONTACT, 0, R.string.menu_copy_to_rentebex_contacts).setIcon(
                R.drawable.ic_menu_add);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The boolean from AddToContacts is ignored, and the selection still falls through to
            // super.
            case MENU_ITEM_ADD_CONTACT:
                AddToContacts();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Maps the flat list position back to an entry across all sections, using the same
        // separator flag as rendering. Rows built without an intent (postal, IM, organization,
        // note, nickname, spouse) reach signalError.
        ViewEntry entry = ViewAdapter.getEntry(mSections, position, SHOW_SEPARATORS);
        if (entry != null) {
            Intent intent = entry.intent;
            if (intent != null) {
                try {
                    // The device may have no app for the tel:, sms:, mailto: or web URI, so
                    // ActivityNotFoundException is caught and logged instead of crashing.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.e(TAG, "No activity found for intent: " + intent);
                    signalError();
                }
            } else {
                signalError();
            }
        } else {
            signalError();
        }
    }

    private void signalError() {
    }

    /**
     * Walks twelve fixed phone slots of the card in a fixed order, mobile first and assistant
     * last. Every case sets both data and type, so nothing carries over from the previous slot.
     * Each non-empty number yields two rows that share one tel: URI: a call row in mPhoneEntries
     * and a text row in mSmsEntries.
     */
    private final void buildPhoneEntries(VCardEntry vCard) {
        String data = null;
        String type = null;
        for (int i = 0; i < 12; i++) {
            switch (i) {
                case 0:
                    data = vCard.mMobilePhone;
                    type = getResources().getString(R.string.mobile);
                    break;
                case 1:
                    data = vCard.mHome1Phone;
                    type = getResources().getString(R.string.home1);
                    break;
                case 2:
                    data = vCard.mHome2Phone;
                    type = getResources().getString(R.string.home2);
                    break;
                case 3:
                    data = vCard.mWork1Phone;
                    type = getResources().getString(R.string.work1);
                    break;
                case 4:
                    data = vCard.mWork2Phone;
                    type = getResources().getString(R.string.work2);
                    break;
                case 5:
                    data = vCard.mHomeFax;
                    type = getResources().getString(R.string.home_fax);
                    break;
                case 6:
                    data = vCard.mWorkFax;
                    type = getResources().getString(R.string.work_fax);
                    break;
                case 7:
                    data = vCard.mCarPhone;
                    type = getResources().getString(R.string.car_phone);
                    break;
                case 8:
                    data = vCard.mRadioPhone;
                    type = getResources().getString(R.string.radio_phone);
                    break;
                case 9:
                    data = vCard.mCompanyPhone;
                    type = getResources().getString(R.string.company_phone);
                    break;
                case 10:
                    data = vCard.mPager;
                    type = getResources().getString(R.string.pager);
                    break;
                case 11:
                    data = vCard.mAssistantPhone;
                    type = getResources().getString(R.string.assistant);
                    break;
                default:
                    // do nothing
            }
            // TextUtils.isEmpty treats null and "" alike, so a missing slot adds no rows.
            if (!TextUtils.isEmpty(data)) {
                // The raw number goes into the URIs; only the displayed text is formatted.
                Uri phoneUri = Uri.fromParts("tel", data, null);
                mNumPhoneNumbers++;
                final ViewEntry entry = new ViewEntry();
                // The slot name is lower-cased and passed as the format argument. For example,
                // type "Mobile" is inserted into the actionCall string as "mobile".
                entry.label = buildActionString(R.string.actionCall, type, true);
                entry.data = PhoneNumberUtils.formatNumber(data);
                entry.uri = phoneUri;
                // Emergency numbers get ACTION_DIAL, which only opens the dialer with the number,
                // rather than ACTION_CALL, which places the call at once.
                if (PhoneNumberUtils.isEmergencyNumber(data)) {
                    entry.intent = new Intent(Intent.ACTION_DIAL, entry.uri);
                } else {
                    entry.intent = new Intent(Intent.ACTION_CALL, entry.uri);
                }
                // The SMS intent is stored on the call row and then reused as the text row's click
                // intent.
                entry.auxIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "sms", data, null));
                entry.kind = 5;
                entry.actionIcon = R.drawable.sym_action_call;
                mPhoneEntries.add(entry);

                final ViewEntry smsEntry = new ViewEntry();
                smsEntry.label = buildActionString(R.string.actionText, type, true);
                smsEntry.data = PhoneNumberUtils.formatNumber(data);
                smsEntry.uri = phoneUri;
                // This is the same Intent object as entry.auxIntent, shared between the two rows.
                smsEntry.intent = entry.auxIntent;
                smsEntry.kind = -2;
                smsEntry.actionIcon = R.drawable.sym_action_sms;
                mSmsEntries.add(smsEntry);

            }
        }
    }

    /**
     * Reads up to three email slots, all labelled with one generic email string. Each non-empty
     * one becomes a mailto: SENDTO row with kind 1.
     */
    private final void buildEmailEntries(VCardEntry vCard) {
        String data = null;
        String typeStr = getResources().getString(R.string.email);
        int type = 1;
        for (int i = 0; i < 3; i++) {
            switch (i) {
                case 0:
                    data = vCard.mEmail1;
                    break;
                case 1:
                    data = vCard.mEmail2;
                    break;
                case 2:
                    data = vCard.mEmail3;
                    break;
                default:
                    // do nothing
            }
            if (!TextUtils.isEmpty(data)) {
                final ViewEntry entry = new ViewEntry();
                entry.label = typeStr;
                entry.data = data;
                final Uri mailUri = Uri.fromParts("mailto", data, null);
                entry.intent = new Intent(Intent.ACTION_SENDTO, mailUri);
                entry.kind = type;
                entry.actionIcon = R.drawable.sym_action_email;
                mEmailEntries.add(entry);
            }
        }
    }

    /**
     * Builds the work, home and other addresses in that order. An address is shown when any of its
     * five parts is non-empty, and its label joins two resource strings with a space. These rows
     * carry no intent, so tapping one reaches signalError.
     */
    private final void buildPostalEntries(VCardEntry vCard) {
        String formatedAddress;
        String street = null, city = null, state = null;
        String postal = null, country = null;
        String type = null;

        Resources r = getResources();

        int count = 3;
        for (int i = 0; i < count; i++) {
            switch (i) {
                case 0:
                    street = vCard.mWorkStreet;
                    city = vCard.mWorkCity;
                    state = vCard.mWorkState;
                    postal = vCard.mWorkPostal;
                    country = vCard.mWorkCountry;
                    type = r.getString(R.string.work) + " " + r.getString(R.string.address);
                    break;
                case 1:
                    street = vCard.mHomeStreet;
                    city = vCard.mHomeCity;
                    state = vCard.mHomeState;
                    postal = vCard.mHomePostal;
                    country = vCard.mHomeCountry;
                    type = r.getString(R.string.home) + " " + r.getString(R.string.address);
                    break;
                case 2:
                    street = vCard.mOtherStreet;
                    city = vCard.mOtherCity;
                    state = vCard.mOtherState;
                    postal = vCard.mOtherPostal;
                    country = vCard.mOtherCountry;
                    type = r.getString(R.string.other) + " " + r.getString(R.string.address);
                    break;
            }
            if (!TextUtils.isEmpty(street) || !TextUtils.isEmpty(city) ||
                    !TextUtils.isEmpty(state) ||
                    !TextUtils.isEmpty(postal) || !TextUtils.isEmpty(country)) {
                final ViewEntry entry = new ViewEntry();
                entry.label = type;
                formatedAddress = makePostalData(street, city, state, postal,
                        country);
                entry.data = formatedAddress;
                // Lets bindView wrap the address text over up to four lines.
                entry.maxLines = 4;
                entry.actionIcon = R.drawable.sym_action_map;
                mPostalEntries.add(entry);
            }
        }
    }

    /**
     * Joins the non-empty parts with ", ", except that a zip after a state is joined with a space.
     * For example, "1 Main St", "Springfield", "IL", "62701", "US" gives "1 Main St, Springfield,
     * IL 62701, US", and without the state it gives "1 Main St, Springfield, 62701, US". All parts
     * empty gives "".
     */
    private String makePostalData(String street, String city, String state, String zip,
            String country) {
        StringBuilder postalAddr = new StringBuilder();
        if (!TextUtils.isEmpty(street)) {
            postalAddr.append(street);
        }
        if (!TextUtils.isEmpty(city)) {
            // A separator is added only when text already precedes it, so the result never starts
            // with a comma.
            if (!TextUtils.isEmpty(postalAddr)) {
                postalAddr.append(", ");
            }
            postalAddr.append(city);
        }
        if (!TextUtils.isEmpty(state)) {
            if (!TextUtils.isEmpty(postalAddr)) {
                postalAddr.append(", ");
            }
            postalAddr.append(state);
        }
        if (!TextUtils.isEmpty(zip)) {
            if (!TextUtils.isEmpty(postalAddr)) {
                // A zip that follows a state takes a space; after any other part it takes a comma.
                if (TextUtils.isEmpty(state)) {
                    postalAddr.append(", ");
                } else {
                    postalAddr.append(" ");
                }
            }
            postalAddr.append(zip);
        }
        if (!TextUtils.isEmpty(country)) {
            if (!TextUtils.isEmpty(postalAddr)) {
                postalAddr.append(", ");
            }
            postalAddr.append(country);
        }
        return postalAddr.toString();
    }

    /**
     * The department row uses the department text as both label and value, while the assistant and
     * manager rows use fixed labels. None of these rows has an intent.
     */
    private final void buildOrganization(VCardEntry vCard) {

        final String department = vCard.mDepartment;
        if (!TextUtils.isEmpty(department)) {
            final ViewEntry entry = new ViewEntry();
            entry.label = department;
            entry.data = department;
            entry.actionIcon = R.drawable.sym_action_organization;
            mOrganizationEntries.add(entry);
        }

        final String assistant = vCard.mAssistant;
        if (!TextUtils.isEmpty(assistant)) {
            final ViewEntry entry = new ViewEntry();
            entry.label = getResources().getString(
                    R.string.assistant);
            entry.data = assistant;
            entry.actionIcon = R.drawable.sym_action_organization;
            mOrganizationEntries.add(entry);
        }

        final String manager = vCard.mManager;
        if (!TextUtils.isEmpty(manager)) {
            final ViewEntry entry = new ViewEntry();
            entry.label = getResources().getString(
                    R.string.manager);
            entry.data = manager;
            entry.actionIcon = R.drawable.sym_action_organization;
            mOrganizationEntries.add(entry);
        }
    }

    /**
     * The note, nickname, spouse and web page rows share id 0 and kind -1 and allow unlimited
     * lines (maxLines -1). Only the web page row is clickable.
     */
    private final void buildOther(VCardEntry vCard) {
        final String note = vCard.mNote;
        long noteId = 0;
        int noteKind = -1;
        if (!TextUtils.isEmpty(note)) {
            // Removing carriage returns turns CRLF line breaks from the card into single line
            // breaks on screen.
            String value = note.replace("\r", "");
            final ViewEntry entry = new ViewEntry();
            entry.label = getString(R.string.notes_label);
            entry.data = value;
            entry.id = noteId;
            entry.kind = noteKind;
            entry.uri = null;
            entry.intent = null;
            entry.maxLines = -1;
            entry.actionIcon = R.drawable.sym_note;
            mOtherEntries.add(entry);
        }

        final String nick = vCard.mNickName;
        if (!TextUtils.isEmpty(nick)) {
            final ViewEntry entry = new ViewEntry();
            entry.label = getString(R.string.nick_name);
            entry.data = nick;
            entry.id = noteId;
            entry.kind = noteKind;
            entry.uri = null;
            entry.intent = null;
            entry.maxLines = -1;
            entry.actionIcon = R.drawable.sym_action_nick;
            mOtherEntries.add(entry);
        }

        final String spouse = vCard.mSpouse;
        if (!TextUtils.isEmpty(spouse)) {
            final ViewEntry entry = new ViewEntry();
            entry.label = getString(R.string.spouse);
            entry.data = spouse;
            entry.id = noteId;
            entry.kind = noteKind;
            entry.uri = null;
            entry.intent = null;
            entry.maxLines = -1;
            entry.actionIcon = R.drawable.sym_action_spouse;
            mOtherEntries.add(entry);
        }

        final String webpage = vCard.mWebPage;
        if (!TextUtils.isEmpty(webpage)) {
            final ViewEntry entry = new ViewEntry();
            entry.label = getString(R.string.web_page);
            entry.data = webpage;
            entry.id = noteId;
            entry.kind = noteKind;
            entry.uri = null;
            // The web page text is parsed as is into the VIEW intent's URI, without adding a
            // scheme.
            entry.intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webpage));
            entry.maxLines = -1;
            entry.actionIcon = R.drawable.sym_action_web;
            mOtherEntries.add(entry);
        }
    }

    /**
     * Reads up to three IM addresses under one generic label. Each row wraps to two lines and
     * shows the SMS icon but has no intent.
     */
    private final void buildIMEntries(VCardEntry vCard) {
        String label = getResources().getString(R.string.im_address);
        String data = null;
        for (int i = 0; i < 3; i++) {
            switch (i) {
                case 0:
                    data = vCard.mImAddress1;
                    break;
                case 1:
                    data = vCard.mImAddress2;
                    break;
                case 2:
                    data = vCard.mImAddress3;
                    break;
                default:
                    // do nothing
            }
            if (!TextUtils.isEmpty(data)) {
                final ViewEntry entry = new ViewEntry();
                entry.label = label;
                entry.data = data;
                entry.maxLines = 2;
                entry.actionIcon = R.drawable.sym_action_sms;
                mImEntries.add(entry);
            }
        }
    }
    
    /**
     * Copies the card into the contacts folder whose id is stored under
     * preference_contacts_current_folder, or -1 if that is unset. The four save methods must run
     * before the emptiness check because each sets the flag it tests. A card that holds only a
     * photo counts as empty and is not added. Returns true only after addToFolder has been called.
     */
    private boolean AddToContacts() {
        boolean result = false;
        if (mVcard != null) {
            final ContentValues values = new ContentValues();
            final long currentFolderId = mPrefs.getLong("preference_contacts_current_folder", -1L);
            final byte[] photo = mVcard.mPhoto;
              if (photo != null) {
                 // The photo bytes go in unchanged under "picture" and are not counted by any
                 // emptiness flag.
                 values.put("picture",photo);
              }
            saveProfileData(values);
            saveContactData(values);
            saveAddressData(values);
            saveDetailData(values);
            if ( mIsProfileDataEmpty && mIsContactDataEmpty && mIsAddressDataEmpty && mIsDetailDataEmpty) {
                return result;
            }
            EasContacts.Contacts.addToFolder(getContentResolver(), values, currentFolderId);
			Toast.makeText(this, R.string.contact_created_toast, Toast.LENGTH_LONG)
					.show();
            result = true;
        }
        return result;
    }

    /**
     * Puts the name, company and organization fields, then sets mIsProfileDataEmpty only when all
     * eleven of them are empty. file_as takes no part in that test.
     */
    private void saveProfileData(ContentValues values) {

        String firstName = mVcard.mFirstName;
        String middleName = mVcard.mMiddleName;
        String lastName = mVcard.mLastName;
        String company = mVcard.mCompanyName;
        String jobTitle = mVcard.mJobTitle;
        String dept = mVcard.mDepartment;
        String locatioin = mVcard.mOfficeLocation;
        String manager = mVcard.mManager;
        String assistant = mVcard.mAssistant;
        String nickName  = mVcard.mNickName;
        String spouse = mVcard.mSpouse;

        // Repeats the preference lookup from dataChanged instead of reusing mFileAsIndex.
        int fileAsIndex = ContactsUtils.getIndexByFileAsFormat(this,
                getResources().getStringArray(R.array.file_as)[Integer.valueOf(mPrefs.getString
                        ("file_as_key",
                                String.valueOf(0)))]);
        String fileAs = ContactsUtils.getFileAs(fileAsIndex, firstName,
                middleName, lastName, company);
        // Here the name built from the preferred format wins, and the card's own file-as value is
        // only a fallback, which is the reverse of dataChanged. An empty string is stored when
        // both are empty.
        if (!TextUtils.isEmpty(fileAs)) {
            values.put("file_as", fileAs);
        } else if (!TextUtils.isEmpty(mVcard.mFileAs)){
            values.put("file_as", mVcard.mFileAs);
        } else {
        	values.put("file_as", "");
        }
        // Null card fields are put as null values, which ContentValues accepts.
        values.put("first_name", firstName);
        values.put("middle_name", middleName);
        values.put("last_name", lastName);
        values.put("company", company);
        values.put("job_title", jobTitle);
        values.put("department", dept);
        values.put("office_location", locatioin);
        values.put("manager_name", manager);
        values.put("assistant_name", assistant);
        values.put("nick_name", nickName);
        values.put("spouse", spouse);
       
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(middleName) 
        		&& TextUtils.isEmpty(lastName) && TextUtils.isEmpty(company) 
        		&& TextUtils.isEmpty(jobTitle) && TextUtils.isEmpty(dept) 
        		&& TextUtils.isEmpty(locatioin) && TextUtils.isEmpty(manager) 
        		&& TextUtils.isEmpty(assistant) && TextUtils.isEmpty(nickName)
        		&& TextUtils.isEmpty(spouse)) {
        	mIsProfileDataEmpty = true;
		} else {
			mIsProfileDataEmpty = false;
		}
    }
    
    /**
     * Puts all twelve phone numbers, three emails, three IM addresses and the web page.
     * mIsContactDataEmpty is true only when all nineteen are empty.
     */
    private void saveContactData(ContentValues values) {
        String workPhone = mVcard.mWork1Phone;
        String workPhone2 = mVcard.mWork2Phone;
        String homePhone = mVcard.mHome1Phone;
        String homePhone2 = mVcard.mHome2Phone;
        String mobilePhone = mVcard.mMobilePhone;
        String workFax = mVcard.mWorkFax;
        String homeFax = mVcard.mHomeFax;
        String companyMainPhone = mVcard.mCompanyPhone;
        String pager = mVcard.mPager;
        String assistant = mVcard.mAssistantPhone;
        String carPhone = mVcard.mCarPhone;
        String radioPhone = mVcard.mRadioPhone;

        String email1 = mVcard.mEmail1;
        String email2 = mVcard.mEmail2;
        String email3 = mVcard.mEmail3;
        String imAddress1 = mVcard.mImAddress1;
        String imAddress2 = mVcard.mImAddress2;
        String imAddress3 = mVcard.mImAddress3;
        String webPage = mVcard.mWebPage;

        values.put("work_phone", workPhone);
        values.put("work2_phone", workPhone2);
        values.put("home_phone", homePhone);
        values.put("home2_phone", homePhone2);
        values.put("mobile_phone", mobilePhone);
        values.put("work_fax", workFax);
        values.put("home_fax", homeFax);
        values.put("company_main_phone", companyMainPhone);
        values.put("pager", pager);
        values.put("assistant_phone", assistant);
        values.put("car_phone", carPhone);
        values.put("radio_phone", radioPhone);

        values.put("email1", email1);
        values.put("email2", email2);
        values.put("email3", email3);
        // The first IM address uses the key im_address without a digit, unlike email1.
        values.put("im_address", imAddress1);
        values.put("im_address2", imAddress2);
        values.put("im_address3", imAddress3);

        values.put("web_page", webPage);
        if (TextUtils.isEmpty(workPhone) && TextUtils.isEmpty(workPhone2) && TextUtils.isEmpty(homePhone)
        		&& TextUtils.isEmpty(homePhone2) && TextUtils.isEmpty(mobilePhone) && TextUtils.isEmpty(workFax)
        		&& TextUtils.isEmpty(homeFax) && TextUtils.isEmpty(companyMainPhone) && TextUtils.isEmpty(pager)
        		&& TextUtils.isEmpty(assistant) && TextUtils.isEmpty(carPhone) && TextUtils.isEmpty(radioPhone)
        		&& TextUtils.isEmpty(email1) && TextUtils.isEmpty(email2) && TextUtils.isEmpty(email3)
        		&& TextUtils.isEmpty(imAddress1) && TextUtils.isEmpty(imAddress2) && TextUtils.isEmpty(imAddress3)
        		&& TextUtils.isEmpty(webPage)) {
        	mIsContactDataEmpty = true;
		} else {
			mIsContactDataEmpty = false;
		}
    }
    
    /**
     * Puts fifteen fields, five parts each for the work, home and other addresses. The flag is
     * true only if all fifteen are empty.
     */
    private void saveAddressData(ContentValues values) {
        String workAddr = mVcard.mWorkStreet;
        String workCity = mVcard.mWorkCity;
        String workState = mVcard.mWorkState;
        String workPostal = mVcard.mWorkPostal;
        String workCountry = mVcard.mWorkCountry;
        String homeAddr = mVcard.mHomeStreet;
        String homeCity = mVcard.mHomeCity;
        String homeState = mVcard.mHomeState;
        String homePostal = mVcard.mHomePostal;
        String homeCountry = mVcard.mHomeCountry;
        String otherAddr = mVcard.mOtherStreet;
        String otherCity = mVcard.mOtherCity;
        String otherState = mVcard.mOtherState;
        String otherPostal = mVcard.mOtherPostal;
        String otherCountry = mVcard.mOtherCountry;

        values.put("work_street", workAddr);
        values.put("work_city", workCity);
        values.put("work_state", workState);
        values.put("work_postal_code", workPostal);
        values.put("work_country", workCountry);
        values.put("home_street", homeAddr);
        values.put("home_city", homeCity);
        values.put("home_state", homeState);
        values.put("home_postal_code", homePostal);
        values.put("home_country", homeCountry);
        values.put("other_street", otherAddr);
        values.put("other_city", otherCity);
        values.put("other_state", otherState);
        values.put("other_postal_code", otherPostal);
        values.put("other_country", otherCountry);
        
        if (TextUtils.isEmpty(workAddr) && TextUtils.isEmpty(workCity) && TextUtils.isEmpty(workState)
        		&& TextUtils.isEmpty(workPostal) && TextUtils.isEmpty(workCountry) &&TextUtils.isEmpty(homeAddr)
        		&& TextUtils.isEmpty(homeCity) && TextUtils.isEmpty(homeState) && TextUtils.isEmpty(homePostal)
        		&& TextUtils.isEmpty(homeCountry) && TextUtils.isEmpty(otherAddr) && TextUtils.isEmpty(otherCity)
        		&& TextUtils.isEmpty(otherState) && TextUtils.isEmpty(otherPostal) && TextUtils.isEmpty(otherCountry)) {
        	mIsAddressDataEmpty = true;
		} else {
			mIsAddressDataEmpty = false;
		}
    }
    
    /**
     * The note is stored under "body", and it alone decides mIsDetailDataEmpty.
     */
    private void saveDetailData(ContentValues values) {
        String note = mVcard.mNote;
        values.put("body", note);
        if (TextUtils.isEmpty(note)) {
        	mIsDetailDataEmpty = true;
		} else {
			mIsDetailDataEmpty = false;
		}
    }

    /**
     * Fills the single format argument of the string resource with the type text, turning a null
     * type into "". With lowerCase set, the type is lower-cased under the default locale.
     */
    String buildActionString(int actionResId, CharSequence type, boolean lowerCase) {
        if (type == null) {
            type = "";
        }
        if (lowerCase) {
            return getString(actionResId, type.toString().toLowerCase());
        } else {
            return getString(actionResId, type.toString());
        }
    }

    /**
     * Renders ViewEntry rows from the shared sections. getView does its own inflation and binding
     * instead of going through newView.
     */
    private static final class ViewAdapter extends ContactsEntryAdapter<ViewEntry> {
        /**
         * Stored as the row view's tag, so a recycled view's child views need not be looked up
         * again.
         */
        static class ViewCache {
            ViewEntry entry;
            public TextView label;
            public TextView data;
            public ImageView actionIcon;
        }

        ViewAdapter(Context context, ArrayList<ArrayList<ViewEntry>> sections) {
            super(context, sections, false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewEntry entry = getEntry(mSections, position, SHOW_SEPARATORS);
            // Kind -3 marks a separator row, which gets a freshly inflated list_separator view
            // every time. No builder in this class sets that kind.
            if (entry.kind == -3) {
                TextView resultView;
                resultView = (TextView) mInflater.inflate(R.layout.list_separator, parent, false);
                resultView.setText(entry.data);
                return resultView;
            }

            View resultView;
            ViewCache viewCache = null;
            // A recycled view already carries the ViewCache tag set in the else branch below.
            if (convertView != null) {
                resultView = convertView;
                viewCache = (ViewCache) resultView.getTag();
            } else {
                resultView = mInflater.inflate(R.layout.list_item_text_icons, parent, false);
                viewCache = new ViewCache();
                viewCache.label = (TextView) resultView.findViewById(android.R.id.text1);
                viewCache.data = (TextView) resultView.findViewById(android.R.id.text2);
                viewCache.actionIcon = (ImageView) resultView.findViewById(R.id.icon1);
                resultView.setTag(viewCache);
            }
            viewCache.entry = entry;
            bindView(resultView, entry);
            return resultView;
        }

        @Override
        protected View newView(int position, ViewGroup parent) {
            // getView does all inflation, so the base-class inflation path is not supported.
            throw new UnsupportedOperationException();
        }

        @Override
        protected void bindView(View view, ViewEntry entry) {
            final Resources resources = mContext.getResources();
            // Relies on the tag set in getView; a view created elsewhere would have no ViewCache.
            final ViewCache views = (ViewCache) view.getTag();
            final TextView label = views.label;
            setMaxLines(label, entry.maxLabelLines);
            label.setText(entry.label);
            final TextView data = views.data;
            // The null check allows a row layout that has no second text view.
            if (data != null) {
                data.setText(entry.data);
                setMaxLines(data, entry.maxLines);
            }
            final ImageView action = views.actionIcon;
            // An actionIcon of -1 means no icon. INVISIBLE rather than GONE keeps the space the
            // icon takes, so every row keeps the same layout.
            if (entry.actionIcon != -1) {
                action.setImageDrawable(resources.getDrawable(entry.actionIcon));
                action.setVisibility(View.VISIBLE);
            } else {
                action.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * A value of 1 gives a single line ending in an ellipsis, and -1 gives unlimited wrapped
         * lines. Any other value caps wrapping at that many lines, such as 4 for postal rows and 2
         * for IM rows.
         */
        private void setMaxLines(TextView textView, int maxLines) {
            if (maxLines == 1) {
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
            } else {
                textView.setSingleLine(false);
                if (maxLines == -1) {
                    textView.setEllipsize(null);
                } else {
                    textView.setMaxLines(maxLines);
                    textView.setEllipsize(null);
                }
            }
        }
    }
}
