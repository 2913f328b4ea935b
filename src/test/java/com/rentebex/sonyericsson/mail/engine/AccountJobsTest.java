/*
 * Robolectric tests of account-level engine work against a fake ActiveSync server. They cover a
 * folder sync that picks up the server's added and removed folders, account setup that follows a
 * redirect to a second server, and the upgrade of an old engine database. Each test gets a fresh
 * server in setUp, which tearDown stops.
 */
package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.rentebex.sonyericsson.mail.TestAccounts;

import easserver.EasServer;
import easserver.Store;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // All three changes are made to the store before the sync, so a single SYNC_FOLDERS run
        // must see them together. The expected lists are sorted and no longer hold folder 4.
        store.addFolder(store.folder(2).id, "Projects", 12);
        store.addFolder("0", "Birthdays", 13);
        store.folders.remove(store.folder(4).id);

        TestAccounts.startService(new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS"));

        assertEquals(List.of("Drafts", "Inbox", "Outbox", "Projects", "Sent Items"), folders("email"));
        assertEquals(List.of("Birthdays", "Calendar"), folders("eas_calendars"));
    }

    @Test
    public void setupFollowsTheServersRedirectToAnotherServer() throws Exception {
        // The second server answers only with a redirect to the first server's address. It is
        // stopped in finally even if setup throws, and the account's stored host must then be the
        // first server's.
        EasServer old = EasServer.start();
        old.store.redirect = "http://" + server.host() + "/Microsoft-Server-ActiveSync";
        try {
            TestAccounts.createAccountByEngine(old);
        } finally {
            old.stop();
        }
        assertEquals(server.host(), Account.getDefault(RuntimeEnvironment.getApplication()).getString("host"));
    }

    @Test
    public void engineDatabaseOfVersion10IsUpgraded() {
        Context context = RuntimeEnvironment.getApplication();
        // The database is deleted first so no earlier file can hide the upgrade. A one-table file
        // marked version 10 then stands as the old database, and opening it through EngineDatabase
        // must bring it to version 30.
        context.deleteDatabase(EngineDatabase.DB_NAME);
        SQLiteDatabase old = context.openOrCreateDatabase(EngineDatabase.DB_NAME, 0, null);
        old.execSQL("CREATE TABLE accounts (_id INTEGER PRIMARY KEY, account_uuid TEXT)");
        old.setVersion(10);
        old.close();

        SQLiteDatabase db = new EngineDatabase(context).getWritableDatabase();
        assertEquals(30, db.getVersion());
        db.close();
    }

    /**
     * Returns display_name from every row of the given provider's folders table, since the
     * selection is null.
     */
    private static List<String> folders(String provider) {
        return TestAccounts.strings(provider + "/folders", null, "display_name");
    }
}
