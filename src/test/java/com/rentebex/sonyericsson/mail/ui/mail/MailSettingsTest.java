/*
 * Drives the mail settings screen against an EAS server and checks where each setting lands. Each
 * test starts the server, adds a Projects folder and creates the account, then opens the mail list
 * and picks Settings from its menu, so every test begins on the settings tab host. Tabs are
 * started by tag through MailScreens.tab, and each screen a tap opens is built from
 * TestAccounts.nextActivity() after that tap. Results are read back from the account's sync
 * settings and folder rows, from a new composer, and from the server's store (out-of-office
 * element, directory, Sent Items). TestAccounts.run is called before any tap's effect is asserted.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.smime.SMimeSettings;
import com.rentebex.sonyericsson.mail.smime.installer.CertInstaller;
import com.rentebex.sonyericsson.mail.ui.filepicker.FPFileListAdapter;
import com.rentebex.sonyericsson.mail.ui.filepicker.FilePicker;
import com.rentebex.sonyericsson.mail.ui.treeview.ChangeTabFolderActivity;
import com.rentebex.sonyericsson.mail.ui.treeview.FolderListView;
import com.rentebex.sonyericsson.mail.ui.treeview.MoveTabFolderActivity;

import easserver.EasServer;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The mail settings (SettingsActivity) from the mail list: its receiving, sending and other tabs,
 * the signature, the folders to sync (favourites then, picked in "change folder"), out of office,
 * and a certificate picked from a file that signs the mail sent.
 */
@RunWith(RobolectricTestRunner.class)
public class MailSettingsTest {
    /**
     * Started afresh for each test and stopped in tearDown; tests also read and edit its store
     * directly to check what the app sent or to prepare the directory.
     */
    private EasServer server;
    private ActivityController<MainView> main;
    /**
     * The settings tab host built in setUp; MailScreens.tab starts one of its tabs by its tag
     * ("receive", "send", "misc").
     */
    private TabActivity settings;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.start();
        // The folder is added before the account is created, so it already exists on the server
        // when the account is set up; the receiving test later marks it for sync.
        server.store.addFolder("0", "Projects", 12);
        TestAccounts.createAccount(server);
        main = MailScreens.openMail();
        MailScreens.menu(main.get(), R.string.menu_settings);
        // Picking Settings only records the start of the screen, so the tab host is built from the
        // intent TestAccounts.nextActivity() returns after that pick.
        settings = Robolectric.buildActivity(SettingsActivity.class, TestAccounts.nextActivity()).setup().get();
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    @Test
    public void receivingAndSendingSettingsKept() {
        PreferenceActivity receiving = (PreferenceActivity) MailScreens.tab(settings, "receive");
        ListPreference days = (ListPreference) receiving.findPreference("date_limitation");
        assertEquals(receiving.getString(R.string.title_date_limitation_preference), days.getTitle());
        // The change listener may refuse the value, as on a real tap; the preference keeps "3"
        // only when it returns true.
        if (days.getOnPreferenceChangeListener().onPreferenceChange(days, "3")) {
            days.setValue("3");
        }
        // Reads the filter column back from the account's stored sync settings, so the assertion
        // covers what the listener wrote and not only the preference's own value.
        ContentValues sync = EasSettings.SyncSettings.fetchInfo(receiving.getContentResolver(), new String[] {"filter"}, 2);
        assertEquals(Integer.valueOf(3), sync.getAsInteger("filter"));

        MailScreens.tapPreference(receiving, "sync_folders");
        // The tree started by tapping sync_folders is built up to resumed from the intent that tap
        // queued.
        Activity folders = MailScreens.start(TestAccounts.nextActivity());
        FolderListView tree = (FolderListView) folders.findViewById(android.R.id.list);
        // Only the Projects row is touched: its check widget is clicked on a view newly built by
        // the adapter rather than on a child of the list.
        for (int i = 0; i < tree.getCount(); i++) {
            if ("Projects".equals(tree.getItem(i).name)) {
                // a folder synced is a favourite too
                tree.getAdapter().getView(i, null, tree).findViewById(R.id.widget1).performClick();
            }
        }
        // After run, the Projects folder row must have auto_sync and star_mark both set to 1.
        TestAccounts.run();
        try (Cursor c = TestAccounts.query("email/folders", "display_name='Projects'", "auto_sync", "star_mark")) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
            assertEquals(1, c.getInt(1));
        }
        // The change-folder tab host's favourites tab lists Projects because of the star_mark set
        // above; tapping it there starts an intent back to the mail list.
        MailScreens.menu(main.get(), R.string.menu_change_folder);
        TabActivity picker = Robolectric.buildActivity(ChangeTabFolderActivity.class,
                TestAccounts.nextActivity()).setup().get();
        MailScreens.tapFolder(MailScreens.tab(picker, MoveTabFolderActivity.FOLDER_TAB_TAG_FAVORITE), "Projects");
        // The running mail list gets that intent by pause, new intent and resume, and its title
        // then starts with the folder name.
        MailScreens.deliver(main, TestAccounts.nextActivity());
        assertTrue(main.get().getTitle().toString().startsWith("Projects"));

