package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.content.Intent;
import android.database.Cursor;

import com.rentebex.sonyericsson.mail.TestAccounts;

import easserver.EasServer;
import easserver.Store;

import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Account verify and creation (OPTIONS, Provision, Settings, FolderSync) and the later folder syncs. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private EasServer server;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.start();
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    @Test
    public void createdAccountIsProvisionedAndHoldsTheServersFolders() {
        TestAccounts.createAccountByEngine(server);

        Store.Device device = server.store.device(TestAccounts.DEVICE_ID);
        assertNotNull(server.store.policyKey(TestAccounts.DEVICE_ID));
        assertEquals(TestAccounts.IMEI, device.information.get("IMEI"));
        try (Cursor c = TestAccounts.query("email/accounts", null, "email_address", "host", "protocol_version", "policy_key")) {
            assertTrue(c.moveToFirst());
            assertEquals(TestAccounts.ADDRESS, c.getString(0));
            assertEquals(server.host(), c.getString(1));
            assertEquals("14.1", c.getString(2));
            assertEquals(server.store.policyKey(TestAccounts.DEVICE_ID), c.getString(3));
        }
        android.accounts.Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType("com.rentebex.sonyericsson.mail");
        assertEquals(TestAccounts.ADDRESS, accounts[0].name);
        assertEquals(List.of("Deleted Items", "Drafts", "Inbox", "Outbox", "Sent Items"), folders("email"));
        assertEquals(List.of("Contacts"), folders("eas_contacts"));
        assertEquals(List.of("Calendar"), folders("eas_calendars"));
        assertEquals(List.of("Tasks"), folders("eas_tasks"));
        assertEquals(List.of("Notes"), folders("eas_notes"));
    }

    @Test
    public void verifyRefusesAWrongPassword() {
        Properties info = new Properties();
        info.setProperty("email_address", TestAccounts.ADDRESS);
        info.setProperty("user_id", TestAccounts.USER);
        info.setProperty("password", "wrong");
        info.setProperty("host", server.host());
        Intent failed = TestAccounts.awaitBroadcast(() -> new Account.Manager(RuntimeEnvironment.getApplication()).verify(info, null),
                "com.rentebex.sonyericsson.mail.intent.action.VERIFY_ACCOUNT_DONE",
                "com.rentebex.sonyericsson.mail.intent.action.VERIFY_ACCOUNT_FAILED");

        assertEquals(401, failed.getIntExtra("StatusCode", 0));
    }

    @Test
    public void folderSyncTakesTheServersNewAndDeletedFolders() {
        TestAccounts.createAccountByEngine(server);
        Store store = server.store;
        store.addFolder(store.folder(2).id, "Projects", 12);
        store.addFolder("0", "Birthdays", 13);
        store.folders.remove(store.folder(4).id);

        TestAccounts.startService(new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS"));

        assertEquals(List.of("Drafts", "Inbox", "Outbox", "Projects", "Sent Items"), folders("email"));
        assertEquals(List.of("Birthdays", "Calendar"), folders("eas_calendars"));
    }

    private static List<String> folders(String provider) {
        return TestAccounts.strings(provider + "/folders", null, "display_name");
    }
}
