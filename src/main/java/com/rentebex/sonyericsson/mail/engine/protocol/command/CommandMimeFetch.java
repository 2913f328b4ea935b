/*
 * Builds one MIME fetch request from a sync element, sends it through the client set up by the
 * base command, and parses the HTTP reply, using the stored context, into mResponse. The
 * constructor prepares mRequest; makeupResponse then reports to the notifier in a fixed order:
 * request prepared, request executed, response prepared. Encoding and parsing errors become
 * EASClientException, while provisioning problems become PolicyException, whether they come from
 * the parsed status or from HTTP 403 or 449.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestMimeFetch;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseMimeFetch;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncElement;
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

public class CommandMimeFetch extends EASCommandBase<RequestMimeFetch, ResponseMimeFetch> {

    private static final Log log = AndLogFactory.getLog(CommandSync.class);

    /**
     * Saved by the constructor because makeupResponse passes it to the response parser.
     */
    private Context mContext;

    /**
     * mClient has to be usable once super returns, since the request is built against it.
     */
    public CommandMimeFetch(Context context, Properties props, SyncElement sync) throws EASClientException, EASVersionException, PolicyException, MalformedURLException, ProtocolException, ClientProtocolException, HttpResponseException,
            SSLException, UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException, IOException {
        super(context, props);
        try {
            mRequest = new RequestMimeFetch(mClient, sync);
            mContext = context;
            log.debug(mRequest);

        } catch (SetURIException e) {
            // URI setup errors are rethrown as the client exception type that callers already
            // handle.
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // Logs the source element before wrapping, so the input that failed to encode can be
            // inspected.
            log.debug(" === Sync request === \n" + sync);
            throw new EASClientException(e);
        }
    }

    @Override
    protected void makeupResponse(CommandNotifier notifier) throws HttpResponseException, SocketException, SocketTimeoutException,
            UnknownHostException, SSLException, PolicyException, EASClientException, InterruptedIOException, IOException {
        notifier.onRequestPrepared(mRequest);
        // This call sits outside the try below, so an HttpResponseException thrown here skips the
        // 403/449 mapping and reaches the caller unchanged.
        HttpResponse httpResponse = mClient.execute(mRequest);
        notifier.onRequestExecuted(mRequest, httpResponse);

        try {
            mResponse = new ResponseMimeFetch(httpResponse, mContext);
            log.debug(mResponse);
            // A provisioning error in the parsed sync status becomes a PolicyException. The
            // catches below do not handle it, so onResponsePrepared is skipped for such a reply.
            if (EasConstants.EASGlobalErrorStatus.isProvisionError(mResponse.getSyncStatus())) {
                throw new PolicyException("Provision exception occured.");
            }
            notifier.onResponsePrepared(mRequest, mResponse);
        } catch (WbxmlException e) {
            throw new EASClientException(e);
        } catch (HttpResponseException e) {
            StatusLine st = httpResponse.getStatusLine();
            log.error(" === Sync response === \n" + st);
            // For example, a 449 reply yields a PolicyException carrying the server's reason
            // phrase, while a 500 rethrows the original exception untouched.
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
