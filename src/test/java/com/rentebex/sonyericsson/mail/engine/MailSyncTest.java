package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.ui.mail.FlagsHelper;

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

/** Mail both ways: new, read and deleted mail on the server reach the device; the device's read, flag, delete and move reach the server. */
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
        seeded = new ArrayList<>(inbox.items.values());
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    @Test
    public void serverChangesReachTheDevice() {
        server.store.addItem(inbox, mail());
        seeded.get(0).read = true;
        server.store.touch(seeded.get(0));
        server.store.removeItem(seeded.get(1).serverId);
        TestAccounts.sync(2);

        assertEquals(List.of("At ten?\r\n"), TestAccounts.strings("email/messages", "subject='Coffee?'", "body"));
        assertEquals(List.of("1"), TestAccounts.strings("email/messages", "item_id='" + seeded.get(0).serverId + "'", "read"));
        assertEquals(List.of(), TestAccounts.strings("email/messages", "item_id='" + seeded.get(1).serverId + "'", "read"));
    }

    @Test
    public void deviceChangesReachTheServer() {
        Context context = RuntimeEnvironment.getApplication();
        SyncControllerService.requestReadItems(context, new long[] {row(0)}, true);
        try (Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(EasEmail.Messages.CONTENT_URI, row(2)),
                new String[] {"_id", "subject"}, null, null, null)) {
            c.moveToFirst();
            FlagsHelper.flagSet(context, c);
        }
        context.getContentResolver().delete(ContentUris.withAppendedId(EasEmail.Messages.CONTENT_URI, row(3)), null, null);
        long sentItems = Long.parseLong(TestAccounts.strings("email/folders", "display_name='Sent Items'", "_id").get(0));
        SyncControllerService.requestMoveItems(context, new long[] {row(1)}, sentItems);
        TestAccounts.sync(2);

        assertTrue(seeded.get(0).read);
        assertNotNull(seeded.get(2).flag);
        assertEquals(List.of(seeded.get(0), seeded.get(2)), new ArrayList<>(inbox.items.values()));
        assertTrue(server.store.folder(4).items.containsValue(seeded.get(3)));
        assertTrue(server.store.folder(5).items.containsValue(seeded.get(1)));
    }

    @Test
    public void fullResyncBuildsTheMailboxAnew() {
        SyncControllerService.requestReadItemsDontSyncOnServer(RuntimeEnvironment.getApplication(), new long[] {row(0)}, true);
        server.store.addItem(inbox, mail());

        // as SyncActivity's resync asks
        Intent done = TestAccounts.awaitBroadcast(() -> RuntimeEnvironment.getApplication().startService(
                new Intent("com.rentebex.sonyericsson.mail.intent.action.FULL_RESYNC")),
                "com.rentebex.sonyericsson.mail.intent.action.RESYNC_DONE", "com.rentebex.sonyericsson.mail.intent.action.RESYNC_FAILED");
        TestAccounts.run();

        assertEquals("com.rentebex.sonyericsson.mail.intent.action.RESYNC_DONE", done.getAction());
        assertEquals(List.of("0", "0", "0", "0", "0"), TestAccounts.strings("email/messages", "folder_id='1'", "read"));
        assertEquals(List.of("At ten?\r\n"), TestAccounts.strings("email/messages", "subject='Coffee?'", "body"));
    }

    @Test
    public void estimateOfTheInboxIsAnswered() {
        server.store.addItem(inbox, mail());
        // nothing in the app calls SyncControllerService.getItemEstimate, so the job is run as it would
        assertEquals(1, new GetItemEstimateJob(RuntimeEnvironment.getApplication(), new String[] {inbox.id}).run());
    }

    private static Store.Item mail() {
        Store.Item coffee = new Store.Item();
        coffee.mime = ("From: Kim Park <kim@example.test>\r\nTo: alex@example.test\r\nSubject: Coffee?\r\n"
                + "Date: Tue, 4 Mar 2025 11:30:00 +0000\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n"
                + "At ten?\r\n").getBytes(StandardCharsets.UTF_8);
        return coffee;
    }

    /** The device's row of the i-th mail the server was seeded with. */
    private long row(int i) {
        return Long.parseLong(TestAccounts.strings("email/messages", "item_id='" + seeded.get(i).serverId + "'", "_id").get(0));
    }
}
