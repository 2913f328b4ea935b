/*
 * Fetches the full MIME content of chosen mail items from an Exchange ActiveSync server, but only
 * for accounts on a protocol version below 12.0, and stores each item's parsed body. run() first
 * resolves the default account and mailbox manager. It then groups the item ids by folder server
 * id and sends one Sync command with a single MIME Fetch for each item. Each response names a file
 * holding the MIME data. The file may be trimmed by cropNoMimeData, is parsed by EmlParser, is
 * written through addOrReplaceItem and is then deleted. Every item overwrites the status code, and
 * getBody exposes the last body parsed.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.ProvisionException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseMimeFetch;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandMimeFetch;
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
import com.rentebex.sonyericsson.mail.viewer.model.Email;
import com.rentebex.sonyericsson.mail.viewer.model.EmlParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.w3c.www.mime.MimeParserException;
import org.w3c.www.mime.MimeTypeFormatException;

public class FetchMimeJob {
    /**
     * Log tag passed to every EasSettings.Eventlog call in run().
     */
    private static final String TAG = FetchMimeJob.class.getSimpleName();

    private final Context mContext;
    /**
     * Passed to EasItemId.fetch, getSyncKey and getFolderType, so one job works on items of a
     * single folder kind.
     */
    private final int mFolderKind;
    /**
     * Local row ids of the items to fetch; a null array makes run() return 0 at once.
     */
    private final long[] mItemRids;
    /**
     * Overwritten by each item whose MIME data parses, so it holds the last body; it stays null if
     * none parsed.
     */
    private String mBody;

    public FetchMimeJob(Context context, int folderKind, long[] itemRids) {
        mContext = context;
        mFolderKind = folderKind;
        mItemRids = itemRids;
    }

    /**
     * Main method to perform the MIME Fetch operation.
     *
     * @return status code that describes the result of this operation.
     * 0 means no data was fetched.
     * 1 means SUCCESS. The result is stored into database.
     * other values mean error.
     */
    public int run() {
        int result = 0; // = no data.

        // Only null short-circuits here. An empty array goes on, builds no folder groups and ends
        // in the IllegalStateException below.
        if (mItemRids == null) {
            return result;
        } else {
            // Set before any work, so a path that fetches nothing but does not fail still reports
            // 1.
            result = 1;
        }

        final ContentResolver resolver = mContext.getContentResolver();

        Account account = null;
        MailboxManager mboxMgr = null;
        try {
            // Lookup failures map to fixed codes: no ready account gives -102, no ready mailbox
            // gives -103.
            account = Account.getDefault(mContext);
            Mailbox mbox = account.getMailbox();
            mboxMgr = mbox.getManager();
        } catch (Account.AccountNotReadyException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -100 - 2;
        } catch (Mailbox.MailboxNotReadyException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -100 - 3;
        }

        final EASVersion ver = account.getProtocolVersion();
        // MIME fetch is only issued for servers older than EAS 12.0.
        if (ver.compareTo(EASVersion.EAS_12_0) >= 0) {
            // Servers at EAS 12.0 or newer get no request at all, and the caller still sees 1.
            return result;
        }

        // Organize item ids by folderServerId to handle multiple requests.
        HashMap<String, Vector<EasItemId>> folders = new HashMap<String, Vector<EasItemId>>();
        // Ids that EasItemId.fetch cannot resolve are dropped without notice. For example, rids 10
        // and 12 in folder "5" and rid 11 in folder "7" give {"5": [10, 12], "7": [11]}.
        for (long rid : mItemRids) {
            EasItemId eid = EasItemId.fetch(resolver, mFolderKind, rid);
            if (eid != null) {
                Vector<EasItemId> vec = folders.get(eid.folderId);
                if (vec == null) {
                    vec = new Vector<EasItemId>();
                }
                vec.add(eid);
                // The put is needed only when a new Vector was just created; putting back an
                // existing one changes nothing.
                folders.put(eid.folderId, vec);
            }
        }

        // The map is never null, so this fires when every id failed to resolve. It sits outside
        // the per-item try, so the exception leaves run().
        if (folders == null || folders.isEmpty()) {
            throw new IllegalStateException("Cannot find item to fetch...");
        }

        Iterator<Map.Entry<String, Vector<EasItemId>>> folderIterator = folders.entrySet().iterator();
        // Single-slot array and options shared by all requests; slot 0 is replaced for each item.
        CollectionElement[] collection = new CollectionElement[1];
        CollectionIdElement collectionId = null;
        OptionsElement options = OptionsElement.createMimeInstance();
        while (folderIterator.hasNext()) {
            Map.Entry<String, Vector<EasItemId>> folderMap = folderIterator.next();
            String hashKey = folderMap.getKey();
            Vector<EasItemId> items = folderMap.getValue();
            if (items == null || items.isEmpty()) {
                continue;
            }

            // The sync key is read once per folder and reused for each item in it. The assertion
            // sits outside the per-item try, so a folder without initial sync aborts the whole
            // run.
            SyncKeyElement syncKey = SyncKeyElement.createInstance(
                    mboxMgr.getSyncKey(mFolderKind, hashKey));
            Assert.assertFalse("Initial synchronization on the specified folder must be completed"
                    + " before Fetch operation.", SyncItemsJob.isInitialSyncRequired(syncKey));
            ClassElement asClass = ClassElement.createInstnace(
                    MailboxManager.getFolderType(resolver, mFolderKind, hashKey));
            collectionId = CollectionIdElement.createInstance(hashKey);
            // One Fetch per request: items are sent one at a time, not batched.
            FetchElement[] fetches = new FetchElement[1];
            for (EasItemId eid : items) {
                try {
                    // A failed assertion is an Error; it passes the Exception handlers and is
                    // rethrown by the Throwable handler, leaving run().
                    Assert.assertNotNull("ItemId should not be NULL.", eid.itemId);
                    fetches[0] = FetchElement.createInstance(eid.itemId);
                    CommandsElement commands = CommandsElement.createInstance(fetches);
                    // GetChanges is false, so the Sync asks only for the fetched item and not for
                    // other folder changes.
                    collection[0] = CollectionElement.createInstance(
                            asClass,
                            syncKey,
                            null,
                            collectionId,
                            null,
                            null,
                            GetChangesElement.createInstance(false),
                            null,
                            options,
                            commands);
                    SyncElement sync = SyncElement.createInstance(collection);
                    CommandMimeFetch cmd = new CommandMimeFetch(mContext,
                            account.getProperties(false), sync);
                    ResponseMimeFetch response = null;
                    try {
                        response = cmd.sendCommand();
                    } catch (PolicyException e) {
                        // Re-provisioning runs once. A non-1 result becomes ProvisionException,
                        // mapped to -7 below. Exceptions from the retry are thrown inside this
                        // catch block, so they skip the sibling handler and reach the outer ones;
                        // a second PolicyException yields -8.
                        int provisionResult = new ProvisionJob(mContext).run();
                        if (provisionResult != 1) {
                            throw new ProvisionException("Provision failed..." + provisionResult);
                        } else {
                            cmd = new CommandMimeFetch(mContext, account.getProperties(false), sync);
                            response = cmd.sendCommand();
                        }
                    } catch (Exception e) {
                        // The OutOfMemoryError raised here is caught by the outer handler and
                        // reported as -106. Any other exception is rethrown unchanged.
                        if (e instanceof EASClientException) {
                            if (((EASClientException) e).getErrorType() == 0) {
                                // Handle OutOfMemory from HttpClient here, then later, this caller catches it again.
                                throw new OutOfMemoryError();
                            }
                        }
                        throw e;
                    }

                    // Parse the response and store it.
                    Assert.assertNotNull(response);
                    // A Sync status other than 1 becomes the result and the item is skipped; the
                    // next item can overwrite it.
                    result = response.getSyncStatus();
                    if (result != 1) {
                        continue;
                    }
                    int fetchStatus = response.getFetchStatus();
                    if (fetchStatus != 1) {
                        continue;
                    }
                    // The MIME data is a path to a file on disk, not the content itself.
                    String mdata = response.getMimeData();
                    int msize = response.getMimeSize();
                    int mtrunc = response.getMimeTruncated();
                    boolean eof = response.hasReachedEOF();
                    String newServerId = response.getServerId();
                    ContentValues values = new ContentValues();

                    File mdatafile = null;
                    if (mdata == null) {
                        // Returns at once and abandons every remaining item and folder.
                        return -999;
                    }
                    mdatafile = new File(mdata);
                    // Added before the file check so these two columns are stored even when the
                    // file is missing.
                    values.put("mime_size", msize);
                    values.put("mime_truncated", mtrunc);
                    InputStream mdatais = null;
                    if (mdatafile.exists()) {
                        // Trimming happens only when the response reports it reached EOF.
                        if (eof) {
                            // Cut the data off at a 0x00 byte found near its end.
                            cropNoMimeData(mdatafile);
                        }
                        mdatais = new FileInputStream(mdatafile);
                        try {
                            // Use EmlParser to extract the body from the MIME data.
                            BufferedInputStream is = new BufferedInputStream(mdatais);
                            EmlParser parser = EmlParser.createMIME(Account.getFolderOnSdcard(), false);
                            // Attachments are turned off, so only the body is taken from the
                            // parse.
                            parser.useAttachment(false);
                            parser.parse(is);
                            Email mail = parser.getResult();
                            mBody = mail.getBody();
                            values.put("body", mail.getBody());
                            values.put("body_truncated", false ? 1 : 0);
                            values.put("body_type", 2);
                            if (!values.containsKey("mime_size")) {
                                values.put("mime_size", -1);
                            }
                            // The raw MIME data file is not kept.
                            values.putNull("mime_data");
                        } catch (FileNotFoundException e) {
                            // Parse failures are passed on to the outer handlers, so the item is
                            // not stored. The file is still deleted in the finally block.
                            e.printStackTrace();
                            throw e;
                        } catch (MimeTypeFormatException e) {
                            e.printStackTrace();
                            throw e;
                        } catch (MimeParserException e) {
                            e.printStackTrace();
                            throw e;
                        } catch (IOException e) {
                            e.printStackTrace();
                            throw e;
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            throw e;
                        } finally {
                            try {
                                if (mdatais != null) {
                                    // The stream is closed before the delete so the file is no
                                    // longer open when it is removed. A close failure is only
                                    // printed.
                                    mdatais.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            if (mdatafile != null) {
                                mdatafile.delete();
                            }
                        }
                    }

                    // Runs even when the data file is missing. In that case only
                    // mime_size and mime_truncated are written.
                    mboxMgr.addOrReplaceItem(2, values, hashKey, newServerId, true);
                } catch (HttpResponseException e) {
                    result = e.getStatusCode();
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (IllegalStateException e) {
                    result = 0;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (SocketException e) {
                    result = -1;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (SocketTimeoutException e) {
                    result = -2;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (InterruptedIOException e) {
                    result = -12;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (UnknownHostException e) {
                    result = -3;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (SSLException e) {
                    result = -4;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (EASVersionException e) {
                    result = -5;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (ProvisionException e) {
                    result = -7;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (PolicyException e) {
                    result = -8;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (MalformedURLException e) {
                    result = -13;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (ProtocolException e) {
                    result = -14;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (ClientProtocolException e) {
                    result = -15;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (IOException e) {
                    result = -16;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (EASClientException e) {
                    result = -999;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (OutOfMemoryError e) {
                    result = -100 - 6;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    result = -100 - 6;
                    EasSettings.Eventlog.e(mContext, TAG, e.toString());
                } catch (Throwable e) {
                    throw e;
                }
            }
        }

        return result;
    }

    private static final SimpleDateFormat sServerDateFormat =
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static {
        sServerDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
    /**
     * Looks only at the last 200 bytes, so files of 200 bytes or less are left untouched. The scan
     * starts at len - 200 and truncates the file at the first 0x00 byte or early end of stream,
     * removing that byte and everything after it. For example, a 1000-byte file with a zero at
     * offset 950 is scanned from 800 and cut to 950 bytes. I/O errors are printed and swallowed,
     * so parsing goes on with the file as it is.
     */
    private void cropNoMimeData(File file) {
        final long MAX_LENGTH_TO_CHECK = 200;
        long len = file.length();
        if (len > MAX_LENGTH_TO_CHECK) {
            try {
                long pos = len - MAX_LENGTH_TO_CHECK;
                RandomAccessFile randomAccess = new RandomAccessFile(file, "rw");
                randomAccess.seek(pos);
                for (long i = pos; i < len; i++) {
                    int b = randomAccess.read();
                    if (b == 0x0 || b == -1) {
                        randomAccess.setLength(i);
                        break;
                    }
                }
                randomAccess.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Valid only after run(). It returns the body of the last item parsed, or null if none was.
     */
    public final String getBody() {
        return mBody;
    }
}
