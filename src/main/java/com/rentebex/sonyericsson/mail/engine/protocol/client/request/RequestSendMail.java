/*
 * Builds a SEND_MAIL request whose body is the given RFC 822 file, handled by the superclass. It
 * carries a save-in-sent flag that the base class can read through getSaveInSent(); the flag is
 * stored before the URI is set.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;

import java.io.File;

public class RequestSendMail extends EASRequestWithRfc822Body {

    static public final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.SEND_MAIL;
    
    /**
     * Boxed from the boolean constructor argument, so it is never null in this class.
     */
    private final Boolean mSaveInSent;
    
    public RequestSendMail(
            EASClient client, 
            File rfc822Flie,
            boolean saveInSent) throws SetURIException {
        super(client, rfc822Flie);
        // Set before setURI() so getSaveInSent() returns the caller's choice rather than null if
        // URI building reads it.
        mSaveInSent = saveInSent;
        setURI();
    }
    
    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
    
    @Override
    protected Boolean getSaveInSent() {
        return mSaveInSent;
    } 
}
