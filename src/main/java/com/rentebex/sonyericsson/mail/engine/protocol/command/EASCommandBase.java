/*
 * Common lifecycle for ActiveSync commands. The constructor opens an EASClient for the account, a
 * subclass builds mRequest, and makeupResponse executes that request and fills mResponse. Callers
 * run a command either synchronously through sendCommand, which wraps the call in optional helper
 * hooks and a notifier, or on a new thread through postCommand, which hands the result or failure
 * to callbacks. abort sets a volatile flag that both paths check before running; sendCommand also
 * uses it to turn a generic I/O failure into a cancellation. The nested EASCommand enum pairs each
 * command name with a byte code.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.command;

import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.CanceledRequestException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClient;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Properties;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.commons.logging.AndLogFactory;
import org.apache.commons.logging.Log;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public abstract class EASCommandBase<TRequest extends EASRequest, TResponse extends EASResponse>
{
	protected static final Log log = AndLogFactory.getLog(EASCommandBase.class);

	/**
	 * Called on the worker thread after postCommand succeeds. postCommand ignores the int it
	 * returns.
	 */
	public static interface ResponseHandler<TRequest, TResult>
	{
		int process(TRequest request, TResult result);
	}

	/**
	 * Receives any failure of a posted command, including an abort. postCommand also ignores this
	 * int.
	 */
	public static interface ExceptionHandler<TRequest>
	{
		int process(TRequest request, Exception e);
	}

	/**
	 * Each shown subclass calls these in order: prepared, executed, then response prepared, and
	 * calls the last one only when parsing succeeds.
	 */
	public static interface CommandNotifier
	{
		void onRequestPrepared(EASRequest request);
		void onRequestExecuted(EASRequest request, HttpResponse response);
		void onResponsePrepared(EASRequest request, EASResponse response);
	}

	/**
	 * Hooks that sendCommand runs around makeupResponse. Exceptions thrown inside them are
	 * swallowed, and postProcess runs even when the command fails.
	 */
	public static interface CommandHelper
	{
		void preProcess();
		void postProcess();
	}
	
	protected final EASClient mClient;

	/**
	 * Set only by postCommand. While it is null, getResponse and join return at once.
	 */
	protected Thread mThread;

	/**
	 * These flags are volatile because the worker thread and abort write them while other threads
	 * read them.
	 */
	private volatile boolean mCompleted;
	private volatile boolean mAborted;
	protected TRequest mRequest;
	protected TResponse mResponse;

	public EASCommandBase(Context context, Properties account)
			throws EASClientException, EASVersionException, PolicyException,
			MalformedURLException, ProtocolException, ClientProtocolException,
			HttpResponseException, SSLException, UnknownHostException, 
			SocketException, SocketTimeoutException, InterruptedIOException, IOException
	{
		mClient = new EASClient(context, account);
		mThread = null;
		mCompleted = false;
		mAborted = false;
	}
	
	public TRequest getRequest()
	{
		return mRequest;
	}

	/**
	 * For a posted command, this blocks until the thread ends, so the response is final. Otherwise
	 * it returns mResponse at once, which is still null if makeupResponse never assigned it.
	 */
	public TResponse getResponse() throws InterruptedException
	{
		if (null != mThread)
		{
			mThread.join();
		}

		return mResponse;
	}

	public boolean isCompleted()
	{
		return mCompleted;
	}

	public boolean isAborted()
	{
		return mAborted;
	}

	public TResponse sendCommand(CommandHelper helper,
			CommandNotifier notifier) 
					throws EASClientException, HttpResponseException, 
					SocketException, SocketTimeoutException, 
					SSLException, UnknownHostException, PolicyException,
					InterruptedIOException, IOException
	{
		// A null notifier fails here with JUnit's AssertionFailedError, before any hook or network
		// call runs.
		Assert.assertNotNull(notifier);

		// This check sits outside the try, so an aborted command runs neither hook, and mCompleted
		// stays false.
		if (mAborted)
		{
			throw new CanceledRequestException("Request aborted");
		}

		try
		{
			if (null != helper)
			{
				try
				{
					helper.preProcess();
				}
				catch (Exception e)
				{
				}
			}
			
			makeupResponse(notifier);
		}
		catch (HttpResponseException e)
		{
			// The IOException subclasses caught here must come before the IOException catch. Once
			// caught here, they are rethrown unchanged even after abort.
			throw e;
		}
		catch (SocketException e)
		{
			throw e;
		}
		catch (SocketTimeoutException e)
		{
			throw e;
		}
		catch (SSLException e)
		{
			throw e;
		}
		catch (UnknownHostException e)
		{
			throw e;
		}
		catch (PolicyException e)
		{
			throw e;
		}
		catch (InterruptedIOException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			// abort sets mAborted before calling mClient.abort, so an IOException that follows an
			// abort is reported here as a cancellation.
			if (mAborted)
			{
				throw new CanceledRequestException("Request aborted");
			}
			else
			{
				throw e;
			}
		}
		finally
		{
			if (null != helper)
			{
				try
				{
					helper.postProcess();
				}
				catch (Exception e)
				{
				}
			}
	
			// This runs whether makeupResponse succeeded or threw, so isCompleted means finished,
			// not succeeded.
			mCompleted = true;
		}

		return mResponse;
	}

	public TResponse sendCommand(CommandHelper helper) 
					throws EASClientException, HttpResponseException, 
					SocketException, SocketTimeoutException, 
					SSLException, UnknownHostException, PolicyException,
					InterruptedIOException, IOException
	{
		// A missing notifier is replaced by the shared no-op one, and a missing helper by null,
		// which skips both hooks.
		return sendCommand(helper, sBasicCommandNotifier);
	}

	public TResponse sendCommand(CommandNotifier notifier) 
					throws EASClientException, HttpResponseException, 
					SocketException, SocketTimeoutException, 
					SSLException, UnknownHostException, PolicyException,
					InterruptedIOException, IOException
	{
		return sendCommand(null, notifier);
	}

	public TResponse sendCommand() 
					throws EASClientException, HttpResponseException, 
					SocketException, SocketTimeoutException, 
					SSLException, UnknownHostException, PolicyException,
					InterruptedIOException, IOException
	{
		return sendCommand(null, sBasicCommandNotifier);
	}

	/**
	 * The command runs on a new thread and this method returns at once. Results reach only the
	 * callbacks, and no CommandHelper hooks run on this path. Each call replaces mThread, so
	 * getResponse and join wait only for the latest thread.
	 */
	public void postCommand(final ResponseHandler<TRequest, TResponse> responseProcessor,
			final ExceptionHandler<TRequest> exceptionProcessor)
	{
		mThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					try
					{
						if (mAborted)
						{
							throw new CanceledRequestException("Request aborted");
						}

						makeupResponse(sBasicCommandNotifier);
					}
					catch(Exception e)
					{
						if (null != exceptionProcessor)
						{
							exceptionProcessor.process(mRequest, e);
						}
						
						return;
					}

					// Exceptions from responseProcessor are discarded here rather than escaping
					// the thread as uncaught.
					try
					{
						if (null != responseProcessor)
						{
							responseProcessor.process(mRequest, mResponse);
						}
					}
					catch(Exception e)
					{
					}
				}
				finally
				{
					mCompleted = true;
				}
			}
		};

		mThread.start();
	}

	public void postCommand(ResponseHandler<TRequest, TResponse> responseProcessor)
	{
		postCommand(responseProcessor, null);
	}

	public void postCommand(ExceptionHandler<TRequest> exceptionProcessor)
	{
		postCommand(null, exceptionProcessor);
	}

	public void postCommand()
	{
		postCommand(null, null);
	}

	public void abort()
	{
		// The flag is set before the client call so that sendCommand's IOException handler already
		// sees it when the request fails.
		mAborted = true;
		mClient.abort(mRequest);
	}

	/**
	 * Waits for a posted thread. Unlike getResponse, an interrupt ends the wait without any
	 * exception reaching the caller.
	 */
	public void join()
	{
		try
		{
			if (null != mThread)
			{
				mThread.join();
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	/**
	 * An implementation must leave mResponse set on success, because sendCommand returns it and
	 * postCommand passes it to responseProcessor.
	 */
	protected abstract void makeupResponse(CommandNotifier notifier) 
					throws HttpResponseException, SocketException,
					SocketTimeoutException, UnknownHostException, SSLException, 
					PolicyException, EASClientException, InterruptedIOException, IOException;

	/**
	 * A stateless no-op, so one static instance is shared by every command and by every
	 * postCommand run.
	 */
	private static CommandNotifier sBasicCommandNotifier = new CommandNotifier()
	{
		@Override
		public void onRequestPrepared(EASRequest request)
		{
			
		}

		@Override
		public void onRequestExecuted(EASRequest request, HttpResponse response)
		{
			
		}

		@Override
		public void onResponsePrepared(EASRequest request, EASResponse response)
		{
			
		}
	};

	/**
	 * The codes run from -4 to 22, with the four negative codes placed before SYNC at 0. The
	 * constructor narrows each int to a byte, and a byte holds all of them unchanged because it
	 * spans -128 to 127; -4, for example, stays -4.
	 */
	public static enum EASCommand
	{
		OPTIONS				(-4,	"Options"), 
		ACTIVATE			(-3,	"Activate"),
		AUTODISCOVER		(-2,	"Autodiscover"),
		NOTIFY				(-1,	"Notify"),
		SYNC				( 0,	"Sync"),
		SEND_MAIL			( 1,	"SendMail"),
		SMART_FORWARD		( 2,	"SmartForward"),
		SMART_REPLY			( 3,	"SmartReply"),
		GET_ATTACHMENT		( 4,	"GetAttachment"),
		GET_HIERARCHY		( 5,	"GetHierarchy"),
		CREATE_COLLECTION	( 6,	"CreateCollection"),
		DELETE_COLLECTION	( 7,	"DeleteCollection"),
		MOVE_COLLECTION		( 8,	"MoveCollection"),
		FOLDER_SYNC			( 9,	"FolderSync"),
		FOLDER_CREATE		(10,	"FolderCreate"),
		FOLDER_DELETE		(11,	"FolderDelete"),
		FOLDER_UPDATE		(12,	"FolderUpdate"),
		MOVE_ITEMS			(13,	"MoveItems"),
		GET_ITEM_ESTIMATE	(14,	"GetItemEstimate"),
		MEETING_RESPONSE	(15,	"MeetingResponse"),
		SEARCH				(16,	"Search"),
		SETTINGS			(17,	"Settings"),
		PING				(18,	"Ping"),
		ITEM_OPERATIONS		(19,	"ItemOperations"),
		PROVISION			(20,	"Provision"),
		RESOLVE_RECIPIENTS	(21,	"ResolveRecipients"),
		VALIDATE_CERT		(22,	"ValidateCert");

		private final byte    mCode;
		private final String  mName;

		private EASCommand(int code, String description)
		{
			mCode = (byte)code;
			mName = description;
		}

		public byte code()
		{
			return mCode;
		}

		public String description()
		{
			return mName;
		}
	}
}
