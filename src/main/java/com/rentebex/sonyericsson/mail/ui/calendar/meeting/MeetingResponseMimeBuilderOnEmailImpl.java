/*
 * Builds the meeting-response values for a stored email message and its meeting-request row, both
 * found by the message id given at construction. createMeetingValues first takes the sender and
 * subject from the messages table. It then adds times, location, organizer, recurrence, uid and
 * time zone from the meeting-request row whose message_id matches. Times are rewritten from RFC
 * 3339 to RFC 2445 text through one shared Time instance. The MSTimeZone returned by getMSTimeZone
 * is only set once createMeetingValues reaches a meeting-request row, and it stays null before
 * that.
 */
package com.rentebex.sonyericsson.mail.ui.calendar.meeting;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.Time;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.providers.helper.MSTimeZone;
import com.rentebex.sonyericsson.mail.providers.helper.TimeZoneHelper;
import com.rentebex.sonyericsson.mail.providers.helper.TranslateRecurrence;
import com.rentebex.sonyericsson.mail.ui.calendar.helper.Utils;

import java.util.TimeZone;

import org.apache.james.mime4j.decoder.DecoderUtil;

public class MeetingResponseMimeBuilderOnEmailImpl implements MeetingResponseMimeBuilderInterface {

	private long mItemId;
	/**
	 * One Time object is reused by every convertToRfc2445 call, so each conversion overwrites the
	 * state left by the one before.
	 */
	private Time mTime;
	private MSTimeZone mMSTimeZone;

