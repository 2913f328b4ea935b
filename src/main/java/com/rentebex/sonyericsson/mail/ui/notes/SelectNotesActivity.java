/*
 * Lets the user pick a notes folder from a single-choice list and returns the chosen folder's row
 * id to the calling screen. On create it checks that the notes folder table has at least one row
 * and adds a default folder if it has none. It then reads the current folder id from the default
 * shared preferences and asks the base class to load the folder list. The adapter draws rows from
 * the base class's folder list and shows the sync icon on the row whose id equals mFolderId, which
 * the base class reads and writes through getFolderId and setFolderId. Picking a folder other than
 * the stored one broadcasts a widget update before the activity finishes.
 */
package com.rentebex.sonyericsson.mail.ui.notes;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.ui.common.FolderRefreshListActivity;

import java.util.ArrayList;

public class SelectNotesActivity extends FolderRefreshListActivity {

    /**
     * Row layout inflated by the adapter; it is set in onCreate before any folder load is
     * requested.
     */
    private int mItemLayoutResource;
    /**
     * Id of the current folder, or -1 when the preference holds none; getView compares each row's
     * id against it.
     */
    private long mFolderId = -1;
    
    /**
     * Holder for an id and a name buffer with an initial capacity of 64 chars.
     */
    public static final class TaskItem {
        public long id;
        public CharArrayBuffer name;

        public TaskItem() {
            name = new CharArrayBuffer(64);
        }
    }
    
    /**
     * Counts the rows in the notes folder table and returns true only when the count is above
     * zero; a null or empty cursor gives false. The finally block closes the cursor even on the
     * early return.
     */
    private boolean isSupportNoteFolder() {
        ContentResolver resolver = getContentResolver();
        Cursor c = resolver.query(EasNotes.Folders.CONTENT_URI, new String[] {"count(*)"}, // projection
                null, // selection
                null, // selection args
                "folder_type ASC, display_name COLLATE LOCALIZED ASC"); // sort order
        boolean found = false;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    if (c.getLong(0) > 0)
                        return true;
                }
            } finally {
                c.close();
            }
        }
        return found;
    }
    
    /**
     * Cached child views of one row, stored as the row's tag so recycled rows skip findViewById.
     */
    static class NoteViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public ImageView syncIconView;
        public CheckBox isSyncFolder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendars_activity);
        setProgressBarIndeterminateVisibility(false);

        mItemLayoutResource = R.layout.note_folder_item;

        ListView list = getListView();
        // Single choice, because exactly one folder is returned per pick.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Runs before the folder load requested at the end of onCreate.
        if (!isSupportNoteFolder()) {
            Utils.addDefaultNoteFolder(this);
        }
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read before the list is drawn so getView can mark the stored folder; for example, with 5
        // stored, the row whose id is 5 shows the sync icon.
        mFolderId = prefs.getLong("preference_notes_current_folder", -1L);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ArrayList<FolderItem> folders = getFolderList();
                // The click position indexes the base class folder list directly, which is also
                // the adapter's backing list, so rows and list entries stay in the same order.
                FolderItem folder = folders.get(position);
                Intent data = new Intent();
                // The caller receives the picked id under this key; this activity does not write
                // the preference itself.
                data.putExtra("FolderRowId", folder.id);
                // a different folder was picked, so the widget has to be refreshed
                if (folder.id != mFolderId) {
                    SelectNotesActivity.this.requireUpdateWidget();
                }
                // Also runs when the same folder is picked again; only the widget broadcast is
                // skipped in that case.
                setResult(RESULT_OK, data);
                finish();
            }
        });

        requestLoadFolder();
    }

    @Override
    protected ListAdapter getFolderArrayAdapter(Context context) {
        // The base class calls this to obtain the list adapter, so rows are drawn by
        // NoteArrayAdapter.
        return new NoteArrayAdapter(context);
    }

    private void requireUpdateWidget() {
        Intent i = new Intent();
        // The intent names only an action and no component, so any receiver registered for this
        // action gets it.
        i.setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
        sendBroadcast(i);
    }

    private class NoteArrayAdapter extends ArrayAdapter<FolderItem> {
        public NoteArrayAdapter(Context context) {
            // Backed by the base class folder list, so the row count follows that list.
            super(context, R.layout.note_folder_item, getFolderList());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ArrayList<FolderItem> folders = getFolderList();
            // With no folder list, the default ArrayAdapter row is used instead of the custom
            // binding.
            if (folders != null) {
                // A ViewHolder keeps references to children views to avoid unneccessary calls
                // to findViewById() on each row.
                NoteViewHolder holder;

                // When convertView is not null, we can reuse it directly, there is no need
                // to re-inflate it. We only inflate a new View when the convertView supplied
                // by ListView is null.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(mItemLayoutResource, parent, false);
                    // Creates a ViewHolder and store references to the child views.
                    holder = new NoteViewHolder();
                    holder.iconView = (ImageView)convertView.findViewById(R.id.folder_icon);
                    holder.nameView = (TextView)convertView.findViewById(R.id.folder_text);
                    holder.syncIconView = (ImageView)convertView.findViewById(R.id.folder_sync_icon);
                    convertView.setTag(holder);
                } else {
                    // Get the ViewHolder back to get fast access to the child views.
                    holder = (NoteViewHolder)convertView.getTag();
                }

                // Bind the data efficiently with the holder.

                FolderItem folder = folders.get(position);

                // Visibility is reset first because a recycled row may have hidden the icon for an
                // earlier id -1 item.
                holder.iconView.setVisibility(View.VISIBLE);
                if (folder.id == -1) 
                    holder.iconView.setVisibility(View.GONE);
                if (folder.id == mFolderId) {
                    holder.syncIconView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned
                    // across rows.
                    holder.syncIconView.setVisibility(View.INVISIBLE);
                }
                
                // Draws the chars straight from the buffer up to sizeCopied, with no String built
                // per row.
                holder.nameView.setText(folder.name.data, 0, folder.name.sizeCopied);
            } else {
                convertView = super.getView(position, convertView, parent);
            }

            return convertView;
        }
    }

    @Override
    protected long getFolderId() {
        return mFolderId;
    }

    @Override
    protected Uri getUri() {
        return EasNotes.Folders.CONTENT_URI;
    }

    @Override
    protected void setFolderId(long id) {
        mFolderId = id;
    }

    @Override
    protected int getFolderKind() {
        return 6;
    }

    @Override
    protected String getFolderName() {
        // Label the base class uses for the folder list.
        return getString(R.string.all_notes);
    }

}
