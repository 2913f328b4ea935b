package com.rentebex.sonyericsson.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.ui.LauncherActivity;
import com.rentebex.sonyericsson.mail.ui.SyncActivity;
import com.rentebex.sonyericsson.mail.ui.Welcome;

import easserver.EasServer;
import easserver.Store;
import hosts.Hosts;
import hosts.accounts.SyncManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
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
 * on, the phone's providers, the app a device administrator, an IMEI), and the account made through
 * the launcher and Welcome, or through the engine as Welcome joins it. The device itself starts no
 * services under Robolectric, so run() and runUntil() hand the app's started services, syncs and
 * main-thread messages on, with the device's clock moving on as the real one does; stop() ends a
 * test as the app's process would end. Robolectric keeps the app's classes from one test to the
 * next, so the end of a process also gives their static fields the values a new process has.
 */
public final class TestAccounts {

    public static final String ADDRESS = "alex@example.test";
    public static final String USER = "alex";
    public static final String PASSWORD = "Secret-123";
    /** The phone's IMEI, and the DeviceId the app sends the server with it. */
    public static final String IMEI = "356938035643809";
    public static final String DEVICE_ID = "Rentebex" + IMEI;

    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static final Map<String, Integer> sStartIds = new HashMap<>();
    private static final long START_LATENCY = 50;
    private static long sStartsSeen;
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
        // background data is always on since Android 4.0; Robolectric starts with it off
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setBackgroundDataSetting(true);
        // alarms go off when the clock reaches them
        ShadowAlarmManager.setAutoSchedule(true);
        Hosts.register();
        // the user has made the app a device administrator, as Welcome asks before anything else
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(DevicePolicyManager.class)).setActiveAdmin(new ComponentName(app,
                "com.rentebex.sonyericsson.mail.engine.provision.ProvisionSDKSettings$PasswordChangeReceiver"));
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId(IMEI);
        endProcess();
        sLastStep = now();
        // the screens bind to it, and a bind creates it
        service(SyncControllerService.class.getName());
        // the process starts as on a device: the system makes the app's providers, which Robolectric
        // leaves until first use (EmailProvider starts the engine then), and what they start settles
        try {
            for (ProviderInfo provider : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                app.getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        run();
    }

    /**
     * Ends a test as the app's process would end: the server stops, the app's threads finish what
     * they were doing (none of them may reach into the next test), and its services end.
     */
    public static void stop(EasServer server) {
        server.stop();
        run();
        endProcess();
    }

    /**
     * No service or thread of the test runs on (a query made later on its behalf would bring up a
     * provider on its files in the next test), and the app's static fields hold what a new
     * process has; the next test starts anew.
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
        for (long end = now() + 10000; threadsBusy() && now() < end; ) {
            Thread.yield();
        }
        sServices.clear();
        sStartIds.clear();
        sStartsSeen = 0;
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
        welcome.findViewById(R.id.NextButton).performClick();
        fillForm(welcome, server, false);
        welcome.findViewById(R.id.next).performClick();
        runUntil(welcome::isFinishing);
        Robolectric.buildActivity(SyncActivity.class, nextActivity()).setup();
        run();
    }

    /** Fills Welcome's account form as a user would: the user's entries, then the detail form's server. */
    public static void fillForm(Welcome welcome, EasServer server, boolean ssl) {
        type(welcome, R.id.address_edittext, ADDRESS);
        type(welcome, R.id.userID_editview, USER);
        type(welcome, R.id.password_edittext, PASSWORD);
        welcome.findViewById(R.id.manual).performClick();
        type(welcome, R.id.detail_server_edittext, server.host());
        ((CheckBox) welcome.findViewById(R.id.use_ssl)).setChecked(ssl);
    }

    /**
     * The account as Welcome makes it once its form is filled (the server's address, SSL off), made
     * through the engine alone: Account.Manager verifies, then creates with what the verify found.
     * Runs until the engine is idle; fails if either step fails.
     */
    public static void createAccountByEngine(EasServer server) {
        Properties info = new Properties();
        info.setProperty("email_address", ADDRESS);
        info.setProperty("user_id", USER);
        info.setProperty("password", PASSWORD);
        info.setProperty("host", server.host());
        info.setProperty("domain", "");
        Account.Manager manager = new Account.Manager(RuntimeEnvironment.getApplication());
        expect(Account.VERIFIED, handler -> manager.verify(info, handler));
        expect(Account.CREATED, handler -> manager.create(info, handler));
        run();
    }

    /** Turns each kind's sync on as SyncActivity's boxes do, then syncs them all as a sync menu asks. */
    public static void syncAll() {
        android.accounts.Account account = new android.accounts.Account(ADDRESS, "com.rentebex.sonyericsson.mail");
        for (String authority : new String[] {"com.rentebex.sonyericsson.mail.providers.email", "com.android.calendar",
                "com.android.contacts", "com.rentebex.sonyericsson.mail.providers.eas_tasks",
                "com.rentebex.sonyericsson.mail.providers.eas_notes"}) {
            ContentResolver.setSyncAutomatically(account, authority, true);
        }
        run();
        startService(new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS").putExtra("RunImmediately", true));
    }

    /** Starts an engine service by the intent the screens send, and runs until the engine is idle. */
    public static void startService(Intent intent) {
        RuntimeEnvironment.getApplication().startService(intent);
        run();
    }

    /** Queries one of the app's providers by its path ("email/messages", "eas_contacts/eas_contacts"...). */
    public static Cursor query(String path, String selection, String... columns) {
        return RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://com.rentebex.sonyericsson.mail.providers." + path), columns, selection, null, null);
    }

    /** The first column of the rows a query finds, as text. */
    public static List<String> strings(String path, String selection, String column) {
        List<String> values = new ArrayList<>();
        try (Cursor c = query(path, selection, column)) {
            while (c.moveToNext()) {
                values.add(c.getString(0));
            }
        }
        return values;
    }

    /** The number of the app's mails with this subject; none while the sync holds the mailbox. */
    public static int countMail(String subject) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EasEmail.Messages.CONTENT_URI,
                new String[] {"_id"}, "subject=?", new String[] {subject}, null);
        if (c == null) {
            // the mailbox is busy with the sync
            return 0;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** The text of a field of a server item's ApplicationData (by its name, any page), or null. */
    public static String field(Store.Item item, String name) {
        for (int i = 0; i < item.data.getChildCount(); i++) {
            if (item.data.getType(i) == Node.ELEMENT && item.data.getElement(i).getName().equals(name)) {
                Element e = item.data.getElement(i);
                return e.getChildCount() > 0 && e.getChild(0) instanceof String ? (String) e.getChild(0) : "";
            }
        }
        return null;
    }

    /** A new server item of a contact, event, task or note: its fields' names and values on one page ("Contacts:"). */
    public static Store.Item newItem(String page, String... namesAndValues) {
        Store.Item item = new Store.Item();
        item.data = new Element().createElement("AirSync:", "ApplicationData");
        for (int i = 0; i < namesAndValues.length; i += 2) {
            put(item, page, namesAndValues[i], namesAndValues[i + 1]);
        }
        return item;
    }

    /** Sets a field of a server item, as a change made on the server. */
    public static void setField(EasServer server, Store.Item item, String page, String name, String value) {
        put(item, page, name, value);
        server.store.touch(item);
    }

    private static void put(Store.Item item, String page, String name, String value) {
        for (int i = item.data.getChildCount() - 1; i >= 0; i--) {
            if (item.data.getType(i) == Node.ELEMENT && item.data.getElement(i).getName().equals(name)) {
                item.data.removeChild(i);
            }
        }
        Element e = item.data.createElement(page, name);
        e.addChild(Node.TEXT, value);
        item.data.addChild(Node.ELEMENT, e);
    }

    /** Syncs the folders of one kind (2 mail, 3 contacts, 4 calendar, 5 tasks, 6 notes) as its list's sync menu asks. */
    public static void sync(int folderKind) {
        startService(new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS").putExtra("FolderKind", folderKind)
                .putExtra("RunImmediately", true));
    }

    /** Calls the engine as a screen does and runs until it broadcasts one of the actions; returns that intent. */
    public static Intent awaitBroadcast(Runnable call, String... actions) {
        final Intent[] got = new Intent[1];
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got[0] = intent;
            }
        };
        RuntimeEnvironment.getApplication().registerReceiver(receiver, filter);
        try {
            call.run();
            runUntil(() -> got[0] != null);
        } finally {
            RuntimeEnvironment.getApplication().unregisterReceiver(receiver);
        }
        return got[0];
    }

    /** Calls the engine with a handler as the screens do; fails unless its result message is what. */
    private static void expect(int what, Consumer<Handler> call) {
        final Message[] result = new Message[1];
        call.accept(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = Message.obtain(msg);
            }
        });
        runUntil(() -> result[0] != null);
        if (result[0].what != what) {
            throw new AssertionError("engine answered " + result[0].what + " (" + result[0].arg1 + ")");
        }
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
        long end = now() + 60000;
        while (true) {
            boolean worked = step();
            if (done.getAsBoolean()) {
                return;
            }
            if (now() > end) {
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
        // the device's clock moves on as the real one does, so delayed messages and alarms come due
        long now = now();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - sLastStep)));
        sLastStep = now;
        boolean worked = false;
        // the system hands a started service on a moment after the call, not within it: the
        // caller's thread goes on first, as on a device
        if (shadowOf(app).peekNextStartedService() == null) {
            sStartsSeen = 0;
        } else if (sStartsSeen == 0) {
            sStartsSeen = now();
        }
        Intent intent;
        while (sStartsSeen != 0 && now() - sStartsSeen >= START_LATENCY
                && (intent = shadowOf(app).getNextStartedService()) != null) {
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

    /** Whether a thread other than this one runs the app's code. */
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

    /** The real time, which moves on whatever Robolectric's clock does. */
    private static long now() {
        return Instant.now().toEpochMilli();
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
