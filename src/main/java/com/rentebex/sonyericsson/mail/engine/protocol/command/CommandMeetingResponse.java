/*
 * Sends the user's answer to a meeting request, described by a MeetingResponseElement. The
 * constructor builds a RequestMeetingResponse on the inherited client and keeps it in mRequest.
 * makeupResponse sends it, parses the reply into mResponse and reports each stage to a
 * CommandNotifier. A provision flag on the parsed reply, or HTTP 403 or 449, raises
 * PolicyException. WbxmlException and SetURIException are turned into EASClientException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestMeetingResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseMeetingResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.MeetingResponseElement;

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

public final class CommandMeetingResponse extends
        EASCommandBase<RequestMeetingResponse, ResponseMeetingResponse> {

    /**
     * The element is consumed by the request constructor and not kept. A WbxmlException while
     * building the request is logged with the element and then wrapped, and a SetURIException is
     * wrapped without logging.
     */
    public CommandMeetingResponse(Context context, Properties props,
            MeetingResponseElement meetingResponse) throws
            EASClientException, EASVersionException, PolicyException,
            MalformedURLException, ProtocolException,
            ClientProtocolException, HttpResponseException,
            SSLException, UnknownHostException, SocketException,
            SocketTimeoutException, InterruptedIOException, IOException {
        super(context, props);
        try {
            mRequest = new RequestMeetingResponse(mClient, meetingResponse);
            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // The element's text form goes to the warn log so the input that failed to build is on
            // record once the original exception is wrapped.
            log.warn(" === MeetingResponse request === \n" + meetingResponse);
            throw new EASClientException(e);
        }
    }

    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException,
            SocketTimeoutException, UnknownHostException, SSLException,
            PolicyException, EASClientException, InterruptedIOException,
            IOException {
        // The hook order is fixed: prepared, executed with the raw reply, then response prepared.
        // The last hook runs only if parsing succeeds and no provision flag is set.
        notifier.onRequestPrepared(mRequest);
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);
        try {
            mResponse = new ResponseMeetingResponse(httpResponse);
            log.debug(mResponse);
            // A reply flagged for provisioning is reported as PolicyException. The parsed
            // mResponse is already assigned at this point, even though listeners are not told.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            // For example, a status of 403 or 449 yields a PolicyException holding the reason
            // phrase. A status of 503 reaches default and rethrows the caught
            // HttpResponseException.
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === MeetingResponse response === \n" + statusLine);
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
     * This one static logger serves the constructor and makeupResponse for all instances of the
     * class.
     */
    private static final Log log = AndLogFactory
            .getLog(CommandMeetingResponse.class);
}
