/*
 * Encodes a provisioning element against the inherited client, executes it, and parses the reply
 * into mResponse, telling the notifier when the request is prepared, executed and parsed. The
 * parsed reply is not checked for provisioning errors, which the sibling commands do. Only HTTP
 * failures raised while parsing are translated: 451 becomes a redirect, 403 and 449 become
 * PolicyException, and other codes are rethrown. Encoding and parsing errors become
 * EASClientException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.Exceptions;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestProvision;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseProvision;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision.ProvisionElement;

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
public final class CommandProvision extends EASCommandBase<RequestProvision, ResponseProvision> {

    private static final Log log = AndLogFactory.getLog(CommandProvision.class);

    /**
     * The base constructor has to leave mClient ready, because the provision request is built
     * against it.
     */
    public CommandProvision(Context context, Properties props, ProvisionElement provision) throws EASClientException, EASVersionException, PolicyException,
            MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException,
            SocketTimeoutException, InterruptedIOException, IOException {
        super(context, props);
        try {
            mRequest = new RequestProvision(mClient, provision);
            log.debug(mRequest);

        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // Logs the provision element before wrapping, so the input that failed to encode can
            // be inspected.
            log.warn(" === Provision request === \n" + provision);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws HttpResponseException, SocketException, SocketTimeoutException, UnknownHostException,
            SSLException, PolicyException, EASClientException, InterruptedIOException, IOException {
        notifier.onRequestPrepared(mRequest);
        // Sits outside the try, so an HttpResponseException thrown by execute bypasses the status
        // mapping below.
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);

        try {
            // A successfully parsed reply is handed to the notifier without a provisioning check.
            mResponse = new ResponseProvision(httpResponse);
            log.debug(mResponse);
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            StatusLine st = httpResponse.getStatusLine();
            log.error(" === Provision response === \n" + st);
            switch (st.getStatusCode()) {
            // A 451 reply is turned into a RedirectException. It carries both the original
            // exception and the host that Utils.checkRedirectHost extracts from the same response,
            // so the caller can retry there.
            case 451:
                throw new Exceptions.RedirectException(e, Utils.checkRedirectHost(httpResponse));
            // For example, 449 produces a PolicyException with the server's reason phrase, while
            // 500 rethrows the original exception.
            case 403:
            case 449:
                throw new PolicyException(st.getReasonPhrase());

            default:
                throw e;
            }
        }
    }
}
