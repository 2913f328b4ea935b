/*
 * Tests the WBXML layer by repeating the steps of the request and response classes. Going out,
 * element objects write request XML, kXML parses it into a Document, and WbxmlHelper's serializer
 * turns that into bytes. Coming in, WbxmlHelper's parser reads bytes into a Document whose root
 * element feeds the createInstance factories. Request tests compare exact bytes, response tests
 * check the fields of the parsed elements, and the last test feeds broken streams and checks the
 * IOException messages.
 */
package com.rentebex.sonyericsson.mail.engine.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CommandsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.FetchElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.GetChangesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.WindowSizeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.ReadElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.AddElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.TypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.EASProvisionDocElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;
import org.kxml2.kdom.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class WbxmlHelperTest {

    /** The steps of EASRequestWithWbXmlBody: element XML text, kXML document, WBXML. */
    public static byte[] encode(String xml) throws Exception {
        // The request is parsed as text XML first so kXML can rebuild it as a Document that the
        // WBXML serializer can write.
        XmlPullParser xp = XmlHelper.createParser(true);
        // A null encoding leaves the pull parser to work out the encoding from the UTF-8 bytes.
        xp.setInput(new ByteArrayInputStream(xml.getBytes("UTF-8")), null);
        Document document = new Document();
        document.parse(xp);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XmlSerializer xs = WbxmlHelper.createSerializer();
        xs.setOutput(bos, null);
        // document.write replays the tree through the serializer, and bos then holds the whole
        // WBXML body, header included.
        document.write(xs);
        return bos.toByteArray();
    }

    static byte[] encode(TopLevelElement top) throws Exception {
        // The request XML is built for EAS 14.0, and the version decides which elements are
        // written, which the expected bytes below depend on.
        return encode(top.makeupRequestXML(new StringBuffer(), EASVersion.EAS_14_0).toString());
    }

    /** The steps of EASResponseWithWbxmlBody. */
    public static Document decode(byte[] wbxml) throws Exception {
        XmlPullParser parser = WbxmlHelper.createParser(false);
        parser.setInput(new ByteArrayInputStream(wbxml), null);
        Document document = new Document();
        // The result has the same shape encode starts from, so element factories can read bytes
        // written by hand or by encode.
        document.parse(parser);
        return document;
    }

    private static CollectionElement emailCollection(CommandsElement commands) {
        // A fixed email collection with sync key 5, collection id 7, GetChanges false and a window
        // size of 10, which the Sync tests reuse.
        return CollectionElement.createInstance(ClassElement.EMAIL, SyncKeyElement.createInstance("5"),
                null, CollectionIdElement.createInstance("7"), null, null,
                GetChangesElement.createInstance(false), WindowSizeElement.createInstance(10), null,
                commands);
    }

    @Test
    public void syncChangeRequestEncodesToTheSpecTokens() throws Exception {
        // Read is set to READ, and every other email property and ApplicationData part is null.
        ApplicationDataElement read = ApplicationDataElement.createInstance(
                ApplicationDataElement.EmailProperties.createInstance(ReadElement.READ, null, null),
                null, null, null);
        // One collection holding one Change for server id 7:1.
        SyncElement sync = SyncElement.createInstance(new CollectionElement[] { emailCollection(
                CommandsElement.createInstance(new ChangeElement[] { ChangeElement.createInstance("7:1", read) })) });

        // Class is left out at 14.0; Read is Email page 2, token 0x15.
        assertArrayEquals(new byte[] {
                0x03, 0x01, 0x6A, 0x00, 0x45, 0x5C, 0x4F,
                0x4B, 0x03, '5', 0x00, 0x01, 0x52, 0x03, '7', 0x00, 0x01,
                0x53, 0x03, '0', 0x00, 0x01, 0x55, 0x03, '1', '0', 0x00, 0x01,
                0x56, 0x48, 0x4D, 0x03, '7', ':', '1', 0x00, 0x01,
                0x5D, 0x00, 0x02, 0x55, 0x03, '1', 0x00, 0x01,
                0x01, 0x01, 0x01, 0x01, 0x01, 0x01 }, encode(sync));
    }

    @Test
    public void folderSyncResponseDecodesIntoItsElements() throws Exception {
        // A FolderSync response written by hand with one Add entry and fed straight to decode.
        byte[] wbxml = { 0x03, 0x01, 0x6A, 0x00, 0x00, 0x07, 0x56,
                0x4C, 0x03, '1', 0x00, 0x01, 0x52, 0x03, '2', 0x00, 0x01,
                0x4E, 0x57, 0x03, '1', 0x00, 0x01,
                0x4F, 0x48, 0x03, '5', 0x00, 0x01, 0x49, 0x03, '0', 0x00, 0x01,
                0x47, 0x03, 'I', 'n', 'b', 'o', 'x', 0x00, 0x01, 0x4A, 0x03, '2', 0x00, 0x01,
                0x01, 0x01, 0x01 };
        Document document = decode(wbxml);
        // The decoder must give the root its namespace string with the trailing colon that the
        // element classes use.
        assertEquals("FolderHierarchy:", document.getRootElement().getNamespace());

        // createInstance walks the root's children into fields, which are then read back: status,
        // sync key, change count and the Add fields.
        FolderSyncElement folderSync = FolderSyncElement.createInstance(document.getRootElement());
        // Status and folder type resolve to shared constants, so assertSame checks identity and
        // not just equal values.
        assertSame(com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.StatusElement.SUCCESS,
                folderSync.mStatus);
        assertEquals("2", folderSync.mSyncKey.value());
        assertEquals("1", folderSync.mChanges.mCount.value());
        // mAdd is an array, and the single Add lands at index 0.
        AddElement add = folderSync.mChanges.mAdd[0];
        assertEquals("5", add.mServerId.value());
        assertEquals("Inbox", add.mDisplayName.value());
        assertSame(TypeElement.DEFAULT_INBOX_FOLDER, add.mType);
    }

    @Test
    public void provisionDocKeepsEveryListedApplication() throws Exception {
        // The doc is built through encode so that Hash and ApplicationName repeat inside their
        // lists; the toString output must show every repeated entry.
        byte[] wbxml = encode("<EASProvisionDoc xmlns=\"Provision:\"><ApprovedApplicationList>"
                + "<Hash>AAA</Hash><Hash>BBB</Hash></ApprovedApplicationList><UnapprovedInROMApplicationList>"
                + "<ApplicationName>Cam</ApplicationName><ApplicationName>Fm</ApplicationName>"
                + "</UnapprovedInROMApplicationList></EASProvisionDoc>");
        String doc = EASProvisionDocElement.createInstance(decode(wbxml).getRootElement()).toString();
        assertTrue(doc, doc.contains("Hash: AAA") && doc.contains("Hash: BBB"));
        assertTrue(doc, doc.contains("ApplicationName: Cam") && doc.contains("ApplicationName: Fm"));
    }

    @Test
    public void syncResponseWithAddAndFetchDecodesIntoItsElements() throws Exception {
        // Building the request tells ApplicationData to read mail, as in SyncItemsJob.
        emailCollection(null);
        // Email and AirSyncBase children sit inside AirSync's ApplicationData, so the encoded
        // stream has to switch between namespaces and the decoder has to follow.
        byte[] wbxml = encode("<Sync xmlns=\"AirSync:\" xmlns:e=\"Email:\" xmlns:b=\"AirSyncBase:\">"
                + "<Collections><Collection><SyncKey>6</SyncKey><CollectionId>7</CollectionId>"
                + "<Status>1</Status><Commands><Add><ServerId>7:2</ServerId><ApplicationData>"
                + "<e:Subject>Hi</e:Subject><e:Read>0</e:Read>"
                + "<b:Body><b:Type>1</b:Type><b:Data>Hello &amp; bye</b:Data></b:Body>"
                + "</ApplicationData></Add></Commands><Responses><Fetch><ServerId>7:1</ServerId>"
                + "<Status>8</Status></Fetch></Responses></Collection></Collections></Sync>");

        // The same bytes are decoded and built into elements, the reverse of the request path.
        SyncElement sync = SyncElement.createInstance(decode(wbxml).getRootElement());
        CollectionElement collection = sync.mCollections.mCollection[0];
        assertSame(StatusElement.SUCCESS, collection.mStatus);
        assertEquals("6", collection.mSyncKey.value());
        com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.AddElement add =
                collection.mCommands.mAdd[0];
        assertEquals("7:2", add.mServerId.value());
        assertEquals("Hi", add.mApplicationData.mEmail.mSubject.value());
        // Read 0 resolves to the UNREAD constant.
        assertSame(ReadElement.UNREAD, add.mApplicationData.mEmail.mRead);
        // The AirSyncBase body is told from the Email one by its namespace.
        assertEquals("Hello & bye", add.mApplicationData.mBody.mData.value());
        FetchElement fetch = collection.mResponses.mFetch[0];
        assertEquals("7:1", fetch.mServerId.value());
        // Fetch status 8 resolves to OBJECT_NOT_FOUND through getStatus.
        assertSame(StatusElement.OBJECT_NOT_FOUND, fetch.getStatus());
    }

    @Test
    public void malformedStreamsFailWithTheTextsTheResponseMaps() throws Exception {
        // A complete small stream; the first case keeps only its first 10 bytes, so that stream
        // stops early.
        byte[] folderSync = { 0x03, 0x01, 0x6A, 0x00, 0x00, 0x07, 0x56, 0x4C, 0x03, '1', 0x00, 0x01, 0x01 };
        // Each case pairs a broken stream with a fragment that its IOException message must
        // contain, so the decoder may add detail around that fragment.
        Object[][] cases = {
            { Arrays.copyOf(folderSync, 10), "Unexpected EOF" },
            { new byte[] { 0x03, 0x01, 0x6A, 0x02, 'a', 0x00, 0x45, 0x01 }, "ActiveSync do not use String tables" },
            { new byte[] { 0x03, 0x01, 0x6A, 0x00, 0x00, 0x63, 0x45, 0x01 }, "invalid sp" },
            { new byte[] { 0x03, 0x01, 0x6A, 0x00, 0x45, (byte) 0xC3, (byte) 0x8F, (byte) 0xFF,
                    (byte) 0xFF, (byte) 0xFF, 0x7F, 0x01 }, "Cannot be minus value" },
        };
        for (Object[] c : cases) {
            try {
                decode((byte[]) c[0]);
                // fail throws AssertionError, which the IOException catch does not take, so a
                // stream that decodes without error still fails the test.
                fail("no failure for " + c[1]);
            } catch (IOException e) {
                // The actual message is also the assertion label, so a mismatch shows what the
                // decoder said.
                assertTrue(e.getMessage(), e.getMessage().contains((String) c[1]));
            }
        }
    }
}
