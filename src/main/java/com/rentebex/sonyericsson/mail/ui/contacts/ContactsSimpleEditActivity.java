/*
 * Edits one contact row from the EasContacts provider, or creates a new one in a chosen folder,
 * through a form with the name parts, one phone number, one email address, a photo, a category and
 * a file-as order. onCreate finds the row id, either from the data1 column of a data URI or from
 * the ItemRowId extra. It then fills the controls through loadContact and snapshots their text so
 * that isNeedSaveContact can detect edits. saveContact works in two modes. It either writes
 * ContentValues to the provider, run by ProgressAsyncTask off the UI thread, or copies the same
 * fields into intent extras for ContactsEditDetailActivity. A type label's position in its string
 * array picks the provider column its phone number or email address is stored in, and a row id of
 * -1 marks a contact that is not yet stored.
 */
package com.rentebex.sonyericsson.mail.ui.contacts;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.EmptyService;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.CategorySettingDialog;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Implements View.OnClickListener itself, so the single onClick below dispatches by view id for
 * the photo, both type buttons, the category button and the more-info button.
 */
public class ContactsSimpleEditActivity extends LockActivity implements View.OnClickListener {
    public static final String TAG = ContactsSimpleEditActivity.class.getSimpleName();
    /**
     * Tags passed to LabelPickedListener. They say which button, and which label array, a chosen
     * dialog item applies to.
     */
    private static final int BTN_TYPE_PHONE = 0;
    private static final int BTN_TYPE_EMAIL = 1;
    /**
     * Menu item ids: SAVE_CONTACT is Menu.FIRST and DISCARD the next id, both matched in
     * onOptionsItemSelected.
     */
    private static final int DISCARD = Menu.FIRST + 1;
    private static final int SAVE_CONTACT = Menu.FIRST;
    /**
     * Request code for the photo picker; onActivityResult only acts on results carrying this code.
     */
    private static final int PHOTO_PICKED_WITH_DATA = 3021;
    /**
     * Positions of the Change and Delete entries in the list built by preSelectCmdforPhoto, so
     * they must follow that array's order.
     */
    private static final int SELECTED_CHANGE_PHOTO = 0;
    private static final int SELECTED_REMOVE_PHOTO = 1;
    private static final int DEFAULT_PHONE_TYPE_INDEX = 0;
    private static final int DEFAULT_EMAIL_TYPE_INDEX = 0;
    private SharedPreferences mPrefs;
    private Button mMoreInfoBtn;
    private ImageView mPhotoImageView;
    private EditText mFirstNameView;
    private EditText mMiddleNameView;
    private EditText mLastNameView;
    private Spinner mContactsFolder;
    private TextView mContactsFolderLabel;
    private Cursor mCursor;
    private Button mPhoneTypeBtn;
    private Button mEmailTypeBtn;
    private Button mCategoryBtn;
    private Spinner mFileAsSpinner;
    private EditText mPhoneNumberEditView;
    private EditText mEmailEditView;
    /**
     * Localized labels loaded in onCreate. A label's index selects the provider column in
     * loadPhoneNumberValue, isOtherFieldEmpty and insertPhoneValue, so the phone array needs at
     * least 12 entries in column order and the email array at least 3.
     */
    private String[] mPhoneTypeArray;
    private String[] mEmailTypeArray;
    /**
     * Row id of the contact being edited, where -1 means a new contact. saveContact sets it after
     * the first insert, so later saves update that row.
     */
    private long mItemRid = -1;
    /**
     * Folder of the contact, from the FolderRowId extra or looked up from the row. It is -1 when
     * unknown, and then the new-contact spinner falls back to the folder chosen by type.
     */
    private long mCurrentFolderRid = -1;
    /**
     * Stored company and name parts read by loadContact. They feed the file-as computations and
     * are not changed by edits in the form.
     */
    private String mCompanyName = null;
    private String mFirstName = null;
    private String mMiddleName = null;
    private String mLastName = null;
    private String mFileAs = null;
    /**
     * Snapshot of each control's text taken during onCreate; isNeedSaveContact compares the
     * current controls against these to detect edits.
     */
    private String mFirstNameString = null;
    private String mMiddleNameString = null;
    private String mLastNameString = null;
    private String mPhoneTypeString = null;
    private String mEmailTypeString = null;
    private String mPhoneNumberEditString = null;
    private String mEmailEditString = null;
    private String mFileAsSpinnerString = null;
    private String mCategoryIndexString = null;
    /**
     * Current photo, or null when there is none. saveContact counts a non-null photo as content,
     * and insertPhotoValue writes an empty array when it is null.
     */
    private Bitmap mPhoto;
    /**
     * Set when a photo is picked or removed, because the bitmap is not part of the text snapshot.
     */
    private boolean mPhotoDataChanged = false;
    /**
     * Category selection as the index string returned by CategorySettingDialog; empty or null
     * means no category.
     */
    private String mCategoryIndex = null;
    /**
     * One-shot flag behind isNeedSaveContact; once it is set, later checks report no pending
     * changes.
     */
    private boolean mIsContactSaved = false;
    /**
     * True while the placeholder image is shown. A tap on the photo then opens the picker directly
     * instead of the change/delete menu.
     */
    private boolean mPhotoDefault = true;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both items use group 0 and order 0, so they appear in the order they are added.
        menu.add(0, SAVE_CONTACT, 0, R.string.menu_save)
        .setIcon(R.drawable.ic_menu_save);
        menu.add(0, DISCARD, 0, R.string.menu_discard)
        .setIcon(R.drawable.ic_menu_discard);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fills the form from the provider row for itemRid; for -1 it only sets the type buttons to
     * their first labels and leaves the fields empty. A null cursor or an empty result leaves the
     * form blank. Columns are looked up by name, so a missing column throws
     * IllegalArgumentException.
     */
    private void loadContact(long itemRid) {
        if (itemRid == -1) {
            mPhoneTypeBtn.setText(mPhoneTypeArray[0]);
            mEmailTypeBtn.setText(mEmailTypeArray[0]);
            return;
        }
        Uri uri = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI, itemRid);
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {

                    // getBlob can return null for a NULL column, and decodeStream returns null for
                    // bytes that are not an image. Both cases keep the default photo and leave
                    // mPhotoDefault true.
                    byte[] photo = c.getBlob(c.getColumnIndexOrThrow("picture"));
                    Bitmap bitmap = null;
                    if (photo != null) {
                        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(photo));
                    }
                    if (bitmap != null) {
                        mPhoto = bitmap;
                        mPhotoImageView.setImageBitmap(bitmap);
                        mPhotoDefault = false;
                    }
                    // The raw stored names are kept apart from the editable fields so
                    // initSpinnerSelection can match the stored file_as string against them.
                    mFirstName = c.getString(c.getColumnIndexOrThrow("first_name"));
                    mMiddleName = c.getString(c.getColumnIndexOrThrow("middle_name"));
                    mLastName = c.getString(c.getColumnIndexOrThrow("last_name"));
                    mFirstNameView.setText(c.getString(c.getColumnIndexOrThrow("first_name")));
                    mMiddleNameView.setText(c.getString(c.getColumnIndexOrThrow("middle_name")));
                    mLastNameView.setText(c.getString(c.getColumnIndexOrThrow("last_name")));
                    mCompanyName = c.getString(c.getColumnIndexOrThrow("company"));
                    mFileAs= c.getString(c.getColumnIndexOrThrow("file_as"));
                    // The form holds only one phone and one email, so each loader picks the first
                    // non-empty column and shows it with its label.
                    loadPhoneNumberValue(c);
                    loadEmailAddressValue(c);
                    // Stored as an index string. The button shows the resolved category names, or
                    // the none label when the string is empty.
                    mCategoryIndex = c.getString(c.getColumnIndexOrThrow("categories_index"));
                    if (TextUtils.isEmpty(mCategoryIndex)) {
                        mCategoryBtn.setText(R.string.none);
                    } else {
                        mCategoryBtn.setText(UiUtils.getCategoryNames(this, mCategoryIndex, false));
                    }
                }
            } finally {
                c.close();
            }
        }
    }
    /**
     * Scans the 12 phone columns in a fixed order that mirrors mPhoneTypeArray and stops at the
     * first non-empty one. For example, with mobile, home and home2 empty and work_phone holding
     * "555", the loop stops at i = 3 and shows "555" under mPhoneTypeArray[3]. When all are empty,
     * the number field stays blank and the first label is shown.
     */
    private void loadPhoneNumberValue(Cursor c) {
        String phoneType;
        String phoneNumber = null;
        // The bound 12 and the case indices must match the phone label array; a shorter array
        // throws ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < 12; i++) {
            phoneType = mPhoneTypeArray[i];
            switch (i) {
            case 0:
                phoneNumber = c.getString(c.getColumnIndexOrThrow("mobile_phone"));
                break;
            case 1:
                phoneNumber = c.getString(c.getColumnIndexOrThrow("home_phone"));
                break;
            case 2:
                phoneNumber = c.getString(c.getColumnIndexOrThrow("home2_phone"));
                break;
            case 3:
                phoneNumber = c.getString(c.getColumnIndexOrThrow("work_phone"));
                break;
            case 4:
                phoneNumber = c.getString(c.getColumnIndexOrThrow("work2_phone"));
                break;
            case 5:
                phoneNumber = c.getString(c.getColumnIndexOrThrow("home_fax"));
                break;
            case 6:
                phoneNumber = c.getString(c.getColumnIndexOrThrow("work_fax"));
                break;
            case 7:
                phoneNumber = c.getString(c.getColumnIndexOrThrow("car_phone"));
                break;
            case 8:
                phoneNumber = c.getString(c.getColumnIndexOrThrow("radio_phone"));
                break;
            case 9:
                phoneNumber = c.getString(c.getColumnIndexOrThrow("company_main_phone"));
                break;
            case 10:
                phoneNumber = c.getString(c.getColumnIndexOrThrow("pager"));
                break;
            case 11:
                phoneNumber = c.getString(c.getColumnIndexOrThrow("assistant_phone"));
                break;
            default:
                break;
            }
            // Each case overwrites phoneNumber, so a value from the previous column never carries
            // into this test.
            if (!TextUtils.isEmpty(phoneNumber)) {
                mPhoneNumberEditView.setText(phoneNumber);
                mPhoneTypeBtn.setText(phoneType);
                return;
            }
        }
        mPhoneTypeBtn.setText(mPhoneTypeArray[0]);
    }

    /**
     * Same scan as the phone loader, over email1 to email3. For example, if only email2 is set,
     * that address is shown under mEmailTypeArray[1].
     */
    private void loadEmailAddressValue(Cursor c) {
        String emailType;
        String emailAddress = null;
        for (int i = 0; i < 3; i++) {
            emailType = mEmailTypeArray[i];
            switch (i) {
            case 0:
                emailAddress = c.getString(c.getColumnIndexOrThrow("email1"));
                break;
            case 1:
                emailAddress = c.getString(c.getColumnIndexOrThrow("email2"));
                break;
            case 2:
                emailAddress = c.getString(c.getColumnIndexOrThrow("email3"));
                break;
            default:
                break;
            }
            if (!TextUtils.isEmpty(emailAddress)) {
                mEmailEditView.setText(emailAddress);
                mEmailTypeBtn.setText(emailType);
                return;
            }
        }
        mEmailTypeBtn.setText(mEmailTypeArray[0]);
    }

    /**
     * With an intent, writes nothing to the provider and only copies the form into extras. With
     * null, builds ContentValues and either updates the existing row or inserts into the folder
     * chosen in the spinner. Returns false and writes nothing when there is nothing to keep: for a
     * new contact when all five text fields are empty and there is no photo, and for an existing
     * one when, in addition, every other stored field would be empty after this edit.
     */
    private boolean saveContact(Intent intent) {
        String firstName = mFirstNameView.getText().toString();
        String middleName = mMiddleNameView.getText().toString();
        String lastName = mLastNameView.getText().toString();
        String phoneNumber = mPhoneNumberEditView.getText().toString();
        String emailAddress = mEmailEditView.getText().toString();
        boolean isUserInputValueEmpty = false;
        ContentValues values = null;

        // Set before the emptiness checks, so the intent carries FileAs even when the method
        // returns false early.
        if (intent != null) {
            intent.putExtra("FileAs", (String)mFileAsSpinner.getSelectedItem());
        }

        // Whitespace counts as content here, because TextUtils.isEmpty only checks for null or
        // zero length.
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(middleName) &&
                TextUtils.isEmpty(lastName) && TextUtils.isEmpty(phoneNumber) &&
                TextUtils.isEmpty(emailAddress) && (mPhoto == null)) {
            isUserInputValueEmpty = true;
        }

        if (mItemRid == -1) {
            // we are creating a new contact.
            if (isUserInputValueEmpty) {
                return false;
            }
        } else {
            // we are editing an existing contact.
            /* If user input data is empty, continue to judge if other fields are empty or not */
            if ((isUserInputValueEmpty == true) && (isOtherFieldEmpty() == true)) {
                return false;
            }
        }

        // values stays null in intent mode, and each insert helper uses that to skip the provider
        // columns.
        if (intent == null) {
            values = new ContentValues();
        }

        // Each helper writes only into whichever of values and intent is non-null.
        insertNameValue(values, firstName, middleName, lastName, intent);
        insertPhoneValue(values, phoneNumber, intent);
        insertEmailValue(values, emailAddress, intent);
        insertPhotoValue(values, intent);
        insertCategoryValue(values, intent);
        if (values != null) {
            if (mItemRid != -1) {
                Uri uri = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI, mItemRid);
                getContentResolver().update(uri, values, null, null);
            } else {
                // New rows go to the folder selected in the spinner, whose item ids come from the
                // adapter's _id column.
                Uri uri = EasContacts.Contacts.addToFolder(getContentResolver(), values, mContactsFolder.getSelectedItemId());
                if (uri != null) {
                    // The new row id is the last path segment of the returned URI. For example, a
                    // URI ending in /42 sets mItemRid to 42, so a repeat save updates that row. A
                    // non-numeric last segment throws NumberFormatException.
                    String[] uriElement = uri.toString().split("/");
                    mItemRid = Long.valueOf(uriElement[uriElement.length - 1]);
                }
            }
        }

        return true;
    }

    //Check if other fields are empty or not
    private boolean isOtherFieldEmpty( ) {
        String mobilePhone = null;
        String homePhone = null;
        String home2Phone = null;
        String workPhone = null;
        String work2Phone = null;
        String homeFax = null;
        String workFax = null;
        String carPhone = null;
        String radioPhone = null;
        String companyPhone = null;
        String pager = null;
        String assistantPhone = null;
        String email1 = null;
        String email2 = null;
        String email3 = null;
        String workStreet = null;
        String workCity = null;
        String workState = null;
        String workPostal = null;
        String workCountry = null;
        String homeStreet = null;
        String homeCity = null;
        String homeState =null;
        String homePostal = null;
        String homeCountry = null;
        String otherStreet = null;
        String otherCity = null;
        String otherState = null;
        String otherPostal = null;
        String otherCountry = null;
        String company = null;
        String department = null;
        String jobTitle = null;
        String officeLocation = null;
        String manager = null;
        String assistantName = null;
        String nickName = null;
        String spouse = null;
        String imAddress1 = null;
        String imAddress2 = null;
        String imAddress3 = null;
        String webPage = null;
        String note = null;

        String phoneType;
        String phoneNumber;
        String emailType;
        String emailAddress;

        Uri uri = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI, mItemRid);
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    mobilePhone = c.getString(c.getColumnIndexOrThrow("mobile_phone"));
                    homePhone = c.getString(c.getColumnIndexOrThrow("home_phone"));
                    home2Phone = c.getString(c.getColumnIndexOrThrow("home2_phone"));
                    workPhone = c.getString(c.getColumnIndexOrThrow("work_phone"));
                    work2Phone = c.getString(c.getColumnIndexOrThrow("work2_phone"));
                    homeFax = c.getString(c.getColumnIndexOrThrow("home_fax"));
                    workFax = c.getString(c.getColumnIndexOrThrow("work_fax"));
                    carPhone = c.getString(c.getColumnIndexOrThrow("car_phone"));
                    radioPhone = c.getString(c.getColumnIndexOrThrow("radio_phone"));
                    companyPhone = c.getString(c.getColumnIndexOrThrow("company_main_phone"));
                    pager = c.getString(c.getColumnIndexOrThrow("pager"));
                    assistantPhone = c.getString(c.getColumnIndexOrThrow("assistant_phone"));
                    email1 = c.getString(c.getColumnIndexOrThrow("email1"));
                    email2 = c.getString(c.getColumnIndexOrThrow("email2"));
                    email3 = c.getString(c.getColumnIndexOrThrow("email3"));
                    workStreet = c.getString(c.getColumnIndexOrThrow("work_street"));
                    workCity = c.getString(c.getColumnIndexOrThrow("work_city"));
                    workState = c.getString(c.getColumnIndexOrThrow("work_state"));
                    workPostal = c.getString(c.getColumnIndexOrThrow("work_postal_code"));
                    workCountry = c.getString(c.getColumnIndexOrThrow("work_country"));
                    homeStreet = c.getString(c.getColumnIndexOrThrow("home_street"));
                    homeCity = c.getString(c.getColumnIndexOrThrow("home_city"));
                    homeState = c.getString(c.getColumnIndexOrThrow("home_state"));
                    homePostal = c.getString(c.getColumnIndexOrThrow("home_postal_code"));
                    homeCountry = c.getString(c.getColumnIndexOrThrow("home_country"));
                    otherStreet = c.getString(c.getColumnIndexOrThrow("other_street"));
                    otherCity = c.getString(c.getColumnIndexOrThrow("other_city"));
                    otherState = c.getString(c.getColumnIndexOrThrow("other_state"));
                    otherPostal = c.getString(c.getColumnIndexOrThrow("other_postal_code"));
                    otherCountry = c.getString(c.getColumnIndexOrThrow("other_country"));
                    company = c.getString(c.getColumnIndexOrThrow("company"));
                    department = c.getString(c.getColumnIndexOrThrow("department"));
                    jobTitle = c.getString(c.getColumnIndexOrThrow("job_title"));
                    officeLocation = c.getString(c.getColumnIndexOrThrow("office_location"));
                    manager = c.getString(c.getColumnIndexOrThrow("manager_name"));
                    assistantName = c.getString(c.getColumnIndexOrThrow("assistant_name"));
                    nickName = c.getString(c.getColumnIndexOrThrow("nick_name"));
                    spouse = c.getString(c.getColumnIndexOrThrow("spouse"));
                    imAddress1 = c.getString(c.getColumnIndexOrThrow("im_address"));
                    imAddress2 = c.getString(c.getColumnIndexOrThrow("im_address2"));
                    imAddress3 = c.getString(c.getColumnIndexOrThrow("im_address3"));
                    webPage = c.getString(c.getColumnIndexOrThrow("web_page"));
                    note = c.getString(c.getColumnIndexOrThrow("body"));
                }
            } finally {
                c.close();
            }
        }

        // With the form's text overlaid, a number the user just cleared no longer counts. For
        // example, a stored work_phone of "555" shown under the work label and cleared becomes ""
        // here. A label that matches no array entry leaves the stored values as read.
        phoneType = mPhoneTypeBtn.getText().toString();
        phoneNumber = mPhoneNumberEditView.getText().toString();
        if (phoneType.equals(mPhoneTypeArray[0])) {
            mobilePhone = phoneNumber;
        } else if (phoneType.equals(mPhoneTypeArray[1])) {
            homePhone = phoneNumber;
        } else if (phoneType.equals(mPhoneTypeArray[2])) {
            home2Phone = phoneNumber;
        } else if (phoneType.equals(mPhoneTypeArray[3])) {
            workPhone = phoneNumber;
        } else if (phoneType.equals(mPhoneTypeArray[4])) {
            work2Phone = phoneNumber;
        } else if (phoneType.equals(mPhoneTypeArray[5])) {
            homeFax = phoneNumber;
        } else if (phoneType.equals(mPhoneTypeArray[6])) {
            workFax = phoneNumber;
        } else if (phoneType.equals(mPhoneTypeArray[7])) {
            carPhone = phoneNumber;
        } else if (phoneType.equals(mPhoneTypeArray[8])) {
            radioPhone = phoneNumber;
        } else if (phoneType.equals(mPhoneTypeArray[9])) {
            companyPhone = phoneNumber;
        } else if (phoneType.equals(mPhoneTypeArray[10])) {
            pager = phoneNumber;
        } else if (phoneType.equals(mPhoneTypeArray[11])) {
            assistantPhone = phoneNumber;
        }

        emailType = mEmailTypeBtn.getText().toString();
        emailAddress = mEmailEditView.getText().toString();
        if (emailType.equals(mEmailTypeArray[0])) {
            email1 = emailAddress;
        } else if (emailType.equals(mEmailTypeArray[1])) {
            email2 = emailAddress;
        } else if (emailType.equals(mEmailTypeArray[2])) {
            email3 = emailAddress;
        }

        // One non-empty value means the contact still has content, and the result is false.
        if (TextUtils.isEmpty(mobilePhone) && TextUtils.isEmpty(homePhone) &&
                TextUtils.isEmpty(home2Phone) && TextUtils.isEmpty(workPhone) &&
                TextUtils.isEmpty(work2Phone)&& TextUtils.isEmpty(homeFax) &&
                TextUtils.isEmpty(workFax) && TextUtils.isEmpty(carPhone) &&
                TextUtils.isEmpty(radioPhone) && TextUtils.isEmpty(companyPhone) &&
                TextUtils.isEmpty(pager) && TextUtils.isEmpty(assistantPhone) &&
                TextUtils.isEmpty(email1)&& TextUtils.isEmpty(email2) &&
                TextUtils.isEmpty(email3) && TextUtils.isEmpty(workStreet) &&
                TextUtils.isEmpty(workCity) && TextUtils.isEmpty(workState) &&
                TextUtils.isEmpty(workPostal) && TextUtils.isEmpty(workCountry) &&
                TextUtils.isEmpty(homeStreet) && TextUtils.isEmpty(homeCity) &&
                TextUtils.isEmpty(homeState) && TextUtils.isEmpty(homePostal) &&
                TextUtils.isEmpty(homeCountry) && TextUtils.isEmpty(otherStreet) &&
                TextUtils.isEmpty(otherCity) && TextUtils.isEmpty(otherState) &&
                TextUtils.isEmpty(otherPostal) && TextUtils.isEmpty(otherCountry) &&
                TextUtils.isEmpty(company) && TextUtils.isEmpty(department) &&
                TextUtils.isEmpty(jobTitle) && TextUtils.isEmpty(officeLocation) &&
                TextUtils.isEmpty(manager) && TextUtils.isEmpty(assistantName) &&
                TextUtils.isEmpty(nickName) && TextUtils.isEmpty(spouse) &&
                TextUtils.isEmpty(imAddress1) && TextUtils.isEmpty(imAddress2) &&
                TextUtils.isEmpty(imAddress3) && TextUtils.isEmpty(webPage) &&
                TextUtils.isEmpty(note)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * In values mode, stores the three name parts and a file_as string from
     * ContactsUtils.getFileAs, built from the spinner position, the typed names and the stored
     * company. A null result is stored as an empty string rather than NULL. In intent mode, passes
     * the raw names and the spinner's label text instead.
     */
    private void insertNameValue(ContentValues values, String firstName, String middleName, String lastName,Intent intent) {
        if (values != null) {
            String fileAs = ContactsUtils.getFileAs(mFileAsSpinner.getSelectedItemPosition(), firstName, middleName, lastName, mCompanyName);
            if (fileAs != null) {
                values.put("file_as", fileAs);
            } else {
                values.put("file_as", "");
            }
            values.put("first_name", firstName);
            values.put("middle_name", middleName);
            values.put("last_name", lastName);
        }
        if (intent != null) {
            intent.putExtra("FirstName", firstName);
            intent.putExtra("MiddleName", middleName);
            intent.putExtra("LastName", lastName);
            intent.putExtra("FileAs",(String)mFileAsSpinner.getSelectedItem());
        }
    }

    /**
     * Maps the phone type button's label back to its array position to pick the single column to
     * write. The other phone columns are not in values, so an update leaves them as stored. For
     * example, the label mPhoneTypeArray[3] writes the number to work_phone, and a label matching
     * no entry writes no phone column. The intent gets the number and the label text, not a column
     * name.
     */
    private void insertPhoneValue(ContentValues values, String phoneNumber, Intent intent) {
        String phoneType = mPhoneTypeBtn.getText().toString();
        if (values != null) {
            if (phoneType.equals(mPhoneTypeArray[0])) {
                values.put("mobile_phone", phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[1])) {
                values.put("home_phone", phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[2])) {
                values.put("home2_phone", phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[3])) {
                values.put("work_phone", phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[4])) {
                values.put("work2_phone", phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[5])) {
                values.put("home_fax", phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[6])) {
                values.put("work_fax", phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[7])) {
                values.put("car_phone", phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[8])) {
                values.put("radio_phone", phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[9])) {
                values.put("company_main_phone", phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[10])) {
                values.put("pager", phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[11])) {
                values.put("assistant_phone",phoneNumber);
            }
        }
        if (intent != null) {
            intent.putExtra("PhoneNumber", phoneNumber);
            intent.putExtra("PhoneType", phoneType);
        }
    }

    /**
     * Same mapping for email: label index 0, 1 or 2 writes email1, email2 or email3, and the
     * intent gets the address and the label text.
     */
    private void insertEmailValue(ContentValues values, String emailAddress, Intent intent) {
        String emailType = mEmailTypeBtn.getText().toString();
        if (values != null) {
            if (emailType.equals(mEmailTypeArray[0])) {
                values.put("email1", emailAddress);
            } else if (emailType.equals(mEmailTypeArray[1])) {
                values.put("email2", emailAddress);
            } else if (emailType.equals(mEmailTypeArray[2])) {
                values.put("email3", emailAddress);
            }
        }
        if (intent != null) {
            intent.putExtra("EmailAddress", emailAddress);
            intent.putExtra("EmailType", emailType);
        }
    }

    /**
     * Encodes mPhoto as JPEG at quality 75 for both modes. With no photo, an empty byte array is
     * written; loadContact later decodes that to null and shows the placeholder.
     */
    private void insertPhotoValue(ContentValues values, Intent intent) {
        if (mPhoto != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            mPhoto.compress(Bitmap.CompressFormat.JPEG, 75, stream);
            byte[] photoData = stream.toByteArray();
            if (values != null) {
                values.put("picture", photoData);
            }
            if (intent != null) {
                intent.putExtra("PhotoData", photoData);
            }
        } else {
            if (values != null) {
                values.put("picture", new byte[0]);
            }
            if (intent != null) {
                intent.putExtra("PhotoData", new byte[0]);
            }
        }
    }

    /**
     * An empty index sets categories to NULL in values mode, while a non-empty one stores the
     * resolved category names. The intent gets CategoryIndex only when a category is set.
     */
    private void insertCategoryValue(ContentValues values, Intent intent) {
        if (TextUtils.isEmpty(mCategoryIndex)) {
            if (values != null) {
                values.putNull("categories");
            }
        } else {
            if (values != null) {
                values.put("categories", UiUtils.getCategoryNames(this, mCategoryIndex, true));
            }
            if (intent != null) {
                intent.putExtra("CategoryIndex", mCategoryIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save runs ProgressAsyncTask with backKey false, so a failed save keeps the screen open
        // and shows a prompt to enter data. Discard finishes without writing.
        switch (item.getItemId()) {
        case SAVE_CONTACT:
            new ProgressAsyncTask(getString(R.string.please_input_information_message), false).execute();
            break;
        case DISCARD:
            finish();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before getControlsInstance, whose findViewById calls need this
        // layout.
        setContentView(R.layout.contacts_simple_edit_activity);
        super.onCreate(savedInstanceState);

        // There are two ways in: a data URI whose first row's data1 column holds the contact row
        // id, with the folder then read from that row, or the ItemRowId and FolderRowId extras.
        // With neither, both ids stay -1 and a new contact is created.
        Intent intent = getIntent();
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                ContentResolver cr = getContentResolver();
                Cursor cursor = cr.query(uri, null, null, null, null);
                if (cursor != null) {
                    try {
                        if (cursor.moveToFirst()) {
                            int data1Index = cursor.getColumnIndex("data1");
                            mItemRid = cursor.getLong(data1Index);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // The folder lookup needs the row id, so it runs only once data1 has supplied one.
                if (mItemRid != -1) {
                    mCurrentFolderRid = getFolderRidByItemId(cr);
                }
            } else {
                mItemRid = intent.getLongExtra("ItemRowId", -1);
                mCurrentFolderRid = intent.getLongExtra("FolderRowId", -1);
            }
        }

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        getControlsInstance();
        mPhoneTypeBtn.setOnClickListener(this);
        mEmailTypeBtn.setOnClickListener(this);
        mPhotoImageView.setOnClickListener(this);
        mCategoryBtn.setOnClickListener(this);
        mMoreInfoBtn.setOnClickListener(this);
        // The label arrays must be loaded before loadContact, which indexes them to set the type
        // buttons.
        mPhoneTypeArray = getResources().getStringArray(R.array.phone_type);
        mEmailTypeArray = getResources().getStringArray(R.array.email_type);

        loadContact(mItemRid);
        initSpinnerSelection();
        initChangeFolderSpinnerControl();
        // The controls are snapshotted after loading but before prefilling, so values copied from
        // the launching intent count as edits in isNeedSaveContact.
        mFirstNameString = String.format("%s", mFirstNameView.getText().toString());
        mMiddleNameString = String.format("%s", mMiddleNameView.getText().toString());
        mLastNameString = String.format("%s", mLastNameView.getText().toString());
        mPhoneTypeString = String.format("%s", mPhoneTypeBtn.getText().toString());
        mEmailTypeString = String.format("%s", mEmailTypeBtn.getText().toString());
        mPhoneNumberEditString = String.format("%s", mPhoneNumberEditView.getText().toString());
        mEmailEditString = String.format("%s", mEmailEditView.getText().toString());
        // The file-as snapshot is the label at the position initSpinnerSelection set just above.
        mFileAsSpinnerString = String.format("%s", mFileAsSpinner.getSelectedItem().toString());
        // The category is kept as the raw index string and later compared with TextUtils.equals,
        // which also handles null on either side.
        mCategoryIndexString = mCategoryIndex;
        // Prefilling from the caller applies only to new contacts; existing ones keep their stored
        // values.
        if ((mItemRid == -1) && (intent != null)) {
            String email = intent.getStringExtra("EmailAddress");
            String firstName = intent.getStringExtra("FirstName");
            if (email != null) {
                mEmailEditView.setText(email);
            }
            if (firstName !=  null) {
                mFirstNameView.setText(firstName);
            }
        }

        // Puts the cursor at the end of the first name, including any prefilled name, and gives
        // that field focus.
        int len = mFirstNameView.length();
        mFirstNameView.setSelection(len);
        mFirstNameView.requestFocus();
    }

    /**
     * Returns the folder_rowid column of the contact row, or -1 when the query gives no cursor or
     * no row.
     */
    private long getFolderRidByItemId(ContentResolver cr) {
        Uri uri = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI, mItemRid);
        Cursor cursor = cr.query(uri, new String[]{"folder_rowid"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return -1;
    }

    private boolean isContactSaved() {
        return mIsContactSaved;
    }

    private void setContactSaved(boolean bContactSaved) {
        mIsContactSaved = bContactSaved;
    }

    /**
     * Reports whether the form differs from the onCreate snapshot: a photo pick or removal,
     * changed text or type label, a different file-as label, or a different category. It answers
     * only once. The first call sets mIsContactSaved whether or not it finds a change, and every
     * later call returns false. onKeyDown and the more-info button both call it.
     */
    private boolean isNeedSaveContact() {
        boolean isNeedSave = false;

        if (isContactSaved() == false) {
            setContactSaved(true);
            // Checks stop at the first difference found; compareTo != 0 is plain string inequality
            // here.
            if (mPhotoDataChanged == true) {
                isNeedSave = true;
            } else if (mFirstNameView.getText().toString().compareTo(mFirstNameString) != 0) {
                isNeedSave= true;
            } else if (mMiddleNameView.getText().toString().compareTo(mMiddleNameString) != 0) {
                isNeedSave= true;
            } else if (mLastNameView.getText().toString().compareTo(mLastNameString) != 0) {
                isNeedSave= true;
            } else if (mPhoneTypeBtn.getText().toString().compareTo(mPhoneTypeString) != 0) {
                isNeedSave= true;
            } else if (mEmailTypeBtn.getText().toString().compareTo(mEmailTypeString) != 0) {
                isNeedSave= true;
            } else if (mPhoneNumberEditView.getText().toString().compareTo(mPhoneNumberEditString) != 0) {
                isNeedSave= true;
            } else if (mEmailEditView.getText().toString().compareTo(mEmailEditString) != 0) {
                isNeedSave = true;
            } else if (mFileAsSpinner.getSelectedItem().toString().compareTo(mFileAsSpinnerString) != 0) {
                isNeedSave = true;
            } else if (!TextUtils.equals(mCategoryIndex, mCategoryIndexString)) {
                isNeedSave = true;
            }
        }

        return isNeedSave;
    }

    /**
     * For an existing contact with a stored file_as, ContactsUtils.getFileAsIndex matches that
     * string against the stored names and company to find the position. Otherwise the file_as_key
     * preference, a numeric string defaulting to "0", indexes the file_as array.
     * getIndexByFileAsFormat then maps that label to a spinner position; a preference of "1", for
     * example, looks up fileAsArray[1]. A non-numeric preference throws NumberFormatException.
     */
    private void initSpinnerSelection() {
        int position;
        int defualtIndex = 0;
        String strFileAsSetting = "";
        Resources resource = getResources();
        String[] fileAsArray = resource.getStringArray(R.array.file_as);
        if (mItemRid != -1 &&
                !TextUtils.isEmpty(mFileAs)) {
            position = ContactsUtils.getFileAsIndex(mFileAs, mFirstName, mMiddleName, mLastName, mCompanyName);
        } else {
            //Default order show according to the mail default setting order format.
            defualtIndex = Integer.valueOf(mPrefs.getString("file_as_key", String.valueOf(0)));
            strFileAsSetting = fileAsArray[defualtIndex];
            position = ContactsUtils.getIndexByFileAsFormat(this, strFileAsSetting);
        }
        mFileAsSpinner.setSelection(position);

    }

    /**
     * Must run after setContentView. Each view is looked up once and kept in a field for the rest
     * of the activity.
     */
    private void getControlsInstance() {
        mPhotoImageView = (ImageView)findViewById(R.id.photo);
        mFirstNameView = (EditText)findViewById(R.id.first_name);
        mMiddleNameView = (EditText)findViewById(R.id.middle_name);
        mLastNameView = (EditText)findViewById(R.id.last_name);
        mPhoneTypeBtn = (Button)findViewById(R.id.phone_type);
        mEmailTypeBtn = (Button)findViewById(R.id.email_type);
        mCategoryBtn = (Button)findViewById(R.id.edit_category);
        mMoreInfoBtn = (Button)findViewById(R.id.more_info);
        mFileAsSpinner = (Spinner)findViewById(R.id.file_as_spinner);
        mContactsFolder = (Spinner)findViewById(R.id.folder_spinner);
        mContactsFolderLabel = (TextView)findViewById(R.id.choose_folder_label);
        mPhoneNumberEditView = (EditText)findViewById(R.id.phone_number);
        mEmailEditView = (EditText)findViewById(R.id.email_address);
    }

    /**
     * Existing contacts hide the folder chooser, because saveContact reads the spinner only for
     * new contacts. For a new contact, the spinner lists the folders sorted by folder_type and
     * then by localized display name, from a cursor managed by the activity. The preselected entry
     * is the folder whose id is mCurrentFolderRid, or else the first folder returned with
     * folder_type 9. If neither is found, the spinner keeps its first entry.
     */
    private void initChangeFolderSpinnerControl(){
        if (mItemRid != -1) {
            mContactsFolderLabel.setVisibility(View.GONE);
            mContactsFolder.setVisibility(View.GONE);
        } else {
            mCursor = getContentResolver().query(EasContacts.Folders.CONTENT_URI, new String[] {
                    "_id", "folder_type", "display_name",
                    }, null, null,
                    "folder_type ASC, display_name COLLATE LOCALIZED ASC");
            startManagingCursor(mCursor);
            ContactsSpinnerAdapter adapter = new ContactsSpinnerAdapter(this, mCursor);
            mContactsFolder.setAdapter(adapter);
            if (mCurrentFolderRid != -1) {

                // The adapter's item ids are the folders' _id values. The loop does not break, and
                // with no match the selection is left unchanged.
                for (int i = 0; i < adapter.getCount(); i++) {
                    long id = adapter.getItemId(i);
                    if (id == mCurrentFolderRid) {
                        mContactsFolder.setSelection(i);
                    }
                }
            } else {
                //select the default contacts folder when no folder rid was given
                Cursor c = getContentResolver().query(
                        EasContacts.Folders.CONTENT_URI,
                        new String[]{"_id"},
                        "folder_type=9",
                        null,
                        null);
                // Only the first row of this query is used; its _id is then located in the adapter
                // the same way as above.
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            long defaultContactFolderRowId = c.getLong(0);
                            for (int i = 0; i < adapter.getCount(); i++) {
                                long id = adapter.getItemId(i);
                                if (id == defaultContactFolderRowId) {
                                    mContactsFolder.setSelection(i);
                                }
                            }
                        }
                    } finally {
                        c.close();
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled picker, leaves the current photo as
        // it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case PHOTO_PICKED_WITH_DATA:
                Bundle extras = data.getExtras();
                if (extras != null) {
                    // The bitmap arrives inline under "data" because doPickPhotoAction asks for
                    // return-data. The photo is marked as changed so isNeedSaveContact sees it.
                    Bitmap photo = extras.getParcelable("data");
                    mPhoto = photo;
                    mPhotoImageView.setImageBitmap(photo);
                    mPhotoDataChanged = true;
                    mPhotoDefault = false;
                }
                break;
            }
        }
    }

    /**
     * Asks a GET_CONTENT image picker for a crop with a 1:1 aspect and 96 by 96 output, returned
     * inline. The result is handled in onActivityResult under PHOTO_PICKED_WITH_DATA.
     */
    private void doPickPhotoAction() {
        Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 96);
        intent.putExtra("outputY", 96);
        try {
            intent.putExtra("return-data", true);
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(this).setTitle("Title").setMessage("sample error text")
            .setPositiveButton(android.R.string.ok,null).show();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.photo:
            // The placeholder photo goes straight to the picker, while a real photo first offers
            // change or delete.
            if (mPhotoDefault) {
                doPickPhotoAction();
            } else {
                preSelectCmdforPhoto();
            }
            break;

        case R.id.phone_type:
            // Each list dialog shows its label array, and the listener writes the chosen label
            // back onto the button; that label later selects the storage column.
            LabelPickedListener briefcaseImageAltItemListener = new LabelPickedListener(BTN_TYPE_PHONE);
            new AlertDialog.Builder(
                    this).setItems(mPhoneTypeArray, briefcaseImageAltItemListener)
            .setTitle(R.string.select_type).show();
            break;

        case R.id.email_type:
            LabelPickedListener imageAltItemListener = new LabelPickedListener(BTN_TYPE_EMAIL);
            new AlertDialog.Builder(
                    this).setItems(mEmailTypeArray, imageAltItemListener)
            .setTitle(R.string.select_type).show();
            break;
        case R.id.edit_category:
            // onSave stores the new index string and refreshes the button text. onOK and onCancel
            // leave the selection unchanged.
            CategorySettingDialog categoryDlg = new CategorySettingDialog(this, 0, 0, mCategoryIndex, true);
            categoryDlg.setOnCategorySettingButtonListener(new CategorySettingDialog.OnCategorySettingButtonListener() {

                public void onSave(String category) {
                    mCategoryIndex = category;
                    String categoryString = UiUtils.getCategoryNames(ContactsSimpleEditActivity.this, category, false);
                    if (!TextUtils.isEmpty(categoryString)) {
                        mCategoryBtn.setText(categoryString);
                    } else {
                        mCategoryBtn.setText(R.string.none);
                    }
                }

                public void onOK() {
                }

                public void onCancel() {
                }
            });
            categoryDlg.show();
            break;
        case R.id.more_info:
            // Hands the form to the detail editor. isNeedSaveContact is evaluated first and also
            // uses up the one-shot change check. saveContact then fills the intent without writing
            // to the provider, and this screen finishes before the detail activity starts.
            Intent intent = new Intent(this, ContactsEditDetailActivity.class);
            intent.putExtra("ItemRowId", mItemRid);
            //FolderRowId values :
            //if item already saved, choose folder UI is hidden, folder row id is mCurrentFolderRid
            //if item not saved, use choose folder result as folder row id
            if (mItemRid == -1) {
                intent.putExtra("FolderRowId", mContactsFolder.getSelectedItemId());
            } else {
                intent.putExtra("FolderRowId", mCurrentFolderRid);
            }
            // Carries the result of isNeedSaveContact, computed before saveContact fills the rest
            // of the extras.
            intent.putExtra("EasContactNeedSSave", isNeedSaveContact());
            saveContact(intent);
            finish();
            startActivity(intent);
            break;
        }
    }

    /**
     * Offers Change or Delete for an existing photo; the item positions match
     * SELECTED_CHANGE_PHOTO and SELECTED_REMOVE_PHOTO.
     */
    private void preSelectCmdforPhoto() {
        Resources r = getResources();
        CharSequence[] items = {(CharSequence) r.getString(R.string.menu_change),
                (CharSequence) r.getString(R.string.menu_delete) };
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);
        dlg.create().requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                switch (item) {
                case SELECTED_CHANGE_PHOTO:
                    doPickPhotoAction();
                    break;
                case SELECTED_REMOVE_PHOTO:
                {
                    // Delete shows the bundled add-picture image and clears mPhoto, so the next
                    // save writes an empty picture. It also sets mPhotoDefault, so the next tap
                    // opens the picker directly. An IOException on close is ignored because the
                    // bitmap is already decoded by then.
                    InputStream is = getResources().openRawResource(R.drawable.ic_menu_add_picture);
                    Bitmap photo = BitmapFactory.decodeStream(is);
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                    mPhotoImageView.setImageBitmap(photo);
                    mPhotoDataChanged = true;
                    mPhotoDefault = true;
                    mPhoto = null;
                    }   
                    break;
                }
            }
        }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with pending edits starts a save with backKey true and consumes the key, and the
        // task finishes the activity afterwards. Because of &&, isNeedSaveContact and its one-shot
        // flag are touched only for Back. Any other key, or Back with no edits, goes to the
        // default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                (isNeedSaveContact() == true)) {
            new ProgressAsyncTask(getString(R.string.contact_empty_value_alert_message), true).execute();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * The click position indexes the same array the dialog listed, so the button text always
     * equals one of the labels.
     */
    private final class LabelPickedListener implements DialogInterface.OnClickListener {
        int mType;
        public LabelPickedListener(int type) {
            mType = type;
        }

        public void onClick(DialogInterface dialog, int which) {
            if (mType == BTN_TYPE_PHONE) {
                mPhoneTypeBtn.setText(mPhoneTypeArray[which]);
            } else if (mType == BTN_TYPE_EMAIL) {
                mEmailTypeBtn.setText(mEmailTypeArray[which]);
            }
        }
    }

    // The ProgressAsyncTask shows a progress dialog while the contact is saved off the UI
    // thread and then shows a toast with the result.
    private class ProgressAsyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Held weakly so the task alone does not keep the dialog reachable; onPostExecute
         * dismisses it if it is still there.
         */
        private WeakReference<ProgressDialog> progressDialog;
        private boolean mBackKey;
        private String mErrMsg;
        private boolean mIsNewContact;
        public ProgressAsyncTask(String errorMsg, boolean backKey) {
            mErrMsg = errorMsg;
            mBackKey = backKey;
            // Captured before saving, because a successful insert changes mItemRid. It picks the
            // "created" toast over the "saved" toast.
            mIsNewContact = (mItemRid == -1);
        }

        protected void onPreExecute() {
            progressDialog = new WeakReference<ProgressDialog>(ProgressDialog.show(
                    ContactsSimpleEditActivity.this, null, getString(R.string.saving_event)));

            // EmptyService is started here and stopped in onPostExecute, bracketing the save.
            startService(new Intent(ContactsSimpleEditActivity.this, EmptyService.class));
        }

        protected Boolean doInBackground(Void... type) {
            // A false save means the form held nothing worth keeping. Only a back-key save of an
            // existing contact deletes its row; a menu save leaves the row as stored.
            if(saveContact(null) == false) {
                if (mItemRid != -1) {
                    // Empty data cannot be saved for existed item, so delete the existed item if
                    // user input empty data while editing.
                    if (mBackKey) {
                        Uri uri = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI, mItemRid);
                        getContentResolver().delete(uri, null, null);
                    }
                }
                return false;
            } else {
                return true;
            }
        }

        protected void onPostExecute(Boolean result) {
            ProgressDialog progress = progressDialog.get();
            final Context context = ContactsSimpleEditActivity.this;

            // Dismiss ProgressDialog
            if (!isFinishing() && progress != null && progress.isShowing()) {
                progress.dismiss();
            }

            stopService(new Intent(ContactsSimpleEditActivity.this, EmptyService.class));

            // Success always closes the screen. On failure, the message given to the constructor
            // is shown, and the screen closes only on the back-key path, so a menu save leaves the
            // form open for more input.
            if (result) {
                int stringRes = R.string.contact_saved_toast;
                if (mIsNewContact) {
                    stringRes = R.string.contact_created_toast;
                }
                Toast.makeText(context, getString(stringRes), Toast.LENGTH_SHORT).show();
                finish();
            } else {
                Toast.makeText(context, mErrMsg,Toast.LENGTH_SHORT).show();
                if (mBackKey) {
                    finish();
                }
            }
        }
    }
    /**
     * Binds the folder cursor to the folder spinner, using separate layouts for the closed view
     * and the dropdown rows.
     */
    private class ContactsSpinnerAdapter extends ResourceCursorAdapter {

        public ContactsSpinnerAdapter(Context context, Cursor c) {
            super(context, R.layout.contacts_spinner_item, c);
            setDropDownViewResource(R.layout.contacts_spinner_dropdown_item);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            CheckedTextView name = (CheckedTextView)view.findViewById(R.id.contacts_folder_name);
            name.setText(cursor.getString(cursor.getColumnIndexOrThrow("display_name")));
            long contactId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            // Ticks the row whose _id equals the spinner's current selection, so the dropdown
            // marks the chosen folder.
            if (mContactsFolder.getSelectedItemId() == contactId) {
                name.setChecked(true);
            } else {
                name.setChecked(false);
            }
        }

    }
}
