/*
 * Wraps one move-items request: the constructor encodes the element against the inherited client,
 * and makeupResponse executes it and parses the reply into mResponse. The notifier hears about
 * each stage in order: prepared, executed, then parsed. Parse failures surface as
 * EASClientException, and provisioning signals surface as PolicyException, whether they come from
 * the response's own flag or from HTTP 403 or 449.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestMoveItems;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseMoveItems;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems.MoveItemsElement;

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
public final class CommandMoveItems extends EASCommandBase<RequestMoveItems, ResponseMoveItems> {

    private static final Log log = AndLogFactory.getLog(CommandMoveItems.class);

    /**
     * Relies on the base constructor having created mClient, because the request is built against
     * it.
     */
    public CommandMoveItems(Context context, Properties props, MoveItemsElement moveItems) throws EASClientException, EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException, HttpResponseException, SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
            IOException {
        super(context, props);
        try {
            mRequest = new RequestMoveItems(mClient, moveItems);
            log.debug(mRequest);

        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // Logs the element at warn level before wrapping, so a move list that failed to encode
            // can be inspected.
            log.warn(" === MoveItems request === \n" + moveItems);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws HttpResponseException, SocketException, SocketTimeoutException, UnknownHostException, SSLException, PolicyException,
            EASClientException, InterruptedIOException, IOException {
        notifier.onRequestPrepared(mRequest);
        // Because this line is outside the try, an HttpResponseException raised by execute is not
        // mapped to PolicyException.
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);

        try {
            mResponse = new ResponseMoveItems(httpResponse);
            log.debug(mResponse);
            // This PolicyException is not caught by the handlers below, so onResponsePrepared runs
            // only for replies without a provisioning signal.
            if (mResponse.isProvisionException()) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            StatusLine st = httpResponse.getStatusLine();
            log.error(" === MoveItems response === \n" + st);
            // Only an HttpResponseException raised while parsing the reply lands here. A status of
            // 403 or 449 becomes a PolicyException with the reason phrase, and any other code, for
            // example 500, rethrows the same exception.
            switch (st.getStatusCode()) {
            case 403:
            case 449:
                throw new PolicyException(st.getReasonPhrase());

            default:
                throw e;
            }
        }
    }
}
