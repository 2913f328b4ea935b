/*
 * Shows the calendar folders that the FolderRefreshListActivity base class loads, using the URI,
 * folder kind, folder id and adapter that this class supplies. The user picks one folder, and the
 * picked row, or the current folder when Back is pressed, is passed to LaunchActivity together
 * with a start time. That start time comes from the launching intent, or from saved state after
 * the activity is recreated. The current folder id comes from CalendarPreferenceActivity and
 * decides which row shows the sync icon. Picking a different folder also sends a widget-update
 * broadcast.
 */
package com.rentebex.sonyericsson.mail.ui.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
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
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.providers.helper.ColorTables;
import com.rentebex.sonyericsson.mail.providers.objects.CalendarObjects;
import com.rentebex.sonyericsson.mail.ui.common.FolderRefreshListActivity;

import java.util.ArrayList;

/**
 * Activity which lets the user select the calendar folder to display.
 */
public class SelectCalendarsActivity extends FolderRefreshListActivity {

    private int mItemLayoutResource;
    private long mFolderId = -1;
    protected final static String BUNDLE_KEY_RESTORE_TIME = "key_restore_time"; 
    private long mStartMillis = 0;
    private ColorTables mColors = new ColorTables();
    
    
    /**
     * Returns true for -1 or when a folder row with this _id exists, and false when the query
     * yields a null cursor or no rows; for example, 42 with no matching row gives false. The
     * cursor is closed in the finally block, even on the early return.
     */
    public static boolean isValidateFolderId(Context context, long oldFolderId) {
        ContentResolver resolver = context.getContentResolver();
        
        // check if oldFolderId exists
        if (oldFolderId != -1) {
            String selection = "_id = " +
                    oldFolderId;

            Cursor folderHelperCursor = resolver.query(
                    EasCalendar.Folders.CONTENT_URI, 
                    new String [] {"_id"},
                    selection, null, null);

            if (folderHelperCursor != null) {
                try {
                    if (folderHelperCursor.getCount() == 0) {
                        return false;
                    }
                } finally {
                    folderHelperCursor.close();
                }
            } else {
                return false;
            }
        }

        return true;
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the same value that onCreate already reads from the bundle, so the time
            // still survives if onCreate's copy is overwritten later.
            mStartMillis = savedInstanceState.getLong(BUNDLE_KEY_RESTORE_TIME);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong(BUNDLE_KEY_RESTORE_TIME, mStartMillis);
    }
    
    /**
     * The extras "FolderRowId" and "beginTime" carry the folder and the time to show. finish()
     * removes this picker so that Back from the launched screen does not return here.
     */
    public void startItemActivity(long folderId, long startMillis) {
        Intent intent = new Intent();
        intent.setClass(this, LaunchActivity.class);
        intent.putExtra("FolderRowId", folderId);
        intent.putExtra("beginTime", startMillis);
        startActivity(intent);
        finish();
    }

