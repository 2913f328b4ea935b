/*
 * Lists the calendar folders read straight from the provider, sorted by folder type and then by
 * localized display name, and lets the user recolour each one. Tapping a row records its position
 * and opens ColorPickerDialog with that folder's current colour. When the dialog saves, the
 * listener looks up the row through the recorded position, writes the colour through ColorTables
 * and redraws the list, which re-reads the colours.
 */
package com.rentebex.sonyericsson.mail.ui.calendar;

import android.content.ContentResolver;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.providers.helper.ColorTables;
import com.rentebex.sonyericsson.mail.ui.common.LockListActivity;

import java.util.ArrayList;

public class SelectCalendarsColorActivity extends LockListActivity {

    /**
     * Five columns are projected, but loadFolder reads only index 1 (_id) and index 2
     * (display_name).
     */
    private static String[] mProjection = {
        "folder_id", 
        "_id", 
        "display_name", 
        "parent_id", 
        "folder_type"
    };
    private CalendarArrayAdapter mListAdapter = null;
    private ArrayList<ListItem> mFolderList;
    private ColorPickerDialog.OnColorSaveListener mColorDialogSaveListner;
    private ColorTables mColors = new ColorTables();
    
    /**
     * Shared between the click listener and the save listener, because the dialog reports only the
     * colour and not which row it is for.
     */
    private int mSelectedPosition = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mColors.init(getContentResolver());
        setTitle(R.string.preferences_view_color);
        setContentView(R.layout.calendars_activity);

        final ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Set selection behavior
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                // Get folder id
                ListItem item = mFolderList.get(position);
                
                // Stored before the dialog opens so that saveColor writes to this row's folder id.
                mSelectedPosition = position;

                ColorPickerDialog dialog = new ColorPickerDialog(SelectCalendarsColorActivity.this, 
                        mColors.getColor(getContentResolver(), item.id), mColorDialogSaveListner);
                dialog.show();
            }
        });

        // Although it is assigned after the click listener is registered, this is still inside
        // onCreate, so it is set before any click can create a dialog.
        mColorDialogSaveListner = new ColorPickerDialog.OnColorSaveListener() {
            @Override
            public void saveColor(int color) {
                ListItem item = mFolderList.get(mSelectedPosition);
                
                mColors.setColorOnDatabase(getContentResolver(), item.id, color);
                // Redraws the rows so getView fetches the newly stored colour for the chip.
                mListAdapter.notifyDataSetChanged();
            }
        };
        
        // The list must exist before the adapter is built, because the adapter is handed this list
        // reference.
        mFolderList = loadFolder(this);
        mListAdapter = new CalendarArrayAdapter(this);
        setListAdapter(mListAdapter);
    }

    
    /**
     * Returns an empty list when the query yields a null cursor or no rows; the cursor is always
     * closed in the finally block.
     */
    public ArrayList<ListItem> loadFolder(Context context) {
        ContentResolver cr = context.getContentResolver();
        ArrayList<ListItem> folderList = new ArrayList<ListItem>(); 

        Cursor cursor = cr.query(
                EasCalendar.Folders.CONTENT_URI, mProjection, null, null,
                "folder_type ASC, display_name COLLATE LOCALIZED ASC");

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    do {                            
                        ListItem fi = new ListItem();
                        
                        fi.id = cursor.getLong(1);
                        // The display name is copied into the item's CharArrayBuffer; getView
                        // later shows only sizeCopied characters of its data array.
                        cursor.copyStringToBuffer(2, fi.name);
                        
                        folderList.add(fi);
                    } while (cursor.moveToNext());
                }
            } finally {
                cursor.close();
            }
        }

        return folderList;
    }

    private class CalendarArrayAdapter extends ArrayAdapter<ListItem> {
        public CalendarArrayAdapter(Context context) {
            super(context, R.layout.calendar_item, mFolderList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
                
            if (mFolderList != null) {
                if (convertView != null) {
                    view = convertView;
                } else {
                    view = getLayoutInflater().inflate(R.layout.calendar_item, parent, false);
                    CalendarViewHolder calendarHolder = new CalendarViewHolder();
                    calendarHolder.iconView = (ImageView)view.findViewById(R.id.folder_icon);
                    calendarHolder.nameView = (TextView)view.findViewById(R.id.folder_text);
                    calendarHolder.syncIconView = (ImageView)view.findViewById(R.id.folder_sync_icon);
                    view.setTag(calendarHolder);
                }
    
                // Set content
                CalendarViewHolder holder = (CalendarViewHolder)view.getTag();
    
                ListItem item = mFolderList.get(position);
    
                ContentResolver cr = getContentResolver();
    
                int color = mColors.getColor(cr, item.id);
                view.findViewById(R.id.color).setBackgroundDrawable(SelectCalendarsAdapter.getColorChip(color));
                view.findViewById(R.id.color).setVisibility(View.VISIBLE);
                holder.iconView.setVisibility(View.VISIBLE);
    
                // The row with id -1 has no colour of its own, so its chip and icon are hidden.
                if (item.id == -1) {
                    view.findViewById(R.id.color).setVisibility(View.GONE);
                    holder.iconView.setVisibility(View.GONE);
                }
    
                // This screen marks no current folder, so the sync icon is removed entirely.
                holder.syncIconView.setVisibility(View.GONE);
    
                // populate view
                holder.nameView.setText(item.name.data, 0, item.name.sizeCopied);
            } else {
                view = super.getView(position, convertView, parent);
            }
    
            return view;
        }    
    }

    static class CalendarViewHolder {
        public ImageView iconView;
        public TextView nameView;
        public TextView unreadView;
        public ImageView syncIconView;
        public CheckBox isSyncFolder;
    }

    /**
     * One folder row: the provider _id and a reusable character buffer for its display name.
     */
    public static final class ListItem {
        public long id;
        public CharArrayBuffer name = new CharArrayBuffer(64);
    }

}
