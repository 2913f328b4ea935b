/*
 * Binds rows of a task cursor to list item views, showing status, subject, date range, importance,
 * reminder and category color. newView looks up the child views once and stores them in a
 * TasksListActivity.ItemCache tag. bindView reuses that cache and rewrites every field, because
 * rows are recycled. makeDisplayDate writes into the shared mDateBuffer and sets cache.dueDate,
 * which bindView then compares with mNowDate to color overdue incomplete tasks. The cursor must
 * supply every column that bindView reads by name, or getColumnIndexOrThrow throws.
 */
package com.rentebex.sonyericsson.mail.ui.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.CategoryColorView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TasksAdapter extends ResourceCursorAdapter {

    // Resources
    private Resources mResources;
    /**
     * Icons decoded once in the constructor and shared by all rows.
     */
    private Bitmap mCompleteBm;
    private Bitmap mIncompleteBm;
    private Bitmap mHighImportanceBm;
    private Bitmap mLowImportanceBm;
    
    private DateFormat mSystemDateFormat;    
    /**
     * Parses the stored start and due strings. The Z is a quoted literal, so the pattern reads no
     * zone offset and parses in the format's default time zone. The result then passes through
     * UiUtils.convertLocalTimeZone.
     */
    private DateFormat mTasksDateTimeFormat;
    /**
     * One buffer reused for every row; bindView empties it before makeDisplayDate appends.
     */
    private StringBuffer mDateBuffer;
    /**
     * Midnight of the day the adapter was built. It is computed once, so it stays fixed for the
     * adapter's lifetime.
     */
    private Date mNowDate;

    /**
     * False only when the context's class is exactly TasksAlertActivity (a subclass would not
     * match), which hides category colors in that list.
     */
    private boolean mUseCategory = true;

    public TasksAdapter(Context context, int layout, Cursor c) {
        super(context, layout, c);
        mResources = context.getResources();
        mCompleteBm = BitmapFactory.decodeResource(mResources, R.drawable.ic_list_tasks_complete);
        mIncompleteBm = BitmapFactory.decodeResource(mResources, R.drawable.ic_list_tasks_incomplete);
        mHighImportanceBm = BitmapFactory.decodeResource(mResources, R.drawable.ic_mail_list_priority_high);
        mLowImportanceBm = BitmapFactory.decodeResource(mResources, R.drawable.ic_mail_list_priority_low);
        mSystemDateFormat = UiUtils.getSystemDateFormat(context);
        mTasksDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        
        if (context.getClass().equals(TasksAlertActivity.class)) {
        	mUseCategory = false;
        }
        
        mDateBuffer = new StringBuffer(64);
        mNowDate = new Date();
        mNowDate.setHours(0);
        mNowDate.setMinutes(0);
        mNowDate.setSeconds(0);
        // Zeroing hours, minutes and seconds leaves the milliseconds in place; subtracting
        // getTime() % 1000 removes them. For example, a time ending in 437 ms drops those 437 ms
        // and lands exactly on local midnight.
        mNowDate.setTime(mNowDate.getTime() - (mNowDate.getTime() % 1000));
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = super.newView(context, cursor, parent);
        
        TasksListActivity.ItemCache cache = new TasksListActivity.ItemCache();
        cache.statusView = (ImageView) view.findViewById(R.id.status_icon);
        cache.subjectView = (TextView) view.findViewById(R.id.subject);
        cache.dateView = (TextView) view.findViewById(R.id.date);
        cache.importanceView = (ImageView) view.findViewById(R.id.importance_icon);
        cache.reminderView = (ImageView) view.findViewById(R.id.reminder_icon);
        cache.categoryLayout = (FrameLayout) view.findViewById(R.id.category_icon_layout);
        cache.categoryView = (CategoryColorView) view.findViewById(R.id.category_icon);
        view.setTag(cache);

        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final TasksListActivity.ItemCache cache = (TasksListActivity.ItemCache) view.getTag();
        
        mDateBuffer.delete(0, mDateBuffer.length());
        // Reset so a recycled view does not keep the previous row's due date when this row has
        // none or it fails to parse.
        cache.dueDate = null;
        makeDisplayDate(cache, cursor.getString(cursor.getColumnIndexOrThrow("utc_start_date")), 
        		cursor.getString(cursor.getColumnIndexOrThrow("utc_due_date")));
        cache.dateView.setText(mDateBuffer.toString());

        // White is set first because the incomplete branch may switch to the expired color, which
        // a recycled view would otherwise keep.
        cache.subjectView.setTextColor(Color.WHITE);
        // Each branch sets strike-through, typeface and date color explicitly, since a recycled
        // view may carry the other branch's state.
        if (cursor.getInt(cursor.getColumnIndexOrThrow("complete")) == 1) {
        	cache.statusView.setImageBitmap(mCompleteBm);
        	cache.subjectView.setPaintFlags(cache.subjectView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        	cache.subjectView.setTypeface(Typeface.DEFAULT);
        	cache.dateView.setTypeface(Typeface.DEFAULT);
        	cache.dateView.setTextColor(mResources.getColor(R.color.complete_date_color));
        } else {
        	cache.statusView.setImageBitmap(mIncompleteBm);
        	cache.subjectView.setPaintFlags(cache.subjectView.getPaintFlags() &~ Paint.STRIKE_THRU_TEXT_FLAG);
        	cache.subjectView.setTypeface(null, Typeface.BOLD);
        	cache.dateView.setTypeface(null, Typeface.BOLD);
        	cache.dateView.setTextColor(mResources.getColor(R.color.inprogress_date_color));
        	// Overdue means a due date strictly before today's midnight, so a task due today is
        	// not colored as expired. Completed tasks never are.
        	if (cache.dueDate != null && cache.dueDate.before(mNowDate)) {
        		cache.subjectView.setTextColor(mResources.getColor(R.color.expired_task_color));
        	}
        }
        
        cursor.copyStringToBuffer(cursor.getColumnIndexOrThrow("subject"), cache.subjectBuf);
        // An empty subject (zero characters copied) shows the no-title label instead.
        if (cache.subjectBuf.sizeCopied <= 0) {
        	cache.subjectView.setText(R.string.no_title_label);
        } else {
        	cache.subjectView.setText(cache.subjectBuf.data, 0, cache.subjectBuf.sizeCopied);
        }
                
        int importance = cursor.getInt(cursor.getColumnIndexOrThrow("importance"));
        // 2 shows the high icon and 0 the low icon; any other value hides the icon.
        if (importance == 2) {
        	cache.importanceView.setImageBitmap(mHighImportanceBm);
        	cache.importanceView.setVisibility(View.VISIBLE);
        } else if (importance == 0) {
        	cache.importanceView.setImageBitmap(mLowImportanceBm);
        	cache.importanceView.setVisibility(View.VISIBLE);
        } else { // normal
        	cache.importanceView.setVisibility(View.GONE);
        }
        
        int reminder = cursor.getInt(cursor.getColumnIndexOrThrow("reminder_set"));
        if (reminder == 1) {
        	cache.reminderView.setVisibility(View.VISIBLE);
        } else { // no reminder
        	cache.reminderView.setVisibility(View.GONE);
        }
        
        // Layouts without a category area leave categoryLayout null and skip this block. The area
        // shows only when the category preference for kind 5 is on and the context is not the
        // alert list.
        if (cache.categoryLayout != null) {
        	if (!UiUtils.getCategoryViewEnablePreference(context, 5) || !mUseCategory) {
        		cache.categoryLayout.setVisibility(View.GONE);
        	} else {
        		cache.categoryLayout.setVisibility(View.VISIBLE);
        		if (cache.categoryView != null) {
        			cache.categoryView.setColor(cursor.getString(cursor.getColumnIndexOrThrow("categories_index")));
        		}
        	}
        }
        
    }
    
    /**
     * Builds the date text in mDateBuffer as "start ~ due". A start alone gives "start ~ ". A due
     * alone, or a due after an unparsable start, gives " ~ due". Neither gives an empty string. A
     * parse failure is printed and that part is skipped; a bad due date leaves cache.dueDate null.
     */
    private void makeDisplayDate(TasksListActivity.ItemCache cache, String sTime, String dueTime) {
    	if (!TextUtils.isEmpty(sTime)) {
    		try {
    			Date time = UiUtils.convertLocalTimeZone(mTasksDateTimeFormat.parse(sTime));
    			mDateBuffer.append(mSystemDateFormat.format(time));
    			mDateBuffer.append(" ~ ");
    		} catch (ParseException pe) {
    			pe.printStackTrace();
    		}
    	} 
    	if (!TextUtils.isEmpty(dueTime)) {
    		// An empty buffer here means no start was written, so the separator goes first to mark
    		// the text as a due date.
    		if (mDateBuffer.length() <= 0) {
    			mDateBuffer.append(" ~ ");
    		}
    		try {
    			cache.dueDate = UiUtils.convertLocalTimeZone(mTasksDateTimeFormat.parse(dueTime));
    			mDateBuffer.append(mSystemDateFormat.format(cache.dueDate));
    		} catch (ParseException pe) {
    			pe.printStackTrace();
    		}
    	}
    }    
}
