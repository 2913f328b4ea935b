/*
 * Binds rows of a mail cursor to list items. newView inflates the row layout and stores its child
 * views in an ItemCache tag, and bindView reads that tag and fills the views from the current
 * cursor row. For each row, bindView picks the sender or recipient text, the flag, attachment and
 * importance icons, and a message icon chosen by message type, folder type, read state and reply
 * action. It also writes a relative date string, applies read or unread styling, and shows an
 * optional category colour. The formatting scratch objects and decoded bitmaps are created once in
 * the constructor and shared by all rows, so binds must run one at a time, and setSortType decides
 * which text field later binds highlight.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.Context;
import android.content.res.Resources;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.CategoryColorView;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class MailListAdapter extends ResourceCursorAdapter {
    /**
     * Weekday names indexed by Calendar.DAY_OF_WEEK minus one, so the array's first entry is used
     * for Sunday, since Calendar numbers Sunday as 1.
     */
    private String[] mWeekdays;
    private DateFormat mSystemTimeFormat;
    private DateFormat mSystemDateFormat;
    /**
     * Reusable buffer for the date text; bindView clears it before each makeDisplayDate call,
     * which writes into it starting from an empty buffer.
     */
    private StringBuffer mSb;
    /**
     * Scratch Date and calendar reused for every row instead of being allocated per bind;
     * mCalendarCache first holds a millisecond difference and then, for recent days, the message
     * time.
     */
    private Date mDateCache;
    private GregorianCalendar mCalendarCache;
    /**
     * End of the current day at 23:59:59 local time, the fixed point from which day differences
     * are counted; makeDisplayDate moves it forward when the day of month changes.
     */
    private GregorianCalendar mCalendarToday;
    /**
     * Required argument for the appending DateFormat.format overload; the position it reports is
     * not read here.
     */
    private FieldPosition mFieldPos;
    /**
     * Sort field to highlight, with 0 for date, 1 for sender and 2 for subject; the initial -1
     * falls to the default case and highlights nothing.
     */
    private int mType = -1;

    /**
     * Icons decoded once in the constructor and shared by every row rather than decoded per bind.
     */
    private Bitmap mIconFlag;
    private Bitmap mIconFlagComplete;
    private Bitmap mIconAttach;
    private Bitmap mIconImportanceHigh;
    private Bitmap mIconImportanceLow;

    public MailListAdapter(Context context, int layout, Cursor c) {
        // The false argument turns off autoRequery, so the adapter does not requery the cursor by
        // itself when its content changes.
        super(context, layout, c, false);

        Resources r = context.getResources();
        mWeekdays = r.getStringArray(R.array.weekdays);
        mSystemDateFormat = UiUtils.getSystemDateFormat(context);
        mSystemTimeFormat = UiUtils.getSystemTimeFormatObject(context);
        mSb = new StringBuffer(16);
        mDateCache = new Date();
        mCalendarCache = new GregorianCalendar();
        mCalendarToday = new GregorianCalendar();
        Calendar today = Calendar.getInstance();
        // Only year, month and day come from the current time; the clock is forced to 23:59:59 so
        // that a difference under one day means today.
        mCalendarToday.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        mFieldPos = new FieldPosition(0);

        mIconFlag = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mail_list_flag);
        mIconFlagComplete = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_mail_list_flag_complete);
        mIconAttach = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mail_list_attachment);
        mIconImportanceHigh = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.ic_mail_list_priority_high);
        mIconImportanceLow = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_mail_list_priority_low);
    }

    /**
     * Takes effect as rows are next bound; views already on screen keep their old styling until
     * they are rebound.
     */
    public void setSortType(int type) {
        mType = type;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The superclass inflates the layout resource given to the constructor.
        final View view = super.newView(context, cursor, parent);

        // Each lookup is done once per inflated view; bindView retrieves this cache from the tag,
        // so every view it binds must come from here.
        final ItemCache cache = new ItemCache();
        cache.icon = (ImageView)view.findViewById(R.id.message_icon);
        cache.person = (TextView)view.findViewById(R.id.person);
        cache.subject = (TextView)view.findViewById(R.id.subject);
        cache.date = (TextView)view.findViewById(R.id.date);

        cache.attach_icon = (ImageView)view.findViewById(R.id.attachment_icon);
        cache.importance_icon = (ImageView)view.findViewById(R.id.importance_icon);
        cache.flags_icon = (ImageView)view.findViewById(R.id.flags_icon);
        cache.flags_icon_category = (ImageView)view.findViewById(R.id.flags_icon_category);
        cache.category_icon_layout = (LinearLayout)view.findViewById(R.id.category_icon_layout);
        cache.category_icon = (CategoryColorView)view.findViewById(R.id.category_icon);
        // Paint flags of the person view as first inflated, kept in the cache.
        cache.textFlags = cache.person.getPaintFlags();

        view.setTag(cache);

        return view;
    }

    /**
     * Writes into sb; the yesterday and weekday cases insert at index 0, so sb is expected to be
     * empty, which bindView guarantees by clearing it first.
     */
    private void makeDisplayDate(Context context, StringBuffer sb, long dateMillis) {

        // Refreshes the end-of-today mark when the list is bound on a later day, comparing only
        // the day of month.
        if (mCalendarToday.get(Calendar.DAY_OF_MONTH) != Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
            Calendar today = Calendar.getInstance();
            mCalendarToday.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH),
                    23, 59, 59);
        }
        // Milliseconds from dateMillis to the end of today; the scratch calendar only serves as a
        // holder for that number here.
        mCalendarCache.setTimeInMillis(mCalendarToday.getTimeInMillis() - dateMillis);

        // Integer division truncates to whole days. Example: a message today at 09:00 is about 15
        // hours before 23:59:59, giving diff 0 and a time; yesterday at 20:00 is about 28 hours,
        // giving 1; five days back gives 5 and a weekday name. A date after the end of today gives
        // a negative diff and falls to the full date format.
        final int diff = (int)(mCalendarCache.getTimeInMillis() / (1000 * 60 * 60 * 24));
        switch (diff) {
            case 0:
                mDateCache.setTime(dateMillis);
                mSystemTimeFormat.format(mDateCache, sb, mFieldPos);
                break;
            case 1:
                sb.insert(0, context.getString(R.string.date_yesterday));
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                // Reuses the scratch calendar, now set to the message time, to read its weekday.
                mCalendarCache.setTimeInMillis(dateMillis);
                sb.insert(0, mWeekdays[mCalendarCache.get(Calendar.DAY_OF_WEEK) - 1]);
                break;
            default:
                mDateCache.setTime(dateMillis);
                // Seven or more days back, and any future date, get the system date format.
                mSystemDateFormat.format(mDateCache, sb, mFieldPos);
                break;
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Cache stored by newView; bindView depends on every view passed here having that tag.
        final ItemCache cache = (ItemCache)view.getTag();

        boolean bSeen;
        final Resources r = view.getResources();
        // Folder type selects both the person column below and, for plain mail, the message icon.
        int folder_type = cursor.getInt(cursor
                .getColumnIndexOrThrow("folder_type"));

        // Set readed or Unreaded status
        if (cursor.getInt(cursor.getColumnIndexOrThrow("read")) > 0)
            bSeen = true;
        else
            bSeen = false;

        // The category preference is read on every bind; it decides which flag view is used and
        // whether the category strip is shown.
        boolean enableCategory = UiUtils.getCategoryViewEnablePreference(context, 2);

        if (5 == folder_type || 6 == folder_type || 3 == folder_type) {
            // this is sent, outbox or draft folder,
            // so shows "display_to"

            cursor
                    .copyStringToBuffer(
                            cursor.getColumnIndexOrThrow("display_to"),
                            cache.personBuffer);
            // Only sizeCopied characters are shown because the buffer is reused and may still hold
            // characters from a longer earlier value.
            cache.person.setText(cache.personBuffer.data, 0, cache.personBuffer.sizeCopied);
        } else {
            cursor.copyStringToBuffer(cursor.getColumnIndexOrThrow(
                    "display_from"), cache.personBuffer);
            if (cache.personBuffer.sizeCopied == 0) {
                // if we didn't get a display_from try from_message
                cursor.copyStringToBuffer(cursor.getColumnIndexOrThrow(
                        "from_message"), cache.personBuffer);
            }
            cache.person.setText(cache.personBuffer.data, 0, cache.personBuffer.sizeCopied);
        }

        // flag
        int flagStatus = cursor.getInt(cursor
                .getColumnIndexOrThrow("flag_status"));
        // For flag states 1 and 2 exactly one of the two flag views is visible, the category
        // variant when categories are enabled; any other value hides both.
        switch (flagStatus) {
            case 1:
                // Complete
                if (enableCategory) {
                    cache.flags_icon_category.setVisibility(View.VISIBLE);
                    cache.flags_icon_category.setImageBitmap(mIconFlagComplete);
                    cache.flags_icon.setVisibility(View.GONE);
                } else {
                    cache.flags_icon.setVisibility(View.VISIBLE);
                    cache.flags_icon.setImageBitmap(mIconFlagComplete);
                    cache.flags_icon_category.setVisibility(View.GONE);
                }
                break;
            case 2:
                // Flagged
                if (enableCategory) {
                    cache.flags_icon_category.setVisibility(View.VISIBLE);
                    cache.flags_icon_category.setImageBitmap(mIconFlag);
                    cache.flags_icon.setVisibility(View.GONE);
                } else {
                    cache.flags_icon.setVisibility(View.VISIBLE);
                    cache.flags_icon.setImageBitmap(mIconFlag);
                    cache.flags_icon_category.setVisibility(View.GONE);
                }
                break;
            default:
                cache.flags_icon.setVisibility(View.GONE);
                cache.flags_icon_category.setVisibility(View.GONE);
                break;
        }

        // attach
        int infoBits = cursor.getInt(cursor
                .getColumnIndexOrThrow("info_bits"));
        // Bit value 2 of info_bits marks an attachment.
        if ((infoBits & 2) > 0) {
            cache.attach_icon.setVisibility(View.VISIBLE);
            cache.attach_icon.setImageBitmap(mIconAttach);
        } else {
            cache.attach_icon.setVisibility(View.GONE);
        }

        // Importance 1 hides the icon, while 2 and 0 show the high and low bitmaps.
        int importance = cursor
                .getInt(cursor.getColumnIndexOrThrow("importance"));
        // icon
        if (importance != 1) {
            cache.importance_icon.setVisibility(View.VISIBLE);
            // high
            if (importance == 2) {
                cache.importanceIconBm = mIconImportanceHigh;
            } else // low
                if (importance == 0) {
                    cache.importanceIconBm = mIconImportanceLow;
                }
            cache.importance_icon.setImageBitmap(cache.importanceIconBm);
        } else {
            cache.importance_icon.setVisibility(View.GONE);
        }

        int replyAction = cursor.getInt(cursor.getColumnIndex("reply_action"));
        int messageType = cursor.getInt(
                cursor.getColumnIndexOrThrow("message_type"));
        // Types 0 and 11 are plain mail: the icon follows the folder, and in folder 2 and any
        // unlisted folder it also follows the reply action, where 1 picks reply icons and both 2
        // and 3 pick forward icons.
        if (messageType == 0
                || messageType == 11) {

            switch (folder_type) {
                case 2:
                    if (replyAction == 1) {
                        cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read_reply)
                                : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread_reply);
                    } else if (replyAction == 3) {
                        cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read_forward)
                                : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread_forward);
                    } else if (replyAction == 2) {
                        // Store as forward
                        cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read_forward)
                                : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread_forward);
                    } else {
                        cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read)
                                : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread);
                    }
                    break;
                case 4:
                    cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_delete_read)
                            : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_delete_unread);
                    break;
                case 5:
                    cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_sent_read)
                            : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_sent_unread);
                    break;
                // Folder types 6 and 3 use a single icon regardless of read state.
                case 6:
                    cache.iconBm = ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread);
                    break;
                case 3:
                    cache.iconBm = ResourceCache.getBitmap(context, R.drawable.ic_list_mail_draft);
                    break;
                default:
                    if (replyAction == 1) {
                        cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read_reply)
                                : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread_reply);
                    } else if (replyAction == 3) {
                        cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read_forward)
                                : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread_forward);
                    } else if (replyAction == 2) {
                        // Store as forward
                        cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read_forward)
                                : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread_forward);
                    } else {
                        cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read)
                                : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread);
                    }
                    break;
            }
        } else if (messageType == 6) {
            // For the meeting and out-of-office types, folder type 4 swaps in a deleted variant of
            // the icon.
            if (4 == folder_type) {
                cache.iconBm = ResourceCache.getBitmap(context, R.drawable.ic_list_calendar_meeting_deleted);

            } else {
                cache.iconBm = ResourceCache.getBitmap(context,
                        R.drawable.ic_list_calendar_meeting_request);
            }
        } else if (messageType == 8) {

            if (4 == folder_type) {
                cache.iconBm = ResourceCache.getBitmap(context, R.drawable.ic_list_calendar_meeting_deleted);

            } else {
                cache.iconBm = ResourceCache.getBitmap(context,
                        R.drawable.ic_list_calendar_meeting_accept);
            }
        } else if ((messageType == 7)
                || (messageType == 10)) {
            if (4 == folder_type) {
                cache.iconBm = ResourceCache.getBitmap(context, R.drawable.ic_list_calendar_meeting_deleted);

            } else {
                cache.iconBm = ResourceCache.getBitmap(context,
                        R.drawable.ic_list_calendar_meeting_cancel);
            }
        } else if (messageType == 9) {
            if (4 == folder_type) {
                cache.iconBm = ResourceCache.getBitmap(context, R.drawable.ic_list_calendar_meeting_deleted);

            } else {
                cache.iconBm = ResourceCache.getBitmap(context,
                        R.drawable.ic_list_calendar_meeting_tantative);
            }
        } else if (messageType == 1) {
            if (4 == folder_type) {
                cache.iconBm = ResourceCache.getBitmap(context, R.drawable.ic_list_mail_oof_deleted);

            } else {
                cache.iconBm = ResourceCache.getBitmap(context,
                        R.drawable.ic_list_mail_oof);
            }
        } else if (messageType == 3) {
            // For types 3, 2 and 16, folder 4 uses the deleted read or unread icon; elsewhere the
            // signed, secured or plain icon still follows the read state.
            if (4 == folder_type) {
                cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_delete_read)
                        : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_delete_unread);
            } else {
                cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read_signed)
                        : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread_signed);
            }
        } else if (messageType == 2) {
            if (4 == folder_type) {
                cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_delete_read)
                        : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_delete_unread);
            } else {
                cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read_secured)
                        : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread_secured);
            }
        } else if (messageType == 16) {
            if (4 == folder_type) {
                cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_delete_read)
                        : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_delete_unread);
            } else {
                cache.iconBm = bSeen ? ResourceCache.getBitmap(context, R.drawable.ic_list_mail_read)
                        : ResourceCache.getBitmap(context, R.drawable.ic_list_mail_unread);
            }
        } else if (messageType == 15) {
            // Type 15 uses one icon regardless of folder or read state.
            cache.iconBm = ResourceCache.getBitmap(context, R.drawable.ic_list_rss);
        }

        // icon
        cache.icon.setImageBitmap(cache.iconBm);

        // The subject is copied into its own per-row buffer, like the person text, and shown up to
        // sizeCopied.
        cursor
                .copyStringToBuffer(
                        cursor.getColumnIndexOrThrow("subject"),
                        cache.subjectBuffer);
        cache.subject.setText(cache.subjectBuffer.data, 0, cache.subjectBuffer.sizeCopied);

        // Cleared before each row because makeDisplayDate expects an empty buffer.
        mSb.setLength(0);
        final long now = cursor
                .getLong(cursor.getColumnIndexOrThrow("date_received"));
        makeDisplayDate(context, mSb, now);
        // toString copies the text out, so the shared buffer can be reused for the next row.
        cache.date.setText(mSb.toString());

        // If we are unread, set the subject, person and date strings to be bold.
        if (bSeen) {
            // Both branches set colour and typeface on all three fields so that a recycled view
            // never keeps the styling of the row it showed before.
            cache.subject.setTextColor(r.getColorStateList(R.color.read_message_color));
            cache.subject.setTypeface(Typeface.DEFAULT);
            cache.person.setTextColor(r.getColorStateList(R.color.read_message_color));
            cache.person.setTypeface(Typeface.DEFAULT);
            cache.date.setTextColor(r.getColorStateList(R.color.read_message_color));
            cache.date.setTypeface(Typeface.DEFAULT);
            cache.isReaded = true;
        } else {
            cache.subject.setTextColor(r.getColorStateList(R.color.unread_message_color));
            cache.subject.setTypeface(null, Typeface.BOLD);
            cache.person.setTextColor(r.getColorStateList(R.color.unread_message_color));
            cache.person.setTypeface(null, Typeface.BOLD);
            cache.date.setTextColor(r.getColorStateList(R.color.unread_message_color));
            cache.date.setTypeface(null, Typeface.BOLD);
            cache.isReaded = false;
        }

        // highlight sort field
        switch (mType) {
            // Runs after the read styling so that the sort colour and bold typeface override it on
            // the chosen field.
            case 0:
                // date
                cache.date.setTextColor(r.getColorStateList(R.color.selected_sort_color));
                cache.date.setTypeface(null, Typeface.BOLD);
                break;
            case 1:
                // sender
                cache.person.setTextColor(r.getColorStateList(R.color.selected_sort_color));
                cache.person.setTypeface(null, Typeface.BOLD);
                break;
            case 2:
                // subject
                cache.subject.setTextColor(r.getColorStateList(R.color.selected_sort_color));
                cache.subject.setTypeface(null, Typeface.BOLD);
                break;
            default:
                break;
        }

        // category view
        if (enableCategory) {
            cache.category_icon_layout.setVisibility(View.VISIBLE);
            if (cache.category_icon != null) {
                // The colour comes from the row's categories_index string.
                cache.category_icon.setColor(cursor.getString(cursor
                        .getColumnIndexOrThrow("categories_index")));
            }
        } else {
            cache.category_icon_layout.setVisibility(View.GONE);
        }
    }

    /**
     * Cache used so we don't have to continually call findViewById(). This cache also stores
     * private data used elsewhere to avoid having to re-compute/re-allocate the objects frequently
     * in places that are often called.
     */
    public static final class ItemCache {
        /**
         * Views looked up once in newView and reused on every bind of the same row view.
         */
        public ImageView icon;
        public TextView person;
        public TextView subject;
        public TextView date;

        public ImageView attach_icon;
        public ImageView importance_icon;
        public ImageView flags_icon;
        public ImageView flags_icon_category;
        public LinearLayout category_icon_layout;
        public CategoryColorView category_icon;
        /**
         * Last bitmaps bound to this row; bindView assigns them before handing them to the image
         * views.
         */
        public Bitmap iconBm;
        public Bitmap importanceIconBm;

        // read status
        public boolean isReaded;

        /**
         * Copy of the person view's paint flags, captured in newView.
         */
        public int textFlags;

        /**
         * Reused for each row by Cursor.copyStringToBuffer, so no new String is built per bind;
         * each buffer starts with room for 256 characters.
         */
        public CharArrayBuffer personBuffer = new CharArrayBuffer(256);

        public CharArrayBuffer subjectBuffer = new CharArrayBuffer(256);
    }

}
