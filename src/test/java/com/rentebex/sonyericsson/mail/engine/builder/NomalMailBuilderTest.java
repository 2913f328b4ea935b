/*
 * Builds a message with NomalMailBuilder from a From address, two To addresses, a long non-ASCII
 * subject, a text body and one file attachment, then parses the written file twice. mime4j checks
 * the MIME structure, the subject encoding and the attachment bytes, and the app's MimeMessage
 * checks the recipients.
 */
package com.rentebex.sonyericsson.mail.engine.builder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.Message;
import com.rentebex.sonyericsson.mail.internet.BinaryTempFileBody;
import com.rentebex.sonyericsson.mail.internet.MimeMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.decoder.DecoderUtil;
import org.apache.james.mime4j.message.BinaryBody;
import org.apache.james.mime4j.message.BodyPart;
import org.apache.james.mime4j.message.Multipart;
import org.apache.james.mime4j.message.TextBody;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NomalMailBuilderTest {

    @Test
    public void builtMessageParsesBackWithHeadersAndAttachment() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        byte[] data = new byte[300];
        // Values 0 to 299 cast to bytes wrap after 255, so the attachment contains every byte
        // value and the round trip covers them all.
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) i;
        }
        File file = new File(context.getCacheDir(), "a.bin");
        Files.write(file.toPath(), data);
        ContentValues attachment = new ContentValues();
        // The display name has a blank, so the Content-Disposition filename must come out quoted.
        attachment.put("_display_name", "a b.bin");
        attachment.put("mime_type", "application/octet-stream");
        attachment.put("_size", 300L);
        // _data holds a file URI string rather than a plain path.
        attachment.put("_data", Uri.fromFile(file).toString());
        // The subject mixes accented Latin, CJK and an apostrophe, and it is long enough that the
        // header must be split over several encoded words.
        String subject = "Réunion de l'équipe : une très longue ligne de sujet, éèàù 日本語";

        NomalMailBuilder builder = new NomalMailBuilder(context, new ContentValues[] {attachment});
        builder.setFrom("me@example.com");
        // The first display name contains a comma and needs quoting; the second is bare non-ASCII.
        builder.setRecipients(Message.RecipientType.TO,
                Address.parse("\"Doe, John\" <john@x.com>, Éric Dupont <e@x.fr>"));
        builder.setSubject(subject);
        builder.setBody("Hello\nWorld");
        File built = builder.build();
        // The temp directory of BinaryTempFileBody is pointed at the cache dir before either
        // parser runs.
        BinaryTempFileBody.setTempDirectory(context.getCacheDir());

        org.apache.james.mime4j.message.Message parsed;
        try (InputStream in = new FileInputStream(built)) {
            parsed = new org.apache.james.mime4j.message.Message(in);
        }
        // Each encoded word stands alone (whole characters, at most 75 long); the blanks between
        // them are not part of the text.
        StringBuilder decoded = new StringBuilder();
        // Splitting on any whitespace also swallows folding line breaks, and the decoded pieces
        // are joined with nothing between them.
        for (String word : parsed.getHeader().getField("Subject").getBody().trim().split("\\s+")) {
            assertTrue(word, word.length() <= 75);
            decoded.append(DecoderUtil.decodeEncodedWords(word));
        }
        assertEquals(subject, decoded.toString());

        Multipart multipart = (Multipart) parsed.getBody();
        // Two parts: the text body first, then the attachment.
        assertEquals(2, multipart.getBodyParts().size());
        BodyPart text = (BodyPart) multipart.getBodyParts().get(0);
        // The body keeps its bare LF line break.
        assertEquals("Hello\nWorld", IOUtils.toString(((TextBody) text.getBody()).getReader()));
        BodyPart part = (BodyPart) multipart.getBodyParts().get(1);
        assertEquals("attachment; filename=\"a b.bin\"",
                part.getHeader().getField("Content-Disposition").getBody().trim());
        // The decoded attachment must equal the 300 bytes written to a.bin.
        assertArrayEquals(data, IOUtils.toByteArray(((BinaryBody) part.getBody()).getInputStream()));

        try (InputStream in = new FileInputStream(built)) {
            // The file is opened again from the start, since the first stream was consumed and
            // closed by try-with-resources.
            Address[] to = new MimeMessage(in).getRecipients(Message.RecipientType.TO);
            assertEquals(2, to.length);
            // The personal name comes back without the quotes that protected its comma.
            assertEquals("Doe, John", to[0].getPersonal());
            assertEquals("Éric Dupont", to[1].getPersonal());
            assertEquals("e@x.fr", to[1].getAddress());
        }
    }
}
