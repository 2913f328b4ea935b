/*
 * Parses a ValidateCert reply body into a ValidateCertElement and offers its overall status and
 * its per-certificate status entries. A WbxmlException from the superclass aborts construction. An
 * EASResponseException while building the element is swallowed, leaving mValidateCert null so that
 * every getter returns null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.client.response;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert.CertificateStatusEelement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert.ValidateCertElement;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;

/**
 * Response for the ValidateCert command.
 * 
 */
public final class ResponseValidateCert extends EASResponseWithWbxmlBody {
    /** The command represented. */
    public static final EASCommandBase.EASCommand COMMAND = EASCommandBase.EASCommand.VALIDATE_CERT;
    private static final Log log = AndLogFactory.getLog(ResponseValidateCert.class);

    private ValidateCertElement mValidateCert;

    public ResponseValidateCert(final HttpResponse response) throws HttpResponseException, WbxmlException {
        super(response);
        try {
            // The field stays null when the root does not form a valid ValidateCertElement.
            // Construction still succeeds in that case.
            mValidateCert = ValidateCertElement.createInstance(getRootElement());
        } catch (EASResponseException e) {
            // mValidateCert remains null
        }
    }

    @Override
    public EASCommandBase.EASCommand getCommand() {
        return COMMAND;
    }

    @Override
    public ValidateCertElement getTopElement() {
        return mValidateCert;
    }

    /**
     * This is the status of the whole request. Per-certificate results come from getCertificate.
     */
    public StatusElement getStatus() {
        return (mValidateCert != null) ? mValidateCert.mStatus : null;
    }

    /**
     * Returns the element's array field as it is. The result is null both when the response is
     * missing and when no certificate entries were parsed.
     */
    public CertificateStatusEelement[] getCertificate() {
        return (mValidateCert != null) ? mValidateCert.mCertificate : null;
    }

}
