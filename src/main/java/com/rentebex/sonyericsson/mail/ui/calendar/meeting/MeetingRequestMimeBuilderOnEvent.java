/*
 * Builds the meeting-request data for one event row of the EAS calendar provider, found by its row
 * id. createMeetingValues reads that row and gives up with null unless the meeting status marks it
 * as a meeting. For an exception it takes the uid and attendees from the original event. While it
 * walks the attendees it fills three buffers: vCalendar ATTENDEE lines, a To list and a Bcc list.
 * The getters return those buffers and a time zone built from the event's timezone column, so they
 * should be read after createMeetingValues has run. The buffers are only ever appended to, so each
 * call adds to the text from earlier calls.
 */
package com.rentebex.sonyericsson.mail.ui.calendar.meeting;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.providers.helper.MSTimeZone;
import com.rentebex.sonyericsson.mail.providers.helper.TranslateRecurrence;
import com.rentebex.sonyericsson.mail.ui.calendar.AttendeesUI;

import java.util.Vector;

public class MeetingRequestMimeBuilderOnEvent extends MeetingRequestMime {
    /**
     * Row id of the event in the EAS events table. It is also the event whose attendees are read,
     * unless the row is an exception.
     */
    private long mitemRid;
    /**
     * Stored as recurrence_id in the result exactly as given, whatever the row holds.
     */
    private String mExceptionTime;
    private StringBuffer mAddresssBuffer = new StringBuffer();
    /**
     * Comma-terminated recipients for types 0 and 1, plus any type other than 2 that is not
     * skipped.
     */
    private StringBuffer mAttendeesToList = new StringBuffer();
    /**
     * Comma-terminated recipients for optional attendees (type 2).
     */
    private StringBuffer mAttendeesBccList = new StringBuffer();
    /**
     * When non-null, createMeetingValues uses this list and does not query the attendee table.
     */
    private Vector<AttendeesUI.Attendee> mAttendees;
    /**
     * Stays null until createMeetingValues has read the timezone column; an early null return can
     * leave it null.
     */
    private MSTimeZone mMSTimeZone;

    public MeetingRequestMimeBuilderOnEvent(Context context, long itemRid, String exceptionTime,
            String method) {
        super(context, method);
        this.mitemRid = itemRid;
        this.mExceptionTime = exceptionTime;
    }

    private void addAttendee(StringBuffer ab, String name, String attendee) {
        Address[] mAddress = Address.parse(name + " <" + attendee + ">");

        if (mAddress == null) {
            ab.append(attendee);
            ab.append(",");
        } else if (mAddress.length == 0) {
            ab.append(attendee);
            ab.append(",");
        } else {
            ab.append(quoteName(name) + " <" + attendee + ">");
            ab.append(",");
        }
    }

