/*
 * Builds an iCalendar meeting request or cancellation and wraps it in an Intent for a mail-sending
 * service, together with recipients, subject and body. Subclasses supply the event row as
 * ContentValues, the attendee lists and VCAL lines, and the time zone. make calls
 * createMeetingValues and getMSTimeZone, then makeMime, which writes the VCALENDAR text and, as
 * side effects, sets the subject, the body and any To or Bcc field that is still empty. buildOnly
 * therefore runs make before reading those fields into extras, and buildAndSend starts the service
 * only when building succeeded. The method string given at construction drives the subject prefix,
 * the METHOD line and the event status.
 */
package com.rentebex.sonyericsson.mail.ui.calendar.meeting;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.providers.helper.DateException;
import com.rentebex.sonyericsson.mail.providers.helper.Duration;
import com.rentebex.sonyericsson.mail.providers.helper.MSTimeZone;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public abstract class MeetingRequestMime {
    public MeetingRequestMime(Context context, String method) {
        mContext = context;
        mMethod = method;
    }

    private final Context mContext;
    /**
     * Set to "REQUEST" or "CANCEL" by createNativeEventBuilder, and compared literally against
     * "CANCEL" in setSubject and isCancelMethod.
     */
    private final String mMethod;

    /**
     * To and Bcc keep any value set before building; makeMime fills them from the subclass lists
     * only while they are empty.
     */
    private String mTo;
    private String mBcc;
    private String mSubject;
    private String mBody;

    private static final String CANCELED_STRING = "Canceled";

    /**
     * Returns the iCalendar text, or null when the subclass yields no values or makeMime rejects
     * them, which buildOnly treats as nothing to send.
     */
    private String make() {
        final ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = createMeetingValues(resolver);
        MSTimeZone msTimeZone = getMSTimeZone();

        if (values == null) {
            return null;
        }
        StringBuffer sb = makeMime(values, resolver, msTimeZone);
        if (sb == null) {
            return null;
        }
        return sb.toString();
    }

    private StringBuffer makeMime(ContentValues values, ContentResolver cr,
    		MSTimeZone msTimeZone) {
        // A value of 1 marks an all-day event and any other value becomes FALSE; the result
        // selects both the date-range format flags and the ALLDAYEVENT property.
        int nAllDay = values.getAsInteger(MeetingModel.ALL_DAY_EVENT);
        String szStartTime = values.getAsString(MeetingModel.START_TIME);
        String szEndTime = values.getAsString(MeetingModel.END_TIME);
        String szLocation = values.getAsString(MeetingModel.LOCATION);
        String szOrganizerMail = values.getAsString(MeetingModel.ORGANIZER_EMAIL);
        String szUid = values.getAsString(MeetingModel.UID);
        String szRRule = values.getAsString(MeetingModel.RRULE);
        String szTitle = values.getAsString(MeetingModel.SUBJECT);
        String szOriginalTime = values.getAsString(MeetingModel.RECURRENCE_ID);
        String szDesc = values.getAsString(MeetingModel.BODY);
        String szDuration = values.getAsString(MeetingModel.DURATION);
        String szOrganizerName = values.getAsString(MeetingModel.ORGANIZER_NAME);
        String szExRule = values.getAsString(MeetingModel.EXRULE);
        Integer iBusyStatus = values.getAsInteger(MeetingModel.BUSY_STATUS);
        Integer iSensitivity = values.getAsInteger(MeetingModel.SENSITIVITY);
        Long ulStartTimeMillis = values.getAsLong(MeetingModel.START_TIME_MILLIS);
        Long ulEndTimeMillis = values.getAsLong(MeetingModel.END_TIME_MILLIS);
        String szDtStamp = values.getAsString(MeetingModel.DT_STAMP);
        String szAllDay;

        if (nAllDay == 1) {
            szAllDay = "TRUE";
        } else {
            szAllDay = "FALSE";
        }

        // An organizer address that parses to no addresses aborts the whole build with null.
        Address[] address = Address.parse(szOrganizerMail);
        if (address.length == 0) {
            return null;
        }

        setSubject(szTitle);

        // get the time zone information
        String szStandardName = msTimeZone.getStandardTime();
        String szDaylightName = msTimeZone.getDaylightTime();
        String szTzStandardRule = msTimeZone.getStandardRRule();
        String szTzDaylightRule = msTimeZone.getDaylightRRule();
        String szTzStandardDTSTART = msTimeZone.getStandardDTSTART();
        String szTzDaylightDTSTART = msTimeZone.getDaylightDTSTART();
        // The standard-time name doubles as the TZID that DTSTART, DTEND and RECURRENCE-ID refer
        // to.
        String szTzID = szStandardName;
        // Both offsets are in minutes, since toFormatTimeString divides by 60; the daylight value
        // is the shift added to standard time, and zero means no daylight period is written.
        int iStandHour = msTimeZone.getStandardOffset();
        int iDaylightHour = msTimeZone.getDaylightOffset();

        if (szDesc == null) {
            szDesc = "";
        }

        if (szTitle == null) {
            szTitle = "";
        }

        if (szLocation == null) {
            szLocation = "";
        }

        setSubject(szTitle);
        setBody(szDesc);

        // Recipients set earlier are kept; only empty fields are filled from the subclass.
        if (isEmptyTo()) {
            setTo(getAttendeesToList());
        }
        if (isEmptyBcc()) {
            setBcc(getAttendeesBccList());
        }

        boolean bCancelMethod = isCancelMethod();

        // The daylight text takes its sign from the standard offset and its size from the sum,
        // e.g. a standard offset of -300 and a shift of 60 give -0500 and -0400.
        String szStandardTime = toFormatTimeString(iStandHour >= 0, iStandHour);
        String szDaylightTime;
        if (iDaylightHour == 0) {
            szDaylightTime = szStandardTime;
        } else {
            szDaylightTime = toFormatTimeString(iStandHour >= 0, iStandHour
                    + iDaylightHour);
        }

        // without time zone names, build them from the GMT offsets
        if (TextUtils.isEmpty(szTzID)) {
            // With those example offsets the ID becomes GMT -0500(Standard) / GMT -0400
            // (Daylight).
            szTzID = "GMT " + szStandardTime + "(Standard)" + " / GMT "
                    + szDaylightTime + " (Daylight)";
            szStandardName = "GMT " + szStandardTime + "(Standard)";
        }
        if (TextUtils.isEmpty(szDaylightName)) {
            szDaylightName = "GMT " + szDaylightTime + " (Daylight)";
        }

        // begin
        StringBuffer sb = new StringBuffer();
        sb.append("BEGIN:VCALENDAR\r\n");
        sb.append("PRODID:-//Sample Soft Inc.//Calmail//EN\r\n");
        sb.append("METHOD:" + getMeetingMethod() + "\r\n");

        sb.append("VERSION:2.0\r\n");
        sb.append("CALSCALE:GREGORIAN\r\n");

        // time zone
        sb.append("BEGIN:VTIMEZONE\r\n");
        sb.append("TZID:" + szTzID + "\r\n");
        sb.append("BEGIN:STANDARD\r\n");
        sb.append("TZOFFSETTO:" + szStandardTime + "\r\n");
        // Standard time is entered from daylight time, so its FROM offset is the daylight value;
        // with no daylight shift both values are equal.
        sb.append("TZOFFSETFROM:" + szDaylightTime + "\r\n");
        sb.append("TZNAME:" + szStandardName + "\r\n");
        sb.append("DTSTART:" + szTzStandardDTSTART + "\r\n");
        // Recurrence rules arrive as complete lines and are appended verbatim.
        if (szTzStandardRule != null) {
            sb.append(szTzStandardRule + "\r\n");
        }
        sb.append("END:STANDARD\r\n");

        // Zones without a daylight shift get only a STANDARD block.
        if (iDaylightHour != 0) {
            sb.append("BEGIN:DAYLIGHT\r\n");
            sb.append("TZOFFSETTO:" + szDaylightTime + "\r\n");
            sb.append("TZOFFSETFROM:" + szStandardTime + "\r\n");
            if (szTzDaylightRule != null) {
                sb.append(szTzDaylightRule + "\r\n");
            }
            sb.append("DTSTART:" + szTzDaylightDTSTART + "\r\n");
            sb.append("TZNAME:" + szDaylightName + "\r\n");
            sb.append("END:DAYLIGHT\r\n");
        }
        sb.append("END:VTIMEZONE\r\n");

        // Event

        Time t = new Time();
        // The current UTC time in RFC 2445 form is used for LAST-MODIFIED; t is reused below for
        // parsing.
        t.setToNow();
        t.switchTimezone("UTC");
        String szNowTime = t.format2445();

        // an exception without own start time starts at its original time
        // and ends after the given duration
        if (TextUtils.isEmpty(szStartTime) && !TextUtils.isEmpty(szOriginalTime)
                && szDuration != null) {
            szStartTime = szOriginalTime;
            t.parse(szStartTime);
            // toMillis(true) ignores the isDst field, so the offset is computed from the parsed
            // time itself.
            long dateTimeMills = t.toMillis(true);

            Duration duration = new Duration();
            try {
                duration.parse(szDuration);
                // A duration that fails to parse aborts the build, because no end time can be
                // derived.
                dateTimeMills = duration.addTo(dateTimeMills);
                t.set(dateTimeMills);
                szEndTime = t.format2445();
            } catch (DateException e) {
                e.printStackTrace();
                return null;
            }
        } else if (szEndTime == null) {
            return null;
        }

        sb.append("BEGIN:VEVENT\r\n");
        TimeZone easTimeZone = msTimeZone.getTimeZone();
        // Both times are re-rendered as wall-clock values in the event zone without a Z, matching
        // the TZID parameter on DTSTART and DTEND.
        szStartTime = getFormat2445(easTimeZone, szStartTime);
        szEndTime = getFormat2445(easTimeZone, szEndTime);

        sb.append("DTSTART;TZID=\"" + szTzID + "\":" + szStartTime + "\r\n");
        sb.append("DTEND;TZID=\"" + szTzID + "\":" + szEndTime + "\r\n");

        sb.append("DTSTAMP:" + szDtStamp + "\r\n");

        // An exception instance is identified by RECURRENCE-ID and repeats no rule; only a series
        // writes RRULE, and EXDATE appears only alongside it.
        if (!TextUtils.isEmpty(szOriginalTime)) {
            szOriginalTime = getFormat2445(easTimeZone, szOriginalTime);
            sb.append("RECURRENCE-ID;TZID=\"" + szTzID + "\":" + szOriginalTime + "\r\n");
        } else {
            if (!TextUtils.isEmpty(szRRule)) {
                sb.append("RRULE:" + szRRule + "\r\n");
                if (!TextUtils.isEmpty(szExRule)) {
                    // Drops the final character of the stored exception list before writing it as
                    // EXDATE; the emptiness check keeps the substring in range.
                    szExRule = szExRule.substring(0, szExRule.length() - 1);
                    sb.append("EXDATE:" + szExRule + "\r\n");
                }
            }
        }

        sb.append("SUMMARY:" + szTitle + "\r\n");

        if (!TextUtils.isEmpty(szOrganizerName)) {
            sb.append("ORGANIZER;CN=\"" + szOrganizerName + "\":MAILTO:"
                    + szOrganizerMail + "\r\n");
        } else {
            sb.append("ORGANIZER:MAILTO:" + szOrganizerMail + "\r\n");
        }

        sb.append("UID:" + szUid + "\r\n");

        // All-day ranges are formatted in UTC with the date only, and timed ones with date and
        // time; the 24-hour flag follows the device setting.
        int flags = DateUtils.FORMAT_NO_NOON;
        if (szAllDay.equals("TRUE")) {
            flags |= DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_DATE;
        } else {
            flags |= DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
        }

        if (DateFormat.is24HourFormat(mContext)) {
            flags |= DateUtils.FORMAT_24HOUR;
        }

        // Both millisecond values must be present, since they are unboxed here.
        String when = DateUtils.formatDateRange(mContext,
                ulStartTimeMillis.longValue(), ulEndTimeMillis.longValue(), flags);

        // Line ends are normalized to LF, then the When and Where header and the separator are
        // prepended; this replaces the body set earlier.
        szDesc = szDesc.replace("\r\n", "\n");
        szDesc = "When: " + when + " (" + TimeZone.getDefault().getID() + ")"
                + "\n" + "Where: " + szLocation + "\n*~*~*~*~*~*~*~*~*~*" + "\n\n" + szDesc;

        setBody(szDesc);

        //get the participants attendees
        String szAttendees = getAttendeesByVCAL();

        // The attendee text is inserted as-is, so it must end with its own CRLF before LOCATION
        // follows.
        sb.append(szAttendees);

        sb.append("LOCATION:" + szLocation + "\r\n");
        sb.append("PRIORITY:5\r\n");
        sb.append("SEQUENCE:0\r\n");
        // Sensitivity 0 or null yields an empty CLASS, 1 gives PERSONAL, 2 PRIVATE and 3
        // CONFIDENTIAL; any other value writes no CLASS line.
        if (iSensitivity == null) {
            sb.append("CLASS:\r\n");
        } else {
            switch (iSensitivity) {
                case 2:
                    sb.append("CLASS:PRIVATE\r\n");
                    break;
                case 3:
                    sb.append("CLASS:CONFIDENTIAL\r\n");
                    break;
                case 0:
                    sb.append("CLASS:\r\n");
                    break;
                case 1:
                    sb.append("CLASS:PERSONAL\r\n");
                    break;
                default:
                    break;
            }
        }

        // The defaults apply when busy status is null or unknown. Only 0 changes BUSYSTATUS, to
        // FREE, while 1, 2 and 3 set INTENDEDSTATUS to TENTATIVE, BUSY or OOF.
        String szIntendedString = "BUSY";
        String szBusyStatus = "TENTATIVE";
        if (iBusyStatus != null) {
            switch (iBusyStatus) {
                case 1:
                    szIntendedString = "TENTATIVE";
                    break;
                case 2:
                    szIntendedString = "BUSY";
                    break;
                case 0:
                    szIntendedString = "FREE";
                    szBusyStatus = "FREE";
                    break;
                case 3:
                    szIntendedString = "OOF";
                    break;
                default:
                    break;
            }
        }
        sb.append("LAST-MODIFIED:" + szNowTime + "\r\n");
        sb.append("TRANSP:OPAQUE" + "\r\n");
        // A cancellation is the only case that marks the event CANCELLED.
        if (bCancelMethod) {
            sb.append("STATUS:CANCELLED\r\n");
        } else {
            sb.append("STATUS:CONFIRMED\r\n");
        }
        sb.append("X-MICROSOFT-CDO-BUSYSTATUS:" + szBusyStatus + "\r\n");
        sb.append("X-MICROSOFT-CDO-INTENDEDSTATUS:" + szIntendedString
                + "\r\n");
        sb.append("X-MICROSOFT-CDO-ALLDAYEVENT:" + szAllDay + "\r\n");
        sb.append("X-MICROSOFT-CDO-IMPORTANCE:1" + "\r\n");

        sb.append("END:VEVENT\r\n");
        sb.append("END:VCALENDAR\r\n");

        return sb;
    }

    /**
     * Null becomes empty, and a CANCEL method prefixes "Canceled:" to the subject, e.g. Review
     * becomes Canceled:Review.
     */
    public void setSubject(String subject) {
        if (subject == null) {
            subject = "";
        }
        if ("CANCEL".equals(mMethod)) {
            mSubject = CANCELED_STRING + ":" + subject;
        } else {
            mSubject = subject;
        }
    }

    public void setBody(String body) {
        if (body == null) {
            body = "";
        }
        mBody = body;
    }

    public void setBcc(String bcc) {
        this.mBcc = bcc;
    }

    /**
     * Returns null when make fails. Otherwise the extras carry the recipients, subject and body
     * that make set, plus the calendar text under InlineMetaData and a text/calendar type that
     * names the method.
     */
    public Intent buildOnly() {
        final String inlineMetaData = make();
        if (inlineMetaData == null) {
            return null;
        }

        Intent it = new Intent(
                "com.rentebex.sonyericsson.mail.intent.action.SEND_REQUEST_MEETING_MAIL");
        it.putExtra(Intent.EXTRA_EMAIL, mTo);
        it.putExtra(Intent.EXTRA_BCC, mBcc);
        it.putExtra(Intent.EXTRA_SUBJECT, mSubject);
        it.putExtra(Intent.EXTRA_TEXT, mBody);
        it.putExtra("InlineMetaData", inlineMetaData);

        String mimeType = "text/calendar; charset=\"utf-8\"" + "; METHOD="
                + mMethod;

        it.putExtra("MimeType", mimeType);
        it.putExtra("MailActionType",
                "com.rentebex.sonyericsson.mail.intent.action.SAVE_NORMAL_MAIL");
        return it;
    }

    /**
     * Parses an RFC 2445 value, then prints the same instant as wall-clock fields of the event
     * zone, e.g. 150000Z in a zone at -0500 becomes 100000; the output never carries a Z.
     */
    private static String getFormat2445(TimeZone easTimeZone, String szSourceTime) {
        Time dstTime = new Time();
        dstTime.parse(szSourceTime);

        Calendar scalendar = Calendar.getInstance(easTimeZone);
        scalendar.setTimeInMillis(dstTime.toMillis(true));

        return String.format(Locale.US, "%04d%02d%02dT%02d%02d%02d",
                scalendar.get(Calendar.YEAR),
                scalendar.get(Calendar.MONTH) + 1,
                scalendar.get(Calendar.DAY_OF_MONTH),
                scalendar.get(Calendar.HOUR_OF_DAY),
                scalendar.get(Calendar.MINUTE), scalendar.get(Calendar.SECOND));
    }

    /**
     * Turns a minute offset into sign, hours and minutes, e.g. 330 with a positive sign gives
     * +0530 and -300 with a negative sign gives -0500; the sign comes only from isPlus, and zero
     * always gives +0000.
     */
    private String toFormatTimeString(boolean isPlus, int HourOffset) {
        String szJetLag = "+0000";
        if (HourOffset == 0) {
            szJetLag = "+0000";
        } else {
            HourOffset = Math.abs(HourOffset);
            int iHour = HourOffset / 60;
            int iMin = HourOffset - iHour * 60;

            szJetLag = String.format(Locale.US, "%s%02d%02d",
                    isPlus ? "+" : "-", iHour, iMin);
        }

        return szJetLag;
    }

    /**
     * Sends nothing when building failed; otherwise the intent is passed to startService.
     */
    public void buildAndSend() {
        Intent it = buildOnly();
        if (it == null) {
            return;
        }
        mContext.startService(it);
    }

    /**
     * Must return the event fields keyed by the MeetingModel constants, or null to stop building.
     */
    protected abstract ContentValues createMeetingValues(ContentResolver cr);

    protected abstract String getAttendeesBccList();

    protected abstract String getAttendeesToList();

    /**
     * The result is written straight into the VEVENT, so it must consist of complete property
     * lines.
     */
    protected abstract String getAttendeesByVCAL();

    protected abstract MSTimeZone getMSTimeZone();

    protected String getMeetingMethod() {
        return mMethod;
    }

    protected void setTo(String to) {
        this.mTo = to;
    }

    protected boolean isEmptyBcc() {
        return TextUtils.isEmpty(mBcc);
    }

    protected boolean isEmptyTo() {
        return TextUtils.isEmpty(mTo);
    }

    protected boolean isCancelMethod() {
        return "CANCEL".equals(mMethod);
    }

    /**
     * Message flag 32 selects a cancellation, and any other value a request.
     */
    public static MeetingRequestMime createNativeEventBuilder(Context context,
                                                              Entity entity, String uid, String accountName, int messageFlag, String specifiedAttendee) {

        String method = "REQUEST";
        if (messageFlag == 32) {
            method = "CANCEL";
        }
        return new MeetingRequestMimeBuilderOnNativeEvent(context, entity,
                uid, accountName, method, specifiedAttendee);
    }
}
