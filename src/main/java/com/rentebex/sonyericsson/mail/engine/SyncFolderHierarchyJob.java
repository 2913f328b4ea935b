/*
 * Runs one Exchange ActiveSync FolderSync for the default account and applies the server's folder
 * changes to the local mailbox. run loads the account and its mailbox manager, then sends the
 * stored master sync key. On a policy error it provisions and resends; on HTTP 451 it retries
 * against the redirect host; on other failures it resends once. A successful response's updates,
 * deletes and adds are queued on the mailbox manager and written in one bulk operation. The
 * finally block records the new sync key and the change counts, and a connectivity receiver,
 * registered only around the network work, aborts the command in flight when the network drops.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.ProvisionException;
import com.rentebex.sonyericsson.mail.engine.protocol.ProvisionRequirePasscodeException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseFolderSync;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandFolderSync;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.AddElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.DeleteElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.FolderSyncElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.SyncKeyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.TypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy.UpdateElement;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasUtils;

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

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public final class SyncFolderHierarchyJob {
    private static final String TAG = SyncFolderHierarchyJob.class.getSimpleName();
    private final Context mContext;
    /**
     * Set through setCurrentCreateAccount and read by isCreateAccount; when true, every
     * ProvisionJob started from run is marked with setCurrentCreateAccount.
     */
    private boolean mCurrentCreateAccount;
    /**
     * Holds the command currently being sent and is replaced on every retry, so the receiver's
     * abort always targets the latest attempt.
     */
    private CommandFolderSync mCommandFolderSync;
    private final BroadcastReceiver mReceiver;
    private final EASCommandBase.CommandHelper mCommandHelper;

    public SyncFolderHierarchyJob(Context context) {
        mContext = context;
        mCurrentCreateAccount = false;
        // Aborts the in-flight FolderSync when a connectivity broadcast carries no NetworkInfo or
        // reports it as not connected; broadcasts with other actions, or arriving before any
        // command exists, are ignored.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                    if ((ni == null || !ni.isConnected()) && mCommandFolderSync != null)
                        mCommandFolderSync.abort();
                }
            }
        };
        // Stays null, and run passes this null helper to every sendCommand call.
        mCommandHelper = null;
    }

    /**
     * Builds a fresh job per call, so no state carries over between syncs. SYNC_ITEMS is started
     * only when run returns exactly 1 and the caller asked for it; any other result is just passed
     * back.
     */
    static int getFolderHierarchy(Context context, boolean startSyncItems, boolean isCreateAccount) {
        SyncFolderHierarchyJob sfh = new SyncFolderHierarchyJob(context);
        sfh.setCurrentCreateAccount(isCreateAccount);
        int result = sfh.run();
        if (result==1 && startSyncItems)
        	SyncControllerService.start(context, "com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS",
					"SyncFolderHierarchy.getFolderHierarchy");
        return result;
    }

    /**
     * Returns -102 or -103 when the account or mailbox is not ready, before anything is registered
     * or sent. Otherwise it returns the FolderSync status element's enum value, the HTTP status of
     * an HttpResponseException, 0 for IllegalStateException, or one of the negative codes set in
     * the catch clauses below.
     */
    public int run() {
        Account acc;
        MailboxManager mboxMgr;
        try {
            acc = Account.getDefault(mContext);
            Mailbox mbox = acc.getMailbox();
            mboxMgr = mbox.getManager();
        }
        catch (Account.AccountNotReadyException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -102;
        }
        catch (Mailbox.MailboxNotReadyException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -103;
        }
        int status = 0;
        ResponseFolderSync response = null;
        // Marks the master sync as started; the matching setMasterSyncCompleted runs in finally,
        // but only when a response was received.
        mboxMgr.setMasterSyncStarted();
        Intent intent = null;
        Bundle bulkOpResult = new Bundle();
        Properties props = acc.getProperties(false);
        // Falls back to an empty address when the account has no properties; the address is passed
        // to every queued folder operation.
        String emailAddress = "";
        if(props!=null) {
            emailAddress = props.getProperty("EmailAddress");
        }
        // Registered only after the early returns above, so every path that reaches this point
        // unregisters it in finally.
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        try {
            String syncKey = mboxMgr.getMasterSyncKey();
            FolderSyncElement fs = new FolderSyncElement(new SyncKeyElement(syncKey));
            intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_STARTED");
            // The same Intent object is reused later with setAction, so the FAILED and DONE
            // broadcasts also carry StatusCode 1.
            mContext.sendBroadcast(intent.putExtra("StatusCode", 1));
            mCommandFolderSync = new CommandFolderSync(mContext, acc.getProperties(false), fs);
            try {
                response = mCommandFolderSync.sendCommand(mCommandHelper);
            }
            catch (PolicyException e1) {
				ProvisionJob provisionJob = new ProvisionJob(mContext);
				if(isCreateAccount()) {
					provisionJob.setCurrentCreateAccount();
				}
                int result = provisionJob.run();
                if(result==1) {
                    mCommandFolderSync = new CommandFolderSync(mContext, acc.getProperties(false), fs);
                    response = mCommandFolderSync.sendCommand(mCommandHelper);
                } else {
                    // Of the provisioning paths, only this first one broadcasts FAILED before
                    // throwing.
                    mContext.sendBroadcast(intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_FAILED"));
                    if(result == -17) {
                        throw new ProvisionRequirePasscodeException("Provision failed..." + result);
                    }
                    else {
                        throw new ProvisionException("Provision failed..." + result);
                    }
                }
            }
            catch (HttpResponseException e) {
            	// Exceptions thrown from a catch block skip its sibling catch clauses and reach
            	// the outer handlers. A non-451 status therefore ends in the outer
            	// HttpResponseException catch, which returns that status code.
            	if (e.getStatusCode() != 451)
            		throw e;
            	// See if we got the redirect address
            	String newHostAddress = mCommandFolderSync.getRedirectHost();
            	if (TextUtils.isEmpty(newHostAddress))
                    throw e;
            	else {
            		// Try the request with the new host address
            		acc.setString("host", newHostAddress);
            		mCommandFolderSync = new CommandFolderSync(mContext, acc.getProperties(true), fs);
                    try {
                        response = mCommandFolderSync.sendCommand(mCommandHelper);
                    }
                    catch (PolicyException e1) {
        				ProvisionJob provisionJob = new ProvisionJob(mContext);
        				if(isCreateAccount()) {
        					provisionJob.setCurrentCreateAccount();
        				}

        				int result = provisionJob.run();
                        if(result==1) {
                            mCommandFolderSync = new CommandFolderSync(mContext, acc.getProperties(true), fs);
                            response = mCommandFolderSync.sendCommand(mCommandHelper);
                        } else {
                            if(result == -17) {
                                throw new ProvisionRequirePasscodeException("Provision failed..." + result);
                            }
                            else {
                                throw new ProvisionException("Provision failed..." + result);
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                mCommandFolderSync = new CommandFolderSync(mContext, acc.getProperties(true), fs);
                try {
                    response = mCommandFolderSync.sendCommand(mCommandHelper);
                }
                catch (PolicyException e1) {
    				ProvisionJob provisionJob = new ProvisionJob(mContext);
    				if(isCreateAccount()) {
    					provisionJob.setCurrentCreateAccount();
    				}

    				int result = provisionJob.run();
                    if(result==1) {
                        mCommandFolderSync = new CommandFolderSync(mContext, acc.getProperties(true), fs);
                        response = mCommandFolderSync.sendCommand(mCommandHelper);
                    } else {
                        if(result == -17) {
                            throw new ProvisionRequirePasscodeException("Provision failed..." + result);
                        }
                        else {
                            throw new ProvisionException("Provision failed..." + result);
                        }
                    }
                }
            }

            // junit's assertNotNull throws an Error, which none of the catch clauses below handle,
            // though finally still runs.
            Assert.assertNotNull(response);
            if (response.getTopElement() == null) {
                mContext.sendBroadcast(intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_FAILED"));
                throw new EASResponseException("Empty FolderSync response.");
            }
            StatusElement statusElement = response.getStatus();
            if(statusElement == null) {
                mContext.sendBroadcast(intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_FAILED"));
                throw new EASResponseException("Null FolderSync status.");
            }
            status = statusElement.enumValue();
            // Compared by reference against the SUCCESS constant; any other status broadcasts
            // FAILED, is logged, and writes no folders.
            if(statusElement == StatusElement.SUCCESS) {
                mContext.sendBroadcast(intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_DONE"));
                AddElement[] adds = response.getAdd();
                DeleteElement[] dels = response.getDelete();
                UpdateElement[] upds = response.getUpdate();
				// Changes are queued in this order: updates, then deletes, then adds. None of them
				// is written until bulkExecute runs.
				if (upds != null)
					for (UpdateElement ue : upds) {
						ContentValues cv = new ContentValues();
						cv.put("parent_id", ue.mParentId.value());
						cv.put("display_name", ue.mDisplayName.value());
						cv.put("folder_type", ue.mType.value());
						// The kind is derived from the folder's type. Only kinds 3, 4 and 5 are
						// given auto_sync 1 on update; other kinds carry no auto_sync value.
						cv.put("folder_kind", EasUtils.getFolderKind(ue.mType.enumValue()));

						int folderKind = cv.getAsInteger("folder_kind");

						switch (folderKind) {
							case 3:
							case 4:
							case 5: {
								cv.put("auto_sync", 1);
							}
							break;
						}

						mboxMgr.queueUpdateFolder(folderKind, cv, ue.mServerId.value(), emailAddress);
					}
				if (dels != null)
					for (DeleteElement de : dels) {
						// The stored folder_kind is looked up by server id across all folders. A
						// delete for an id with no local row is skipped.
						ContentValues cv = mboxMgr.fetchFolderFromAllFolders(new String[]{"folder_kind"}, "folder_id=?", new String[]{de.mServerId.value()});
						if (cv != null)
							mboxMgr.queueDeleteFolder(cv.getAsInteger("folder_kind"), de.mServerId.value(), emailAddress);
					}
				if (adds != null)
					for (AddElement ae : adds) {
						ContentValues cv = new ContentValues();
						int folderKind = EasUtils.getFolderKind(ae.mType.enumValue());
						cv.put("folder_id", ae.mServerId.value());
						cv.put("parent_id", ae.mParentId.value());
						cv.put("display_name", ae.mDisplayName.value());
						cv.put("folder_type", ae.mType.enumValue());
						cv.put("folder_kind", folderKind);
						TypeElement type = ae.mType;

						// auto_sync is set only for syncable types. For example, kind 2 gets 1
						// only for the default inbox and 0 otherwise, while kinds 3 to 6 get 1. A
						// non-syncable type carries no auto_sync value.
						if (EasConstants.FolderTypes.isSyncableFolder(type.enumValue()))
							switch (folderKind) {
								case 1:
									cv.put("auto_sync", 0);
									break;

								case 2:
									cv.put("auto_sync", TypeElement.DEFAULT_INBOX_FOLDER == type ? 1 : 0);
									break;

								case 3:
								case 4:
								case 5:
								case 6:
									cv.put("auto_sync", 1);
									break;
							}

						int folderType = type.enumValue();
						// Folders of kind 3 are only inserted when their type is 9
						if (folderKind == 3) {
							if (folderType == 9)
								mboxMgr.queueInsertFolder(folderKind, cv, emailAddress);
						}
						else
							mboxMgr.queueInsertFolder(folderKind, cv, emailAddress);
					}
                // Writes all queued operations against the Folders URI and fills bulkOpResult with
                // the affected insert, update and delete counts that finally reads.
                mboxMgr.bulkExecute(EmailProvider.Folders.CONTENT_URI, bulkOpResult, true);
            } else {
                mContext.sendBroadcast(intent.setAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_FAILED"));
                EasSettings.Eventlog.e(mContext, TAG, "FolderSync failed..." + statusElement);
            }
        }
        catch (HttpResponseException e) {
            // HttpResponseException is a ClientProtocolException and ultimately an IOException.
            // Each subclass is caught before its superclass, so the most specific code wins; for
            // example, SocketTimeoutException gives -2 rather than -12.
            status = e.getStatusCode();
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        catch (IllegalStateException e) {
            status = 0;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        catch (SocketException e) {
            status = -1;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        catch (SocketTimeoutException e) {
            status = -2;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        catch (InterruptedIOException e) {
            status = -12;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        catch (UnknownHostException e) {
            status = -3;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        catch (SSLException e) {
            status = -4;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        catch (EASVersionException e) {
            status = -5;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        catch (EASResponseException e) {
            status = -6;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        catch (ProvisionException e) {
            status = -7;
            EasSettings.Eventlog.w(mContext, TAG, e.toString());
        }
        catch (PolicyException e) {
            status = -8;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        catch (MalformedURLException e) {
            status = -13;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        catch (ProtocolException e) {
            status = -14;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        catch (ClientProtocolException e) {
            status = -15;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        catch (IOException e) {
            status = -16;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        catch(EASClientException e) {
            status = -999;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        catch(ProvisionRequirePasscodeException e) {
            status = -17;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        }
        finally {
            // Unregistered on every exit past registration, including thrown Errors, so the
            // receiver never outlives this run.
            mContext.unregisterReceiver(mReceiver);
			if (response != null) {
				SyncKeyElement syncKey = response.getSyncKey();
				// The received sync key is recorded even when the status was a failure, and null
				// is passed when the response has none.
				mboxMgr.setMasterSyncCompleted(syncKey != null ? syncKey.value() : null);
				// Bundle.getInt returns 0 for missing keys, so the counts are all 0 when
				// bulkExecute did not run. For example, with 2 inserts, 0 updates and 1 delete the
				// sum is 3, and FOLDER_CHANGES_OCCURRED is broadcast with those three extras.
				int numOfAdds = bulkOpResult.getInt("AffectedInserts");
				int numOfUpdates = bulkOpResult.getInt("AffectedUpdates");
				int numOfDeletes = bulkOpResult.getInt("AffectedDeletes");
				if ((numOfAdds + numOfUpdates + numOfDeletes) > 0) {
					Intent folderIntent = new Intent("com.rentebex.sonyericsson.mail.intent.action.FOLDER_CHANGES_OCCURRED");
					folderIntent.putExtra("nAddedFolders", numOfAdds);
					folderIntent.putExtra("nUpdatedFolders", numOfUpdates);
					folderIntent.putExtra("nDeletedFolders", numOfDeletes);
					mContext.sendBroadcast(folderIntent);
				}
			}
        }
        return status;
    }

    public void setCurrentCreateAccount(boolean isCurrentCreateAccount) {
        mCurrentCreateAccount = isCurrentCreateAccount;
    }

    private boolean isCreateAccount() {
        return mCurrentCreateAccount;
    }
}
