/*
 * Creates a folder on the server through a FolderCreate request and parses the reply into a
 * ResponseFolderCreate. The constructor builds the request from the given element on the base
 * class's client and wraps URI and WBXML failures as EASClientException. makeupResponse executes
 * the request and reports each stage to the notifier. It turns provisioning failures into
 * PolicyException, whether they are flagged in the parsed reply or signalled by HTTP 403 or 449.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestFolderCreate;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseFolderCreate;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.FolderCreateElement;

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

public final class CommandFolderCreate extends EASCommandBase<RequestFolderCreate, ResponseFolderCreate> {
    private static final Log log = AndLogFactory.getLog(CommandFolderCreate.class);


    public CommandFolderCreate(Context ctx, Properties prop, FolderCreateElement folderCreate)
            throws EASClientException, EASVersionException, PolicyException,
                MalformedURLException, ProtocolException, ClientProtocolException,
                HttpResponseException, SSLException, UnknownHostException, SocketException,
                SocketTimeoutException, InterruptedIOException, IOException {
        super(ctx, prop);

        try {
            mRequest = new RequestFolderCreate(mClient, folderCreate);
            log.debug(mRequest);
        } catch (SetURIException ex) {
            // URI failures are wrapped without logging; WBXML failures below log the element
            // first.
            throw new EASClientException (ex);
        } catch(WbxmlException ex) {
            log.warn(" === FolderCreate request === \n" + folderCreate);
            throw new EASClientException (ex);
        }
    }


    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException, SocketTimeoutException,
                UnknownHostException, SSLException, PolicyException, EASClientException,
                InterruptedIOException, IOException {
        // The notifier is told that the request is prepared, then executed with the raw reply,
        // then that the response is prepared; the last step is skipped when parsing fails or
        // provisioning is flagged.
        notifier.onRequestPrepared(mRequest);

        HttpResponse httpResponse = mClient.execute(mRequest);

        notifier.onRequestExecuted(mRequest, httpResponse);

        try {
            mResponse = new ResponseFolderCreate(httpResponse);
            log.debug(" === FolderCreate response === \n" + mResponse);
            // A provisioning flag in the body aborts before onResponsePrepared, so listeners never
            // receive that response.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException ex) {
            // WBXML parse failures reach callers as client errors.
            throw new EASClientException(ex);
        } catch (HttpResponseException ex) {
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === FolderCreate response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
                // 403 and 449 both fall through to PolicyException with the reason phrase; every
                // other status rethrows the original HttpResponseException.
                case 403:
                case 449:
                    throw new PolicyException(statusLine.getReasonPhrase());
                default:
                    throw ex;
            }
        }
    }
}
