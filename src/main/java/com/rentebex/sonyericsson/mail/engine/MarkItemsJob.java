/*
 * Pushes the local read state, follow-up flag and categories of chosen mail items to the EAS
 * server as Sync Change commands, and clears each item's sync_dirty mark once the server accepts
 * it. run() resolves each row id, groups the items by folder, and sends one Sync request per
 * folder, using createEmailData to build the data for every item. A policy error triggers a
 * provisioning run and one resend. Any other send failure triggers one resend with differently
 * fetched account properties. The new sync key from each reply is stored before the statuses are
 * checked, and exceptions end up as numeric result codes rather than being thrown.
 * createCommandsElement builds the same kind of Change entries for every dirty item of one folder.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.ProvisionException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSync;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandSync;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CommandsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.GetChangesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.CategoriesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.CategoryElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.FlagElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.ReadElement;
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
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/* package */final class MarkItemsJob {
    /**
     * Log tag for every Eventlog entry that run() writes.
     */
    private static final String TAG = MarkItemsJob.class.getSimpleName();

    private final Context mContext;
    /**
     * Local row ids of the items to push; when this is null, run() returns 0 and does nothing
     * else.
     */
    private final long[] mItemRids;

    /* package */MarkItemsJob(Context context, long[] itemIds) {
        // The id array is stored as given, not copied, so later changes by the caller are seen by
        // run().
        mContext = context;
        mItemRids = itemIds;
    }

    /**
     * Builds the ApplicationData of one Change from the local message that matches folderId and
     * itemId. It carries the read state, the first flag row (or an empty Flag) and, from protocol
     * 14.0 on, the categories. Returns null when the message query gives no cursor or no row.
     */
    public static ApplicationDataElement createEmailData(ContentResolver cr, String folderId,
            String itemId, EASVersion protocolVersion) {
        ApplicationDataElement data = null;

        Cursor c = cr.query(EmailProvider.Messages.CONTENT_URI, new String[] {
                "_id", "categories", "read"
        }, "folder_id=? AND item_id=?",
                new String[] {
                        folderId, itemId
                }, null);
        if (c != null) {
            try {
                // Only the first matching message row is used.
                if (c.moveToFirst()) {
                    long m_id = c.getLong(0);
                    String categories = c.getString(1);
                    // Any positive value in read counts as read, and 0 counts as unread.
                    boolean status_read = c.getInt(2) > 0;

                    CategoriesElement categoriesElement = null;
                    // Categories are sent only from EAS 14.0 on. For older versions the element
                    // stays null and is passed to EmailProperties as null.
                    if (protocolVersion.compareTo(EASVersion.EAS_14_0) >= 0) {
                        String[] list = null;
                        Vector<CategoryElement> vector = new Vector<CategoryElement>();
                        if (null != categories) {
                            // Categories are stored newline-separated, and blank pieces are
                            // dropped, so "Red\n\nBlue" yields two Category elements, Red and
                            // Blue. A null column still gives an empty Categories element.
                            list = categories.split("\n");
                            for (String value : list) {
                                if (!TextUtils.isEmpty(value)) {
                                    vector.add(CategoryElement.createInstance(value));
                                }
                            }
                        }
                        categoriesElement = CategoriesElement.createInstance(vector
                                .toArray(new CategoryElement[0]));
                    }

                    // Flags are found through the message's _id. The null projection returns every
                    // column, which is why each value below is looked up by column name.
                    Cursor f = cr.query(EmailProvider.Flags.CONTENT_URI, null,
                            "message_id=" + m_id, null, null);
                    if (f != null) {
                        try {
                            // Only the first flag row of the message is sent.
                            if (f.moveToFirst()) {
                                String f_subject = f.getString(f
                                        .getColumnIndex("subject"));
                                String f_status = f.getString(f
                                        .getColumnIndex("status"));
                                String f_flag_type = f.getString(f
                                        .getColumnIndex("flag_type"));
                                String f_date_completed = f.getString(f
                                        .getColumnIndex("date_completed"));
                                String f_complete_time = f.getString(f
                                        .getColumnIndex("complete_time"));
                                String f_start_date = f.getString(f
                                        .getColumnIndex("start_date"));
                                String f_due_date = f.getString(f
                                        .getColumnIndex("due_date"));
                                String f_utc_start_date = f.getString(f
                                        .getColumnIndex("utc_start_date"));
                                String f_utc_due_date = f.getString(f
                                        .getColumnIndex("utc_end_date"));
                                String f_reminder_set = f.getString(f
                                        .getColumnIndex("reminder_set"));
                                String f_reminder_time = f.getString(f
                                        .getColumnIndex("reminder_time"));
                                String f_ordinal_date = f.getString(f
                                        .getColumnIndex("ordinal_date"));
                                String f_sub_ordinal_date = f.getString(f
                                        .getColumnIndex("sub_ordinal_date"));

                                ApplicationDataElement.EmailProperties propertiesElement = ApplicationDataElement.EmailProperties.createInstance(
                                        status_read ? ReadElement.READ : ReadElement.UNREAD,
                                        FlagElement.createInstance(f_subject, f_status,
                                                f_flag_type, f_date_completed, f_complete_time,
                                                f_start_date, f_due_date, f_utc_start_date,
                                                f_utc_due_date, f_reminder_set,
                                                f_reminder_time, f_ordinal_date,
                                                f_sub_ordinal_date), categoriesElement);

                                ApplicationDataElement element = ApplicationDataElement
                                        .createInstance(propertiesElement, null, null, null);
                                return element;
                            }

                            // The message has no flag row, so it is sent with its read state and
                            // categories plus an empty Flag element.
                            ApplicationDataElement element = ApplicationDataElement.createInstance(
                                    ApplicationDataElement.EmailProperties.createInstance(
                                            status_read ? ReadElement.READ : ReadElement.UNREAD,
                                            FlagElement.createInstance(), categoriesElement), null,
                                    null, null);
                            return element;
                        } finally {
                            // The flag cursor is closed on every path, including the returns
                            // inside the try.
                            f.close();
                        }
                    }

                    // The same fallback is used when the flag query returns no cursor.
                    ApplicationDataElement element = ApplicationDataElement.createInstance(
                            ApplicationDataElement.EmailProperties.createInstance(status_read ? ReadElement.READ
                                    : ReadElement.UNREAD, FlagElement.createInstance(),
                                    categoriesElement), null, null, null);
                    return element;
                }
            } finally {
                c.close();
            }
        }

        // Reached only when the message query gives no cursor or no matching row. data is never
        // reassigned, so null is returned.
        return data;
    }

    /**
     * Pushes all items and returns a status: 0 for a null id array, and 1 when no item qualifies.
     * It returns -102 or -103 when the account or mailbox is not ready. Otherwise it returns the
     * enum value of the last status read from a reply, or the code that the catch clauses map an
     * exception to.
     */
    int run() {
        int result = 0;
        if (mItemRids == null) {
            return result;
        }

        // 1 stays the result if no item ends up in any folder group.
        result = 1;
        Account curAcct = null;
        MailboxManager mbxMgr = null;
        CommandSync commandSync = null;
        ResponseSync responseSync = null;

        // This default is never used for a request, because both lookup failures below return
        // before any send.
        EASVersion protocolVersion = EASVersion.EAS_2_5;
        try {
            // The account and mailbox lookups come before any network work. Their failures are
            // logged and mapped to -102 and -103.
            curAcct = Account.getDefault(mContext);

            mbxMgr = curAcct.getMailbox().getManager();

            protocolVersion = curAcct.getProtocolVersion();
        } catch (Account.AccountNotReadyException anre) {
            EasSettings.Eventlog.e(mContext, TAG, anre.toString());
            return -102;
        } catch (Mailbox.MailboxNotReadyException mnre) {
            EasSettings.Eventlog.e(mContext, TAG, mnre.toString());
            return -103;
        }

        try {
            ContentResolver cr = mContext.getContentResolver();

            // Sort the items on per folder base, so that each Sync request carries the
            // changes of one collection.
            HashMap<String, Vector<EasItemId>> items = new HashMap<String, Vector<EasItemId>>();
            for (long rid : mItemRids) {
                // Rows that cannot be resolved, that have no folder id, or whose folder id is
                // rentebex:search_folder are skipped and get no Change.
                EasItemId itemId = EasItemId.fetch(cr, 2, rid);
                if (itemId != null) {
                    if ((itemId.folderId != null) &&
                        !itemId.folderId.equals("rentebex:search_folder")) {
                        Vector<EasItemId> vector = items.get(itemId.folderId);
                        if (vector == null) {
                            vector = new Vector<EasItemId>();
                        }
                        vector.add(itemId);
                        // put stores a newly created vector; for an existing vector it stores the
                        // same reference again.
                        items.put(itemId.folderId, vector);
                    }
                }
            }

            if (items != null && !items.isEmpty()) {
                // A single-slot array reused for every folder, so each Sync request names exactly
                // one collection.
                CollectionElement[] collectionsElement = new CollectionElement[1];
                Iterator<Map.Entry<String, Vector<EasItemId>>> its = items.entrySet().iterator();
                // HashMap iteration order is unspecified, so folders are sent in no fixed order,
                // and the returned result comes from whichever folder is handled last.
                while (its.hasNext()) {
                    Map.Entry<String, Vector<EasItemId>> entry = its.next();
                    String folderId = entry.getKey();
                    Vector<EasItemId> vector = entry.getValue();
                    if (vector != null && !vector.isEmpty()) {
                        int folderType = EmailProvider.Folders.getFolderType(cr, folderId);
                        // These junit Assert calls throw AssertionFailedError, an Error that no
                        // catch clause below handles. A folder that cannot be synced, or one still
                        // needing its initial sync, therefore escapes run() to its caller.
                        Assert.assertTrue(TAG + " should be used for the synchronizable folder " +
                                "only.", EmailProvider.Folders.isSyncable(folderType));

                        SyncKeyElement syncKeyElement = SyncKeyElement
                                .createInstance(mbxMgr.getSyncKey(2, folderId));
                        Assert.assertFalse("Initial synchronization on the specified folder " +
                                "must be completed before Sync operation.",
                                SyncItemsJob.isInitialSyncRequired(syncKeyElement));

                        ClassElement classElement = ClassElement.createInstnace(folderType);
                        CollectionIdElement collectionIdElement = CollectionIdElement
                                .createInstance(folderId);

                        Vector<ChangeElement> vectors = new Vector<ChangeElement>(vector.size());
                        Iterator<EasItemId> items_list = vector.iterator();
                        while (items_list.hasNext()) {
                            EasItemId easItemId = items_list.next();
                            Assert.assertNotNull("ItemId should not be NULL.", easItemId.itemId);

                            // Each item's current local state becomes one Change, keyed by its
                            // server item id.
                            ApplicationDataElement dataElement = createEmailData(cr, folderId,
                                    easItemId.itemId, protocolVersion);
                            ChangeElement changeItemElement = ChangeElement.createInstance(
                                    easItemId.itemId, dataElement);
                            vectors.add(changeItemElement);
                        }
                        CommandsElement commandsElements = CommandsElement.createInstance(vectors
                                .toArray(new ChangeElement[0]));

                        // GetChanges is set to false, so the request carries only the client's
                        // changes for this collection.
                        collectionsElement[0] = CollectionElement.createInstance(classElement,
                                syncKeyElement, null, collectionIdElement, null, null,
                                GetChangesElement.createInstance(false), null, null,
                                commandsElements);

                        SyncElement client = SyncElement.createInstance(collectionsElement);
                        // The first attempt uses account properties fetched with false.
                        commandSync = new CommandSync(mContext,
                                curAcct.getProperties(false), client);
                        try {
                            responseSync = commandSync.sendCommand();
                        } catch (PolicyException pe) {
                            // Auto provision again to adopt the security policy change during sync.
                            result = new ProvisionJob(mContext).run();
                            // A ProvisionJob result of 1 means provisioning succeeded, and the
                            // same request is then sent once more; anything that resend throws
                            // goes to the outer catch clauses. Any other result becomes a
                            // ProvisionException.
                            if (result == 1) {
                                // Succeed to auto provision, send the sync again.
                                commandSync = new CommandSync(mContext,
                                        curAcct.getProperties(false), client);
                                responseSync = commandSync.sendCommand();
                            } else {
                                // Thrown inside a catch clause, this is not taken by the catch
                                // (Exception) clause below. It goes to the outer handler, which
                                // returns -7.
                                throw new ProvisionException("Provision failed..." + result);
                            }
                        } catch (Exception ce) {
                            // Any other exception from the first send leads to one resend with
                            // properties fetched with true. A policy error there gets the same
                            // provision-and-resend handling, and other failures propagate to the
                            // outer catch clauses.
                            commandSync = new CommandSync(mContext,
                                    curAcct.getProperties(true), client);
                            try {
                                responseSync = commandSync.sendCommand();
                            } catch (PolicyException pe) {
                                // Auto provision again to adopt the security policy change during sync.
                                result = new ProvisionJob(mContext).run();
                                if (result == 1) {
                                    // Succeed to auto provision, send the sync again.
                                    commandSync = new CommandSync(mContext,
                                            curAcct.getProperties(true), client);
                                    responseSync = commandSync.sendCommand();
                                } else {
                                    throw new ProvisionException("Provision failed..." + result);
                                }
                            }
                        }
                        Assert.assertNotNull(responseSync);
                        // An empty reply body ends run() with -6 through EASResponseException.
                        if (responseSync.getTopElement() == null) {
                            throw new EASResponseException("Empty Sync response.");
                        }

                        // The new sync key is stored before the status is checked, so it is kept
                        // even when the collection status is a failure.
                        syncKeyElement = responseSync.getSyncKey(collectionIdElement);
                        if (syncKeyElement != null) {
                            String newSyncKey = syncKeyElement.value();
                            MailboxManager.setSyncKey(cr, 2,
                                    folderId, newSyncKey);
                        }

                        StatusElement statusElement = responseSync
                                .getStatus(collectionIdElement);
                        // A missing collection status also maps to -6.
                        if (statusElement == null) {
                            throw new EASResponseException("Null Sync status.");
                        }

                        // Dirty marks are cleared only on collection success. The shared
                        // ContentValues sets sync_dirty to 0 on each row chosen by getItemWhere.
                        if (statusElement == StatusElement.SUCCESS) {
                            Uri uri = MailboxManager
                                    .getFolderItemsServerUri(2);
                            ContentValues cv = new ContentValues();
                            cv.put("sync_dirty", 0);

                            ChangeElement[] changeElement = responseSync
                                    .getResponseChange(collectionIdElement);
                            // When the reply lists per-item Change results, only items reported as
                            // SUCCESS are cleared, and the rest keep their dirty mark. Without
                            // such a list, every item sent for this folder is treated as accepted
                            // and cleared.
                            if (changeElement != null) {
                                for (ChangeElement change : changeElement) {
                                    // This reassigns statusElement, so after the loop it holds the
                                    // last listed Change's status.
                                    statusElement = change.getStatus();
                                    if (statusElement == StatusElement.SUCCESS) {
                                        String itemId = change.mServerId.value();
                                        String selection = MailboxManager
                                                .getItemWhere(folderId, itemId);
                                        cr.update(uri, cv, selection, null);
                                    } else {
                                        if (statusElement == StatusElement.OBJECT_NOT_FOUND) {
                                        }

                                        statusElement.enumValue();
                                    }
                                }
                            } else {
                                Iterator<EasItemId> easItemIds = vector.iterator();
                                while (easItemIds.hasNext()) {
                                    EasItemId easItemId = easItemIds.next();
                                    String selection = MailboxManager.getItemWhere(folderId,
                                            easItemId.itemId);
                                    cr.update(uri, cv, selection, null);
                                }
                            }
                        }

                        // result takes the collection status, or the last per-item status when
                        // Change results were listed. For example, collection SUCCESS with a final
                        // Change of OBJECT_NOT_FOUND yields OBJECT_NOT_FOUND's enum value. Each
                        // folder overwrites the previous value.
                        result = statusElement.enumValue();
                    }
                }
            }
        } catch (HttpResponseException hre) {
            // HttpResponseException is caught before the IOException types it extends, so the HTTP
            // status code itself is returned, for example 503.
            result = hre.getStatusCode();
            EasSettings.Eventlog.e(mContext, TAG, hre.toString());
        } catch (IllegalStateException ist) {
            // An IllegalStateException yields 0, the same value as a null id array.
            result = 0;
            EasSettings.Eventlog.e(mContext, TAG, ist.toString());
        } catch (SocketException sce) {
            result = -1;
            EasSettings.Eventlog.e(mContext, TAG, sce.toString());
        } catch (SocketTimeoutException ste) {
            // SocketTimeoutException is caught before its superclass InterruptedIOException, so
            // timeouts report -2 rather than -12.
            result = -2;
            EasSettings.Eventlog.e(mContext, TAG, ste.toString());
        } catch (InterruptedIOException iioe) {
            result = -12;
            EasSettings.Eventlog.e(mContext, TAG, iioe.toString());
        } catch (UnknownHostException uhe) {
            result = -3;
            EasSettings.Eventlog.e(mContext, TAG, uhe.toString());
        } catch (SSLException ssle) {
            result = -4;
            EasSettings.Eventlog.e(mContext, TAG, ssle.toString());
        } catch (EASVersionException exvr) {
            result = -5;
            EasSettings.Eventlog.e(mContext, TAG, exvr.toString());
        } catch (EASResponseException ersp) {
            result = -6;
            EasSettings.Eventlog.e(mContext, TAG, ersp.toString());
        } catch (ProvisionException ncpe) {
            result = -7;
            EasSettings.Eventlog.e(mContext, TAG, ncpe.toString());
        } catch (PolicyException npcpe) {
            result = -8;
            EasSettings.Eventlog.e(mContext, TAG, npcpe.toString());
        } catch (MalformedURLException murle) {
            result = -13;
            EasSettings.Eventlog.e(mContext, TAG, murle.toString());
        } catch (ProtocolException prote) {
            result = -14;
            EasSettings.Eventlog.e(mContext, TAG, prote.toString());
        } catch (ClientProtocolException cpre) {
            result = -15;
            EasSettings.Eventlog.e(mContext, TAG, cpre.toString());
        } catch (IOException ioe) {
            // Any IOException not matched by the clauses above maps to -16.
            result = -16;
            EasSettings.Eventlog.e(mContext, TAG, ioe.toString());
        } catch (EASClientException eah) {
            result = -999;
            EasSettings.Eventlog.e(mContext, TAG, eah.toString());
        }

        return result;
    }

    /**
     * Appends a Change for every locally dirty item of folderId that has a server id and fills itemIds with
     * those ids in the same order. Returns true only if at least one such item exists.
     */
    public static boolean createCommandsElement(ContentResolver cr, EASVersion easVersion,
            String folderId, ArrayList<ChangeElement> changeElements, ArrayList<String> itemIds) {
        boolean result = false;
        ChangeElement changeItemElement = null;
        // The selection is limited to folderId, so only dirty items of this collection are
        // returned.
        Cursor c = cr.query(EasUtils.getItemsUri(2),
                new String[] {
                        "item_id", "folder_id"
                },
                "item_id IS NOT NULL AND sync_dirty=1 AND folder_id=?",
                new String[] {
                        folderId
                }, null);
        // itemIds is cleared even when the query returns no cursor. changeElements is only
        // appended to, so entries already in it remain ahead of the new ones.
        itemIds.clear();
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    do {
                        String itemId = c.getString(0);
                        // The data is rebuilt from the current message row, so it is null when no
                        // message row matches this folder and item id.
                        ApplicationDataElement dataElement = createEmailData(cr, folderId, itemId,
                                easVersion);
                        changeItemElement = ChangeElement
                                .createInstance(itemId, dataElement);
                        changeElements.add(changeItemElement);
                        itemIds.add(itemId);
                    } while (c.moveToNext());

                    // Set only when the cursor had at least one row, after every row has been
                    // added.
                    result = true;
                }
            } finally {
                c.close();
            }
        }

        return result;
    }
}
