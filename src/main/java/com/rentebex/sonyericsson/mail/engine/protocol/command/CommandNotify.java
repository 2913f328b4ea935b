/*
 * Sends one Notify request and parses its reply, following the same pattern as the other commands
 * here. The constructor encodes the element with the inherited client into mRequest.
 * makeupResponse executes it, keeps the notifier informed at each stage, and stores the parsed
 * reply in mResponse. Encoding and parsing failures become EASClientException, while provisioning
 * signals become PolicyException, whether they come from the parsed reply or from HTTP 403 or 449.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestNotify;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseNotify;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify.NotifyElement;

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
public final class CommandNotify extends EASCommandBase<RequestNotify, ResponseNotify> {

    private static final Log log = AndLogFactory.getLog(CommandNotify.class);

    /**
     * The base constructor must have set mClient before the request is built from it.
     */
    public CommandNotify(Context context, Properties props, NotifyElement notify) throws EASClientException, EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
            IOException {
        super(context, props);
        try {
            mRequest = new RequestNotify(mClient, notify);
            log.debug(mRequest);

        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // Logs the offending element before wrapping, so the input that failed to encode can
            // be inspected.
            log.warn(" === Notify request === \n" + notify);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws HttpResponseException, SocketException, SocketTimeoutException, UnknownHostException, SSLException, PolicyException,
            EASClientException, InterruptedIOException, IOException {
        // The notifier is told about the request before it is sent, then again after the raw HTTP
        // response arrives.
        notifier.onRequestPrepared(mRequest);
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);

        try {
            mResponse = new ResponseNotify(httpResponse);
            log.debug(mResponse);
            // The parsed reply can itself flag provisioning. Such a reply is turned into a
            // PolicyException, and because nothing below catches it, onResponsePrepared is
            // skipped.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            StatusLine st = httpResponse.getStatusLine();
            log.error(" === Notify response === \n" + st);
            // Reached only when parsing raises HttpResponseException. For example, 403 becomes a
            // PolicyException with the server's reason phrase, while 500 falls to default and the
            // original exception is rethrown.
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
