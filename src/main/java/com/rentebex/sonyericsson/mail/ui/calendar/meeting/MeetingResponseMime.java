/*
 * Builds and dispatches a meeting reply, handing the source-specific work (event values, time
 * zone, organizer, send intent, deletion) to a MeetingResponseMimeBuilderInterface picked by one
 * of three factories. A caller first sets the response with setUiAction, then takes one path.
 * buildAndSend turns the event into iCalendar REPLY text and gives it to a service through an
 * intent, moveToComposer passes the raw details to the Composer screen, and buildNoSendMail only
 * reports the choice. The response flags decide both the attendee status in the calendar text and
 * the subject prefix, and a decline also triggers the strategy's delete with the stored delete
 * type.
 */
package com.rentebex.sonyericsson.mail.ui.calendar.meeting;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.Time;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.providers.helper.MSTimeZone;
import com.rentebex.sonyericsson.mail.ui.calendar.helper.Utils;
import com.rentebex.sonyericsson.mail.ui.mail.Composer;

import java.util.Locale;
import java.util.TimeZone;

public class MeetingResponseMime {

    /**
     * iCalendar PARTSTAT values written in the ATTENDEE line.
     */
    private static final String DECLINE = "DECLINED";
    private static final String ACCEPTED = "ACCEPTED";
    private static final String TENTATIVELY = "TENTATIVE";

    /**
     * Words used as the subject prefix.
     */
    private static final String DECLINE_TITLE = "Decline";
    private static final String ACCEPTED_TITLE = "Accepted";
    private static final String TENTATIVELY_TITLE = "Tentative";

    private Context mContext;
    private long mItemID;
    private String mSubject;
    private String mBody;
    private String mTo;
    private String mBccbcc;
    private String mCc;
    /**
     * -1 means unset, in which case buildOnly adds no Importance extra.
     */
    private int mImportance;
    private boolean mAccept;
    private boolean mTentatively;
    /**
     * -1 when no delete scope was chosen; passed unchanged to the strategy.
     */
    private int mDeleteType;


    /**
     * Null only inside the private constructor; each factory sets it right after, so every other
     * method can use it.
     */
    private MeetingResponseMimeBuilderInterface mIBuilder;

    private MeetingResponseMime(Context activity, long _id) {
        mContext = activity;
        mItemID = _id;
        mImportance = -1;
        mDeleteType = -1;

        mIBuilder = null;
    }

    public void setUiAction(int deleteType, boolean accept, boolean tentatively) {
        mAccept = accept;
        mTentatively = tentatively;
        mDeleteType = deleteType;
    }

    /**
     * Returns null when the strategy yields no event values or no account row exists; the values
     * must include all_day_event, since its Integer is unboxed into an int.
     */
    private String make() {

        final ContentResolver cr = mContext.getContentResolver();

        ContentValues eventValues = mIBuilder.createMeetingValues(cr, mDeleteType);

        MSTimeZone msTimeZone = mIBuilder.getMSTimeZone();

        if (eventValues == null) {
            return null;
        }

        int nAllDay = eventValues.getAsInteger("all_day_event");
        String begin = eventValues.getAsString("start_time");
        String end = eventValues.getAsString("end_time");
        String location = eventValues.getAsString("location");
        String email = eventValues.getAsString("organizer_email");
        String guid = eventValues.getAsString("uid");
        String rruleStr = eventValues.getAsString("rrule");
        String sSubject = eventValues.getAsString("subject");
        String sRecurrenceId = eventValues.getAsString("recurrence_id");

        // An all_day_event of 1 means all-day; any other value gives FALSE.
        boolean allDay = nAllDay == 1;
        String allDayStr = nAllDay == 1 ? "TRUE" : "FALSE";

        // The replying account's address becomes the attendee in the calendar text.
        ContentValues values = EasSettings.Accounts.fetchInfo(cr, new String[] { "email_address" });

        if (values == null) {
            return null;
        }

        String account = values.getAsString("email_address");

        // Replaces any subject set earlier with the prefix plus the event's stored subject, e.g.
        // "Tentative:Planning".
        setSubject(appendPrefixSubject(sSubject));

        StringBuffer sbuf = makeMime(account, allDay, begin, end, location, email, guid, allDayStr, rruleStr, sRecurrenceId, sSubject, msTimeZone);


        return sbuf == null ? null : sbuf.toString();
    }

