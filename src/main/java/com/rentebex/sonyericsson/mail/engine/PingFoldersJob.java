package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestPing;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponsePing;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandPing;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.ClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.FolderElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.FoldersElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.HeartbeatIntervalElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.IdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping.PingElement;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * This class manages ping execution. This calls the Ping
 * command, processes it's result and processes any exceptions
 */
public final class PingFoldersJob {
	
    /**
     * Tag used for every event log entry written by this class.
     */
    static final String TAG = PingFoldersJob.class.getSimpleName(); 
	
	private static CommandPing sCommandPing = null;
	
	private static boolean sCanceled = false;
	private static boolean sUseProxy = false;
	
	/*failure count*/
	private static int sFailureCount = 0;
	private static int sMaxFailureCount = 0;
	
	private static final Object sObject = new Object();
	
	private static boolean sIsRecoveryCancelPending = false;
	private static int sRecoveryTime = 1; // Seconds
	
	/**
	 * With the limit at 0, a single counted failure already makes isFailureCountOver() return
	 * true.
	 */
	private static final int MAX_FAILURE_COUNT = 0;
	private static final int RECOVERY_TIME_LIMIT = 600; // Seconds
	private static final int RECOVERY_INIT_TIME = 1; // Seconds
	
	private static Thread mThread = null;
	
	private final Context mContext;
	
    private final EASCommandBase.ResponseHandler<RequestPing, ResponsePing> mResponseProcessor;

    private final EASCommandBase.ExceptionHandler<RequestPing> mExceptionHandler;
	
    /**
     * Constructor
     *
     * 
     * @param context save in mContext
     * @param responseProcessor handler for the ping response
     * @param exceptionHandler handler for exceptions raised by the ping command
     */
    public PingFoldersJob(Context context,
            EASCommandBase.ResponseHandler<RequestPing, ResponsePing> responseProcessor,
            EASCommandBase.ExceptionHandler<RequestPing> exceptionHandler) {
        mContext = context;
        mResponseProcessor = responseProcessor;
        mExceptionHandler = exceptionHandler;
    }
	
	private static boolean IsRecoveryCancelPending() {
		return sIsRecoveryCancelPending;
	}
	
	private static void setRecoveryStart() {
		sIsRecoveryCancelPending =  false;
	}
	
	private static void setRecoveryComplete() {
		sIsRecoveryCancelPending =  false;
	}
	
	private static int getRecoveryTime() {
		return sRecoveryTime;
	}
	
	private static void setRecoveryThread(Thread thread) {
		mThread = thread;
	}
	
	static void cancelRecovery() {
		// Interrupting a recovery thread while it sleeps makes it skip the resume. If no thread is
		// alive, the pending flag is set instead. A running thread that sees the flag before its
		// sleep resumes without waiting.
		if (mThread != null && mThread.isAlive()) {
			mThread.interrupt();
		} else {
			sIsRecoveryCancelPending =  true;
		}
		
		sRecoveryTime = RECOVERY_INIT_TIME;
	}
	
	private static void increseRecoveryTime() {
		if (sFailureCount > 9) {
			sRecoveryTime = RECOVERY_TIME_LIMIT;
		} else if (sFailureCount > 6) {
			sRecoveryTime = 60;
		} else if (sFailureCount > 3) {
			sRecoveryTime = 12;
		} else {
			sRecoveryTime = 3;
		}
		
		// Lower bound of 5 seconds, so 0 to 3 failures wait 5 seconds rather than 3. For example,
		// 5 failures give 12 and 10 or more give 600.
		sRecoveryTime = (sRecoveryTime < 5 ? 5 : sRecoveryTime);
	}
	
