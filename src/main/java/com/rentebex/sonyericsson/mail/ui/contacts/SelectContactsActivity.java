package com.rentebex.sonyericsson.mail.ui.contacts;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.ui.common.FolderRefreshListActivity;

import java.util.ArrayList;

/**
 * Activity to select a contacts folder.
 */
public class SelectContactsActivity extends FolderRefreshListActivity {

    /**
     * -1 means no current folder; it is also the default read from preferences in onCreate.
     */
    private long mFolderId = -1;
    private int mItemLayoutResource;

    /**
     * A simple array adapter that creates a list of contacts folders.
     */
    private class ContactArrayAdapter extends ArrayAdapter<FolderItem> {

        public ContactArrayAdapter(final Context context) {
        	// The list is handed over at construction. getView calls getFolderList() again on each
        	// call, so positions index the current list.
        	super(context, R.layout.contacts_folder_item, getFolderList());
        }

        /**
         * Get the view of the folder with icon & name
         */
        public View getView(final int position, final View convertView,
                final ViewGroup parent) {

            final ArrayList<FolderItem> folderList = getFolderList();

            // Without a folder list, the row falls back to ArrayAdapter's default view for that
            // position.
            if (folderList != null) {
                View view;
                ContactViewHolder holder;
                // Recycled views were created by the else branch, so their tag already holds the
                // ContactViewHolder read below.
                if (convertView != null) {
                    // if we have a recycled view, use it.
                    view = convertView;
                } else {
                    // Create a new view and corresponding ViewHolder
                    view = getLayoutInflater().inflate(mItemLayoutResource,
                            parent, false);
                    holder = new ContactViewHolder();
                    holder.iconView = (ImageView)view.findViewById(R.id.folder_icon);
                    holder.nameView = (TextView)view.findViewById(R.id.folder_text);
                    holder.syncIconView = (ImageView)view.findViewById(R.id.folder_sync_icon);
                    view.setTag(holder);
                }

                holder = (ContactViewHolder)view.getTag();
                final FolderItem item = folderList.get(position);
                // Visibility is reset on every bind because a recycled row may still be GONE from
                // an earlier item.
                holder.iconView.setVisibility(View.VISIBLE);
                // An entry with id -1 is drawn without a folder icon.
                if (item.id ==  -1) {
                    holder.iconView.setVisibility(View.GONE);
                }
                // Only the row of the stored current folder shows the marker. INVISIBLE keeps the
                // marker's space, so rows stay aligned.
                if (item.id == mFolderId) {
                    holder.syncIconView.setVisibility(View.VISIBLE);
                } else {
                    holder.syncIconView.setVisibility(View.INVISIBLE);
                }
                // Only the first sizeCopied chars of the buffer are valid; the rest of data is
                // ignored.
                holder.nameView.setText(item.name.data, 0, item.name.sizeCopied);
                return view;
            } else {
                final View view = super.getView(position, convertView, parent);
                return view;
            }
        }
    }

    /**
     * A cache for the custom list item view.
     */
    static class ContactViewHolder {
        /* The image view which shows the folder icon */
        public ImageView iconView;

        /* The text view which shows name for the folder */
        public TextView nameView;

        /* The image view which marks the current folder */
        public ImageView syncIconView;

        /* The check box which shows whether the folder is sync folder*/
        public CheckBox isSyncFolder;
    }

    // Contact field
    public static final class ContactItem {
        /**
         * Id for the folder
         */
        public long id;
        /**
         * name of the folder
         */
        public CharArrayBuffer name;

        public ContactItem() {
            this.name = new CharArrayBuffer(64);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contacts_folder_activity);

        setProgressBarIndeterminateVisibility(false);

        int layoutResId = R.layout.contacts_folder_item;
        mItemLayoutResource = layoutResId;

        final ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // If the preference is missing, -1 is used and no row is marked current.
        mFolderId = prefs.getLong("preference_contacts_current_folder", -1);

        listView.setOnItemClickListener(new OnItemClickListener() {
            /**
             * When the item is clicked, return the row id of the
             * chosen folder to the caller.
             */
            public void onItemClick(final AdapterView<?> parent,
            		final View v, final int position, final long id) {
                // The click position indexes getFolderList(), so this list must be in the same
                // order the adapter shows.
                final ArrayList<FolderItem> folderList = getFolderList();
                final FolderItem item = folderList.get(position);
                final Intent intent = new Intent();
                // The folder's row id is returned under "FolderRowId", and the activity finishes
                // at once, so one click ends the selection.
                intent.putExtra("FolderRowId", item.id);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // fire off the query to repopulate the UI
        requestLoadFolder();
    }

	@Override
	protected Uri getUri() {
        return EasContacts.Folders.CONTENT_URI;
	}

	@Override
	protected ListAdapter getFolderArrayAdapter(final Context context) {
		return new ContactArrayAdapter(context);
	}

	@Override
	protected long getFolderId() {
		return mFolderId;
	}

	@Override
	protected void setFolderId(final long id) {
		mFolderId = id;
	}
	
	@Override
	protected int getFolderKind() {
		return 3;
	}
	
	@Override
	protected String getFolderName() {
		return getString(R.string.all_contacts);
	}
}