    /**
     * Returns null when the organizer field parses to no address; otherwise the first address is
     * both the mail recipient and the ORGANIZER.
     */
    private StringBuffer makeMime(String account, boolean allDay,
            String begin, String end,
            String location, String email, String guid,
            String allDayStr, String rruleStr, String sRecurrenceId,
            String sSubject, MSTimeZone msTimeZone) {

        Address[] addresses = Address.parse(email);
        int length = addresses.length;

        Address address = null;

        if (length == 0) {
            return null;
        }

        String SStandardTime = msTimeZone.getStandardTime();
        String SDaylightTime = msTimeZone.getDaylightTime();

        String SStandardRRule = msTimeZone.getStandardRRule();
        String SDaylightRRule = msTimeZone.getDaylightRRule();

        String SStandardDTSTART = msTimeZone.getStandardDTSTART();
        String SDaylightDTSTART = msTimeZone.getDaylightDTSTART();

        String sTzStr = new String(SStandardTime);

        // Offsets are in minutes, as toFormatTimeString splits them by 60.
        int STZOFFSETTO = msTimeZone.getStandardOffset();
        int SDaylightOffset = msTimeZone.getDaylightOffset();

        String STZOFFSETTO_TF = toFormatTimeString(STZOFFSETTO >= 0, STZOFFSETTO);
        String DAYLIGHT_TZOFFSETTO_TF = null;

        // A zero daylight offset reuses the standard string and, further down, leaves out the
        // DAYLIGHT block.
        if (SDaylightOffset == 0) {
            DAYLIGHT_TZOFFSETTO_TF = STZOFFSETTO_TF;
        } else {
            // The daylight string uses the sum of both offsets with the standard offset's sign;
            // e.g. standard -300 and daylight 60 give -240, written "-0400".
            DAYLIGHT_TZOFFSETTO_TF = toFormatTimeString(STZOFFSETTO >= 0, STZOFFSETTO + SDaylightOffset);
        }

        // With no zone name a label is built from the offsets, e.g. "GMT -0500(Standard) / GMT
        // -0400 (Daylight)", and it also serves as the TZID.
        if (TextUtils.isEmpty(sTzStr)) {
            sTzStr = "GMT " + STZOFFSETTO_TF + "(Standard) / " + "GMT " + DAYLIGHT_TZOFFSETTO_TF + " (Daylight)";
            SStandardTime = "GMT " + STZOFFSETTO_TF + "(Standard)";
        }

        if (SDaylightTime == null) {
            SDaylightTime = "GMT " + DAYLIGHT_TZOFFSETTO_TF + " (Daylight)";
        }

        TimeZone timeZone = msTimeZone.getTimeZone();

        address = addresses[0];

        setTo(address.getAddress());

        if (TextUtils.isEmpty(mSubject)) {
            setSubject(sSubject);
        }

        Time time = new Time();
        // begin and end are parsed as Time strings, turned into milliseconds, then rewritten in
        // the event's time zone by Utils.toFormat2445.
        time.parse(begin);
        long tmp = time.toMillis(true);

        String mDtStart = Utils.toFormat2445(tmp, timeZone);

        time.parse(end);
        tmp = time.toMillis(true);

        String mDtEnd = Utils.toFormat2445(tmp, timeZone);

        // DTSTAMP records when this reply was built, reusing the same Time object.
        time.setToNow();
        String mDtStamp = time.format2445();

        StringBuffer sb = new StringBuffer();

        // Each line ends with CRLF, as iCalendar requires.
        sb.append("BEGIN:VCALENDAR\r\n");
        sb.append("PRODID:-//Example Corp.//Example Mail//EN\r\n");
        sb.append("METHOD:REPLY\r\n");
        sb.append("VERSION:2.0\r\n");
        sb.append("CALSCALE:GREGORIAN\r\n");
        sb.append("BEGIN:VTIMEZONE\r\n");
        sb.append("TZID:" + sTzStr + "\r\n");
        sb.append("BEGIN:STANDARD\r\n");
        sb.append("TZOFFSETTO:" + STZOFFSETTO_TF + "\r\n");
        // In STANDARD the from-offset is the daylight one; the DAYLIGHT block below swaps the
        // pair.
        sb.append("TZOFFSETFROM:" + DAYLIGHT_TZOFFSETTO_TF + "\r\n");
        sb.append("TZNAME:" + SStandardTime + "\r\n");
        sb.append("DTSTART:" + SStandardDTSTART + "\r\n");

        // Appended as-is with no property name in front, so the value must already be a whole
        // property line, unlike rruleStr below.
        if (SStandardRRule != null) {
            sb.append(SStandardRRule + "\r\n");
        }

        sb.append("END:STANDARD\r\n");

        if (SDaylightOffset != 0) {
            sb.append("BEGIN:DAYLIGHT\r\n");
            sb.append("TZOFFSETTO:" + DAYLIGHT_TZOFFSETTO_TF + "\r\n");
            sb.append("TZOFFSETFROM:" + STZOFFSETTO_TF + "\r\n");

            if (SDaylightRRule != null) {
                sb.append(SDaylightRRule + "\r\n");
            }

            sb.append("DTSTART:" + SDaylightDTSTART + "\r\n");
            sb.append("TZNAME:" + SDaylightTime + "\r\n");
            sb.append("END:DAYLIGHT\r\n");
        }

        sb.append("END:VTIMEZONE\r\n");

        sb.append("BEGIN:VEVENT\r\n");

        sb.append("DTSTART;TZID=\"" + sTzStr + "\":" + mDtStart + "\r\n");
        sb.append("DTEND;TZID=\"" + sTzStr + "\":" + mDtEnd + "\r\n");
        sb.append("DTSTAMP:" + mDtStamp + "\r\n");

        if (!TextUtils.isEmpty(rruleStr)) {
            sb.append("RRULE:" + rruleStr + "\r\n");
        }

        if (!TextUtils.isEmpty(sRecurrenceId)) {
            sb.append("RECURRENCE-ID:" + sRecurrenceId + "\r\n");
        }

        // mSubject here holds the prefixed subject set in make.
        sb.append("SUMMARY:" + mSubject + "\r\n");
        sb.append("ORGANIZER:mailto:" + address.getAddress() + "\r\n");
        sb.append("UID:" + guid + "\r\n");
        // PARTSTAT is the protocol form of the response; the account address fills both CN and the
        // MAILTO.
        sb.append("ATTENDEE;PARTSTAT=" + getResponseString(true) + ";CN=\"" + account + "\":MAILTO:" + account + "\r\n");
        sb.append("LOCATION:" + location + "\r\n");
        sb.append("STATUS:CONFIRMED\r\n");
        sb.append("X-MICROSOFT-CDO-ALLDAYEVENT:" + allDayStr + "\r\n");
        sb.append("TRANSP:OPAQUE\r\n");

        sb.append("END:VEVENT\r\n");
        sb.append("END:VCALENDAR\r\n");
        return sb;

    }

