/*
 * Builds and runs a SmartReply command in the WBXML form described by a SmartReplyElement,
 * together with a message file and an attachment file. The constructor turns both URI failures and
 * WBXML encoding failures into EASClientException. When encoding fails, it first logs the element.
 * makeupResponse executes the request, reports each stage to the notifier and parses the reply. A
 * reply flagged as a provisioning exception, or an HTTP status of 403 or 449, becomes a
 * PolicyException. A WBXML decoding failure becomes an EASClientException that keeps the parser's
 * error type.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.SetURIException;
import com.rentebex.sonyericsson.mail.engine.protocol.WbxmlException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSmartReply2010;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSmartReply2010;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail.SmartReplyElement;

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

public final class CommandSmartReply2010 extends EASCommandBase<RequestSmartReply2010, ResponseSmartReply2010>
{
	private static final Log log = AndLogFactory.getLog(CommandSmartReply2010.class);

	public CommandSmartReply2010(Context context, Properties account, 
			SmartReplyElement smartReply, File rfc822, File attachment) 
					throws EASClientException, EASVersionException, PolicyException,
					MalformedURLException, ProtocolException, ClientProtocolException,
					HttpResponseException, SSLException, UnknownHostException, SocketException,
					SocketTimeoutException, InterruptedIOException, IOException
	{
		super(context, account);
		
		try
		{
			mRequest = new RequestSmartReply2010(mClient, smartReply, rfc822, attachment);
			log.debug(mRequest);
		}
		catch (SetURIException e)
		{
			throw new EASClientException(e);
		}
		catch (WbxmlException e)
		{
			// The element is logged here because mRequest was never assigned, so the element is
			// the only record of what failed to encode.
			log.debug(" === SmartReply (2010 and later)request === \n" + smartReply);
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
			// Parsing can fail in two ways: as an HTTP error, handled below by status, or as a
			// WBXML error, handled last.
			mResponse = new ResponseSmartReply2010(response);
			log.debug(mResponse);
			
			// This check runs before onResponsePrepared, so the notifier never sees a reply that
			// demands provisioning. mResponse already holds that reply, so getResponse can still
			// return it.
			if (mResponse.isProvisionException())
			{
				throw new PolicyException("Provision exception occured.");
			}
			
			notifier.onResponsePrepared(mRequest, mResponse);
		}
		catch (HttpResponseException e)
		{
		    StatusLine statusline = response.getStatusLine();
		    log.error(" === SmartReply (2010 and later) response === \n" + statusline);
			
			// A status of 449 or 403 is treated as a policy problem and carries the server's
			// reason phrase. Any other status rethrows the original exception.
			switch (statusline.getStatusCode())
			{
			case 449:
			case 403:
				throw new PolicyException(statusline.getReasonPhrase());
				
			default:
				throw e;
			}
		}
		catch (WbxmlException e)
		{
			// Passing getErrorType keeps the decoder's classification for callers. The
			// constructor's wrapping passes only the cause.
			throw new EASClientException(e, e.getErrorType());
		}
	}
}
