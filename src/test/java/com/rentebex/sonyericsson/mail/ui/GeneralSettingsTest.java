/*
 * Drives the sync schedule screen, opened from the sync screen's profile button, on an account
 * already made on a local server. One test picks a polling profile and saves it. It then checks
 * the stored account columns, the sync mode label and the alarm, and that a mail added later is
 * fetched once the looper advances fifteen minutes. The other test reads the custom profile's hour
 * bars and adds a Saturday sync time. It checks the saved row, then puts the account back on the
 * first profile so no push keeps running. select and bar are helpers over the screen's spinners
 * and hour bar images.
 */
package com.rentebex.sonyericsson.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

import easserver.EasServer;
import easserver.Store;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private EasServer server;
    /**
     * Kept so the second test can reopen the schedule screen from the same sync screen.
     */
    private SyncActivity sync;
    private GeneralSettings settings;

    @Before
    public void openSchedule() throws Exception {
        server = TestAccounts.startWithAccount();
        sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        sync.findViewById(R.id.profile_setting).performClick();
        settings = Robolectric.buildActivity(GeneralSettings.class, shadowOf(sync).getNextStartedActivity()).setup().get();
    }

    @After
    public void stopServer() {
        TestAccounts.stop(server);
    }

    @Test
    public void pollingEveryQuarterHourIsSavedAndPollsTheServer() throws Exception {
        // Position 2 of the profile spinner is saved as sync_profile_id 3, and once it is chosen
        // the interval spinner must be visible.
        select(R.id.profile_spinner, 2);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.interval_spinner).getVisibility());
        select(R.id.interval_spinner, 1);
        ((CheckBox) settings.findViewById(R.id.roaming_check)).setChecked(true);
        settings.findViewById(R.id.save).performClick();
        // Runs the engine work the save queued, so the account row and the alarm reflect the new
        // profile before they are checked.
        TestAccounts.run();

        ContentValues account = EasSettings.Accounts.fetchInfo(context.getContentResolver(),
                new String[] {"sync_profile_id", "polling_interval", "enable_profile_in_roaming"});
        assertEquals(3, (int) account.getAsInteger("sync_profile_id"));
        // Interval position 1 is stored as 900, and the alarm check below finds the wakeup about
        // fifteen minutes ahead, which makes the value seconds.
        assertEquals(900, (int) account.getAsInteger("polling_interval"));
        assertEquals(1, (int) account.getAsInteger("enable_profile_in_roaming"));
        // A freshly built sync screen must show the polling mode title, which shows the label is
        // read from the saved account.
        assertEquals(sync.getString(R.string.sync_time_title_polling),
                ((android.widget.TextView) Robolectric.buildActivity(SyncActivity.class).setup().get()
                        .findViewById(R.id.sync_mode)).getText().toString());

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm wakeup = alarms.peekNextScheduledAlarm();
        // Integer division truncates: a wakeup set 900000 ms ahead and read a few milliseconds
        // later yields 14 minutes, which is why 14 is accepted as well as 15.
        long minutes = (wakeup.triggerAtTime - SystemClock.elapsedRealtime()) / 60000;
        assertTrue(String.valueOf(minutes), minutes >= 14 && minutes <= 15);

        // a quarter of an hour later the alarm goes off and the mail that arrived meanwhile is fetched
        Store.Item mail = new Store.Item();
        mail.mime = "From: Blake Chen <blake@example.test>\r\nTo: alex@example.test\r\nSubject: Polled\r\n\r\nHi\r\n"
                .getBytes(StandardCharsets.UTF_8);
        server.store.addItem(server.store.folder(2), mail);
        int before = TestAccounts.countMail("Polled");
        // Advancing the main looper's clock by fifteen minutes fires the alarm; the mail count is
        // then polled until it rises above the count taken before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15));
        TestAccounts.runUntil(() -> TestAccounts.countMail("Polled") > before);
    }

    @Test
    public void customDaysShowTheirHoursAndKeepAnAddedOne() {
        // Position 3 is the custom profile, saved below as sync_profile_id 4; on Monday, hours 9
        // and 16 show push bars and hour 17 shows a polling bar.
        select(R.id.profile_spinner, 3);
        View monday = settings.findViewById(R.id.day_mon);
        assertEquals(R.drawable.custom_mode_time_bar_push_middle, bar(monday, 9));
        assertEquals(R.drawable.custom_mode_time_bar_push_middle, bar(monday, 16));
        assertEquals(R.drawable.custom_mode_time_bar_polling_middle, bar(monday, 17));

        View saturday = settings.findViewById(R.id.day_sat);
        saturday.findViewById(R.id.day_button).performClick();
        // The day button opens a dialog whose add button adds a sync time. Cancelling closes it,
        // and idling lets Saturday's bars redraw so that hour 0 shows a push top segment.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.add_sync_time).performClick();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.custom_mode_time_bar_push_top, bar(saturday, 0));

        // the save writes the rows at once; the engine is not waited for here, as it pings on within the profile's push hours
        settings.findViewById(R.id.save).performClick();
        // The Saturday time added above is found as weekday_index 7 of profile 4 with sync_method
        // 1, running from begin 0 to end 60, the first hour.
        Cursor c = context.getContentResolver().query(EasSettings.SyncView.CONTENT_URI, null,
                "sync_profile_id=4 AND weekday_index=7 AND sync_method=1", null, null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(c.getColumnIndexOrThrow("begin")));
        assertEquals(60, c.getInt(c.getColumnIndexOrThrow("end")));
        c.close();

        // push off again (the first profile, as the account had it), or the engine would ping on after the test
        sync.findViewById(R.id.profile_setting).performClick();
        settings = Robolectric.buildActivity(GeneralSettings.class, shadowOf(sync).getNextStartedActivity()).setup().get();
        select(R.id.profile_spinner, 0);
        settings.findViewById(R.id.save).performClick();
        TestAccounts.run();
    }

    /**
     * Sets the spinner position, then idles so the selection listener's posted work, such as
     * showing the interval spinner, has run before the caller checks.
     */
    private void select(int spinner, int position) {
        ((Spinner) settings.findViewById(spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Maps the hour to its bar image view id and returns the resource id the drawable was created
     * from, so callers compare against drawable resources directly.
     */
    private static int bar(View day, int hour) {
        ImageView bar = (ImageView) day.findViewById(SyncTimeConstant.getSyncTimeProfileProgressBarIds(hour));
        return shadowOf(bar.getDrawable()).getCreatedFromResId();
    }
}
