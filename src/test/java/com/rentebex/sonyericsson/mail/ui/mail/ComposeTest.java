/*
 * Drives Composer under Robolectric from the mail list, with MailScreens opening screens and
 * returning results, and with a server that setUp starts with an account. Each screen is built
 * from the intent TestAccounts.nextActivity returns after the previous action, so every step
 * depends on the ones before it. Where a picker's result must come back, the composer is kept as
 * an ActivityController. Outcomes are read from the server's folders, mostly Sent Items, whose
 * index 0 holds a mail that was there before the test. showFolder switches the list's folder
 * through the tree picker, addPhoneContact writes a name and an email into the phone's contacts,
 * and type and text set and read text views.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.ui.ContactPicker;
import com.rentebex.sonyericsson.mail.ui.Gal;
import com.rentebex.sonyericsson.mail.ui.treeview.ChangeTabFolderActivity;
import com.rentebex.sonyericsson.mail.ui.treeview.MoveTabFolderActivity;

import easserver.EasServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Writing mail (Composer): new mail with recipients from the phone's contacts and the company
 * directory, replies and forwards through SmartReply and SmartForward, drafts, the refusals of a
 * mail without or with a wrong recipient, and mail from mailto and SEND intents, sent later from
 * the outbox when it was written offline.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeTest {
    /**
     * Started for each test in setUp and stopped in tearDown; its folders are where the sent mail
     * is checked.
     */
    private EasServer server;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.startWithAccount();
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    @Test
    public void newMailWithRecipientsFromContactsAndDirectory() {
        // Added before the composer opens, so the contact picker lists it; the picker below takes
        // its first row.
        addPhoneContact("Robin Park", "robin@example.test");
        ActivityController<MainView> main = MailScreens.openMail();
        MailScreens.menu(main.get(), R.string.menu_new_message);
        // setup() is kept as a controller because MailScreens.forResult needs it to hand the
        // pickers' results back to this composer.
        ActivityController<Composer> composer = Robolectric.buildActivity(Composer.class,
                TestAccounts.nextActivity()).setup();
        Composer view = composer.get();
        // The To field takes a name followed by an address in angle brackets, and the sent mail
        // keeps it in that form.
        type(view, R.id.composer_to, "Casey Rivera <casey@example.test>");

        view.findViewById(R.id.composer_add_cc).performClick();
        MailScreens.tapDialogItem(view.getString(R.string.all_contacts));
        MailScreens.forResult(composer, (ContactPicker picker) -> {
            ListView contacts = picker.getListView();
            // Clicking the first row with its view, position and id ticks that contact, and
            // menu_add then returns it for the Cc field.
            contacts.performItemClick(contacts.getAdapter().getView(0, null, contacts), 0, contacts.getItemIdAtPosition(0));
            MailScreens.menu(picker, R.string.menu_add);
            return picker;
        });
        view.findViewById(R.id.composer_add_bcc).performClick();
        MailScreens.tapDialogItem(view.getString(R.string.composer_selection_gal));
        MailScreens.forResult(composer, (Gal gal) -> {
            type(gal, R.id.galEditText, "dana");
            gal.findViewById(R.id.galImageButton).performClick();
            // The directory search for the typed name runs before the first result is taken; that
            // result fills Bcc.
            TestAccounts.run();
            ListView found = (ListView) gal.findViewById(R.id.galListView);
            found.performItemClick(null, 0, found.getItemIdAtPosition(0));
            return gal;
        });
        type(view, R.id.composer_subject, "Budget");
        type(view, R.id.composer_body, "Can we meet on Monday?");
        view.findViewById(R.id.composer_send_btn).performClick();
        TestAccounts.run();

        // Index 1 is the new mail; index 0 is the one Sent Items already held.
        String sent = MailScreens.serverMails(server, "Sent Items").get(1);
        // Each assertion passes the whole mail as its message, so a failure prints what was sent.
        assertTrue(sent, sent.contains("To: Casey Rivera <casey@example.test>"));
        assertTrue(sent, sent.contains("Cc: Robin Park <robin@example.test>"));
        assertTrue(sent, sent.contains("Bcc: Dana Okafor <dana@example.test>"));
        assertTrue(sent, sent.contains("Subject: Budget"));
    }

    @Test
    public void replyAndForwardThroughTheServer() {
        ActivityController<MainView> main = MailScreens.openMail();
        MailScreens.tapMail(main.get(), "Welcome to the team");
        MailScreens.menu(main.get(), R.string.menu_reply);
        Composer reply = Robolectric.buildActivity(Composer.class, TestAccounts.nextActivity()).setup().get();
        // The reply's To holds the original sender followed by a comma; trim drops the whitespace
        // around it.
        assertEquals("Blake Chen <blake@example.test>,", text(reply, R.id.composer_to).trim());
        assertEquals("Re: Welcome to the team", text(reply, R.id.composer_subject));
        type(reply, R.id.composer_body, "Friday works.");
        reply.findViewById(R.id.composer_send_btn).performClick();
        TestAccounts.run();

        MailScreens.back(main.get());
        MailScreens.tapMail(main.get(), "Quarterly report");
        MailScreens.menu(main.get(), R.string.menu_forward);
        Composer forward = Robolectric.buildActivity(Composer.class, TestAccounts.nextActivity()).setup().get();
        // The forward's subject gets the Fw prefix.
        assertEquals("Fw: Quarterly report", text(forward, R.id.composer_subject));
        type(forward, R.id.composer_to, "jordan@example.test");
        forward.findViewById(R.id.composer_send_btn).performClick();
        TestAccounts.run();

        // the server put the original in (SmartReply 1, SmartForward 3) and marked it answered
        assertEquals(1, MailScreens.serverMail(server, "Inbox", "Welcome to the team").lastVerb);
        assertEquals(3, MailScreens.serverMail(server, "Inbox", "Quarterly report").lastVerb);
        List<String> sent = MailScreens.serverMails(server, "Sent Items");
        // Index 1 is the reply and index 2 the forward, in the order they were sent.
        assertTrue(sent.get(1), sent.get(1).contains("Subject: Re: Welcome to the team"));
        // The forward carries the original's attachment, found here by its file name.
        assertTrue(sent.get(2), sent.get(2).contains("report.csv"));
    }

    @Test
    public void draftKeptAndWrongRecipientsRefused() {
        ActivityController<MainView> main = MailScreens.openMail();
        MailScreens.menu(main.get(), R.string.menu_new_message);
        ActivityController<Composer> composer = Robolectric.buildActivity(Composer.class,
                TestAccounts.nextActivity()).setup();
        Composer view = composer.get();
        type(view, R.id.composer_subject, "Plans");
        view.findViewById(R.id.composer_send_btn).performClick();
        // With no recipient, Send shows an alert instead of sending.
        assertEquals(view.getString(R.string.composer_no_recipient_alert), MailScreens.dialogMessage());
        type(view, R.id.composer_to, "casey at example");
        view.findViewById(R.id.composer_send_btn).performClick();
        // A To value without an @ is refused with the valid-address message.
        assertEquals(view.getString(R.string.enter_valid_address), MailScreens.dialogMessage());
        type(view, R.id.composer_to, "casey@example.test");
        // The composer is closed through its lifecycle in order, without pressing Send; the valid
        // recipient typed just before is not sent, and the mail is kept as a draft.
        composer.pause().stop().destroy();
        TestAccounts.run();
        // Sent Items still holds only its first mail: 1 + 1 equals 2, so nothing was sent.
        assertEquals(2, MailScreens.serverMails(server, "Sent Items").size() + 1);

        showFolder(main, "Drafts");
        // The Drafts folder lists only the closed mail's subject.
        assertEquals(Arrays.asList("Plans"), MailScreens.subjects(main.get()));
    }

    @Test
    public void mailtoAndSharedFileSentFromTheOutbox() throws Exception {
        ActivityController<MainView> main = MailScreens.openMail();
        // The mailto URI supplies the recipient and, from its subject parameter, the subject.
        Composer mailto = Robolectric.buildActivity(Composer.class, new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:casey@example.test?subject=Lunch"))).setup().get();
        assertEquals("casey@example.test,", text(mailto, R.id.composer_to).trim());
        assertEquals("Lunch", text(mailto, R.id.composer_subject));

        // a file shared from another app while the phone is offline waits in the outbox
        File notes = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "Meeting notes".getBytes());
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The current network info is saved so it can be put back; setting null leaves the device
        // with no active network.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Composer shared = Robolectric.buildActivity(Composer.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[] {"casey@example.test"})
                .putExtra(Intent.EXTRA_SUBJECT, "Notes").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes))).setup().get();
        shared.findViewById(R.id.composer_send_btn).performClick();
        TestAccounts.run();
        // Sent Items still holds one mail, the one there before the test: the offline send did not
        // reach the server.
        assertEquals(1, MailScreens.serverMails(server, "Sent Items").size());

        // The saved network is restored before the mail is sent again from the Outbox.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        showFolder(main, "Outbox");
        MailScreens.tapMail(main.get(), "Notes");
        MailScreens.menu(main.get(), R.string.menu_resend);
        // Read straight after the resend with no TestAccounts.run between; the mail must carry the
        // shared file's name.
        String sent = MailScreens.serverMails(server, "Sent Items").get(1);
        assertTrue(sent, sent.contains("Subject: Notes") && sent.contains("notes.txt"));
        // The Outbox is empty once its mail has gone.
        assertEquals(Arrays.asList(), MailScreens.subjects(main.get()));
    }

    @Test
    public void replyBodyKeptAfterOriginalShownAndAttachmentRowFocused() throws Exception {
        ActivityController<MainView> main = MailScreens.openMail();
        MailScreens.tapMail(main.get(), "Welcome to the team");
        MailScreens.menu(main.get(), R.string.menu_reply);
        Composer reply = Robolectric.buildActivity(Composer.class, TestAccounts.nextActivity()).setup().get();
        // Text is typed before the original is shown, so the check below proves it survived the
        // round trip.
        type(reply, R.id.composer_body, "Friday works.");
        // the original mail shown, then back to the reply
        reply.findViewById(R.id.show_down_btn).performClick();
        MailScreens.back(reply);
        assertEquals("Friday works.", text(reply, R.id.composer_body));

        // a shared file's row takes the focus, which passes to its remove button
        File notes = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "Meeting notes".getBytes());
        Composer shared = Robolectric.buildActivity(Composer.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(notes))).setup().get();
        ViewGroup attachments = (ViewGroup) shared.findViewById(R.id.priority_table);
        // The last child of the priority_table group is taken as the shared file's row.
        View row = attachments.getChildAt(attachments.getChildCount() - 1);
        // The focus handler is called directly with hasFocus true; with no assertion after it, the
        // test only checks that this runs without an exception.
        row.getOnFocusChangeListener().onFocusChange(row, true);
    }

    /** Opens the folder from the mail list's "change folder". */
    private static void showFolder(ActivityController<MainView> main, String folder) {
        // Uses the change-folder menu, picks the picker's tree tab, taps the folder, then delivers
        // the picker's result intent back to the mail list's controller.
        MailScreens.menu(main.get(), R.string.menu_change_folder);
        TabActivity picker = Robolectric.buildActivity(ChangeTabFolderActivity.class,
                TestAccounts.nextActivity()).setup().get();
        Activity tree = MailScreens.tab(picker, MoveTabFolderActivity.FOLDER_TAB_TAG_TREE);
        MailScreens.tapFolder(tree, folder);
        MailScreens.deliver(main, TestAccounts.nextActivity());
    }

    /** A contact in the phone's own address book. */
    private static void addPhoneContact(String name, String address) {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        // A raw contact with no values; its id is parsed from the returned URI.
        long raw = ContentUris.parseId(cr.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, raw);
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name);
        cr.insert(ContactsContract.Data.CONTENT_URI, values);
        // The same values are reused: MIMETYPE switches to email and the display name is removed,
        // so the second row holds only the raw contact id, the email type and the address.
        values.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
        values.remove(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME);
        values.put(ContactsContract.CommonDataKinds.Email.ADDRESS, address);
        cr.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * Sets the text directly, with no key events.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
