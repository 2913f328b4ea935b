/*
 * Lists the notes of one folder, or of every folder, in a multiple-choice list so several can be
 * checked and deleted together. The folder comes from the "preference_notes_current_folder"
 * preference and an optional category filter from the FILTERS extra. Both go into one query whose
 * cursor feeds the adapter. The checked row ids live in mSelectIds, which onItemClick, the
 * select-all and unselect-all buttons and CursorObserver keep in step with the list's checked
 * state, and buttonGroupChangeStatus then sets the buttons from it. Deleting asks for
 * confirmation, removes the selected notes through the notes provider on a worker thread behind a
 * progress dialog, and then closes the screen.
 */
package com.rentebex.sonyericsson.mail.ui.notes;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

import java.util.ArrayList;
import java.util.List;

public class NotesMultiDeleteActivity extends LockActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    public static final String TAG = NotesMultiDeleteActivity.class.getSimpleName();

    /**
     * Intent extra key holding the category filter; its value is handed to
     * UiUtils.getCategoryFilterSelection when the query is built.
     */
    public static final String FILTERS = "filters";

    /**
     * Columns queried for each list row; "_id" is also what the cursor adapter reports as the item
     * id, and that id is what mSelectIds stores.
     */
    private static final String[] projection = {
            "_id",
            "subject",
            "last_modified_date",
            "categories_index"
    };

    private ListView mListView;
    private ListAdapter mAdapter;
    private SharedPreferences mPrefs;
    private Button mDeleteBtn;
    private Button mSelectAllBtn;
    private Button mUnselectAllBtn;
    /**
     * Row ids of the checked notes. They are kept free of duplicates: onItemClick guards each add
     * with contains, and select-all and the observer rebuild the list from scratch.
     */
    private List<Long> mSelectIds = new ArrayList<Long>();

    /**
     * Observer on the adapter's cursor; it is registered in onResume and unregistered in onPause,
     * so the selection is only re-synced while the screen is in the foreground.
     */
    private CursorObserver mCursorObserver;

    // The currently selected folder  (or -1 if all folders is selected)
    private long mCurrentFolderRid;

    /**
     * Category filter taken from the FILTERS extra; stays null when there is no intent or no such
     * extra.
     */
    private String mCategoryIndex = null;

    /**
     * Id passed to showDialog and dismissDialog for the progress dialog built in onCreateDialog.
     */
    private static final int DIALOG_DELETING = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_multi_delete_activity);

        // get the intent
        Intent intent = getIntent();
        if (intent != null) {
            mCategoryIndex = intent.getStringExtra(FILTERS);
        }

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 means no folder is chosen, so the query spans all folders and the title uses the
        // all-notes label.
        mCurrentFolderRid = mPrefs.getLong("preference_notes_current_folder", -1L);

        mCursorObserver = new CursorObserver();
        // The folder id and category filter must already be set here, because the query's
        // selection is built from them.
        Cursor c = getCurrentFolderCursor();

        mAdapter = new NotesAdapter(this, R.layout.notes_multi_delete_list_item, c);

        mListView = (ListView)findViewById(R.id.delete_list);
        // In this mode the list itself toggles a row's checked state on each tap, before
        // onItemClick runs.
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mListView.setAdapter(mAdapter);

        mDeleteBtn = (Button)findViewById(R.id.delete);
        mSelectAllBtn = (Button)findViewById(R.id.select_all);
        mUnselectAllBtn = (Button)findViewById(R.id.unselect_all);

        mDeleteBtn.setOnClickListener(this);
        mSelectAllBtn.setOnClickListener(this);
        mUnselectAllBtn.setOnClickListener(this);

        // Applies the empty starting selection to the buttons: delete is disabled and its label
        // has no count.
        buttonGroupChangeStatus();

        mListView.setFastScrollEnabled(true);
        mListView.setOnItemClickListener(this);
    }

    // Keeps the selected ids in sync with the checked state of the list
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Long itemId = Long.valueOf(id);
        // The list has already toggled this row, so this is the state after the tap; the contains
        // checks keep an id from being added twice or removed when absent.
        boolean isChecked = mListView.isItemChecked(position);
        if (!isChecked) {
            if (mSelectIds.contains(itemId)) {
                mSelectIds.remove(itemId);
            }
        } else {
            if (!mSelectIds.contains(itemId)) {
                mSelectIds.add(itemId);
            }
        }

        buttonGroupChangeStatus();
    }

    /**
     * Asks for confirmation before deleting the selected notes. The message is the plural form
     * only when more than one note is selected: 2 ids give notes_will_be_deleted, 1 gives
     * note_will_be_deleted.
     */
    private void deleteNote() {
         AlertDialog dlg = new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.menu_delete)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The selection is built when OK is pressed, not when the dialog opens, so it
                // covers the ids selected at that moment; an empty clause deletes nothing and
                // leaves the screen open.
                final String where = UiUtils.getDatabaseWhereClause(UiUtils.changeLongListTolongArray(mSelectIds));
                if (!TextUtils.isEmpty(where)) {
                    showDialog(DIALOG_DELETING);
                    // The provider delete runs off the main thread. The non-cancelable progress
                    // dialog shown just before stays up until the delete returns, and then the
                    // activity finishes.
                    new Thread(new Runnable() {
                        public void run() {
                            getContentResolver().delete(EasNotes.Notes.CONTENT_URI, where, null);
                            dismissDialog(DIALOG_DELETING);
                            finish();
                        }
                    }).start();
                }
            }
        })
        .setNegativeButton(android.R.string.cancel, null)
        .create();

        if (mSelectIds.size() > 1) {
            dlg.setMessage(getResources().getString(R.string.notes_will_be_deleted));
        } else {
            dlg.setMessage(getResources().getString(R.string.note_will_be_deleted));
        }
        dlg.show();

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Undoes the registration made in onResume so the observer does not fire while the screen
        // is paused.
        if (mAdapter != null) {
            CursorAdapter ca = (CursorAdapter) mAdapter;
            Cursor c = ca.getCursor();
            if (c != null) {
                c.unregisterDataSetObserver(mCursorObserver);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The activity queried this cursor itself in onCreate and no loader manages it, so it is
        // closed here.
        if (mAdapter != null) {
            Cursor c = ((CursorAdapter) mAdapter).getCursor();
            if (c != null) {
                c.close();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Re-applies the selection to the rows by matching row ids, so the checks come back when
        // the screen returns to the foreground.
        if (mSelectIds != null) {
            for (int i = 0; i < mListView.getCount(); i++) {
                if (mSelectIds.contains(mListView.getItemIdAtPosition(i))) {
                    mListView.setItemChecked(i, true);
                }
            }
        }
        // The title carries the current row count and is refreshed on every resume.
        setActivityTitle();
        if (mAdapter != null) {
            CursorAdapter ca = (CursorAdapter) mAdapter;
            Cursor c = ca.getCursor();
            if (c != null) {
                c.registerDataSetObserver(mCursorObserver);
            }
        }
        super.onResume();
    }

    /**
     * Runs when the adapter's cursor reports new data. It refreshes the title count and prunes the
     * selection to ids still in the list. For example, with ids 3 and 5 selected and note 5
     * removed elsewhere, the rows are re-checked by id, mSelectIds becomes [3] and the delete
     * label shows a count of 1.
     */
    private class CursorObserver extends DataSetObserver {
        public void onChanged() {
            super.onChanged();
            setActivityTitle();

            List<Long> tmp_selectIds = new ArrayList<Long>();
            // All checks are cleared first because row positions may have shifted; they are then
            // set again by id rather than by position.
            mListView.clearChoices();
            for (int i = 0; i < mListView.getCount(); i++) {
                long rowId = mListView.getItemIdAtPosition(i);
                if (mSelectIds.contains(rowId)) {
                    mListView.setItemChecked(i, true);
                    tmp_selectIds.add(rowId);
                }
            }
            mSelectIds.clear();
            mSelectIds.addAll(tmp_selectIds);
            buttonGroupChangeStatus();
        }
    }

    /**
     * Uses the folder's display name when one folder is chosen and the all-notes label otherwise;
     * the count is the adapter's row count, so a folder holding 12 notes passes 12 to edit_title.
     */
    private void setActivityTitle() {
        int itemCount = mAdapter.getCount();
        if (mCurrentFolderRid != -1L) {
            setTitle(getString(R.string.edit_title, getFolderName(), itemCount));
        } else {
            setTitle(getString(R.string.edit_title, getString(R.string.all_notes), itemCount));
        }
    }

    /**
     * Looks up the display name of mCurrentFolderRid; returns null when the resolver gives no
     * cursor or the folder row is missing.
     */
    private String getFolderName() {
        String s = null;
        Cursor c = getContentResolver().query(EasNotes.Folders.CONTENT_URI,
                new String[] {"display_name"},
                "_id=" + mCurrentFolderRid,
                null, null);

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

    public void onClick(View v) {
        if (v == mDeleteBtn) {
            deleteNote();
        } else if (v == mSelectAllBtn) {
            // Select-all swaps itself for unselect-all and rebuilds the selection from every row
            // id; delete stays disabled when the list is empty.
            mSelectAllBtn.setVisibility(View.GONE);
            mUnselectAllBtn.setVisibility(View.VISIBLE);
            mSelectIds.clear();
            for (int i = 0; i < mListView.getCount(); i++) {
                mListView.setItemChecked(i, true);
                mSelectIds.add(mListView.getItemIdAtPosition(i));
            }
            mDeleteBtn.setEnabled(!mSelectIds.isEmpty());
            refreshDeleteCount(mSelectIds.size());
        } else if (v == mUnselectAllBtn) {
            mSelectAllBtn.setVisibility(View.VISIBLE);
            mUnselectAllBtn.setVisibility(View.GONE);

            // Unselect-all swaps the buttons back, empties the selection and clears every row
            // check.
            mDeleteBtn.setEnabled(false);
            mSelectIds.clear();
            mListView.clearChoices();
            for (int i = 0; i < mListView.getCount(); i++) {
                mListView.setItemChecked(i, false);
            }
            refreshDeleteCount(mSelectIds.size());
        }
    }

    /**
     * Builds the list query from a folder condition, a category condition and a sort order. With
     * folder 7 and a category condition C the selection is "folder_rowid=7 AND C"; with folder -1
     * and no category condition it is null, and every note is returned.
     */
    private Cursor getCurrentFolderCursor() {
        String orderBy = "last_modified_date DESC";

        String[] sortArray = getResources().getStringArray(R.array.notes_sort);
        String where;

        if (mCurrentFolderRid == -1L) {
            where = null;
        } else {
            where = "folder_rowid=" + mCurrentFolderRid;
        }

        String categoryWhere = UiUtils.getCategoryFilterSelection(mCategoryIndex);
        if (!TextUtils.isEmpty(categoryWhere)) {
            if (TextUtils.isEmpty(where)) {
                where = categoryWhere;
            } else {
                where += " AND " + categoryWhere;
            }
        }

        // The stored sort value is a numeric string used as an index into R.array.notes_sort, and
        // NotesSettingsActivity limits it to "0" and "1". "0" sorts by subject, "1" puts the
        // oldest first with the subject breaking ties, and an entry matching neither keeps the
        // newest-first default.
        String sortOption = mPrefs.getString("preference_notes_sort", String.valueOf(0));

        String compareStr = sortArray[Integer.valueOf(sortOption).intValue()];

        if (compareStr.equals(sortArray[0])) {
            orderBy = "subject COLLATE LOCALIZED ASC";
        } else if (compareStr.equals(sortArray[1])) {
            orderBy = "last_modified_date ASC, "
                    + "subject COLLATE LOCALIZED ASC";
        }
        CursorLoader cursorLoader = new CursorLoader(this,
                EasNotes.Notes.CONTENT_URI, projection, where, null, orderBy);
        // loadInBackground is called directly, so the query runs synchronously on the calling
        // thread and the returned cursor is not managed by a loader.
        return cursorLoader.loadInBackground();
    }

    /**
     * Swaps select-all and unselect-all to match the selection, then updates the delete button.
     * With an empty list both checks can fire in turn (0 rows equals 0 selected, then 0 selected),
     * so select-all ends up shown.
     */
    private void buttonGroupChangeStatus() {
        if ((mSelectAllBtn.getVisibility() == View.VISIBLE) && (mListView.getCount() == mSelectIds.size())) {
            mSelectAllBtn.setVisibility(View.GONE);
            mUnselectAllBtn.setVisibility(View.VISIBLE);
        }

        if ((mUnselectAllBtn.getVisibility() == View.VISIBLE) && (mSelectIds.size() == 0)) {
            mSelectAllBtn.setVisibility(View.VISIBLE);
            mUnselectAllBtn.setVisibility(View.GONE);
        }

        refreshDeleteCount(mSelectIds.size());

        if (mSelectIds.isEmpty()) {
            mDeleteBtn.setEnabled(false);
        } else {
            mDeleteBtn.setEnabled(true);
        }
    }

    /**
     * Appends the count in parentheses to the delete label, so 3 gives the label followed by "
     * (3)"; 0 shows the bare label.
     */
    void refreshDeleteCount(int checkedCount) {
        String strCheckCnt = "";
        Resources res = getResources();

        if (checkedCount != 0) {
            strCheckCnt = " (" + checkedCount + ")";
            mDeleteBtn.setText(res.getString(R.string.menu_delete) + strCheckCnt);
        } else {
            mDeleteBtn.setText(res.getString(R.string.menu_delete));
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog dlg = null;
        // Only DIALOG_DELETING is handled; any other id returns null.
        switch (id) {
            case DIALOG_DELETING:
                // Modal progress dialog shown while the notes are deleted
                dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.deleting));
                dlg.setCancelable(false);
                break;
        }
        return dlg;
    }
}
