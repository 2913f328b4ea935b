/*
 * Builds and runs a SmartReply command in its older form. The constructor opens the account's
 * client through the base class and builds a RequestSmartReply from a message file plus the
 * collection, server, long id and occurrence of the item being answered. The base class later
 * drives makeupResponse through sendCommand or postCommand, which sends the request and parses the
 * reply. A URI failure while building becomes an EASClientException. An HTTP failure while parsing
 * becomes a PolicyException for status 403 or 449 and is rethrown unchanged otherwise.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSmartReply;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSmartReply;

import java.io.File;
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

public final class CommandSmartReply extends EASCommandBase<RequestSmartReply, ResponseSmartReply>
{
	private static final Log log = AndLogFactory.getLog(CommandSmartReply.class);

	public CommandSmartReply(Context context, Properties account, 
			File rfc822, String collectionId, String serverId, String longId, String occurrence,
			boolean saveInSent) 
					throws EASClientException, EASVersionException, PolicyException,
					MalformedURLException, ProtocolException, ClientProtocolException,
					HttpResponseException, SSLException, UnknownHostException, SocketException,
					SocketTimeoutException, InterruptedIOException, IOException
	{
		super(context, account);
		
		try
		{
			// mClient is assigned by super(), so the request can be bound to it only after the
			// base constructor has returned.
			mRequest = new RequestSmartReply(mClient, rfc822, collectionId, serverId, longId, occurrence, saveInSent);
			log.debug(mRequest);
		}
		catch (SetURIException e)
		{
			throw new EASClientException(e);
		}
	}

	@Override
	protected void makeupResponse(CommandNotifier notifier) throws HttpResponseException,
			SocketException, SocketTimeoutException, UnknownHostException, SSLException, 
			PolicyException, EASClientException, InterruptedIOException, IOException
	{
		// The notifier sees three stages in order: prepared, executed and response prepared. The
		// last stage is skipped when parsing fails.
		notifier.onRequestPrepared(mRequest);
		
		HttpResponse response = mClient.execute(mRequest);
		
		notifier.onRequestExecuted(mRequest, response);
		
		try
		{
			// If this constructor throws HttpResponseException, mResponse keeps its earlier value
			// and the notifier never hears of a response.
			mResponse = new ResponseSmartReply(response);
			log.debug(mResponse);
			notifier.onResponsePrepared(mRequest, mResponse);
		}
		catch (HttpResponseException e)
		{
		    // The status comes from the raw HttpResponse because no parsed response object exists
		    // here.
		    StatusLine statusline = response.getStatusLine();
		    log.error(" === SmartReply response === \n" + statusline);
			
			switch (statusline.getStatusCode())
			{
			// Both 449 and 403 surface as a PolicyException carrying the server's reason phrase.
			// Every other status keeps the original exception.
			case 449:
			case 403:
				throw new PolicyException(statusline.getReasonPhrase());
				
			default:
				throw e;
			}
		}
	}
}
