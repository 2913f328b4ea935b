package com.rentebex.sonyericsson.mail.ui.notes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.widget.CheckBox;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.dashboard.RentebexDashBoard;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.ui.SyncActivity;

import easserver.EasServer;
import easserver.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        TestAccounts.run();
        assertEquals(1, list.getListAdapter().getCount());

        shadowOf(list).clickMenuItem(NotesListActivity.MENU_NEW_NOTE);
        NotesEditActivity edit = Robolectric.buildActivity(NotesEditActivity.class,
                TestAccounts.nextActivity()).setup().get();
        TestAccounts.type(edit, R.id.description, "Parking\nLevel 3, bay 12");
        edit.findViewById(R.id.save).performClick();
        TestAccounts.run();
        assertEquals(2, list.getListAdapter().getCount());
        shadowOf(list).clickMenuItem(NotesListActivity.MENU_SYNC);
        TestAccounts.run();

        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                EasNotes.Notes.CONTENT_URI, new String[] { "sync_dirty", "item_id" },
                "subject='Parking'", null, null);
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        Store.Item item = server.store.item(c.getString(1));
        c.close();
        assertEquals("Parking", field(item, "Subject"));
    }

    private static String field(Store.Item item, String name) {
        int i = item.data.indexOf(null, name, 0);
        return i < 0 ? null : item.data.getElement(i).getText(0);
    }
}
