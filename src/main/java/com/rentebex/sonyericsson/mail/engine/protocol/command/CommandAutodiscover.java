/*
 * Sends an Autodiscover request built from a given element, parses the reply and remembers any
 * redirect location the client reports. The constructor builds a RequestAutodiscover on the base
 * class's client. makeupResponse executes it, notifies each stage, captures the redirect location
 * and then parses the reply into a ResponseAutodiscover. getRedirectLocation exposes the captured
 * value after makeupResponse has run.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.XmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestAutodiscover;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseAutodiscover;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover.AutoDiscoverElement;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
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

public final class CommandAutodiscover extends EASCommandBase<RequestAutodiscover, ResponseAutodiscover> {
    private static final Log log = AndLogFactory.getLog(CommandAutodiscover.class);

    public final static String LOCATION_ELEMENT = "Location";

    /**
     * Null until makeupResponse finds a redirect location on the client; a later run with no
     * redirect leaves the earlier value in place.
     */
    private String mRedirectLocation = null;

    public CommandAutodiscover(Context ctx, Properties prop, AutoDiscoverElement autoDiscover)
            throws EASClientException, EASVersionException, PolicyException,
                MalformedURLException, ProtocolException, ClientProtocolException,
                HttpResponseException, SSLException, UnknownHostException, SocketException,
                SocketTimeoutException, InterruptedIOException, IOException {
        super(ctx, prop);

        try {
            mRequest = new RequestAutodiscover(mClient, autoDiscover);
            log.debug(mRequest);
        } catch (UnsupportedEncodingException ex) {
            // The request element is logged before the encoding failure is rethrown as
            // EASClientException.
            log.error(" === Autodiscover request === \n" + autoDiscover);
            throw new EASClientException (ex);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier)
            throws HttpResponseException, SocketException, SocketTimeoutException,
                UnknownHostException, SSLException, PolicyException, EASClientException,
                InterruptedIOException, IOException {
        notifier.onRequestPrepared(mRequest);

        HttpResponse httpResponse = mClient.execute(mRequest);

        notifier.onRequestExecuted(mRequest, httpResponse);

        // The redirect is read before the reply is parsed, so it is kept even when parsing throws
        // afterwards.
        String location = mClient.getRedirectLocation();
        if (null != location) {
            mRedirectLocation = mClient.getRedirectLocation();
        }

        try {
            mResponse = new ResponseAutodiscover(httpResponse);
            log.debug(mResponse);
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (XmlException ex) {
            // XML parse failures reach callers as client errors.
            throw new EASClientException(ex);
        } catch (HttpResponseException ex) {
            // HTTP failures are logged with their status line and rethrown unchanged for any
            // status code.
            StatusLine statusLine = httpResponse.getStatusLine();
            log.error(" === Autodiscover response === \n" + statusLine);
            switch (statusLine.getStatusCode()) {
            default:
                throw ex;
            }
        }
    }

    /**
     * Returns null when no redirect has been seen.
     */
    public String getRedirectLocation() {
        return mRedirectLocation;
    }
}
