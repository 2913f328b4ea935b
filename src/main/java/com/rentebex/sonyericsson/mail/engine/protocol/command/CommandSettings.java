/*
 * Runs one settings command: the constructor encodes a SettingsElement into a RequestSettings, and
 * makeupResponse executes it, parses the reply into a ResponseSettings and reports each stage to
 * the notifier. Failures to build the request become EASClientException. A reply flagged as a
 * provisioning case, or an HTTP status of 403 or 449, surfaces as PolicyException, and other HTTP
 * errors are rethrown as they came.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSettings;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSettings;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings.SettingsElement;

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

public final class CommandSettings extends
        EASCommandBase<RequestSettings, ResponseSettings> {
    private static final Log log = AndLogFactory.getLog(CommandSettings.class);

    public CommandSettings(Context context, Properties aClientProperties,
            SettingsElement settings) throws EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException, InterruptedIOException,
            IOException {
        // This must run before the request below, which is built from mClient.
        super(context, aClientProperties);
        try {
            mRequest = new RequestSettings(mClient, settings);
            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            log.warn(" === Settings request === \n" + settings);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException,
            SocketTimeoutException, UnknownHostException, SSLException,
            PolicyException, EASClientException, InterruptedIOException,
            IOException {

        // The notifier is told about each stage in order, and onResponsePrepared fires only after
        // parsing and the provision check succeed.
        notifier.onRequestPrepared(mRequest);
        // Errors thrown by execute are outside the try, so they reach the caller without the
        // status mapping below.
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);
        try {
            mResponse = new ResponseSettings(httpResponse);

            log.debug(mResponse);

            // A reply flagged for provisioning stops here before the notifier sees it. The
            // PolicyException thrown here is not caught by the clauses below.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest,mResponse);
            
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === Settings response === \n" + statusLine);
            // Status 449 or 403 becomes a PolicyException with the reason phrase. Any other code,
            // for example 401, rethrows the caught exception.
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
