/*
 * Checks note sync in both directions against an in-process EasServer, with the rows of
 * eas_notes/notes as the device side. setUp runs a full first sync and keeps the server folder and
 * its first item, so that note is already on the device when each test begins. Server-side edits
 * go through the store and TestAccounts helpers, device-side edits through the ContentResolver,
 * and each side sees the other's changes only after TestAccounts.sync(6).
 */
package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;

import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasNotes;

import easserver.EasServer;
import easserver.Store;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Notes both ways: the server's adds, changes and deletes reach eas_notes, and the device's reach the server. */
@RunWith(RobolectricTestRunner.class)
public class NotesSyncTest {

    private EasServer server;
    private Store.Folder folder;
    private Store.Item ideas;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.start();
        TestAccounts.createAccountByEngine(server);
        TestAccounts.syncAll();
        folder = server.store.folder(10);
        // The first item the folder's map yields becomes the note under test; the device test
        // relies on it being row _id 1.
        ideas = folder.items.values().iterator().next();
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    @Test
    public void serverChangesReachTheDevice() throws Exception {
        // the note is dated as the server dates it, in the compact form
        SimpleDateFormat compact = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        compact.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The server's LastModifiedDate text is parsed as UTC into epoch milliseconds, which
        // last_modified_date must hold; for example 20250304T113000Z would have to be stored as
        // 1741087800000.
        assertEquals(List.of(String.valueOf(compact.parse(TestAccounts.field(ideas, "LastModifiedDate")).getTime())),
                TestAccounts.strings("eas_notes/notes", "item_id='" + ideas.serverId + "'", "last_modified_date"));

        // A rename and an add go up in one round, so the sync must apply both.
        TestAccounts.setField(server, ideas, "Notes:", "Subject", "Team ideas");
        server.store.addItem(folder, TestAccounts.newItem("Notes:", "Subject", "Door code", "MessageClass", "IPM.StickyNote"));
        TestAccounts.sync(6);

        assertEquals(List.of("Team ideas"), TestAccounts.strings("eas_notes/notes", "item_id='" + ideas.serverId + "'", "subject"));
        // A size of 1 also shows the added note was not stored twice.
        assertEquals(1, TestAccounts.strings("eas_notes/notes", "subject='Door code'", "subject").size());

        server.store.removeItem(ideas.serverId);
        TestAccounts.sync(6);

        // With no selection the whole table is read, so only the added note may remain after the
        // delete.
        assertEquals(List.of("Door code"), TestAccounts.strings("eas_notes/notes", null, "subject"));
    }

    @Test
    public void deviceChangesReachTheServer() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues list = new ContentValues();
        list.put("subject", "Shopping list");
        list.put("body", "eggs, bread");
        EasNotes.Notes.addToFolder(cr, list, 1);
        ContentValues subject = new ContentValues();
        subject.put("subject", "Old ideas");
        // Row _id 1 is the note synced at setup, so renaming it must change ideas on the server.
        cr.update(ContentUris.withAppendedId(EasNotes.Notes.CONTENT_URI, 1), subject, null, null);
        TestAccounts.sync(6);

        assertEquals("Old ideas", TestAccounts.field(ideas, "Subject"));
        // The item_id the device stored after the upload is the server id, so the store can look
        // up the new note with it.
        Store.Item added = server.store.item(TestAccounts.strings("eas_notes/notes", "subject='Shopping list'", "item_id").get(0));
        assertEquals("Shopping list", TestAccounts.field(added, "Subject"));

        cr.delete(ContentUris.withAppendedId(EasNotes.Notes.CONTENT_URI, 1), null, null);
        TestAccounts.sync(6);

        assertNull(server.store.item(ideas.serverId));
        // Ideas is gone and the uploaded Shopping list note is left, so the folder holds exactly
        // one item.
        assertEquals(1, folder.items.size());
    }
}
