/*
 * Exercises EasCalendarsProvider through a ContentResolver: inserting and updating events, adding
 * server exceptions, and reading expanded instances back through CalendarObjects.Instances. setUp
 * pins the default zone to UTC, registers the provider under EasCalendar.AUTHORITY and inserts the
 * folder cal1 that the inserted events are filed under; tearDown restores the zone. Start times
 * fall on a whole hour ahead of the clock, so reminders lie in the future and weekly or daily
 * steps are exact multiples of DAY.
 */
package com.rentebex.sonyericsson.mail.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.providers.helper.CalendarUtilities;
import com.rentebex.sonyericsson.mail.providers.helper.TimeZoneHelper;
import com.rentebex.sonyericsson.mail.providers.objects.CalendarObjects;
import com.rentebex.sonyericsson.mail.ui.calendar.AlertReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class EasCalendarsProviderTest {
    /**
     * 3,600,000 ms, which makes DAY 86,400,000 ms.
     */
    private static final long HOUR = 3600 * 1000L;
    private static final long DAY = 24 * HOUR;

    /**
     * Kept so tearDown can restore the zone that setUp changes.
     */
    private TimeZone mDefaultZone;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        mDefaultZone = TimeZone.getDefault();
        // With UTC as the default, instances step by exact multiples of DAY and the Julian day
        // check needs no zone offset.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Registers the provider under its authority so resolver calls reach it.
        Robolectric.setupContentProvider(EasCalendarsProvider.class, EasCalendar.AUTHORITY);
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues folder = new ContentValues();
        folder.put("folder_id", "cal1");
        folder.put("folder_kind", 4);
        folder.put("folder_type", 8);
        // Events refer to this folder through folder_id, so it has to exist before any event is
        // inserted.
        mResolver.insert(EasCalendar.Folders.CONTENT_URI, folder);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(mDefaultZone);
    }

    /**
     * Expands the instances of every calendar between from and to and returns their UTC starts in
     * cursor order, checking each row's start_day along the way.
     */
    private List<Long> instanceStarts(long from, long to) {
        List<Long> starts = new ArrayList<Long>();
        Cursor c = CalendarObjects.Instances.query(mResolver, new String[] { "utc_begin",
                "start_day" }, from, to, EasCalendar.Events.ALL_CALENDAR_KEY);
        // For example, a begin of 3 × DAY + 5 hours gives a start_day of 3 + 2440588 = 2440591.
        while (c.moveToNext()) {
            starts.add(c.getLong(0));
            // Julian day of the instance in the device zone (UTC here)
            assertEquals(c.getLong(0) / DAY + 2440588, c.getInt(1));
        }
        c.close();
        return starts;
    }

    @Test
    public void weeklyEventRepeatsOnItsDaysMinusExceptionsAndArmsItsReminder() {
        // Rounds the current time down to the hour and adds two hours, so the start is 1 to 2
        // hours ahead: at 10:20 it is 12:00.
        long start = (System.currentTimeMillis() / HOUR + 2) * HOUR;
        ContentValues event = new ContentValues();
        event.put("title", "Standup");
        event.put("folder_id", "cal1");
        event.put("start_time_millis", start);
        event.put("end_time_millis", start + HOUR / 2);
        // The event's zone is written in the helper's UTC-offset text form for the default zone.
        event.put("timezone", new TimeZoneHelper().getTimeZoneToUTCToString(TimeZone.getDefault()));
        event.put("rrule", "FREQ=WEEKLY;COUNT=3");
        // The reminder is given in minutes before the start; see the alarm check below.
        event.put("reminder", 15);
        // The new row's id is taken from the returned URI, and the exceptions below refer to it.
        long eventId = ContentUris.parseId(mResolver.insert(EasCalendar.Events.CONTENT_URI, event));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE));
        Intent reminder = null;
        long reminderTime = 0;
        // Every scheduled alarm is scanned, and the last one whose intent has the reminder action
        // is kept together with its trigger time.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("com.rentebex.sonyericsson.mail.intent.action.EVENT_REMINDER".equals(intent.getAction())) {
                reminder = intent;
                reminderTime = alarm.getTriggerAtMs();
            }
        }
        assertEquals(AlertReceiver.class.getName(), reminder.getComponent().getClassName());
        // 15 minutes before the start, that is start − 900,000 ms.
        assertEquals(start - 15 * 60 * 1000L, reminderTime);
        // The intent carries the start of the instance it reminds of.
        assertEquals(start, reminder.getLongExtra("dtstart", 0));

        // COUNT=3 gives three weekly starts, all inside the 61-day window that begins at start −
        // DAY.
        assertEquals(Arrays.asList(start, start + 7 * DAY, start + 14 * DAY),
                instanceStarts(start - DAY, start + 60 * DAY));

        // the server drops the second occurrence and moves the third one hour later
        ContentValues deleted = new ContentValues();
        deleted.put("event_id", eventId);
        deleted.put("is_deleted", 1);
        // An exception names its occurrence by the original start, in EAS date-time form;
        // is_deleted 1 drops that occurrence.
        deleted.put("exception_start_time", CalendarUtilities.millisToEasDateTime(start + 7 * DAY));
        // Written through the server URI, as a change that comes from the server.
        mResolver.insert(EasCalendar.Exceptions.CONTENT_SERVER_URI, deleted);
        ContentValues moved = new ContentValues();
        moved.put("event_id", eventId);
        moved.put("exception_start_time", CalendarUtilities.millisToEasDateTime(start + 14 * DAY));
        // Keyed by the third occurrence's original start, with a new start one hour later.
        moved.put("start_time", CalendarUtilities.millisToEasDateTime(start + 14 * DAY + HOUR));
        mResolver.insert(EasCalendar.Exceptions.CONTENT_SERVER_URI, moved);

        // The expansion now skips the second occurrence and shows the third one hour later.
        assertEquals(Arrays.asList(start, start + 14 * DAY + HOUR),
                instanceStarts(start - DAY, start + 60 * DAY));
    }

    /**
     * Builds a half-hour event in the default zone without a folder_id, so the inserts add it
     * while the updates leave the folder as it is.
     */
    private ContentValues event(String title, long start, String rrule) {
        ContentValues event = new ContentValues();
        event.put("title", title);
        event.put("start_time_millis", start);
        event.put("end_time_millis", start + HOUR / 2);
        event.put("timezone", new TimeZoneHelper().getTimeZoneToUTCToString(TimeZone.getDefault()));
        event.put("rrule", rrule);
        return event;
    }

    @Test
    public void anUpdateThatMovesTheEventOutOfItsWhereStillMovesItsInstances() {
        long start = (System.currentTimeMillis() / HOUR + 2) * HOUR;
        ContentValues dentist = event("Dentist", start, null);
        dentist.put("folder_id", "cal1");
        mResolver.insert(EasCalendar.Events.CONTENT_URI, dentist);
        // A single event without a rule yields one instance.
        assertEquals(Arrays.asList(start), instanceStarts(start - DAY, start + 60 * DAY));

        // The where clause matches the old title and the values change that title, so after the
        // update the row no longer matches its own where clause; its instances still have to
        // follow the new start.
        mResolver.update(EasCalendar.Events.CONTENT_URI, event("Dentist, moved", start + DAY, null),
                "title=?", new String[] { "Dentist" });

        assertEquals(Arrays.asList(start + DAY), instanceStarts(start - DAY, start + 60 * DAY));
    }

    @Test
    public void aRuleWithoutAnIntervalReplacesAnEveryOtherWeekRule() {
        long start = (System.currentTimeMillis() / HOUR + 2) * HOUR;
        ContentValues standup = event("Standup", start, "FREQ=WEEKLY;INTERVAL=2;COUNT=3");
        standup.put("folder_id", "cal1");
        // The item URI built from the new id limits the update below to this one row without any
        // selection.
        Uri uri = ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI,
                ContentUris.parseId(mResolver.insert(EasCalendar.Events.CONTENT_URI, standup)));

        // The new rule has no INTERVAL.
        mResolver.update(uri, event("Standup", start, "FREQ=WEEKLY;COUNT=3"), null, null);

        // the interval the server is sent; none means every week
        Cursor c = mResolver.query(uri, new String[] { "recurrence_interval" }, null, null, null);
        c.moveToFirst();
        // The stored interval is now null, not the old 2.
        assertTrue(c.isNull(0));
        c.close();
    }
}
