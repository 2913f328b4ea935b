/*
 * Runs the older smart-forward command: the constructor builds a RequestSmartForward from an RFC
 * 822 file, a collection id, a server id, a persistent-storage value, a replace tag and the
 * save-to-sent flag. makeupResponse executes the request, parses a ResponseSmartForward and
 * reports each stage to the notifier. Only URI errors are caught while building the request, and
 * no provision flag on the parsed reply is checked. HTTP status 403 or 449 is the only path to a
 * PolicyException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSmartForward;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSmartForward;

import java.io.File;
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

public final class CommandSmartForward extends
        EASCommandBase<RequestSmartForward, ResponseSmartForward> {
    private static final Log log = AndLogFactory
            .getLog(CommandSmartForward.class);

    public CommandSmartForward(Context context,
            Properties aClientProperties, File rfc822File,
            String collectionId, String serverId, String persistentStorage,
            String replaceTag, boolean saveToSent)
            throws EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException,
            ClientProtocolException, HttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException,
            InterruptedIOException, IOException {
        // The base constructor runs first because the request is built from mClient.
        super(context, aClientProperties);
        try {
            // All the constructor's arguments pass unchanged to the request, and this class makes
            // no check of its own on them.
            mRequest = new RequestSmartForward(mClient, rfc822File,
                    collectionId, serverId, persistentStorage, replaceTag,
                    saveToSent);

            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException,
            SocketTimeoutException, UnknownHostException, SSLException,
            PolicyException, EASClientException, InterruptedIOException,
            IOException {

        // The order is prepared before the network call, executed after it, and response prepared
        // only after parsing succeeds.
        notifier.onRequestPrepared(mRequest);
        // This call is outside the try, so its failures propagate as thrown and are not remapped
        // below.
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);
        try {
            mResponse = new ResponseSmartForward(httpResponse);

            log.debug(mResponse);

            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (HttpResponseException e) {
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === SmartForward response === \n" + statusLine);
            // For example, a 403 or 449 produces a PolicyException with the reason phrase, while
            // 404 rethrows the original exception.
            switch (statusLine.getStatusCode()) {
            case 449:
            case 403:
                throw new PolicyException(statusLine.getReasonPhrase());
            default:
                throw e;
            }
        }
    }
}
