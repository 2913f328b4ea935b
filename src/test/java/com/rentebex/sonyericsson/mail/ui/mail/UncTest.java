package com.rentebex.sonyericsson.mail.ui.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;
import android.widget.ExpandableListView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;

import easserver.EasServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * A document-library (UNC) file named in a mail: its link is searched and downloaded through the
 * download manager (UNCDownloadManagerActivity), which then opens the file.
 */
@RunWith(RobolectricTestRunner.class)
public class UncTest {
    /**
     * Started with an account before each test and stopped after it; serverMail puts the mail into
     * this server's Inbox.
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
    public void linkedDocumentDownloadedAndOpened() throws Exception {
        MailScreens.serverMail(server, "Inbox", System.currentTimeMillis(), "From: Casey Rivera <casey@example.test>\n"
                + "To: alex@example.test\nSubject: Handbook\nContent-Type: text/plain\n\n"
                + "The handbook is at file://fileserver/shared/handbook.txt\n");
        ActivityController<MainView> main = MailScreens.openMail();
        MailScreens.tapMail(main.get(), "Handbook");
        MailDetailView detail = MailScreens.detail(main.get());
        String link = "file://fileserver/shared/handbook.txt";
        assertTrue(MailScreens.body(detail).contains("<a href=\"" + link + "\">"));

        // the link tapped in the body
        WebView web = MailScreens.find(detail.mBodyView, WebView.class);
        // Gives the URL to the web view's client as a page load would; the positive button then
        // confirms the dialog that follows.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link);
        MailScreens.tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        // The manager is built from the intent the app started last, so the dialog has to be
        // confirmed before this call.
        ActivityController<UNCDownloadManagerActivity> manager = Robolectric.buildActivity(
                UNCDownloadManagerActivity.class, TestAccounts.nextActivity()).setup().visible();
        // Lets the queued download finish before its row is read.
        TestAccounts.run();
        String path;
        // Only the first row of email/unc_manager is read, so this download must be the only row;
        // the status must read 2.
        try (Cursor c = TestAccounts.query("email/unc_manager", null, "unc_download_status", "unc_local_path")) {
            c.moveToFirst();
            assertEquals(2, c.getInt(0));
            path = c.getString(1);
        }
        // The saved file must hold the server's document text, read as UTF-8.
        assertTrue(new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8)
                .startsWith("Employee handbook"));

        ExpandableListView list = (ExpandableListView) manager.get().findViewById(R.id.unc_list);
        // Position 0 is the one download row, clicked with a null view.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        TestAccounts.run();
        // This is null if nothing was started, so the checks below would then fail with a
        // NullPointerException.
        Intent opened = shadowOf(manager.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("text/plain", opened.getType());
    }
}
