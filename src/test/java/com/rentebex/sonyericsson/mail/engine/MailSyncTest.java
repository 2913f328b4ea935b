/*
 * Runs email sync rounds against an in-process EasServer after changing its store, then reads the
 * device's email provider to see what arrived. setUp starts the server, creates the account and
 * runs a full first sync, so every test begins with the seeded inbox already on the device, and
 * tearDown stops the server. Items captured from the inbox before any change serve as handles to
 * messages the device already holds.
 */
package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasEmail;

import easserver.EasServer;
import easserver.Store;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** New, read and deleted mail on the server reach the device. */
@RunWith(RobolectricTestRunner.class)
public class MailSyncTest {

    private EasServer server;
    private Store.Folder inbox;
    private List<Store.Item> seeded;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.start();
        TestAccounts.createAccountByEngine(server);
        TestAccounts.syncAll();
        inbox = server.store.folder(2);
        // The ArrayList copies the item references at setup, so later removals from the store
        // don't shift what indexes 0 and 1 point to.
        seeded = new ArrayList<>(inbox.items.values());
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    @Test
    public void serverChangesReachTheDevice() {
        // An add, a read-flag change and a delete are all made before a single sync, so one round
        // must carry all three.
        server.store.addItem(inbox, mail());
        seeded.get(0).read = true;
        server.store.touch(seeded.get(0));
        server.store.removeItem(seeded.get(1).serverId);
        TestAccounts.sync(2);

        // The expected body keeps the CRLF ending of mail()'s text part, so the stored body must
        // keep the line ending as sent.
        assertEquals(List.of("At ten?\r\n"), TestAccounts.strings("email/messages", "subject='Coffee?'", "body"));
        assertEquals(List.of("1"), TestAccounts.strings("email/messages", "item_id='" + seeded.get(0).serverId + "'", "read"));
        // An empty list means no row is left for the deleted item's server id.
        assertEquals(List.of(), TestAccounts.strings("email/messages", "item_id='" + seeded.get(1).serverId + "'", "read"));
    }

    @Test
    public void newMailNotificationOpensTheFolderOfTheLatestMail() {
        Context context = RuntimeEnvironment.getApplication();
        // Sent Items synced too, as the sync-folders screen sets it
        ContentValues synced = new ContentValues();
        synced.put("auto_sync", 1);
        // Every folder row of type 5 is set to auto sync before mail lands in server folder 5, so
        // the second round picks that mail up.
        context.getContentResolver().update(EasEmail.Folders.CONTENT_URI, synced, "folder_type=5", null);
        server.store.addItem(inbox, mail());
        // The inbox mail is synced first and the other folder's mail second, so the latest new
        // mail is the one outside the inbox, and the notification must point there rather than at
        // the inbox.
        TestAccounts.sync(2);
        server.store.addItem(server.store.folder(5), mail());
        TestAccounts.sync(2);

        // Notification id 1 is read back and its pending intent unwrapped to the Intent it would
        // start; a missing FolderRowId reads as -1 and fails the comparison with the folder's _id.
        Intent open = shadowOf(shadowOf(context.getSystemService(NotificationManager.class)).getNotification(1).contentIntent)
                .getSavedIntent();
        assertEquals(TestAccounts.strings("email/folders", "folder_type=5", "_id"),
                List.of(String.valueOf(open.getLongExtra("FolderRowId", -1))));
    }

    @Test
    public void messageOfAFolderWithoutRowIsStored() throws Exception {
        ContentValues message = new ContentValues();
        message.put("folder_id", "no-such-folder");
        message.put("subject", "Orphan");
        // The row goes straight into the mailbox database, skipping sync, with a folder_id that no
        // folder row has; insertOrThrow would throw if the insert were rejected.
        Account.getDefault(RuntimeEnvironment.getApplication()).getMailbox().getDb().insertOrThrow("messages", null, message);

        assertEquals(List.of("-1"), TestAccounts.strings("email/messages", "subject='Orphan'", "folder_rowid"));
    }

    @Test
    public void moveToAFolderThatIsGoneIsIgnored() {
        // Any synced message will do, so the first _id returned with no selection is used.
        long id = Long.parseLong(TestAccounts.strings("email/messages", null, "_id").get(0));
        // 9999 is a folder row id with nothing behind it.
        SyncControllerService.requestMoveItems(RuntimeEnvironment.getApplication(), new long[] { id }, 9999);

        // No command row with command 402 may be queued for the move.
        assertEquals(List.of(), TestAccounts.strings("email/commands", "command=402", "_id"));
    }

    private static Store.Item mail() {
        // Each call builds a new plain-text Item whose subject and body the tests search for, so
        // the two adds in the notification test are separate items.
        Store.Item coffee = new Store.Item();
        coffee.mime = ("From: Kim Park <kim@example.test>\r\nTo: alex@example.test\r\nSubject: Coffee?\r\n"
                + "Date: Tue, 4 Mar 2025 11:30:00 +0000\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n"
                + "At ten?\r\n").getBytes(StandardCharsets.UTF_8);
        return coffee;
    }
}
