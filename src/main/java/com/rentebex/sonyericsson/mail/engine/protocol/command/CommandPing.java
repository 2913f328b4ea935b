/*
 * Encodes a Ping element against the inherited client, executes it, and parses the reply into
 * mResponse, reporting each stage to the notifier. Unlike the sibling commands, it checks nothing
 * about provisioning. A parsed reply goes straight to onResponsePrepared, and a parse-time
 * HttpResponseException is always passed on unchanged. Encoding and parsing errors still become
 * EASClientException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestPing;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponsePing;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.PingElement;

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

/**
 * Creates request and response objects for wbxml and executes/returns them.
 */
public final class CommandPing extends EASCommandBase<RequestPing, ResponsePing> {

    private static final Log log = AndLogFactory.getLog(CommandPing.class);

    /**
     * Depends on the base constructor having prepared mClient, because the ping request is built
     * with it.
     */
    public CommandPing(Context context, Properties props, PingElement ping) throws EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException,
            ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException {
        super(context, props);
        try {
            mRequest = new RequestPing(mClient, ping);
            log.debug(mRequest);

        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // Logs the ping element before wrapping, so the input that failed to encode can be
            // inspected.
            log.warn(" === Ping request === \n" + ping);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws HttpResponseException, SocketException, SocketTimeoutException, UnknownHostException, SSLException, PolicyException,
            EASClientException, InterruptedIOException, IOException {
        notifier.onRequestPrepared(mRequest);
        // Any exception from execute propagates directly, because this line is outside the try.
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);

        try {
            // Any reply that parses without error reaches onResponsePrepared, because no status is
            // inspected first.
            mResponse = new ResponsePing(httpResponse);
            log.debug(mResponse);
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            StatusLine st = httpResponse.getStatusLine();
            log.error(" === Ping response === \n" + st);
            // Every status code falls to default, so even 403, 449 or 451 rethrows the original
            // HttpResponseException rather than a PolicyException.
            switch (st.getStatusCode()) {
                default:
                    throw e;
            }
        }
    }
}
