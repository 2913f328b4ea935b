package com.rentebex.sonyericsson.mail.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.ProvisionException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.CanceledRequestException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * If you want to cancel your job, you should use subclass of this class. This class provides
 * cancellation of a job using Cancel method.
 *
 */
public abstract class CancelableJob {
    /**
     * Debug logging.
     */
    private static final String TAG = CancelableJob.class.getSimpleName();

    /**
     * The context of application.
     */
    protected final Context mContext;

    /**
     * The result handler which handles the status code.
     */
    protected final ResultHandler mResultHandler;

    /**
     * Call back interface which receives the resulting status code.
     */
    protected interface ResultHandler {
            /**
             * Process result.
             *
             * @param statusCode Status code.
             */
            void process(int statusCode);
    }

    /**
     * The lock to protect mCommand and mCanceled member variables.
     */
    private final Lock mLock;

    /**
     * The condition which a running thread waits when the mCommand member becomes NON NULL.
     */
    private final Condition mCommandIsReady;

    /**
     * The current command.
     */
    protected EASCommandBase<EASRequest, EASResponse> mCommand;

    /**
     * Gets true if the current job canceled.
     */
    protected boolean mCanceled;

    /**
     * A constructor.
     *
     * @param context Context of application.
     */
    CancelableJob(Context context) {
        // No result handler is set, so handleException only returns the code.
        this(context, null);
    }

