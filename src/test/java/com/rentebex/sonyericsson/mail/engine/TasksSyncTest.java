/*
 * Checks task sync in both directions, the same way as for notes. Changes made to the server store
 * must show in eas_tasks/tasks after TestAccounts.sync(5), and inserts, updates and deletes made
 * through the tasks provider must reach the server. setUp runs the first full sync and keeps the
 * first item of server folder 7 as the task under test.
 */
package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;

import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasTasks;

import easserver.EasServer;
import easserver.Store;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Tasks both ways: the server's adds, changes and deletes reach eas_tasks, and the device's reach the server. */
@RunWith(RobolectricTestRunner.class)
public class TasksSyncTest {

    private EasServer server;
    private Store.Folder folder;
    private Store.Item expenses;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.start();
        TestAccounts.createAccountByEngine(server);
        TestAccounts.syncAll();
        folder = server.store.folder(7);
        expenses = folder.items.values().iterator().next();
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    @Test
    public void serverChangesReachTheDevice() {
        TestAccounts.setField(server, expenses, "Tasks:", "Importance", "2");
        server.store.addItem(folder, TestAccounts.newItem("Tasks:", "Subject", "Book flights", "Importance", "1",
                "Complete", "0"));
        // The importance change on the existing task and the new task are both carried by this one
        // sync.
        TestAccounts.sync(5);

        // The existing task is found by its subject, so that subject must still be the one seeded
        // on the server.
        assertEquals(List.of("2"), TestAccounts.strings("eas_tasks/tasks", "subject='Submit expense report'", "importance"));
        assertEquals(List.of("1"), TestAccounts.strings("eas_tasks/tasks", "subject='Book flights'", "importance"));

        server.store.removeItem(expenses.serverId);
        TestAccounts.sync(5);

        // Only Book flights is left once the deletion of the seeded task is synced.
        assertEquals(List.of("Book flights"), TestAccounts.strings("eas_tasks/tasks", null, "subject"));
    }

    @Test
    public void deviceChangesReachTheServer() {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues milk = new ContentValues();
        milk.put("subject", "Buy milk");
        milk.put("importance", 2);
        milk.put("complete", 0);
        EasTasks.Tasks.addToFolder(cr, milk, 1);
        ContentValues done = new ContentValues();
        done.put("complete", 1);
        // The new task is inserted before row 1 is updated, and both go up in the same sync; row
        // _id 1 is the seeded task, so complete must arrive as 1 on expenses.
        cr.update(ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_URI, 1), done, null, null);
        TestAccounts.sync(5);

        assertEquals("1", TestAccounts.field(expenses, "Complete"));
        // The server item for the new task is found through the item_id the device stored, and its
        // importance must still be the 2 given at insert.
        Store.Item added = server.store.item(TestAccounts.strings("eas_tasks/tasks", "subject='Buy milk'", "item_id").get(0));
        assertEquals("2", TestAccounts.field(added, "Importance"));

        cr.delete(ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_URI, 1), null, null);
        TestAccounts.sync(5);

        assertNull(server.store.item(expenses.serverId));
        // One item is left in the folder: the uploaded task, with the seeded one gone.
        assertEquals(1, folder.items.size());
    }
}
