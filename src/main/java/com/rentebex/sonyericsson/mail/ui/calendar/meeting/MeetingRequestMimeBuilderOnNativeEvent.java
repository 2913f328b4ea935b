/*
 * Builds the same meeting-request data from an Android CalendarContract event Entity instead of
 * the EAS tables. createMeetingValues formats the entity's millisecond times as EAS date-time
 * strings in the device's default time zone. When a duration is present, the end is derived from
 * it. The organizer comes from the attendee marked with relationship 2. The other attendees,
 * optionally narrowed to one address, fill the vCalendar ATTENDEE buffer and the To and Bcc lists,
 * which the getters return along with a time zone built from the default zone. The uid comes from
 * the caller, not from the entity.
 */
package com.rentebex.sonyericsson.mail.ui.calendar.meeting;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.Time;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.providers.helper.CalendarUtilities;
import com.rentebex.sonyericsson.mail.providers.helper.DateException;
import com.rentebex.sonyericsson.mail.providers.helper.Duration;
import com.rentebex.sonyericsson.mail.providers.helper.MSTimeZone;

import java.util.ArrayList;
import java.util.TimeZone;

public class MeetingRequestMimeBuilderOnNativeEvent extends MeetingRequestMime {
    /**
     * Event values plus sub-values; only sub-values under the Attendees URI are used.
     */
    private Entity mEntitiy;
    /**
     * When non-null, only the attendee with this address, compared case-insensitively, is written.
     */
    private String mSpecifiedAttendee;
    private StringBuffer mAddresssBuffer = new StringBuffer();
    private StringBuffer mAttendeesToList = new StringBuffer();
    private StringBuffer mAttendeesBccList = new StringBuffer();
    /**
     * Put in the result as the uid exactly as passed.
     */
    private String mUid;

    private MSTimeZone mMSTimeZone;

    /**
     * accountName is accepted but not stored.
     */
    public MeetingRequestMimeBuilderOnNativeEvent(Context context, Entity entity, String pUid,
            String accountName, String messageType, String specifiedAttendee) {
        super(context, messageType);
        this.mEntitiy = entity;
        this.mSpecifiedAttendee = specifiedAttendee;
        this.mUid = pUid;
    }

