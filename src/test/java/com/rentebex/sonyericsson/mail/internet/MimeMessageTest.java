/*
 * Checks that MimeMessage spools a parsed base64 body to exactly one file in the temporary
 * directory and deletes that file once the decoded bytes have been read. Also checks that
 * encodeQPrintable leaves plain ASCII names alone but turns others into encoded words that decode
 * back.
 */
package com.rentebex.sonyericsson.mail.internet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.decoder.DecoderUtil;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MimeMessageTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void parsedBodyIsReadDecodedOnceFromTheTempDirectory() throws Exception {
        // What NativeSMIME.generateEMLFile reads: a single base64 part.
        byte[] content = new byte[500];
        // Multiplying by 7 and casting spreads the bytes over many values, e.g. i = 37 gives 259,
        // which is stored as 3.
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        // encodeBase64Chunked breaks the encoded body into lines, so the parser has to join them
        // while decoding.
        String eml = "Content-Type: application/pkcs7-mime; smime-type=signed-data\r\n"
                + "Content-Transfer-Encoding: base64\r\n\r\n"
                + new String(Base64.encodeBase64Chunked(content), "US-ASCII");
        File dir = tmp.newFolder();
        // Pointing the temp directory at a fresh folder lets the test count the spool files.
        BinaryTempFileBody.setTempDirectory(dir);

        MimeMessage message = new MimeMessage(new ByteArrayInputStream(eml.getBytes("US-ASCII")));

        // Parsing alone already writes the body to one file.
        assertEquals(1, dir.list().length);
        try (InputStream in = message.getBody().getInputStream()) {
            assertArrayEquals(content, IOUtils.toByteArray(in));
        }
        // Closing the stream after reading it removes the file.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void attachmentNamesAreEncodedOnlyWhenNotPlainAscii() {
        // ASCII with a space needs no encoding.
        assertEquals("report 1.pdf", MimeMessage.encodeQPrintable("report 1.pdf"));
        String encoded = MimeMessage.encodeQPrintable("Résumé \"final\"=?.pdf");
        // Quotes, equals signs and question marks are encoded too, so no raw double quote is left.
        assertEquals(-1, encoded.indexOf('"'));
        assertEquals("Résumé \"final\"=?.pdf", DecoderUtil.decodeEncodedWords(encoded));
    }
}