    /**
     * Backslashes are escaped before quotes. In the other order, the backslash added in front of
     * each quote would be doubled again. Example: A"B becomes "A\"B" with the outer quotes added.
     */
    private static String quoteName(String name) {
        if (name == null) {
            return name;
        }
        return "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /**
     * Takes effect only if called before createMeetingValues. The vector is kept by reference and
     * read there.
     */
    public void setAttendees(Vector<AttendeesUI.Attendee> attendee) {
        this.mAttendees = attendee;
    }

    /**
     * Returns null if the row is missing, is not a meeting, has no attendee rows, or has no
     * attendee left after filtering. The cursor c is reassigned to the attendee query, so the
     * finally block closes whichever cursor is current.
     */
    @Override
    protected ContentValues createMeetingValues(ContentResolver cr) {

        ContentValues meetingValues = null;
        long eventId = mitemRid;
        Cursor c = cr.query(EasCalendar.Events.CONTENT_URI, null, "_id=" + mitemRid, null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }

            String location = null;
            String rrule = null;
            String dtStart = null;

            int meetingStatus;
            String dtEnd = null;

            int allDay = 0;
            int location_index = c.getColumnIndex("eventLocation");
            int start_index = c.getColumnIndex("dtstart");
            int end_index = c.getColumnIndex("dtend");
            int uid_response_index = c.getColumnIndex("uid");
            int uid_stamp_index = c.getColumnIndex("dt_stamp");
            int all_day_index = c.getColumnIndex("allday");
            int timezone_index = c.getColumnIndex("timezone");
            int subject_index = c.getColumnIndex("title");
            int organizer_email_index = c.getColumnIndex("organizer_email");
            int organizer_name_index = c.getColumnIndex("organizer_name");
            int start_time_index = c.getColumnIndex("start_time_millis");
            int end_time_index = c.getColumnIndex("end_time_millis");
            int original_id_index = c.getColumnIndex("original_event_id");
            int msgBodyIndex = c.getColumnIndex("description");
            int exruleIndex = c.getColumnIndex("exrule");
            int durationIndex = c.getColumnIndex("duration");
            int meeting_status_idnex = c.getColumnIndex("meeting_status");

            // Meeting status is checked before the other columns are read, so non-meeting events
            // return early.
            meetingStatus = c.getInt(meeting_status_idnex);
            if (!EasCalendar.Events.isMeeting(meetingStatus)) {
                return null;
            }

            int busy_status_index = c.getColumnIndex("busy_status");
            int private_index = c.getColumnIndex("sensitivity");

            dtStart = c.getString(start_index);
            dtEnd = c.getString(end_index);
            location = c.getString(location_index);
            String uid = c.getString(uid_response_index);
            String dt_stamp = c.getString(uid_stamp_index);
            allDay = c.getInt(all_day_index);
            long startMillis = c.getLong(start_time_index);
            long endMillis = c.getLong(end_time_index);
            long originalId = c.getLong(original_id_index);

            String organizer = c.getString(organizer_email_index);
            String body = c.getString(msgBodyIndex);
            String exrule = c.getString(exruleIndex);
            String duration = c.getString(durationIndex);

            String organizer_name = c.getString(organizer_name_index);

            int sensitivity = c.getInt(private_index);
            int class_value = c.getInt(busy_status_index);

            // An exception carries the uid of its original event
            if (originalId != 0) {
                // Only the uid column is fetched. If the original row is missing, the exception
                // keeps its own uid.
                Cursor co = null;
                try {
                    final String[] EXCEPTION_EVENT_PROJECTION = new String[] {
                        "uid"
                    };
                    co = cr.query(EasCalendar.Events.CONTENT_URI, EXCEPTION_EVENT_PROJECTION, "_id="
                            + originalId, null, null);

                    if (co.moveToFirst()) {
                        uid = co.getString(0);
                    }
                } finally {
                    if (co != null) {
                        co.close();
                    }
                }
            }

            String timezone = c.getString(timezone_index);
            String subject = c.getString(subject_index);
            // mMSTimeZone is set only when the run gets this far.
            mMSTimeZone = new MSTimeZone(timezone);
            // The recurrence rule is built from the whole current event row, not just one column.
            rrule = TranslateRecurrence.toGoogleRecurrence(c);

            // Null text becomes "" and CRLF becomes LF, so location, subject and body are never
            // null in the result.
            if (location == null) {
                location = "";
            } else {
                location = location.replace("\r\n", "\n");
            }
            if (subject == null) {
                subject = "";
            } else {
                subject = subject.replace("\r\n", "\n");
            }
            if (body == null) {
                body = "";
            } else {
                body = body.replace("\r\n", "\n");
            }

            // With no organizer column value, the account's email address is used. The organizer
            // stays null if fetchInfo returns null.
            if (TextUtils.isEmpty(organizer)) {
                ContentValues res = EasSettings.Accounts.fetchInfo(cr, new String[] {
                    "email_address"
                });
                if (res != null) {
                    organizer = res.getAsString("email_address");
                }
            }

            // Done after the uid lookup, so an exception's attendees come from its original event.
            if (originalId != 0) {
                eventId = originalId;
            }

            if (mAttendees == null) {
                // The event cursor is closed here because c is about to be replaced, and the
                // finally block closes only the last cursor.
                c.close();
                c = cr.query(EasCalendar.EasAttendees.CONTENT_URI, null, "event_id="
                        + eventId, null, null);
                if (c == null)
                    return null;
                if (!c.moveToFirst())
                    return null;
                long nRealAttendees = 0;
                do {
                    int attendee_name_idnex = c.getColumnIndex("name");
                    int attendee_email_index = c.getColumnIndex("email");
                    int type_index = c.getColumnIndex("type");

                    String attendeeName = c.getString(attendee_name_idnex);
                    String attendeeEmail = c.getString(attendee_email_index);
                    long type = c.getLong(type_index);

                    // resources are not invited
                    if (type == 3) {
                        // In a do-while, continue still evaluates c.moveToNext(), so skipped rows
                        // do not stall the loop.
                        continue;
                    }
                    // Rows whose email does not parse to at least one address are dropped.
                    Address[] mAddress = Address.parse(attendeeEmail);
                    if (mAddress == null)
                        continue;
                    if (mAddress.length == 0)
                        continue;

                    // A missing name becomes the email. The CN parameter is then left out, because
                    // the name equals the email.
                    if (TextUtils.isEmpty(attendeeName)) {
                        attendeeName = attendeeEmail;
                    }
                    if (TextUtils.isEmpty(attendeeEmail)) {
                        continue;
                    }

                    // Case-insensitive match, so the organizer is never invited to their own
                    // meeting.
                    if (!TextUtils.isEmpty(organizer)) {
                        String oA = organizer.toLowerCase();
                        String iA = attendeeEmail.toLowerCase();
                        if (oA.equals(iA)) { // do not send myself
                            continue;
                        }
                    }

                    // attendee request required = 1, optional = 2
                    mAddresssBuffer.append("ATTENDEE;");

                    // attendees required = 1, optional = 2 , resource = 3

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
                    // Every line asks for a reply with PARTSTAT=NEEDS-ACTION. CN is added only
                    // when the name differs from the email.
                    mAddresssBuffer.append("PARTSTAT=NEEDS-ACTION;RSVP=TRUE");
                    if (attendeeName != null && !attendeeName.equals(attendeeEmail)) {
                        mAddresssBuffer.append(";CN=\"");
                        mAddresssBuffer.append(attendeeName);
                        mAddresssBuffer.append('\"');
                        mAddresssBuffer.append(":MAILTO:" + attendeeEmail);
                    } else {
                        mAddresssBuffer.append(":MAILTO:" + attendeeEmail);
                    }
                    mAddresssBuffer.append("\r\n");
                    nRealAttendees++;
                } while (c.moveToNext());
                // Counts only attendees actually written, so a meeting whose only attendee is the
                // organizer yields null.
                if (nRealAttendees == 0)
                    return null;
            } else {
                // Unlike the table path, this loop has no resource skip and no Address.parse
                // check. A type-3 attendee here becomes NON-PARTICIPANT in the To list.
                int nRealAttendees = 0;
                for (int i = 0; i < mAttendees.size(); i++) {
                    AttendeesUI.Attendee attendee = mAttendees.get(i);
                    String attendeeName = attendee.name;
                    String attendeeEmail = attendee.email;
                    int type = attendee.type;

                    if (TextUtils.isEmpty(attendeeEmail)) {
                        continue;
                    }

                    if (!TextUtils.isEmpty(organizer)) {
                        String oA = organizer.toLowerCase();
                        String iA = attendeeEmail.toLowerCase();
                        if (oA.equals(iA)) { // do not send myself
                            continue;
                        }
                    }

                    // attendee request required = 1, optional = 2
                    mAddresssBuffer.append("ATTENDEE;");

                    // attendees required = 1, optional = 2 , resource = 3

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
                        mAddresssBuffer.append('\"');
                        mAddresssBuffer.append(":MAILTO:" + attendeeEmail);
                    } else {
                        mAddresssBuffer.append(":MAILTO:" + attendeeEmail);
                    }
                    nRealAttendees++;
                    mAddresssBuffer.append("\r\n");
                }
                if (nRealAttendees == 0)
                    return null;
            }

            // Start and end are copied as the provider's strings, and the millisecond values come
            // from their own columns. original_event_id is 0 for a non-exception event.
            meetingValues = new ContentValues();
            meetingValues.put("start_time", dtStart);
            meetingValues.put("end_time", dtEnd);
            meetingValues.put("location", location);
            meetingValues.put("organizer_email", organizer);
            meetingValues.put("uid", uid);
            meetingValues.put("all_day_event", allDay);
            meetingValues.put("subject", subject);
            meetingValues.put("rrule", rrule);
            meetingValues.put("dt_stamp", dt_stamp);

            meetingValues.put("recurrence_id", mExceptionTime);
            meetingValues.put("organizer_name", organizer_name);

            meetingValues.put("start_time_millis", startMillis);
            meetingValues.put("end_time_millis", endMillis);
            meetingValues.put("original_event_id", originalId);
            meetingValues.put("body", body);
            meetingValues.put("exrule", exrule);
            meetingValues.put("duration", duration);

            // busy_status and sensitivity are copied as stored, with no mapping.
            meetingValues.put("busy_status", class_value);
            meetingValues.put("sensitivity", sensitivity);

            return meetingValues;

        } finally {
            if (c != null) {
                c.close();
            }
        }

    }

    /**
     * Returns null if createMeetingValues has not yet reached the time zone step.
     */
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
