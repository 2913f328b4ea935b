/*
 * Lets the user pick which task folder is current and hands the choice back to the caller as an
 * activity result. onCreate makes sure at least one task folder exists, reads the current folder
 * id from default shared preferences, then calls requestLoadFolder on the
 * FolderRefreshListActivity base. TaskArrayAdapter draws each FolderItem from getFolderList() and
 * marks the one whose id equals mFolderId. A tap returns that row's id under "FolderRowId" and
 * finishes. The id -1 is both the stored default and the id of the all-tasks entry.
 */
package com.rentebex.sonyericsson.mail.ui.tasks;

import android.app.Activity;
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
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.ui.common.FolderRefreshListActivity;

import java.util.ArrayList;

public class SelectTasksActivity extends FolderRefreshListActivity {

    /**
     * Row layout, set in onCreate before TaskArrayAdapter inflates any row.
     */
    private int mItemLayoutResource;
	/**
	 * Current folder id. -1 is the all-tasks entry and also the value used when the preference is
	 * absent, so by default the all-tasks row shows the sync icon.
	 */
	private long mFolderId = -1;

    public static final class TaskItem {
        public long id;
        public CharArrayBuffer name = new CharArrayBuffer(64);
    }


    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.calendars_activity);
        setProgressBarIndeterminateVisibility(false);
        mItemLayoutResource = R.layout.tasks_folder_item;
        
        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // When the folder query counts zero rows, or returns no cursor, a default task folder is
        // added before the list is requested.
        if (!isSupportTaskFolder()) {
        	Utils.addDefaultTaskFolder(this);
        }
        
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        mFolderId = pref.getLong("preference_task_current_folder", -1);
        
        // The tapped position indexes getFolderList() directly, so the list order must match the
        // adapter rows. The widget update broadcast goes out only when the chosen id differs from
        // the stored one; picking the current folder just returns it.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, android.view.View v, int position,
        			long id) {
        		ArrayList<FolderItem>  mFolderList = getFolderList();
        		FolderItem item = (FolderItem)mFolderList.get(position);
        		Intent result = new Intent();
        		result.putExtra("FolderRowId", item.id);
        		if (item.id != mFolderId) {
        			requireUpdateWidget();
        		}
        		setResult(Activity.RESULT_OK, result);
        		finish();
            }
        });
		// Called last, once mFolderId and the click handler are in place.
		requestLoadFolder();
	}
    
	/**
	 * Counts rows in the task folder table with a count(*) projection and returns true only when
	 * the first row holds a value above zero. The finally block closes the cursor on the early
	 * return too.
	 */
	private boolean isSupportTaskFolder() {
		Cursor c = getContentResolver().query(EasTasks.Folders.CONTENT_URI,
				new String[] {"count(*)"}, null, null, null);
		if (c != null) {
            try {
                if (c.moveToFirst()) {
                	if (c.getLong(0) > 0) {
                		return true;
                	}
                }
            } finally {
                c.close();
            }
		}
		return false;
	}
	
	/**
	 * The broadcast carries no extras; only the action string identifies it.
	 */
	private void requireUpdateWidget() {
		Intent intent = new Intent();
		intent.setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
		sendBroadcast(intent);
	}

	static class  TaskViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public CheckBox isSyncFolder;
        public ImageView syncIconView;
    }    

	/**
	 * Rows come from getFolderList(), which is read again on each getView call rather than taken
	 * from the array handed to super.
	 */
	private class TaskArrayAdapter extends ArrayAdapter<FolderItem> {
		public TaskArrayAdapter(Context ctx) {
			super(ctx, R.layout.tasks_folder_item , getFolderList());
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {        
			View view = null;
			ArrayList<FolderItem>  mFolderList = getFolderList();
			if (mFolderList != null) {
				// A recycled row already carries the TaskViewHolder tag set in the inflate branch,
				// so only new rows run findViewById.
				if (convertView != null) {
					view = convertView;
				} else {
					view = getLayoutInflater().inflate(mItemLayoutResource, parent, false);                
					TaskViewHolder holder = new TaskViewHolder();
					holder.iconView = (ImageView) view.findViewById(R.id.folder_icon);
					holder.nameView = (TextView) view.findViewById(R.id.folder_text);
					holder.syncIconView = (ImageView) view.findViewById(R.id.folder_sync_icon);
					view.setTag(holder);
				}
				TaskViewHolder aHolder = (TaskViewHolder)view.getTag();
				FolderItem item = (FolderItem)mFolderList.get(position);
				// Visibility is reset on every bind because a recycled row may come from the
				// all-tasks entry, whose icon was hidden.
				aHolder.iconView.setVisibility(View.VISIBLE);
				// the "all tasks" entry has no folder icon
				if (item.id == -1)
					aHolder.iconView.setVisibility(View.GONE);
				// Only the row matching mFolderId shows the sync icon. INVISIBLE keeps the icon's
				// space in the layout, while GONE would not.
				if (item.id == mFolderId) {
					aHolder.syncIconView.setVisibility(View.VISIBLE);
				} else {
					aHolder.syncIconView.setVisibility(View.INVISIBLE);
				}
				aHolder.nameView.setText(item.name.data, 0, item.name.sizeCopied);
			} else {
				// With no folder list, this falls back to ArrayAdapter's default row view.
				view = super.getView(position, convertView, parent);
			}
			return view;
		}
	}	

	@Override
	protected ListAdapter getFolderArrayAdapter(Context ctx) {
		return new TaskArrayAdapter(ctx);
	}

	@Override
	protected long getFolderId() {
		return mFolderId;
	}

	@Override
	protected Uri getUri() {
		return EasTasks.Folders.CONTENT_URI;
	}

	@Override
	protected void setFolderId(long id) {
		mFolderId = id;
	}
	
	@Override
	protected int getFolderKind() {
		// 5 is the same value TasksAdapter passes to the category preference check and
		// TasksAlertActivity sends as FolderKind.
		return 5;
	}

	@Override
	protected String getFolderName() {
		return getString(R.string.all_tasks);
	}
}
