/*
 * Wraps a MeetingResponse element in a WBXML-bodied request tagged MEETING_RESPONSE. The
 * superclass encodes the element, then the URI is set; either step may throw the declared
 * exceptions.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.MeetingResponseElement;

public final class RequestMeetingResponse extends EASRequestWithWbXmlBody {

    /**
     * Readable without an instance; getCommand() returns this same value for every request of this
     * class.
     */
    static public final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.MEETING_RESPONSE;
    
    public RequestMeetingResponse(EASClient client, MeetingResponseElement meetingResponse)
    throws WbxmlException, SetURIException {
        super(client, meetingResponse);
        setURI();
    }
    
    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }        
}
