/*
 * Runs the newer smart-forward command, built from a SmartForwardElement plus separate MIME and
 * attachment files. The constructor encodes them into a RequestSmartForward2010 and wraps URI and
 * WBXML failures in EASClientException. makeupResponse executes the request, parses a
 * ResponseSmartForward2010 and reports each stage to the notifier. A reply whose parsed content
 * flags provisioning, or an HTTP status of 403 or 449, becomes PolicyException. Parse-time WBXML
 * errors keep their error type when wrapped.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSmartForward2010;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSmartForward2010;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.SmartForwardElement;

import java.io.File;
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

public final class CommandSmartForward2010 extends
        EASCommandBase<RequestSmartForward2010, ResponseSmartForward2010> {
    private static final Log log = AndLogFactory
            .getLog(CommandSmartForward2010.class);

    public CommandSmartForward2010(Context context,
            Properties aClientProperties,
            SmartForwardElement smartForwardData, File mime,
            File attachments) throws EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException,
            InterruptedIOException, IOException {
        // This must run before the request, which is built from mClient.
        super(context, aClientProperties);
        try {
            mRequest = new RequestSmartForward2010(mClient,
                    smartForwardData, mime, attachments);

            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            log.debug(" === SmartForward (2010 and later)request === \n"
                    + smartForwardData);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException,
            SocketTimeoutException, UnknownHostException, SSLException,
            PolicyException, EASClientException, InterruptedIOException,
            IOException {

        // The notifier sees prepared, then executed, then response prepared, and the last only
        // once parsing and the provision check pass.
        notifier.onRequestPrepared(mRequest);
        // This call is outside the try, so an HttpResponseException from execute itself is not
        // mapped to PolicyException here.
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);
        try {
            mResponse = new ResponseSmartForward2010(httpResponse);

            log.debug(mResponse);
            // This check comes before onResponsePrepared, so a reply that needs provisioning is
            // never handed to the notifier. The PolicyException raised here escapes both catch
            // clauses.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (HttpResponseException e) {
            StatusLine statusLine = httpResponse.getStatusLine();
            log
                    .error(" === SmartForward (2010 and later) response === \n"
                            + statusLine);
            // Status 449 or 403 turns into a PolicyException carrying the reason phrase. Any other
            // code, such as 500, rethrows the caught exception as is.
            switch (statusLine.getStatusCode()) {
            case 449:
            case 403:
                throw new PolicyException(statusLine.getReasonPhrase());
           default:
                throw e;
            }
        } catch (WbxmlException e) {
            throw new EASClientException(e, e.getErrorType());
        }
    }
}
