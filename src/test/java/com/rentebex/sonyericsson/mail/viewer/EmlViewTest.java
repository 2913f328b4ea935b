/*
 * Robolectric tests that open .eml files in EmlViewActivity through an ACTION_VIEW intent of type
 * message/rfc822. They check the subject and sender views, the HTML given to the body WebView, and
 * the activity started when a row of the message information list is clicked. The S/MIME test
 * installs a PKCS#12 certificate, builds a mail encrypted to it and follows the started intent
 * into SMimeViewActivity. tearDown deletes every installed certificate so the next test starts
 * without one.
 */
package com.rentebex.sonyericsson.mail.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.smime.SMimeManager;
import com.rentebex.sonyericsson.mail.smime.SMimeViewActivity;
import com.rentebex.sonyericsson.mail.ui.contacts.VCardViewActivity;
import com.rentebex.sonyericsson.mail.ui.mail.MailScreens;

import easserver.EasServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A saved mail (.eml) opened with the app (EmlViewActivity): its headers, body and attachments, a
 * vCard shown as a contact, and an encrypted mail read in the S/MIME viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class EmlViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private EasServer server;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.startWithAccount();
    }

    @After
    public void tearDown() {
        SMimeManager.getInstance().deleteCertificateAll(context);
        TestAccounts.stop(server);
    }

    /**
     * setup() takes the activity through its creation and resume with the file's URI.
     * TestAccounts.run() follows before the viewer is handed back, so callers read the screen only
     * after that step.
     */
    private EmlViewActivity open(File eml) {
        EmlViewActivity viewer = Robolectric.buildActivity(EmlViewActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(eml), "message/rfc822")).setup().get();
        TestAccounts.run();
        return viewer;
    }

    private File write(String name, String text) throws Exception {
        File file = new File(context.getExternalCacheDir(), name);
        // Normalises line ends to CRLF as MIME expects. "a\nb" becomes "a\r\nb", and "a\r\nb"
        // stays as it is, because the optional \r is part of the match and is not doubled.
        Files.write(file.toPath(), text.replaceAll("\r?\n", "\r\n").getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void headersBodyAndVCard() throws Exception {
        // A multipart/mixed mail with boundary b: a text/plain body, then a vCard attachment named
        // jordan.vcf; "--b--" closes the multipart.
        EmlViewActivity viewer = open(write("card.eml", "From: Jordan Lee <jordan@example.test>\n"
                + "To: Alex Morgan <alex@example.test>\nSubject: My card\nDate: Tue, 4 Mar 2025 11:30:00 +0000\n"
                + "MIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"b\"\n\n--b\n"
                + "Content-Type: text/plain; charset=utf-8\n\nHere is my card.\n--b\n"
                + "Content-Type: text/x-vcard; name=\"jordan.vcf\"\nContent-Disposition: attachment; filename=\"jordan.vcf\"\n\n"
                + "BEGIN:VCARD\nVERSION:2.1\nN:Lee;Jordan\nFN:Jordan Lee\nEMAIL:jordan@example.test\nEND:VCARD\n--b--\n"));
        assertEquals("My card", ((TextView) viewer.findViewById(R.id.subject)).getText().toString());
        assertEquals("Jordan Lee <jordan@example.test>", ((TextView) viewer.findViewById(R.id.from)).getText().toString());
        WebView body = MailScreens.find(viewer.getWindow().getDecorView(), WebView.class);
        // The body reaches the WebView through loadDataWithBaseURL, and only containment is
        // checked, so markup the viewer puts around the text does not matter.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Here is my card."));

        ListView information = (ListView) viewer.findViewById(R.id.message_info_listview);
        // Position 3 (with id 3) is the row of the information list that the test expects to open
        // the attached vCard; the S/MIME test clicks the same position.
        information.performItemClick(null, 3, 3);
        TestAccounts.run();
        Intent card = shadowOf(viewer).getNextStartedActivity();
        assertEquals(VCardViewActivity.class.getName(), card.getComponent().getClassName());
        // The started intent names, in its file_name extra, the file the attachment was saved to,
        // and that file must still hold the vCard's FN line.
        assertTrue(new String(Files.readAllBytes(new File(card.getStringExtra("file_name")).toPath()),
                StandardCharsets.UTF_8).contains("FN:Jordan Lee"));
    }

    @Test
    public void nestedAlternativeAndAttachmentTypedNull() throws Exception {
        // The outer multipart/mixed nests a multipart/alternative with a plain and an HTML part.
        // It is followed by an attachment whose Content-Type header is the literal word null.
        EmlViewActivity viewer = open(write("nested.eml", "From: Jordan Lee <jordan@example.test>\n"
                + "Subject: Notes\nMIME-Version: 1.0\nContent-Type: multipart/mixed; boundary=\"out\"\n\n--out\n"
                + "Content-Type: multipart/alternative; boundary=\"in\"\n\n--in\n"
                + "Content-Type: text/plain\n\nplain notes\n--in\nContent-Type: text/html\n\n<b>html notes</b>\n--in--\n"
                + "--out\nContent-Type: null\nContent-Disposition: attachment; filename=\"notes.bin\"\n\nxyz\n--out--\n"));
        // The viewer must still be running, so the unusual attachment type did not make it close.
        assertFalse(viewer.isFinishing());
        WebView body = MailScreens.find(viewer.getWindow().getDecorView(), WebView.class);
        // Of the two alternatives, the HTML one must be the body shown.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("<b>html notes</b>"));
        // The attachment typed null must still count as an attachment, so the attachment marker is
        // visible.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.is_attachment).getVisibility());
    }

    @Test
    public void encryptedMailReadInTheSMimeViewer() throws Exception {
        // the user's certificate, and a mail encrypted to it
        SMimeManager smime = SMimeManager.getInstance();
        X509Certificate cert = installCertificate(smime);
        // The head holds the headers only; together with the separately written body it forms the
        // mail that makeSMIMEfile writes to salaries.eml.
        File head = write("head", "From: Dana Okafor <dana@example.test>\nTo: " + TestAccounts.ADDRESS + "\nSubject: Salaries\n");
        File body = write("body", "Content-Type: text/plain; charset=us-ascii\n\nThe new salaries are agreed.\n");
        // Stores the user's own certificate as a PEM recipient file; "+ 0" appends the digit 0 to
        // the recipient file name, giving the first recipient's file.
        smime.createFileByByteBuf(context, smime.getPEMRecipientFileName() + 0,
                smime.makePemByCertificate(Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP)).getBytes());
        File eml = new File(context.getExternalCacheDir(), "salaries.eml");
        // makeSMIMEfile must report success and leave the finished mail in salaries.eml, which is
        // then opened like any other .eml.
        assertTrue(smime.makeSMIMEfile(context, 3, body, head, eml, 1));

        EmlViewActivity viewer = open(eml);
        assertEquals("Salaries", ((TextView) viewer.findViewById(R.id.subject)).getText().toString());
        ListView information = (ListView) viewer.findViewById(R.id.message_info_listview);
        information.performItemClick(null, 3, 3);
        TestAccounts.run();
        Intent encrypted = shadowOf(viewer).getNextStartedActivity();
        // For an encrypted mail the same row click must start the S/MIME view action, not an
        // attachment viewer.
        assertEquals("com.rentebex.sonyericsson.mail.intent.action.SMIME_BY_EML_VIEW", encrypted.getAction());

        // Robolectric only records started intents, so the recorded intent is given to a new
        // SMimeViewActivity to run the reader.
        SMimeViewActivity reader = Robolectric.buildActivity(SMimeViewActivity.class, encrypted).setup().get();
        // the reader decrypts in an AsyncTask; under load its thread may start after the looper is idle
        TestAccounts.runUntil(() -> reader.isFinishing()
                || MailScreens.find(reader.getWindow().getDecorView(), WebView.class) != null);
        WebView text = MailScreens.find(reader.getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("The new salaries are agreed."));
    }

    /**
     * Writes a PKCS#12 file protected by "secret", installs it under the name alex and marks alex
     * as the new certificate name. It returns the certificate so the caller can encrypt a mail to
     * it.
     */
    private X509Certificate installCertificate(SMimeManager smime) throws Exception {
        File p12 = new File(context.getExternalCacheDir(), "alex.p12");
        X509Certificate cert = MailScreens.writePkcs12(p12, "secret");
        assertTrue(smime.installPKCS12(p12.getPath(), "secret", "alex"));
        smime.setPrefNewCertName(context, "alex");
        return cert;
    }
}
