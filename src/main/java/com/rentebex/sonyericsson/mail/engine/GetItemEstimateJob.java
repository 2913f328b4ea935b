/*
 * Asks the server, in one ActiveSync GetItemEstimate request, how many items each given folder has
 * pending, and turns the outcome into an int code. run resolves the default account's mailbox
 * manager first. It then builds one collection per folder id from the folder's kind, its stored
 * sync key and the filter configured for that kind, running an initial sync first where the key
 * requires one. The request is sent with a retry after a failure and a provisioning step after
 * policy errors. The response status is returned, and each exception type maps to its own code.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.ProvisionException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseGetItemEstimate;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandGetItemEstimate;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.FilterTypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate.ClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate.CollectionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate.CollectionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate.GetItemEstimateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate.StatusElement;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * GetItemEstimateJob invokes the GetItemEstimate (GIE) command.
 */
public final class GetItemEstimateJob {
    private static final String TAG = GetItemEstimateJob.class.getSimpleName();
    private final String[] mFolderIds;
    private final Context mContext;

    public GetItemEstimateJob(final Context context, final String[] folderIds) {
        mContext = context;
        mFolderIds = folderIds;
    }

    /**
     * Returns the response status's enum value, or an initial sync's status when it is not 1, or
     * the HTTP status code of an HttpResponseException. It returns 0 for an empty list or an
     * unsupported folder kind, -102 or -103 when the account or mailbox is not ready, and
     * otherwise a negative code per exception type.
     */
    public int run() {
        final ContentResolver resolver = mContext.getContentResolver();
        Account account = null;
        MailboxManager mboxMgr = null;

        try {
            account = Account.getDefault(mContext);
            mboxMgr = account.getMailbox().getManager();
        } catch (Account.AccountNotReadyException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.getMessage());
            return -102;
        } catch (Mailbox.MailboxNotReadyException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.getMessage());
            return -103;
        }

        // #1 Prepare and validate params.
        try {
            // A null or empty folder list is rejected with IllegalStateException, which the catch
            // below turns into 0.
            if (mFolderIds == null || mFolderIds.length < 1) {
                throw new IllegalStateException("FolderIds: null");
            }
            // Parallel arrays indexed by ix, one slot per folder id in input order; colIds is
            // reused after the response to look up each estimate.
            final CollectionElement[] colArray =
                new CollectionElement[mFolderIds.length];
            final ClassElement[] cls =
                new ClassElement[mFolderIds.length];
            final SyncKeyElement[] syncKeys =
                new SyncKeyElement[mFolderIds.length];
            final CollectionIdElement[] colIds =
                new CollectionIdElement[mFolderIds.length];
            final FilterTypeElement[] filterTypes =
                new FilterTypeElement[mFolderIds.length];
            int ix = 0;
            for (String folderId : mFolderIds) {
                final ContentValues folder =
                    mboxMgr.fetchFolderFromAllFolders(
                            new String[] { "folder_type",
                                           "folder_kind" },
                            "folder_id=?",
                            new String[] { folderId });
                final int kind = folder.getAsInteger("folder_kind");
                final int type = folder.getAsInteger("folder_type");
                final ContentValues info =
                    EasSettings.SyncSettings.fetchInfo(
                            resolver,
                            new String[] { "filter" },
                            kind);
                // The filter comes from the sync settings for the folder's kind, so folders of the
                // same kind share it.
                final int filter = info.getAsInteger("filter");

                // Kinds 2, 3, 4 and 5 map to email, contacts, calendar and tasks; any other kind
                // ends run with 0 through the IllegalStateException catch.
                switch (kind) {
                case 3:
                    cls[ix] = ClassElement.CONTACTS;
                    break;
                case 4:
                    cls[ix] = ClassElement.CALENDAR;
                    break;
                case 2:
                    cls[ix] = ClassElement.EMAIL;
                    break;
                case 5:
                    cls[ix] = ClassElement.TASKS;
                    break;
                default:
                    throw new IllegalStateException("Unsupported folder class.");
                }
                // A failed assertion throws an Error, which none of the catches below handle, so
                // it propagates out of run.
                Assert.assertTrue(
                        TAG + " should be used for the synchronizable folder only.",
                        EmailProvider.Folders.isSyncable(type));
                syncKeys[ix] = SyncKeyElement.createInstance(
                        mboxMgr.getSyncKey(kind, folderId));
                // When the stored key requires an initial sync, that sync runs first. A status
                // other than 1 is returned at once, and the key is read again afterwards instead
                // of reusing the earlier one.
                if (SyncItemsJob.isInitialSyncRequired(syncKeys[ix])) {
                    final int status = SyncItemsJob.doInitialSync(
                            mContext, kind, folderId);
                    if (status != 1) {
                        return status;
                    }
                    syncKeys[ix] = SyncKeyElement.createInstance(
                            mboxMgr.getSyncKey(kind, folderId));
                }
                colIds[ix] = new CollectionIdElement(folderId);
                filterTypes[ix] = FilterTypeElement.createInstance(String.valueOf(filter));
                colArray[ix] = new CollectionElement(
                        cls[ix], syncKeys[ix], colIds[ix], filterTypes[ix]);
                ++ix;
            }

            final GetItemEstimateElement estimate = new GetItemEstimateElement(
                    new CollectionsElement(colArray));
            CommandGetItemEstimate command = new CommandGetItemEstimate(
                    mContext, account.getProperties(false), estimate);

            // #2 Send GIE command with retry.
            ResponseGetItemEstimate response = null;
            // The first attempt uses getProperties(false); a PolicyException runs ProvisionJob
            // and, only if that returns 1, resends once with the same properties.
            try {
                response = command.sendCommand();
            } catch (PolicyException e) {
                // Failures of this resend are not caught by the sibling catch below and go
                // straight to the outer handlers, as does a failed provisioning.
                final int ret = new ProvisionJob(mContext).run();
                if (ret == 1) {
                    command = new CommandGetItemEstimate(
                            mContext, account.getProperties(false), estimate);
                    response = command.sendCommand();
                } else {
                    throw new ProvisionException("Provision failed..." + ret);
                }
            } catch (Exception e) {
                command = new CommandGetItemEstimate(
                        mContext, account.getProperties(true), estimate);
                try {
                    response = command.sendCommand();
                } catch (PolicyException pe) {
                    final int ret = new ProvisionJob(mContext).run();
                    if (ret == 1) {
                        command = new CommandGetItemEstimate(
                                mContext, account.getProperties(true), estimate);
                        response = command.sendCommand();
                    } else {
                        throw new ProvisionException("Provision failed..." + ret);
                    }
                }
            }

            // #3 Check the response result and see if they're to be regarded as valid.
            Assert.assertNotNull(response);
            // A response with no top element or no status is raised as EASResponseException and
            // returned as -6.
            if (response.getTopElement() == null) {
                throw new EASResponseException("Empty GetItemEstimate response.");
            }
            final StatusElement status = response.getStatus();
            if (status == null) {
                throw new EASResponseException("Null GetItemEstimate status.");
            }
            // Only a successful status requires an estimate for every requested folder; other
            // statuses are returned without that check.
            if (status == StatusElement.SUCCESS) {
                for (int i = 0; i < mFolderIds.length; ++i) {
                    if (response.getEstimate(colIds[i]) == null) {
                        throw new EASResponseException("Null GetItemEstimate estimate.");
                    }
                }
            }

            return status.enumValue();
        } catch(HttpResponseException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return e.getStatusCode();
        } catch(IllegalStateException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return 0;
        } catch(SocketException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -1;
        } catch(SocketTimeoutException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -2;
        } catch(InterruptedIOException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -12;
        } catch(UnknownHostException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -3;
        } catch(SSLException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -4;
        } catch(EASVersionException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -5;
        } catch(EASResponseException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -6;
        } catch(ProvisionException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -7;
        } catch(PolicyException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -8;
        } catch(MalformedURLException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -13;
        } catch(ProtocolException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -14;
        } catch(ClientProtocolException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -15;
        } catch(IOException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -16;
        } catch(EASClientException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -999;
        }
    } // end of run()
} // end of class
