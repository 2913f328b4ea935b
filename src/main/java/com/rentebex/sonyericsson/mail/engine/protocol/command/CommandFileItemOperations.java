/*
 * Sends an ItemOperations request and parses the reply into a ResponseFileItemOperations, which
 * also receives a folder for attachments. The constructor keeps that folder and builds the request
 * from the element and a long id on the base class's client. makeupResponse executes the request,
 * reports each stage to the notifier and turns provisioning failures into PolicyException. Such a
 * failure may be shown either by the status in the parsed reply or by HTTP 449.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestFileItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseFileItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.rentebex.sonyericsson.mail.platform.EasConstants;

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

public class CommandFileItemOperations extends EASCommandBase<RequestFileItemOperations, ResponseFileItemOperations> {
    private static final Log log = AndLogFactory.getLog(CommandFileItemOperations.class);
    /**
     * Set once by the constructor and handed to the response when it is built, so makeupResponse
     * relies on the value given at construction.
     */
    private String mAttachmentFolder;

    public CommandFileItemOperations(Context ctx, Properties prop, ItemOperationsElement itemOperations, String attachmentFolder, String longId)
            throws EASClientException, EASVersionException, PolicyException,
                MalformedURLException, ProtocolException, ClientProtocolException,
                HttpResponseException, SSLException, UnknownHostException, SocketException,
                SocketTimeoutException, InterruptedIOException, IOException {
        super(ctx, prop);
        mAttachmentFolder = attachmentFolder;
        try {
            mRequest = new RequestFileItemOperations(mClient, itemOperations, longId);
            log.debug(mRequest);
        } catch (SetURIException ex) {
            // A URI failure is wrapped without logging, while a WBXML encoding failure below logs
            // the request element first.
            throw new EASClientException (ex);
        } catch(WbxmlException ex) {
            log.warn(" === ItemOperations request === \n" + itemOperations);
            throw new EASClientException (ex);
        }
    }


    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException, SocketTimeoutException,
                UnknownHostException, SSLException, PolicyException, EASClientException,
                InterruptedIOException, IOException {
        notifier.onRequestPrepared(mRequest);

        // The raw reply is passed to onRequestExecuted before any parsing, so listeners see it
        // even when parsing later fails.
        HttpResponse httpResponse = mClient.execute(mRequest);

        notifier.onRequestExecuted(mRequest, httpResponse);

        try {
            // The response receives the attachment folder along with the HTTP reply.
            mResponse = new ResponseFileItemOperations(mAttachmentFolder, httpResponse);
            log.debug(mResponse);

            // A provisioning status in the parsed reply stops the command before the notifier
            // hears of the response, raising PolicyException instead.
            if (EasConstants.EASGlobalErrorStatus.isProvisionError(mResponse.getSyncStatus())) {
                throw new PolicyException("Provision exception occured.");
            }

            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException ex) {
            // WBXML parse failures reach callers as client errors.
            throw new EASClientException(ex);
        } catch (HttpResponseException ex) {
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === ItemOperations response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
            // Status 449 becomes a PolicyException carrying the server's reason phrase, like a
            // provisioning status in the body; any other code rethrows the original exception.
            case 449:
                throw new PolicyException(statusLine.getReasonPhrase());
            default:
                throw ex;
            }
        }
    }


}
