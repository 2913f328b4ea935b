/*
 * Builds an outgoing meeting mail Intent from a platform calendar event. The flag chooses the
 * path. A flag without invite or cancel bits becomes a response (accept, decline or tentative)
 * built by MeetingResponseMime; any other flag becomes a request built by MeetingRequestMime. The
 * event-id overloads first load the event as an Entity through a sync-adapter query, then take the
 * entity path. The shorter overloads pass null as the extra attendee.
 */
package com.rentebex.sonyericsson.mail.providers.sync_calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Entity;
import android.content.EntityIterator;
import android.content.Intent;
import android.provider.CalendarContract;

import com.rentebex.sonyericsson.mail.ui.calendar.meeting.MeetingRequestMime;
import com.rentebex.sonyericsson.mail.ui.calendar.meeting.MeetingResponseMime;

public class PlatformCalendarUtilities {
    public static Intent createMessageForEntity(Context context, Entity entity, int flag,
            String syncKey, String mailboxName, String specifiedAttendee) {

        // FLAG_OUTGOING_MEETING_REQUEST_MASK is 0x0030. Accept (0x0040) masks to 0 and takes the
        // response branch, while invite (0x0010) or cancel (0x0020) takes the request branch.
        final boolean isEvent = (flag & SyncModel.FLAG_OUTGOING_MEETING_REQUEST_MASK) == 0;

        if (isEvent) {
            MeetingResponseMime messageBuilder
                = MeetingResponseMime.createNativeCalendarBuilder(
                        context, entity, syncKey, mailboxName, specifiedAttendee);

            boolean accept = false;
            boolean tentative = false;

            // The switch compares the whole flag value. A flag carrying extra bits matches no case
            // and leaves both booleans false, the same result as decline. Tentative sets accept as
            // well as tentative.
            switch(flag) {
                case SyncModel.FLAG_OUTGOING_MEETING_ACCEPT:
                    accept = true;
                    tentative = false;
                    break;
                case SyncModel.FLAG_OUTGOING_MEETING_DECLINE:
                    accept = false;
                    tentative = false;
                    break;
                case SyncModel.FLAG_OUTGOING_MEETING_TENTATIVE:
                    accept = true;
                    tentative = true;
                    break;
            }

            // No message ID available for native meeting response.
            messageBuilder.setUiAction(-1, accept, tentative);
            return messageBuilder.buildOnly();
        } else {
            MeetingRequestMime messageBuilder
                = MeetingRequestMime.createNativeEventBuilder(
                        context, entity, syncKey, mailboxName, flag, specifiedAttendee);
            return messageBuilder.buildOnly();
        }
    }

    public static Intent createMessageForEntity(Context context, Entity entity, int flag,
            String syncKey, String mailboxName) {
        return createMessageForEntity(context, entity, flag, syncKey, mailboxName, null);
    }

    public static Intent createMessageForEventId(Context context, long eventId, int flag,
            String syncKey, String mailboxName) {
        return createMessageForEventId(context, eventId, flag, syncKey, mailboxName, null);
    }

    public static Intent createMessageForEventId(Context context, long eventId, int flag,
            String syncKey, String mailboxName, String removedAttendee) {
        ContentResolver contentResolver = context.getContentResolver();
        // The Uri addresses the single event row and carries sync-adapter parameters for
        // mailboxName and the app's account type. The EntityIterator turns the cursor into Entity
        // objects, each holding the event together with its sub-rows.
        EntityIterator eventIterator =
                CalendarContract.EventsEntity.newEntityIterator(contentResolver.query(SyncModel.asSyncAdapter(
                        ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
                        mailboxName, "com.rentebex.sonyericsson.mail"),
                        null, null, null, null), contentResolver);

        try {
            // Only the first entity is used. An id that matches no row falls through to return
            // null.
            if (eventIterator.hasNext()) {
                final Entity entity = eventIterator.next();

                return PlatformCalendarUtilities.createMessageForEntity(
                        context, entity, flag, syncKey, mailboxName, removedAttendee);
            }
        } finally {
            // Closing in finally releases the cursor even when building the message throws or the
            // method returns from inside the try.
            eventIterator.close();
        }
        return null;
    }
}
