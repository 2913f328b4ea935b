/*
 * Exercises tasks through the list, edit and view screens against a local EAS server. The first
 * test enables task sync, opens the list from the launcher and syncs one server task. It then adds
 * a task, tries to save an empty one, completes the new task on its view screen and syncs again.
 * Once the row is clean, it checks the server item and the counts on both sides. The second test
 * inserts a task straight into the provider, completes it on the view screen and changes another
 * column of the same row, then checks that pausing keeps complete at 1.
 */
package com.rentebex.sonyericsson.mail.ui.tasks;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.ui.LauncherActivity;
import com.rentebex.sonyericsson.mail.ui.SyncActivity;

import easserver.EasServer;
import easserver.Store;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TasksListActivityTest {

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
     * From the launcher: the server's task is listed after a sync, and a task made and completed
     * here reaches the server.
     */
    @Test
    public void tasksSyncBothWays() {
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        ((CheckBox) sync.findViewById(R.id.task_chk)).setChecked(true);
        TestAccounts.run();
        Robolectric.buildActivity(LauncherActivity.class).setup().get()
                .findViewById(R.id.tasks).performClick();
        // Built from the intent the launcher's tasks button started.
        TasksListActivity list = Robolectric.buildActivity(TasksListActivity.class,
                TestAccounts.nextActivity()).setup().get();
        shadowOf(list).clickMenuItem(TasksListActivity.MENU_SYNC);
        // Waits for the sync to list the single task held on the server.
        TestAccounts.runUntil(() -> list.getListAdapter().getCount() == 1);

        shadowOf(list).clickMenuItem(TasksListActivity.MENU_NEW_TASK);
        TasksEditActivity edit = Robolectric.buildActivity(TasksEditActivity.class,
                TestAccounts.nextActivity()).setup().get();
        TestAccounts.type(edit, R.id.subject, "Book the venue");
        edit.findViewById(R.id.save).performClick();
        // a new task left empty is refused
        shadowOf(list).clickMenuItem(TasksListActivity.MENU_NEW_TASK);
        // Saves with no subject typed; the counts at the end show that nothing was stored.
        Robolectric.buildActivity(TasksEditActivity.class, TestAccounts.nextActivity()).setup().get()
                .findViewById(R.id.save).performClick();
        TestAccounts.run();
        // sorted by subject, the new task comes first
        shadowOf(list.getListView()).performItemClick(0);
        // Built from the intent that clicking row 0 started, so the subject check confirms which
        // task was opened.
        ActivityController<TasksViewActivity> view = Robolectric.buildActivity(
                TasksViewActivity.class, TestAccounts.nextActivity()).setup();
        assertEquals("Book the venue",
                ((TextView) view.get().findViewById(R.id.subject)).getText().toString());
        // Completion is tapped and the screen is taken down through pause, stop and destroy before
        // the next sync starts.
        view.get().findViewById(R.id.complete_btn).performClick();
        view.pause().stop().destroy();
        shadowOf(list).clickMenuItem(TasksListActivity.MENU_SYNC);
        // the row is in step with the server once nothing of it is left to send
        String where = "subject='Book the venue' AND complete=1 AND sync_dirty=0";
        TestAccounts.runUntil(
                () -> !TestAccounts.strings("eas_tasks/tasks", where, "item_id").isEmpty());

        // The clean row's item_id is the key of the same task in the server's store.
        Store.Item item = server.store.item(
                TestAccounts.strings("eas_tasks/tasks", where, "item_id").get(0));
        assertEquals("Book the venue", TestAccounts.field(item, "Subject"));
        // Complete reaches the server as the text "1".
        assertEquals("1", TestAccounts.field(item, "Complete"));
        assertEquals(2, server.store.folder(7).items.size()); // the seed task and this one
        // Two local rows as well, since the empty task was refused rather than saved.
        assertEquals(2, TestAccounts.strings("eas_tasks/tasks", null, "_id").size());
    }

    /** A completion tapped on the task's screen survives the task row changing before leaving. */
    @Test
    public void completionKeptWhenTheTaskChangesMeanwhile() {
        // No server sync is involved here; the provider is written directly.
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put("subject", "Book the venue");
        values.put("complete", 0);
        // The new row starts with complete 0, and its id goes to the view screen as the ItemRowId
        // extra.
        long id = ContentUris.parseId(cr.insert(EasTasks.Tasks.CONTENT_URI, values));
        ActivityController<TasksViewActivity> view = Robolectric.buildActivity(TasksViewActivity.class,
                new Intent().putExtra("ItemRowId", id)).setup();
        TestAccounts.run();
        // Taps complete before the row is changed underneath the screen.
        view.get().findViewById(R.id.complete_btn).performClick();
        values.clear();
        // Changes only categories; complete must still read 1 after the pause below, so the tapped
        // completion has to outlast this change.
        values.put("categories", "Work\n");
        cr.update(ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_URI, id), values, null, null);
        TestAccounts.run();
        // Pausing is the step after which the row must hold complete 1.
        view.pause();
        assertEquals(Arrays.asList("1"), TestAccounts.strings("eas_tasks/tasks", "_id=" + id, "complete"));
    }
}
