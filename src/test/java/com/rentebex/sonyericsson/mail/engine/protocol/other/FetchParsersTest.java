/*
 * Checks that WBXML bodies for mail traffic are written and read correctly: a SendMail request
 * built with the Serializer, a Sync fetch whose MIME data is streamed to a file, an ItemOperations
 * fetch whose data is stored in an attachment folder, and the status in compose replies. Inputs
 * are written as XML text and turned into WBXML with WbxmlHelperTest.encode. Outputs are turned
 * back with WbxmlHelperTest.decode or checked through parser getters. The response classes take an
 * HttpResponse, so helpers wrap each body in a 200 reply, and the temporary folder rule gives
 * every test fresh files.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.other;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlHelperTest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseFileItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSendMail2010;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSmartForward2010;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSmartReply2010;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.kxml2.kdom.Element;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FetchParsersTest {
    /**
     * JUnit creates a new folder before each test and deletes it with its contents afterwards, so
     * files the parsers write do not carry over between tests.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Parsers hand back file paths rather than content, so tests read the whole file as UTF-8 to
     * compare it with the text that went in.
     */
    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Wraps a body in an HTTP/1.1 200 OK response with a byte array entity; an empty array gives a
     * zero-length entity, which the empty-reply test relies on.
     */
    private static HttpResponse ok(byte[] body) {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new ByteArrayEntity(body));
        return response;
    }

    /**
     * Builds a reply holding only a Status, e.g. ("SendMail", "119") encodes <SendMail
     * xmlns="ComposeMail:"><Status>119</Status></SendMail>.
     */
    private static HttpResponse composeStatus(String command, String status) throws Exception {
        return ok(WbxmlHelperTest.encode("<" + command + " xmlns=\"ComposeMail:\"><Status>" + status
                + "</Status></" + command + ">"));
    }

    @Test
    public void sendMailFileCarriesTheComposeMailTokensOfTheRequest() throws Exception {
        // The MIME file uses CRLF line ends, so the round trip shows they are kept byte for byte.
        File mime = mFolder.newFile();
        Files.write(mime.toPath(), "Subject: a\r\n\r\nb".getBytes(StandardCharsets.UTF_8));
        File wbxml = mFolder.newFile();
        // The ids RequestSendMail2010 writes: SendMail, ClientId, SaveInSentItems, MIME.
        new Serializer(wbxml).start(1349).data(1361, "c1").data(1356, null).tag(1352)
                .dataFile(1360, mime).end().done();

        // Decoding the written file back into a tree checks the Serializer output as a reader sees
        // it, namespace included.
        Element root = WbxmlHelperTest.decode(Files.readAllBytes(wbxml.toPath())).getRootElement();
        assertEquals("ComposeMail:SendMail", root.getNamespace() + root.getName());
        // Four calls follow start, but the call with a null value is expected to add no element,
        // which leaves ClientId, SaveInSentItems and MIME.
        assertEquals(3, root.getChildCount());
        assertEquals("c1", root.getElement(0).getChild(0));
        assertEquals("SaveInSentItems", root.getElement(1).getName());
        // The file's bytes arrive as the text of the last element, not as a path.
        assertEquals("Subject: a\r\n\r\nb", root.getElement(2).getChild(0));
    }

    @Test
    public void mimeFetchGoesToAFileAndACutStreamKeepsWhatCame() throws Exception {
        byte[] wbxml = WbxmlHelperTest.encode("<Sync xmlns=\"AirSync:\" xmlns:e=\"Email:\"><Collections>"
                + "<Collection><SyncKey>6</SyncKey><CollectionId>7</CollectionId><Status>1</Status>"
                + "<Responses><Fetch><ServerId>7:1</ServerId><Status>1</Status><ApplicationData>"
                + "<e:MIMETruncated>1</e:MIMETruncated><e:MIMESize>900</e:MIMESize>"
                + "<e:MIMEData>Subject: x\n\nbody</e:MIMEData></ApplicationData></Fetch></Responses>"
                + "</Collection></Collections></Sync>");
        // Besides the stream, MimeParser takes the application context; getMimeData returns the
        // path of a file holding the streamed MIMEData text.
        MimeParser parser = new MimeParser(new ByteArrayInputStream(wbxml), RuntimeEnvironment.getApplication());
        assertTrue(parser.parse());
        assertEquals(1, parser.getSyncStatus());
        assertEquals(1, parser.getFetchStatus());
        assertEquals("7:1", parser.getServerId());
        assertEquals(900, parser.getMimeSize());
        assertEquals(1, parser.getMimeTruncated());
        // A complete document ends at its closing tags, so the parser does not report hitting the
        // end of the stream.
        assertFalse(parser.hasReachedEOF());
        assertEquals("Subject: x\n\nbody", read(parser.getMimeData()));

        // ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of "body";
        // keeping cut + 2 bytes ends the stream inside the MIMEData text, right after "bo".
        int cut = new String(wbxml, StandardCharsets.ISO_8859_1).indexOf("body");
        parser = new MimeParser(new ByteArrayInputStream(Arrays.copyOf(wbxml, cut + 2)),
                RuntimeEnvironment.getApplication());
        // A cut stream still parses as success; hasReachedEOF is what tells the caller the data is
        // partial, and the file keeps the bytes that did arrive.
        assertTrue(parser.parse());
        assertTrue(parser.hasReachedEOF());
        assertEquals("Subject: x\n\nbo", read(parser.getMimeData()));
    }

    @Test
    public void itemOperationsFileDataGoesAsBase64IntoTheAttachmentFolder() throws Exception {
        byte[] wbxml = WbxmlHelperTest.encode("<ItemOperations xmlns=\"ItemOperations:\" "
                + "xmlns:b=\"AirSyncBase:\"><Status>1</Status><Response><Fetch><Status>1</Status>"
                + "<b:FileReference>f</b:FileReference><Properties><b:ContentType>text/plain"
                + "</b:ContentType><Data>aGVsbG8gd29ybGQ=</Data></Properties></Fetch></Response>"
                + "</ItemOperations>");
        // The test never creates this directory, yet the file lands inside it, so the parser makes
        // the folder itself.
        File folder = new File(mFolder.getRoot(), "attachments");
        FileItemOperationParser parser = new FileItemOperationParser(folder.getPath(),
                new ByteArrayInputStream(wbxml));
        assertTrue(parser.parse());
        assertEquals(1, parser.getSyncStatus());
        assertEquals(1, parser.getFetchStatus());
        assertEquals("text/plain", parser.getContentType());
        // 16 is the character count of the Data text as sent, and the file holds that same text,
        // so the base64 is stored without decoding.
        assertEquals(16, parser.getContentLength());
        assertEquals(folder, new File(parser.getFilePath()).getParentFile());
        assertEquals("aGVsbG8gd29ybGQ=", read(parser.getFilePath()));
    }

    @Test
    public void anEmptyItemOperationsFileReplyReadsAsNone() throws Exception {
        // A zero-length body still builds a response object instead of failing.
        ResponseFileItemOperations response = new ResponseFileItemOperations(mFolder.getRoot().getPath(), ok(new byte[0]));
        assertEquals("download file : none\nfile type : none", response.toString());
        // With nothing parsed, the fetch status stays at 0.
        assertEquals(0, response.getFetchStatus());
    }

    @Test
    public void composeMailRepliesGiveTheStatusTheServerSent() throws Exception {
        // Each compose reply reports the Status text exactly as sent, whatever command name is on
        // the root element.
        assertEquals("119", new ResponseSendMail2010(composeStatus("SendMail", "119")).getStatus().value());
        assertEquals("150", new ResponseSmartReply2010(composeStatus("SmartReply", "150")).getStatus().value());
        assertEquals("150", new ResponseSmartForward2010(composeStatus("SmartForward", "150")).getStatus().value());
    }
}
