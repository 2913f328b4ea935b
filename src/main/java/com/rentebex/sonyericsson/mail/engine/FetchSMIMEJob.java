/*
 * Fetches the MIME form of chosen mail items through AirSync Sync requests that carry a Fetch
 * command, and hands each downloaded file to NativeSMIME for parsing. run turns each row id into
 * an EasItemId and groups them by folder id. For each folder it reads the stored sync key and
 * folder type, then sends one request per item unless a stored file for that item reparses with
 * result 1. endProcess parses a file, deletes it on success and updates the item's flags. Every
 * item overwrites the shared status, so run reports only the last item handled.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.ProvisionException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSignMimeFetch;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandSignMimeFetch;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CommandsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.FetchElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.GetChangesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.OptionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.smime.NativeSMIME;
import com.rentebex.sonyericsson.mail.viewer.utils.Utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class FetchSMIMEJob {

    private static final String TAG = FetchMimeJob.class.getSimpleName();
    /**
     * Timestamp pattern with milliseconds and a literal 'Z'; the static block sets the zone to GMT
     * so that suffix holds.
     */
    private static final SimpleDateFormat sServerDateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        sServerDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private final Context mContext;
    /**
     * Folder kind used both to resolve row ids and to read sync keys and folder types.
     */
    private final int mFolderKind;
    /**
     * Local row ids of the items to fetch; a null array makes run return 0 at once.
     */
    private final long[] mItemRids;

    public FetchSMIMEJob(final Context context, final int folderKind, final long[] itemRids) {
        mContext = context;
        mFolderKind = folderKind;
        mItemRids = itemRids;
    }

    /**
     * Returns 0 for a null id array, -102 when no default account is ready and -103 when its
     * mailbox is not. Otherwise it returns the last item's status: 1 on success, an HTTP status
     * code, or a negative code from the catch list, such as -6 when a reply has no data path. It
     * throws IllegalStateException when no id resolves.
     */
    public int run() {
        int status = 0;
        if (mItemRids == null) {
            return status;
        } else {
            status = 1;
        }
        ContentResolver resolver = mContext.getContentResolver();
        Account account = null;
        // The mailbox manager supplies each folder's sync key. Reading it here lets a mailbox that
        // is not ready end run with -103 before any request.
        MailboxManager mboxMgr = null;
        try {
            account = Account.getDefault(mContext);
            mboxMgr = account.getMailbox().getManager();
        } catch (Account.AccountNotReadyException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -102;
        } catch (Mailbox.MailboxNotReadyException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -103;
        }
        // Groups resolved ids by folder id; ids that do not resolve are dropped. For example, rids
        // 5 and 7 in folder "2" and 6 in folder "3" give {"2": [5, 7], "3": [6]}.
        HashMap<String, Vector<EasItemId>> table = new HashMap<String, Vector<EasItemId>>();
        for (long itemRid : mItemRids) {
            EasItemId itemId = EasItemId.fetch(resolver, mFolderKind, itemRid);
            if (itemId != null) {
                Vector<EasItemId> list = table.get(itemId.folderId);
                if (list == null) {
                    list = new Vector<EasItemId>();
                }
                list.add(itemId);
                table.put(itemId.folderId, list);
            }
        }
        // Sits outside every try, so this reaches the caller as an exception, including for an
        // empty id array.
        if (table == null || table.isEmpty()) {
            throw new IllegalStateException("Cannot find item to fetch...");
        }

        CollectionElement[] collections = new CollectionElement[1];

        // MIME options built once and shared by every request.
        OptionsElement options = OptionsElement.createMimeInstance();

        // HashMap order is unspecified, so folders, and with them the item that sets the final
        // status, come in no fixed order.
        for (Map.Entry<String, Vector<EasItemId>> entry : table.entrySet()) {
            String serverId = entry.getKey();
            Vector<EasItemId> ids = entry.getValue();
            if (ids != null && !ids.isEmpty()) {
                // The assertion after this throws an Error outside the per-item try. A folder
                // still needing its initial sync therefore ends run and leaves every later folder
                // unhandled.
                SyncKeyElement syncKey = SyncKeyElement.createInstance(
                        mboxMgr.getSyncKey(mFolderKind, serverId));
                Assert.assertFalse("Initial synchronization on the specified folder must "
                        + "be completed before Fetch operation.",
                        SyncItemsJob.isInitialSyncRequired(syncKey));

                // Class and collection id depend only on the folder, so they are built once per
                // folder and shared by all its items.
                ClassElement clazz = ClassElement.createInstnace(
                        MailboxManager.getFolderType(resolver, mFolderKind, serverId));
                CollectionIdElement collectionId = CollectionIdElement.createInstance(serverId);

                // One array reused for every item; its single slot and collections[0] are
                // overwritten before each request, so each request carries exactly one fetch.
                FetchElement[] fetches = new FetchElement[1];
                for (EasItemId id : ids) {
                    try {
                        // A failed assertion throws an Error, which none of the catches below
                        // handle, so it ends run.
                        Assert.assertNotNull("ItemId should not be NULL.", id.itemId);

                        // Reuse a previously downloaded S/MIME file if present.
                        String fileName = NativeSMIME.makeFileName(id.itemRid);
                        File file = Utility.getFile(mContext, fileName);
                        // A file kept from an earlier run, whose parse did not succeed, is
                        // reparsed first and fetched again if that parse fails. If it cannot be
                        // opened, the exception is swallowed and the item is fetched.
                        if (file.exists()) {
                            try {
                                status = endProcess(id.itemRid, file.getAbsolutePath());
                                // The fetch is skipped only when the reparse succeeded.
                                if (status == 1) {
                                    continue;
                                }
                                // A file kept by a failed reparse is removed before the new
                                // download; endProcess deletes it itself only on success.
                                file.delete();
                            } catch (FileNotFoundException ignore) {
                                // Nothing...
                            }
                        }

                        fetches[0] = FetchElement.createInstance(id.itemId);
                        CommandsElement commands = CommandsElement.createInstance(fetches);
                        // GetChanges is set to false, so the request asks only for the fetched
                        // item and not for other changes in the folder.
                        collections[0] = CollectionElement.createInstance(clazz, syncKey,
                                null, collectionId,
                                null, null,
                                GetChangesElement.createInstance(false),
                                null, options, commands);
                        SyncElement sync = SyncElement.createInstance(collections);
                        // fileName is handed to the command as well; the response later supplies
                        // the path of the downloaded data.
                        CommandSignMimeFetch command =
                                new CommandSignMimeFetch(
                                        mContext, account.getProperties(false), sync, fileName);

                        ResponseSignMimeFetch response = null;
                        try {
                            response = command.sendCommand();
                        } catch (PolicyException provisionError) {
                            status = new ProvisionJob(mContext).run();
                            if (status != 1) {
                                throw new ProvisionException("Provision failed..." + status);
                            } else {
                                command = new CommandSignMimeFetch(
                                        mContext, account.getProperties(false), sync, fileName);
                                response = command.sendCommand();
                            }
                        } catch (Exception e) {
                            if (e instanceof EASClientException) {
                                EASClientException easce = (EASClientException)e;
                                // Error type 0 is reported as out of memory.
                                if (easce.getErrorType() == 0) {
                                    throw new OutOfMemoryError();
                                } else {
                                    throw e;
                                }
                            } else {
                                throw e;
                            }
                        }

                        Assert.assertNotNull(response);
                        // Only a sync status of 1 goes on to parsing; any other value stays as
                        // this item's result.
                        status = response.getSyncStatus();

                        if (status == 1) {
                            try {
                                String filePath = response.getSignMimeDataPath();
                                // A successful status without a data path is turned into
                                // EASResponseException, so the item ends as -6 rather than 1.
                                if (filePath == null) {
                                    throw new EASResponseException(
                                            "Failed to get sign mime file.");
                                } else {
                                    status = endProcess(id.itemRid, filePath);
                                }
                            } catch (SecurityException e) {
                                // Wrapping the SecurityException maps it to -999 below.
                                throw new EASClientException(e);
                            }
                        }

                    } catch (HttpResponseException exception) {
                        // Each catch logs, records a code and lets the loop go on to the next
                        // item. Subclasses precede their parents: HttpResponseException before
                        // ClientProtocolException, SocketTimeoutException before
                        // InterruptedIOException, and every IOException subtype before IOException
                        // (-16).
                        status = exception.getStatusCode();
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (IllegalStateException exception) {
                        status = 0;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (SocketException exception) {
                        status = -1;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (SocketTimeoutException exception) {
                        status = -2;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (InterruptedIOException exception) {
                        status = -12;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (UnknownHostException exception) {
                        status = -3;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (SSLException exception) {
                        status = -4;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (EASVersionException exception) {
                        status = -5;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (EASResponseException exception) {
                        status = -6;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (ProvisionException exception) {
                        status = -7;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (PolicyException exception) {
                        status = -8;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (MalformedURLException exception) {
                        status = -13;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (ProtocolException exception) {
                        status = -14;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (ClientProtocolException exception) {
                        status = -15;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (IOException exception) {
                        status = -16;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (EASClientException exception) {
                        status = -999;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (OutOfMemoryError exception) {
                        status = -106;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    } catch (Exception exception) {
                        // Any exception not listed above also ends as -106, with its stack trace
                        // printed.
                        exception.printStackTrace();
                        status = -106;
                        EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                    }
                }
            }
        }
        // Only the last handled item's status is returned; an earlier failure followed by a
        // success reads as 1.
        return status;
    }

    /**
     * The file is opened before the try, so a missing file throws FileNotFoundException to the
     * caller with nothing parsed or flagged. Parse results 0 and 1 become 1, other values are
     * kept, and an exception gives -31. The stream is always closed, the file is deleted only on
     * 1, and flags are updated unless the parse threw; a parse returning 3 keeps the file, updates
     * the flags and returns 3.
     */
    private int endProcess(final long itemRid, final String filePath)
            throws FileNotFoundException {
        File file = new File(filePath);
        InputStream iStream = new FileInputStream(file);
        int status = 1;
        NativeSMIME nativeSMIME = new NativeSMIME();
        try {
            status = nativeSMIME.parse(mContext, itemRid, iStream, true);
            if (status == 0 || status == 1) {
                status = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = -31;
        } finally {
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (Exception e2) {
                    // Ignore.
                }
            }
            if (status == 1) {
                file.delete();
            }
        }
        if (status != -31) {
            nativeSMIME.updateFlags(mContext, itemRid);
        }
        return status;
    }
}
