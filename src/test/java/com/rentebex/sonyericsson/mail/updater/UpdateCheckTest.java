package com.rentebex.sonyericsson.mail.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import hosts.Hosts;
import hosts.update.UpdateServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private UpdateServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        server = Hosts.startUpdateServer();
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
    }

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    /** The screen side of the check: records what the task asks of it. */
    private static class Screen implements GetUpdatePackageTask.Task {
        String url;
        String fileName;
        String toast;

        public void create() {
        }

        public void destroy() {
        }

        public void show() {
        }

        public void hide() {
        }

        public boolean isFinishing() {
            return false;
        }

        public void showToast(String msg) {
            toast = msg;
        }

        public void startDownload(String url, String fileName) {
            this.url = url;
            this.fileName = fileName;
        }
    }

    @Test
    public void newerVersionIsFoundAndDownloaded() throws Exception {
        Screen screen = new Screen();
        GetUpdatePackageTask task = new GetUpdatePackageTask(context, screen);
        assertTrue(task.isExecuteAble());
        task.executeOnExecutor(Runnable::run, "api.mailsync.example");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(screen.toast, screen.url);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        DownloadFile download = new DownloadFile(context, notifications);
        download.start(screen.url, null, screen.fileName);
        for (long end = System.currentTimeMillis() + 20000; download.isDownloading(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(Files.readAllBytes(new File(UpdateServer.DATA_DIR, "mailsync-2.0.0.apk").toPath()),
                Files.readAllBytes(new File(context.getFilesDir(), screen.fileName).toPath()));
        assertEquals(context.getString(com.rentebex.sonyericsson.mail.R.string.download_done_toast_message),
                shadowOf(notifications).getNotification(Utils.NOTIFICATION_ID).extras.getString("android.text"));
    }

    @Test
    public void unknownClientIsRefused() {
        ServerCommunication.ApplicationInfo refused =
                new ServerCommunication("", "", "api.mailsync.example").getApplicationInfo("OTHER_KEY");
        assertEquals(403, refused.statusCode);
        assertEquals("FORBIDDEN", refused.code);
        assertFalse(refused.isSuccess());
    }
}
