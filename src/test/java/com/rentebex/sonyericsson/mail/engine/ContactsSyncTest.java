/*
 * Robolectric tests of two-way contact sync against a fake ActiveSync server. setUp creates the
 * account through the engine, syncs every folder, and keeps folder 9 together with its first item,
 * Jordan. Server changes are made on the store and pulled into eas_contacts with sync(3). Device
 * changes go through the content resolver and are pushed with the same sync(3), then checked on
 * the store's items.
 */
package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;

import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasContacts;

import easserver.EasServer;
import easserver.Store;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Contacts both ways: the server's adds, changes and deletes reach eas_contacts, and the device's reach the server. */
@RunWith(RobolectricTestRunner.class)
public class ContactsSyncTest {

    private EasServer server;
    private Store.Folder folder;
    private Store.Item jordan;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.start();
        TestAccounts.createAccountByEngine(server);
        TestAccounts.syncAll();
        folder = server.store.folder(9);
        jordan = folder.items.values().iterator().next();
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    @Test
    public void serverChangesReachTheDevice() {
        // A changed field and a new contact are both made before a single sync pulls them.
        TestAccounts.setField(server, jordan, "Contacts:", "JobTitle", "Sales Director");
        server.store.addItem(folder, TestAccounts.newItem("Contacts:", "FirstName", "Kim", "LastName", "Park",
                "Email1Address", "kim@example.test"));
        TestAccounts.sync(3);

        assertEquals(List.of("Sales Director"), TestAccounts.strings("eas_contacts/eas_contacts", "first_name='Jordan'", "job_title"));
        assertEquals(List.of("kim@example.test"), TestAccounts.strings("eas_contacts/eas_contacts", "first_name='Kim'", "email1"));

        // Once Jordan is removed on the server and synced, only Kim's row is left.
        server.store.removeItem(jordan.serverId);
        TestAccounts.sync(3);

        assertEquals(List.of("Kim"), TestAccounts.strings("eas_contacts/eas_contacts", null, "first_name"));
    }

    @Test
    public void deviceChangesReachTheServer() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues robin = new ContentValues();
        robin.put("first_name", "Robin");
        robin.put("last_name", "Diaz");
        robin.put("email1", "robin@example.test");
        // Robin is written through EasContacts with folder argument 1. Row 1 is then updated, and
        // the JobTitle assertion relies on row 1 being Jordan.
        EasContacts.Contacts.addToFolder(cr, robin, 1);
        ContentValues title = new ContentValues();
        title.put("job_title", "Buyer");
        cr.update(ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI, 1), title, null, null);
        TestAccounts.sync(3);

        assertEquals("Buyer", TestAccounts.field(jordan, "JobTitle"));
        // The Robin row's item_id is the server id from the sync, and it is used to fetch the new
        // item from the store.
        Store.Item added = server.store.item(TestAccounts.strings("eas_contacts/eas_contacts", "first_name='Robin'", "item_id").get(0));
        assertEquals("Diaz", TestAccounts.field(added, "LastName"));
        assertEquals("robin@example.test", TestAccounts.field(added, "Email1Address"));

        // Deleting row 1 must remove Jordan on the server, leaving Robin as the folder's one item.
        cr.delete(ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI, 1), null, null);
        TestAccounts.sync(3);

        assertNull(server.store.item(jordan.serverId));
        assertEquals(1, folder.items.size());
    }
}