    public String getPrefixTitle() {
        return getResponseString(false);
    }

    /**
     * accept alone gives ACCEPTED, accept with tentatively gives TENTATIVE, and any pair with
     * accept false gives DECLINED; ProtocolString picks the PARTSTAT constant over the subject
     * word.
     */
    private String getResponseString(boolean ProtocolString) {
        String result;

        if (mAccept && !mTentatively) {
            result = ProtocolString ? ACCEPTED : ACCEPTED_TITLE;
        }

        else if (mAccept && mTentatively) {
            result = ProtocolString ? TENTATIVELY : TENTATIVELY_TITLE;
        }

        else {
            result = ProtocolString ? DECLINE : DECLINE_TITLE;
        }

        return result;
    }

    /**
     * Formats minutes as sign, two-digit hours and two-digit minutes: 330 gives "+0530", -300 with
     * symbolPlus false gives "-0500"; zero is always "+0000".
     */
    private String toFormatTimeString(boolean symbolPlus, int n) {

        if (n == 0) {
            return "+0000";
        }

        n = Math.abs(n);
        int h = n / 60;
        int m = n - h * 60;

        return String.format(Locale.US, "%s%02d%02d", symbolPlus ? "+" : "-", h, m);
    }

    /**
     * Null becomes an empty string, so mSubject is never null after this call.
     */
    public void setSubject(String s) {
        mSubject = s == null ? "" : s;
    }

    public void setBody(String s) {
        mBody = s == null ? "" : s;
    }

    /**
     * Unlike the subject, null is kept; buildOnly treats null and empty recipients alike.
     */
    public void setTo(String t) {
        mTo = t;
    }

    public void setBcc(String s) {
        mBccbcc = s;
    }

    public void setCc(String s) {
        mCc = s;
    }

    /**
     * make runs first because it fills mTo and mSubject; null comes back when the calendar text
     * failed or To, Bcc and Cc are all empty.
     */
    public Intent buildOnly() {

        String inlineMetaData = make();

        if ((inlineMetaData == null) || (TextUtils.isEmpty(mTo) && TextUtils.isEmpty(mBccbcc) && TextUtils.isEmpty(mCc))) {
            return null;
        }

        Intent send = mIBuilder.makeSendIntent();

        send.putExtra(Intent.EXTRA_EMAIL, mTo);
        send.putExtra(Intent.EXTRA_BCC, mBccbcc);
        send.putExtra(Intent.EXTRA_CC, mCc);

        send.putExtra("ItemRowId", mItemID);
        send.putExtra("MeetingResponseAccept", mAccept);
        send.putExtra("MeetingResponseTentatively", mTentatively);
        send.putExtra("MeetingResponseNoMail", true);

        send.putExtra(Intent.EXTRA_SUBJECT, mSubject == null ? "" : mSubject);
        send.putExtra(Intent.EXTRA_TEXT, mBody == null ? "" : mBody);

        if (mImportance != -1) {
            send.putExtra("Importance", mImportance);
        }

        // The calendar text travels as an extra, labelled with a text/calendar REPLY type.
        send.putExtra("InlineMetaData", inlineMetaData);
        send.putExtra("MimeType", "text/calendar; charset=\"utf-8\"; METHOD=REPLY");

        send.putExtra("MailActionType", "com.rentebex.sonyericsson.mail.intent.action.SAVE_NORMAL_MAIL");

        return send;
    }

