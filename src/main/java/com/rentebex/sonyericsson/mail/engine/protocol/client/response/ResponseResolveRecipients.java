/*
 * Holds the server's reply to the recipient-resolution command. The base class reads the WBXML
 * body, and the constructor builds a ResolveRecipientsElement from its root. If that throws
 * EASResponseException, the element stays null, and getTopElement, getStatus and getResponse then
 * return null instead of failing.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.ResolveRecipientsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.ResponseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.StatusElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

public final class ResponseResolveRecipients extends EASResponseWithWbxmlBody {

    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.RESOLVE_RECIPIENTS;
    private static final Log log = AndLogFactory.getLog(ResponseResolveRecipients.class);

    /**
     * Null when parsing failed; the accessors check it before reading mStatus or mResponse.
     */
    private ResolveRecipientsElement mResolveRecipients;

    public ResponseResolveRecipients(HttpResponse httpResponse) throws HttpResponseException,
            WbxmlException {
        super(httpResponse);

        try {
            // A parse exception is absorbed here, but the HttpResponseException and WbxmlException
            // raised by the base constructor still reach the caller.
            mResolveRecipients = ResolveRecipientsElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // left unparsed
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {

        return COMMAND;
    }

    @Override
    public ResolveRecipientsElement getTopElement() {

        return mResolveRecipients;
    }

    /**
     * Gets the parsed "Status" element.
     *
     * @return "Status" element. <code>null</code> if not parsed.
     */
    public StatusElement getStatus() {

        return (mResolveRecipients != null ? mResolveRecipients.mStatus : null);
    }

    /**
     * Gets the parsed "Response" element.
     *
     * @return "Response" array.
     * <code>null</code> if not parsed.
     */
    public ResponseElement[] getResponse() {

        return (mResolveRecipients != null ? mResolveRecipients.mResponse : null);
    }
}
