/*
 * Builds and runs a Sync command from a SyncElement. The constructor binds a RequestSync to the
 * client that the base class opens for the account. It wraps URI and WBXML encoding failures as
 * EASClientException, logging the element when encoding fails. makeupResponse executes the
 * request, reports the prepared and executed stages to the notifier, then parses a ResponseSync. A
 * reply flagged as a provisioning exception, or an HTTP status of 403 or 449, becomes a
 * PolicyException. Decoding failures become an EASClientException.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSync;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSync;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncElement;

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

public final class CommandSync extends EASCommandBase<RequestSync, ResponseSync>
{
	private static final Log log = AndLogFactory.getLog(CommandSync.class);

	public CommandSync(Context context, Properties account, SyncElement sync) 
					throws EASClientException, EASVersionException, PolicyException,
					MalformedURLException, ProtocolException, ClientProtocolException,
					HttpResponseException, SSLException, UnknownHostException, SocketException,
					SocketTimeoutException, InterruptedIOException, IOException
	{
		super(context, account);
		
		try
		{
			mRequest = new RequestSync(mClient, sync);
			log.debug(mRequest);
		}
		catch (SetURIException e)
		{
			throw new EASClientException(e);
		}
		catch (WbxmlException e)
		{
			// mRequest is still unset here, so the element is logged to show which sync body
			// failed to encode.
			log.debug(" === Sync request === \n" + sync);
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
			mResponse = new ResponseSync(response);
			log.debug(mResponse);
			
			// This check runs before onResponsePrepared, so the notifier is told only of replies
			// that need no provisioning, although mResponse is already set.
			if (mResponse.isProvisionException())
			{
				throw new PolicyException("Provision exception occured.");
			}
			
			notifier.onResponsePrepared(mRequest, mResponse);
		}
		catch (WbxmlException e)
		{
			// When the message is exactly wbxml_parsing_error(undef), the exception is rethrown
			// holding only that text, without the cause or an error type. Every other WBXML
			// failure keeps both.
			String msg = e==null ? "" : e.getMessage();
			if("wbxml_parsing_error(undef)".equals(msg)){
				throw new EASClientException("wbxml_parsing_error(undef)");
			}
			throw new EASClientException(e, e.getErrorType());
		}
		catch (HttpResponseException e)
		{
		    // The status is read from the raw HttpResponse because ResponseSync failed to build.
		    StatusLine statusline = response.getStatusLine();
		    log.error(" === Sync response === \n" + statusline);
			
			switch (statusline.getStatusCode())
			{
			// 449 and 403 both map to a PolicyException with the reason phrase. Other statuses
			// rethrow the caught exception as it is.
			case 449:
			case 403:
				throw new PolicyException(statusline.getReasonPhrase());
				
			default:
				throw e;
			}
		}
	}
}
