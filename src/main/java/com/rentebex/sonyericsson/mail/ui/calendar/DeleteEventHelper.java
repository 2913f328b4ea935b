package com.rentebex.sonyericsson.mail.ui.calendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.providers.helper.MSTimeZone;

/**
 * Deletes an event, or one occurrence of a repeating one, after asking the user. An occurrence is
 * removed as a deleted exception of its series; the provider queues the change or the delete for
 * the server. Attendees of a meeting the user organised get a cancellation first.
 */
public class DeleteEventHelper {

    /** Row of R.array.delete_repeating_labels: only this occurrence. */
    public static final int DELETE_SELECTED = 0;
    /** Row of R.array.delete_repeating_labels: the whole event or series. */
    public static final int DELETE_ALL = 1;

    private final Activity mParent;
    private final boolean mExitWhenDone;

    private long mStartMillis;
    private long mEventId;
    private long mOriginalEventId;
    private long mExceptionId;
    private boolean mAllDay;
    private String mTimezone;
    private long mMeetingStatus;
    private boolean mRepeating;
    private int mWhichDelete;

    public DeleteEventHelper(Activity parent, boolean exitWhenDone) {
        mParent = parent;
        mExitWhenDone = exitWhenDone;
    }

    /**
     * The cursor sits on the event row. With which -1 the user is asked: a confirmation for a
     * single event, the occurrence-or-series choice for a repeating one or an exception.
     */
    public void delete(long begin, long end, Cursor cursor, int which) {
        readEvent(begin, end, cursor);
        if (which != -1) {
            doDelete(which);
        } else if (mRepeating) {
            mWhichDelete = -1;
            new AlertDialog.Builder(mParent).setTitle(R.string.delete_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setSingleChoiceItems(R.array.delete_repeating_labels, -1,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    mWhichDelete = which;
                                }
                            })
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            if (mWhichDelete != -1) {
                                doDelete(mWhichDelete);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).show();
        } else {
            new AlertDialog.Builder(mParent).setTitle(R.string.delete_title)
                    .setMessage(R.string.delete_this_event_title)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            doDelete(DELETE_ALL);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).show();
        }
    }

    /**
     * Deletes without asking: which 0 only the occurrence from begin to end, 1 the whole event.
     */
    public void deleteNoConfirmForm(long begin, long end, Cursor cursor, int which) {
        readEvent(begin, end, cursor);
        doDelete(which);
    }

    private void readEvent(long begin, long end, Cursor c) {
        mStartMillis = begin;
        mEventId = c.getLong(c.getColumnIndexOrThrow("_id"));
        mOriginalEventId = c.getLong(c.getColumnIndexOrThrow("original_event_id"));
        mExceptionId = c.getLong(c.getColumnIndexOrThrow("exception_id"));
        mAllDay = c.getInt(c.getColumnIndexOrThrow("allday")) != 0;
        mTimezone = c.getString(c.getColumnIndexOrThrow("timezone"));
        mMeetingStatus = c.getLong(c.getColumnIndexOrThrow("meeting_status"));
        mRepeating = !TextUtils.isEmpty(c.getString(c.getColumnIndexOrThrow("rrule")))
                || mOriginalEventId != 0;
    }

    private void doDelete(int which) {
        ContentResolver cr = mParent.getContentResolver();
        if (which == DELETE_SELECTED && mRepeating) {
            deleteOccurrence(cr);
        } else {
            long eventId = mOriginalEventId != 0 ? mOriginalEventId : mEventId;
            cancelMeeting(eventId, null);
            cr.delete(ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, eventId), null,
                    null);
        }
        com.rentebex.sonyericsson.mail.engine.Utils.notifiyEvent(mParent);
        if (mExitWhenDone) {
            mParent.finish();
        }
    }

    /**
     * An occurrence already changed on its own is an exception row with an event of its own:
     * the row is marked deleted and that event goes. Any other occurrence gets a new deleted
     * exception, keyed by its original start. The series is then marked for the server.
     */
    private void deleteOccurrence(ContentResolver cr) {
        long seriesId;
        ContentValues exception = new ContentValues();
        exception.put("is_deleted", 1);
        EasCalendar.Events.makeDTStamp(exception);
        if (mOriginalEventId != 0) {
            seriesId = mOriginalEventId;
            cancelMeeting(mEventId, getExceptionStartTime(cr));
            cr.update(ContentUris.withAppendedId(EasCalendar.Exceptions.CONTENT_URI, mExceptionId),
                    exception, null, null);
            cr.delete(EasCalendar.Events.CONTENT_SERVER_URI, "_id=?",
                    new String[] { String.valueOf(mEventId) });
        } else {
            seriesId = mEventId;
            String exceptionTime = Utils.getExceptionTime(mAllDay,
                    new MSTimeZone(mTimezone).getTimeZone(), mStartMillis);
            cancelMeeting(seriesId, exceptionTime);
            exception.put("event_id", seriesId);
            exception.put("exception_start_time", exceptionTime);
            cr.insert(EasCalendar.Exceptions.CONTENT_URI, exception);
        }
        ContentValues series = new ContentValues();
        series.put("exceptions_count", countExceptions(cr, seriesId));
        series.put("sync_dirty", 1);
        cr.update(ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, seriesId), series,
                null, null);
    }

    private String getExceptionStartTime(ContentResolver cr) {
        Cursor c = cr.query(ContentUris.withAppendedId(EasCalendar.Exceptions.CONTENT_URI,
                mExceptionId), new String[] { "exception_start_time" }, null, null, null);
        if (c == null) {
            return null;
        }
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    private static int countExceptions(ContentResolver cr, long seriesId) {
        Cursor c = cr.query(EasCalendar.Exceptions.CONTENT_URI, new String[] { "_id" },
                "event_id=?", new String[] { String.valueOf(seriesId) }, null);
        if (c == null) {
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /**
     * A meeting the user organised is cancelled for its attendees while its rows still exist.
     */
    private void cancelMeeting(long eventId, String exceptionTime) {
        if (EasCalendar.Events.isMeeting(mMeetingStatus)) {
            AttendeesUI.sendAttendeeMail(mParent, eventId, exceptionTime,
                    AttendeesUI.CANCEL_METHOD);
        }
    }
}
