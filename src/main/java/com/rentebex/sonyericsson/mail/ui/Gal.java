/*
 * Runs GAL searches and lists their results. The search button sends the typed text to
 * SyncControllerService, and a progress dialog stays up until a broadcast reports the search done
 * or failed. The list shows the GAL results table through a managed cursor, and that table is
 * emptied when the activity is created. An intent extra picks the mode: in composer mode a tapped
 * row is returned to the caller as a formatted address, and a context menu copies a row into an
 * Exchange contacts folder through GalCopyUtils. In detail mode a tapped row opens
 * GalDetailActivity with its id.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.engine.SearchGALJob;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.platform.EasAddressHelper;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

public class Gal extends LockActivity {
    public static final String TAG = Gal.class.getSimpleName();

    /**
     * Intent extra key for the mode; a missing extra gives MODE_COMPOSER_GAL, and any value other
     * than MODE_COMPOSER_GAL, not only MODE_DETAIL_GAL, selects the detail listener.
     */
    public static final String MODE_GAL = "mode_gal";
    // GAL lookup for the composer
    public static final int MODE_COMPOSER_GAL = 0;
    // GAL lookup for the contact detail
    public static final int MODE_DETAIL_GAL = 1;

    /**
     * Searches need at least this many characters: "a" shows the input alert, while "ab" starts a
     * search.
     */
    private static final int SEARCH_TEXT_MIN_LENGTH = 2;
    private static final int DIALOG_SEARCHING = 0;
    private static final int DIALOG_SEARCH_FAILED = 1;
    private static final int DIALOG_SEARCH_CANCELED = 2;
    private ImageButton mSearchButton;
    private EditText mInput;
    private Cursor mCursor;
    private SimpleCursorAdapter mAdapter;
    /**
     * True while the canceling dialog is up; it is set in onPrepareDialog and cleared by the next
     * DONE or FAILED broadcast, and it keeps a failure after a cancel from showing the failure
     * dialog.
     */
    private boolean mIsCancelMode = false;
    private static final int MENU_ITEM_COPY_TO_EAS = Menu.FIRST;
    private ListView mListView;
    private static final String[] PROJECTION = new String[] {
        "_id",
        "display_name",
        "email_address",
    };

    private AdapterView.OnItemClickListener mOnItemClickListener;
    /**
     * Job handle returned by the last search request; the searching dialog's cancel listener calls
     * cancel on it.
     */
    private SearchGALJob mGalService;
    /**
     * Row position saved when the context menu opens and read again when its item is picked.
     */
    private int mSelectItemPos;


    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int mode = MODE_COMPOSER_GAL;
        final Intent intent = getIntent();
        if (intent != null) {
            mode = intent.getIntExtra(MODE_GAL, MODE_COMPOSER_GAL);
        }
        if (mode == MODE_COMPOSER_GAL) {
            mOnItemClickListener = new OnChooseItemForComposerClickListener();
        } else {
            mOnItemClickListener = new OnChooseItemForDetailClickListener();
        }

        // Runs after the listener is chosen, because initializeResource hands mOnItemClickListener
        // to the list, and before the adapter is created, because it sets mListView.
        initializeResource();
        // Registered for the whole life of the activity so a search ending while paused is still seen.
        registerIntentFilter();

        // Clears results left by earlier searches so the list starts empty;
        // EmailAddressAdapterMerge reads this same table for its GAL rows.
        getContentResolver().delete(EmailProvider.SearchGAL.CONTENT_URI, null, null);
        mCursor = getContentResolver().query(EmailProvider.SearchGAL.CONTENT_URI, PROJECTION, null, null, null);
        if (null != mCursor) {
            // A managed cursor is deactivated, requeried and closed along with the activity's
            // lifecycle, so it is not closed here.
            startManagingCursor(mCursor);
        }
        mAdapter = new SimpleCursorAdapter(this,
                    R.layout.gal_search_item,
                    mCursor,
                    new String[] {"display_name", "email_address"},
                    new int[] {R.id.display_name, R.id.email_address});
        mListView.setAdapter(mAdapter);

        if (mode == MODE_COMPOSER_GAL) {
            // Only composer mode offers the copy-to-contacts menu.
            registerForContextMenu(mListView);
        }
    }

    @Override
    protected void onResume() {
        // The receiver is registered in onCreate and unregistered in onDestroy; both must stay in
        // step or unregisterReceiver throws.
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Pairs with registerIntentFilter in onCreate; each runs once per instance.
        unregisterReceiver(mIntentReceiver);
        super.onDestroy();
    }

    private long getItemId(int position) {
        Cursor c = getItemCursor(position);
        // -1 stands for no row, either because the adapter item could not be fetched or because
        // its cursor is before the first row.
        return (c == null || c.isBeforeFirst() ? -1 : c.getLong(c.getColumnIndex("_id")));
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ITEM_COPY_TO_EAS:
            // Copies the row saved by onCreateContextMenu; a null URI, as when no row is found,
            // shows no toast.
            Uri uri = GalCopyUtils.copyToEas(getContentResolver(), getItemId(mSelectItemPos));
            if (null != uri) {
                Toast.makeText(this, R.string.contacts_copied, Toast.LENGTH_LONG).show();
            }
            break;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final android.view.View v,
            final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        mSelectItemPos = acmi.position;
        Cursor c = getItemCursor(mSelectItemPos);
        // The menu item is added only when the adapter can produce a cursor for that position.
        if (c != null) {
            menu.add(0, MENU_ITEM_COPY_TO_EAS, 0, R.string.menu_copy_contact_to_phone);
        }
    }

    private Cursor getItemCursor(int position) {
        Cursor c = null;
        try {
            // The adapter returns its own cursor moved to the position; any exception, such as for
            // a position with no row, is swallowed and null is returned.
            c = (Cursor) mAdapter.getItem(position);
        } catch (Exception e) {
            // ignore
        }
        return c;
    }

    private void registerIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_STARTED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_DONE");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_FAILED");
        registerReceiver(mIntentReceiver, filter);
    }
    private void initializeResource() {
        setContentView(R.layout.gal);
        mInput = (EditText) findViewById(R.id.galEditText);
        mSearchButton = (ImageButton) findViewById(R.id.galImageButton);
        mListView = (ListView) findViewById(R.id.galListView);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setOnItemClickListener(mOnItemClickListener);
        mSearchButton.setOnClickListener(mSearchButtonClick);
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            // A nonzero ExtraParam skips all dialog handling and only empties the results table.
            int vId = intent.getIntExtra("ExtraParam", 0);
            if (vId != 0) {
                getContentResolver().delete(EmailProvider.SearchGAL.CONTENT_URI, null, null);
            } else {
                // STARTED needs no action, because the searching dialog was already shown when the
                // button was pressed.
                if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_STARTED")) {
                } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_DONE")) {
                    dismissDialog(DIALOG_SEARCHING);
                    // Re-enables the button that was disabled when the search began.
                    mSearchButton.setEnabled(true);
                    // After a user cancel, the canceling dialog stays up until this broadcast ends
                    // it.
                    if (mIsCancelMode) {
                        dismissDialog(DIALOG_SEARCH_CANCELED);
                        mIsCancelMode = false;
                    }
                } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SEARCH_GAL_FAILED")) {
                    dismissDialog(DIALOG_SEARCHING);
                    mSearchButton.setEnabled(true);
                    dismissDialog(DIALOG_SEARCHING);
                    if (mIsCancelMode) {
                        dismissDialog(DIALOG_SEARCH_CANCELED);
                        mIsCancelMode = false;
                    } else {
                        // The failure dialog is shown only for a search the user did not cancel.
                        showDialog(DIALOG_SEARCH_FAILED);
                    }
                }
            }
        }
    };
    private final View.OnClickListener mSearchButtonClick = new View.OnClickListener() {
        public void onClick(final View v) {
            // Checks run in order: text that is too short shows an alert, no network shows a
            // toast, and only then is a search requested.
            if (mInput.getText().toString().length() < SEARCH_TEXT_MIN_LENGTH) {
                new AlertDialog.Builder(Gal.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(R.string.search_input_fault_title)
                        .setMessage(R.string.search_input_fault_message)
                        .setPositiveButton(android.R.string.ok,null).create().show();
            } else if (!UiUtils.isNetworkAvailable(Gal.this)) {
                Toast.makeText(Gal.this, getString(R.string.error_network_disconnect), Toast.LENGTH_SHORT).show();
            } else {
                // Stays disabled until a DONE or FAILED broadcast, so only one search is started
                // from here at a time.
                mSearchButton.setEnabled(false);
                showDialog(DIALOG_SEARCHING);
                mGalService = SyncControllerService.requestSearchGAL(Gal.this, mInput.getText().toString(), 0);
            }
        }
    };

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dlg = null;
        switch (id) {
        case DIALOG_SEARCHING:
            dlg = new ProgressDialog(this);
            ((ProgressDialog) dlg).setMessage(getString(R.string.search_loading));
            // Because it is cancelable, Back reaches the cancel listener below, as does the Cancel
            // button through dialog.cancel.
            dlg.setCancelable(true);
            ((ProgressDialog) dlg).setButton(
                    getResources().getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int which) {
                            dialog.cancel();
                        }
                    });
            dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(final DialogInterface dialog) {
                    // Cancels the job and swaps in the canceling dialog, which waits for the
                    // search's final broadcast.
                    mGalService.cancel();
                    showDialog(DIALOG_SEARCH_CANCELED);
                }
            });
            break;
        case DIALOG_SEARCH_FAILED:
            dlg = new AlertDialog.Builder(Gal.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.search_fail)
                    .setMessage(getString(R.string.search_fail))
                    .setPositiveButton(android.R.string.ok, null).create();
            break;
        case DIALOG_SEARCH_CANCELED:
            dlg = new ProgressDialog(this);
            ((ProgressDialog) dlg).setMessage(getResources().getString(R.string.canceling));
            // Not cancelable, so it stays up until the receiver dismisses it.
            dlg.setCancelable(false);
            break;
        default:
            break;
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        if (id == DIALOG_SEARCH_CANCELED) {
            // onPrepareDialog runs on every showDialog call, so the flag is set each time the
            // canceling dialog appears, not just the first time.
            mIsCancelMode = true;
        }
        super.onPrepareDialog(id, dialog);
    }

    private class OnChooseItemForComposerClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // -1 marks no row; nothing is returned and the activity stays open.
            if (id == -1) {
                return;
            }
            // Rereads the row by id and returns it under keySelectItem as "\"NAME\" <ADDR>", where
            // ADDR is the address after the RFC 822 pre-check; a null name becomes the text null
            // inside the quotes.
            Cursor c = getContentResolver().query(EmailProvider.SearchGAL.CONTENT_URI, PROJECTION,
                    "_id = " + id, null, null);
            if (null != c) {
                try {
                    if (c.moveToFirst()) {
                        String name = c.getString(c.getColumnIndexOrThrow(
                                "display_name"));
                        String emailaddress = c.getString(c.getColumnIndexOrThrow(
                                "email_address"));
                        String address = EasAddressHelper
                                .preVaildRfc822EmailCheck(emailaddress);
                        Intent intent = new Intent();
                        intent.putExtra("keySelectItem", "\"" + name + "\"" + " "
                                + "<" + address + ">");
                        Gal.this.setResult(RESULT_OK, intent);
                        Gal.this.finish();
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

    private class OnChooseItemForDetailClickListener implements AdapterView.OnItemClickListener {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (id == -1) {
                return;
            }
            Intent intent = new Intent(Gal.this, GalDetailActivity.class);
            // Passes the row id as a long extra.
            intent.putExtra("ItemId", id);
            startActivity(intent);
        }
    }

    public static class GalCopyUtils {
        // Returns the rowId of the first Contacts folder
        public static long getDefaultContactsFolder(final ContentResolver cr) {
            // Returns the _id of the first row with folder_type=9 in the provider's default order,
            // or -1 when the query returns null or no row.
            Cursor c = cr.query(EasContacts.Folders.CONTENT_URI, new String[] {"_id"},
                    "folder_type=9",
                    null,
                    null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        return c.getLong(0);
                    }
                } finally {
                    c.close();
                }
            }
            return -1;
        }

        // Copies a contact from the GAL search results to the Exchange contacts
        public static Uri copyToEas(final ContentResolver cr, long itemRid) {
            Uri uri = null;
            // Fetches all columns, since the copy reads many beyond the list projection;
            // getColumnIndexOrThrow throws if any named column is absent.
            Cursor c = cr.query(EmailProvider.SearchGAL.CONTENT_URI, null,
                    "_id = " + itemRid, null, null);
            // Looked up before the row is checked, so -1 reaches addToFolder when no such folder
            // exists.
            long folderRowId = getDefaultContactsFolder(cr);

            if (null != c) {
                try {
                    if (c.moveToFirst()) {
                        String displayName = c.getString(c.getColumnIndexOrThrow("display_name"));
                        String firstName = c.getString(c.getColumnIndexOrThrow("first_name"));
                        String lastName = c.getString(c.getColumnIndexOrThrow("last_name"));
                        String alias = c.getString(c.getColumnIndexOrThrow("alias"));
                        String phone = c.getString(c.getColumnIndexOrThrow("phone"));
                        String homePhone = c.getString(c.getColumnIndexOrThrow("home_phone"));
                        String mobilePhone = c.getString(c.getColumnIndexOrThrow("mobile_phone"));
                        String company = c.getString(c.getColumnIndexOrThrow("company"));
                        String title = c.getString(c.getColumnIndexOrThrow("title"));
                        String office = c.getString(c.getColumnIndexOrThrow("office"));
                        String emailAddress = c.getString(c.getColumnIndexOrThrow("email_address"));

                        ContentValues values = new ContentValues();
                        // Null fields are left out of values rather than stored as null.
                        if (null != displayName) {
                            values.put("file_as", displayName);
                        }
                        if (null != firstName) {
                            values.put("first_name", firstName);
                        }
                        if (null != lastName) {
                            values.put("last_name", lastName);
                        }
                        // When first and last name are both null or empty, the display name goes
                        // into last_name and replaces an empty last name put there above; with
                        // first null, last "" and display "Sales Desk", last_name becomes "Sales
                        // Desk".
                        if (null != displayName && TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
                            values.put("last_name", displayName);
                        }
                        if (null != alias) {
                            values.put("nick_name", alias);
                        }
                        if (null != phone) {
                            values.put("work_phone", phone);
                        }
                        if (null != homePhone) {
                            values.put("home_phone", homePhone);
                        }
                        if (null != mobilePhone) {
                            values.put("mobile_phone", mobilePhone);
                        }
                        if (null != company) {
                            values.put("company", company);
                        }
                        if (null != title) {
                            values.put("job_title", title);
                        }
                        if (null != office) {
                            values.put("office_location", office);
                        }
                        if (null != emailAddress) {
                            values.put("email1", emailAddress);
                        }

                        uri = EasContacts.Contacts.addToFolder(cr, values, folderRowId);
                    }
                } finally {
                    c.close();
                }
            }

            // Stays null without any insert when the query returns null or finds no row for
            // itemRid.
            return uri;
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Delegates unchanged to the default search handling.
        return super.onSearchRequested();
    }
}
