/*
 * Builds meeting-request values from a row in the EAS calendar events table, using the event id,
 * instance start and end millis, and exception time given at construction. When a single
 * occurrence of a recurring event is chosen, the start and end come from the instance times, shown
 * in the event's own zone. Otherwise the stored dtstart and dtend are used, with the given
 * exception time as recurrence id. doDelete removes the event through DeleteEventHelper using the
 * same instance times. The activity supplies the content resolver and is closed by finishUi.
 */
package com.rentebex.sonyericsson.mail.ui.calendar.meeting;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.providers.helper.MSTimeZone;
import com.rentebex.sonyericsson.mail.providers.helper.TranslateRecurrence;
import com.rentebex.sonyericsson.mail.ui.calendar.DeleteEventHelper;
import com.rentebex.sonyericsson.mail.ui.calendar.Utils;

import java.util.TimeZone;

public class MeetingResponseMimeBuilderOnEventImpl implements MeetingResponseMimeBuilderInterface {

	private long mItemId;
	private Activity mActivity;
	/**
	 * Used as recurrence_id outside the single-occurrence case and returned unchanged by
	 * getExceptionTime.
	 */
	private String mExceptionTime;
	/**
	 * Instance bounds in millis; they drive both single-occurrence times and deletion.
	 */
	private long mStartTime;
	private long mEndTime;
	private MSTimeZone mMSTimeZone;

	public MeetingResponseMimeBuilderOnEventImpl(Activity activity, long itemId, String exceptionTime,
			long startTime, long endTime) {
		mActivity = activity;
		mExceptionTime = exceptionTime;
		mStartTime = startTime;
		mEndTime = endTime;
		mItemId = itemId;

	}

	@Override
	public Intent makeSendIntent() {
		return new Intent("com.rentebex.sonyericsson.mail.intent.action.SEND_REQUEST_MEETING_MAIL");
	}

	@Override
	public MSTimeZone getMSTimeZone() {
		return mMSTimeZone;
	}

	@Override
	public boolean isMailType() {
		return false;
	}

	@Override
	public long getEndTime() {
		return mEndTime;
	}

	@Override
	public long getStartTime() {
		return mStartTime;
	}

	@Override
	public String getExceptionTime() {
		return mExceptionTime;
	}

	/**
	 * Deletes without asking for confirmation, and does nothing if the event row is missing. A
	 * deleteType of -1 is changed to 1 before it is passed on.
	 */
	@Override
	public void doDelete(int deleteType) {
		DeleteEventHelper deleteHelper = new DeleteEventHelper(mActivity, false);
		ContentResolver resolver = mActivity.getContentResolver();
		Cursor c = resolver.query(EasCalendar.Events.CONTENT_URI, null, "_id=" + mItemId, null, null);
		if(c != null) {
			try {
				if(c.moveToFirst()) {

					if(deleteType == -1){
						deleteType = 1;
					}
					deleteHelper.deleteNoConfirmForm(mStartTime, mEndTime, c, deleteType);
				}
			} finally {
				c.close();
			}
		}
	}

	/**
	 * Returns null when the query cursor is null or no event row matches.
	 */
	@Override
	public ContentValues createMeetingValues(ContentResolver resolver, int deleteType) {
		ContentValues value = new ContentValues();
		Cursor c = resolver.query(EasCalendar.Events.CONTENT_URI, null, "_id=" + mItemId, null, null);
		if(c != null) {
			try {
				if(c.moveToFirst()) {
					int startTimeColumn = c.getColumnIndex("dtstart");
					int endTimeColumn = c.getColumnIndex("dtend");
					int locationColumn = c.getColumnIndex("eventLocation");
					int organizerColumn = c.getColumnIndex("organizer_email");
					int globalObjIdColumn = c.getColumnIndex("uid");
					int allDayColumn = c.getColumnIndex("allday");
					int timeZoneColumn = c.getColumnIndex("timezone");
					int subjectColumn = c.getColumnIndex("title");

					String rrule = TranslateRecurrence.toGoogleRecurrence(c);
					int allDay = c.getInt(allDayColumn);

					String timezone = c.getString(timeZoneColumn);
					// The zone is kept in a local and stored in the field only at the end, so a
					// failed read leaves the earlier value.
					MSTimeZone msTimeZone = new MSTimeZone(timezone);

					String startTime;
					String endTime;
					String recurrenceId;
					// a single occurrence of a recurring event uses the chosen instance's times
					if(deleteType == 0 && !TextUtils.isEmpty(rrule)) {
						// For example, with deleteType 0 and a non-empty rrule, start_time comes
						// from mStartTime. With deleteType 1, the stored dtstart column is used
						// instead.
						boolean isAllDay = allDay == 1;
						TimeZone easTimeZone = msTimeZone.getTimeZone();
						startTime = Utils.getExceptionTime(isAllDay, easTimeZone, mStartTime);
						endTime   = Utils.getExceptionTime(isAllDay, easTimeZone, mEndTime);
						recurrenceId = startTime;
					} else {
						startTime = c.getString(startTimeColumn);
						endTime = c.getString(endTimeColumn);
						recurrenceId = mExceptionTime;
					}
					value.put("recurrence_id", recurrenceId);
					value.put("start_time", startTime);
					value.put("end_time", endTime);

					String location = c.getString(locationColumn);
					if(location == null) {
						location = "";
					}
					value.put("location", location);

					// The organizer column is stored as it is, while getOrganizerEmail parses it
					// down to a bare address.
					String organizer = c.getString(organizerColumn);
					value.put("organizer_email", organizer);

					value.put("uid", c.getString(globalObjIdColumn));
					value.put("subject", c.getString(subjectColumn));
					value.put("timezone", timezone);
					value.put("all_day_event", allDay);

					value.put("rrule", rrule);

					mMSTimeZone = msTimeZone;
				} else {
					value = null;
				}
			} finally {
				c.close();
			}
		} else {
			value = null;
		}
		return value;
	}

	/**
	 * Ends the activity that was given at construction.
	 */
	public void finishUi() {
		mActivity.finish();
	}

	/**
	 * Reads the event's organizer column and returns its first parsed address, or null when no row
	 * matches.
	 */
	@Override
	public String getOrganizerEmail(ContentResolver resolver) {
		String to = null;
		Cursor c = resolver.query(EasCalendar.Events.CONTENT_URI, null, "_id=" + mItemId, null, null);
		if(c != null) {
			try {
				if(c.moveToFirst()) {
					int organizerColumn = c.getColumnIndex("organizer_email");
					String organizer = c.getString(organizerColumn);
					Address[] organizerAddresses = Address.parse(organizer);
					if(organizerAddresses.length != 0) {
						Address organizerAddress = organizerAddresses[0];
						to = organizerAddress.getAddress();
					}
				}
			} finally {
				c.close();
			}
		}
		return to;
	}
}
