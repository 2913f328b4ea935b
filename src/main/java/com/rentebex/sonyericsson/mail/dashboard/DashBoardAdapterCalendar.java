/*
 * Renders calendar event rows from a cursor whose columns sit at the fixed positions declared
 * here. The first text line shows the title, or a no-title label when it is empty. The second line
 * shows the formatted start-to-end range followed by the location.
 */
package com.rentebex.sonyericsson.mail.dashboard;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;

public class DashBoardAdapterCalendar extends DashBoardAdapter {
    public static final String TAG = DashBoardAdapterCalendar.class
            .getSimpleName();

    /**
     * Column positions in the cursor row; the query that fills this adapter must project its
     * columns in this order.
     */
    public static final int INDEX_ALL_DAY = 1;
    public static final int INDEX_BEGIN = 2;
    public static final int INDEX_END = 3;
    public static final int INDEX_FOLDER_ROWID = 4;
    public static final int INDEX_TITLE = 5;
    public static final int INDEX_RRULE = 6;
    public static final int INDEX_REMINDER = 7;
    public static final int INDEX_EVENT_LOCATION = 8;
    public static final int INDEX_EVENT_ID = 9;

    public DashBoardAdapterCalendar(Context context, int layout) {
        super(context, layout);
    }

    public DashBoardAdapterCalendar(Context context, int layout, Cursor cursor) {
        super(context, layout, cursor);
    }

    @Override
	ItemCache createCache(View view)
	{
		ItemCache result = new ItemCache();
		result.mUnread1 = (ImageView) view.findViewById(R.id.unread1);		
		result.mSender1 = (TextView) view.findViewById(R.id.sender1);
		result.mSubject1 = (TextView) view.findViewById(R.id.subject1);
		return result;
	}

	@Override
	void DrawItemHeader(ItemCache mMailCache) 
	{
	}

	@Override
	void DrawItem(View view, Context context, Cursor cursor, int nIdx)
	{
		ItemCache pCache = (ItemCache) view.getTag();
		String title = cursor.getString(INDEX_TITLE);
		String location = cursor.getString(INDEX_EVENT_LOCATION);
		// A non-empty location becomes a suffix such as " / Room 4". A null or empty location
		// gives no suffix, so the date line never ends with a bare separator.
		if (!TextUtils.isEmpty(location)) {
		    location = " / " + location;
		}
		else {
		    location = "";
		}
		
        int flags = DateUtils.FORMAT_NO_NOON;
		long start = cursor.getLong(INDEX_BEGIN);
        long end = cursor.getLong(INDEX_END);
        boolean allDay = cursor.getInt(INDEX_ALL_DAY) != 0;
        // All-day rows are formatted in UTC and without a time of day, so the shown date is not
        // shifted by the device's zone offset. Timed rows show both date and time.
        if (allDay) {
            flags |= DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_DATE;
        } else {
            flags |= DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
        }
        // Follows the user's 12/24-hour system setting, so the same start and end can read as
        // 14:00 or 2:00 PM.
        if (DateFormat.is24HourFormat(context)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }
        
        String dateString = DateUtils.formatDateRange(context, start, end, flags);
		
		if (TextUtils.isEmpty(title)) {
		    title = getResource().getString(R.string.no_title_label);
		}
		pCache.mSender1.setText(title);
		pCache.mSubject1.setText(dateString + location);
	}


}
