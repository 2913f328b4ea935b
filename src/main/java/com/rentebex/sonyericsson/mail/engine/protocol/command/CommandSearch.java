/*
 * Runs one search command: the constructor builds a RequestSearch from the given search element,
 * and makeupResponse sends it, parses the reply into a ResponseSearch and reports each stage to
 * the CommandNotifier. Failures while building the request are wrapped in EASClientException. A
 * reply flagged as a provisioning case, or an HTTP status of 403 or 449, surfaces as
 * PolicyException, so callers can handle policy apart from other errors.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSearch;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSearch;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.SearchElement;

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

public final class CommandSearch extends EASCommandBase<RequestSearch, ResponseSearch> {
	private static final Log log = AndLogFactory.getLog(CommandSearch.class);

	public CommandSearch(Context context, Properties aClientProperties,
			SearchElement search) throws EASClientException,
			EASVersionException, PolicyException,
			MalformedURLException, ProtocolException,
			ClientProtocolException, HttpResponseException, SSLException,
			UnknownHostException, SocketException, SocketTimeoutException,
			InterruptedIOException, IOException {
		// The base constructor has to run first because the request below is built from mClient.
		super(context, aClientProperties);
		try {
			mRequest = new RequestSearch(mClient, search);
			log.debug(mRequest);
		} catch (SetURIException e) {
			throw new EASClientException(e);
		} catch (WbxmlException e) {
			log.warn(" === Search request === \n" + search);
			throw new EASClientException(e);
		}
	}

	@Override
	protected void makeupResponse(CommandNotifier notifier)
			throws HttpResponseException, SocketException,
			SocketTimeoutException, UnknownHostException, SSLException,
			PolicyException, EASClientException, InterruptedIOException,
			IOException {

		// The notifier callbacks follow each stage in order: prepared before the round trip,
		// executed right after it, and response prepared only once parsing and the provision check
		// have passed.
		notifier.onRequestPrepared(mRequest);
		// The call to execute sits outside the try, so an HttpResponseException from execute
		// itself propagates unchanged instead of going through the status mapping below.
		HttpResponse httpResponse = mClient.execute(mRequest);
		notifier.onRequestExecuted(mRequest, httpResponse);
		try {
			mResponse = new ResponseSearch(httpResponse);

			log.debug(mResponse);
			// This check comes before onResponsePrepared, so the notifier never gets a reply that
			// demands provisioning. The PolicyException thrown here is not caught by either clause
			// below.
			if (mResponse.isProvisionException()) {
				throw new PolicyException("Provision exception occured.");
			}

			notifier.onResponsePrepared(mRequest, mResponse);

		} catch (WbxmlException e) {
			throw new EASClientException(e);
		} catch (HttpResponseException e) {
			StatusLine statusLine = httpResponse.getStatusLine();
			log.error(" === Search response === \n" + statusLine);
			// For example, a 449 or 403 becomes a PolicyException carrying the reason phrase,
			// while any other status, say 500, rethrows the original exception.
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
