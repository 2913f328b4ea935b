/*
 * Runs a folder-update exchange as one command. The constructor builds a RequestFolderUpdate from
 * the given FolderUpdateElement on the inherited client. makeupResponse then sends it, parses the
 * reply into a ResponseFolderUpdate and reports each stage to a CommandNotifier. The request is
 * kept in mRequest and the parsed reply in mResponse, so makeupResponse depends on the constructor
 * having finished. A provision flag on the reply, or HTTP 403 or 449, ends in PolicyException, and
 * WbxmlException and SetURIException are wrapped in EASClientException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestFolderUpdate;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseFolderUpdate;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.FolderUpdateElement;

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

public final class CommandFolderUpdate extends
        EASCommandBase<RequestFolderUpdate, ResponseFolderUpdate> {

    /**
     * Request building handles only SetURIException and WbxmlException, and both are rethrown as
     * EASClientException so the caller sees one client error type. Any other checked exception
     * from super or from the request constructor passes to the caller unchanged.
     */
    public CommandFolderUpdate(Context context, Properties props,
            FolderUpdateElement folderUpdate) throws EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException,
            IOException {
        super(context, props);
        try {
            mRequest = new RequestFolderUpdate(mClient, folderUpdate);
            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // The input element is logged at warn level before wrapping, so the content that
            // failed to build can be read from the log.
            log.warn(" === FolderUpdate request === \n" + folderUpdate);
            throw new EASClientException(e);
        }
    }

    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException,
            SocketTimeoutException, UnknownHostException, SSLException,
            PolicyException, EASClientException, InterruptedIOException,
            IOException {
        // Listeners hear about the request before it is sent and get the raw HttpResponse right
        // after. execute sits outside the try, so its network failures reach the caller without
        // the status mapping below.
        notifier.onRequestPrepared(mRequest);
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);
        try {
            mResponse = new ResponseFolderUpdate(httpResponse);
            log.debug(mResponse);
            // A reply that parses can still carry a provision flag. Throwing here means
            // onResponsePrepared is reached only for replies without that flag.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            // Response building raised an HTTP error, so the raw status line decides the outcome.
            // For example, 403 or 449 becomes a PolicyException carrying the reason phrase, while
            // 500 falls to default and the original exception is rethrown.
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === FolderUpdate response === \n" + statusLine);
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
            .getLog(CommandFolderUpdate.class);
}
