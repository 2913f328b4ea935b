/*
 * Lets the user write a new note or edit an existing one, identified by the "ItemRowId" intent
 * extra, where -1 means a new note. onCreate makes sure at least one notes folder exists and binds
 * the views. For a new note it starts a loader that fills the folder spinner; for an existing note
 * it hides the folder picker and loads the stored body and categories. saveNote takes the subject
 * from the first line and either updates the note by row id or adds it to the folder chosen in the
 * spinner. The Save button always saves, while the Back key saves only non-empty text that differs
 * from what was loaded.
 */
package com.rentebex.sonyericsson.mail.ui.notes;

import android.app.LoaderManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ResourceCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.CategorySettingDialog;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

public class NotesEditActivity extends LockActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>{
    private EditText mDescription ;
    private Spinner mNotesFolder;
    private Button mCategoryBtn;
    private Button mSaveBtn;
    private Button mCancelBtn;
    /**
     * Row id of the note being edited; -1 selects the create path in initControls, saveNote and
     * onKeyDown.
     */
    private long mItemRid = -1;
    /**
     * Folder row id to preselect in the spinner; -1 falls back to the folder with folder_type 10.
     */
    private long mCurrentFolderRid = -1;
    /**
     * Body as loaded, with carriage returns removed; onKeyDown compares the edited text against it
     * to decide whether saving is needed.
     */
    private String mBodyOn;
    /**
     * Raw category index string, set by loadNote and by the category dialog and turned into names
     * by saveNote.
     */
    private String mCategoryIndex;
    private TextView mChooseFolderLabel;
    
    private void loadNote() {
        Uri uri = ContentUris.withAppendedId(EasNotes.Notes.CONTENT_URI, mItemRid);
        Cursor c = getContentResolver().query(uri,null,null,null,null);
        if (c != null) {
            try{
                // Only the first row is read; if the note no longer exists both fields stay null,
                // so the editor stays empty and the category button shows "none".
                if (c.moveToFirst()) {
                    mBodyOn = c.getString(c.getColumnIndexOrThrow("body"));
                    mCategoryIndex = c.getString(c.getColumnIndexOrThrow("categories_index"));
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        if (mBodyOn != null) {
            //replace the Carriage return characters.
            mBodyOn = mBodyOn.replace("\r", "");
            mDescription.setText(mBodyOn);
        }
        
        if (!TextUtils.isEmpty(mCategoryIndex)) {
            mCategoryBtn.setText(UiUtils.getCategoryNames(this, mCategoryIndex, false));
        } else {
            mCategoryBtn.setText(R.string.none);
        }
    }
    
    private void saveNote() {
        ContentValues values = new ContentValues();
        String description = mDescription.getText().toString();
        // use the first line as the notes subject.
        String[] sub = description.split("\n");
        values.put("subject", emptySubjectToPutNoSubject( sub.length>0 ? sub[0] : null ));
        // The Save button can reach here with no text; an empty body is stored as a single space.
        if (TextUtils.isEmpty(description)) {
            description = " ";
        }
        values.put ("body", description);
        values.put("last_modified_date", System.currentTimeMillis());
        values.put("categories", UiUtils.getCategoryNames(this, mCategoryIndex, true));
        
        if (mItemRid != -1) {
            Uri uri = ContentUris.withAppendedId(EasNotes.Notes.CONTENT_URI, mItemRid);
            getContentResolver().update(uri, values, null, null);
            Toast.makeText(this, R.string.notes_saved_toast,Toast.LENGTH_LONG).show();
        } else {
            // A new note also stores the folder_id column of the folder row selected in the
            // spinner, which is null if no row matches.
            values.put("folder_id", getFolderIdByRid(mNotesFolder.getSelectedItemId()));
            EasNotes.Notes.addToFolder(getContentResolver(), values, mNotesFolder.getSelectedItemId());
            Toast.makeText(this, R.string.notes_created_toast,Toast.LENGTH_LONG).show();
        }
    }
    
    private String emptySubjectToPutNoSubject (String subject){
        String value = subject;

        if (TextUtils.isEmpty(value)) {
            value = getResources().getString(R.string.no_title_label);
        }
        return value;
    }
    
    /**
     * Only zero length counts as empty, so text made only of spaces is still saved on Back.
     */
    private boolean isEmpty() {
        String description = mDescription.getText().toString();
        if (description.length() > 0) {
            return false;
        } else {
            return true;
        }
    }

    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            //repeated key events are passed on without saving.
            if (event != null && event.getRepeatCount() != 0) {
                return super.onKeyDown(keyCode, event);                    
            }
            // If the content is empty,directly to exist.
            if (isEmpty()) {
                return super.onKeyDown(keyCode, event);
            }
            // we'll auto save any changes if the body content is not null or empty.
            // but if user doesn't has edited the notes body then do not need to save notes.
            if (mItemRid != -1) {
                String newBody = mDescription.getText().toString();
                if (newBody.equals(mBodyOn)) {
                    return super.onKeyDown(keyCode, event);
                }
            }
            // A new note has no loaded body to compare with, so any non-empty text is saved. With
            // no break, control then falls into default and super handles the Back key.
            saveNote();
        default:
            return super.onKeyDown(keyCode, event);
            }
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notes_edit_activity);
        Intent intent = getIntent();
        if (intent != null) {
            mItemRid = intent.getLongExtra("ItemRowId", -1);
            mCurrentFolderRid = intent.getLongExtra("FolderRowId", -1);
        }

        if (mItemRid != -1) {
            setTitle(R.string.menu_edit_note);
        } else {
            setTitle(R.string.menu_new_note);
        }
        if (!isSupportNoteFolder()) {
            // Create the default notes folder when no folder exists.
            Utils.addDefaultNoteFolder(this);  
        }
  
        // getConrolsInstance must run before initControls, which uses the views. For an existing
        // note, loadNote fills the text first, so the selection below puts the cursor at the end
        // of the loaded body.
        getConrolsInstance();
        initControls();
        int len = mDescription.length();
        mDescription.setSelection(len);
        mDescription.requestFocus();
    }
    
