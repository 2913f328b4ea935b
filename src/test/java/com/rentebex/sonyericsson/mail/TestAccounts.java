package com.rentebex.sonyericsson.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.engine.provision.DeviceAdminRequestActivity;
import com.rentebex.sonyericsson.mail.ui.LauncherActivity;
import com.rentebex.sonyericsson.mail.ui.SyncActivity;
import com.rentebex.sonyericsson.mail.ui.Welcome;

import easserver.EasServer;
import hosts.Hosts;
import hosts.Hosts;
import hosts.accounts.SyncManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Shared set-up for tests that need the app as a user has it: the stand-in EAS server, a device as
 * the app expects one (brand SEMC, free storage, a mounted card, master sync on, the phone's providers), and the account
 * made through the launcher and Welcome. The device itself starts no services under Robolectric, so
 * run() and runUntil() hand the app's started services, syncs and main-thread messages on.
 */
public final class TestAccounts {

    public static final String ADDRESS = "alex@example.test";
    public static final String USER = "alex";
    public static final String PASSWORD = "Secret-123";

    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static final Map<String, Integer> sStartIds = new HashMap<>();

    private TestAccounts() {
    }

    /** Sets the device up as the app expects it; call first, before any app class loads. */
    public static void device() {
        ShadowBuild.setBrand("SEMC");
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentResolver.setMasterSyncAutomatically(true);
        Hosts.register();
        sServices.clear();
        sStartIds.clear();
    }

    /** The device and the stand-in server, with no account yet. */
    public static EasServer start() throws IOException {
        device();
        return EasServer.start();
    }

    /** The device, the server and the account, set up through the screens; the engine is idle. */
    public static EasServer startWithAccount() throws IOException {
        EasServer server = start();
        createAccount(server);
        return server;
    }

    /**
     * Opens the app from its launcher and fills Welcome's detail form with the server's address, SSL
     * off, as a user would; runs until the sync manager is up and the engine has gone idle.
     */
    public static void createAccount(EasServer server) {
        // without an account the launcher starts Welcome and finishes in onCreate, which ends it there
        Robolectric.buildActivity(LauncherActivity.class).create();
        Welcome welcome = Robolectric.buildActivity(Welcome.class, nextActivity()).setup().get();
        acceptDeviceAdmin();
        welcome.findViewById(R.id.NextButton).performClick();
        type(welcome, R.id.address_edittext, ADDRESS);
        type(welcome, R.id.userID_editview, USER);
        type(welcome, R.id.password_edittext, PASSWORD);
        welcome.findViewById(R.id.manual).performClick();
        type(welcome, R.id.detail_server_edittext, server.host());
        ((CheckBox) welcome.findViewById(R.id.use_ssl)).setChecked(false);
        welcome.findViewById(R.id.next).performClick();
        runUntil(welcome::isFinishing);
        Robolectric.buildActivity(SyncActivity.class, nextActivity()).setup();
        run();
    }

    /**
     * Plays the user on the system's screen that the app's device-administrator request opens
     * (engine/provision/DeviceAdminRequestActivity): the app becomes an active administrator.
     */
    public static void acceptDeviceAdmin() {
        Activity request = Robolectric.buildActivity(DeviceAdminRequestActivity.class, nextActivity()).create().get();
        Intent add = shadowOf(request).getNextStartedActivityForResult().intent;
        DevicePolicyManager dpm = request.getSystemService(DevicePolicyManager.class);
        shadowOf(dpm).setActiveAdmin((ComponentName) add.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        shadowOf(request).receiveResult(add, Activity.RESULT_OK, null);
        shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** The next activity the app started; fails if there is none. */
    public static Intent nextActivity() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("no activity was started");
        }
        return intent;
    }

    /** Runs until nothing is queued and no thread is in the app's code. */
    public static void run() {
        final int[] quiet = {0};
        runUntil(() -> {
            quiet[0] = busy() ? 0 : quiet[0] + 1;
            return quiet[0] >= 5;
        });
    }

    /** Hands on messages, started services and syncs until done holds; fails after a minute. */
    public static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            boolean worked = step();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            if (!worked) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    private static boolean step() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        boolean worked = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            ServiceController<? extends Service> service = sServices.get(name);
            if (service == null) {
                service = Robolectric.buildService(serviceClass(name), intent).create();
                sServices.put(name, service);
            }
            int startId = sStartIds.merge(name, 1, Integer::sum);
            service.get().onStartCommand(intent, 0, startId);
            worked = true;
        }
        // a service that stopped itself with the last start id it was given is gone, as on a device
        for (String name : sServices.keySet().toArray(new String[0])) {
            ShadowService shadow = shadowOf(sServices.get(name).get());
            int last = sStartIds.get(name);
            if (shadow.getStopSelfId() == last || shadow.getStopSelfResultId() == last) {
                sServices.remove(name).destroy();
            }
        }
        try {
            worked |= SyncManager.runRequestedSyncs(app) > 0;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return worked;
    }

    /** Whether the main thread has work or another thread runs the app's code. */
    private static boolean busy() {
        if (!shadowOf(Looper.getMainLooper()).isIdle()
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) {
            return true;
        }
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (e.getKey() == Thread.currentThread()) {
                continue;
            }
            boolean app = false;
            for (StackTraceElement frame : e.getValue()) {
                if (frame.getClassName().equals("android.os.MessageQueue") && frame.getMethodName().equals("next")) {
                    app = false;
                    break;
                }
                app |= frame.getClassName().startsWith("com.rentebex.sonyericsson.mail.");
            }
            if (app) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
