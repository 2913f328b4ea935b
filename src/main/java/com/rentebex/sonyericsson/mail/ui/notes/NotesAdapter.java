/*
 * Binds note rows from a cursor into list items that show a subject, a last-modified date and
 * time, and optionally a category color. newView inflates each row and stores its child views in
 * an ItemCache tag, and bindView reads that tag back, so every bound view must come from newView.
 * The date and time formats are read from the system settings once, in the constructor. One
 * StringBuffer and one FieldPosition are reused for every row, so binds must not run concurrently.
 */
package com.rentebex.sonyericsson.mail.ui.notes;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.CategoryColorView;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Date;

public class NotesAdapter extends ResourceCursorAdapter {
    // for formatting date.
    private DateFormat mSystemDateFormat;
    private DateFormat mSystemTimeFormat;
    private FieldPosition mFieldPos = new FieldPosition(0);
    /**
     * Shared by all rows: bindView empties it before makeDisplayDate appends to it, otherwise each
     * row would also show the dates of earlier rows.
     */
    private StringBuffer mDateBuffer = new StringBuffer(64);
    private Date mNowDate = new Date();
    
    /**
     * Cache of the child views of note list items
     */
    static final class ItemCache {
        public TextView  subjectView;
        public TextView  dateView;
        public FrameLayout categoryLayout;
        public CategoryColorView category;        
        /**
         * Reused on every bind of the row; copyStringToBuffer enlarges the array for subjects
         * longer than the initial 256 chars, and sizeCopied holds the length of the latest copy.
         */
        public CharArrayBuffer subjectBuf = new CharArrayBuffer(256);
        public Date    date = new Date();
        
        public ItemCache() {
        }
    }
    public NotesAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c);
        //Get the start of the current day.
        mNowDate.setHours(0);
        mNowDate.setMinutes(0);
        mNowDate.setSeconds(0);
        mNowDate.setTime(mNowDate.getTime() - mNowDate.getTime() % 1000l);
        mSystemDateFormat = UiUtils.getSystemDateFormat(context);
        mSystemTimeFormat = UiUtils.getSystemTimeFormatObject(context);
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        ItemCache cache = new ItemCache();
        cache.subjectView = (TextView) view.findViewById(R.id.subject);
        cache.dateView = (TextView) view.findViewById(R.id.date);
        cache.categoryLayout = (FrameLayout) view.findViewById(R.id.category_icon_layout);
        cache.category = (CategoryColorView) view.findViewById(R.id.category_icon);
        // The tag lets bindView skip findViewById lookups when a row is recycled.
        view.setTag(cache);
        return view;
    }
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final ItemCache cache = (ItemCache) view.getTag();
        mDateBuffer.delete(0, mDateBuffer.length());
        // Set on every bind, so a recycled row always gets opaque white whatever it showed before.
        cache.subjectView.setTextColor(0xFFFFFFFF);
        cursor.copyStringToBuffer(cursor.getColumnIndexOrThrow("subject"),
                cache.subjectBuf);
        //Sometime there is no subject name,so it need check and set the default subject name.
        if (cache.subjectBuf.sizeCopied <= 0) {
            cache.subjectView.setText(R.string.no_title_label);
        } else {
            cache.subjectView.setText(cache.subjectBuf.data, 0, cache.subjectBuf.sizeCopied);
        }

        makeDisplayDate(cache, cursor.getLong(
                cursor.getColumnIndexOrThrow("last_modified_date")));
        
        // Both category views are null-checked, so a row layout without them still binds; the
        // preference argument 6 is passed as is.
        if (cache.categoryLayout != null) {
            if (UiUtils.getCategoryViewEnablePreference(context, 6)) {
                cache.categoryLayout.setVisibility(View.VISIBLE);
                if (cache.category != null) {
                    cache.category.setColor(cursor.getString(cursor.getColumnIndexOrThrow("categories_index")));
                }
            } else {
                cache.categoryLayout.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Prepares the note time to be displayed.
     * @param cache
     */
    private void makeDisplayDate(ItemCache cache, long lastModifiedDate) {
        // Appends the system date, a space and the system time to mDateBuffer, which must already
        // be empty, then sets the whole buffer as the date text.
        cache.date.setTime(lastModifiedDate);
        //show the system date followed by the system time.
        mSystemDateFormat.format(cache.date, mDateBuffer, mFieldPos);
        mDateBuffer.append(' ');
        mSystemTimeFormat.format(cache.date, mDateBuffer, mFieldPos);
        cache.dateView.setText(mDateBuffer.subSequence(0, mDateBuffer.length()));
    }
}
