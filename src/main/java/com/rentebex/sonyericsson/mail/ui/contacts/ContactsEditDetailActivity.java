/*
 * Edits an existing contact row from EasContacts.Contacts, or creates a new one, across four tabs:
 * profile, contact (phones, e-mail, IM, web page), address and notes. onCreate reads the row id,
 * folder id and prefill extras from the launching intent and, when a row id is present, queries
 * that row into mCursor. TabHost builds each tab lazily through createTabContent, which binds the
 * tab's widgets, fills them from the cursor and intent extras, marks the tab as built and records
 * the loaded text as a baseline. On Back, isNeedSaveContact compares the widgets with those
 * baselines. On a Back press with changes, or on the Save menu item, ProgressAsyncTask runs
 * saveContact in the background; saveContact gathers only the built tabs' widgets plus intent data
 * into ContentValues and then updates or inserts the row. The built flags guard every widget read,
 * because the widgets of a tab that was never shown stay null.
 */
package com.rentebex.sonyericsson.mail.ui.contacts;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.EmptyService;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.LockTabActivity;

import java.lang.ref.WeakReference;

/**
 * Class that handle activity layout for edit contact (tab profile) for
 * filled with data
 */
public class ContactsEditDetailActivity extends LockTabActivity implements TabHost.TabContentFactory {

    public static final String TAG = ContactsEditDetailActivity.class.getSimpleName();

    /**
     * Menu item id for Save. onOptionsItemSelected starts the save task with backKey false, so a
     * save that writes nothing leaves the screen open.
     */
    private static final int SAVE_CONTACT = Menu.FIRST;

    /**
     * Menu item id for Discard, which closes the screen without writing and without the Back-press
     * change check.
     */
    private static final int DISCARD = Menu.FIRST + 1;

    /**
     * Tab tags. createTabContent dispatches on these exact strings, and a tag that matches none of
     * its branches gets a null content view.
     */
    private static String TAB_PROFILE = "profile_tab";

    private static String TAB_CONTACT = "contact_tab";

    private static String TAB_ADDRESS = "address_tab";

    private static String TAB_NOTES = "notes_tab";

    /**
     * The launching intent is kept because the load and save methods read prefill extras from it
     * long after onCreate: names, FileAs, phone, e-mail, photo and category.
     */
    private Intent mIntent;

    /**
     * Row id of the contact being edited. -1 means a new contact, which makes saveContact insert
     * instead of update and makes the background task report success whatever was written.
     */
    private long mItemRid = -1;

    /**
     * Folder row id handed to EasContacts.Contacts.addToFolder when a new contact is created; an
     * edit does not read it.
     */
    private long mCurrentFolderRid = -1;

    /**
     * Set from the EasContactNeedSSave extra. When true, the first Back press treats the contact
     * as changed without comparing any field.
     */
    private boolean mIsNeedSaveContact = false;

    /**
     * The edited row, queried in onCreate only when mItemRid is not -1, otherwise null. Every
     * loader and isAllFieldEmpty calls moveToFirst before reading, so an empty result simply fills
     * nothing; onDestroy closes it.
     */
    private Cursor mCursor = null;

    /**
     * Profile tab widgets. They are bound by getProfileTabControlsInstance when that tab is first
     * built and stay null before then.
     */
    private EditText mFirstName;

    private EditText mMiddleName;

    private EditText mLastName;

    private EditText mCompanyName;

    private EditText mJobTitle;

    private EditText mDepartment;

    private EditText mOfficeLocation;

    private EditText mManager;

    private EditText mAssistant;

    private EditText mNickName;

    private EditText mSpouse;

    private Spinner mFileAsSpinner;

    /**
     * Contact tab widgets for phones, e-mail, IM and web page, null until
     * getContactTabControlsInstance runs.
     */
    private EditText mWork1Phone;

    private EditText mWork2Phone;

    private EditText mHome1Phone;

    private EditText mHome2Phone;

    private EditText mMobilePhone;

    private EditText mWorkFax;

    private EditText mHomeFax;

    private EditText mCompanyPhone;

    private EditText mPager;

    private EditText mAssistantPhone;

    private EditText mCarPhone;

    private EditText mRadioPhone;

    private EditText mEmail1;

    private EditText mEmail2;

    private EditText mEmail3;

    private EditText mIMAddress1;

    private EditText mIMAddress2;

    private EditText mIMAddress3;

    private EditText mWebPage;

    /**
     * Address tab widgets for the work, home and other addresses, null until
     * getAddressTabControlsInstance runs.
     */
    private EditText mWorkStreet;

    private EditText mWorkCity;

    private EditText mWorkState;

    private EditText mWorkPostal;

    private EditText mWorkCountry;

    private EditText mHomeStreet;

    private EditText mHomeCity;

    private EditText mHomeState;

    private EditText mHomePostal;

    private EditText mHomeCountry;

    private EditText mOtherStreet;

    private EditText mOtherCity;

    private EditText mOtherState;

    private EditText mOtherPostal;

    private EditText mOtherCountry;

    /**
     * Notes widget, null until the notes tab is built.
     */
    private EditText mNotes;

    /**
     * Phone type labels from R.array.phone_type. Their index order 0 to 11 decides which widget
     * and column each type maps to in both loadPhoneNumberData and savePhoneNumberData.
     */
    private String[] mPhoneTypeArray;
    /**
     * E-mail type labels from R.array.email_type. Index 0, 1 and 2 map to the first, second and
     * third e-mail field.
     */
    private String[] mEmailTypeArray;

    /**
     * Built flags, set by createTabContent once a tab's widgets are bound and filled. saveContact
     * and isAllFieldEmpty read a tab's widgets only when its flag is true, because unbuilt widgets
     * are null.
     */
    private boolean mIsCreateProfileTap = false;
    private boolean mIsCreateContactTap = false;
    private boolean mIsCreateAddressTap = false;
    /**
     * The notes flag also decides whether the body column is written and whether the on-screen or
     * the stored body is tested for emptiness.
     */
    private boolean mIsCreateDetailTap = false;

    // Profile tab backup data
    private String mFileAsString = null;
    /**
     * Each baseline holds a widget's text exactly as loaded and is taken once by the matching
     * backup method. It stays null while its tab is unbuilt, and isNeedSaveContact then skips that
     * field.
     */
    private String mFirstNameString = null;
    private String mMiddleNameString = null;
    private String mLastNameString = null;
    private String mCompanyNameString = null;
    private String mJobTitleString = null;
    private String mDepartmentString = null;
    private String mOfficeLocationString = null;
    private String mManagerString = null;
    private String mAssistantString = null;
    private String mNickNameString = null;
    private String mSpouseString = null;

    // Contact tab backup data
    private String mWork1PhoneString = null;
    /**
     * Contact tab baselines, filled by backupContact after loadContactData has applied any intent
     * phone or e-mail.
     */
    private String mWork2PhoneString = null;
    private String mHome1PhoneString = null;
    private String mHome2PhoneString = null;
    private String mMobilePhoneString = null;
    private String mWorkFaxString = null;
    private String mHomeFaxString = null;
    private String mCompanyPhoneString = null;
    private String mPagerString = null;
    private String mAssistantPhoneString = null;
    private String mCarPhoneString = null;
    private String mRadioPhoneString = null;
    private String mEmail1String = null;
    private String mEmail2String = null;
    private String mEmail3String = null;
    private String mIMAddress1String = null;
    private String mIMAddress2String = null;
    private String mIMAddress3String = null;
    private String mWebPageString = null;

    // Address tab backup data
    private String mWorkStreetString = null;
    /**
     * Address tab baselines, filled by backupAddress.
     */
    private String mWorkCityString = null;
    private String mWorkStateString = null;
    private String mWorkPostalString = null;
    private String mWorkCountryString = null;
    private String mHomeStreetString = null;
    private String mHomeCityString = null;
    private String mHomeStateString = null;
    private String mHomePostalString = null;
    private String mHomeCountryString = null;
    private String mOtherStreetString = null;
    private String mOtherCityString = null;
    private String mOtherStateString = null;
    private String mOtherPostalString = null;
    private String mOtherCountryString = null;