	public MeetingResponseMimeBuilderOnEmailImpl(long itemId) {
		mItemId = itemId;
		mTime = new Time();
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
	 * The sender's first parsed address becomes organizer_email, and the meeting request's
	 * organizer may replace it later. If no message row matches, the returned values are empty
	 * rather than null.
	 */
	private ContentValues putMeetingOnMessageInfo(ContentResolver resolver, int deleteType) {
		ContentValues value = new ContentValues();

		Cursor c = resolver.query(EmailProvider.Messages.CONTENT_URI, new String[]{
			 "from_message",
			 "subject"
			}, "_id=" + mItemId, null, null);
		if(c != null) {
			try {
				if(c.moveToFirst()) {
					String to = c.getString(0);
					Address[] toAddresses = Address.parse(to);
					if(toAddresses != null && toAddresses.length > 0) {
						value.put("organizer_email", toAddresses[0].getAddress());
					}
					value.put("subject", c.getString(1));
				}
			} finally {
				c.close();
			}
		}
		return value;
	}

	/**
	 * Returns null when no meeting-request row matches or either time is empty. If the
	 * meeting-request query itself gives a null cursor, it returns only the message fields.
	 */
	@Override
	public ContentValues createMeetingValues(ContentResolver resolver, int deleteType) {
		ContentValues value = putMeetingOnMessageInfo(resolver, deleteType);
		Cursor c = resolver.query(EmailProvider.MeetingRequests.CONTENT_URI, null, "message_id=" + mItemId, null, null);
		if(c != null) {
			try {
				if(c.moveToFirst()) {
					int startTimeColumn = c.getColumnIndex("start_time");
					int endTimeColumn = c.getColumnIndex("end_time");
					int locationColumn = c.getColumnIndex("location");
					int organizerColumn = c.getColumnIndex("organizer");
					int globalObjIdColumn = c.getColumnIndex("global_obj_id");
					int allDayColumn = c.getColumnIndex("all_day_event");
					int timeZoneColumn = c.getColumnIndex("time_zone");
					int recurrenceIdColumn = c.getColumnIndex("recurrence_id");

					String recurrenceId = c.getString(recurrenceIdColumn);
					String timezone = c.getString(timeZoneColumn);
					// A row without a time zone falls back to the device default zone, converted
					// to text by TimeZoneHelper, so MSTimeZone gets the device zone instead.
					if(TextUtils.isEmpty(timezone)) {
						TimeZoneHelper helper = new TimeZoneHelper();
						timezone = helper.getTimeZoneToUTCToString(TimeZone.getDefault());
					}

					mMSTimeZone = new MSTimeZone(timezone);

					String startTime = convertToRfc2445(c.getString(startTimeColumn));
					String endTime = convertToRfc2445(c.getString(endTimeColumn));
					// A missing start or end drops the whole result, including the sender and
					// subject already collected.
					if(startTime == null || endTime == null) {
						value = null;
						return value;
					}

					// global_obj_id is stored as base64; its decoded bytes are re-encoded as hex
					// to form the uid.
					String globalObjectId = c.getString(globalObjIdColumn);
					byte[] bytes = DecoderUtil.decodeBase64(globalObjectId);
					globalObjectId = Utils.toHexString(bytes);

					// recurrence_id is converted only when present, and an empty value comes back
					// as null from convertToRfc2445.
					if(recurrenceId != null) {
						recurrenceId = convertToRfc2445(recurrenceId);
					}
					value.put("recurrence_id", recurrenceId);
					value.put("start_time", startTime);
					value.put("end_time", endTime);

					String location = c.getString(locationColumn);
					if(location == null) {
						location = "";
					}
					value.put("location", location);

					String organizer = c.getString(organizerColumn);
					// The meeting request's organizer replaces the sender address only when it is
					// non-empty.
					if(!TextUtils.isEmpty(organizer)) {
						value.put("organizer_email", organizer);
					}
					// The recurrence rule is read from the same cursor, which is still on the
					// first row.
					String rrule = TranslateRecurrence.toGoogleRecurrenceByMeetingRequest(c);
					value.put("uid", globalObjectId);
					value.put("timezone", timezone);
					value.put("all_day_event", c.getInt(allDayColumn));
					value.put("rrule", rrule);
				} else {
					value = null;
				}
			} finally {
				c.close();
			}
		}
		return value;
	}

	/**
	 * Null or empty input gives null. Otherwise the text is parsed as RFC 3339 and formatted as
	 * RFC 2445; for example, "2012-03-05T14:30:00.000Z" becomes "20120305T143000Z".
	 */
	private String convertToRfc2445(String timeString) {
		String str;
		if(TextUtils.isEmpty(timeString)) {
			str = null;
		} else {
			mTime.parse3339(timeString);
			str = mTime.format2445();
		}
		return str;
	}

	@Override
	public boolean isMailType() {
		return true;
	}

	@Override
	public void doDelete(int deleteType) {
	}

	@Override
	public Intent makeSendIntent() {
		return new Intent("com.rentebex.sonyericsson.mail.intent.action.MEETING_RESPONSE");
	}
	@Override
	public MSTimeZone getMSTimeZone() {
		return mMSTimeZone;
	}

	/**
	 * Prefers the sender address of the message. When that is empty, it falls back to the raw
	 * organizer column of the meeting request, and returns null if neither is found.
	 */
	@Override
	public String getOrganizerEmail(ContentResolver resolver) {
		String to = getOrganizerEmailByMessage(resolver);
		if(TextUtils.isEmpty(to)) {
			to = null;
			Cursor c = resolver.query(EmailProvider.MeetingRequests.CONTENT_URI, new String[]{
					 "organizer"
					}, "message_id=" + mItemId, null, null);
			if(c != null) {
				try {
					if(c.moveToFirst()) {
						to = c.getString(0);
					}
				} finally {
					c.close();
				}
			}
		}
		return to;
	}

	/**
	 * Returns the first parsed address of from_message, or null when no row or no address exists.
	 */
	private String getOrganizerEmailByMessage(ContentResolver resolver) {
		String to = null;
		Cursor c = resolver.query(EmailProvider.Messages.CONTENT_URI, new String[]{
				 "from_message"
				}, "_id=" + mItemId, null, null);
		if(c != null) {
			try {
				if(c.moveToFirst()) {
					String from = c.getString(0);
					Address[] toAddresses = Address.parse(from);
					if(toAddresses != null && toAddresses.length > 0) {
						to = toAddresses[0].getAddress();
					}
				}
			} finally {
				c.close();
			}
		}
		return to;
	}
}
