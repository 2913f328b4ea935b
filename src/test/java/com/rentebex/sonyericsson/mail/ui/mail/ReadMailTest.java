/*
 * Covers reading mail against a server that TestAccounts starts with an account already set up.
 * Most tests open the mail list, tap a mail by subject, and inspect the MailDetailView found in
 * the window. Tapping the header gallery switches the pane between the body and an information
 * list of addresses and attachments, and full screen is reached through a touch on the body. The
 * signed-mail tests share sendSignedNote, which installs a certificate, turns on signing of all
 * mail, sends a note to the account's own address and syncs; they then open the signature screen,
 * tap Verify and read the state it shows. Server-side effects are checked in the server's store,
 * and each signed test deletes the certificates it installed before it ends.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.ui.common.SignatureIconView;
import com.rentebex.sonyericsson.mail.smime.SMimeManager;
import com.rentebex.sonyericsson.mail.smime.SignatureInfo;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

/**
 * Reading a mail: the reading pane (MailDetailView) in the mail list and on its own
 * (MailDetailViewActivity), its attachments, the fetch of a cut body, full screen, and a meeting
 * request answered from it, and the signer of a signed mail checked.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadMailTest {
    /**
     * Started with its account before each test and stopped after it; the tests read mails from
     * its store and one sets its forbidden flag.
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
    public void bodyAttachmentAndFullScreen() throws Exception {
        ActivityController<MainView> main = MailScreens.openMail();
        MainView view = main.get();
        MailScreens.tapMail(view, "Quarterly report");
        MailDetailView detail = MailScreens.detail(view);
        assertTrue(MailScreens.body(detail).contains("the quarterly figures are attached"));

        // the header switches to the information list: addresses, then the attachment
        detail.mGallery.performItemClick(null, detail.mGallery.getSelectedItemPosition(),
                detail.mGallery.getSelectedItemId());
        // The information list now replaces the body.
        assertFalse(detail.isCurrentBodyDisplayed());
        AttachmentListAdapter attachments = (AttachmentListAdapter) detail.mAttachList.getAdapter();
        // The attachment is expected at index 3 of the information list; its status reads done
        // only after the tap and run.
        assertEquals("report.csv", attachments.getAttachList().get(3).name);
        detail.mAttachList.performItemClick(null, 3, 3);
        TestAccounts.run();
        assertEquals(AttachmentListAdapter.ATTACHMENT_DOWNLOAD_DONE, attachments.getAttachList().get(3).downloadStatus);
        String path;
        // Reads the first row of the attachments table for the saved file's path; its bytes must
        // match the CSV exactly, newlines included.
        try (Cursor c = TestAccounts.query("email/attachments", null, "_data")) {
            c.moveToFirst();
            path = c.getString(0);
        }
        assertEquals("Quarter,Revenue\nQ1,120\nQ2,135\nQ3,150\n",
                new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
        // A second tap on the downloaded attachment opens it with a VIEW intent typed text/csv.
        detail.mAttachList.performItemClick(null, 3, 3);
        Intent opened = shadowOf(view).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("text/csv", opened.getType());

        // back to the body; once its page is shown, a touch offers full screen
        detail.mGallery.performItemClick(null, detail.mGallery.getSelectedItemPosition(),
                detail.mGallery.getSelectedItemId());
        WebView web = MailScreens.find(detail.mBodyView, WebView.class);
        // The shadow WebView loads no page, so the page finish is reported to the client by hand;
        // zoom controls are checked after it.
        shadowOf(web).getWebViewClient().onPageFinished(web, "mailto:");
        assertTrue(web.getSettings().getBuiltInZoomControls());
        // A down touch at (1,1) is passed to the body's intercept handler, which brings up the
        // full-screen control clicked next.
        detail.mBodyView.onInterceptTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        detail.mBodyView.mFullScreenControl.performClick();
        assertTrue(detail.isFullScreenMode());
        // Full screen sets FLAG_FULLSCREEN on the window and hides the header; the first back only
        // leaves full screen, the second leaves the mail.
        assertTrue((view.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, detail.findViewById(R.id.detail_header_layout).getVisibility());
        MailScreens.back(view);
        assertFalse(detail.isFullScreenMode());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_header_layout).getVisibility());

        // leaving the mail makes it read, on the server too after a sync
        MailScreens.back(view);
        // The sync from the menu must carry the read flag to the server's copy in Inbox.
        MailScreens.menu(view, R.string.menu_sync_messages_ics);
        assertTrue(MailScreens.serverMail(server, "Inbox", "Quarterly report").read);
    }

    @Test
    public void htmlMailShownAsHtml() {
        MainView view = MailScreens.openMail().get();
        MailScreens.tapMail(view, "Weekly digest");
        // The HTML markup reaches the page unescaped, so the body is shown as HTML.
        assertTrue(MailScreens.body(MailScreens.detail(view)).contains("<b>new office</b>"));
    }

    @Test
    public void cutBodyFetchedInTheReaderOnItsOwn() {
        // Each line is 23 to 26 characters, about 75 KB over 3000 lines; the test relies on a body
        // this long being cut, and "The end." marks its tail.
        StringBuilder minutes = new StringBuilder();
        for (int i = 0; i < 3000; i++) {
            minutes.append("Item ").append(i).append(" of the minutes.\n");
        }
        MailScreens.serverMail(server, "Inbox", System.currentTimeMillis(), "From: Casey Rivera <casey@example.test>\n"
                + "To: alex@example.test\nSubject: Minutes\nContent-Type: text/plain\n\n" + minutes + "The end.\n");
        // The sync that openMail runs brings the new mail into the local store, where its row id
        // is then looked up.
        MailScreens.openMail();
        long id;
        try (Cursor c = TestAccounts.query("email/messages", "subject='Minutes'", "_id")) {
            c.moveToFirst();
            id = c.getLong(0);
        }
        // as the event-stream host opens a mail
        MailDetailViewActivity reader = Robolectric.buildActivity(MailDetailViewActivity.class,
                new Intent().putExtra("mail_row_id", id)).setup().visible().get();
        TestAccounts.run();
        MailDetailView detail = MailScreens.detail(reader);
        // The reader first shows only the cut part with the fetch bar visible; the fetch button
        // must bring in the tail.
        assertFalse(MailScreens.body(detail).contains("The end."));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.fetch_status_container).getVisibility());
        detail.findViewById(R.id.fetch_button).performClick();
        TestAccounts.run();
        assertTrue(MailScreens.body(detail).contains("The end."));
    }

    @Test
    public void meetingRequestAccepted() {
        ActivityController<MainView> main = MailScreens.openMail();
        MainView view = main.get();
        MailScreens.tapMail(view, "Planning meeting");
        MailDetailView detail = MailScreens.detail(view);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.meeting_request_field).getVisibility());
        detail.findViewById(R.id.accpet).performClick();
        // Accepting asks how to reply, and the send-now item is picked from that dialog.
        MailScreens.tapDialogItem(view.getString(R.string.meeting_response_send_now));

        boolean planned = false;
        // The store's folder with id 8 must hold an event with the meeting's subject, and the
        // request itself must have moved from Inbox to Deleted Items.
        for (easserver.Store.Item event : server.store.folder(8).items.values()) {
            planned |= "Planning meeting".equals(TestAccounts.field(event, "Subject"));
        }
        assertTrue(planned);
        assertNull(MailScreens.serverMail(server, "Inbox", "Planning meeting"));
        assertNotNull(MailScreens.serverMail(server, "Deleted Items", "Planning meeting"));
    }

    @Test
    public void signedMailFetchedAndItsSignerChecked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The manager comes from getInstance; each test that installs a certificate deletes all
        // certificates at its end.
        SMimeManager smime = SMimeManager.getInstance();
        ActivityController<MainView> main = sendSignedNote(context, smime);

        MailScreens.tapMail(main.get(), "Signed note");
        MailDetailView detail = MailScreens.detail(main.get());
        // Before the fetch the button carries the S/MIME fetch label, and after it the whole fetch
        // bar is gone.
        assertEquals(context.getString(R.string.fetch_smime),
                ((TextView) detail.findViewById(R.id.fetch_button)).getText().toString());
        detail.findViewById(R.id.fetch_button).performClick();
        TestAccounts.run();
        assertEquals(View.GONE, detail.findViewById(R.id.fetch_status_container).getVisibility());

        // the signer's icon beside the sender opens the signature's details
        detail.mGallery.performItemClick(null, detail.mGallery.getSelectedItemPosition(),
                detail.mGallery.getSelectedItemId());
        AttachmentListAdapter information = (AttachmentListAdapter) detail.mAttachList.getAdapter();
        // Row 1 of the information list is built directly so its sign layout can be checked;
        // onSignClick then starts the signature screen, which is built from that started intent.
        View addresses = information.getView(1, null, detail.mAttachList);
        assertEquals(View.VISIBLE, addresses.findViewById(R.id.sign_layout).getVisibility());
        information.onSignClick();
        SignatureInfo signature = Robolectric.buildActivity(SignatureInfo.class,
                shadowOf(main.get()).getNextStartedActivity()).setup().get();
        // The screen shows the account's own address as signer, and Verify must report a valid
        // certificate.
        assertEquals(TestAccounts.ADDRESS, ((TextView) signature.findViewById(R.id.signer2)).getText().toString());
        assertEquals(context.getString(R.string.valid_cert_sucess), verify(signature));
        smime.deleteCertificateAll(context);
    }

    @Test
    public void signChipDrawsItsLabel() {
        // The chip is measured at an exact 480 px width with unspecified height, laid out at that
        // size, and drawn on a bare Canvas whose shadow records text draws: the name alone, drawn
        // once.
        SignatureIconView sign = new SignatureIconView(RuntimeEnvironment.getApplication());
        sign.addAddress("Blake Chen", "blake@example.test");
        sign.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        sign.layout(0, 0, 480, sign.getMeasuredHeight());
        Canvas canvas = new Canvas();
        sign.draw(canvas);
        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        assertEquals(1, drawn.getTextHistoryCount());
        assertEquals("Blake Chen", drawn.getDrawnTextEvent(0).text);
    }

    /** The user signs all mail with a certificate of their own, sends one to themselves, and syncs it. */
    private ActivityController<MainView> sendSignedNote(Context context, SMimeManager smime) throws Exception {
        // The file goes in the external cache dir and is installed under the alias alex with its
        // password; installPKCS12 must return true.
        File p12 = new File(context.getExternalCacheDir(), "alex.p12");
        MailScreens.writePkcs12(p12, "secret");
        assertTrue(smime.installPKCS12(p12.getPath(), "secret", "alex"));
        // Makes the new certificate the one in use and turns on signing for all mail, so the
        // composer signs without a tap.
        smime.setPrefNewCertName(context, "alex");
        SMimeManager.setUseSignAllMail(context, true);
        ActivityController<MainView> main = MailScreens.openMail();
        MailScreens.menu(main.get(), R.string.menu_new_message);
        Composer composer = Robolectric.buildActivity(Composer.class, TestAccounts.nextActivity()).setup().get();
        ((TextView) composer.findViewById(R.id.composer_to)).setText(TestAccounts.ADDRESS);
        ((TextView) composer.findViewById(R.id.composer_subject)).setText("Signed note");
        composer.findViewById(R.id.composer_send_btn).performClick();
        // The note goes to the account's own address, so the test waits through runUntil for it to
        // appear in the server's Inbox; the sync after that brings it to the list.
        TestAccounts.runUntil(() -> MailScreens.serverMail(server, "Inbox", "Signed note") != null);
        MailScreens.menu(main.get(), R.string.menu_sync_messages_ics);
        return main;
    }

    /** The signature screen opened on the signed note before its signer is stored, as MessageInformationAdapter opens it. */
    private SignatureInfo openSignatureOfSignedNote(Context context) {
        // Looks up the note's row id and opens the signature screen with it as ItemRowId, calling
        // run once the screen is set up.
        long id;
        try (Cursor c = TestAccounts.query("email/messages", "subject='Signed note'", "_id")) {
            c.moveToFirst();
            id = c.getLong(0);
        }
        SignatureInfo signature = Robolectric.buildActivity(SignatureInfo.class,
                new Intent(context, SignatureInfo.class).putExtra("ItemRowId", id)).setup().get();
        TestAccounts.run();
        return signature;
    }

    /** Taps Verify on the signature screen and gives the state it then shows. */
    private String verify(SignatureInfo signature) {
        // Verify's outcome is read from sign_state after run.
        signature.findViewById(R.id.verify_cert).performClick();
        TestAccounts.run();
        return ((TextView) signature.findViewById(R.id.sign_state)).getText().toString();
    }

    @Test
    public void signatureScreenDownloadsTheSignerItLacks() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SMimeManager smime = SMimeManager.getInstance();
        sendSignedNote(context, smime);

        SignatureInfo signature = openSignatureOfSignedNote(context);
        // Opening the screen before the signer is stored must leave no dialog showing, and Verify
        // must still report a valid certificate.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(context.getString(R.string.valid_cert_sucess), verify(signature));
        smime.deleteCertificateAll(context);
    }

    @Test
    public void aRefusedCheckOfTheSignerShowsAnError() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SMimeManager smime = SMimeManager.getInstance();
        sendSignedNote(context, smime);
        SignatureInfo signature = openSignatureOfSignedNote(context);

        // With the store's forbidden flag set, Verify must show the unknown-status text instead of
        // valid.
        server.store.forbidden = true;
        assertEquals(context.getString(R.string.unknown_status), verify(signature));
        smime.deleteCertificateAll(context);
    }
}
