package com.rentebex.sonyericsson.mail.ui.notes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.dashboard.RentebexDashBoard;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.ui.PimItems;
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
        server.stop();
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
        NotesListActivity list = Robolectric.buildActivity(NotesListActivity.class,
                TestAccounts.nextActivity()).setup().get();
        shadowOf(list).clickMenuItem(NotesListActivity.MENU_SYNC);
        TestAccounts.runUntil(() -> list.getListAdapter().getCount() == 1);

        shadowOf(list).clickMenuItem(NotesListActivity.MENU_NEW_NOTE);
        NotesEditActivity edit = Robolectric.buildActivity(NotesEditActivity.class,
                TestAccounts.nextActivity()).setup().get();
        TestAccounts.type(edit, R.id.description, "Parking\nLevel 3, bay 12");
        edit.findViewById(R.id.save).performClick();
        TestAccounts.run();
        assertEquals(2, list.getListAdapter().getCount());
        shadowOf(list).clickMenuItem(NotesListActivity.MENU_SYNC);
        String where = "subject='Parking'";
        TestAccounts.runUntil(
                () -> PimItems.syncedItemId(EasNotes.Notes.CONTENT_URI, where) != null);

        Store.Item item = server.store.item(
                PimItems.syncedItemId(EasNotes.Notes.CONTENT_URI, where));
        assertEquals("Parking", PimItems.field(item, "Subject"));
    }
}
