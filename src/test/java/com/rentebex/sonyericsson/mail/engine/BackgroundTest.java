/*
 * Robolectric tests of the engine's background behaviour, with one account on a fake server. They
 * cover direct push delivering new mail with a notification, a server refusal that becomes a
 * notification opening the sync manager, and system broadcasts that stop, start and restart the
 * engine. Push is switched on by picking a sync profile through the real schedule and settings
 * screens. Progress is checked by waiting on the notification manager's shadow and on lines in the
 * engine's event log.
 */
package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.GeneralSettings;
import com.rentebex.sonyericsson.mail.ui.SyncActivity;

import easserver.EasServer;
import easserver.Store;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * Prefix of the log line written when a service action starts; an action name such as
     * START_SYNC_ENGINE is appended to it.
     */
    private static final String STARTED = "Service started... com.rentebex.sonyericsson.mail.intent.action.";
    private final Context context = RuntimeEnvironment.getApplication();
    private EasServer server;

    @Before
    public void startWithAccount() throws Exception {
        server = TestAccounts.startWithAccount();
    }

    @After
    public void stopServer() {
        TestAccounts.stop(server);
    }

    @Test
    public void directPushBringsNewMailAndItsNotification() {
        // The test waits until the ping job is alive before adding mail, so the new item arrives
        // while push is running.
        chooseProfile(1);
        TestAccounts.runUntil(PingFoldersJob::isAlive);

        Store.Item mail = new Store.Item();
        // A minimal MIME message. CRLF line ends and the blank line split the headers from the
        // body, and the Subject is what countMail counts.
        mail.mime = "From: Blake Chen <blake@example.test>\r\nTo: alex@example.test\r\nSubject: Pushed\r\n\r\nHi\r\n"
                .getBytes(StandardCharsets.UTF_8);
        server.store.addItem(server.store.folder(2), mail);
        // The test waits for both the mail row and notification 1, since either may appear first.
        TestAccounts.runUntil(() -> TestAccounts.countMail("Pushed") == 1 && notifications().getNotification(1) != null);
        Notification newMail = notifications().getNotification(1);
        Intent open = shadowOf(newMail.contentIntent).getSavedIntent();
        assertEquals("com.rentebex.sonyericsson.mail.intent.action.START_MAIL_UI", open.getAction());

        // push off again, or the engine would ping on (and retry) after the test
        chooseProfile(0);
        TestAccounts.run();
    }

    @Test
    public void syncRefusedByTheServerIsNotifiedAndShownInTheSyncManager() {
        chooseProfile(1);
        TestAccounts.runUntil(PingFoldersJob::isAlive);
        // forbidden is set only after push is alive. The mail added next wakes the engine, and its
        // following request is refused.
        server.store.forbidden = true;
        Store.Item mail = new Store.Item();
        mail.mime = "From: blake@example.test\r\nTo: alex@example.test\r\nSubject: Wake\r\n\r\nHi\r\n"
                .getBytes(StandardCharsets.UTF_8);
        server.store.addItem(server.store.folder(2), mail);
        TestAccounts.runUntil(() -> notifications().getNotification(3) != null);

        Intent open = shadowOf(notifications().getNotification(3).contentIntent).getSavedIntent();
        // The notification's intent must carry the HTTP status 403 and resolve to SyncActivity.
        // Opened with that intent, SyncActivity must show its failed-sync marker.
        assertEquals(403, open.getIntExtra("HttpStatusCode", 0));
        assertEquals(SyncActivity.class.getName(), context.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, open).setup().get();
        TestAccounts.run();
        assertEquals(View.VISIBLE, sync.findViewById(R.id.email_sync_failed).getVisibility());
    }

    @Test
    public void deviceEventsStopAndStartTheEngine() {
        // Each step waits for its own log line before checking notifications. Storage low posts
        // the STORAGE_LOW notification, and storage OK removes it and starts the engine.
        event(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW), "Cannot start service - Available storage is too low.");
        assertNotNull(notifications().getNotification(EasConstants.NotificationIds.STORAGE_LOW));
        event(new Intent(Intent.ACTION_DEVICE_STORAGE_OK), STARTED + "START_SYNC_ENGINE");
        assertNull(notifications().getNotification(EasConstants.NotificationIds.STORAGE_LOW));

        // Losing WiFi must stop the engine and a mobile connection must start it. Changes of time
        // and time zone must each restart it.
        event(connectivity(false, ConnectivityManager.TYPE_WIFI), STARTED + "STOP_SYNC_ENGINE");
        event(connectivity(true, ConnectivityManager.TYPE_MOBILE), STARTED + "START_SYNC_ENGINE");
        event(new Intent(Intent.ACTION_TIME_CHANGED), STARTED + "RESTART_SYNC_ENGINE");
        event(new Intent(Intent.ACTION_TIMEZONE_CHANGED), STARTED + "RESTART_SYNC_ENGINE");
        event(new Intent(Intent.ACTION_BOOT_COMPLETED), STARTED + "START_SYNC_ENGINE");
    }

    /** The system broadcasts this; then the engine's event log shows this line once more. */
    private void event(Intent broadcast, String started) {
        // Occurrences are counted by splitting on the quoted text with limit -1, which keeps
        // trailing empty pieces: a log holding the line twice splits into three pieces. The quote
        // stops the dots from acting as regex wildcards. The wait ends only when the count grows,
        // so an older identical line cannot satisfy it.
        int before = log().split(java.util.regex.Pattern.quote(started), -1).length;
        context.sendBroadcast(broadcast);
        TestAccounts.runUntil(() -> log().split(java.util.regex.Pattern.quote(started), -1).length > before);
    }

    private String log() {
        // dump appends the engine's whole event log to the buffer.
        StringBuffer log = new StringBuffer();
        EasSettings.Eventlog.dump(context, log);
        return log.toString();
    }

    /** Picks the sync profile at this position of the schedule screen and saves it. */
    private void chooseProfile(int position) {
        // The schedule screen's profile button starts GeneralSettings, which is built from that
        // same intent. The main looper is idled after setSelection so the spinner's selection
        // callback runs before save is pressed.
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        sync.findViewById(R.id.profile_setting).performClick();
        GeneralSettings settings = Robolectric.buildActivity(GeneralSettings.class,
                shadowOf(sync).getNextStartedActivity()).setup().get();
        ((Spinner) settings.findViewById(R.id.profile_spinner)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        settings.findViewById(R.id.save).performClick();
    }

    private static Intent connectivity(boolean connected, int type) {
        // Both the detailed and the plain state follow connected. Subtype 0 and available true are
        // passed, and the info rides as EXTRA_NETWORK_INFO on a CONNECTIVITY_ACTION broadcast.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        return new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info);
    }

    private ShadowNotificationManager notifications() {
        // A shadow of the system NotificationManager, so notifications the engine posts can be
        // looked up by id.
        return shadowOf(context.getSystemService(NotificationManager.class));
    }
}
