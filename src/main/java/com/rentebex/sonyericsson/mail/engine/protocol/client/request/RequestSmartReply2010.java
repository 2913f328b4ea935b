/*
 * Builds a SMART_REPLY request in which a ComposeMail SmartReply element and the raw message file
 * are serialized into one WBXML file. makeWbxml mirrors the forward variant except for the outer
 * tag. It checks that both files exist and that the element's identifiers are present, then writes
 * the client id, the source block, an optional save-in-sent tag and the embedded message.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.SmartReplyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.other.Serializer;

import java.io.File;
import java.io.IOException;

public class RequestSmartReply2010 extends EASRequestWithWbXmlRFC822FileBody {

    public final static EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SMART_REPLY;

    public RequestSmartReply2010(EASClient client, SmartReplyElement smartReply, File rfc822File, File wbxmlFile)
            throws SetURIException, WbxmlException {
        super(client, smartReply, rfc822File, wbxmlFile);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    protected boolean makeWbxml(File wbxmlFile, File rfc822File) throws IOException {
        // Returning false for a null or nonexistent file tells the caller that no body was
        // produced; the WBXML file must already exist before this runs.
        if (wbxmlFile == null || !wbxmlFile.exists()) {
            return false;
        }

        if (rfc822File == null || !rfc822File.exists()) {
            return false;
        }

        SmartReplyElement mail = (SmartReplyElement) getTopElement();
        Serializer s = new Serializer(wbxmlFile);

        // Either a long id alone or a folder id together with an item id identifies the source; a
        // null client id always fails, for example client id null with long id set still returns
        // false.
        if (null == mail.mClientId || (null == mail.mSource.mLongId && null == mail.mSource.mFolderId)
                || (null == mail.mSource.mLongId && null == mail.mSource.mItemId)) {
            return false;
        }

        // ComposeMail WBXML tokens: SmartReply, ClientId, Source (FolderId, ItemId, LongId, InstanceId),
        // SaveInSentItems, Mime
        s.start(1351).data(1361, mail.mClientId.value());
        s.start(1355)
            .data(1356, getValue(mail.mSource.mFolderId))
            .data(1357, getValue(mail.mSource.mItemId))
            .data(1358, getValue(mail.mSource.mLongId))
            .data(1359, getValue(mail.mSource.mInstanceId))
            .end();
        // Only the exact string "true" adds the empty flag tag; a null value compares unequal and
        // adds nothing.
        if (TextUtils.equals(getValue(mail.mSaveInSentItems), "true")) {
            s.tag(1352);
        }
        s.dataFile(1360, rfc822File);
        s.end().done();
        return true;
    }
}
