/*
 * Builds and runs a ValidateCert command described by a ValidateCertElement. The constructor
 * builds a RequestValidateCert on the client that the base class opened for the account. It turns
 * URI and WBXML encoding failures into EASClientException, logging the element when encoding
 * fails. makeupResponse sends the request, reports the prepared and executed stages to the
 * notifier, and parses a ResponseValidateCert. It turns a provisioning flag, or an HTTP status of
 * 403 or 449, into a PolicyException, and a decoding failure into an EASClientException carrying
 * its error type.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestValidateCert;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseValidateCert;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert.ValidateCertElement;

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

public final class CommandValidateCert extends EASCommandBase<RequestValidateCert, ResponseValidateCert>
{
	private static final Log log = AndLogFactory.getLog(CommandValidateCert.class);

	public CommandValidateCert(Context context, Properties account, ValidateCertElement validatecert) 
					throws EASClientException, EASVersionException, PolicyException,
					MalformedURLException, ProtocolException, ClientProtocolException,
					HttpResponseException, SSLException, UnknownHostException, SocketException,
					SocketTimeoutException, InterruptedIOException, IOException
	{
		super(context, account);
		
		try
		{
			mRequest = new RequestValidateCert(mClient, validatecert);
			log.debug(mRequest);
		}
		catch (SetURIException e)
		{
			throw new EASClientException(e);
		}
		catch (WbxmlException e)
		{
			// The element is logged only on encoding failure, since no request object exists to
			// log in that case.
			log.debug(" === ValidateCert request === \n" + validatecert);
			throw new EASClientException(e);
		}
	}

	@Override
	protected void makeupResponse(CommandNotifier notifier) throws HttpResponseException,
			SocketException, SocketTimeoutException, UnknownHostException, SSLException, 
			PolicyException, EASClientException, InterruptedIOException, IOException
	{
		notifier.onRequestPrepared(mRequest);
		
		HttpResponse response = mClient.execute(mRequest);
		
		notifier.onRequestExecuted(mRequest, response);
		
		try
		{
			// mResponse is assigned only if parsing succeeds. On an exception it keeps its
			// previous value.
			mResponse = new ResponseValidateCert(response);
			log.debug(mResponse);
			
			// A reply marked as a provisioning exception is stored but reported as a
			// PolicyException, so onResponsePrepared is skipped for it.
			if (mResponse.isProvisionException())
			{
				throw new PolicyException("Provision exception occured.");
			}
			
			notifier.onResponsePrepared(mRequest, mResponse);
		}
		catch (WbxmlException e)
		{
			// getErrorType is passed through so callers can tell kinds of decoding failure apart.
			throw new EASClientException(e, e.getErrorType());
		}
		catch (HttpResponseException e)
		{
		    // The status is taken from the raw HttpResponse, since no parsed response exists on
		    // this path.
		    StatusLine statusline = response.getStatusLine();
		    log.error(" === ValidateCert response === \n" + statusline);
			
			switch (statusline.getStatusCode())
			{
			// 449 and 403 become a PolicyException with the server's reason phrase. Any other
			// status keeps the original exception.
			case 449:
			case 403:
				throw new PolicyException(statusline.getReasonPhrase());
				
			default:
				throw e;
			}
		}
	}
}
