/*
 * Sends a ValidateCert element as a WBXML body under the VALIDATE_CERT command, setting the
 * request URI once the body is in place.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.request;

import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert.ValidateCertElement;

public final class RequestValidateCert extends EASRequestWithWbXmlBody {

    public final static EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.VALIDATE_CERT;

    /**
     * A failure in either step, building the body or setting the URI, propagates out, so no
     * instance exists without both.
     */
    public RequestValidateCert(EASClient client, ValidateCertElement provision) throws SetURIException, WbxmlException {
        super(client, provision);
        setURI();
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }
}
