/*
 * Handles alarm broadcasts from the calendar provider. A reminder broadcast names an alert row and
 * its instance times. onReceive reads that row, skips it if it is missing or dismissed, marks it
 * FIRED and hands the event's fields to notify. notify turns them into a notification that follows
 * the alert preferences. Any other action makes the provider reschedule its alarms. Every reminder
 * is posted under one notification id.
 */
package com.rentebex.sonyericsson.mail.ui.calendar;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.providers.objects.CalendarObjects.CalendarAlerts;

/**
 * Receives the calendar provider's alarms. A reminder (data = the alert row, extras dtstart and
 * dtend) is marked fired and shown as a notification that opens the event, as the calendar
 * settings say; any other alarm asks the provider to schedule the next reminders.
 */
public class AlertReceiver extends BroadcastReceiver {

    /**
     * Reminder alarms must carry exactly this action, or they are treated as a request to
     * reschedule.
     */
    static final String ACTION_EVENT_REMINDER =
            "com.rentebex.sonyericsson.mail.intent.action.EVENT_REMINDER";

    /**
     * onReceive reads these columns by position 0 to 4.
     */
    private static final String[] ALERT_PROJECTION = new String[] {
            "event_id", "title", "eventLocation", "allday", "state",
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        ContentResolver cr = context.getContentResolver();
        if (!ACTION_EVENT_REMINDER.equals(intent.getAction())) {
            // An update with no values is used only as a signal to the provider.
            cr.update(EasCalendar.Events.CONTENT_SCHEDULE_ALARM_URI, null, null, null);
            return;
        }
        Uri alertUri = intent.getData();
        // Both times default to 0 when the extras are absent.
        long begin = intent.getLongExtra("dtstart", 0);
        long end = intent.getLongExtra("dtend", 0);
        // alertUri ends in the alert's row id, which parseId reads back for the state update.
        Cursor c = cr.query(alertUri, ALERT_PROJECTION, null, null, null);
        if (c == null) {
            return;
        }
        // The finally block closes the cursor on every return path.
        try {
            // A dismissed alert shows nothing.
            if (!c.moveToFirst() || c.getInt(4) == CalendarAlerts.DISMISSED) {
                return;
            }
            // The alert is marked fired before the preferences are read, so it counts as fired
            // even when alerts are off.
            CalendarAlerts.updateItemToNewState(cr, ContentUris.parseId(alertUri),
                    CalendarAlerts.FIRED);
            notify(context, c.getLong(0), c.getString(1), c.getString(2), c.getInt(3) != 0,
                    begin, end);
        } finally {
            c.close();
        }
    }

    private static void notify(Context context, long eventId, String title, String location,
            boolean allDay, long begin, long end) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String type = prefs.getString(CalendarPreferenceActivity.KEY_ALERTS_TYPE,
                CalendarPreferenceActivity.ALERT_TYPE_STATUS_BAR);
        // With alerts off, nothing is shown.
        if (CalendarPreferenceActivity.ALERT_TYPE_OFF.equals(type)) {
            return;
        }
        if (TextUtils.isEmpty(title)) {
            title = context.getString(R.string.no_title_label);
        }
        int flags = DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_SHOW_DATE;
        if (allDay) {
            // All-day times are UTC midnights, so they are formatted in UTC to keep the date; the
            // local zone would move them a day back west of UTC.
            flags |= DateUtils.FORMAT_UTC;
        } else {
            flags |= DateUtils.FORMAT_SHOW_TIME;
            if (DateFormat.is24HourFormat(context)) {
                flags |= DateUtils.FORMAT_24HOUR;
            }
        }
        String when = DateUtils.formatDateRange(context, begin, end, flags);
        // The text is "when, location", or just when if there is no location.
        String text = TextUtils.isEmpty(location) ? when : when + ", " + location;

        Intent view = new Intent(Intent.ACTION_VIEW,
                ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, eventId));
        view.setClass(context, EventInfoActivity.class);
        view.putExtra("beginTime", begin);
        view.putExtra("endTime", end);
        // NEW_TASK is needed to start an activity from a broadcast context. CLEAR_TOP reuses an
        // open details screen.
        view.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every reminder share one PendingIntent,
        // whose extras the latest reminder overwrites.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.stat_notify_calendar)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(begin)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, view,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // Vibration is off unless the preference sets it.
        if (prefs.getBoolean(CalendarPreferenceActivity.KEY_ALERTS_VIBRATE, false)) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        // Defaults to the system notification sound; a stored empty string leaves the notification
        // silent.
        String ringtone = prefs.getString(CalendarPreferenceActivity.KEY_ALERTS_RINGTONE,
                Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        if (!TextUtils.isEmpty(ringtone)) {
            builder.setSound(Uri.parse(ringtone));
        }
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes a newer reminder replace the one shown before.
        nm.notify(EasConstants.NotificationIds.CALENDAR_ALERT, builder.build());
    }
}
