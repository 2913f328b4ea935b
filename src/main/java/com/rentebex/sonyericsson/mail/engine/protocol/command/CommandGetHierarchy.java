/*
 * Asks the server for the folder hierarchy. The constructor builds a RequestGetHierarchy that
 * needs nothing beyond the inherited client. makeupResponse sends it, parses the reply into a
 * ResponseGetHierarchy and notifies a CommandNotifier at each stage, with mRequest and mResponse
 * holding the two halves of the exchange. A provision flag on the parsed reply, or HTTP 403 or
 * 449, ends in PolicyException, and WbxmlException is wrapped in EASClientException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestGetHierarchy;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseGetHierarchy;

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

public final class CommandGetHierarchy extends
        EASCommandBase<RequestGetHierarchy, ResponseGetHierarchy> {

    /**
     * This command takes no request element, so building the request can fail only with the caught
     * SetURIException, which is wrapped in EASClientException. Nothing is logged in that case.
     */
    public CommandGetHierarchy(Context context, Properties props)
            throws EASClientException, EASVersionException, PolicyException,
            MalformedURLException, ProtocolException,
            ClientProtocolException, HttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException {
        super(context, props);
        try {
            mRequest = new RequestGetHierarchy(mClient);
            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        }
    }

    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException, SocketTimeoutException,
            UnknownHostException, SSLException, PolicyException,
            EASClientException, InterruptedIOException, IOException {
        // execute is called outside the try. Network failures such as SocketTimeoutException
        // therefore bypass the status mapping below and reach the caller directly.
        notifier.onRequestPrepared(mRequest);
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);
        try {
            mResponse = new ResponseGetHierarchy(httpResponse);
            log.debug(mResponse);
            // This check runs before onResponsePrepared, so listeners never see a hierarchy reply
            // flagged for provisioning.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            // For example, a status of 449 yields a PolicyException whose message is the reason
            // phrase. A status of 401 falls to default and rethrows the original
            // HttpResponseException.
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === GetHierarchy response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
            case 403:
            case 449:
                throw new PolicyException(statusLine.getReasonPhrase());
            default:
                throw e;
            }
        }
    }

    private static final Log log = AndLogFactory
            .getLog(CommandGetHierarchy.class);
}
