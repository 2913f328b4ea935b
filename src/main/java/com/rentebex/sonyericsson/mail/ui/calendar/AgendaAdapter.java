/*
 * Binds each row of an agenda cursor into a list item showing the event title, time range,
 * location, reminder, calendar colour and categories. The constructor starts the adapter with no
 * cursor and loads the no-title label and two icons from resources once. bindView builds a
 * ViewHolder only the first time a recycled view is bound and stores it as the view's tag. It then
 * reads fixed column indexes from the cursor and resets every visibility, drawable and colour, so
 * no state carries over from an earlier row.
 */
package com.rentebex.sonyericsson.mail.ui.calendar;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.providers.helper.ColorTables;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.CategoryColorView;

public class AgendaAdapter extends ResourceCursorAdapter {

    private String mNoTitleLabel;
    private ColorTables mColors;
    private Resources mResources;
    /**
     * These drawables are loaded once and shared by every bound row rather than fetched per bind.
     */
    private Drawable repeatDarkDrawable;
    private Drawable alarmDarkDrawable;

    /**
     * Caches child view lookups so findViewById runs once per item view; calendarColor keeps the
     * colour last applied to that view.
     */
    static class ViewHolder {
        public View stripe;
        TextView title;
        TextView when;
        TextView where;
        LinearLayout reminderParent;
        TextView reminderItemText;
        int calendarColor;
        FrameLayout categoryLayout;
        CategoryColorView category;
    }

    public AgendaAdapter(Context context,
                         int resource,
                         ColorTables colors) {
        // No cursor is passed here, so the list stays empty until a cursor is supplied to the
        // adapter.
        super(context, resource, null);
        mResources = context.getResources();
        mColors = colors;
        mNoTitleLabel = mResources.getString(R.string.no_title_label);
        repeatDarkDrawable = context.getResources().getDrawable(R.drawable.ic_calendar_repeat_dark);
        alarmDarkDrawable = context.getResources().getDrawable(R.drawable.ic_calendar_alarm_dark);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // get the views
        ViewHolder holder = (ViewHolder) view.getTag();
        // A missing tag means the view has never been bound, so its children are looked up and
        // cached now; later binds of the same recycled view reuse the holder.
        if (holder == null) {
            holder = new ViewHolder();
            view.setTag(holder);

            holder.title = (TextView) view.findViewById(R.id.title);
            holder.when = (TextView) view.findViewById(R.id.when);
            holder.where = (TextView) view.findViewById(R.id.where);
            holder.reminderParent = (LinearLayout) view.findViewById(R.id.reminders);
            holder.reminderItemText = (TextView) view.findViewById(R.id.reminder);
            holder.stripe = view.findViewById(R.id.vertical_stripe);
            holder.categoryLayout = (FrameLayout) view.findViewById(R.id.category_icon_layout);
            holder.category = (CategoryColorView) view.findViewById(R.id.category_icon);
            // keep title and location on a single line
            holder.title.setTransformationMethod(HideReturnsTransformationMethod.getInstance());

            // Location gets the same single-line transformation as the title.
            holder.where.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
        }

        View stripe = holder.stripe;
        TextView title = holder.title;
        TextView when = holder.when;
        TextView where = holder.where;
        LinearLayout reminderParent = holder.reminderParent;
        TextView reminderItemText = holder.reminderItemText;
        FrameLayout categoryLayout = holder.categoryLayout;
        CategoryColorView categoryView = holder.category;
        // Columns are read by position, so the query's projection must keep this order: 1 title, 2
        // location, 3 all-day flag, 4 recurrence rule, 5 begin, 6 end, 11 original event id, 12
        // reminder, 13 folder row id, 14 categories.
        String titleString = cursor.getString(1);
        if (TextUtils.isEmpty(titleString)) {
            titleString = mNoTitleLabel;
        }
        title.setText(titleString);

        long begin = cursor.getLong(5);
        long end = cursor.getLong(6);
        // Read even when the column is null; the isNull check further down decides whether the
        // value is used.
        Integer reminder = cursor.getInt(12);
        long folderRowId = cursor.getInt(13);
        boolean allDay = cursor.getInt(3) != 0;
        String originalEventID = cursor.getString(11);

        // The same colour tints the title and the vertical stripe, and is kept in the holder.
        int color = mColors.getColor(context.getContentResolver(), folderRowId);
        holder.calendarColor = color;
        title.setTextColor(color);


        // For an all-day event on a 24-hour device the flags become NO_NOON | UTC | SHOW_DATE |
        // 24HOUR, so the range is formatted in UTC as dates; timed events show clock times in the
        // local zone.
        int flags = DateUtils.FORMAT_NO_NOON;
        if (allDay) {
            flags |= DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_DATE;
        } else {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        if (DateFormat.is24HourFormat(context)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }
        String whenString = DateUtils.formatDateRange(context, begin, end, flags);
        when.setText(whenString);
        stripe.setBackgroundColor(color);
        String rrule = cursor.getString(4);
        // recurring events and exceptions of recurring events show the repeat icon
        if ((rrule != null && !TextUtils.isEmpty(rrule))
                || !TextUtils.isEmpty(originalEventID)) {
            when.setCompoundDrawablesWithIntrinsicBounds(null, null, repeatDarkDrawable, null);
            when.setCompoundDrawablePadding(5);
        } else {
            // Clearing the icon is needed because a recycled view may still carry the repeat icon
            // from an earlier recurring row.
            when.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        }

        // A reminder of 0 still shows the row; only a null or negative value hides it.
        if (!cursor.isNull(12) && reminder >= 0) {
            String before = EditEvent.constructReminderLabel(context, reminder, true);
            reminderItemText.setText(before);
            reminderItemText.setCompoundDrawablesWithIntrinsicBounds(alarmDarkDrawable, null, null,
                    null);
            reminderItemText.setCompoundDrawablePadding(5);
            reminderParent.setVisibility(View.VISIBLE);
        } else {
            reminderParent.setVisibility(View.GONE);
        }

        String whereString = cursor.getString(2);
        // Null and empty locations both hide the view, and visibility is set on every bind so a
        // recycled view cannot keep an earlier row's location.
        if ((whereString == null) || (whereString.length() <= 0)) {
            where.setVisibility(View.GONE);
        } else {
            where.setVisibility(View.VISIBLE);
            where.setText(whereString);
        }

        // The category views are null-checked, so a layout without them still binds; the
        // preference is read again on every bind.
        if (categoryLayout != null) {
            boolean categoryEnable = UiUtils.getCategoryViewEnablePreference(context, 4);
            if (categoryEnable) {
                categoryLayout.setVisibility(View.VISIBLE);
                if (categoryView != null) {
                    String categories = cursor.getString(14);
                    categoryView.setColor(categories);
                }
            } else {
                categoryLayout.setVisibility(View.GONE);
            }
        }
    }
}
