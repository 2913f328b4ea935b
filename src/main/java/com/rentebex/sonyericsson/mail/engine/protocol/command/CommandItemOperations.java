/*
 * Runs an item-operations exchange for one ItemOperationsElement and an extra longId string. Both
 * are passed through to RequestItemOperations, which is built in the constructor and kept in
 * mRequest. makeupResponse sends the request, parses the reply into a ResponseItemOperations and
 * calls the CommandNotifier hooks in request, executed, response order. A provision flag on the
 * reply, or HTTP 449, gives PolicyException. Any other HTTP error, including 403, rethrows the
 * original exception.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.ItemOperationsElement;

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

public final class CommandItemOperations extends
        EASCommandBase<RequestItemOperations, ResponseItemOperations> {

    /**
     * longId is handed to the request unchanged and not stored on the command. Request-building
     * failures of type SetURIException or WbxmlException are both wrapped in EASClientException.
     */
    public CommandItemOperations(Context context, Properties props,
                                 ItemOperationsElement itemOperations, String longId)
            throws EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException,
            IOException {
        super(context, props);
        try {
            mRequest = new RequestItemOperations(mClient, itemOperations, longId);
            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // Only the element is logged here, not longId, before the WbxmlException is wrapped
            // and thrown.
            log.warn(" === ItemOperations request === \n" + itemOperations);
            throw new EASClientException(e);
        }
    }

    protected void makeupResponse(CommandNotifier notifier) throws
            HttpResponseException, SocketException, SocketTimeoutException,
            UnknownHostException, SSLException, PolicyException,
            EASClientException, InterruptedIOException, IOException {
        // onRequestPrepared runs before anything goes over the network. If execute then fails, the
        // failure propagates and none of the later hooks are called.
        notifier.onRequestPrepared(mRequest);
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);
        try {
            mResponse = new ResponseItemOperations(httpResponse);
            log.debug(mResponse);
            // A flagged reply stops here with PolicyException, so onResponsePrepared sees only
            // unflagged replies.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            // The status line is logged at error level before it is mapped, so the server's status
            // stays visible even when the exception is rethrown.
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === ItemOperations response === \n" + statusLine);

            // Only 449 is mapped here. For example, a 449 reply raises a PolicyException with the
            // reason phrase, while a 403 reply goes to default and rethrows the
            // HttpResponseException as caught.
            switch (statusLine.getStatusCode()) {
                case 449:
                    throw new PolicyException(statusLine.getReasonPhrase());
                default:
                    throw e;
            }
        }
    }

    private static final Log log = AndLogFactory
            .getLog(CommandItemOperations.class);
}