    @Override
    protected ContentValues createMeetingValues(ContentResolver cr) {
        ContentValues values = mEntitiy.getEntityValues();
        ArrayList<Entity.NamedContentValues> subValues = mEntitiy.getSubValues();

        ContentValues meetingValues = null;
        // The key's presence alone marks an exception; recurrence_id is then formatted from
        // originalInstanceTime.
        boolean modifyException = values.containsKey("original_sync_id");
        String location = values.getAsString("eventLocation");
        String rrule = values.getAsString("rrule");
        String exceptionTime = null;
        String dtStart = null;
        String dtEnd = null;
        String organizer = null;
        String organizer_name = null;
        boolean allDayUsed = false;
        if (values.containsKey("allDay")) {
            Integer allDay = values.getAsInteger("allDay");
            if (allDay != null && allDay == 1) {
                allDayUsed = true;
            } else {
                allDayUsed = false;
            }
        }

        TimeZone Tz = TimeZone.getDefault();

        Long longValue;
        if (modifyException) {
            longValue = values.getAsLong("originalInstanceTime");
            exceptionTime = MeetingModel.millisToEasDateTime(longValue, Tz, !allDayUsed);
        }

        // dtstart is unboxed into startTime, so it must be present. A value of 0 leaves dtStart
        // null.
        longValue = values.getAsLong("dtstart");
        long startTime = longValue;
        if (longValue != 0) {
            dtStart = MeetingModel.millisToEasDateTime(longValue, Tz, !allDayUsed);
        }
        longValue = 0L;
        if (values.containsKey("dtend")) {
            longValue = values.getAsLong("dtend");
        }
        if (longValue != 0) {
            dtEnd = MeetingModel.millisToEasDateTime(longValue, Tz, !allDayUsed);
        }
        String body = values.getAsString("description");
        String duration = values.getAsString("duration");
        // Without a duration key, the end is dtend reformatted. With one, the end is start plus
        // the parsed duration. If parsing throws DateException, it falls back to 3600000 ms, so a
        // 09:00 start gives a 10:00 end.
        if (!values.containsKey("duration")) {
            if (values.containsKey("dtend")) {
                longValue = values.getAsLong("dtend");
                dtEnd = MeetingModel.millisToEasDateTime(longValue, Tz, !allDayUsed);
            }
        } else {
            Duration d = new Duration();
            long value = 3600000;
            try {
                d.parse(duration);
                value = d.getMillis();
            } catch (DateException ignored) {
            }
            dtEnd = MeetingModel.millisToEasDateTime(startTime + value, Tz, !allDayUsed);
        }

        String subject = values.getAsString("title");
        if (subject == null) {
            subject = "";
        }
        String dt_stamp;
        // A DTSTAMP value is used if present; otherwise the stamp is the current time.
        if (values.containsKey("DTSTAMP")) {
            dt_stamp = values.getAsString("DTSTAMP");
        } else {
            dt_stamp = MeetingModel.millisToEasDateTime(System.currentTimeMillis());
        }

        int numAttendees = 0;
        for (Entity.NamedContentValues namedContentValues : subValues) {
            Uri uri = namedContentValues.uri;
            ContentValues attendeeValues = namedContentValues.values;
            if (uri.equals(CalendarContract.Attendees.CONTENT_URI)) {
                String attendeeEmail = null;
                String attendeeName = null;

                Integer relationship = attendeeValues.getAsInteger("attendeeRelationship");
                // Rows without a relationship or without an attendeeEmail key are ignored.
                if (relationship != null && attendeeValues.containsKey("attendeeEmail")) {
                    // the organizer is not listed as an attendee
                    if (relationship == 2) {
                        // The organizer is taken before the mSpecifiedAttendee filter and is never
                        // written as an attendee. If several rows have relationship 2, the last
                        // one wins.
                        organizer_name = attendeeValues.getAsString("attendeeName");
                        organizer = attendeeValues.getAsString("attendeeEmail");
                        continue;
                    }
                    attendeeEmail = attendeeValues.getAsString("attendeeEmail");
                    attendeeName = attendeeValues.getAsString("attendeeName");

                    if (attendeeEmail == null) {
                        continue;
                    }
                    if (mSpecifiedAttendee != null) {
                        if (!attendeeEmail.equalsIgnoreCase(mSpecifiedAttendee)) {
                            continue;
                        }
                    }
                    // attendee request required = 1, optional = 2
                    mAddresssBuffer.append("ATTENDEE;");

                    // attendees
                    // required = 1, optional = 2 , resource = 3
                    Integer attendeeType = attendeeValues.getAsInteger("attendeeType");
                    // A missing type counts as required. Unlike the EAS-table builder, type 3 is
                    // not skipped here and lands in the To list as NON-PARTICIPANT.
                    int type = attendeeType == null ? 1 : attendeeType;

                    if (attendeeName == null) {
                        attendeeName = attendeeEmail;
                    }

                    if (type == 1 || type == 0) {
                        mAddresssBuffer.append("ROLE=REQ-PARTICIPANT;");
                        addAttendee(mAttendeesToList, attendeeName, attendeeEmail);
                    } else if (type == 2) {
                        mAddresssBuffer.append("ROLE=OPT-PARTICIPANT;");
                        addAttendee(mAttendeesBccList, attendeeName, attendeeEmail);
                    } else {
                        addAttendee(mAttendeesToList, attendeeName, attendeeEmail);
                        // By default make it NON-PARTICIPANT , not supported
                        // Role
                        mAddresssBuffer.append("ROLE=NON-PARTICIPANT;");
                    }

                    mAddresssBuffer.append("PARTSTAT=NEEDS-ACTION;RSVP=TRUE");
                    if (attendeeName != null && !attendeeName.equals(attendeeEmail)) {
                        mAddresssBuffer.append(";CN=\"");
                        mAddresssBuffer.append(attendeeName);
                        mAddresssBuffer.append("\":MAILTO:" + attendeeEmail);
                    } else {
                        mAddresssBuffer.append(":MAILTO:" + attendeeEmail);
                    }
                    numAttendees++;
                    mAddresssBuffer.append("\r\n");
                }
            }
        }
        // Returns null when every row was the organizer, had no email or failed the
        // specified-attendee filter.
        if (numAttendees == 0) {
            return null;
        }

        Integer vis = values.getAsInteger("accessLevel");
        int private_value = 0;
        if (vis != null) {
            private_value = CalendarUtilities.decodeVisibilityToInt(vis);
        }

        Integer transparency = values.getAsInteger("availability");
        // Availability 0 maps to busy_status 2, any other value to 0, and a missing value to 1.
        int busy_status = 1;
        if (transparency != null) {
            if (transparency == 0) {
                busy_status = 2;
            } else {
                busy_status = 0;
            }
        }

        meetingValues = new ContentValues();
        // Uses the same default zone as the date formatting above, so the strings and the
        // MSTimeZone agree.
        String tziString = CalendarUtilities.timeZoneToTziString(Tz);

        mMSTimeZone = new MSTimeZone(tziString);
        // The millisecond values are parsed back from the formatted strings, not taken from
        // dtstart and dtend. The end therefore reflects any duration-derived end.
        Time time = new Time();
        time.parse(dtStart);
        long start_time_millis = time.toMillis(false);
        time.parse(dtEnd);
        long end_time_millis = time.toMillis(false);
        meetingValues.put("start_time", dtStart);
        meetingValues.put("end_time", dtEnd);

        meetingValues.put("location", location);
        meetingValues.put("organizer_email", organizer);
        meetingValues.put("uid", mUid);
        // Unlike the EAS-table builder, this map has no original_event_id or exrule.
        meetingValues.put("all_day_event", allDayUsed ? 1 : 0);
        meetingValues.put("subject", subject);
        meetingValues.put("rrule", rrule);

        meetingValues.put("dt_stamp", dt_stamp);
        meetingValues.put("recurrence_id", exceptionTime);
        meetingValues.put("organizer_name", organizer_name);

        meetingValues.put("start_time_millis", start_time_millis);
        meetingValues.put("end_time_millis", end_time_millis);

        meetingValues.put("body", body);
        meetingValues.put("duration", duration);

        meetingValues.put("busy_status", busy_status);
        meetingValues.put("sensitivity", private_value);

        return meetingValues;

    }

    /**
     * Same fallback as the EAS-table builder, but a parsed name is formatted by Address.toString()
     * rather than by quoting it here. Each entry ends in a comma.
     */
    private void addAttendee(StringBuffer builder, String attendeeName, String attendeeEmail) {
        Address[] mAddress = Address.parse(attendeeName + " <" + attendeeEmail + ">");

        if (mAddress == null) {
            builder.append(attendeeEmail);
            builder.append(",");
        } else if (mAddress.length == 0) {
            builder.append(attendeeEmail);
            builder.append(",");
        } else {
            builder.append(new Address(attendeeEmail, attendeeName).toString());
            builder.append(",");
        }
    }

    @Override
    protected MSTimeZone getMSTimeZone() {
        return mMSTimeZone;
    }

    @Override
    protected String getAttendeesBccList() {
        return mAttendeesBccList.toString();
    }

    @Override
    protected String getAttendeesToList() {
        return mAttendeesToList.toString();
    }

    @Override
    protected String getAttendeesByVCAL() {
        return mAddresssBuffer.toString();
    }

}
