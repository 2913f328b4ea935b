/*
 * Deletes a folder on the server through a FolderDelete request and parses the reply into a
 * ResponseFolderDelete. The constructor builds the request from the given element on the base
 * class's client, logging the element when WBXML encoding fails. makeupResponse executes the
 * request and tells the notifier about each stage. Provisioning trouble ends in PolicyException,
 * whether it is flagged in the parsed body or returned as HTTP 403 or 449.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestFolderDelete;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseFolderDelete;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.FolderDeleteElement;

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

public final class CommandFolderDelete extends EASCommandBase<RequestFolderDelete, ResponseFolderDelete> {
    private static final Log log = AndLogFactory.getLog(CommandFolderDelete.class);

    public CommandFolderDelete(Context ctx, Properties prop, FolderDeleteElement folderDelete)
            throws EASClientException, EASVersionException, PolicyException,
                MalformedURLException, ProtocolException, ClientProtocolException,
                HttpResponseException, SSLException, UnknownHostException, SocketException,
                SocketTimeoutException, InterruptedIOException, IOException {
        super(ctx, prop);

        try {
            mRequest = new RequestFolderDelete(mClient, folderDelete);
            log.debug(mRequest);
        } catch (SetURIException ex) {
            // A bad URI is wrapped straight away; a WBXML encoding failure is logged with the
            // element before being wrapped.
            throw new EASClientException (ex);
        } catch(WbxmlException ex) {
            log.warn(" === FolderDelete request === \n" + folderDelete);
            throw new EASClientException (ex);
        }
    }


    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException, SocketTimeoutException,
                UnknownHostException,
                SSLException, PolicyException, EASClientException, InterruptedIOException, IOException {
        notifier.onRequestPrepared(mRequest);

        // onRequestPrepared has already run here, so listeners are told of the request even when
        // execution throws.
        HttpResponse httpResponse = mClient.execute(mRequest);

        notifier.onRequestExecuted(mRequest, httpResponse);

        try {
            mResponse = new ResponseFolderDelete(httpResponse);
            log.debug(mResponse);
            // Checked before notifying, so a reply that asks for provisioning is never passed to
            // onResponsePrepared and raises PolicyException instead.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException ex) {
            // WBXML parse failures reach callers as client errors.
            throw new EASClientException(ex);
        } catch (HttpResponseException ex) {
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === FolderDelete response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
                // A status of 403 or 449 is turned into PolicyException with the server's reason
                // phrase; any other status rethrows the HttpResponseException as it came.
                case 403:
                case 449:
                    throw new PolicyException(statusLine.getReasonPhrase());

                default:
                    throw ex;
            }
        }
    }
}
