/*
 * Builds meeting-request values from a calendar Entity, made of event values plus attendee
 * sub-values, given at construction, with no resolver query. All times are turned into EAS
 * date-time text in the GMT zone taken from MeetingModel. The uid comes from the constructor, and
 * the organizer from the attendee whose relationship is organizer. createMeetingValues sets the
 * MSTimeZone that getMSTimeZone returns. The remaining getters return fixed defaults, and deletion
 * does nothing.
 */
package com.rentebex.sonyericsson.mail.ui.calendar.meeting;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;
import android.text.format.DateUtils;

import com.rentebex.sonyericsson.mail.providers.helper.CalendarUtilities;
import com.rentebex.sonyericsson.mail.providers.helper.DateException;
import com.rentebex.sonyericsson.mail.providers.helper.Duration;
import com.rentebex.sonyericsson.mail.providers.helper.MSTimeZone;

import java.util.ArrayList;
import java.util.TimeZone;

public class MeetingResponseMimeBuilderOnNativeEventImpl implements MeetingResponseMimeBuilderInterface {

	/**
	 * Its values and sub-values are read again on each createMeetingValues call.
	 */
	private Entity mEntitiy;
	private MSTimeZone mMSTimeZone;
	private String mUid;
	private String mSpecifiedAttendee;

	public MeetingResponseMimeBuilderOnNativeEventImpl(Entity entity, String accountName, String uid, String specifiedAttendee) {
		mEntitiy = entity;
		mSpecifiedAttendee = specifiedAttendee;
		mUid = uid;
	}

