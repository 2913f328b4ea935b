/*
 * Requests item estimates for the folders described by a GetItemEstimateElement. The constructor
 * builds a RequestGetItemEstimate on the inherited client and keeps it in mRequest. makeupResponse
 * sends that request, parses the reply into mResponse as a ResponseGetItemEstimate and reports to
 * a CommandNotifier before sending, after sending and after parsing. Failures are sorted into two
 * kinds: WbxmlException and SetURIException become EASClientException, and a provision flag or
 * HTTP 403 or 449 becomes PolicyException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestGetItemEstimate;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseGetItemEstimate;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate.GetItemEstimateElement;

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

public final class CommandGetItemEstimate extends
        EASCommandBase<RequestGetItemEstimate, ResponseGetItemEstimate> {

    /**
     * The element is used only to build the request and is not stored. If building fails with
     * WbxmlException, the element is logged so the bad input can still be seen after the exception
     * is wrapped.
     */
    public CommandGetItemEstimate(Context context, Properties props,
            GetItemEstimateElement getItemEstimate) throws EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException,
            IOException {
        super(context, props);
        try {
            mRequest = new RequestGetItemEstimate(mClient, getItemEstimate);
            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // The log is written at warn level rather than error, because the failure is reported
            // to the caller through the EASClientException thrown next.
            log.warn(" === GetItemEstimate request === \n" + getItemEstimate);
            throw new EASClientException(e);
        }
    }

    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException,
            SocketTimeoutException, UnknownHostException, SSLException,
            PolicyException, EASClientException, InterruptedIOException,
            IOException {
        // The raw HttpResponse goes to the notifier before any parsing. A listener therefore sees
        // the reply even when parsing later fails.
        notifier.onRequestPrepared(mRequest);
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);
        try {
            mResponse = new ResponseGetItemEstimate(httpResponse);
            log.debug(mResponse);
            // The provision flag is checked after parsing succeeds and before listeners are told.
            // This turns a flagged reply into PolicyException instead of a normal result.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }

            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            // The HTTP status is read back from the raw response, not from the exception. For
            // example, 403 or 449 becomes a PolicyException with the server's reason phrase, and
            // any other status rethrows e.
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === GetItemEstimate response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
            case 403:
            case 449:
                throw new PolicyException(statusLine.getReasonPhrase());
            default:
                throw e;
            }
        }
    }

    /**
     * This logger is declared after the methods but is static, so it is ready before any
     * constructor or makeupResponse call uses it.
     */
    private static final Log log = AndLogFactory
            .getLog(CommandGetItemEstimate.class);

}
