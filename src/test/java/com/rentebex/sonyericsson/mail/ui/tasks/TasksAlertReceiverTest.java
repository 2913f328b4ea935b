/*
 * Drives a task reminder from its creation to the alert screen. A task with a subject and the
 * reminder box checked is saved from the edit screen reached through the list's new-task menu, and
 * notification 201 must not exist yet. Each scheduled alarm whose intent targets
 * TasksAlertReceiver is fired by hand. After that, the task row's reminder_state must read 1, and
 * the content intent of notification 201 must open TasksAlertActivity listing one alert.
 */
package com.rentebex.sonyericsson.mail.ui.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.ListView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasTasks;

import easserver.EasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class TasksAlertReceiverTest {

    private EasServer server;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.startWithAccount();
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    /**
     * A task saved with a reminder gets the provider's alarm; when it goes off the task is
     * reminding, and notification 201 opens the alert list that shows it.
     */
    @Test
    public void reminderAlarmPostsNotificationThatOpensAlerts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The list is opened with the tasks UI action string rather than from a launcher screen.
        TasksListActivity list = Robolectric.buildActivity(TasksListActivity.class,
                new Intent("com.rentebex.sonyericsson.mail.intent.action.START_TASKS_UI"))
                .setup().get();
        shadowOf(list).clickMenuItem(TasksListActivity.MENU_NEW_TASK);
        TasksEditActivity edit = Robolectric.buildActivity(TasksEditActivity.class,
                TestAccounts.nextActivity()).setup().get();
        // The edit screen is built from the intent the new-task menu started.
        TestAccounts.type(edit, R.id.subject, "Water the plants");
        ((CheckBox) edit.findViewById(R.id.reminder_checkbox)).setChecked(true);
        edit.findViewById(R.id.save).performClick();
        TestAccounts.run();

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Checked before any alarm fires, so notification 201 below can only come from the alarm.
        assertNull(shadowOf(nm).getNotification(201));
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Alarms are matched by the receiver class named in each pending intent, so no other
        // scheduled alarm is fired.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
            if (TasksAlertReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                // send() delivers the saved intent at once, without waiting for the trigger time.
                alarm.operation.send();
            }
        }
        TestAccounts.run();

        // Finds the task by subject and reads the first match.
        Cursor c = app.getContentResolver().query(EasTasks.Tasks.CONTENT_URI,
                new String[] { "reminder_state" }, "subject='Water the plants'", null, null);
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
        Notification notification = shadowOf(nm).getNotification(201);
        // The notification's pending intent is unwrapped to its saved intent so the activity can
        // be built as a tap would build it.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        TasksAlertActivity alert = Robolectric.buildActivity(TasksAlertActivity.class, open)
                .setup().get();
        TestAccounts.run();
        assertEquals(1, ((ListView) alert.findViewById(R.id.alert_container)).getCount());
    }
}