    /**
     * A constructor.
     *
     * @param context Context of application.
     * @param resultHandler client handler
     */
    CancelableJob(Context context, ResultHandler resultHandler) {
        mContext = context;
        mResultHandler = resultHandler;
        mLock = new ReentrantLock();
        // The condition belongs to mLock, so await and signal must be called while holding it.
        mCommandIsReady = mLock.newCondition();
        mCommand = null;
        mCanceled = false;

        // Any connectivity broadcast that reports no network info or no connection cancels the
        // job. The sticky broadcast replayed at registration is old state, so it is ignored.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // If network connection changes, cancel current connection.
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    NetworkInfo info =
                            (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if (!isInitialStickyBroadcast() && (info == null || !info.isConnected())) {
                        //This case means that connect is lost or connection status is unknown.
                        cancel();
                    }
                }
            }
        };
        // Final and always null, so every sendCommand call in run() gets a null helper.
        mCommandHelper = null;
    }

    /**
     * The broad cast receiver which subscribes the connectivity change.
     */
    private final BroadcastReceiver mReceiver;

    /**
     * Call back command helper.
     */
    private final EASCommandBase.CommandHelper mCommandHelper;

    /**
     * Prepare a command for job.
     *
     * The sub class should implement this method to make up their own jobs.
     *
     * @param forceNoCompression Gets true if you force to send request without compression.
     * This argument will be used, if it's necessary to send plain text quickly for debugging proxy.
     * @return Created command.
     * @throws IllegalArgumentException Invalid arguments are given.
     * @throws EASClientException Cannot create command.
     * @throws EASVersionException There is less version in policy than minimal EAS version.
     * @throws PolicyException Negotiation failed or other miscellaneous things happened.
     * @throws MalformedURLException Bad url error
     * @throws ProtocolException Bad protocol error
     * @throws ClientProtocolException Wrong protocol
     * @throws HttpResponseException Http response error occurred.
     * @throws SSLException SSL error occurred.
     * @throws UnknownHostException Unknown host (no such ip or host name).
     * @throws SocketException Socket is disconnected.
     * @throws SocketTimeoutException Request time out.
     * @throws InterruptedIOException Interrupted during sending IO.
     * @throws IOException Usually illegal user credential are given (or inner bug, i.e., insufficient buffer).
     * @throws Account.AccountNotReadyException Specified Account is not ready or already deleted.
     * @throws Mailbox.MailboxNotReadyException Specified Mailbox is not ready or already deleted.
     * @throws Exceptions.StorageNotReadyException Specified storage is not ready or already deleted.
     */
    protected abstract EASCommandBase<EASRequest, EASResponse>
            makeupEASCommand(boolean forceNoCompression)
            throws IllegalArgumentException, EASClientException,
            	EASVersionException, PolicyException,
            	MalformedURLException, ProtocolException, ClientProtocolException,
            	HttpResponseException, SSLException, UnknownHostException, SocketException,
            	SocketTimeoutException,	InterruptedIOException, IOException,
            	Account.AccountNotReadyException, Mailbox.MailboxNotReadyException,
            	Exceptions.StorageNotReadyException;

    /**
     * Makes up the command under the lock and signals threads waiting for it.
     *
     * @param forceNoCompression Gets true if you force to send request without compression.
     * @return Created command.
     */
    private EASCommandBase<EASRequest, EASResponse> prepareCommand(boolean forceNoCompression)
            throws IllegalArgumentException,EASClientException,
            	EASVersionException, PolicyException,
            	MalformedURLException, ProtocolException, ClientProtocolException,
            	HttpResponseException, SSLException, UnknownHostException, SocketException,
            	SocketTimeoutException,	InterruptedIOException, IOException,
            	Account.AccountNotReadyException, Mailbox.MailboxNotReadyException,
            	Exceptions.StorageNotReadyException {
        // If makeupEASCommand throws, mCommand keeps its previous value and no waiter is
        // signalled.
        EASCommandBase<EASRequest, EASResponse> command;
        mLock.lock();
        try {
            // Stored under the lock so a cancel() thread waiting on mCommandIsReady sees this
            // command when it wakes.
            command = mCommand = makeupEASCommand(forceNoCompression);
            mCommandIsReady.signalAll();
        } finally {
            mLock.unlock();
        }
        return command;
    }

    /**
     * Send a one-shot command, the job must not contain any loop or retrying logic.
     *
     * @param rh Response call back.
     * @param eh Exception call back.
     * @return Status code.
     */
    int start(EASCommandBase.ResponseHandler<EASRequest, EASResponse> rh,
                     EASCommandBase.ExceptionHandler<EASRequest> eh) {
    	// Returns 1 when the command was posted. Any failure leads to one more attempt with
    	// compression forced off. If that also fails, the code comes from the first exception, not
    	// the second.
    	mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    	try {
            int ret = 1;
            EASRequest request = null;
            try {
                EASCommandBase<EASRequest, EASResponse> command = prepareCommand(false);
                //This should not be occurred if occurred code must be modified.
                Assert.assertNotNull(command);
                // Kept outside the try so handleException gets the request. It is null when
                // prepareCommand failed before a request existed.
                request = command.getRequest();
                command.postCommand(rh, eh);
            } catch (Exception e) {
                //Retry once with a newly made up command.
                try {
                    EASCommandBase<EASRequest, EASResponse> command = prepareCommand(true);
                    //This should not be occurred if occurred code must be modified.
                    Assert.assertNotNull(command);
                    request = command.getRequest();
                    command.postCommand(rh, eh);
                } catch (Exception e1) {
                	ret = handleException(request, e);
                }
            }
            return ret;
    	} finally {
    	    mContext.unregisterReceiver(mReceiver);
    	}
    }

    /**
     * Run job. Send command actually and handle response or exception.
     *
     * @return Status code.
     */
    int run() {
    	// Sends the command and retries at most once. After a PolicyException, provisioning runs
    	// and the command is resent. After other errors, except HTTP errors and cancellation, it
    	// is resent uncompressed. Exceptions from a retry go straight to handleException.
    	mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    	try {
            int ret;
            EASRequest request = null;
            // Broadcasts each stage of the exchange with the command kind, plus the HTTP status
            // once one exists.
            EASCommandBase.CommandNotifier commandNotifier = new EASCommandBase.CommandNotifier() {
                @Override
                public void onRequestPrepared(EASRequest request) {
                    Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.EAS_REQUEST_PREPARED");
                    intent.putExtra("EasCommandKind", request.getCommand());
                    mContext.sendBroadcast(intent);
                }

                @Override
                public void onRequestExecuted(EASRequest request, HttpResponse httpResponse) {
                    Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.EAS_REQUEST_EXECUTED");
                    intent.putExtra("EasCommandKind", request.getCommand());
                    intent.putExtra("HttpResponseCode", httpResponse.getStatusLine().getStatusCode());
                    mContext.sendBroadcast(intent);
                }

                @Override
                public void onResponsePrepared(EASRequest request,
                        EASResponse response) {
                    Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.EAS_RESPONSE_PREPARED");
                    intent.putExtra("EasCommandKind", request.getCommand());
                    intent.putExtra("HttpResponseCode", response.getStatusLine().getStatusCode());
                    mContext.sendBroadcast(intent);
                }
            };
            try {
                EASCommandBase<EASRequest, EASResponse> command = prepareCommand(false);
                EASResponse response = null;
                try {
                    //This should not be occurred if occurred code must be modified.
                    Assert.assertNotNull(command);
                    request = command.getRequest();
                    response = command.sendCommand(mCommandHelper, commandNotifier);
                    ret = handleResponse(request, response);
                } catch (PolicyException e) {
                    //If response is not ok, retry provisioning sequence here.
                    ProvisionJob job = new ProvisionJob(mContext);
                    // ProvisionJob returns 1 on success. Any other value becomes a
                    // ProvisionException, which handleException maps to -7.
                    ret = job.run();
                    if (ret != 1) {
                        throw new ProvisionException("Provision failed..." + ret);
                    }
                    // A new command is made after provisioning rather than resending the old one.
                    command = prepareCommand(false);
                    //This should not be occurred if occurred code must be modified.
                    Assert.assertNotNull(command);
                    request = command.getRequest();
                    response = command.sendCommand(mCommandHelper, commandNotifier);
                    ret = handleResponse(request, response);
                } catch (HttpResponseException e) {
                    // HTTP errors are not retried. The outer catch turns them into the HTTP status
                    // code.
                    throw e;
                } catch (CanceledRequestException e) {
                    // A cancelled request is not retried. The outer catch maps it to -99.
                    throw e;
                } catch (Exception e) {
                    //Retry once with a newly made up command.
                    command = prepareCommand(true);
                    //This should not be occurred if occurred code must be modified.
                    Assert.assertNotNull(command);
                    request = command.getRequest();
                    response = command.sendCommand(mCommandHelper, commandNotifier);
                    ret = handleResponse(request, response);
                }
            } catch (Exception e) {
            	// request is the last one obtained, so after a retry it is the retried request.
            	ret = handleException(request, e);
            }
            return ret;
    	} finally {
    	    mContext.unregisterReceiver(mReceiver);
    	}

    }

    /**
     * Cancel current command. You may have to override this method if you have several
     * command to send
     */
    public void cancel() {
        // Runs on its own thread because it blocks until prepareCommand stores a command. An
        // interrupt is printed and the wait continues.
        new Thread(new Runnable() {
            @Override
            public void run() {
                mLock.lock();
                try {
                    // A loop, not a single await, so a spurious wakeup cannot reach mCommand while
                    // it is still null.
                    while (mCommand == null) {
                        try {
                            mCommandIsReady.await();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // A completed command is left alone. mCanceled is set in either case because
                    // it sits in finally.
                    if (!mCommand.isCompleted()) {
                        mCommand.abort();
                    }
                } finally {
                    mCanceled = true;
                    mLock.unlock();
                }
            }
        }).start();
    }

    /**
     * Handle response. Job class override this method to make itself.
     *
     * @param request The request which posted by user.
     * @param response The response corresponding to the request.
     * @return One of the classes in status code.
     */
    protected abstract int handleResponse(EASRequest request, EASResponse response)
    	throws EASResponseException, Exceptions.StorageNotReadyException, Exceptions.StorageLowException,
    	EASClientException;

    /**
     * Handle exception. If an exception occurs in a job
     * subclasses should call this method.
     *
     * @param request The request.
     * @param exception The exception which caught.
     * @return One of the constants in status code.
     */
    protected int handleException(EASRequest request, Exception exception) {
        // Order matters: subclasses must be tested before their superclasses.
        // HttpResponseException is a ClientProtocolException, SocketTimeoutException is an
        // InterruptedIOException, and all the java.net and SSL exceptions here are IOExceptions.
        // Moving IOException (-16) higher would hide their codes.
        int ret;
        if ( exception instanceof HttpResponseException) {
        	// A positive HTTP status such as 401, kept apart from the zero and negative codes
        	// below.
        	ret = ((HttpResponseException)exception).getStatusCode();
        	EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof IllegalStateException) {
        	ret = 0;
        	EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof SocketException) {
        	ret = -1;
        	EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof SocketTimeoutException) {
        	ret = -2;
        	EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof InterruptedIOException) {
        	ret = -12;
        	EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof UnknownHostException) {
        	ret = -3;
        	EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof SSLException) {
        	ret = -4;
        	EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof EASVersionException) {
        	ret = -5;
        	EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof EASResponseException) {
        	ret = -6;
        	EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof ProvisionException) {
        	ret = -7;
        	EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof PolicyException) {
        	ret = -8;
        	EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof MalformedURLException) {
            ret = -13;
            EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof ProtocolException) {
            ret = -14;
            EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof ClientProtocolException) {
            ret = -15;
            EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof IOException) {
            ret = -16;
            EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof Exceptions.StorageNotReadyException) {
            ret = -100;
            EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof Exceptions.StorageLowException) {
            ret = -101;
            EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof Account.AccountNotReadyException) {
            ret = -102;
            EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof Mailbox.MailboxNotReadyException) {
            ret = -103;
            EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof CanceledRequestException) {
            ret = -99;
            EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else if (exception instanceof EASClientException) {
            ret = -999;
            EasSettings.Eventlog.e(mContext, TAG, exception.toString());
        } else {
            // Anything not matched above shares -999 with EASClientException.
            ret = -999;
            EasSettings.Eventlog.e(mContext, TAG, "Unexpected exception occurred... " + exception.toString());
        }

        // The handler receives the same code that is returned, and only if one was given.
        if (mResultHandler != null) {
            mResultHandler.process(ret);
        }

        return ret;
    }
 }
