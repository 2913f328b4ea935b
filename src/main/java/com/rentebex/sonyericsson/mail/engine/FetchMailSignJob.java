/*
 * Builds an Exchange ActiveSync request that downloads the MIME form of one mail item, then
 * records the path of the signed data file named in the server's reply. makeupEASCommand reads the
 * account's protocol version and picks the request shape. For 12.0 and later it builds an
 * ItemOperations Fetch. For older versions it builds a Sync carrying a Fetch command.
 * handleResponse reads the version again to cast the response to the matching type, and stores the
 * reported file path in mFilePath only when the sync and fetch statuses are both 1; getFilePath
 * exposes that field. createSignFile is separate from this path: it writes a given string to a
 * fixed file named sign.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSignMimeFetch;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSignedMimeItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandItemOperationsSignMime;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandSignMimeFetch;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CommandsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.GetChangesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.MIMESupportElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ServerIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.TypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.FetchElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.OptionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.LongIdElement;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Vector;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public class FetchMailSignJob extends CancelableJob {
    
    /**
     * Directory in which createSignFile creates its file, which is always named sign.
     */
    public static final String CERT_KEYSTORE_FILE_FULL_PATH = "/sdcard/Android/data/";
    
    /**
     * The tag used for logging.
     */
    private static final String TAG = FetchMailSignJob.class.getSimpleName();

    /** The folder kind where the target item is located. */
    private final int mFolderKind;

    /** The rid of the target item of Fetch operation. */
    private final long mItemRid;

    /** These data are using when body type of the mail is signed/encrypted */
    private final String mSignDataFilePath;
    /**
     * Set when the fetch status is 1. Otherwise it stays null.
     */
    private String mFilePath;

    /** The mailbox manager of the user's account. */
    private MailboxManager mMailboxManager = null;

    /**
     * Constructs and initializes a <code>FetchMailSignJob</code>
     * instance.
     *
     * @param context The context which executes this service.
     * @param itemRid The RID of the target item.
     * @param signDataPath The path of the signed data file.
     */
    FetchMailSignJob(final Context context, long itemRid, String signDataPath) {
        super(context);
        // The folder kind is fixed at 2 for every instance and is passed unchanged to each
        // EasItemId and MailboxManager lookup below.
        mFolderKind = 2;
        mItemRid = itemRid;
        // Passed unchanged to whichever command type makeupEASCommand builds, in both version
        // branches.
        mSignDataFilePath = signDataPath;
    }


    @Override
    protected EASCommandBase<EASRequest, EASResponse> makeupEASCommand(boolean useProxy)
            throws IllegalArgumentException, EASClientException, EASVersionException,
            PolicyException, MalformedURLException, ProtocolException, ClientProtocolException,
            HttpResponseException, SSLException, UnknownHostException, SocketException,
            SocketTimeoutException, InterruptedIOException, IOException,
            Account.AccountNotReadyException, Mailbox.MailboxNotReadyException,
            Exceptions.StorageNotReadyException {

        // Storage is checked before any account, database or network work, so an unmounted card
        // fails fast with StorageNotReadyException.
        if (!Utils.isSdCardMounted()) {
            throw new Exceptions.StorageNotReadyException();
        }

        Account account = Account.getDefault(mContext);
        EASVersion protocolVersion = null;
        // An IllegalStateException from getProtocolVersion means the account is not initialized.
        // It is turned into the declared checked AccountNotReadyException, so callers see one
        // failure type.
        try {
            protocolVersion = account.getProtocolVersion();
        } catch (IllegalStateException e) {
            // Account is not initialized yet. Abort operation.
            throw new Account.AccountNotReadyException();
        }
        // Kept in a field, but only the pre-12.0 branch uses it, to look up the folder's sync key.
        mMailboxManager = account.getMailbox().getManager();
        CommandSignMimeFetch commandSignMimeFetch = null;
        EASCommandBase command = null;
        final ContentResolver contentResolver = mContext.getContentResolver();

        // compareTo >= 0 sends 12.0 and any later version, such as 14.0, down the ItemOperations
        // path. Earlier versions, such as 2.5, take the Sync path.
        if (protocolVersion.compareTo(EASVersion.EAS_12_0) >= 0) {

            // One body preference, asking for the MIME body type.
            final BodyPreferenceElement bodyPreferences[] = {
                    BodyPreferenceElement.createInstance(TypeElement.MIME.enumValue(), -1, 0), };
            // The fetch options ask the server to send MIME data for every message and carry the
            // single body preference above.
            final OptionsElement options = new OptionsElement(null, null,
                    MIMESupportElement.SEND_MIME_DATA_FOR_ALL_MESSAGES, bodyPreferences);
            // Capacity 1 because at most one item, the one identified by mFolderKind and mItemRid,
            // is ever added.
            final Vector<FetchElement> fetchElements = new Vector<FetchElement>(1);

            // Get the itemId from the database.
                EasItemId easItemId = EasItemId.fetch(contentResolver, mFolderKind, mItemRid);

                // build xml.
                if (easItemId != null) {
                    // An item whose folder id equals this search marker is addressed by its LongId
                    // alone. Any other item is addressed by its collection id plus server id.
                    if (easItemId.folderId.equals("rentebex:search_folder")) {
                        fetchElements.add(new FetchElement(
                                LongIdElement.createInstance(easItemId.itemId), options));
                    } else {
                        fetchElements.add(new FetchElement(
                                CollectionIdElement.createInstance(easItemId.folderId),
                                ServerIdElement.createInstance(easItemId.itemId), options));
                    }
                }

            // The vector is empty only when the item lookup returned null. The
            // IllegalStateException is unchecked, so it passes through without being declared.
            if (fetchElements.size() == 0) {
                throw new IllegalStateException("Cannot find item to fetch...");
            }
            // Passing a zero-length array makes toArray allocate one sized to the contents, which
            // here is exactly one element.
            final FetchElement[] fetchs = fetchElements.toArray(new FetchElement[0]);

            final ItemOperationsElement itemOperations = new ItemOperationsElement(fetchs);
            // The command gets the account's connection properties for the requested proxy choice,
            // plus the sign data path.
            command = new CommandItemOperationsSignMime(mContext, account.getProperties(useProxy),
                    itemOperations, null, mSignDataFilePath);
        } else {
            // Unlike the 12.0 branch, a null lookup result here does not throw. The command stays
            // null and the method returns null.
            EasItemId easItemId = EasItemId.fetch(contentResolver, mFolderKind, mItemRid);

            final CollectionElement[] collectionElements = new CollectionElement[1];
            // These are the AirSync options, a different type from the ItemOperations
            // OptionsElement above. The full name is needed because the simple names clash.
            com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.OptionsElement options = com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.OptionsElement
                    .createMimeInstance();

                if (easItemId != null) {
                    String fullId = easItemId.folderId;
                    // Uses the sync key stored for this folder kind and folder id; the Sync
                    // request must carry the folder's current key.
                    final SyncKeyElement syncKey = SyncKeyElement.createInstance(mMailboxManager
                            .getSyncKey(mFolderKind, fullId));
                    // If the folder still needs its initial sync, JUnit's Assert throws
                    // AssertionFailedError, which is not among the declared exceptions.
                    Assert.assertFalse(
                            "Initial synchronization on the specified folder must be completed before Fetch operation.",
                            SyncItemsJob.isInitialSyncRequired(syncKey));

                    // The collection's class comes from the stored folder type for this folder
                    // kind and id.
                    ClassElement classElement = ClassElement.createInstnace(MailboxManager
                            .getFolderType(contentResolver, mFolderKind, fullId));

                    CollectionIdElement collectionId = CollectionIdElement
                            .createInstance(fullId);

                    // A single AirSync Fetch entry. It is fully qualified because the
                    // ItemOperations FetchElement is already imported under the same simple name.
                    com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.FetchElement[] fs =
                        new com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.FetchElement[1];
                    // A null item id fails here with AssertionFailedError, before an empty Fetch
                    // could be built.
                    Assert.assertNotNull("ItemId should not be NULL.", easItemId.itemId);
                    fs[0] = com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.FetchElement
                            .createInstance(easItemId.itemId);
                    CommandsElement commands = CommandsElement.createInstance(fs);

                    // GetChanges is false, so the Sync asks only for the fetched item and not for
                    // other pending changes in the folder.
                    collectionElements[0] = CollectionElement.createInstance(classElement, syncKey,
                            null, collectionId, null, null, GetChangesElement.createInstance(false),
                            null, options, commands);
                    SyncElement sync = SyncElement.createInstance(collectionElements);

                    // Passes useProxy through, as the 12.0-and-later branch does.
                    commandSignMimeFetch = new CommandSignMimeFetch(mContext, Account.getDefault(
                            mContext).getProperties(useProxy), sync, mSignDataFilePath);
                }
            // Null when the item lookup failed; otherwise it is the Sync-based command.
            command = commandSignMimeFetch;
        }

        // The returned command type depends on the protocol version, so handleResponse must repeat
        // the same version test to cast the response correctly.
        return command;
    }

    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException, Exceptions.StorageNotReadyException,
            Exceptions.StorageLowException, EASClientException {
        // A null response fails with JUnit's AssertionFailedError instead of the declared
        // exceptions.
        Assert.assertNotNull(response);
        EASVersion protocolVersion = null;
        // Both ways the account can be unready are reported as EASClientException, the only
        // account-related type this method declares.
        try {
            Account account = Account.getDefault(mContext);
            protocolVersion = account.getProtocolVersion();
        } catch (IllegalStateException e) {
            throw new EASClientException("Account is not ready!!");
        } catch (Account.AccountNotReadyException e) {
            throw new EASClientException("Account is not ready!!");
        }
        if (protocolVersion.compareTo(EASVersion.EAS_12_0) >= 0) {
            // The cast holds only if the version still matches the one used when makeupEASCommand
            // chose CommandItemOperationsSignMime.
            final ResponseSignedMimeItemOperations res = (ResponseSignedMimeItemOperations) response;
            // Any sync status other than 1, or fetch status other than 1, leaves mFilePath
            // unchanged, and the method still returns 1.
            if (res.getSyncStatus() == 1) {
                try {
                    // body parts results.
                    final int fetchStatus = res.getFetchStatus();
                    if (fetchStatus == 1) {
                        // Take the path of the file holding the signed MIME data.
                        final String downloadSignedDataFilePath = res.getSignMimeDataPath();
                        // A success status with no file path is treated as a protocol error, not
                        // as an empty result.
                        if (downloadSignedDataFilePath == null) {
                            throw new EASResponseException("Failed to get sign mime file.");
                        }
                        
                        mFilePath = downloadSignedDataFilePath;
                    }
                } catch (SecurityException e) {
                    // A SecurityException raised while reading the response is wrapped, so callers
                    // see only declared exception types.
                    throw new EASClientException(e);
                }
            }
        } else {
            // Pre-12.0 counterpart. It pairs with the CommandSignMimeFetch built in the Sync
            // branch.
            final ResponseSignMimeFetch res = (ResponseSignMimeFetch) response;
            if (res.getSyncStatus() == 1) {
                try {
                    // body parts results.
                    final int fetchStatus = res.getFetchStatus();
                    if (fetchStatus == 1) {
                        // Check that the signed MIME data file exists.
                        final String downloadSignedDataFilePath = res.getSignMimeDataPath();
                        if (downloadSignedDataFilePath == null) {
                            throw new EASResponseException("Failed to get sign mime file.");
                        }
                        mFilePath = downloadSignedDataFilePath;
                    }
                } catch (SecurityException e) {
                    throw new EASClientException(e);
                }
            }
        }

        // The return value is 1 on every path that does not throw. The outcome is visible only
        // through mFilePath.
        return 1;
    }


    /**
     * Copies the bytes of data, encoded with the platform default charset, into the sign file. The
     * copy goes through a 1024-byte buffer. IOExceptions are logged and not rethrown, so callers
     * cannot tell whether the write succeeded.
     */
    public void createSignFile( String data, int signDataType) {
        InputStream is = new ByteArrayInputStream(data.getBytes());
        int size = 1024;
        byte[] buffer = new byte[size];
        int readNum = 0;
        BufferedInputStream in = new BufferedInputStream(is);
        File dir = new File(CERT_KEYSTORE_FILE_FULL_PATH);
        // mkdirs creates the whole directory chain when it is absent. If mkdirs returns false the
        // method carries on, and any resulting failure surfaces as an IOException from the output
        // stream below.
        if (!dir.isDirectory()) {
            if (dir.mkdirs()) {
                Log.e(TAG, "success create dir - path:" + dir.getAbsolutePath());
            }
        }
        File file = new File(dir, "sign");

        // A failure to create the file is only printed. The FileOutputStream below creates the
        // file itself anyway, or fails with its own IOException.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        BufferedOutputStream out = null;
        try {
            // FileOutputStream opened without append truncates any earlier sign file, so each call
            // replaces the previous contents.
            out = new BufferedOutputStream(new FileOutputStream(file));
            // read returns -1 at the end of the data, and each pass writes only readNum bytes. For
            // example, 2500 bytes of data are written as chunks of 1024, 1024 and 452.
            while ((readNum = in.read(buffer, 0, size)) != -1) {
               
                out.write(buffer, 0, readNum);
            }
            out.flush();
            out.close();
            // Clearing out after a successful close stops the catch block from closing the stream
            // a second time.
            out = null;
            in.close();

        } catch (IOException e) {
            Log.e(TAG, "Failed to write sign file - path:" + file.getAbsolutePath(), e);
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
            // Deleting the file after a failed write means no partly written sign file is left
            // behind.
            file.delete();
        }
    }
    
    /**
     * Null until a successful response has been handled.
     */
    public String getFilePath() {
        // Holds the path the server response reported, not mSignDataFilePath. It stays null unless
        // a response with sync and fetch status both 1 was handled.
        return mFilePath;
    }
}