    /**
     * When buildOnly returns null nothing is sent and nothing is deleted, even for a decline.
     */
    public void buildAndSend() {
        Intent send = buildOnly();

        if (send != null) {
            mContext.startService(send);

            // Only a decline deletes, and only after the service has been started.
            if (isDecline(mAccept, mTentatively)) {
                mIBuilder.doDelete(mDeleteType);
            }
        }
    }

    private static boolean isDecline(boolean accpet, boolean tentatively) {
        return (!accpet && !tentatively);
    }

    /**
     * Only mail-type strategies notify the service, with MeetingResponseNoMail false; the delete
     * on decline happens for every strategy.
     */
    public void buildNoSendMail() {
        if (mIBuilder.isMailType()) {
            Intent send = mIBuilder.makeSendIntent();
            send.putExtra("ItemRowId", mItemID);
            send.putExtra("MeetingResponseAccept", mAccept);
            send.putExtra("MeetingResponseTentatively", mTentatively);
            send.putExtra("MeetingResponseNoMail", false);

            mContext.startService(send);
        }

        if (isDecline(mAccept, mTentatively)) {
            mIBuilder.doDelete(mDeleteType);
        }
    }

    /**
     * Hands the composer the organizer, times, flags and current subject instead of calendar text,
     * leaving the sending to that screen.
     */
    public void moveToComposer(int meetingType) {
        Intent intent = new Intent(mContext, Composer.class);
        intent.setAction(Composer.ACTION_MEETING_RESPONSE);

        String organizerEmail = mIBuilder.getOrganizerEmail(mContext.getContentResolver());

        intent.putExtra("To", organizerEmail);
        intent.putExtra("exception_time", mIBuilder.getExceptionTime());
        intent.putExtra("accept", mAccept);
        intent.putExtra("tentatively", mTentatively);
        intent.putExtra("meeting_start_time", mIBuilder.getStartTime());
        intent.putExtra("meeting_end_time", mIBuilder.getEndTime());
        intent.putExtra("meeting_delete_type", mDeleteType);
        intent.putExtra("Subject", mSubject);
        intent.putExtra("meeting_item_rid", mItemID);
        intent.putExtra("meeting_type", meetingType);

        mContext.startActivity(intent);
    }

    /**
     * With accept set, "Lunch" gives "Accepted:Lunch"; a null string gives "Accepted:null" through
     * string concatenation.
     */
    public String appendPrefixSubject(String string) {
        return getPrefixTitle() + ":" + string;
    }

    public void setImportance(int importance) {
        mImportance = importance;
    }

    public static MeetingResponseMime createMailBuilder(Activity activity, long itemID, MeetingResponseAction.IMeetingResponseCallBack ui) {

        MeetingResponseMime mBuilder = new MeetingResponseMime(activity, itemID);
        mBuilder.setBuilderImpl(new MeetingResponseMimeBuilderOnEmailImpl(itemID));

        return mBuilder;
    }

    public static MeetingResponseMime createCalendarBuilder(Activity activity, long itemID, String exceptionTime,
            long startTime, long endTime) {

        MeetingResponseMime mBuilder = new MeetingResponseMime(activity, itemID);
        mBuilder.setBuilderImpl(new MeetingResponseMimeBuilderOnEventImpl(activity, itemID, exceptionTime, startTime, endTime));

        return mBuilder;
    }

    /**
     * Item id is 0; the event data comes from the Entity.
     */
    public static MeetingResponseMime createNativeCalendarBuilder(Context context,
            Entity entity, String uid,
            String accountName, String specifiedAttendee) {

        MeetingResponseMime mBuilder = new MeetingResponseMime(context, 0);
        mBuilder.setBuilderImpl(new MeetingResponseMimeBuilderOnNativeEventImpl(entity, accountName, uid, specifiedAttendee));

        return mBuilder;
    }

    private void setBuilderImpl(MeetingResponseMimeBuilderInterface builerImpl) {
        mIBuilder = builerImpl;
    }

}
