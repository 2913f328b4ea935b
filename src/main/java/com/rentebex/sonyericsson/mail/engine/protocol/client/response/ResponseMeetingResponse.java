/*
 * Wraps a MeetingResponse HTTP reply. After the superclass handles the response, the constructor
 * turns the root element into a typed MeetingResponse element, and getResult exposes that
 * element's result array.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.MeetingResponseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.ResultElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public final class ResponseMeetingResponse extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.MEETING_RESPONSE;
    
    private static final Log log = AndLogFactory.getLog(ResponseMeetingResponse.class);

    private MeetingResponseElement mMeetingResponse;

    public ResponseMeetingResponse(HttpResponse response) throws HttpResponseException,
            WbxmlException {
        super(response);
        
        // If building the element throws EASResponseException, the field stays null and
        // construction still succeeds; getTopElement then returns null and getResult returns null
        // instead of an array.
        try {
            mMeetingResponse = MeetingResponseElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // Nothing to worry about
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public MeetingResponseElement getTopElement() {
        return mMeetingResponse;
    }
    
    /**
     * Returns the element's own result array field directly, or null when the top element was
     * never built.
     */
    public ResultElement[] getResult() {
        return mMeetingResponse != null ? mMeetingResponse.mResult : null;
    }
}
