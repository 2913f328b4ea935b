/*
 * Fetches the MIME form of chosen mail items with ItemOperations Fetch requests and hands each
 * downloaded file to NativeSMIME for parsing. run turns each row id into an EasItemId, groups them
 * by folder id, then handles the items one at a time. A file already stored under the item's
 * S/MIME file name is reparsed first, and a request is sent only when that parse does not give 1.
 * endProcess parses a file, deletes it on success and updates the item's flags. Every item
 * overwrites the shared status, so run reports only the last item handled.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.ProvisionException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSignedMimeItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandItemOperationsSignMime;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.MIMESupportElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ServerIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.TypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.FetchElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.OptionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.LongIdElement;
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

public class FetchSMIMEItemOperation {

    private static final String TAG = FetchMimeJob.class.getSimpleName();
    /**
     * UTC timestamp pattern with milliseconds; the static block pins the zone to GMT so the
     * literal 'Z' suffix matches the formatted time.
     */
    private static final SimpleDateFormat sServerDateFormat =
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    static {
        sServerDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    private final Context mContext;
    /**
     * Folder kind handed to EasItemId.fetch to look up each row id.
     */
    private final int mFolderKind;
    /**
     * Local row ids of the items to fetch; a null array makes run return 0 at once.
     */
    private final long[] mItemRids;

    public FetchSMIMEItemOperation(final Context context,
                                   final int folderKind, final long[] itemRids) {
        mContext = context;
        mFolderKind = folderKind;
        mItemRids = itemRids;
    }

    /**
     * Returns 0 for a null id array and -102 when no default account is ready. Otherwise it
     * returns the status of the last item handled: 1 on success, the HTTP status code for an
     * HttpResponseException, or one of the negative codes mapped in the catch list below. When no
     * id resolves it throws IllegalStateException instead of returning.
     */
    public int run() {
        int status = 0;
        // An empty array passes this check; it yields an empty table and the exception below.
        if (mItemRids == null) {
            return status;
        } else {
            status = 1;
        }
        ContentResolver resolver = mContext.getContentResolver();
        Account account = null;
        try {
            account = Account.getDefault(mContext);
        } catch (Account.AccountNotReadyException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -102;
        }
        // Groups resolved ids by folder id; get, add and put again store the list whether it is
        // new or already mapped. Ids for which EasItemId.fetch returns null are dropped. For
        // example, rids 5 and 7 in folder "2" and 6 in folder "3" give {"2": [5, 7], "3": [6]}.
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
        // Sits outside the per-item try, so this reaches the caller as an exception rather than as
        // a status code.
        if (table == null || table.isEmpty()) {
            throw new IllegalStateException("Cannot find item to fetch...");
        }

        // A single MIME body preference, built once together with the options and shared by every
        // request below.
        BodyPreferenceElement[] bodyPreference = new BodyPreferenceElement[1];
        bodyPreference[0] = BodyPreferenceElement.createInstance(
                TypeElement.MIME.enumValue(), -1, 0);
        OptionsElement options = new OptionsElement(
                null, null, MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES, bodyPreference);

        // HashMap iteration order is unspecified, so folders are handled in no fixed order, and
        // which item sets the final status is not fixed either.
        for (Map.Entry<String, Vector<EasItemId>> entry : table.entrySet()) {
            Vector<EasItemId> ids = entry.getValue();
            if (ids != null && !ids.isEmpty()) {
                for (EasItemId id : ids) {
                    if (id != null) {
                        // Reuse a previously downloaded S/MIME file if present.
                        String fileName = NativeSMIME.makeFileName(id.itemRid);
                        File file = Utility.getFile(mContext, fileName);
                        // When a parse yields anything but 1 the file is deleted and the item is
                        // fetched again. If the file cannot be opened,
                        // the FileNotFoundException is swallowed and the item is fetched normally.
                        if (file.exists()) {
                            try {
                                status = endProcess(id.itemRid, file.getAbsolutePath());
                                // The fetch is skipped only when the parse succeeded.
                                if (status == 1) {
                                    continue;
                                }
                                // A file kept by a parse that did not give 1 is removed before the
                                // fetch; endProcess deletes it itself only on success.
                                file.delete();
                            } catch (FileNotFoundException ignore) {
                                // Nothing...
                            }
                        }

                        FetchElement fetch = null;
                        // Items in the search folder are addressed by their long id alone; all
                        // others by collection id plus server id.
                        if (id.folderId.equals("rentebex:search_folder")) {
                            fetch = new FetchElement(
                                    LongIdElement.createInstance(id.itemId), options);
                        } else {
                            fetch = new FetchElement(
                                    CollectionIdElement.createInstance(id.folderId),
                                    ServerIdElement.createInstance(id.itemId), options);
                        }
                        // Each request carries exactly one fetch, so every item costs its own
                        // round trip.
                        FetchElement[] fetches = new FetchElement[1];
                        fetches[0] = fetch;

                        try {
                            // A failed assertion throws an Error, not an Exception, so none of the
                            // catches below handle it and it ends run.
                            Assert.assertNotNull("ItemId should not be NULL.", id.itemId);

                            ItemOperationsElement sync =
                                    new ItemOperationsElement(fetches);
                            // fileName is handed to the command as well; the response later
                            // supplies the path of the downloaded data.
                            CommandItemOperationsSignMime command =
                                    new CommandItemOperationsSignMime(
                                            mContext, account.getProperties(false), sync, null, fileName);

                            ResponseSignedMimeItemOperations response =
                                    null;
                            // On a PolicyException the account is provisioned and the request is
                            // sent once more with a command built afresh. The retry runs inside
                            // this catch clause, so its exceptions skip the sibling catch below
                            // and go straight to the outer list: a second PolicyException gives
                            // -8, a failed provision -7.
                            try {
                                response = command.sendCommand();
                            } catch (PolicyException provisionError) {
                                status = new ProvisionJob(mContext).run();
                                if (status != 1) {
                                    throw new ProvisionException("Provision failed..." + status);
                                } else {
                                    command = new CommandItemOperationsSignMime(
                                            mContext, account.getProperties(false), sync,
                                            null, fileName);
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
                                    // With no path, status stays 1 although nothing was parsed or
                                    // flagged.
                                    if (filePath != null) {
                                        status = endProcess(id.itemRid, filePath);
                                    }
                                } catch (SecurityException e) {
                                    // Wrapping the SecurityException maps it to -999 in the list
                                    // below.
                                    throw new EASClientException(e);
                                }
                            }

                        } catch (HttpResponseException exception) {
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
                            exception.printStackTrace();
                            status = -106;
                            EasSettings.Eventlog.e(mContext, TAG, exception.toString());
                        }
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
     * caller with nothing parsed or flagged. The parse result is normalized: 0 and 1 give 1,
     * another value is kept, and an exception gives -31. The stream is always closed, the file is
     * deleted only on 1, and the item's flags are updated unless the parse threw. For example, a
     * parse returning 3 leaves the file in place, updates the flags and returns 3.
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