	/**
	 * The recovery timer
	 */
	static void recoveryPing(final Context ctx) {
		setRecoveryStart();
		
		increseRecoveryTime();

		final Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				/* 
				 * Since ping automatically executed after getting the result of the previous ping, 
				 * A timer for ping execution is added only for limiting the ping request retry rate.
				 */
				boolean bCanceled = false;
				try {
					if (!IsRecoveryCancelPending()) {
						EasSettings.Eventlog.i(ctx, TAG, "Ping delayed forcely.");
						// Seconds converted to milliseconds. The long literal keeps the product
						// from overflowing int.
						Thread.sleep(getRecoveryTime() * 1000L);
					}
				} catch (InterruptedException ie) {
					// Interrupted explicitly
					bCanceled = true;
				}
				// The resume is skipped only if the sleep was interrupted. An interrupt that
				// arrives after the sleep does not stop it.
				if (!bCanceled) {
					SyncEngineService.start(ctx, "com.rentebex.sonyericsson.mail.intent.action.RESUME_DIRECT_PUSH");
				}
				
				setRecoveryComplete();
			}

		});
		
		setRecoveryThread(thread);
		thread.start();
	}
	
	/**
	 * Returns whether ping is alive
	 * @return true when ping is alive, false otherwise
	 */
	static boolean isAlive() {
    	synchronized (sObject) {
    		return sCommandPing != null;
		}
	}
	
	/**
	 * Returns whether ping is canceled
	 * @return true when ping is canceled, false otherwise
	 */
	static boolean isCanceled() {
		synchronized (sObject) {
			return sCanceled;
		}
	}

	/**
	 * Set whether proxy is going to be used
	 * @param useProxy true when proxy is going to be used, false otherwise
	 */
	static void setUseProxy(boolean useProxy) {
		sUseProxy = useProxy;
	}
	
	/**
	 * Get the failure count
	 * @return failure count
	 */
	static int getFailureCount() {
		return sFailureCount;
	}
	
	/**
	 * Optionally increments the failure count and checks it against the maximum allowed.
	 * 
	 * @return bool value indicating whether or not failure count is over the limit
	 */
	static boolean isFailureCountOver(boolean addOne) {
		if (addOne) {
			sFailureCount++;
		}
		
		return sFailureCount > sMaxFailureCount;
	}
	
	/**
	 * Reset the failure count and the recovery time
	 */
	static void resetFailureCount() {
		sMaxFailureCount = MAX_FAILURE_COUNT;
		sFailureCount = 0;
		sRecoveryTime = RECOVERY_TIME_LIMIT;
	}
	
	/**
	 * Complete the current ping execution
	 */
	static boolean complete(Context context, boolean normal) {
		
		synchronized (sObject) {
		    if (sCommandPing != null) {				
		    	sCommandPing = null;
				
		    	if (normal) {
					resetFailureCount();
				}
				
				return true;
		    }
	    }
	    
		return false;
	}
	
	/**
	 * Cancel the current ping execution
	 */
	static boolean cancel(Context context) {
	    synchronized (sObject) {
		    if (sCommandPing != null) {
				// The flag stays true until the next command is created in internalStart().
				sCanceled = true;
				sCommandPing.abort();
				sCommandPing = null;
				
			    EasSettings.Eventlog.w(context, TAG, "Ping has been canceled");
				return true;
		    }
	    }
	    
	    return false;
	}
	
    /**
     * Start to perform ping
     */
    /* package */int start() {
    	synchronized (sObject) {
    		return internalStart();
		}
    }
			
    /* package */int internalStart() {
		int pingStatus = 1;

		if (sCommandPing != null) {
			return 1;
		}
		
		Account account;
		MailboxManager mbManager;
		
        try {
        	account = Account.getDefault(mContext);
        	
        	mbManager = account.getMailbox().getManager();
        } catch (Account.AccountNotReadyException e) {
        	EasSettings.Eventlog.e(mContext, TAG, e.toString());
        	
			return -102;
        } catch (Mailbox.MailboxNotReadyException e) {
        	EasSettings.Eventlog.e(mContext, TAG, e.toString());
        
			return -103;
		}
		
		try {
			ContentResolver contentResolver = mContext.getContentResolver();

			// search active folders that has push or polling.
			ArrayList<ContentValues> activeFolders = EmailProvider.Folders.fetchSyncFolders(contentResolver, 
													new String[] {
														"folder_id", 
														"folder_type", 
														"folder_kind"
													},
													true);
			
			if (activeFolders != null && activeFolders.size() > 0) {
				
				FolderElement[] ping_folders = new FolderElement[activeFolders.size()];
				int index = 0;
				// convert ContentValue array into FolderElement array.
				for (ContentValues folderValues : activeFolders) {
					String _folderID = folderValues.getAsString("folder_id");
					// Unboxing fails with NullPointerException if the column is null. No catch
					// below handles that.
					int _folderType = folderValues.getAsInteger("folder_type");
					int _folderKind = folderValues.getAsInteger("folder_kind");
					
					ContentValues values = new ContentValues();
					
					values.put("attempt_date", System.currentTimeMillis());
					
					// Folders are stamped one at a time, so the ones before a failing folder keep
					// their new attempt date.
					contentResolver.update(EasUtils.getFoldersUri(_folderKind), values, "folder_id=?", new String[] {_folderID});

					Assert.assertTrue(TAG + " should be used for the synchronizable folder only.", EmailProvider.Folders.isSyncable(_folderType));
					
					SyncKeyElement syncKey = SyncKeyElement.createInstance(mbManager.getSyncKey(_folderKind, _folderID));
					// The folder is brought to a usable sync key before it is included in the
					// ping.
					if (SyncItemsJob.isInitialSyncRequired(syncKey)) {
						SyncItemsJob.doInitialSync(mContext, _folderKind, _folderID);
					}
					
					ClassElement folderClass = ClassElement.getInstnace(_folderType);
					
					ping_folders[index++] = new FolderElement(new IdElement(_folderID), folderClass);
				}
				
				int defaultHeartbeat = SyncEngineService.getPingInterval(mContext);
				PingElement pingEl = new PingElement(new HeartbeatIntervalElement(defaultHeartbeat), new FoldersElement(ping_folders));
				
				sCommandPing = new CommandPing(mContext, account.getProperties(sUseProxy), pingEl);
				sCanceled = false;
				
				if (sCommandPing != null) {
					sCommandPing.postCommand(mResponseProcessor, mExceptionHandler);
				}
				
			    EasSettings.Eventlog.i(mContext, TAG, "Ping has started - failure: " + getFailureCount() + ", heartbeat: " + defaultHeartbeat);
			 } else {
			    EasSettings.Eventlog.e(mContext, TAG, "No Ping folder found!");
			 }

		} catch (HttpResponseException e) {
			pingStatus = e.getStatusCode();
			
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (IllegalStateException e) {
		    pingStatus = 0;
			
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (SocketException e) {
			pingStatus = -1;
			
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (SocketTimeoutException e) {
			// Device is connected to the network but receives no response from an HTTP/S server.
			pingStatus = -2;
			
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (InterruptedIOException e) {
        	// If an exception class with more detail information is available, it should be handled before this 
        	pingStatus = -12;
        	
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (UnknownHostException e) {
			pingStatus = -3;
			
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (SSLException e) {
			pingStatus = -4;
			
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (EASVersionException e) {
			/* MSEAS protocol version is not supported. */
			pingStatus = -5;
			
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (PolicyException e) {
			pingStatus = -8;
			
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (MalformedURLException e) {
			pingStatus = -13;
		
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (ProtocolException e) {
			pingStatus = -14;
			
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (ClientProtocolException e) {
			pingStatus = -15;
			
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (IOException e) {
			pingStatus = -16;
		
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (EASClientException e) {
			pingStatus = -999;
				
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } finally {
        	// Statuses 1 and 2 keep the running ping command.
        	if (pingStatus != 1 && pingStatus != 2) {
        		sCommandPing = null;
        	}
        	
        	// A proxy applies to a single attempt, so setUseProxy(true) has to be called again
        	// before each start.
        	sUseProxy = false;
        }
        
		return pingStatus;
    }
}
