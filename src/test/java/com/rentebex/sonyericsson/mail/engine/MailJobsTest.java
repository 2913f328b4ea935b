package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.rentebex.sonyericsson.mail.TestAccounts;

import easserver.EasServer;
import easserver.Store;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What the mail screens ask of the engine for one mail: its whole body, an attachment, a linked document, send, reply, forward, a meeting answer. */
@RunWith(RobolectricTestRunner.class)
public class MailJobsTest {

    private static final String ACTION = "com.rentebex.sonyericsson.mail.intent.action.";

    private EasServer server;
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.start();
        TestAccounts.createAccountByEngine(server);
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    @Test
    public void truncatedBodyIsFetchedWhole() {
        StringBuilder report = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            report.append("Line ").append(i).append(" of the long report.\r\n");
        }
        server.store.addItem(server.store.folder(2), mail("Long report", report.toString()));
        TestAccounts.syncAll();
        assertEquals(List.of("1"), TestAccounts.strings("email/messages", "subject='Long report'", "body_truncated"));

        // as MailDetailView asks when the mail is opened
        SyncControllerService.requestFetchItem(context, row("Long report"), false, true);
        TestAccounts.run();

        assertEquals(List.of("0"), TestAccounts.strings("email/messages", "subject='Long report'", "body_truncated"));
        assertEquals(List.of(report.toString()), TestAccounts.strings("email/messages", "subject='Long report'", "body"));
    }

    @Test
    public void attachmentIsDownloadedToTheCard() throws Exception {
        TestAccounts.syncAll();
        long attachment = Long.parseLong(TestAccounts.strings("email/attachments", "_display_name='report.csv'", "_id").get(0));

        Intent done = TestAccounts.awaitBroadcast(() -> SyncControllerService.requestFetchAttachment(context, attachment),
                ACTION + "GET_ATTACHMENT_DONE", ACTION + "GET_ATTACHMENT_FAILED");

        assertEquals(ACTION + "GET_ATTACHMENT_DONE", done.getAction());
        File file = new File(TestAccounts.strings("email/attachments", "_id=" + attachment, "_data").get(0));
        assertEquals("Quarter,Revenue\nQ1,120\nQ2,135\nQ3,150\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void newMailIsSentWithItsAttachment() throws Exception {
        File notes = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        Files.write(notes.toPath(), "Bring the slides.".getBytes(StandardCharsets.UTF_8));
        // as Composer lists a file it attaches
        ContentValues attachment = new ContentValues();
        attachment.put(OpenableColumns.DISPLAY_NAME, "notes.txt");
        attachment.put(OpenableColumns.SIZE, notes.length());
        attachment.put("mime_type", "text/plain");
        attachment.put("_data", Uri.fromFile(notes).toString());
        send(new Intent(ACTION + "SAVE_NORMAL_MAIL").putExtra("Attachments", new ContentValues[] {attachment}),
                "Blake Chen <blake@example.test>", "Slides", "See attached", -1);

        String sent = sent("Slides");
        assertTrue(sent, sent.contains("To: Blake Chen <blake@example.test>"));
        assertTrue(sent, sent.contains("filename=\"notes.txt\""));
        assertTrue(sent, sent.contains("QnJpbmcgdGhlIHNsaWRlcy4="));
        assertEquals(List.of(), TestAccounts.strings("email/messages", "subject='Slides'", "_id"));
    }

    @Test
    public void replyQuotesTheOriginal() {
        TestAccounts.syncAll();
        send("SAVE_REPLY_MAIL", "casey@example.test", "Re: Quarterly report", "Thanks!", row("Quarterly report"));

        String sent = sent("Re: Quarterly report");
        assertTrue(sent, sent.contains("To: casey@example.test"));
        assertTrue(sent, sent.contains("VGhhbmtzIQ"));
    }

    @Test
    public void forwardCarriesTheAttachment() {
        TestAccounts.syncAll();
        send("SAVE_FORWARD_MAIL", "dana@example.test", "Fw: Quarterly report", "FYI", row("Quarterly report"));

        String sent = sent("Fw: Quarterly report");
        assertTrue(sent, sent.contains("To: dana@example.test"));
        assertTrue(sent, sent.contains("filename=\"report.csv\""));
    }

    @Test
    public void meetingRequestIsSentWithItsCalendar() {
        // as MeetingRequestMime sends an invitation from a new event
        String ics = "BEGIN:VCALENDAR\r\nMETHOD:REQUEST\r\nVERSION:2.0\r\nBEGIN:VEVENT\r\nUID:kickoff-1\r\n"
                + "DTSTART:20250320T090000Z\r\nDTEND:20250320T100000Z\r\nSUMMARY:Kickoff\r\n"
                + "ORGANIZER:MAILTO:alex@example.test\r\nATTENDEE;RSVP=TRUE:MAILTO:blake@example.test\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n";
        Intent invite = new Intent(ACTION + "SEND_REQUEST_MEETING_MAIL").putExtra(Intent.EXTRA_EMAIL, "blake@example.test")
                .putExtra(Intent.EXTRA_SUBJECT, "Kickoff").putExtra(Intent.EXTRA_TEXT, "Agenda to follow.")
                .putExtra("InlineMetaData", ics).putExtra("MimeType", "text/calendar; charset=\"utf-8\"; METHOD=REQUEST")
                .putExtra("MailActionType", ACTION + "SAVE_NORMAL_MAIL");
        TestAccounts.startService(invite);

        String sent = sent("Kickoff");
        assertTrue(sent, sent.contains("text/calendar"));
        assertTrue(sent, sent.contains("To: blake@example.test"));
    }

    @Test
    public void meetingRequestIsAccepted() {
        TestAccounts.syncAll();
        // as MeetingResponseMime answers from the mail without a reply of its own
        Intent answer = new Intent(ACTION + "MEETING_RESPONSE").putExtra("ItemRowId", row("Planning meeting"))
                .putExtra("MeetingResponseAccept", true).putExtra("MeetingResponseNoMail", false);
        Intent done = TestAccounts.awaitBroadcast(() -> context.startService(answer),
                ACTION + "MEETING_RESPONSES_DONE", ACTION + "MEETING_RESPONSES_FAILED");

        assertEquals(ACTION + "MEETING_RESPONSES_DONE", done.getAction());
        Store.Item event = null;
        for (Store.Item item : server.store.folder(8).items.values()) {
            event = "Planning meeting".equals(TestAccounts.field(item, "Subject")) ? item : event;
        }
        assertEquals("3", TestAccounts.field(event, "ResponseType"));
    }

    @Test
    public void documentLinkedFromAMailIsDownloaded() throws Exception {
        TestAccounts.syncAll();
        // as BodyView asks for a file: link of a mail
        Intent download = new Intent(ACTION + "DOWNLOAD_UNC").putExtra("DownloadUncPath", "file://fileserver/shared/handbook.txt")
                .putExtra("DownloadUncMailID", row("Welcome to the team"));
        Intent done = TestAccounts.awaitBroadcast(() -> context.startService(download), ACTION + "DOWN_UNC_DONE",
                ACTION + "DOWN_UNC_FAILED", ACTION + "DOWN_UNC_ACCESS_DENIED");

        assertEquals(ACTION + "DOWN_UNC_DONE", done.getAction());
        File file = new File(TestAccounts.strings("email/unc_manager", null, "unc_local_path").get(0));
        assertEquals(new String(Files.readAllBytes(new File("stubs/easserver/seed/docs/shared/handbook.txt").toPath()),
                StandardCharsets.UTF_8), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private static Store.Item mail(String subject, String body) {
        Store.Item item = new Store.Item();
        item.mime = ("From: Kim Park <kim@example.test>\r\nTo: alex@example.test\r\nSubject: " + subject
                + "\r\nDate: Tue, 4 Mar 2025 11:30:00 +0000\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8);
        return item;
    }

    private static long row(String subject) {
        return Long.parseLong(TestAccounts.strings("email/messages", "subject='" + subject + "'", "_id").get(0));
    }

    /** Saves and sends a mail as Composer does. */
    private void send(String action, String to, String subject, String body, long original) {
        send(new Intent(ACTION + action), to, subject, body, original);
    }

    private void send(Intent mail, String to, String subject, String body, long original) {
        mail.putExtra("To", to).putExtra("Cc", "").putExtra("Bcc", "")
                .putExtra("Subject", subject).putExtra("Body", body).putExtra("Importance", 1)
                .putExtra("OriginalItemRid", original);
        long id = EmailProvider.Messages.saveToDraft(context, mail, -1);
        SyncControllerService.sendMail(context, id);
        TestAccounts.run();
    }

    /** The message the server keeps in Sent Items with this subject. */
    private String sent(String subject) {
        for (Store.Item item : server.store.folder(5).items.values()) {
            String mime = new String(item.mime, StandardCharsets.UTF_8);
            if (mime.contains("Subject: " + subject + "\r\n")) {
                return mime;
            }
        }
        throw new AssertionError("not sent: " + subject);
    }
}
