/*
 * Fetches one attachment by name. The constructor builds a RequestGetAttachment on the inherited
 * client. makeupResponse sends it, wraps the reply in a ResponseGetAttachment and reports each
 * stage to a CommandNotifier. The other commands here check a provision flag, catch WbxmlException
 * and map 403, but this one does none of these and maps only HTTP 449 to PolicyException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestGetAttachment;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseGetAttachment;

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

public final class CommandGetAttachment extends
        EASCommandBase<RequestGetAttachment, ResponseGetAttachment> {

    /**
     * Only SetURIException from request building is caught, and it is turned into
     * EASClientException. Other checked exceptions from super or from the request constructor
     * reach the caller as they are.
     */
    public CommandGetAttachment(Context context, Properties props,
            String attachmentName) throws EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException,
            IOException {
        super(context, props);
        try {
            mRequest = new RequestGetAttachment(mClient, attachmentName);
            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        }
    }

    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException,
            SocketTimeoutException, UnknownHostException, SSLException,
            PolicyException, EASClientException, InterruptedIOException,
            IOException {
        // Listeners are called in a fixed order. onRequestPrepared comes before sending and
        // onRequestExecuted comes with the raw reply. onResponsePrepared comes only once the
        // response object has been built without error.
        notifier.onRequestPrepared(mRequest);
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);
        try {
            mResponse = new ResponseGetAttachment(httpResponse);
            log.debug(mResponse);
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (HttpResponseException e) {
            // When building the response raises HttpResponseException, the status line decides the
            // outcome. Status 449 gives a PolicyException with the reason phrase. Any other code,
            // such as 403 or 404, rethrows the original exception unchanged.
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === GetAttachment response === \n" + statusLine);
            if (statusLine.getStatusCode() == 449) {
                throw new PolicyException(statusLine.getReasonPhrase());
            } else {
                throw e;
            }
        }
    }

    /**
     * This one static logger serves every instance. It takes the debug dumps of request and
     * response and the error line for a failed status.
     */
    private static final Log log = AndLogFactory
            .getLog(CommandGetAttachment.class);
}
