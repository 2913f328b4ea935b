/*
 * Shows one note with its subject, last-modified date and time, body and category colour, and
 * offers buttons to edit or delete it. The note and folder ids are read from the intent on every
 * resume, and onNewIntent stores any new intent, so a reused instance shows the new note.
 * refreshCursor then starts or restarts loader 0, whose callbacks query the note by id and hand
 * the row to loadNote. An empty result finishes the activity, and deleting goes through a
 * confirmation dialog whose OK button removes the note through the provider.
 */
package com.rentebex.sonyericsson.mail.ui.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.CategoryColorView;
import com.rentebex.sonyericsson.mail.ui.common.CategorySettingDialog;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

import java.text.DateFormat;
import java.util.Date;

public class NotesViewActivity extends LockActivity implements View.OnClickListener,
        DialogInterface.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {
    // The ID of the note
    private long mItemRid = -1L;

    // The currently selected folder  (or -1 if all folders is selected)
    private long mCurrentFolderRid = -1L;

    // Views
    private TextView mSubjectView;
    private TextView mDateView;
    private TextView mBody;
    private CategoryColorView mCategory;
    private FrameLayout mCategoryLayout;

    private Button mEditBtn;
    private Button mDeleteBtn;

    /**
     * Date and time formats taken from the system settings once in onCreate and joined by
     * makeDisplayDate.
     */
    private DateFormat mSystemDateFormat;
    private DateFormat mSystemTimeFormat;

    private static final int DIALOG_CONFIRM_DELETE = 0;
    private static final int MENU_ITEM_CATEGORY = Menu.FIRST + 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.notes_detail_view);
        super.onCreate(savedInstanceState);

        // The views must be looked up before the listeners below are attached to them.
        getConrolsInstance();
        mEditBtn.setOnClickListener(this);
        mDeleteBtn.setOnClickListener(this);
        mCategoryLayout.setOnClickListener(this);

        mSystemDateFormat = UiUtils.getSystemDateFormat(this);
        mSystemTimeFormat = UiUtils.getSystemTimeFormatObject(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // onResume reads the ids from getIntent(), so the stored intent has to be replaced;
        // otherwise a reused instance would keep showing the previous note.
        setIntent(intent);
        super.onNewIntent(intent);
    }

    private void getConrolsInstance() {
        mSubjectView = (TextView) findViewById(R.id.subject);
        mDateView = (TextView) findViewById(R.id.date);
        mBody = (TextView) findViewById(R.id.body);
        mEditBtn = (Button) findViewById(R.id.edit_btn);
        mDeleteBtn = (Button) findViewById(R.id.delete_btn);
        mCategory = (CategoryColorView) findViewById(R.id.category_icon);
        mCategoryLayout = (FrameLayout) findViewById(R.id.category_icon_layout);
    }

    /**
     * Opens the category dialog for this note; the tap on the category icon passes false and the
     * menu item passes true.
     */
    private void showCategoryDialog(boolean hasAttached) {
        CategorySettingDialog dialog = new CategorySettingDialog(this,
                5, mItemRid, null, hasAttached);
        dialog.show();
    }

    public void onClick(View v) {
        if (v == mEditBtn) {
            Intent intent = new Intent();
            intent.setClass(this, NotesEditActivity.class);

            // Passes the note and folder ids under the same keys this activity reads in onResume.
            intent.putExtra("ItemRowId", mItemRid);
            intent.putExtra("FolderRowId", mCurrentFolderRid);
            startActivity(intent);
        } else if (v == mDeleteBtn) {
            showDialog(DIALOG_CONFIRM_DELETE);
        } else   if (v == mCategoryLayout) {
            // The icon opens the dialog only when the note already has a category colour.
            if (mCategory.isSetColor()) {
                 showCategoryDialog(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dialog = null;
        switch (id) {
            case DIALOG_CONFIRM_DELETE:
                // The back key cannot dismiss it; only the OK button is bound to this activity's
                // onClick, while cancel just closes it.
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.delete_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(R.string.note_will_be_deleted)
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(android.R.string.ok, this)
                    .setCancelable(false)
                    .create();
                break;
        }
        return dialog;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Get item and folder IDs from intent
        Intent intent = getIntent();
        if (intent != null) {
            // Missing extras fall back to -1, which for the folder id means all folders.
            mItemRid = intent.getLongExtra("ItemRowId", -1L);
            mCurrentFolderRid = intent.getLongExtra("FolderRowId", -1L);
        }

        // Refresh data
        refreshCursor();

        // Set title
        if (mCurrentFolderRid != -1L) {
            // The title becomes the folder's display name, or null when that folder row is
            // missing.
            setTitle(getFolderName());
        } else {
            setTitle(R.string.all_notes);
        }

        // Set category visiblity
        if (mCategoryLayout != null) {
            // Visibility follows a UiUtils preference and is checked on each resume, so a change
            // made elsewhere applies on return.
            if (UiUtils.getCategoryViewEnablePreference(this, 6)) {
                mCategoryLayout.setVisibility(View.VISIBLE);
            } else {
                mCategoryLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private String getFolderName() {
        String s = null;
        Cursor c = getContentResolver().query(EasNotes.Folders.CONTENT_URI,
                new String[] {"display_name"},
                "_id=" + mCurrentFolderRid, null, null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    s = c.getString(0);
                }
            } finally {
                c.close();
            }
        }
        return s;
    }

    /**
     * Only the positive button of the delete dialog uses this listener, so reaching here means the
     * user confirmed; the note is deleted through its id URI with no selection.
     */
    public void onClick(DialogInterface dialog, int which) {
        Uri uri = ContentUris.withAppendedId(EasNotes.Notes.CONTENT_URI, mItemRid);
        getContentResolver().delete(uri, null, null);
    }

    private void loadNote(Cursor cursor) {
        String body = null;
        // A null cursor only clears the body; onLoadFinished already filters nulls before calling
        // here.
        if (cursor != null) {
            // A cursor with no row means the note no longer exists, for example after a delete
            // here or elsewhere, so the screen closes.
            if (!cursor.moveToFirst()) {
                // The record was deleted
                finish();
                return;
            }
            String subject = cursor.getString(
                    cursor.getColumnIndexOrThrow("subject"));
            // An empty or null subject shows the no-title label instead.
            if (TextUtils.isEmpty(subject)) {
                mSubjectView.setText(R.string.no_title_label);
            } else {
                mSubjectView.setText(
                        cursor.getString(
                                cursor.getColumnIndexOrThrow(
                                        "subject")));
            }

            makeDisplayDate(mDateView, cursor.getLong(
                    cursor.getColumnIndexOrThrow("last_modified_date")));

            body = cursor.getString(cursor.getColumnIndexOrThrow(
                    "body"));

            // Set selected category
            String categoryIndex = cursor.getString(
                    cursor.getColumnIndexOrThrow("categories_index"));
            mCategory.setColor(categoryIndex);

            // Make subject flow
            flowSubject(500);
        }
        mBody.setText(body);
    }

    /**
     * Formats epoch milliseconds as the system date, a space, and then the system time.
     */
    private void makeDisplayDate(TextView textView, long lastModifiedDate) {
        Date date = new Date(lastModifiedDate);
        StringBuffer dateTimeString = new StringBuffer();

        dateTimeString.append(mSystemDateFormat.format(date));
        dateTimeString.append(' ');
        dateTimeString.append(mSystemTimeFormat.format(date));

        textView.setText(dateTimeString.subSequence(0, dateTimeString.length()));
    }

    /**
     * Selects the subject view after the delay. A TextView runs a marquee only while selected, so
     * this starts a long subject scrolling if the layout enables it; the new Handler posts to the
     * calling thread's looper.
     */
    public void flowSubject(int delayMillis) {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (mSubjectView != null) {
                    mSubjectView.setSelected(true);
                }
            }
        }, delayMillis);
    }

    /**
     * Uses initLoader the first time and restartLoader afterwards. initLoader would reuse the
     * existing loader and its query for the old mItemRid, while restartLoader calls onCreateLoader
     * again with the current id.
     */
    void refreshCursor() {
        if ((Loader)getLoaderManager().getLoader(0) == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_ITEM_CATEGORY, Menu.NONE, R.string.menu_categorize).setIcon(
                R.drawable.ic_menu_category);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_CATEGORY:
                showCategoryDialog(true);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the single note URI built from mItemRid with all columns, since loadNote reads
        // the subject, date, body and categories_index.
        Uri uri = ContentUris.withAppendedId(EasNotes.Notes.CONTENT_URI, mItemRid);
        return new CursorLoader(this, uri, null, null, null, null);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data != null) {
            loadNote(data);
        }
    }

    /**
     * The views keep only values copied out of the cursor, so there is nothing to release here.
     */
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
