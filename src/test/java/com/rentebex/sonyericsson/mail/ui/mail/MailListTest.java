/*
 * Tests the mail list, MainView, against a server that setUp prepares before any account exists,
 * so the first sync picks up an extra folder and a category on one inbox mail. Each test opens the
 * list through MailScreens and acts through menus, dialogs and folder pickers. It then syncs and
 * reads the server's store to see what arrived. last picks a folder's final stored item, and text
 * reads a child element's text from a kxml element tree for the flag and category checks.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.ui.calendar.EditEvent;
import com.rentebex.sonyericsson.mail.ui.tasks.TasksEditActivity;
import com.rentebex.sonyericsson.mail.ui.treeview.ChangeTabFolderActivity;
import com.rentebex.sonyericsson.mail.ui.treeview.MoveTabFolderActivity;

import easserver.EasServer;
import easserver.Store;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The mail list (MainView) from the launcher, against the stand-in server: its folders, sort,
 * filter and searches, and the changes made in it (read, delete, flag, category, move) as they
 * reach the server on the next sync.
 */
@RunWith(RobolectricTestRunner.class)
public class MailListTest {
    /**
     * Started in setUp for each test and stopped in tearDown.
     */
    private EasServer server;

    @Before
    public void setUp() throws Exception {
        // Started without an account, unlike the composer tests, so the store can be changed
        // first.
        server = TestAccounts.start();
        // a mail folder of the user's, and a category on one mail, as another client left them
        server.store.addFolder("0", "Projects", 12);
        // Builds Categories with one Category child holding Work, the same element shape that the
        // flag and category test reads back with text.
        Element categories = new Element().createElement("Email:", "Categories");
        Element category = categories.createElement("Email:", "Category");
        category.addChild(Node.TEXT, "Work");
        categories.addChild(Node.ELEMENT, category);
        MailScreens.serverMail(server, "Inbox", "Quarterly report").categories = categories;
        // The account is made last, so its first sync already sees the folder and the category.
        TestAccounts.createAccount(server);
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    @Test
    public void inboxAfterSyncThenAnotherFolder() {
        ActivityController<MainView> main = MailScreens.openMail();
        // The inbox order after the first sync; later tests pick rows by these positions.
        assertEquals(Arrays.asList("Weekly digest", "Planning meeting", "Quarterly report", "Welcome to the team"),
                MailScreens.subjects(main.get()));

        MailScreens.menu(main.get(), R.string.menu_change_folder);
        TabActivity picker = Robolectric.buildActivity(ChangeTabFolderActivity.class,
                TestAccounts.nextActivity()).setup().get();
        Activity tree = MailScreens.tab(picker, MoveTabFolderActivity.FOLDER_TAB_TAG_TREE);
        MailScreens.tapFolder(tree, "Sent Items");
        // Tapping a folder ends the picker; deliver then hands its result to the list.
        assertTrue(tree.isFinishing());
        MailScreens.deliver(main, TestAccounts.nextActivity());
        // After the sync the list shows the one mail in Sent Items, and the title names that
        // folder.
        MailScreens.menu(main.get(), R.string.menu_sync_messages_ics);
        assertEquals(Arrays.asList("Re: Welcome to the team"), MailScreens.subjects(main.get()));
        assertTrue(main.get().getTitle().toString().startsWith("Sent Items"));
    }

    @Test
    public void sortFilterAndSearches() {
        ActivityController<MainView> main = MailScreens.openMail();
        MainView view = main.get();
        // sort by subject
        MailScreens.menu(view, R.string.mail_sort);
        // Position 2 in the sort dialog is the subject sort, as the ascending subjects asserted
        // below show.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
        MailScreens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("Planning meeting", "Quarterly report", "Weekly digest", "Welcome to the team"),
                MailScreens.subjects(view));

        // unread only, after reading one
        MailScreens.tapMail(view, "Welcome to the team");
        // Opening a mail marks it read, which the unread filter then relies on.
        MailScreens.back(view);
        MailScreens.menu(view, R.string.filter);
        Dialog filter = ShadowDialog.getLatestDialog();
        ((Spinner) filter.findViewById(R.id.category_spinner)).setSelection(1);
        TestAccounts.run();
        filter.findViewById(R.id.select).performClick();
        TestAccounts.run();
        // The mail just read is gone; the other three keep the subject order.
        assertEquals(Arrays.asList("Planning meeting", "Quarterly report", "Weekly digest"), MailScreens.subjects(view));

        // the server's search reaches mail older than the synced days
        MailScreens.serverMail(server, "Inbox", System.currentTimeMillis() - 10 * 86400000L,
                "From: Casey Rivera <casey@example.test>\nTo: alex@example.test\nSubject: Last year's figures\n"
                + "Content-Type: text/plain\n\nThe old figures.\n");
        MailScreens.menu(view, R.string.menu_search);
        MailScreens.tapDialogItem(view.getString(R.string.online_search));
        ((TextView) view.findViewById(R.id.search_keyword_view)).setText("figures");
        view.findViewById(R.id.search_button).performClick();
        TestAccounts.run();
        // The online search's result replaces the list and shows only the older mail.
        assertEquals(Arrays.asList("Last year's figures"), MailScreens.subjects(view));
    }

