package com.rentebex.sonyericsson.mail.ui.mail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.ui.LauncherActivity;
import com.rentebex.sonyericsson.mail.ui.treeview.FolderListView;

import easserver.EasServer;
import easserver.Store;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Steps through the mail screens as a user does, for the mail tests: the launcher's mail button,
 * menu items, list rows, folders and dialog items by their texts, and the server's mail by subject.
 */
public final class MailScreens {

    private MailScreens() {
    }

    /** The mail list opened from the launcher, after a "sync now" from its menu. */
    static ActivityController<MainView> openMail() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.mail).performClick();
        ActivityController<MainView> main = Robolectric.buildActivity(MainView.class,
                TestAccounts.nextActivity()).setup().visible();
        menu(main.get(), R.string.menu_sync_messages_ics);
        return main;
    }

    /** Picks the options-menu item with the title, as the menu key and a tap do. */
    static void menu(Activity activity, int title) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        String text = activity.getString(title);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (text.contentEquals(item.getTitle())) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
                TestAccounts.run();
                return;
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /** Taps the preference with the key. */
    static void tapPreference(PreferenceActivity screen, String key) {
        Preference preference = screen.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        TestAccounts.run();
    }

    static void back(Activity activity) {
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        if (!activity.onKeyDown(KeyEvent.KEYCODE_BACK, down)) {
            activity.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent.changeAction(down, KeyEvent.ACTION_UP));
        }
        TestAccounts.run();
    }

    static ListView list(MainView main) {
        ViewSwitcher switcher = (ViewSwitcher) main.findViewById(R.id.switcher);
        return (ListView) ((ViewGroup) switcher.getChildAt(0)).getChildAt(0);
    }

    static MailDetailView detail(Activity activity) {
        return find(activity.getWindow().getDecorView(), MailDetailView.class);
    }

    /** The subjects the mail list shows, top down. */
    static List<String> subjects(MainView main) {
        ListView list = list(main);
        List<String> subjects = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            Cursor c = (Cursor) list.getItemAtPosition(i);
            subjects.add(c.getString(c.getColumnIndexOrThrow("subject")));
        }
        return subjects;
    }

    /** Taps the row of the mail list with the subject. */
    static void tapMail(MainView main, String subject) {
        ListView list = list(main);
        int position = subjects(main).indexOf(subject);
        if (position < 0) {
            throw new AssertionError("no mail " + subject + " in " + subjects(main));
        }
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        TestAccounts.run();
    }

    /** The page the reading pane's body shows. */
    static String body(MailDetailView detail) {
        return shadowOf(find(detail.mBodyView, WebView.class)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Starts the activity of a tab of the host, as the host does when the tab is picked
     * (Robolectric keeps the tabs' intents but starts none).
     */
    static Activity tab(TabActivity host, String tag) {
        Intent intent = shadowOf(shadowOf(host.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
        return start(intent);
    }

    /** Starts the activity an intent names, up to resumed. */
    static Activity start(Intent intent) {
        try {
            return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Starts the activity a screen started for a result, lets the user act in it, and hands the
     * result back to the screen. The action returns the activity that set the result (the tab, for
     * a tab host, as Robolectric runs no tab in its host).
     */
    static <T extends Activity> void forResult(ActivityController<? extends Activity> caller,
            ResultAction<T> action) {
        ShadowActivity.IntentForResult request = shadowOf(caller.get()).getNextStartedActivityForResult();
        @SuppressWarnings("unchecked")
        Activity answered = action.run((T) start(request.intent));
        caller.pause();
        shadowOf(caller.get()).receiveResult(request.intent, shadowOf(answered).getResultCode(),
                shadowOf(answered).getResultIntent());
        caller.resume();
        TestAccounts.run();
    }

    interface ResultAction<T extends Activity> {
        Activity run(T started);
    }

    /** Taps the folder with the name in a folder tree. */
    static void tapFolder(Activity tree, String name) {
        FolderListView folders = (FolderListView) tree.findViewById(android.R.id.list);
        for (int i = 0; i < folders.getCount(); i++) {
            if (name.equals(folders.getItem(i).name)) {
                folders.performItemClick(null, i, i);
                TestAccounts.run();
                return;
            }
        }
        throw new AssertionError("no folder " + name);
    }

    /** Hands an intent the app started for a running activity to it. */
    static void deliver(ActivityController<? extends Activity> running, Intent intent) {
        running.pause().newIntent(intent).resume();
        TestAccounts.run();
    }

    /** Taps the item with the text in the dialog on top. */
    static void tapDialogItem(String text) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        CharSequence[] items = dialog.getItems();
        for (int i = 0; i < items.length; i++) {
            if (text.contentEquals(items[i])) {
                dialog.clickOnItem(i);
                TestAccounts.run();
                return;
            }
        }
        throw new AssertionError("no item " + text + " in " + Arrays.toString(items));
    }

    /** Taps a button of the alert dialog on top, e.g. DialogInterface.BUTTON_POSITIVE. */
    static void tapDialogButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        TestAccounts.run();
    }

    /** The message of the alert dialog on top. */
    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return shadowOf(dialog).getMessage().toString();
    }

    /** A mail on the server, as its sender's client would have put it there. */
    static Store.Item serverMail(EasServer server, String folder, long received, String headersAndBody) {
        Store.Item item = new Store.Item();
        item.received = received;
        item.mime = headersAndBody.replaceAll("\r?\n", "\r\n").getBytes(StandardCharsets.UTF_8);
        for (Store.Folder f : server.store.folders.values()) {
            if (f.name.equals(folder)) {
                return server.store.addItem(f, item);
            }
        }
        throw new AssertionError("no folder " + folder);
    }

    /** The server's mails in the folder, as their whole messages. */
    static List<String> serverMails(EasServer server, String folder) {
        List<String> mails = new ArrayList<String>();
        for (Store.Folder f : server.store.folders.values()) {
            if (f.name.equals(folder)) {
                for (Store.Item item : f.items.values()) {
                    if (item.mime != null) {
                        mails.add(new String(item.mime, StandardCharsets.UTF_8));
                    }
                }
            }
        }
        return mails;
    }

    /** The server's mail with the subject in the folder, or null. */
    static Store.Item serverMail(EasServer server, String folder, String subject) {
        Pattern header = Pattern.compile("(?m)^Subject: " + Pattern.quote(subject) + "\r?$");
        for (Store.Folder f : server.store.folders.values()) {
            if (f.name.equals(folder)) {
                for (Store.Item item : f.items.values()) {
                    if (item.mime != null && header.matcher(new String(item.mime, StandardCharsets.UTF_8)).find()) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Writes a certificate of the user's with its key to a PKCS#12 file, as a certificate
     * authority hands it out; returns the certificate.
     */
    public static X509Certificate writePkcs12(File file, String password) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X500Name name = new X500Name("CN=Alex Morgan,E=" + TestAccounts.ADDRESS);
        long now = System.currentTimeMillis();
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
                BigInteger.ONE, new Date(now - 86400000L), new Date(now + 365 * 86400000L), name, keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("alex", keys.getPrivate(), password.toCharArray(), new X509Certificate[] {cert});
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, password.toCharArray());
        }
        return cert;
    }

    public static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
