package com.rentebex.sonyericsson.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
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
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Shared set-up for tests that need the app as a user has it: the stand-in EAS server, a device as
 * the app expects one (brand SEMC, free storage, a mounted card, master sync and background data
 * on, the phone's providers), and the account made through the launcher and Welcome. The device itself starts no
 * services under Robolectric, so run() and runUntil() hand the app's started services, syncs and
 * main-thread messages on. Robolectric keeps the app's classes from one test to the next, so
 * device() also gives their static fields the values a newly started process has.
 */
public final class TestAccounts {

    public static final String ADDRESS = "alex@example.test";
    public static final String USER = "alex";
    public static final String PASSWORD = "Secret-123";

    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static final Map<String, Integer> sStartIds = new HashMap<>();
    private static Map<Field, Object> sInitialStatics;
    private static long sLastStep;
    private static Path sCard;

    private TestAccounts() {
    }

    /** Sets the device up as the app expects it; call first, before any app class loads. */
    public static void device() {
        ShadowBuild.setBrand("SEMC");
        // one card, mounted at the same place at every start (the app keeps paths on it), and empty
        try {
            if (sCard == null) {
                sCard = Files.createTempDirectory("sdcard");
            }
            FileUtils.cleanDirectory(sCard.toFile());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        ShadowEnvironment.setExternalStorageDirectory(sCard);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ContentResolver.setMasterSyncAutomatically(true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setBackgroundDataSetting(true);
        // alarms go off when the clock reaches them
        ShadowAlarmManager.setAutoSchedule(true);
        Hosts.register();
        endProcess();
        sLastStep = System.currentTimeMillis();
        // the screens bind to it, and a bind creates it
        service(SyncControllerService.class.getName());
    }

    /** Stops the server and ends the app's process, so the next test starts on a clean device. */
    public static void stop(EasServer server) {
        server.stop();
        endProcess();
    }

    /**
     * The app's work ends and its process is gone: a query made later on behalf of this test
     * would bring up a provider on its files in the next test.
     */
    private static void endProcess() {
        for (ServiceController<? extends Service> service : sServices.values()) {
            service.destroy();
        }
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper()) {
                looper.quit();
            }
        }
        for (long end = System.currentTimeMillis() + 10000; threadsBusy() && System.currentTimeMillis() < end; ) {
            Thread.yield();
        }
        sServices.clear();
        sStartIds.clear();
        restartProcess();
    }

    /**
     * Sets each static field of the app that is not final back to its value in a new process: the
     * constant its class initializer gives it, or no value if the initializer leaves it alone.
     * Objects that the initializer makes (maps, arrays), and fields it may set more than once, keep
     * what they held when the classes first loaded here (a copy, for maps).
     */
    private static void restartProcess() {
        try {
            if (sInitialStatics == null) {
                sInitialStatics = new LinkedHashMap<>();
                Path classes = Paths.get("target/classes");
                try (Stream<Path> files = Files.walk(classes)) {
                    for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                        initialStatics(new ClassReader(Files.readAllBytes(file)));
                    }
                }
            }
            for (Map.Entry<Field, Object> initial : sInitialStatics.entrySet()) {
                initial.getKey().set(null, copy(initial.getValue()));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void initialStatics(ClassReader reader) throws ReflectiveOperationException {
        ClassNode node = new ClassNode();
        reader.accept(node, 0);
        Map<String, Object> constants = new HashMap<>();
        Map<String, Boolean> made = new HashMap<>();
        for (MethodNode method : node.methods) {
            if (!method.name.equals("<clinit>")) {
                continue;
            }
            for (AbstractInsnNode insn : method.instructions) {
                if (insn.getOpcode() == Opcodes.PUTSTATIC && ((FieldInsnNode) insn).owner.equals(node.name)) {
                    AbstractInsnNode value = insn.getPrevious();
                    String name = ((FieldInsnNode) insn).name;
                    if (constants.containsKey(name)) {
                        // set more than once: the value depends on the initializer's path
                        made.put(name, true);
                    } else if (value instanceof LdcInsnNode) {
                        constants.put(name, ((LdcInsnNode) value).cst);
                    } else if (value instanceof IntInsnNode && value.getOpcode() != Opcodes.NEWARRAY) {
                        constants.put(name, ((IntInsnNode) value).operand);
                    } else if (value.getOpcode() >= Opcodes.ACONST_NULL && value.getOpcode() <= Opcodes.ICONST_5) {
                        constants.put(name, value.getOpcode() == Opcodes.ACONST_NULL ? null : value.getOpcode() - Opcodes.ICONST_0);
                    } else if (value.getOpcode() == Opcodes.LCONST_0 || value.getOpcode() == Opcodes.LCONST_1) {
                        constants.put(name, (long) (value.getOpcode() - Opcodes.LCONST_0));
                    } else {
                        made.put(name, true);
                    }
                }
            }
        }
        Class<?> c = null;
        for (FieldNode f : node.fields) {
            if ((f.access & Opcodes.ACC_STATIC) == 0 || (f.access & Opcodes.ACC_FINAL) != 0) {
                continue;
            }
            if (c == null) {
                c = Class.forName(node.name.replace('/', '.'), true, TestAccounts.class.getClassLoader());
            }
            Field field = c.getDeclaredField(f.name);
            field.setAccessible(true);
            Object value = made.containsKey(f.name) ? copy(field.get(null)) : constants.get(f.name);
            if (value instanceof Integer && f.desc.equals("Z")) {
                value = ((Integer) value) != 0;
            }
            if (value == null && field.getType().isPrimitive()) {
                value = java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(field.getType(), 1), 0);
            }
            sInitialStatics.put(field, value);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object copy(Object value) {
        return value instanceof HashMap ? new HashMap((Map) value)
                : value instanceof ContentValues ? new ContentValues((ContentValues) value) : value;
    }

    /**
     * The device and the stand-in server, with no account yet; each "Name = value" replaces that
     * line of the server's policy (seed/policy.txt).
     */
    public static EasServer start(String... policy) throws IOException {
        device();
        if (policy.length == 0) {
            return EasServer.start();
        }
        File seed = Files.createTempDirectory("seed").toFile();
        FileUtils.copyDirectory(EasServer.DEFAULT_SEED, seed);
        File file = new File(seed, "policy.txt");
        String text = FileUtils.readFileToString(file, "UTF-8");
        for (String line : policy) {
            text = text.replaceAll("(?m)^" + line.split(" ")[0] + " = .*$", line);
        }
        FileUtils.writeStringToFile(file, text, "UTF-8");
        return EasServer.start(seed, 0);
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
        // the app settles while the user reads the screen
        run();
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
        // the device's clock moves on as the real one does, so delayed messages come due
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - sLastStep)));
        sLastStep = now;
        boolean worked = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : app.getPackageManager().resolveService(intent, 0).serviceInfo.name;
            int startId = sStartIds.merge(name, 1, Integer::sum);
            service(name).onStartCommand(intent, 0, startId);
            worked = true;
        }
        // a service that stopped itself with the last start id it was given is gone, as on a device
        for (String name : sServices.keySet().toArray(new String[0])) {
            ShadowService shadow = shadowOf(sServices.get(name).get());
            int last = sStartIds.getOrDefault(name, 0);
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

    /** The running instance of this service, created if there is none; bindService reaches it. */
    private static Service service(String name) {
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<? extends Service> service = sServices.get(name);
        if (service == null) {
            Intent intent = new Intent().setClassName(app, name);
            service = Robolectric.buildService(serviceClass(name), intent).create();
            sServices.put(name, service);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, name), service.get().onBind(intent));
        }
        return service.get();
    }

    /** Whether the main thread has work or another thread runs the app's code. */
    private static boolean busy() {
        if (!shadowOf(Looper.getMainLooper()).isIdle()
                || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null) {
            return true;
        }
        return threadsBusy();
    }

    private static boolean threadsBusy() {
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
