package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.rentebex.sonyericsson.mail.TestAccounts;

import easserver.EasServer;
import easserver.Store;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The folder syncs after the account is made. */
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