    private void getConrolsInstance () {
        mDescription = (EditText)findViewById (R.id.description);
        mNotesFolder = (Spinner)findViewById(R.id.folder_spinner);
        mCategoryBtn = (Button)findViewById(R.id.edit_category);
        mSaveBtn = (Button)findViewById(R.id.save);
        mCancelBtn = (Button)findViewById(R.id.cancel);
        mChooseFolderLabel = (TextView)findViewById(R.id.choose_folder_label);
    }
    
    private String getFolderIdByRid(long folderRid) {
        String folderId = null;
        Cursor c = getContentResolver().query(EasNotes.Folders.CONTENT_URI, 
                new String[] {"folder_id"},
                "_id=" + folderRid, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    folderId = c.getString(0);
                }
            } finally {
                if (c != null) {
                    c.close();
                }
            }
        }
        return folderId;
    }
    
    /**
     * Returns a fixed selection matching folder_kind 10 or 17.
     */
    public static String getNotesFolderQuery() {
        StringBuffer buffer = new StringBuffer();
        
        buffer.append("(folder_kind=10 or folder_kind=17)");
        
        return buffer.toString();
    }
    
    /**
     * True only when the count(*) row holds a value above zero; a null cursor or a zero count
     * gives false, which makes onCreate add a default folder.
     */
    private boolean isSupportNoteFolder () {
        // count the folders in the folder table.
        Cursor cursor = getContentResolver().query(EasNotes.Folders.CONTENT_URI,
                new String[]{"count(*)"}, null, null,
                "folder_type ASC, display_name COLLATE LOCALIZED ASC");

        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && cursor.getLong(0) > 0)  {
                    return true;
                }
            } finally {
                cursor.close();
            }
        }
        return false;
    }
    
    private void initChangeFolderSpinnerControl () {
         // Get the existing loader or create a new one if necessary.
        final Loader<Cursor> loader = getLoaderManager().getLoader(0);
        if (loader == null) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            getLoaderManager().restartLoader(0, null, this);
        }
    }
    
    private void initControls () {
        mCategoryBtn.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        // Folder choice is offered only for new notes; an existing note keeps its folder, and
        // saveNote updates it in place.
        if (mItemRid == -1) {
            initChangeFolderSpinnerControl();
        } else {
            mChooseFolderLabel.setVisibility(View.GONE);
            mNotesFolder.setVisibility(View.GONE);
            loadNote();
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v == mSaveBtn) {
            // Unlike Back, Save writes even when the text is unchanged or empty.
            saveNote();
            finish();
        } else if (v == mCancelBtn) {
            finish();
        } else if (v == mCategoryBtn) {
            final CategorySettingDialog categoryDlg = 
                new CategorySettingDialog(this, 0, 0L, mCategoryIndex, true);
            categoryDlg.setOnCategorySettingButtonListener(new CategorySettingDialog.OnCategorySettingButtonListener()
            {
                @Override
                public void onOK() {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onSave(String category) {
                    // Only the in-memory index and the button text change here; nothing is written
                    // until saveNote runs.
                    mCategoryIndex = category;
                    String categoryString = UiUtils.getCategoryNames(NotesEditActivity.this, category, false);
                    if (!TextUtils.isEmpty(categoryString)) {
                        mCategoryBtn.setText(categoryString);
                    } else {
                        mCategoryBtn.setText(R.string.none);
                    }
                }
            });
            categoryDlg.show();
        }
    }
    
    private class NotesSpinnerAdapter extends ResourceCursorAdapter {
        public NotesSpinnerAdapter(Context context, Cursor cursor) {
            // The false flag turns off auto-requery; fresh cursors come from the loader instead.
            super(context, R.layout.notes_spinner_item, cursor, false);
            setDropDownViewResource(
                    R.layout.notes_spinner_dropdown_item);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            CheckedTextView name = (CheckedTextView) view.findViewById(R.id.notes_folder_name);
            name.setText(cursor.getString(cursor.getColumnIndexOrThrow(
                    "display_name")));
            
            // noteId holds the folder row's _id, which is compared with the spinner's selected row
            // id to set the check mark.
            long noteId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            if (mNotesFolder.getSelectedItemId() == noteId) {
                name.setChecked(true);
            } else {
                name.setChecked(false);
            }
        }        
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // _id backs the adapter's getItemId, which onLoadFinished matches against; the sort order
        // is the same as in isSupportNoteFolder.
        return new CursorLoader(this, EasNotes.Folders.CONTENT_URI,
                new String[] { "_id", "display_name" },
                null, null, 
                "folder_type ASC, display_name COLLATE LOCALIZED ASC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (data == null) {
            return;
        }
        // A new adapter is built for each load result. The loop selects the position whose row id
        // equals the requested folder; if none matches, the spinner keeps its default position.
        NotesSpinnerAdapter adapter = new NotesSpinnerAdapter(this, data);
        mNotesFolder.setAdapter(adapter);
        if (mCurrentFolderRid != -1) {
            for (int i = 0; i < adapter.getCount(); i++) {
                if (adapter.getItemId(i) == mCurrentFolderRid) {
                    mNotesFolder.setSelection(i);
                }
            }  
        } else {
            // Without a requested folder, the first row with folder_type 10 is looked up and
            // selected if the spinner lists it.
            Cursor c = getContentResolver().query(EasNotes.Folders.CONTENT_URI,
                    new String[] {"_id"},
                    "folder_type=10", null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        long defaultNoteFolderRowId = c.getLong(0); 
                        for (int i = 0; i < adapter.getCount(); i++) {
                            if (adapter.getItemId(i) == defaultNoteFolderRowId) {
                                mNotesFolder.setSelection(i);
                            }
                        } 
                    }
                } finally {
                    c.close();
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
