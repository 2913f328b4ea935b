/*
 * Wraps one ResolveRecipients exchange. The constructor encodes the element with the inherited
 * client into mRequest, and makeupResponse executes it and parses the reply into mResponse. The
 * notifier is called in a fixed sequence: before sending, after the HTTP response arrives, and
 * after parsing succeeds. Parse errors become EASClientException. Provisioning trouble becomes
 * PolicyException, whether the parsed reply flags it or the server answers 403 or 449.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestResolveRecipients;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseResolveRecipients;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients.ResolveRecipientsElement;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * Creates request and response objects for wbxml and executes/returns them.
 */
public final class CommandResolveRecipients extends
        EASCommandBase<RequestResolveRecipients, ResponseResolveRecipients> {

    private static final Log log = AndLogFactory.getLog(CommandResolveRecipients.class);

    /**
     * mClient comes from the base constructor and has to be ready before the request is built from
     * it.
     */
    public CommandResolveRecipients(Context context, Properties props, ResolveRecipientsElement resolveRecipients)
            throws EASClientException, EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException, HttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
            IOException {
        super(context, props);
        try {
            mRequest = new RequestResolveRecipients(mClient, resolveRecipients);
            log.debug(mRequest);

        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // Logs the recipients element at warn level before wrapping, so the input that failed
            // to encode can be inspected.
            log.warn(" === ResolveRecipients request === \n" + resolveRecipients);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws HttpResponseException,
            SocketException, SocketTimeoutException, UnknownHostException, SSLException,
            PolicyException, EASClientException, InterruptedIOException, IOException {
        // The notifier sees the request before it is sent, so a listener can act on it ahead of
        // execution.
        notifier.onRequestPrepared(mRequest);
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);

        try {
            // Parsing runs inside the try, so HTTP failures raised here are mapped below. Failures
            // from execute above are not mapped.
            mResponse = new ResponseResolveRecipients(httpResponse);
            log.debug(mResponse);
            // A reply that flags provisioning is turned into a PolicyException. No handler below
            // catches it, so the caller gets it and onResponsePrepared is never called for that
            // reply.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            StatusLine st = httpResponse.getStatusLine();
            log.error(" === ResolveRecipients response === \n" + st);
            // A 403 or 449 becomes a PolicyException built from the reason phrase. Any other code,
            // for example 404, rethrows the exception as it was caught.
            switch (st.getStatusCode()) {
                case 403:
                case 449:
                    throw new PolicyException(st.getReasonPhrase());

                default:
                    throw e;
            }
        }
    }
}