        PreferenceActivity sending = (PreferenceActivity) MailScreens.tab(settings, "send");
        MailScreens.tapPreference(sending, "signature");
        Signature signature = Robolectric.buildActivity(Signature.class, TestAccounts.nextActivity()).setup().get();
        // A new signature screen first shows the default signature string from resources.
        assertEquals(signature.getString(R.string.account_settings_signature),
                ((TextView) signature.findViewById(R.id.signature)).getText().toString());
        ((TextView) signature.findViewById(R.id.signature)).setText("Alex, Sales");
        signature.findViewById(R.id.save).performClick();
        // Save finishes the screen; a composer opened next puts the saved text in its body after
        // two line breaks.
        assertTrue(signature.isFinishing());

        MailScreens.menu(main.get(), R.string.menu_new_message);
        Composer composer = Robolectric.buildActivity(Composer.class, TestAccounts.nextActivity()).setup().get();
        assertEquals("\n\nAlex, Sales", ((TextView) composer.findViewById(R.id.composer_body)).getText().toString());
    }

    @Test
    public void outOfOfficeSetOnTheServer() {
        PreferenceActivity sending = (PreferenceActivity) MailScreens.tab(settings, "send");
        MailScreens.tapPreference(sending, "out_of_office");
        OutOfOfficeActivity oof = Robolectric.buildActivity(OutOfOfficeActivity.class, TestAccounts.nextActivity())
                .setup().get();
        // The checkbox is read only after run; out of office starts off.
        TestAccounts.run();
        CheckBox use = (CheckBox) oof.findViewById(R.id.use_oof);
        assertEquals(false, use.isChecked());
        use.setChecked(true);
        ((TextView) oof.findViewById(R.id.internal_message)).setText("Away until Monday.");
        // Save must finish the screen and store on the server an OofState of "1" and the internal
        // message as ReplyMessage, both found at any depth of the store's out-of-office element.
        oof.findViewById(R.id.save).performClick();
        TestAccounts.run();

        assertTrue(oof.isFinishing());
        assertEquals("1", text(server.store.oof, "OofState"));
        assertEquals("Away until Monday.", text(server.store.oof, "ReplyMessage"));
    }

    @Test
    public void certificateFromAFileSignsTheMailSentAndTheDirectorysEncryptIt() throws Exception {
        File folder = Environment.getExternalStorageDirectory(); // where the picker starts
        folder.mkdirs();
        // The picker starts in the external storage directory; the returned certificate is kept so
        // it can be put in the directory later.
        X509Certificate alex = MailScreens.writePkcs12(new File(folder, "alex.p12"), "secret");

        PreferenceActivity misc = (PreferenceActivity) MailScreens.tab(settings, "misc");
        MailScreens.tapPreference(misc, "smime_settings");
        ActivityController<SMimeSettings> smime = Robolectric.buildActivity(SMimeSettings.class,
                TestAccounts.nextActivity()).setup();
        // The add_certificate click is passed to onPreferenceTreeClick, which starts the file
        // picker for a result.
        smime.get().onPreferenceTreeClick(smime.get().getPreferenceScreen(), smime.get().findPreference("add_certificate"));
        // forResult takes the request the S/MIME screen started, runs the picker, and hands the
        // picker's result back; the new file must be the list's last row.
        MailScreens.forResult(smime, (FilePicker picker) -> {
            ListView files = (ListView) picker.findViewById(R.id.LVSearch);
            int last = files.getCount() - 1; // by name, after the app's own folder
            assertEquals("alex.p12", ((FPFileListAdapter) files.getAdapter()).getSelectFile(last).getName());
            files.performItemClick(null, last, 0);
            return picker;
        });
        // The next request is the certificate installer: its password dialog gets the file's
        // password, and OK sets the result handed back to the S/MIME screen.
        MailScreens.forResult(smime, (CertInstaller installer) -> {
            AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
            ((TextView) password.findViewById(R.id.credential_password)).setText("secret");
            password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            return installer;
        });
        // The box is checked and the click then handed to the screen, as a tap would deliver it.
        CheckBoxPreference sign = (CheckBoxPreference) smime.get().findPreference("sign_mail");
        sign.setChecked(true);
        smime.get().onPreferenceTreeClick(smime.get().getPreferenceScreen(), sign);

        MailScreens.menu(main.get(), R.string.menu_new_message);
        Composer composer = Robolectric.buildActivity(Composer.class, TestAccounts.nextActivity()).setup().get();
        // With signing on, a new composer opens with its sign box already checked.
        assertTrue(((CheckBox) composer.findViewById(R.id.sign_btn)).isChecked());
        ((TextView) composer.findViewById(R.id.composer_to)).setText("casey@example.test");
        ((TextView) composer.findViewById(R.id.composer_subject)).setText("Signed");
        composer.findViewById(R.id.composer_send_btn).performClick();
        TestAccounts.run();
        // Takes the second message of Sent Items in the store's order; the encrypted send below
        // then reads the third.
        String sent = MailScreens.serverMails(server, "Sent Items").get(1);
        assertTrue(sent, sent.contains("Content-Type: multipart/signed; protocol=\"application/pkcs7-signature\""));

        // the directory holds the sender's and the recipient's certificates: the mail goes encrypted to both
        X509Certificate casey = MailScreens.writePkcs12(new File(folder, "casey.p12"), "other");
        // Each directory entry is a map of fields; only the two entries whose Alias matches get a
        // Certificate field holding the Base64 of the DER encoding, the rest are left as they are.
        for (Map<String, String> person : server.store.directory) {
            X509Certificate certificate = person.get("Alias").equals("alex") ? alex : person.get("Alias").equals("casey") ? casey : null;
            if (certificate != null) {
                person.put("Certificate", Base64.getEncoder().encodeToString(certificate.getEncoded()));
            }
        }
        MailScreens.menu(main.get(), R.string.menu_new_message);
        composer = Robolectric.buildActivity(Composer.class, TestAccounts.nextActivity()).setup().get();
        ((CheckBox) composer.findViewById(R.id.encrypt_btn)).setChecked(true);
        ((TextView) composer.findViewById(R.id.composer_to)).setText("casey@example.test");
        ((TextView) composer.findViewById(R.id.composer_subject)).setText("Encrypted");
        composer.findViewById(R.id.composer_send_btn).performClick();
        TestAccounts.run();
        sent = MailScreens.serverMails(server, "Sent Items").get(2);
        // Either MIME type used for encrypted S/MIME mail passes.
        assertTrue(sent, sent.contains("application/pkcs7-mime") || sent.contains("application/x-pkcs7-mime"));
    }

    /** The text of the first element with the name, at any depth. */
    private static String text(Element parent, String name) {
        // Depth-first over element children only, skipping text nodes: a matching element gives
        // its text, otherwise the search goes into it, the first non-null hit wins, and null means
        // no such element anywhere.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getType(i) == Node.ELEMENT) {
                Element e = parent.getElement(i);
                // The first child is cast to String, so a matching element must begin with a text
                // node.
                String found = e.getName().equals(name) ? (String) e.getChild(0) : text(e, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
