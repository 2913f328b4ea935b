/*
 * Builds a SEND_MAIL request whose WBXML body embeds the contents of an RFC 822 file. The
 * superclass receives the SendMail element and both files; makeWbxml() writes the encoded body
 * into the WBXML file, reading client id and save-in-sent settings from the top element. That
 * element must be a SendMailElement, because makeWbxml() casts it.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.SendMailElement;
import com.rentebex.sonyericsson.mail.engine.protocol.other.Serializer;

import java.io.File;
import java.io.IOException;

public class RequestSendMail2010 extends EASRequestWithWbXmlRFC822FileBody {
    
    static public final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEND_MAIL;
    
    public RequestSendMail2010(    
            EASClient client, 
            SendMailElement sendMail,
            File rfc822File,
            File wbxmLFile
            ) throws SetURIException, WbxmlException {
        super(client, sendMail, rfc822File, wbxmLFile);
        setURI();
    }
    
    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
    
    @Override
    protected boolean makeWbxml(File wbxmlFile, File rfc822File) throws IOException {

        // Stays false on every path that skips writing, so the caller can tell whether the WBXML
        // file holds a body.
        boolean written = false;
        
        // Both files must be non-null and already exist; for example, a missing RFC 822 file makes
        // the method return false without writing anything.
        if (wbxmlFile != null && wbxmlFile.exists() 
                && rfc822File != null && rfc822File.exists()) {
    
            SendMailElement mail = (SendMailElement)getTopElement();
            // Without a client id nothing is written and false is returned.
            if (mail.mClientId != null) {
                // WBXML tokens: SendMail, ClientId, SaveInSentItems, Mime
                Serializer serial = new Serializer(wbxmlFile);
                serial.start(1349)
                    .data(1361, mail.mClientId.value());    
                // TextUtils.equals is exact and null-aware, so a value of "True", "1" or null
                // leaves the optional tag out; only "true" adds it.
                if (TextUtils.equals(getValue(mail.mSaveInSentItems), "true")) {
                    serial.tag(1352);
                }
                // The RFC 822 file's contents are written into the WBXML stream by the serializer,
                // after the id and optional tag.
                serial.dataFile(1360, rfc822File);
                serial.end().done();
                written = true;
            }
        }
        // True only when the serializer ran to done(); an IOException from it propagates instead.
        return written;
    }
}
