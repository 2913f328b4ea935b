/*
 * Runs a FolderSync request and parses the reply into a ResponseFolderSync, noting the host named
 * by the server when it answers with status 451. The constructor builds the request from the given
 * element on the base class's client and wraps URI and WBXML failures as EASClientException.
 * makeupResponse executes the request, notifies each stage and maps provisioning failures, whether
 * flagged in the body or signalled by HTTP 403 or 449, to PolicyException. getRedirectHost exposes
 * the host stored on a 451.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestFolderSync;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseFolderSync;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.FolderSyncElement;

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

public final class CommandFolderSync extends EASCommandBase<RequestFolderSync, ResponseFolderSync> {
    private static final Log log = AndLogFactory.getLog(CommandFolderSync.class);

    /**
     * Null until a 451 reply; it is then set from that reply and kept through later runs.
     */
    private String mRedirectHost = null;

    public CommandFolderSync(Context ctx, Properties prop, FolderSyncElement folderSync)
            throws EASClientException, EASVersionException, PolicyException,
                MalformedURLException, ProtocolException, ClientProtocolException,
                HttpResponseException, SSLException, UnknownHostException, SocketException,
                SocketTimeoutException, InterruptedIOException, IOException {
        super(ctx, prop);

        try {
            mRequest = new RequestFolderSync(mClient, folderSync);
            log.debug(mRequest);
        } catch (SetURIException ex) {
            // URI failures are wrapped without logging; WBXML failures below log the element
            // first.
            throw new EASClientException (ex);
        } catch(WbxmlException ex) {
            log.warn(" === FolderSync request === \n" + folderSync);
            throw new EASClientException (ex);
        }
    }

    /**
     * Only the 451 path sets this, and that path also throws, so the host is read after catching
     * the HttpResponseException; it returns null otherwise.
     */
    public String getRedirectHost() {
        return mRedirectHost;
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException, SocketTimeoutException,
                UnknownHostException, SSLException, PolicyException, EASClientException,
                InterruptedIOException, IOException {
        notifier.onRequestPrepared(mRequest);

        HttpResponse httpResponse = mClient.execute(mRequest);

        notifier.onRequestExecuted(mRequest, httpResponse);


        try {
            mResponse = new ResponseFolderSync(httpResponse);
            log.debug(mResponse);
            // A provisioning flag in the body stops the command before onResponsePrepared and
            // raises PolicyException.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException ex) {
            // WBXML parse failures reach callers as client errors.
            throw new EASClientException(ex);
        } catch (HttpResponseException ex) {
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === FolderSync response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
            // 403 and 449 both become PolicyException with the server's reason phrase.
            case 403:
            case 449:
                throw new PolicyException(statusLine.getReasonPhrase());
            case 451: { // redirect to another server
                // The host is stored first and the original exception is rethrown afterwards, so
                // the caller still sees the HTTP failure but can read the new host.
                mRedirectHost = Utils.checkRedirectHost(httpResponse);
                throw ex;
            }
            default:
                throw ex;
            }
        }
    }
}
