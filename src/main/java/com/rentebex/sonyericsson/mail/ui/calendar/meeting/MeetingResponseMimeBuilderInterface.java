/*
 * Supplies what MeetingResponseMime needs from one meeting source: event values and time zone for
 * the calendar text, organizer and times for the composer, the send intent, and the delete run on
 * decline.
 */
package com.rentebex.sonyericsson.mail.ui.calendar.meeting;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;

import com.rentebex.sonyericsson.mail.providers.helper.MSTimeZone;

public interface MeetingResponseMimeBuilderInterface {
    ContentValues createMeetingValues(final ContentResolver cr, int deleteType);
    MSTimeZone getMSTimeZone();
    boolean isMailType();
    Intent makeSendIntent();
    String getOrganizerEmail(final ContentResolver cr);
    void doDelete(int deleteType);
    String getExceptionTime();
    long getStartTime();
    long getEndTime();
}
