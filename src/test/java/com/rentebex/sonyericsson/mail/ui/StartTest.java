/*
 * Covers first start and account creation against a local EAS server, step by step as a user takes
 * them. Without an account the launcher finishes and starts the welcome screen; with one, its five
 * buttons open the mail, contacts, calendar, tasks and sync screens. Other tests fill the welcome
 * form and check its error messages and the device password that the server's policy demands. They
 * also cover the warning and acceptance of an untrusted server certificate, and a handshake
 * refused by the app's socket factory. The last test picks a client certificate from storage,
 * installs it and presents it to the server. openAccountForm and message are shared steps, and the
 * server each test starts is stopped after it.
 */
package com.rentebex.sonyericsson.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.DialogInterface;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.protocol.client.TrustManagerFactory;
import com.rentebex.sonyericsson.mail.engine.protocol.client.TrustedSocketFactory;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.ui.calendar.LaunchActivity;
import com.rentebex.sonyericsson.mail.ui.contacts.ContactsListActivity;
import com.rentebex.sonyericsson.mail.ui.filepicker.FilePicker;
import com.rentebex.sonyericsson.mail.ui.mail.MainView;
import com.rentebex.sonyericsson.mail.ui.tasks.TasksListActivity;

import easserver.EasServer;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Set by each test that starts a server and stopped after the test.
     */
    private EasServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        TestAccounts.stop(server);
    }

    @Test
    public void launcherOpensWelcomeAndThenItsFiveScreens() throws Exception {
        server = TestAccounts.start();
        // With no account yet, the launcher finishes at once and its next started activity is the
        // welcome screen.
        assertTrue(Robolectric.buildActivity(LauncherActivity.class).create().get().isFinishing());
        assertEquals(Welcome.class.getName(), TestAccounts.nextActivity().getComponent().getClassName());

        TestAccounts.createAccount(server);
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // buttons and screens are parallel arrays: the button at index i must start the screen at
        // the same index.
        int[] buttons = {R.id.mail, R.id.contacts, R.id.calendar, R.id.tasks, R.id.sync};
        Class<?>[] screens = {MainView.class, ContactsListActivity.class, LaunchActivity.class,
                TasksListActivity.class, SyncActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            // Building each started screen with its intent checks that it opens without throwing.
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), next).setup();
        }
    }

    @Test
    public void detailFormCreatesTheAccountWithTheServersFolders() throws Exception {
        server = TestAccounts.start();
        TestAccounts.createAccount(server);

        // Exactly one system account of the app's type must exist, named with the address the form
        // was filled with.
        android.accounts.Account[] accounts = AccountManager.get(context).getAccountsByType("com.rentebex.sonyericsson.mail");
        assertEquals(1, accounts.length);
        assertEquals(TestAccounts.ADDRESS, accounts[0].name);
        List<String> folders = new ArrayList<String>();
        // Collects display names from the email, contacts, calendar, tasks and notes folder tables
        // into one list, so each server folder can be looked up whatever its kind.
        for (Uri uri : new Uri[] {EasEmail.Folders.CONTENT_URI, EasContacts.Folders.CONTENT_URI,
                EasCalendar.Folders.CONTENT_URI, EasTasks.Folders.CONTENT_URI, EasNotes.Folders.CONTENT_URI}) {
            Cursor c = context.getContentResolver().query(uri, new String[] {"display_name"}, null, null, null);
            while (c.moveToNext()) {
                folders.add(c.getString(0));
            }
            c.close();
        }
        for (easserver.Store.Folder folder : server.store.folders.values()) {
            // the app keeps no journal
            assertTrue(folder.name, folder.type == 11 || folders.contains(folder.name));
        }
    }

    @Test
    public void wrongEntriesEndInTheirMessages() throws Exception {
        server = TestAccounts.start();
        Welcome welcome = openAccountForm();

        TestAccounts.type(welcome, R.id.address_edittext, TestAccounts.ADDRESS);
        TestAccounts.type(welcome, R.id.userID_editview, TestAccounts.USER);
        welcome.findViewById(R.id.next).performClick();
        // Next with an address and a user but no password stops at the password alert.
        assertEquals(context.getString(R.string.alert_check_password), message());

        // An address cut off after the at sign is refused with the address alert; the password
        // typed here stays in its field for the next step.
        TestAccounts.type(welcome, R.id.address_edittext, "alex@");
        TestAccounts.type(welcome, R.id.password_edittext, "wrong");
        welcome.findViewById(R.id.next).performClick();
        assertEquals(context.getString(R.string.alert_check_email_addr), message());

        // With the address fixed but the password still "wrong", the manual settings without SSL
        // reach the server, which refuses the login. The message comes later, so work runs until
        // it shows, and afterwards no account may exist.
        TestAccounts.type(welcome, R.id.address_edittext, TestAccounts.ADDRESS);
        welcome.findViewById(R.id.manual).performClick();
        TestAccounts.type(welcome, R.id.detail_server_edittext, server.host());
        ((CheckBox) welcome.findViewById(R.id.use_ssl)).setChecked(false);
        welcome.findViewById(R.id.next).performClick();
        String refused = context.getString(R.string.error_authorization_refused);
        TestAccounts.runUntil(() -> refused.equals(message()));
        assertFalse(Account.exists(context));
    }

    @Test
    public void typingBeforeTheDotOfAShortenedServerAddressKeepsTheText() throws Exception {
        server = TestAccounts.start();
        Welcome welcome = openAccountForm();
        TestAccounts.type(welcome, R.id.address_edittext, TestAccounts.ADDRESS);
        TestAccounts.type(welcome, R.id.userID_editview, TestAccounts.USER);
        TestAccounts.type(welcome, R.id.password_edittext, TestAccounts.PASSWORD);
        welcome.findViewById(R.id.manual).performClick();
        EditText host = welcome.findViewById(R.id.detail_server_edittext);
        // Worked example: "mail.example.test" cut at index 7 leaves "mail.ex". With the cursor at
        // 2, inserting "x" gives "ma" + "x" + "il.ex", so the field must read "maxil.ex", neither
        // completed again nor missing text.
        host.setText("mail.example.test");
        // the user cuts the completed domain back to "mail.ex", then types before the dot
        host.getText().delete(7, host.length());
        host.setSelection(2);
        host.getText().insert(2, "x");
        assertEquals("maxil.ex", host.getText().toString());
    }

    @Test
    public void devicePasswordDemandedByThePolicyIsSetBeforeTheAccountIsMade() throws Exception {
        // The server is started with policy settings that require a device password of at least 6
        // characters. Next must therefore set that minimum on the device policy manager and send
        // the user to the system's new password screen before any account exists.
        server = TestAccounts.start("DevicePasswordEnabled = 1", "MinDevicePasswordLength = 6");
        Welcome welcome = openAccountForm();
        TestAccounts.fillForm(welcome, server, false);
        welcome.findViewById(R.id.next).performClick();
        // The password screen's start is looked for on the application, polling until one appears.
        TestAccounts.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, TestAccounts.nextActivity().getAction());
        assertFalse(Account.exists(context));
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        assertEquals(6, dpm.getPasswordMinimumLength(null));

        // the user sets a password on the system's screen and tries again
        shadowOf(dpm).setActivePasswordSufficient(true);
        // With the device password reported sufficient, the same Next completes and the welcome
        // screen finishes with the account in place.
        welcome.findViewById(R.id.next).performClick();
        TestAccounts.runUntil(welcome::isFinishing);
        assertTrue(Account.exists(context));
    }

    @Test
    public void untrustedCertificateIsShownAndAcceptedOnRequest() throws Exception {
        TestAccounts.device();
        // This server presents a self-signed certificate, so the first Next must raise the
        // security warning dialog before any account is made.
        server = EasServer.startSsl();
        Welcome welcome = openAccountForm();
        TestAccounts.fillForm(welcome, server, true);
        welcome.findViewById(R.id.next).performClick();
        String warning = context.getString(R.string.security_warning);
        TestAccounts.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && warning.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertFalse(Account.exists(context));

        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog certificate = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("127.0.0.1", ((TextView) certificate.findViewById(R.id.to_name)).getText().toString());
        assertEquals("EAS stand-in", ((TextView) certificate.findViewById(R.id.by_organization)).getText().toString());
        // Once the certificate is accepted, the positive button of the dialog then shown continues
        // the setup until the welcome screen finishes; the saved account has use_ssl set to 1.
        certificate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestAccounts.runUntil(welcome::isFinishing);
        assertEquals("1", EasSettings.Accounts.fetchInfo(context.getContentResolver(), new String[] {"use_ssl"}).getAsString("use_ssl"));
    }

    @Test
    public void untrustedCertificateIsRefusedWhenNotAskedForTheSecureCheck() throws Exception {
        server = EasServer.startSsl();
        // The trust manager is initialized before the factory is built. With both flags false, the
        // factory wraps a plain socket to the server, and its handshake must throw
        // SSLHandshakeException. A successful handshake fails the test, and the socket is closed
        // either way.
        TrustManagerFactory.initialize(context);
        SSLSocket socket = (SSLSocket) new TrustedSocketFactory(context, "127.0.0.1", false, false)
                .createSocket(new Socket("127.0.0.1", server.port()), "127.0.0.1", server.port(), true);
        try {
            socket.startHandshake();
            fail("self-signed certificate accepted");
        } catch (SSLHandshakeException expected) {
        } finally {
            socket.close();
        }
    }

    @Test
    public void clientCertificatePickedOnTheCardIsInstalledAndSent() throws Exception {
        TestAccounts.device();
        server = EasServer.startSsl();
        // Copies the client.pfx test resource to external storage, where the file picker's result
        // will point.
        File pfx = new File(Environment.getExternalStorageDirectory(), "alex.pfx");
        Files.copy(getClass().getResourceAsStream("/client.pfx"), pfx.toPath());
        Welcome welcome = openAccountForm();
        TestAccounts.fillForm(welcome, server, true);
        ((CheckBox) welcome.findViewById(R.id.use_client_certificate)).setChecked(true);

        // The certificate button opens a settings dialog that comes up after the button's work, so
        // work runs until the latest dialog's title matches.
        welcome.findViewById(R.id.client_certificate).performClick();
        String setting = context.getString(R.string.popup_certificate_setting);
        TestAccounts.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && setting.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        AlertDialog certificate = ShadowAlertDialog.getLatestAlertDialog();
        certificate.findViewById(R.id.search_button).performClick();
        // Search starts the file picker for a result, asking for the .pfx type. The result handed
        // back carries the copied file's Uri, and the dialog must then show its path.
        ShadowActivity.IntentForResult pick = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(FilePicker.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(".pfx", pick.intent.getType());
        // the user picks the file, which the picker hands back
        shadowOf(welcome).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pfx)));
        assertEquals(pfx.getPath(), ((TextView) certificate.findViewById(R.id.cert_file)).getText().toString());
        ((TextView) certificate.findViewById(R.id.cert_password)).setText("client-cert");
        // Installing with the password set above is confirmed by the success toast, which is
        // awaited because it comes later.
        certificate.findViewById(R.id.cert_install).performClick();
        String installed = context.getString(R.string.success_cert);
        TestAccounts.runUntil(() -> installed.equals(ShadowToast.getTextOfLatestToast()));

        // The server certificate is still self-signed, so Next raises the security warning again.
        // Accepting it lets the setup finish, and the server must have received the installed
        // certificate, whose subject is checked.
        welcome.findViewById(R.id.next).performClick();
        String warning = context.getString(R.string.security_warning);
        TestAccounts.runUntil(() -> warning.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestAccounts.runUntil(welcome::isFinishing);
        assertEquals("CN=alex,O=Example Test", server.store.clientCertificate);
    }

    /**
     * Without an account the launcher starts the welcome screen, which is built from that intent.
     * Its queued work runs, then NextButton moves it on to the account form the tests fill.
     */
    private Welcome openAccountForm() {
        Robolectric.buildActivity(LauncherActivity.class).create();
        Welcome welcome = Robolectric.buildActivity(Welcome.class, TestAccounts.nextActivity()).setup().get();
        TestAccounts.run();
        welcome.findViewById(R.id.NextButton).performClick();
        return welcome;
    }

    /**
     * Text of the latest alert dialog's message, used to read the form's error alerts.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
