/*
 * Runs a sync-style request built from a SyncElement and parses the reply into a
 * ResponseSignMimeFetch. The response also receives the context and a file path that the
 * constructor stores in fields. makeupResponse executes the request and reports each stage to the
 * notifier. A sync status that counts as a provision error, or an HTTP status of 403 or 449,
 * surfaces as PolicyException. URI and WBXML errors become EASClientException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSignMimeFetch;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSignMimeFetch;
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

public class CommandSignMimeFetch extends EASCommandBase<RequestSignMimeFetch, ResponseSignMimeFetch>{

	private static final Log log = AndLogFactory.getLog(CommandSync.class);

	/**
	 * This field is held only so it can be passed to the response constructor, and it is set once
	 * the request has been built.
	 */
	private Context mContext;

	/**
	 * This is the path handed to ResponseSignMimeFetch, together with mContext, when the reply is
	 * parsed.
	 */
	String mSignDataFilePath;
	
    public CommandSignMimeFetch(Context context,
            Properties aClientProperties, SyncElement syncElement,
            String signDataFilePath) throws EASClientException,
            EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException,
            SocketException, SocketTimeoutException,
            InterruptedIOException, IOException {
        // The base constructor must run before the request is built from mClient.
        super(context, aClientProperties);
        mSignDataFilePath = signDataFilePath;
        try {
            mRequest = new RequestSignMimeFetch(mClient, syncElement);
            mContext = context;

            log.debug(mRequest);
        } catch (SetURIException e) {
            throw new EASClientException(e);
        } catch (WbxmlException e) {
            // A WBXML failure logs the sync element before wrapping, so the input that failed to
            // encode can be inspected.
            log.debug(" === Sync request === \n" + syncElement);
            throw new EASClientException(e);
        }
    }

	@Override
	protected void makeupResponse(CommandNotifier notifier)
			throws HttpResponseException, SocketException,
			SocketTimeoutException, UnknownHostException, SSLException,
			PolicyException, EASClientException, InterruptedIOException,
			IOException {

		// Callbacks follow the stages in order, and onResponsePrepared fires only after parsing
		// and the status check succeed.
		notifier.onRequestPrepared(mRequest);
		// Errors from execute are outside the try and propagate without the status mapping below.
		HttpResponse httpResponse = mClient.execute(mRequest);
		notifier.onRequestExecuted(mRequest, httpResponse);
		try {
            // The context and the file path captured by the constructor are passed to the response
            // here along with the HTTP reply.
            mResponse = new ResponseSignMimeFetch(
                    httpResponse, mContext, mSignDataFilePath);

			log.debug(mResponse);

			// The provision test goes through the global error-status check applied to the reply's
			// sync status. A matching status stops processing before onResponsePrepared, and the
			// PolicyException is not caught below.
			if (EasConstants.EASGlobalErrorStatus.isProvisionError(mResponse.getSyncStatus())) {
				throw new PolicyException("Provision exception occured.");
			}

			notifier.onResponsePrepared(mRequest, mResponse);

		} catch (WbxmlException e) {
			throw new EASClientException(e);
		} catch (HttpResponseException e) {
			StatusLine statusLine = httpResponse.getStatusLine();
			log.error(" === Sync response === \n" + statusLine);
			// 449 or 403 becomes a PolicyException with the reason phrase, while any other status,
			// such as 500, is rethrown unchanged.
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