    /**
     * The broadcast carries no extras, so receivers get only a signal to refresh.
     */
    private void requireUpdateWidget() {
        Intent intent = new Intent();
        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
        sendBroadcast(intent);
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down event, or a null event, is handled; key repeats and all other
        // keys go to the superclass.
        if (event == null || event.getRepeatCount() == 0) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back does not simply close the picker: it relaunches LaunchActivity with the
                // unchanged current folder and the saved start time, and it consumes the key.
                startItemActivity(mFolderId, mStartMillis);
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes priority over the intent, so recreating the activity keeps the time
        // first received.
        if (savedInstanceState != null) {
            mStartMillis = savedInstanceState.getLong(BUNDLE_KEY_RESTORE_TIME);
        } else {
            mStartMillis = Utils.timeFromIntentInMillis(getIntent());
        }

        // The colour table must be ready before the list is drawn, because the adapter's getView
        // reads a colour for every row.
        mColors.init(getContentResolver());
        setTitle(R.string.changed_calendar);
        setContentView(R.layout.calendars_activity);

        setProgressBarIndeterminateVisibility(false);
        mItemLayoutResource = R.layout.calendar_item;
        final ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // The current folder is read before requestLoadFolder so that the adapter can mark it with
        // the sync icon.
        mFolderId = CalendarPreferenceActivity.getCurrentCalendarRID(SelectCalendarsActivity.this);

        // Set selection behavior
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {

                // Get folder id
                ArrayList<FolderItem> folderList = getFolderList();
                // The position indexes getFolderList() directly, which relies on the adapter being
                // built over that same list in the same order.
                FolderItem item = folderList.get(position);

                // Clear cached calendar metadata
                ContentResolver resolver = getContentResolver();
                // Cached calendar metadata is cleared before the relaunch, so the next screen
                // rebuilds it for the newly chosen folder.
                CalendarObjects.clearMetaData(resolver);

                // Switch to home activity
                startItemActivity(item.id, mStartMillis);
                
                // The widget is told to update only when the choice differs from the current
                // folder; re-selecting the current one only relaunches.
                if (item.id != mFolderId) {
                    requireUpdateWidget();
                }
                
                finish();               
            }
        });
        requestLoadFolder();
    }

    @Override
    protected Uri getUri() {
        return EasCalendar.Folders.CONTENT_URI;
    }

    @Override
    protected ListAdapter getFolderArrayAdapter(Context context) {
        return new CalendarArrayAdapter(context);
    }

    @Override
    protected long getFolderId() {
        return mFolderId;
    }

    @Override
    protected void setFolderId(long folderId) {
        mFolderId = folderId;
    }

    @Override
    protected int getFolderKind() {
        // Calendar folder kind
        return (4);
    }

    @Override
    protected String getFolderName() {
        return (getString(R.string.all_calendars));
    }

    /**
     * Wraps the list from getFolderList() at construction time and draws each row with a colour
     * chip, a name and a sync marker.
     */
    private class CalendarArrayAdapter extends ArrayAdapter<FolderItem> {
        public CalendarArrayAdapter(Context context) {
            super(context, R.layout.calendar_item, getFolderList());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ArrayList<FolderItem> folderList = getFolderList();
            if (folderList != null) {
                // A recycled view already carries the holder tag that was set when it was
                // inflated, so only new views need their child lookups.
                if (convertView != null) {
                    view = convertView;
                } else {
                    view = getLayoutInflater().inflate(mItemLayoutResource, parent, false);
                    CalendarViewHolder calendarHolder = new CalendarViewHolder();
                    calendarHolder.iconView = (ImageView)view.findViewById(R.id.folder_icon);
                    calendarHolder.nameView = (TextView)view.findViewById(R.id.folder_text);
                    calendarHolder.syncIconView = (ImageView)view.findViewById(R.id.folder_sync_icon);
                    view.setTag(calendarHolder);
                }

                // Set content
                CalendarViewHolder holder = (CalendarViewHolder)view.getTag();

                FolderItem item = folderList.get(position);

                ContentResolver cr = getContentResolver();

                // The colour is looked up by folder id on every bind, so a colour changed
                // elsewhere appears the next time the row is drawn.
                int color = mColors.getColor(cr, item.id);
                view.findViewById(R.id.color).setBackgroundDrawable(
                        SelectCalendarsAdapter.getColorChip(color));
                view.findViewById(R.id.color).setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.VISIBLE);
                // The row whose id is -1 does not stand for a single folder, so it hides both the
                // colour chip and the icon.
                if (item.id == -1) {
                    view.findViewById(R.id.color).setVisibility(View.GONE);
                    holder.iconView.setVisibility(View.GONE);
                }
                
                if (item.id == mFolderId) {
                    holder.syncIconView.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE rather than GONE keeps the icon's space, so the rows stay aligned
                    // whether or not they are marked.
                    holder.syncIconView.setVisibility(View.INVISIBLE);
                }

                // populate view
                holder.nameView.setText(item.name.data, 0, item.name.sizeCopied);
            } else {
                // When there is no folder list, the default ArrayAdapter view is used.
                view = super.getView(position, convertView, parent);
            }
            return view;
        }

    }

    /**
     * Caches the row's child views in the view tag so that rebinding does not search the layout
     * again; getView fills only iconView, nameView and syncIconView.
     */
    static class CalendarViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView unreadView;
        public ImageView syncIconView;
        public CheckBox isSyncFolder;
    }

}