    // Notes backup data
    private String mNotesString = null;

    // Profile tap data
    private boolean mIsProfileDataEmpty = true;
    // Contact tap data
    private boolean mIsContactDataEmpty = true;
    // Address tap data
    private boolean mIsAddressDataEmpty = true;
    // Notes tap data
    private boolean mIsDetailDataEmpty = true;

    /**
     * Backup-complete flags make each backup method run its body at most once, so a later call
     * cannot replace the loaded baseline with edited text.
     */
    private boolean mProfileBackupComplete = false;
    private boolean mContactBackupComplete = false;
    private boolean mAddressBackupComplete = false;
    private boolean mNoteBackupComplete = false;

    /**
     * Latched true by the first isNeedSaveContact call, so that method can return true at most
     * once during the activity's life.
     */
    private boolean mIsContactSaved = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.tab_settins);

        // Extras read here: ItemRowId (-1 when absent, meaning create), FolderRowId for new
        // contacts, and EasContactNeedSSave to force a save on Back.
        mIntent = this.getIntent();
        // The type arrays are loaded before any tab is added. Adding the first tab already builds
        // its content, and the contact tab's loader matches against these arrays.
        mPhoneTypeArray = getResources().getStringArray(R.array.phone_type);
        mEmailTypeArray = getResources().getStringArray(R.array.email_type);
        if (mIntent != null) {
            mItemRid = mIntent.getLongExtra("ItemRowId", -1);
            mCurrentFolderRid = mIntent.getLongExtra("FolderRowId", -1);
            mIsNeedSaveContact = mIntent.getBooleanExtra("EasContactNeedSSave", false);
        }

        // If edit
        if (mItemRid != -1) {
            // Queries the single row by id. The cursor stays open for the activity's lifetime
            // because tabs are filled lazily and isAllFieldEmpty reads it again at save time.
            Uri uri = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI, mItemRid);
            mCursor = getContentResolver().query(uri, null, null, null, null);
        }

        // All four tabs use this activity as their content factory. Only the tab being shown is
        // built; each of the others is built on its first selection.
        TabHost tabHost = this.getTabHost();

        // Adding the first tab makes it current, which calls createTabContent for the profile tab
        // at once. That is what sets mFirstName before the end of this method uses it.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(TAB_PROFILE);
        tabSpec.setIndicator(getString(R.string.contact_profile_label), getResources().getDrawable(
                R.drawable.tab_profile)).setContent(this);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(TAB_CONTACT);
        tabSpec.setIndicator(getString(R.string.contact), getResources().getDrawable(
                R.drawable.tab_contact)).setContent(this);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(TAB_ADDRESS);
        tabSpec.setIndicator(getString(R.string.address_label), getResources().getDrawable(
                R.drawable.tab_address)).setContent(this);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(TAB_NOTES);
        tabSpec.setIndicator(getString(R.string.notes_label), getResources().getDrawable(
                R.drawable.tab_details)).setContent(this);
        tabHost.addTab(tabSpec);

        // The profile tab is also the default tab, the same tab that was built during addTab.
        this.setDefaultTab(TAB_PROFILE);

        // Puts the text cursor after the loaded first name, for example at position 5 for a
        // five-letter name, and gives that field focus.
        int len = mFirstName.length();
        mFirstName.setSelection(len);
        mFirstName.requestFocus();
    }

    private boolean isContactSaved() {
        return mIsContactSaved;
    }

    private void setContactSaved(boolean bContactSaved) {
        mIsContactSaved = bContactSaved;
    }

    /**
     * Reports whether Back should start a save. Only the first call can return true, because it
     * latches mIsContactSaved. With the force flag set it returns true directly. Otherwise it
     * compares each baseline with the widget's current text and returns at the first difference.
     * For a tab that was never built, both baseline and widget are null, so compareTo throws
     * NullPointerException; the catch swallows it and the field counts as unchanged. Example:
     * first name loaded as "Ann" and edited to "Anna" gives a nonzero compareTo, so the method
     * returns true.
     */
    private boolean isNeedSaveContact() {
        boolean isNeedSave = false;
        // The latch is set before any comparison, so even a call that returns false uses up the
        // one check.
        if (isContactSaved() == false) {
            setContactSaved(true);
            if (mIsNeedSaveContact) {
                isNeedSave = true;
            } else {
                // Profile tab data
                try {
                    // File-as compares the text of the spinner's selected item, not its position,
                    // with the baseline taken in backupProfile.
                    if (mFileAsString.compareTo(mFileAsSpinner.getSelectedItem().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {
                }

                // The remaining profile fields follow the same pattern: a difference returns true
                // at once, while equal text or a swallowed NullPointerException moves on to the
                // next field.
                try {
                    if (mFirstNameString.compareTo(mFirstName.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {
                }
                try {
                    if (mMiddleNameString.compareTo(mMiddleName.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {
                }
                try {
                    if (mLastNameString.compareTo(mLastName.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {
                }
                try {
                    if (mCompanyNameString.compareTo(mCompanyName.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {
                }
                try {
                    if (mJobTitleString.compareTo(mJobTitle.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {
                }
                try {
                    if (mDepartmentString.compareTo(mDepartment.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {
                }
                try {
                    if (mOfficeLocationString.compareTo(mOfficeLocation.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mManagerString.compareTo(mManager.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mAssistantString.compareTo(mAssistant.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mNickNameString.compareTo(mNickName.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mSpouseString.compareTo(mSpouse.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}

                // Contact tab data
                try {
                    // Contact tab fields. When that tab was never opened, every comparison here
                    // throws and is skipped.
                    if (mWork1PhoneString.compareTo(mWork1Phone.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mWork2PhoneString.compareTo(mWork2Phone.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mHome1PhoneString.compareTo(mHome1Phone.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mHome2PhoneString.compareTo(mHome2Phone.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mMobilePhoneString.compareTo(mMobilePhone.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mWorkFaxString.compareTo(mWorkFax.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mHomeFaxString.compareTo(mHomeFax.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mCompanyPhoneString.compareTo(mCompanyPhone.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mPagerString.compareTo(mPager.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mAssistantPhoneString.compareTo(mAssistantPhone.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mCarPhoneString.compareTo(mCarPhone.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mRadioPhoneString.compareTo(mRadioPhone.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mEmail1String.compareTo(mEmail1.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mEmail2String.compareTo(mEmail2.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mEmail3String.compareTo(mEmail3.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mIMAddress1String.compareTo(mIMAddress1.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mIMAddress2String.compareTo(mIMAddress2.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mIMAddress3String.compareTo(mIMAddress3.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mWebPageString.compareTo(mWebPage.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}

                // Address tab data
                try {
                    // Address tab fields, skipped the same way when the address tab was never
                    // opened.
                    if (mWorkStreetString.compareTo(mWorkStreet.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mWorkCityString.compareTo(mWorkCity.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mWorkStateString.compareTo(mWorkState.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mWorkPostalString.compareTo(mWorkPostal.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mWorkCountryString.compareTo(mWorkCountry.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mHomeStreetString.compareTo(mHomeStreet.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mHomeCityString.compareTo(mHomeCity.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mHomeStateString.compareTo(mHomeState.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mHomePostalString.compareTo(mHomePostal.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mHomeCountryString.compareTo(mHomeCountry.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mOtherStreetString.compareTo(mOtherStreet.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mOtherCityString.compareTo(mOtherCity.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mOtherStateString.compareTo(mOtherState.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mOtherPostalString.compareTo(mOtherPostal.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
                try {
                    if (mOtherCountryString.compareTo(mOtherCountry.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}

                // Notes data
                try {
                    // The notes baseline was recorded after carriage returns were stripped, so
                    // only edits made on screen differ here.
                    if (mNotesString.compareTo(mNotes.getText().toString()) != 0) {
                        isNeedSave = true;
                        return isNeedSave;
                    }
                } catch (NullPointerException e) {}
            }
        }
        // Reached with false when the check was already used, or when every compared field matched
        // or was skipped.
        return isNeedSave;
    }

    /*
     * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the Save and Discard items with their icons.
        menu.add(Menu.NONE, SAVE_CONTACT, 0, R.string.menu_save).setIcon(R.drawable.ic_menu_save);
        menu.add(Menu.NONE, DISCARD, 0, R.string.menu_discard).setIcon(R.drawable.ic_menu_discard);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case SAVE_CONTACT: {
            // Save from the menu runs with backKey false. When nothing is written, the task shows
            // please_input_information_message and keeps the screen open so data can still be
            // entered.
            new ProgressAsyncTask(getString(R.string.please_input_information_message), false)
                    .execute();
        }
            break;

        case DISCARD:
            // Discard finishes at once; the cursor is still closed in onDestroy.
            finish();
            break;

        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View createTabContent(String tag) {
        // Each branch keeps the same order: bind the widgets, fill them from the cursor and
        // extras, set the built flag, then record the baseline. The baseline must come after
        // loading so that it holds the loaded text and not empty fields; otherwise every loaded
        // value would look like an edit.
        View v = null;
        LayoutInflater factory = LayoutInflater.from(this);

        if (tag.equals(TAB_PROFILE)) {
            v = factory.inflate(R.layout.contacts_profile_tab_layout, null);
            getProfileTabControlsInstance(v);
            loadProfileData();
            mIsCreateProfileTap = true;
            backupProfile();
        } else if (tag.equals(TAB_CONTACT)) {
            v = factory.inflate(R.layout.contacts_contact_tab_layout, null);
            getContactTabControlsInstance(v);
            loadContactData();
            mIsCreateContactTap = true;
            backupContact();
        } else if (tag.equals(TAB_ADDRESS)) {
            v = factory.inflate(R.layout.contacts_address_tab_layout, null);
            getAddressTabControlsInstance(v);
            loadAddressData();
            mIsCreateAddressTap = true;
            backupAddress();
        } else if (tag.equals(TAB_NOTES)) {
            v = factory.inflate(R.layout.contacts_details_tab_layout, null);
            getDetailTapControlsInstance(v);
            loadDetailData();
            mIsCreateDetailTap = true;
            backupNote();
        }

        // An unknown tag returns null.
        return v;
    }

    // Layouts
    private void getProfileTabControlsInstance(View view) {
        // Binds the profile widgets from the newly inflated view; the loaders and save helpers
        // rely on these being non-null once the tab is built.
        mFirstName = (EditText)view.findViewById(R.id.first_name);
        mMiddleName = (EditText)view.findViewById(R.id.middle_name);
        mLastName = (EditText)view.findViewById(R.id.last_name);
        mCompanyName = (EditText)view.findViewById(R.id.company_name);
        mJobTitle = (EditText)view.findViewById(R.id.job_title);
        mDepartment = (EditText)view.findViewById(R.id.department);
        mOfficeLocation = (EditText)view.findViewById(R.id.office_location);
        mManager = (EditText)view.findViewById(R.id.manager);
        mAssistant = (EditText)view.findViewById(R.id.assistant);
        mNickName = (EditText)view.findViewById(R.id.nick_name);
        mSpouse = (EditText)view.findViewById(R.id.spouse);
        mFileAsSpinner = (Spinner)view.findViewById(R.id.file_as_spinner);
    }

    /**
     * Binds the phone, e-mail, IM and web page widgets of the contact tab.
     */
    private void getContactTabControlsInstance(View view) {
        mWork1Phone = (EditText)view.findViewById(R.id.work1);
        mWork2Phone = (EditText)view.findViewById(R.id.work2);
        mHome1Phone = (EditText)view.findViewById(R.id.home1);
        mHome2Phone = (EditText)view.findViewById(R.id.home2);
        mMobilePhone = (EditText)view.findViewById(R.id.mobile);
        mWorkFax = (EditText)view.findViewById(R.id.work_fax);
        mHomeFax = (EditText)view.findViewById(R.id.home_fax);
        mCompanyPhone = (EditText)view.findViewById(R.id.company);
        mPager = (EditText)view.findViewById(R.id.pager);
        mAssistantPhone = (EditText)view.findViewById(R.id.assistant_phone);
        mCarPhone = (EditText)view.findViewById(R.id.car);
        mRadioPhone = (EditText)view.findViewById(R.id.radio);

        mEmail1 = (EditText)view.findViewById(R.id.email1);
        mEmail2 = (EditText)view.findViewById(R.id.email2);
        mEmail3 = (EditText)view.findViewById(R.id.email3);

        mIMAddress1 = (EditText)view.findViewById(R.id.im_address_1);
        mIMAddress2 = (EditText)view.findViewById(R.id.im_address_2);
        mIMAddress3 = (EditText)view.findViewById(R.id.im_address_3);

        mWebPage = (EditText)view.findViewById(R.id.web_page);
    }

    /**
     * Binds the work, home and other address widgets.
     */
    private void getAddressTabControlsInstance(View view) {
        mWorkStreet = (EditText)view.findViewById(R.id.work_street);
        mWorkCity = (EditText)view.findViewById(R.id.work_city);
        mWorkState = (EditText)view.findViewById(R.id.work_state);
        mWorkPostal = (EditText)view.findViewById(R.id.work_postal);
        mWorkCountry = (EditText)view.findViewById(R.id.work_country);

        mHomeStreet = (EditText)view.findViewById(R.id.home_street);
        mHomeCity = (EditText)view.findViewById(R.id.home_city);
        mHomeState = (EditText)view.findViewById(R.id.home_state);
        mHomePostal = (EditText)view.findViewById(R.id.home_postal);
        mHomeCountry = (EditText)view.findViewById(R.id.home_country);

        mOtherStreet = (EditText)view.findViewById(R.id.other_street);
        mOtherCity = (EditText)view.findViewById(R.id.other_city);
        mOtherState = (EditText)view.findViewById(R.id.other_state);
        mOtherPostal = (EditText)view.findViewById(R.id.other_postal);
        mOtherCountry = (EditText)view.findViewById(R.id.other_country);
    }

    /**
     * Binds the single notes widget.
     */
    private void getDetailTapControlsInstance(View view) {
        mNotes = (EditText)view.findViewById(R.id.notes);
    }

    // Fill views by data
    private void loadProfileData() {
        // Fills the profile widgets from the stored row when editing. moveToFirst also guards an
        // empty result: with no row, nothing comes from the cursor.
        if ((mCursor != null) && mCursor.moveToFirst()) {
            mFirstName.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("first_name")));
            mMiddleName.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("middle_name")));
            mLastName.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("last_name")));

            mCompanyName.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("company")));
            mJobTitle.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("job_title")));
            mDepartment.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("department")));
            mOfficeLocation.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("office_location")));
            mManager.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("manager_name")));
            mAssistant.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("assistant_name")));
            mNickName.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("nick_name")));
            mSpouse.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("spouse")));
        }

        // The name extras are applied after the cursor values and without any check, so they
        // override the stored names. An absent extra passes null, which a TextView shows as empty
        // text.
        mFirstName.setText(mIntent.getStringExtra("FirstName"));
        mMiddleName.setText(mIntent.getStringExtra("MiddleName"));
        mLastName.setText(mIntent.getStringExtra("LastName"));
        // The spinner position comes from ContactsUtils.getIndexByFileAsFormat applied to the
        // FileAs extra.
        mFileAsSpinner.setSelection(ContactsUtils.getIndexByFileAsFormat(this, mIntent
                .getStringExtra("FileAs")));
    }

    /**
     * Puts an intent-supplied number into the widget that matches its type label. Element i of
     * mPhoneTypeArray selects one widget; for example, a type equal to element 3 fills work 1 and
     * element 0 fills mobile. A null type, or a label matching none of elements 0 to 11, leaves
     * every widget unchanged. The chain reads elements in order and stops at the first match, so
     * with fewer than 12 elements an unmatched label throws ArrayIndexOutOfBoundsException.
     */
    private void loadPhoneNumberData(String phoneType, String phoneNumber) {
        if (phoneType != null) {
            if (phoneType.equals(mPhoneTypeArray[0])) {
                mMobilePhone.setText(phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[1])) {
                mHome1Phone.setText(phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[2])) {
                mHome2Phone.setText(phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[3])) {
                mWork1Phone.setText(phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[4])) {
                mWork2Phone.setText(phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[5])) {
                mHomeFax.setText(phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[6])) {
                mWorkFax.setText(phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[7])) {
                mCarPhone.setText(phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[8])) {
                mRadioPhone.setText(phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[9])) {
                mCompanyPhone.setText(phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[10])) {
                mPager.setText(phoneNumber);
            } else if (phoneType.equals(mPhoneTypeArray[11])) {
                mAssistantPhone.setText(phoneNumber);
            }
        }
    }

    /**
     * Same dispatch for e-mail: a type equal to element 0, 1 or 2 fills e-mail 1, 2 or 3. A null
     * or unmatched type changes nothing.
     */
    private void loadEmailAddressData(String emailType, String emailAddress) {
        if (emailType !=  null) {
            if (emailType.equals(mEmailTypeArray[0])) {
                mEmail1.setText(emailAddress);
            } else if (emailType.equals(mEmailTypeArray[1])) {
                mEmail2.setText(emailAddress);
            } else if (emailType.equals(mEmailTypeArray[2])) {
                mEmail3.setText(emailAddress);
            }
        }
    }

    /**
     * Uses the same index order as loadPhoneNumberData but writes a column instead of a widget.
     * The two methods must keep one mapping; for example, element 9 pairs the company widget with
     * company_main_phone in both. phoneType must be non-null, which saveContact ensures by
     * checking it is non-empty first.
     */
    private void savePhoneNumberData(ContentValues values, String phoneType, String phoneNumber) {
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
            values.put("assistant_phone", phoneNumber);
        }
    }

    /**
     * E-mail counterpart of loadEmailAddressData: element 0, 1 or 2 writes email1, email2 or
     * email3. emailType must be non-null.
     */
    private void saveEmailAddressData(ContentValues values, String emailType, String emailAddress) {
        if (emailType.equals(mEmailTypeArray[0])) {
            values.put("email1", emailAddress);
        } else if (emailType.equals(mEmailTypeArray[1])) {
            values.put("email2", emailAddress);
        } else if (emailType.equals(mEmailTypeArray[2])) {
            values.put("email3", emailAddress);
        }
    }

    /**
     * Fills the contact tab from the stored row, then applies the PhoneType/PhoneNumber and
     * EmailType/EmailAddress extras on top. An intent-supplied value therefore replaces the stored
     * value of its type.
     */
    private void loadContactData() {
        if ((mCursor != null) && mCursor.moveToFirst()) {
            mWork1Phone.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("work_phone")));
            mWork2Phone.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("work2_phone")));
            mHome1Phone.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("home_phone")));
            mHome2Phone.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("home2_phone")));
            mMobilePhone.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("mobile_phone")));
            mWorkFax.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("work_fax")));
            mHomeFax.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("home_fax")));
            mCompanyPhone.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("company_main_phone")));
            mPager.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("pager")));
            mAssistantPhone.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("assistant_phone")));
            mCarPhone.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("car_phone")));
            mRadioPhone.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("radio_phone")));

            mEmail1.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("email1")));
            mEmail2.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("email2")));
            mEmail3.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("email3")));

            mIMAddress1.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("im_address")));
            mIMAddress2.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("im_address2")));
            mIMAddress3.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("im_address3")));

            mWebPage.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("web_page")));
        }

        // The extras are applied even when editing, after the cursor values, so backupContact
        // records the prefilled values as unchanged.
        String phoneType = mIntent.getStringExtra("PhoneType");
        String phoneNumber = mIntent.getStringExtra("PhoneNumber");
        loadPhoneNumberData(phoneType, phoneNumber);

        String emailType = mIntent.getStringExtra("EmailType");
        String emailAddress = mIntent.getStringExtra("EmailAddress");
        loadEmailAddressData(emailType, emailAddress);
    }

    /**
     * The address tab has no intent prefill. Without a cursor row its widgets stay empty.
     */
    private void loadAddressData() {
        if ((mCursor != null) && mCursor.moveToFirst()) {
            mWorkStreet.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("work_street")));
            mWorkCity.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("work_city")));
            mWorkState.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("work_state")));
            mWorkPostal.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("work_postal_code")));
            mWorkCountry.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("work_country")));

            mHomeStreet.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("home_street")));
            mHomeCity.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("home_city")));
            mHomeState.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("home_state")));
            mHomePostal.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("home_postal_code")));
            mHomeCountry.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("home_country")));

            mOtherStreet.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("other_street")));
            mOtherCity.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("other_city")));
            mOtherState.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("other_state")));
            mOtherPostal.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("other_postal_code")));
            mOtherCountry.setText(mCursor.getString(mCursor
                    .getColumnIndexOrThrow("other_country")));
        }
    }

    /**
     * Stored bodies may hold CRLF line endings; removing every \r leaves plain newlines, so
     * "a\r\nb" becomes "a\nb". The emptiness check keeps replace from running on null. backupNote
     * records this stripped text, and saveDetailData writes it back.
     */
    private void loadDetailData() {
        if ((mCursor != null) && mCursor.moveToFirst()) {
            String noteString = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("body"));
            if (!TextUtils.isEmpty(noteString)) {
                noteString = noteString.replace("\r", "");
            }
            mNotes.setText(noteString);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true to consume Back when a save is started; the task finishes the activity
        // afterwards.
        boolean result = true;
        // Because && short-circuits, isNeedSaveContact runs only for Back, so other keys do not
        // use up the one-time check.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && isNeedSaveContact()) {
            // backKey true: when nothing is written for an existing contact, the task deletes that
            // contact, and the screen closes in either case.
            new ProgressAsyncTask(
                    getString(R.string.contact_empty_value_alert_message), true)
                    .execute();
        } else {
            // All other keys, and Back with no detected change, get the default handling.
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * Builds ContentValues from the built tabs and the intent extras, then writes them; it returns
     * true only when a write happens. Each save helper also recomputes its tab's empty flag, and
     * the final condition reads those flags, so the helpers must run first. It runs on
     * ProgressAsyncTask's background thread.
     */
    private boolean saveContact() {
        boolean result = false;
        ContentValues values = new ContentValues();

        // A photo in the PhotoData extra is stored in the picture column; without that extra the
        // column is not put.
        byte[] photoData = mIntent.getByteArrayExtra("PhotoData");
        if (photoData != null) {
            values.put("picture", photoData);
        }

        // With the profile tab unbuilt, no profile column is put and mIsProfileDataEmpty keeps its
        // default of true.
        if (mIsCreateProfileTap) {
            saveProfileData(values);
        }

        if (mIsCreateContactTap) {
            saveContactData(values);
        } else {
            // With the contact tab unbuilt, only the intent's phone and e-mail are saved, each
            // only when both its type and its value are non-empty.
            String phoneType = mIntent.getStringExtra("PhoneType");
            String phoneNumber = mIntent.getStringExtra("PhoneNumber");
            if (!TextUtils.isEmpty(phoneType) && !TextUtils.isEmpty(phoneNumber)) {
                savePhoneNumberData(values, phoneType, phoneNumber);
            }

            String emailType = mIntent.getStringExtra("EmailType");
            String emailAddress = mIntent.getStringExtra("EmailAddress");
            if (!TextUtils.isEmpty(emailType) && !TextUtils.isEmpty(emailAddress)) {
                saveEmailAddressData(values, emailType, emailAddress);
            }

            // This emptiness test looks only at the two values and not their types, so a number
            // with an empty type counts as data even though it was not put.
            if (TextUtils.isEmpty(phoneNumber) && TextUtils.isEmpty(emailAddress)) {
                mIsContactDataEmpty = true;
            } else {
                mIsContactDataEmpty = false;
            }
        }

        // An unbuilt address or notes tab puts no columns and leaves its empty flag true.
        if (mIsCreateAddressTap) {
            saveAddressData(values);
        }

        if (mIsCreateDetailTap) {
            saveDetailData(values);
        }

        // Categories are always put: null when the CategoryIndex extra is empty, otherwise the
        // names that UiUtils.getCategoryNames builds from it.
        String catgoryIndex = mIntent.getStringExtra("CategoryIndex");
        if (TextUtils.isEmpty(catgoryIndex)) {
            values.putNull("categories");
        } else {
            values.put("categories", UiUtils.getCategoryNames(this, catgoryIndex,
                    true));
        }

        // Save when any opened tab has data, or when an edited contact still has some field filled
        if (!mIsProfileDataEmpty || !mIsContactDataEmpty
                || !mIsAddressDataEmpty || !mIsDetailDataEmpty
                || (mItemRid != -1 && !isAllFieldEmpty())) {
            // Edit
            if (mItemRid != -1) {
                // Reached for an edit when some built tab holds data, or when isAllFieldEmpty
                // still finds a stored or on-screen value. Example: a contact with a stored mobile
                // number, only the profile tab opened and all names cleared, and no phone or
                // e-mail extras. Every empty flag is true, but isAllFieldEmpty sees the stored
                // number and returns false, so this update runs.
                Uri uri = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI, mItemRid);
                getContentResolver().update(uri, values, null, null);
            } else {
                // Create
                EasContacts.Contacts.addToFolder(this.getContentResolver(), values,
                        mCurrentFolderRid);
            }
            // true after either the update or the insert. When the condition fails, nothing is
            // written and false is returned; the task then acts according to backKey.
            result = true;
        }
        return result;
    }

    /**
     * Puts every profile column, empty strings included, so an edit can clear stored values. Sets
     * mIsProfileDataEmpty to true only when all eleven text fields are empty.
     */
    private void saveProfileData(ContentValues values) {
        String firstNameString = mFirstName.getText().toString();
        String middleNameString = mMiddleName.getText().toString();
        String lastNameString = mLastName.getText().toString();
        String companyString = mCompanyName.getText().toString();
        String jobTitleString = mJobTitle.getText().toString();
        String departmentString = mDepartment.getText().toString();
        String officeLocationString = mOfficeLocation.getText().toString();
        String managerString = mManager.getText().toString();
        String assistantString = mAssistant.getText().toString();
        String nickNameString = mNickName.getText().toString();
        String spouseString = mSpouse.getText().toString();

        // file_as is derived from the spinner position together with the names and company by
        // ContactsUtils.getFileAs. A null result is stored as an empty string, so the column is
        // always put.
        String fileAsFormat = ContactsUtils.getFileAs(mFileAsSpinner.getSelectedItemPosition(),
                firstNameString, middleNameString, lastNameString, companyString);

        if (fileAsFormat != null) {
            values.put("file_as", fileAsFormat);
        } else {
            values.put("file_as", "");
        }
        values.put("first_name", firstNameString);
        values.put("middle_name", middleNameString);
        values.put("last_name", lastNameString);
        values.put("company", companyString);
        values.put("job_title", jobTitleString);
        values.put("department", departmentString);
        values.put("office_location", officeLocationString);
        values.put("manager_name", managerString);
        values.put("assistant_name", assistantString);
        values.put("nick_name", nickNameString);
        values.put("spouse", spouseString);

        // The emptiness test leaves out file_as, so a profile whose only change is the file-as
        // choice still counts as empty.
        if ((TextUtils.isEmpty(firstNameString))
                && (TextUtils.isEmpty(middleNameString))
                && (TextUtils.isEmpty(lastNameString))
                && (TextUtils.isEmpty(companyString))
                && (TextUtils.isEmpty(jobTitleString))
                && (TextUtils.isEmpty(departmentString))
                && (TextUtils.isEmpty(officeLocationString))
                && (TextUtils.isEmpty(managerString))
                && (TextUtils.isEmpty(assistantString))
                && (TextUtils.isEmpty(nickNameString))
                && (TextUtils.isEmpty(spouseString))) {
            mIsProfileDataEmpty = true;
        } else {
            mIsProfileDataEmpty = false;
        }
    }

    /**
     * Puts all 19 contact-tab columns: 12 phones, 3 e-mails, 3 IM addresses and the web page. This
     * replaces the intent-only emptiness estimate that saveContact uses when the tab is unbuilt.
     */
    private void saveContactData(ContentValues values) {
        String work1Phone = mWork1Phone.getText().toString();
        String work2Phone = mWork2Phone.getText().toString();
        String home1Phone = mHome1Phone.getText().toString();
        String home2Phone = mHome2Phone.getText().toString();
        String mobilePhone = mMobilePhone.getText().toString();
        String workFax = mWorkFax.getText().toString();
        String homeFax = mHomeFax.getText().toString();
        String companyPhone = mCompanyPhone.getText().toString();
        String pager = mPager.getText().toString();
        String assistantPhone = mAssistantPhone.getText().toString();
        String carPhone = mCarPhone.getText().toString();
        String radioPhone = mRadioPhone.getText().toString();

        String email1 = mEmail1.getText().toString();
        String email2 = mEmail2.getText().toString();
        String email3 = mEmail3.getText().toString();

        String imAddress1 = mIMAddress1.getText().toString();
        String imAddress2 = mIMAddress2.getText().toString();
        String imAddress3 = mIMAddress3.getText().toString();

        String webPage = mWebPage.getText().toString();

        values.put("work_phone", work1Phone);
        values.put("work2_phone", work2Phone);
        values.put("home_phone", home1Phone);
        values.put("home2_phone", home2Phone);
        values.put("mobile_phone", mobilePhone);
        values.put("work_fax", workFax);
        values.put("home_fax", homeFax);
        values.put("company_main_phone", companyPhone);
        values.put("pager", pager);
        values.put("assistant_phone", assistantPhone);
        values.put("car_phone", carPhone);
        values.put("radio_phone", radioPhone);

        values.put("email1", email1);
        values.put("email2", email2);
        values.put("email3", email3);

        values.put("im_address", imAddress1);
        values.put("im_address2", imAddress2);
        values.put("im_address3", imAddress3);

        values.put("web_page", webPage);

        // One non-empty value among the 19 is enough to mark the contact tab as holding data.
        if ((TextUtils.isEmpty(work1Phone)) &&
                (TextUtils.isEmpty(work2Phone)) &&
                (TextUtils.isEmpty(home1Phone)) &&
                (TextUtils.isEmpty(home2Phone)) &&
                (TextUtils.isEmpty(mobilePhone)) &&
                (TextUtils.isEmpty(workFax)) &&
                (TextUtils.isEmpty(homeFax)) &&
                (TextUtils.isEmpty(companyPhone)) &&
                (TextUtils.isEmpty(pager)) &&
                (TextUtils.isEmpty(assistantPhone)) &&
                (TextUtils.isEmpty(carPhone)) &&
                (TextUtils.isEmpty(radioPhone)) &&
                (TextUtils.isEmpty(email1)) &&
                (TextUtils.isEmpty(email2)) &&
                (TextUtils.isEmpty(email3)) &&
                (TextUtils.isEmpty(imAddress1)) &&
                (TextUtils.isEmpty(imAddress2)) &&
                (TextUtils.isEmpty(imAddress3)) &&
                (TextUtils.isEmpty(webPage))) {
            mIsContactDataEmpty = true;
        } else {
            mIsContactDataEmpty = false;
        }
    }

    /**
     * Puts all 15 address columns, five for each of work, home and other, empty strings included.
     */
    private void saveAddressData(ContentValues values) {
        String workStreet = mWorkStreet.getText().toString();
        String workCity = mWorkCity.getText().toString();
        String workState = mWorkState.getText().toString();
        String workPostal = mWorkPostal.getText().toString();
        String workCountry = mWorkCountry.getText().toString();

        String homeStreet = mHomeStreet.getText().toString();
        String homeCity = mHomeCity.getText().toString();
        String homeState = mHomeState.getText().toString();
        String homePostal = mHomePostal.getText().toString();
        String homeCountry = mHomeCountry.getText().toString();

        String otherStreet = mOtherStreet.getText().toString();
        String otherCity = mOtherCity.getText().toString();
        String otherState = mOtherState.getText().toString();
        String otherPostal = mOtherPostal.getText().toString();
        String otherCountry = mOtherCountry.getText().toString();

        values.put("work_street", workStreet);
        values.put("work_city", workCity);
        values.put("work_state", workState);
        values.put("work_postal_code", workPostal);
        values.put("work_country", workCountry);

        values.put("home_street", homeStreet);
        values.put("home_city", homeCity);
        values.put("home_state", homeState);
        values.put("home_postal_code", homePostal);
        values.put("home_country", homeCountry);

        values.put("other_street", otherStreet);
        values.put("other_city", otherCity);
        values.put("other_state", otherState);
        values.put("other_postal_code", otherPostal);
        values.put("other_country", otherCountry);

        // mIsAddressDataEmpty becomes true only when every one of the 15 values is empty.
        if ((TextUtils.isEmpty(workStreet)) &&
                (TextUtils.isEmpty(workCity)) &&
                (TextUtils.isEmpty(workState)) &&
                (TextUtils.isEmpty(workPostal)) &&
                (TextUtils.isEmpty(workCountry)) &&
                (TextUtils.isEmpty(homeStreet)) &&
                (TextUtils.isEmpty(homeCity)) &&
                (TextUtils.isEmpty(homeState)) &&
                (TextUtils.isEmpty(homePostal)) &&
                (TextUtils.isEmpty(homeCountry)) &&
                (TextUtils.isEmpty(otherStreet)) &&
                (TextUtils.isEmpty(otherCity)) &&
                (TextUtils.isEmpty(otherState)) &&
                (TextUtils.isEmpty(otherPostal)) &&
                (TextUtils.isEmpty(otherCountry))) {
            mIsAddressDataEmpty = true;
        } else {
            mIsAddressDataEmpty = false;
        }
    }

    /**
     * Writes the notes text to the body column; an empty note sets mIsDetailDataEmpty.
     */
    private void saveDetailData(ContentValues values) {
        String notes = mNotes.getText().toString();
        values.put("body", notes);

        if (TextUtils.isEmpty(notes)) {
            mIsDetailDataEmpty = true;
        } else {
            mIsDetailDataEmpty = false;
        }
    }

    // Checks whether every field is empty: stored values are read from the cursor,
    // then overridden by the screen values of every tab that has been opened.
    private boolean isAllFieldEmpty() {
        // Only saveContact calls this, for edits, where an unbuilt tab's default empty flag says
        // nothing about the stored row. Example: a stored work city, the address tab never opened
        // and everything else empty. No screen value overrides the city, so the method returns
        // false. File-as, categories and picture are not checked.
        boolean result = false;

        // Name, phone and e-mail data
        String profileFirstName = null;
        String profileMiddleName = null;
        String profileLastName = null;
        String profileMobilePhone = null;
        String profileHome1Phone = null;
        String profileHome2Phone = null;
        String profileWork1Phone = null;
        String profileWork2Phone = null;
        String profileHomeFax = null;
        String profileWorkFax = null;
        String profileCarPhone = null;
        String profileRadioPhone = null;
        String profileCompanyPhone = null;
        String profilePager = null;
        String profileAssistantPhone = null;
        String profileEmail1 = null;
        String profileEmail2 = null;
        String profileEmail3 = null;

        // Address data
        String contactWorkStreet = null;
        String contactWorkCity = null;
        String contactWorkState = null;
        String contactWorkPostal = null;
        String contactWorkCountry = null;
        String contactHomeStreet = null;
        String contactHomeCity = null;
        String contactHomeState = null;
        String contactHomePostal = null;
        String contactHomeCountry = null;
        String contactOtherStreet = null;
        String contactOtherCity = null;
        String contactOtherState = null;
        String contactOtherPostal = null;
        String contactOtherCountry = null;

        // Remaining profile data
        String profileCompany = null;
        String profileDepartment = null;
        String profileJobTitle = null;
        String profileOfficeLocation = null;
        String profileManager = null;
        String profileAssistant = null;
        String profileNickName = null;
        String profileSpouse = null;

        // IM addresses and web page
        String addressImAddress1 = null;
        String addressImAddress2 = null;
        String addressImAddress3 = null;

        String addressWebpage = null;

        // Notes data
        String notesBody = null;

        // Read originally data
        if ((mCursor != null) && mCursor.moveToFirst()) {
            // getString returns null for a null column, and TextUtils.isEmpty treats null as
            // empty, so missing values count as empty.
            profileFirstName = mCursor.getString(mCursor.getColumnIndexOrThrow("first_name"));
            profileMiddleName = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("middle_name"));
            profileLastName = mCursor.getString(mCursor.getColumnIndexOrThrow("last_name"));
            profileMobilePhone = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("mobile_phone"));
            profileHome1Phone = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("home_phone"));
            profileHome2Phone = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("home2_phone"));
            profileWork1Phone = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("work_phone"));
            profileWork2Phone = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("work2_phone"));
            profileHomeFax = mCursor.getString(mCursor.getColumnIndexOrThrow("home_fax"));
            profileWorkFax = mCursor.getString(mCursor.getColumnIndexOrThrow("work_fax"));
            profileCarPhone = mCursor.getString(mCursor.getColumnIndexOrThrow("car_phone"));
            profileRadioPhone = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("radio_phone"));
            profileCompanyPhone = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("company_main_phone"));
            profilePager = mCursor.getString(mCursor.getColumnIndexOrThrow("pager"));
            profileAssistantPhone = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("assistant_phone"));
            profileEmail1 = mCursor.getString(mCursor.getColumnIndexOrThrow("email1"));
            profileEmail2 = mCursor.getString(mCursor.getColumnIndexOrThrow("email2"));
            profileEmail3 = mCursor.getString(mCursor.getColumnIndexOrThrow("email3"));

            contactWorkStreet = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("work_street"));
            contactWorkCity = mCursor.getString(mCursor.getColumnIndexOrThrow("work_city"));
            contactWorkState = mCursor.getString(mCursor.getColumnIndexOrThrow("work_state"));
            contactWorkPostal = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("work_postal_code"));
            contactWorkCountry = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("work_country"));
            contactHomeStreet = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("home_street"));
            contactHomeCity = mCursor.getString(mCursor.getColumnIndexOrThrow("home_city"));
            contactHomeState = mCursor.getString(mCursor.getColumnIndexOrThrow("home_state"));
            contactHomePostal = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("home_postal_code"));
            contactHomeCountry = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("home_country"));
            contactOtherStreet = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("other_street"));
            contactOtherCity = mCursor.getString(mCursor.getColumnIndexOrThrow("other_city"));
            contactOtherState = mCursor
                    .getString(mCursor.getColumnIndexOrThrow("other_state"));
            contactOtherPostal = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("other_postal_code"));
            contactOtherCountry = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("other_country"));

            profileCompany = mCursor.getString(mCursor.getColumnIndexOrThrow("company"));
            profileDepartment = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("department"));
            profileJobTitle = mCursor.getString(mCursor.getColumnIndexOrThrow("job_title"));
            profileOfficeLocation = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("office_location"));
            profileManager = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("manager_name"));
            profileAssistant = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("assistant_name"));
            profileNickName = mCursor.getString(mCursor.getColumnIndexOrThrow("nick_name"));
            profileSpouse = mCursor.getString(mCursor.getColumnIndexOrThrow("spouse"));

            addressImAddress1 = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("im_address"));
            addressImAddress2 = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("im_address2"));
            addressImAddress3 = mCursor.getString(mCursor
                    .getColumnIndexOrThrow("im_address3"));

            addressWebpage = mCursor.getString(mCursor.getColumnIndexOrThrow("web_page"));

            notesBody = mCursor.getString(mCursor.getColumnIndexOrThrow("body"));
        }

        // Read by screen data
        // Profile tab screen data
        if (mIsCreateProfileTap) {
            // Screen values replace stored ones only for tabs that were built, because the other
            // tabs' widgets are null. A field cleared on screen therefore counts as empty even if
            // the row still holds it.
            profileFirstName = mFirstName.getText().toString();
            profileMiddleName = mMiddleName.getText().toString();
            profileLastName = mLastName.getText().toString();
            profileCompany = mCompanyName.getText().toString();
            profileJobTitle = mJobTitle.getText().toString();
            profileDepartment = mDepartment.getText().toString();
            profileOfficeLocation = mOfficeLocation.getText().toString();
            profileManager = mManager.getText().toString();
            profileAssistant = mAssistant.getText().toString();
            profileNickName = mNickName.getText().toString();
            profileSpouse = mSpouse.getText().toString();
        }

        // Contact tab screen data
        if (mIsCreateContactTap) {
            // The contact tab also supplies the IM addresses and web page, despite their local
            // names.
            profileWork1Phone = mWork1Phone.getText().toString();
            profileWork2Phone = mWork2Phone.getText().toString();
            profileHome1Phone = mHome1Phone.getText().toString();
            profileHome2Phone = mHome2Phone.getText().toString();
            profileMobilePhone = mMobilePhone.getText().toString();
            profileWorkFax = mWorkFax.getText().toString();
            profileHomeFax = mHomeFax.getText().toString();
            profileCompanyPhone = mCompanyPhone.getText().toString();
            profilePager = mPager.getText().toString();
            profileAssistantPhone = mAssistantPhone.getText().toString();
            profileCarPhone = mCarPhone.getText().toString();
            profileRadioPhone = mRadioPhone.getText().toString();
            profileEmail1 = mEmail1.getText().toString();
            profileEmail2 = mEmail2.getText().toString();
            profileEmail3 = mEmail3.getText().toString();

            addressImAddress1 = mIMAddress1.getText().toString();
            addressImAddress2 = mIMAddress2.getText().toString();
            addressImAddress3 = mIMAddress3.getText().toString();
            addressWebpage = mWebPage.getText().toString();
        }

        // Address tab screen data
        if (mIsCreateAddressTap) {
            // Address values from the screen, taken only when the address tab was built.
            contactWorkStreet = mWorkStreet.getText().toString();
            contactWorkCity = mWorkCity.getText().toString();
            contactWorkState = mWorkState.getText().toString();
            contactWorkPostal = mWorkPostal.getText().toString();
            contactWorkCountry = mWorkCountry.getText().toString();

            contactHomeStreet = mHomeStreet.getText().toString();
            contactHomeCity = mHomeCity.getText().toString();
            contactHomeState = mHomeState.getText().toString();
            contactHomePostal = mHomePostal.getText().toString();
            contactHomeCountry = mHomeCountry.getText().toString();

            contactOtherStreet = mOtherStreet.getText().toString();
            contactOtherCity = mOtherCity.getText().toString();
            contactOtherState = mOtherState.getText().toString();
            contactOtherPostal = mOtherPostal.getText().toString();
            contactOtherCountry = mOtherCountry.getText().toString();
        }

        // Notes tab screen data
        if (mIsCreateDetailTap) {
            // The notes text on screen still holds no carriage returns, as loadDetailData removed
            // them.
            notesBody = mNotes.getText().toString();
        }

        // All 46 values must be empty for true; a single non-empty value anywhere gives false.
        if ( // Names, phones and e-mails
                (TextUtils.isEmpty(profileFirstName)) &&
                        (TextUtils.isEmpty(profileMiddleName)) &&
                        (TextUtils.isEmpty(profileLastName)) &&
                        (TextUtils.isEmpty(profileMobilePhone)) &&
                        (TextUtils.isEmpty(profileHome1Phone)) &&
                        (TextUtils.isEmpty(profileHome2Phone)) &&
                        (TextUtils.isEmpty(profileWork1Phone)) &&
                        (TextUtils.isEmpty(profileWork2Phone)) &&
                        (TextUtils.isEmpty(profileHomeFax)) &&
                        (TextUtils.isEmpty(profileWorkFax)) &&
                        (TextUtils.isEmpty(profileCarPhone)) &&
                        (TextUtils.isEmpty(profileRadioPhone)) &&
                        (TextUtils.isEmpty(profileCompanyPhone)) &&
                        (TextUtils.isEmpty(profilePager)) &&
                        (TextUtils.isEmpty(profileAssistantPhone)) &&
                        (TextUtils.isEmpty(profileEmail1)) &&
                        (TextUtils.isEmpty(profileEmail2)) &&
                        (TextUtils.isEmpty(profileEmail3)) &&
                        // Addresses
                        (TextUtils.isEmpty(contactWorkStreet)) &&
                        (TextUtils.isEmpty(contactWorkCity)) &&
                        (TextUtils.isEmpty(contactWorkState)) &&
                        (TextUtils.isEmpty(contactWorkPostal)) &&
                        (TextUtils.isEmpty(contactWorkCountry)) &&
                        (TextUtils.isEmpty(contactHomeStreet)) &&
                        (TextUtils.isEmpty(contactHomeCity)) &&
                        (TextUtils.isEmpty(contactHomeState)) &&
                        (TextUtils.isEmpty(contactHomePostal)) &&
                        (TextUtils.isEmpty(contactHomeCountry)) &&
                        (TextUtils.isEmpty(contactOtherStreet)) &&
                        (TextUtils.isEmpty(contactOtherCity)) &&
                        (TextUtils.isEmpty(contactOtherState)) &&
                        (TextUtils.isEmpty(contactOtherPostal)) &&
                        (TextUtils.isEmpty(contactOtherCountry)) &&
                        // Remaining profile, IM and web page data
                        (TextUtils.isEmpty(profileCompany)) &&
                        (TextUtils.isEmpty(profileDepartment)) &&
                        (TextUtils.isEmpty(profileJobTitle)) &&
                        (TextUtils.isEmpty(profileOfficeLocation)) &&
                        (TextUtils.isEmpty(profileManager)) &&
                        (TextUtils.isEmpty(profileAssistant)) &&
                        (TextUtils.isEmpty(profileNickName)) &&
                        (TextUtils.isEmpty(profileSpouse)) &&
                        (TextUtils.isEmpty(addressImAddress1)) &&
                        (TextUtils.isEmpty(addressImAddress2)) &&
                        (TextUtils.isEmpty(addressImAddress3)) &&
                        (TextUtils.isEmpty(addressWebpage)) &&
                        // Notes tab data
                        (TextUtils.isEmpty(notesBody))) {
            result = true;
        }
        return result;
    }

    @Override
    protected void onDestroy() {

        // The cursor stays open until here because the loaders and isAllFieldEmpty read it
        // throughout the activity's life.
        super.onDestroy();

        if (mCursor != null) {
            mCursor.close();
        }
    }

    /**
     * Records the profile baseline right after loadProfileData. The completion flag and the
     * per-field null checks keep the first recorded values. Formatting a String with %s yields the
     * same text, so each baseline equals the loaded text.
     */
    private void backupProfile() {
        // Profile tab data
        if (mProfileBackupComplete == false) {
            if (mFileAsString == null) {
                // The text of the spinner's selected item is the file-as baseline, matching what
                // isNeedSaveContact later compares.
                mFileAsString = String.format("%s", mFileAsSpinner.getSelectedItem().toString());
            }
            if (mFirstNameString == null) {
                mFirstNameString = String.format("%s", mFirstName.getText().toString());
            }
            if (mMiddleNameString == null) {
                mMiddleNameString = String.format("%s", mMiddleName.getText().toString());
            }
            if (mLastNameString == null) {
                mLastNameString = String.format("%s", mLastName.getText().toString());
            }
            if (mCompanyNameString == null) {
                mCompanyNameString = String.format("%s", mCompanyName.getText().toString());
            }
            if (mJobTitleString == null) {
                mJobTitleString = String.format("%s", mJobTitle.getText().toString());
            }
            if (mDepartmentString == null) {
                mDepartmentString = String.format("%s", mDepartment.getText().toString());
            }
            if (mOfficeLocationString == null) {
                mOfficeLocationString = String.format("%s", mOfficeLocation.getText().toString());
            }
            if (mManagerString == null) {
                mManagerString = String.format("%s", mManager.getText().toString());
            }
            if (mAssistantString == null) {
                mAssistantString = String.format("%s", mAssistant.getText().toString());
            }
            if (mNickNameString == null) {
                mNickNameString = String.format("%s", mNickName.getText().toString());
            }
            if (mSpouseString == null) {
                mSpouseString = String.format("%s", mSpouse.getText().toString());
            }
            mProfileBackupComplete = true;
        }
    }

    /**
     * Records the 19 contact-tab baselines after loadContactData. An intent-supplied phone or
     * e-mail is therefore part of the baseline, and only the force flag makes such a prefill
     * trigger a save on Back.
     */
    private void backupContact() {
        // Contact tab data
        if (mContactBackupComplete == false) {
            if (mWork1PhoneString == null) {
                mWork1PhoneString = String.format("%s", mWork1Phone.getText().toString());
            }
            if (mWork2PhoneString == null) {
                mWork2PhoneString = String.format("%s", mWork2Phone.getText().toString());
            }
            if (mHome1PhoneString == null) {
                mHome1PhoneString = String.format("%s", mHome1Phone.getText().toString());
            }
            if (mHome2PhoneString == null) {
                mHome2PhoneString = String.format("%s", mHome2Phone.getText().toString());
            }
            if (mMobilePhoneString == null) {
                mMobilePhoneString = String.format("%s", mMobilePhone.getText().toString());
            }
            if (mWorkFaxString == null) {
                mWorkFaxString = String.format("%s", mWorkFax.getText().toString());
            }
            if (mHomeFaxString == null) {
                mHomeFaxString = String.format("%s", mHomeFax.getText().toString());
            }
            if (mCompanyPhoneString == null) {
                mCompanyPhoneString = String.format("%s", mCompanyPhone.getText().toString());
            }
            if (mPagerString == null) {
                mPagerString = String.format("%s", mPager.getText().toString());
            }
            if (mAssistantPhoneString == null) {
                mAssistantPhoneString = String
                        .format("%s", mAssistantPhone.getText().toString());
            }
            if (mCarPhoneString == null) {
                mCarPhoneString = String.format("%s", mCarPhone.getText().toString());
            }
            if (mRadioPhoneString == null) {
                mRadioPhoneString = String.format("%s", mRadioPhone.getText().toString());
            }

            if (mEmail1String == null) {
                mEmail1String = String.format("%s", mEmail1.getText().toString());
            }

            if (mEmail2String == null) {
                mEmail2String = String.format("%s", mEmail2.getText().toString());
            }

            if (mEmail3String == null) {
                mEmail3String = String.format("%s", mEmail3.getText().toString());
            }

            if (mIMAddress1String == null) {
                mIMAddress1String = String.format("%s", mIMAddress1.getText().toString());
            }

            if (mIMAddress2String == null) {
                mIMAddress2String = String.format("%s", mIMAddress2.getText().toString());
            }

            if (mIMAddress3String == null) {
                mIMAddress3String = String.format("%s", mIMAddress3.getText().toString());
            }

            if (mWebPageString == null) {
                mWebPageString = String.format("%s", mWebPage.getText().toString());
            }
            mContactBackupComplete = true;
        }
    }

    /**
     * Records the 15 address baselines after loadAddressData has filled them from the cursor.
     */
    private void backupAddress() {
        // Address tab data
        if (mAddressBackupComplete == false) {
            if (mWorkStreetString == null) {
                mWorkStreetString = String.format("%s", mWorkStreet.getText().toString());
            }
            if (mWorkCityString == null) {
                mWorkCityString = String.format("%s", mWorkCity.getText().toString());
            }
            if (mWorkStateString == null) {
                mWorkStateString = String.format("%s", mWorkState.getText().toString());
            }
            if (mWorkPostalString == null) {
                mWorkPostalString = String.format("%s", mWorkPostal.getText().toString());
            }
            if (mWorkCountryString == null) {
                mWorkCountryString = String.format("%s", mWorkCountry.getText().toString());
            }
            if (mHomeStreetString == null) {
                mHomeStreetString = String.format("%s", mHomeStreet.getText().toString());
            }
            if (mHomeCityString == null) {
                mHomeCityString = String.format("%s", mHomeCity.getText().toString());
            }
            if (mHomeStateString == null) {
                mHomeStateString = String.format("%s", mHomeState.getText().toString());
            }
            if (mHomePostalString == null) {
                mHomePostalString = String.format("%s", mHomePostal.getText().toString());
            }
            if (mHomeCountryString == null) {
                mHomeCountryString = String.format("%s", mHomeCountry.getText().toString());
            }
            if (mOtherStreetString == null) {
                mOtherStreetString = String.format("%s", mOtherStreet.getText().toString());
            }
            if (mOtherCityString == null) {
                mOtherCityString = String.format("%s", mOtherCity.getText().toString());
            }
            if (mOtherStateString == null) {
                mOtherStateString = String.format("%s", mOtherState.getText().toString());
            }
            if (mOtherPostalString == null) {
                mOtherPostalString = String.format("%s", mOtherPostal.getText().toString());
            }
            if (mOtherCountryString == null) {
                mOtherCountryString = String.format("%s", mOtherCountry.getText().toString());
            }
            mAddressBackupComplete = true;
        }
    }

    /**
     * Records the notes baseline after the carriage returns were stripped.
     */
    private void backupNote() {
        // Notes tab data
        if (mNoteBackupComplete == false) {
            if (mNotesString == null) {
                mNotesString = String.format("%s", mNotes.getText().toString());
            }
            mNoteBackupComplete = true;
        }
    }

    /**
     * Runs saveContact off the UI thread behind a progress dialog and acts on the outcome.
     * errorMsg is shown when nothing is written for an existing contact. backKey decides what
     * follows: for Back, that contact is deleted and the screen closes; for the menu, the screen
     * stays open.
     */
    private class ProgressAsyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Message that onPostExecute shows when result is false.
         */
        private String mErrMsg;

        /**
         * True when the task was started from Back, which enables the delete in doInBackground and
         * the finish after a failure.
         */
        private boolean mBackKey;

        /**
         * The dialog is held through a weak reference, so onPostExecute checks get() for null
         * before dismissing it.
         */
        private WeakReference<ProgressDialog> progressDialog;

        public ProgressAsyncTask(String errorMsg, boolean backKey) {
            mErrMsg = errorMsg;
            mBackKey = backKey;
        }

        @Override
        protected void onPreExecute() {
            Activity activity = ContactsEditDetailActivity.this;
            // A dialog with no title and the saving_contact text; onPostExecute dismisses it.
            ProgressDialog pd = ProgressDialog.show(activity, null,
                    activity.getString(R.string.saving_contact));
            progressDialog = new WeakReference<ProgressDialog>(pd);
            // EmptyService is started here and stopped in onPostExecute, so it runs for the whole
            // save.
            activity.startService(new Intent(ContactsEditDetailActivity.this, EmptyService.class));
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Result rules: true when saveContact wrote the row, or when this is a new contact
            // (mItemRid -1) even if nothing was written. Otherwise, for an existing contact, the
            // result stays false.
            Boolean result = false;
            // saveContact is the left operand of ||, so it always runs; the id check only changes
            // the result.
            if (saveContact() || mItemRid == -1) {
                result = true;
            } else {
                if (mBackKey) {
                    // Example: editing a contact, clearing every stored field on all tabs, with no
                    // phone or e-mail extras, then pressing Back. isAllFieldEmpty is true and
                    // saveContact returns false, so the row is deleted here.
                    Uri uri = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI, mItemRid);
                    getContentResolver().delete(uri, null, null);
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed only while the activity is not finishing and the dialog is
            // still showing.
            ProgressDialog pd = progressDialog.get();
            Context context = ContactsEditDetailActivity.this;

            if (isFinishing() == false && pd != null && pd.isShowing()) {
                pd.dismiss();
            }

            // Stops the service started in onPreExecute, whatever the result.
            context.stopService(new Intent(context, EmptyService.class));

            if (result) {
                int toastResId = R.string.contact_saved_toast;
                // The created toast for a new contact, the saved toast for an edit.
                if (mItemRid == -1) {
                    // Contact created
                    toastResId = R.string.contact_created_toast;
                }
                Toast.makeText(context, getString(toastResId),
                        Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // On false, mErrMsg is shown. The menu path stays open so data can be added; the
                // Back path closes after the delete in doInBackground.
                Toast.makeText(context, mErrMsg, Toast.LENGTH_SHORT).show();
                if (mBackKey) {
                    finish();
                }
            }
        }
    }
}