	@Override
	public ContentValues createMeetingValues(ContentResolver resolver, int deleteType) {

		ContentValues entityValues = mEntitiy.getEntityValues();
		ArrayList<NamedContentValues> subValues = mEntitiy.getSubValues();
		boolean isException = false;
		// An ORIGINAL_SYNC_ID key marks an exception instance. Its recurrence id is taken from
		// ORIGINAL_INSTANCE_TIME.
		if(entityValues.containsKey(Events.ORIGINAL_SYNC_ID)) {
			isException = true;
		}

		String dtStart = null;
		String dtEnd = null;
		String location = entityValues.getAsString(Events.EVENT_LOCATION);
		String rrule = entityValues.getAsString(Events.RRULE);
		long originalTime = 0;
		String recurrenceId = null;

		boolean allDayEvent = false;
		if(entityValues.containsKey(Events.ALL_DAY) ) {
			Integer ade = entityValues.getAsInteger(Events.ALL_DAY);
			if(ade!=null && ade == 1) allDayEvent = true;
		}

		// GMT is used for every converted time and for the reported time zone alike.
		TimeZone vCalendarTimeZone = MeetingModel.sGmtTimeZone;
		if(isException) {
			originalTime = entityValues.getAsLong(Events.ORIGINAL_INSTANCE_TIME);
			// The last argument is true for timed events and false for all-day events; the same
			// holds for every conversion below.
			recurrenceId = MeetingModel.millisToEasDateTime(originalTime, vCalendarTimeZone, !allDayEvent);
		}

		// A start of 0 leaves start_time null.
		long start = entityValues.getAsLong(Events.DTSTART);
		if(start != 0) {
			dtStart = MeetingModel.millisToEasDateTime(start, vCalendarTimeZone, !allDayEvent);
		}
		// DTEND counts only when it is present and non-null, and a value of 0 is skipped.
		long end = 0;
		if(entityValues.containsKey(Events.DTEND)) {
			if(entityValues.getAsLong(Events.DTEND) != null) {
				end = entityValues.getAsLong(Events.DTEND);
			}
		}
		if(end != 0) {
			dtEnd = MeetingModel.millisToEasDateTime(end, vCalendarTimeZone, !allDayEvent);
		}
		// Without DURATION, DTEND sets the end. With DURATION, the end is start plus the parsed
		// duration, or start plus one hour if it cannot be parsed.
		if(!entityValues.containsKey(Events.DURATION)) {
			if(entityValues.containsKey(Events.DTEND)) {
				dtEnd = MeetingModel.millisToEasDateTime(entityValues.getAsLong(Events.DTEND), vCalendarTimeZone, !allDayEvent);
			}
		} else {
			// For example, a DURATION that parses to 30 minutes gives end = start + 1,800,000 ms.
			// A parse failure keeps the default of one hour, 3,600,000 ms.
			long durationMillis = 1 * DateUtils.HOUR_IN_MILLIS;
			Duration duration = new Duration();
			try {
				duration.parse(entityValues.getAsString(Events.DURATION));
				durationMillis = duration.getMillis();
			} catch (DateException e) {
			}
			dtEnd = MeetingModel.millisToEasDateTime(start + durationMillis, vCalendarTimeZone, !allDayEvent);
		}

		String title = entityValues.getAsString(Events.TITLE);
		if(title == null) {
			title = "";
		}

		String organizer = null;
		// Only attendee sub-values are checked, and those without a relationship are skipped. Each
		// attendee with the organizer relationship and an email replaces the one before, so the
		// last one wins.
		for (NamedContentValues ncv: subValues) {
			Uri ncvUri = ncv.uri;
			ContentValues ncvValues = ncv.values;
			if(ncvUri.equals(Attendees.CONTENT_URI)) {
				Integer relationship = ncvValues.getAsInteger(Attendees.ATTENDEE_RELATIONSHIP);
				if(relationship == null) {
					continue;
				} else if (ncvValues.containsKey(Attendees.ATTENDEE_EMAIL)) {
					if(relationship == Attendees.RELATIONSHIP_ORGANIZER) {
						String name = ncvValues.getAsString(Attendees.ATTENDEE_NAME);
						organizer = ncvValues.getAsString(Attendees.ATTENDEE_EMAIL);
					} else {
						String requestEmail = ncvValues.getAsString(Attendees.ATTENDEE_EMAIL);
						String requestName  = ncvValues.getAsString(Attendees.ATTENDEE_NAME);
						if(requestEmail != null && mSpecifiedAttendee != null) {
							if(!requestEmail.equalsIgnoreCase(mSpecifiedAttendee)) {
								continue;
							}
						}
					}
				}
			}
		}

		final ContentValues meetingValues = new ContentValues();

		// The GMT zone's TZI string is stored both as the timezone value and inside the
		// MSTimeZone.
		final String timezone = CalendarUtilities.timeZoneToTziString(vCalendarTimeZone);
		mMSTimeZone = new MSTimeZone(timezone);

		meetingValues.put("recurrence_id", recurrenceId);
		meetingValues.put("start_time", dtStart);
		meetingValues.put("end_time", dtEnd);
		if(location == null) {
			location = "";
		}
		meetingValues.put("location", location);
		meetingValues.put("organizer_email", organizer);
		meetingValues.put("uid",  mUid);
		meetingValues.put("subject", title);
		meetingValues.put("timezone", timezone);
		// The all-day flag is stored as 1 or 0.
		meetingValues.put("all_day_event", allDayEvent ? 1 : 0);
		meetingValues.put("rrule", rrule);

		return meetingValues;
	}

	@Override
	public boolean isMailType() {
		return false;
	}

	@Override
	public Intent makeSendIntent() {
		return new Intent("com.rentebex.sonyericsson.mail.intent.action.SEND_REQUEST_MEETING_MAIL");
	}

	@Override
	public void doDelete(int deleteType) {
	}

	@Override
	public MSTimeZone getMSTimeZone() {
		return mMSTimeZone;
	}

	@Override
	public long getEndTime() {
		return 0;
	}

	@Override
	public long getStartTime() {
		return 0;
	}

	@Override
	public String getExceptionTime() {
		return null;
	}

	/**
	 * Always returns null; this builder supplies the organizer only through createMeetingValues.
	 */
	@Override
	public String getOrganizerEmail(ContentResolver resolver) {
		return null;
	}
}
