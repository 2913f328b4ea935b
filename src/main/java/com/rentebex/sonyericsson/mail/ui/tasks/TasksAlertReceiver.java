package com.rentebex.sonyericsson.mail.ui.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasTasks;

/**
 * Receives the reminder alarm the tasks provider schedules (data = the task). A task whose
 * reminder is still set and pending is marked as reminding, which puts it in TasksAlertActivity's
 * list, and a notification that opens that list is posted as the task settings say.
 */
public class TasksAlertReceiver extends BroadcastReceiver {

    private static final String[] PROJECTION = new String[] {
        "subject", "reminder_set", "reminder_state",
    };

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!"com.rentebex.sonyericsson.mail.intent.action.TASKS_EVENT_REMINDER"
                .equals(intent.getAction()) || intent.getData() == null) {
            return;
        }
        ContentResolver cr = context.getContentResolver();
        long taskId = ContentUris.parseId(intent.getData());
        String subject;
        Cursor c = cr.query(ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_URI, taskId),
                PROJECTION, null, null, null);
        if (c == null) {
            return;
        }
        try {
            // A reminder switched off or already dismissed since the alarm was set shows nothing.
            if (!c.moveToFirst() || c.getInt(1) != 1 || c.getInt(2) == 2) {
                return;
            }
            subject = c.getString(0);
        } finally {
            c.close();
        }
        // The state is the device's own, so the task is not sent to the server for it.
        ContentValues values = new ContentValues();
        values.put("reminder_state", 1);
        cr.update(ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_SERVER_URI, taskId), values,
                null, null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String type = prefs.getString(TasksSettingActivity.KEY_ALERTS_TYPE,
                TasksSettingActivity.ALERT_TYPE_STATUS_BAR);
        if (TasksSettingActivity.ALERT_TYPE_OFF.equals(type)) {
            return;
        }
        if (TextUtils.isEmpty(subject)) {
            subject = context.getString(R.string.no_title_label);
        }
        Intent alert = new Intent(context, TasksAlertActivity.class);
        alert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.stat_notify_tasks_reminder)
                .setTicker(subject)
                .setContentTitle(subject)
                .setContentText(context.getString(R.string.reminders_label))
                .setWhen(System.currentTimeMillis())
                .setContentIntent(PendingIntent.getActivity(context, 0, alert,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (prefs.getBoolean(TasksSettingActivity.KEY_ALERTS_VIBRATE, false)) {
            builder.setDefaults(Notification.DEFAULT_VIBRATE);
        }
        String ringtone = prefs.getString(TasksSettingActivity.KEY_ALERTS_RINGTONE,
                Settings.System.DEFAULT_NOTIFICATION_URI.toString());
        if (!TextUtils.isEmpty(ringtone)) {
            builder.setSound(Uri.parse(ringtone));
        }
        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(EasConstants.NotificationIds.TASKS_ALERT, builder.build());
        // The alerts type brings the list up at once as well.
        if (TasksSettingActivity.ALERT_TYPE_ALERTS.equals(type)) {
            context.startActivity(alert);
        }
    }
}
