/*
 * Drives the contacts screens end to end under Robolectric against an EasServer that setUp starts
 * with an account for each test and tearDown stops. Each step acts on one screen and then builds
 * the next screen from the intent TestAccounts.nextActivity hands back, so the steps only work in
 * the order written. Results are checked in three places: the list adapter's row count, the local
 * eas_contacts rows read through TestAccounts or the content resolver, and the server's store
 * items. The picture helper reads one contact's photo blob so the photo test can compare before
 * and after.
 */
package com.rentebex.sonyericsson.mail.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.ui.LauncherActivity;
import com.rentebex.sonyericsson.mail.ui.SyncActivity;

import easserver.EasServer;
import easserver.Store;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsListActivityTest {

    /**
     * Set anew by setUp for every test; tests read its store to see what a sync delivered.
     */
    private EasServer server;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.startWithAccount();
    }

    @After
    public void tearDown() {
        // Runs after every test, even one whose assertion failed, so each server started in setUp
        // is stopped.
        TestAccounts.stop(server);
    }

    /**
     * From the launcher: the server's contact is listed after a sync, a contact made here reaches
     * the server, and a search finds it and opens it.
     */
    @Test
    public void contactsSyncBothWaysAndSearch() {
        // The contacts checkbox is ticked before TestAccounts.run, so that run takes contacts into
        // the sync; the list below is then expected to hold the server's single contact.
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        ((CheckBox) sync.findViewById(R.id.contact_chk)).setChecked(true);
        TestAccounts.run();
        // The click starts the contacts list; nextActivity on the next line picks up that intent
        // instead of one built by hand.
        Robolectric.buildActivity(LauncherActivity.class).setup().get()
                .findViewById(R.id.contacts).performClick();
        ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class,
                TestAccounts.nextActivity()).setup().get();
        shadowOf(list).clickMenuItem(ContactsListActivity.MENU_SYNC);
        // runUntil keeps checking the condition, so the list may fill after the sync has finished;
        // a count of 1 is the server's one contact.
        TestAccounts.runUntil(() -> list.getListAdapter().getCount() == 1);

        shadowOf(list).clickMenuItem(ContactsListActivity.MENU_NEW_CONTACT);
        ContactsSimpleEditActivity edit = Robolectric.buildActivity(
                ContactsSimpleEditActivity.class, TestAccounts.nextActivity()).setup().get();
        TestAccounts.type(edit, R.id.first_name, "Robin");
        TestAccounts.type(edit, R.id.last_name, "Park");
        TestAccounts.type(edit, R.id.email_address, "robin.park@example.test");
        shadowOf(edit).clickMenuItem(Menu.FIRST);
        // Clicking the editor's Menu.FIRST item should end the editor; waiting for isFinishing
        // makes sure the new row exists before the next sync is asked for.
        TestAccounts.runUntil(edit::isFinishing);
        shadowOf(list).clickMenuItem(ContactsListActivity.MENU_SYNC);
        // the row is in step with the server once nothing of it is left to send
        String where = "first_name='Robin' AND sync_dirty=0";
        // The query sits inside the lambda so it runs again on each check, until the new row is
        // both present and no longer marked to send.
        TestAccounts.runUntil(
                () -> !TestAccounts.strings("eas_contacts/eas_contacts", where, "item_id").isEmpty());

        // The local row's item_id is the key of the server's copy, so the server item is looked up
        // with it.
        Store.Item item = server.store.item(
                TestAccounts.strings("eas_contacts/eas_contacts", where, "item_id").get(0));
        assertEquals("Park", TestAccounts.field(item, "LastName"));
        // A containment check, so extra text the server keeps around the address still passes.
        assertTrue(TestAccounts.field(item, "Email1Address").contains("robin.park@example.test"));

        // The query is lowercase while the stored first name is capitalised, so this also checks
        // that the search ignores case.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "robin");
        ContactsListActivity found = Robolectric.buildActivity(ContactsListActivity.class, search)
                .setup().get();
        // Two contacts exist now; a single row means only the one whose name matches is listed.
        assertEquals(1, found.getListAdapter().getCount());
        shadowOf(found.getListView()).performItemClick(0);
        ContactsViewActivity view = Robolectric.buildActivity(ContactsViewActivity.class,
                TestAccounts.nextActivity()).setup().get();
        // The viewer shows the name as last name, a comma, then first name.
        assertEquals("Park, Robin", ((TextView) view.findViewById(R.id.name)).getText().toString());
    }

    /**
     * The listed contacts exported as a vCard come back through the import as a new contact, and
     * a picture shared to the contacts becomes the photo of the contact picked for it.
     */
    @Test
    public void vCardExportImportAndPhoto() {
        Application app = RuntimeEnvironment.getApplication();
        // Built from the list action with no sync, so the only contacts are the ones this test
        // makes.
        ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class,
                new Intent("com.android.contacts.action.LIST_DEFAULT")).setup().get();
        shadowOf(list).clickMenuItem(ContactsListActivity.MENU_NEW_CONTACT);
        ContactsSimpleEditActivity edit = Robolectric.buildActivity(
                ContactsSimpleEditActivity.class, TestAccounts.nextActivity()).setup().get();
        TestAccounts.type(edit, R.id.first_name, "Robin");
        TestAccounts.type(edit, R.id.last_name, "Park");
        shadowOf(edit).clickMenuItem(Menu.FIRST);
        TestAccounts.runUntil(edit::isFinishing);

        // Export writes contacts.vcf in external storage; file only names that path so the import
        // can be handed it.
        shadowOf(list).clickMenuItem(ContactsListActivity.MENU_EXPORT);
        File file = new File(Environment.getExternalStorageDirectory(), "contacts.vcf");
        shadowOf(list).clickMenuItem(ContactsListActivity.MENU_IMPORT);
        Intent pick = TestAccounts.nextActivity();
        // MENU_IMPORT asks for a file through another activity; returning RESULT_OK with the
        // vCard's file URI acts as the user picking that file.
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        VCardViewActivity card = Robolectric.buildActivity(VCardViewActivity.class,
                TestAccounts.nextActivity()).setup().get();
        // The card viewer's Menu.FIRST item adds the card's contact as a new row.
        shadowOf(card).clickMenuItem(Menu.FIRST);
        Cursor c = app.getContentResolver().query(EasContacts.Contacts.CONTENT_URI,
                new String[] { "_id" }, "first_name='Robin' AND last_name='Park'", null, "_id");
        // Two rows: the one typed in and the imported copy. With the rows ordered by _id,
        // moveToLast takes the higher id, which belongs to the imported contact.
        assertEquals(2, c.getCount());
        c.moveToLast();
        long imported = c.getLong(0);
        c.close();

        // No photo yet, so the later non-null blob can only come from the attach flow.
        assertNull(picture(app, imported));
        Intent attach = new Intent(Intent.ACTION_ATTACH_DATA)
                .setDataAndType(Uri.fromFile(new File("robin.jpg")), "image/*");
        // The intent is pointed at whichever activity the package registers for an attached image;
        // the next line builds ContactsAttachImage from that same intent.
        attach.setClassName(app, app.getPackageManager().resolveActivity(attach, 0)
                .activityInfo.name);
        ContactsAttachImage attachImage = Robolectric.buildActivity(ContactsAttachImage.class,
                attach).setup().get();
        ArrayList<String> picked = new ArrayList<String>();
        picked.add(String.valueOf(imported));
        // Two results are fed in order: first the chosen contact's id as a string list under the
        // email_addr key, then a 96 by 96 bitmap under data that becomes the photo.
        shadowOf(attachImage).receiveResult(TestAccounts.nextActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("email_addr", picked));
        shadowOf(attachImage).receiveResult(TestAccounts.nextActivity(), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)));
        assertNotNull(picture(app, imported));
    }

    /** An export from a search writes only the contacts that the search lists. */
    @Test
    public void exportFromASearchWritesOnlyTheFoundContacts() throws Exception {
        ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class,
                new Intent("com.android.contacts.action.LIST_DEFAULT")).setup().get();
        // Each contact gets its own editor, and the loop waits for that editor to finish before
        // starting the next one.
        for (String first : new String[] { "Robin", "Alex" }) {
            shadowOf(list).clickMenuItem(ContactsListActivity.MENU_NEW_CONTACT);
            ContactsSimpleEditActivity edit = Robolectric.buildActivity(
                    ContactsSimpleEditActivity.class, TestAccounts.nextActivity()).setup().get();
            TestAccounts.type(edit, R.id.first_name, first);
            shadowOf(edit).clickMenuItem(Menu.FIRST);
            TestAccounts.runUntil(edit::isFinishing);
        }
        // Only the first of the two names matches this query, so the search lists one of the two
        // contacts.
        Intent search = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "robin");
        ContactsListActivity found = Robolectric.buildActivity(ContactsListActivity.class, search)
                .setup().get();
        shadowOf(found).clickMenuItem(ContactsListActivity.MENU_EXPORT);
        // The whole exported file is read back as text for the checks below.
        String vcf = new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "contacts.vcf").toPath()));
        assertTrue(vcf.contains("Robin"));
        assertFalse(vcf.contains("Alex"));
    }

    /**
     * Queries the single-contact URI built from the id for the picture column and returns its
     * blob; the photo test expects null there before a photo is attached.
     */
    private static byte[] picture(Application app, long id) {
        Cursor c = app.getContentResolver().query(
                ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI, id),
                new String[] { "picture" }, null, null, null);
        c.moveToFirst();
        byte[] picture = c.getBlob(0);
        c.close();
        return picture;
    }
}
