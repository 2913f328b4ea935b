package com.rentebex.sonyericsson.mail.engine;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.ProvisionException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSync;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandSync;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public final class SyncItemsJob {
    private static final String TAG = SyncItemsJob.class.getSimpleName();

    private final Context mContext;
    private AbstractSyncAdapter mAdapter;

    private final int mFolderKind;
    private final long mFolderRowId;
    private final String mFolderName;

    private final String mFolderId;

    private CommandSync mCommandSync;

    private final EASCommandBase.CommandHelper mCommandHelper;

    private final BroadcastReceiver mReceiver;

    private static final SimpleDateFormat sServerDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    private Bundle mBulkResult;
    private int mNewUnreadMessageCount;

    static {
        // Formats in GMT so the literal 'Z' suffix matches the time written.
        sServerDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    public SyncItemsJob(Context context, int folderKind, String folderId) {
        this(context, folderKind, folderId, null);
    }

    public SyncItemsJob(Context context, int folderKind, String folderId, AbstractSyncAdapter syncAdapter) {
        mContext = context;
        mFolderKind = folderKind;
        mFolderId = folderId;

        // When no adapter is given, a ResponseSyncAdatper for the same folder is used.
        if (syncAdapter == null) {
            mAdapter = new ResponseSyncAdatper(context, folderKind, folderId);
        } else {
            mAdapter = syncAdapter;
        }

        ContentValues folderInfo = EasUtils.fetchFolderInfo(mContext.getContentResolver(), mFolderKind, new String[] {
                "_id", "display_name"
        }, "folder_id=?", new String[] {
            mFolderId
        });

        // An unknown folder gets row id -1 instead of failing construction.
        if (folderInfo == null) {
            mFolderRowId = -1;
            mFolderName = "unknwon";
        } else {
            mFolderRowId = folderInfo.getAsLong("_id");
            mFolderName = folderInfo.getAsString("display_name");
        }

        // Aborts the running sync command when the network goes down.
        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

                    // A null NetworkInfo is treated like a lost connection and aborts the running
                    // command.
                    if (ni != null && ni.isConnected()) {
                        return;
                    }

                    // Null when no sync command is currently running.
                    if (mCommandSync != null) {
                        mCommandSync.abort();
                    }
                }
            }
        };

        mCommandHelper = null;
    }

    static boolean isInitialSyncRequired(SyncKeyElement syncKey) {
        // Compares key strings, so any key equal in value to the initial key requires an initial
        // sync.
        return syncKey.value().equals(SyncKeyElement.INITIAL_SYNC_KEY.value());
    }

    static int doInitialSync(Context context, int folderKind, String folderId) {
        // Stays 1 unless a failure path or the Sync status replaces it.
        int statusCode = 1;
        ContentResolver cr = context.getContentResolver();

        Account account;

        try {
            account = Account.getDefault(context);
        } catch (Account.AccountNotReadyException e) {
            EasSettings.Eventlog.e(context, TAG, e.toString());
            // These early returns (-102 and 0) happen before any STARTED or DONE/FAILED broadcast
            // is sent.
            return -102;
        }

        int typeValue = MailboxManager.getFolderType(cr, folderKind, folderId);

        if (typeValue == 0) {
            EasSettings.Eventlog.e(context, TAG, "folder type is invalid.");
            return 0;
        }

        Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.INITIALIZE_FOLDER_STARTED");

        try {
            ContentValues folderInfo = MailboxManager.fetchFolder(cr, folderKind, new String[] {
                    "_id", "display_name"
            }, "folder_id=?", new String[] {
                folderId
            });

            // One intent is reused for the STARTED, DONE and FAILED broadcasts, so FolderRowId and
            // FolderKind reach all three. The finally block overwrites StatusCode and the action.
            intent.putExtra("StatusCode", 1);
            intent.putExtra("FolderRowId", folderInfo.getAsLong("_id"));
            intent.putExtra("FolderKind", folderKind);
            context.sendBroadcast(intent);

            ClassElement clazzElement = ClassElement.createInstnace(typeValue);
            CollectionIdElement collectionIdElement = CollectionIdElement.createInstance(folderId);
            CollectionElement c = CollectionElement.createInstance(clazzElement, collectionIdElement, null);
            SyncElement sync = SyncElement.createInstance(new CollectionElement[] { c });

            ResponseSync responseSync;
            CommandSync commandSync = new CommandSync(context, account.getProperties(false), sync);

            // The stored key is reset to the initial key before the request. If the request fails,
            // the folder keeps the initial key, and the next attempt starts over.
            MailboxManager.setSyncKey(cr, folderKind, folderId, SyncKeyElement.INITIAL_SYNC_KEY.value());

            // Retry rules: a PolicyException provisions the account and resends once. An HTTP
            // error goes straight to the outer handler so its status code is kept. Any other
            // failure resends once with getProperties(true), and that resend may also provision
            // once. Exceptions from a resend are not retried.
            try {
                responseSync = commandSync.sendCommand();
            } catch (PolicyException e) {
                statusCode = new ProvisionJob(context).run();

                if (statusCode != 1) {
                    throw new ProvisionException("Provision failed... status: " + statusCode);
                } else {
                    commandSync = new CommandSync(context, account.getProperties(false), sync);

                    responseSync = commandSync.sendCommand();
                }
            } catch (HttpResponseException e) {
                throw e;
            } catch (Exception e) {
                commandSync = new CommandSync(context, account.getProperties(true), sync);

                try {
                    responseSync = commandSync.sendCommand();
                } catch (PolicyException e2) {
                    statusCode = new ProvisionJob(context).run();

                    if (statusCode != 1) {
                        throw new ProvisionException("Provision failed... status: " + statusCode);
                    } else {
                        commandSync = new CommandSync(context, account.getProperties(true), sync);
                        responseSync = commandSync.sendCommand();
                    }
                }
            }

            Assert.assertNotNull(responseSync);

            // A missing top element or per-collection status becomes an EASResponseException,
            // which yields -6.
            if (responseSync.getTopElement() == null) {
                throw new EASResponseException("Empty Sync response.");
            }

            StatusElement statusElement = responseSync.getStatus(collectionIdElement);

            if (statusElement == null) {
                // The top-level status is logged when present, since the server may report its
                // error only there.
                if (responseSync.getTopElement().mStatus != null) {
                    throw new EASResponseException("Null Sync status : " + responseSync.getTopElement().mStatus.enumValue());
                } else {
                    throw new EASResponseException("Null Sync status.");
                }
            }

            // Without an exception, the returned code is the collection's Sync status value. It is
            // 1 only when the status is SUCCESS.
            statusCode = statusElement.enumValue();

            if (statusElement == StatusElement.SUCCESS) {
                // The server's key replaces the initial key only on success.
                MailboxManager.setSyncKey(cr, folderKind, folderId, responseSync.getSyncKey(collectionIdElement).value());
            } else {
                EasSettings.Eventlog.e(context, TAG, "Sync failed... " + statusElement);
            }

        } catch (HttpResponseException e) {
            // The HTTP status code itself is returned as the result.
            statusCode = e.getStatusCode();
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (IllegalStateException e) {
            statusCode = 0;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (SocketException e) {
            statusCode = -1;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (SocketTimeoutException e) {
            statusCode = -2;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (InterruptedIOException e) {
            statusCode = -12;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (UnknownHostException e) {
            statusCode = -3;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (SSLException e) {
            statusCode = -4;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (EASVersionException e) {
            statusCode = -5;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (EASResponseException e) {
            statusCode = -6;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (ProvisionException e) {
            statusCode = -7;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (PolicyException e) {
            statusCode = -8;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (MalformedURLException e) {
            statusCode = -13;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (ProtocolException e) {
            statusCode = -14;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (ClientProtocolException e) {
            statusCode = -15;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (IOException e) {
            statusCode = -16;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (final EASClientException e) {
            statusCode = -999;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } finally {
            intent.putExtra("StatusCode", statusCode);
            // Only a result of exactly 1 counts as done. Any other value, including an HTTP code
            // or a non-success Sync status, sends FAILED.
            if (statusCode == 1) {
                context.sendBroadcast(intent.setAction("com.rentebex.sonyericsson.mail.intent.action.INITIALIZE_FOLDER_DONE"));
            } else {
                context.sendBroadcast(intent.setAction("com.rentebex.sonyericsson.mail.intent.action.INITIALIZE_FOLDER_FAILED"));
            }
        }

        return statusCode;
    }

}
