/*
 * Checks note sync in both directions against a local EAS server. Notes are switched on in the
 * sync settings, the list is reached from the dashboard button, and a manual sync must list the
 * server's single note. A note typed and saved here adds a second row locally. After a second
 * sync, the test waits for that row's sync_dirty flag to clear, then finds the server item by the
 * row's item_id and compares its Subject.
 */
package com.rentebex.sonyericsson.mail.ui.notes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.dashboard.RentebexDashBoard;
import com.rentebex.sonyericsson.mail.ui.SyncActivity;

import easserver.EasServer;
import easserver.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotesListActivityTest {

    private EasServer server;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.startWithAccount();
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    /**
     * From the dashboard: the server's note is listed after a sync, and a note written here
     * reaches the server.
     */
    @Test
    public void notesSyncBothWays() {
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        ((CheckBox) sync.findViewById(R.id.note_chk)).setChecked(true);
        TestAccounts.run();
        Robolectric.buildActivity(RentebexDashBoard.class).setup().get()
                .findViewById(R.id.btn_notes).performClick();
        // The list is built from the intent the dashboard button started, so it gets whatever that
        // button set.
        NotesListActivity list = Robolectric.buildActivity(NotesListActivity.class,
                TestAccounts.nextActivity()).setup().get();
        shadowOf(list).clickMenuItem(NotesListActivity.MENU_SYNC);
        // Waits rather than asserting at once, since the sync's rows arrive while queued work
        // runs.
        TestAccounts.runUntil(() -> list.getListAdapter().getCount() == 1);

        shadowOf(list).clickMenuItem(NotesListActivity.MENU_NEW_NOTE);
        NotesEditActivity edit = Robolectric.buildActivity(NotesEditActivity.class,
                TestAccounts.nextActivity()).setup().get();
        // The text has two lines, and the first, Parking, is the subject the later queries look
        // for.
        TestAccounts.type(edit, R.id.description, "Parking\nLevel 3, bay 12");
        edit.findViewById(R.id.save).performClick();
        TestAccounts.run();
        // The one note from the server plus the one just saved.
        assertEquals(2, list.getListAdapter().getCount());
        shadowOf(list).clickMenuItem(NotesListActivity.MENU_SYNC);
        // the row is in step with the server once nothing of it is left to send
        String where = "subject='Parking' AND sync_dirty=0";
        TestAccounts.runUntil(
                () -> !TestAccounts.strings("eas_notes/notes", where, "item_id").isEmpty());

        // The row's item_id is the key the server's store uses for the same note.
        Store.Item item = server.store.item(
                TestAccounts.strings("eas_notes/notes", where, "item_id").get(0));
        assertEquals("Parking", TestAccounts.field(item, "Subject"));
    }
}