    @Test
    public void editModeMarksReadAndDeletesOnTheServer() {
        ActivityController<MainView> main = MailScreens.openMail();
        MainView view = main.get();
        ListView list = MailScreens.list(view);
        MailScreens.menu(view, R.string.menu_edit);
        MailScreens.tapDialogItem(view.getString(R.string.menu_mark_read));
        // Rows 0 and 2 in the inbox order are the weekly digest and the quarterly report.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        list.performItemClick(null, 2, list.getItemIdAtPosition(2));
        view.findViewById(R.id.read_mark).performClick();
        TestAccounts.run();

        MailScreens.menu(view, R.string.menu_edit);
        MailScreens.tapDialogItem(view.getString(R.string.menu_delete));
        // Row 1 is the planning meeting.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        view.findViewById(R.id.delete).performClick();
        TestAccounts.run();
        // Delete first asks for confirmation, and the positive button accepts it.
        assertEquals(view.getString(R.string.message_will_be_deleted), MailScreens.dialogMessage());
        MailScreens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        MailScreens.menu(view, R.string.menu_sync_messages_ics);

        assertTrue(MailScreens.serverMail(server, "Inbox", "Weekly digest").read);
        assertTrue(MailScreens.serverMail(server, "Inbox", "Quarterly report").read);
        // Row 3 was never ticked, so that mail stays unread on the server.
        assertEquals(false, MailScreens.serverMail(server, "Inbox", "Welcome to the team").read);
        assertNull(MailScreens.serverMail(server, "Inbox", "Planning meeting"));
        // A deleted mail is moved to Deleted Items, not removed from the server.
        assertNotNull(MailScreens.serverMail(server, "Deleted Items", "Planning meeting"));
    }

    @Test
    public void flagCategoryAndMoveReachTheServer() {
        ActivityController<MainView> main = MailScreens.openMail();
        MainView view = main.get();
        MailScreens.tapMail(view, "Welcome to the team");
        MailScreens.menu(view, R.string.flag_dialog_title);
        MailScreens.tapDialogItem(view.getString(R.string.flag_set));
        MailScreens.menu(view, R.string.menu_categorize);
        Dialog categories = ShadowDialog.getLatestDialog();
        ((ListView) categories.findViewById(R.id.category_list)).performItemClick(null, 0, 0);
        categories.findViewById(R.id.select).performClick();
        MailScreens.back(view);
        MailScreens.menu(view, R.string.menu_sync_messages_ics);
        Store.Item welcome = MailScreens.serverMail(server, "Inbox", "Welcome to the team");
        // The set flag reaches the server as Status 2, and the category as a Category element
        // holding Work.
        assertEquals("2", text(welcome.flag, "Status"));
        assertEquals("Work", text(welcome.categories, "Category"));

        MailScreens.tapMail(view, "Welcome to the team");
        MailScreens.menu(view, R.string.menu_move);
        // forResult runs the move picker and returns its result to the list, which sends the mail
        // to Projects.
        MailScreens.forResult(main, (MoveTabFolderActivity picker) -> {
            Activity tree = MailScreens.tab(picker, MoveTabFolderActivity.FOLDER_TAB_TAG_TREE);
            MailScreens.tapFolder(tree, "Projects");
            return tree;
        });
        MailScreens.menu(view, R.string.menu_sync_messages_ics);
        // After the sync the moved mail is gone from the inbox list.
        assertEquals(Arrays.asList("Weekly digest", "Planning meeting", "Quarterly report"), MailScreens.subjects(view));
        assertNotNull(MailScreens.serverMail(server, "Projects", "Welcome to the team"));
    }

    @Test
    public void taskAndEventMadeFromAMail() {
        // Everything is synced before the mail is opened, and again after the task and event are
        // saved, so the server holds both.
        TestAccounts.syncAll();
        ActivityController<MainView> main = MailScreens.openMail();
        MailScreens.tapMail(main.get(), "Quarterly report");
        MailScreens.menu(main.get(), R.string.menu_make_task);
        TasksEditActivity task = Robolectric.buildActivity(TasksEditActivity.class, TestAccounts.nextActivity())
                .setup().get();
        assertEquals("Quarterly report", ((TextView) task.findViewById(R.id.subject)).getText().toString());
        // The task form starts with the mail's subject and is saved unchanged.
        task.findViewById(R.id.save).performClick();
        MailScreens.menu(main.get(), R.string.menu_make_event);
        EditEvent event = Robolectric.buildActivity(EditEvent.class, TestAccounts.nextActivity()).setup().get();
        event.findViewById(R.id.save).performClick();
        TestAccounts.syncAll();

        // The last item in store folders 7 and 8 is checked, since that is where the newly synced
        // task and event are expected.
        assertTrue(TestAccounts.field(last(server.store.folder(7)), "Subject").equals("Quarterly report"));
        assertEquals("Quarterly report", TestAccounts.field(last(server.store.folder(8)), "Subject"));
    }

    /**
     * Walks every item and keeps the last one, so the result follows the map's iteration order; an
     * empty folder gives null.
     */
    private static Store.Item last(Store.Folder folder) {
        Store.Item last = null;
        for (Store.Item item : folder.items.values()) {
            last = item;
        }
        return last;
    }

    /** The text of the first child element with the name. */
    private static String text(Element parent, String name) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getType(i) == Node.ELEMENT && parent.getElement(i).getName().equals(name)) {
                // The first child is cast to String and taken as the element's text; null is
                // returned when no child has the name.
                return (String) parent.getElement(i).getChild(0);
            }
        }
        return null;
    }
}
