package com.rentebex.sonyericsson.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.CheckBox;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.ui.calendar.LaunchActivity;
import com.rentebex.sonyericsson.mail.ui.contacts.ContactsListActivity;
import com.rentebex.sonyericsson.mail.ui.mail.MainView;
import com.rentebex.sonyericsson.mail.ui.tasks.TasksListActivity;

import easserver.EasServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private EasServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void stopServer() {
        TestAccounts.stop(server);
    }

    @Test
    public void launcherOpensWelcomeAndThenItsFiveScreens() throws Exception {
        server = TestAccounts.start();
        assertTrue(Robolectric.buildActivity(LauncherActivity.class).create().get().isFinishing());
        assertEquals(Welcome.class.getName(), TestAccounts.nextActivity().getComponent().getClassName());

        TestAccounts.createAccount(server);
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        int[] buttons = {R.id.mail, R.id.contacts, R.id.calendar, R.id.tasks, R.id.sync};
        Class<?>[] screens = {MainView.class, ContactsListActivity.class, LaunchActivity.class,
                TasksListActivity.class, SyncActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            Robolectric.buildActivity(screens[i].asSubclass(android.app.Activity.class), next).setup();
        }
    }

    @Test
    public void detailFormCreatesTheAccountWithTheServersFolders() throws Exception {
        server = TestAccounts.start();
        TestAccounts.createAccount(server);

        android.accounts.Account[] accounts = AccountManager.get(context).getAccountsByType("com.rentebex.sonyericsson.mail");
        assertEquals(1, accounts.length);
        assertEquals(TestAccounts.ADDRESS, accounts[0].name);
        List<String> folders = new ArrayList<String>();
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
        assertEquals(context.getString(R.string.alert_check_password), message());

        TestAccounts.type(welcome, R.id.address_edittext, "alex@");
        TestAccounts.type(welcome, R.id.password_edittext, "wrong");
        welcome.findViewById(R.id.next).performClick();
        assertEquals(context.getString(R.string.alert_check_email_addr), message());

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
    public void devicePasswordDemandedByThePolicyIsSetBeforeTheAccountIsMade() throws Exception {
        server = TestAccounts.start("DevicePasswordEnabled = 1", "MinDevicePasswordLength = 6");
        Welcome welcome = openAccountForm();
        TestAccounts.type(welcome, R.id.address_edittext, TestAccounts.ADDRESS);
        TestAccounts.type(welcome, R.id.userID_editview, TestAccounts.USER);
        TestAccounts.type(welcome, R.id.password_edittext, TestAccounts.PASSWORD);
        welcome.findViewById(R.id.manual).performClick();
        TestAccounts.type(welcome, R.id.detail_server_edittext, server.host());
        ((CheckBox) welcome.findViewById(R.id.use_ssl)).setChecked(false);
        welcome.findViewById(R.id.next).performClick();
        TestAccounts.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, TestAccounts.nextActivity().getAction());
        assertFalse(Account.exists(context));
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        assertEquals(6, dpm.getPasswordMinimumLength(null));

        // the user sets a password on the system's screen and tries again
        shadowOf(dpm).setActivePasswordSufficient(true);
        welcome.findViewById(R.id.next).performClick();
        TestAccounts.runUntil(welcome::isFinishing);
        assertTrue(Account.exists(context));
    }

    private Welcome openAccountForm() {
        Robolectric.buildActivity(LauncherActivity.class).create();
        Welcome welcome = Robolectric.buildActivity(Welcome.class, TestAccounts.nextActivity()).setup().get();
        TestAccounts.acceptDeviceAdmin();
        TestAccounts.run();
        welcome.findViewById(R.id.NextButton).performClick();
        return welcome;
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
