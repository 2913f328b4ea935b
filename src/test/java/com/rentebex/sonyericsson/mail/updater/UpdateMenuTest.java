/*
 * Robolectric tests of the sync screen's "check for updates" menu item. Each test starts the
 * account server and a SyncActivity, starts an update server, clicks the menu item and reads what
 * follows: a confirmation dialog, then the download notification, or a toast. The first test uses
 * the update server from Hosts. The other two serve a generated latest.properties from a temporary
 * folder and route the app's HTTP through it with proxy system properties. tearDown clears those
 * properties and stops both servers.
 */
package com.rentebex.sonyericsson.mail.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.ui.SyncActivity;

import easserver.EasServer;
import hosts.Hosts;
import hosts.update.UpdateServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The sync manager's menu item "Check for updates", against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateMenuTest {
    /**
     * Holds the latest.properties and package files that checkForUpdatesTo serves; JUnit deletes
     * the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private EasServer server;
    /**
     * Each test assigns this, not setUp, and tearDown calls stop on it, so a new test must start
     * an update server or tearDown fails with a NullPointerException.
     */
    private UpdateServer updates;
    private SyncActivity syncManager;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.startWithAccount();
        syncManager = Robolectric.buildActivity(SyncActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        updates.stop();
        TestAccounts.stop(server);
    }

    private void checkForUpdates() {
        // Robolectric's clickMenuItem takes a menu item id, not a position, so 6 must match the id
        // of the update item in the activity's menu.
        shadowOf(syncManager).clickMenuItem(6);
        TestAccounts.run();
    }

    @Test
    public void newerVersionIsConfirmedAndDownloaded() throws Exception {
        updates = Hosts.startUpdateServer();
        checkForUpdates();
        // getLatestDialog gives the last dialog shown, and the cast fails if the update check
        // showed something other than an AlertDialog.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(context.getString(R.string.confrim_package_update),
                shadowOf(confirm).getMessage().toString());
        // Accepting the confirmation is what the rest of the test waits on: a notification with
        // the done text and the downloaded file.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String done = context.getString(R.string.download_done_toast_message);
        // The null check comes first because the notification may not be posted yet. After that,
        // the notification's "android.text" extra, its content text, must equal the done message,
        // not merely be present.
        TestAccounts.runUntil(() -> shadowOf(notifications).getNotification(Utils.NOTIFICATION_ID) != null
                && done.equals(shadowOf(notifications).getNotification(Utils.NOTIFICATION_ID).extras.getString("android.text")));
        // The saved temp_upgrade_files.apk in the app's files dir must match, byte for byte, the
        // mailsync-2.0.0.apk that the update server serves from its data dir.
        assertArrayEquals(Files.readAllBytes(new File(UpdateServer.DATA_DIR, "mailsync-2.0.0.apk").toPath()),
                Files.readAllBytes(new File(context.getFilesDir(), "temp_upgrade_files.apk").toPath()));
    }

    /** Serves the given version as the latest one and checks for updates against it. */
    private void checkForUpdatesTo(String version) throws Exception {
        File data = folder.getRoot();
        // The properties give the version and the package file name under the YOUR_APP_KEY prefix,
        // and the package itself is written as a one-byte file next to it.
        Files.write(new File(data, "latest.properties").toPath(),
                ("YOUR_APP_KEY.version=" + version + "\nYOUR_APP_KEY.package=mailsync-1.apk\n").getBytes());
        Files.write(new File(data, "mailsync-1.apk").toPath(), new byte[] {1});
        updates = new UpdateServer(data);
        // The proxy sends the app's HTTP requests to the local UpdateServer on the port that
        // start(0) returns, whatever host they name; tearDown clears both properties so later
        // tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(updates.start(0)));
        checkForUpdates();
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        // the server offers version 1, the version this build has
        checkForUpdatesTo("1");
        // The toast must be no_package_update formatted with the app's version string, meaning an
        // offered version equal to the installed one is not treated as an update.
        assertEquals(context.getString(R.string.no_package_update, context.getString(R.string.version)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sameVersionNameIsUpToDate() throws Exception {
        // the server offers version 1.0, the version name this build has
        checkForUpdatesTo("1.0");
        assertEquals(context.getString(R.string.no_package_update, context.getString(R.string.version)),
                ShadowToast.getTextOfLatestToast());
    }
}
