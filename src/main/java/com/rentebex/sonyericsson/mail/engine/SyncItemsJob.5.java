package com.rentebex.sonyericsson.mail.engine;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.ProvisionException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.CanceledRequestException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSync;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandSync;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CommandsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.DeleteElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.DeletesAsMovesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.GetChangesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.OptionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SoftDeleteElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.TruncationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.WindowSizeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Properties;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * Runs item sync for one folder. It repeats Sync requests while the server reports more items and
 * sync stays enabled, and writes the results to local storage. It returns a status code: 1 means
 * success and negative values identify the failure.
 */
public final class SyncItemsJob {

    private static final String TAG = SyncItemsJob.class.getSimpleName();

    private final Context mContext;
    private final long mFolderRowId;
    private final String mFolderId;
    private final String mFolderName;
    private final int mFolderKind;

    private final EASCommandBase.CommandHelper mCommandHelper;

    private AbstractSyncAdapter mAdapter;

    private CommandSync mCommandSync;

    private Bundle mBulkResult;

    private int mNewUnreadMessageCount;

    /**
     *
     * @return the sync status with HttpResponse
     */
    public int run() {

        // result is shared by every round of this run and by the finally block. The new-mail
        // counter starts at 0 on each run.
        final Bundle result = new Bundle();
        mBulkResult = result;
        mNewUnreadMessageCount = 0;

        // With no folder id, the method returns 0 before any account or mailbox access.
        if (mFolderId == null) {
            return 0;
        }

        ContentResolver cr = mContext.getContentResolver();
        int syncStatus = 1;
        Account account;

        EASVersion version = EASVersion.EAS_2_5;
        MailboxManager mboxMgr;

        // These early returns happen before the main try block, so its finally block, which uses
        // account and mboxMgr, never runs with them unassigned.
        try {
            account = Account.getDefault(mContext);
            mboxMgr = account.getMailbox().getManager();
            version = account.getProtocolVersion();
        } catch (Account.AccountNotReadyException e1) {
            EasSettings.Eventlog.e(mContext, TAG, e1.toString());
            return -102;
        } catch (Mailbox.MailboxNotReadyException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -103;
        }

        int folderType = MailboxManager.getFolderType(cr, mFolderKind, mFolderId);

        try {
            SyncKeyElement key = SyncKeyElement.createInstance(mboxMgr.getSyncKey(mFolderKind, mFolderId));

            boolean isNeedInitialSync = isInitialSyncRequired(key);

            if (isNeedInitialSync) {
                // A required initial sync runs first, and any status other than 1 is returned as
                // is. On success, the key is read again so the loop starts from the stored key
                // rather than the one read before.
                syncStatus = doInitialSync(mContext, mFolderKind, mFolderId);
                if (syncStatus != 1) {
                    EasSettings.Eventlog.e(mContext, TAG, "Initial Sync failed... status: " + syncStatus);
                    return syncStatus;
                }
                else {
                    key = SyncKeyElement.createInstance(mboxMgr.getSyncKey(mFolderKind, mFolderId));
                }
            }

            final String[] columns = { "body_type", "window_size", "filter", "delete_method", "fetch_method",
                    "conflict", "truncation", "truncation_size", "mime_truncation", "mime_support",
                    "sync_status" };

            ContentValues folderSettings = EasSettings.SyncSettings.fetchInfo(cr, columns, mFolderKind);
            // With no settings row, the run ends with the current status. That status is 1 here,
            // so the finally block does not mark the folder.
            if (folderSettings == null) {
                EasSettings.Eventlog.e(mContext, TAG, "FolderKind should be not null");
                return syncStatus;
            }

            boolean moreAvailable;
            int windowSize = folderSettings.getAsInteger("window_size");
            int filter = folderSettings.getAsInteger("filter");
            boolean deletesAsMoves = false;
            int fetchMethod = folderSettings.getAsInteger("fetch_method");
            int bodyType = folderSettings.getAsInteger("body_type");
            int truncation = folderSettings.getAsInteger("truncation");
            // Every request uses conflict resolution 1.
            int conflictResolvingMethod = 1;
            int mimeTruncation = folderSettings.getAsInteger("mime_truncation");
            int mimeSupport = folderSettings.getAsInteger("mime_support");
            int truncationSize = folderSettings.getAsInteger("truncation_size");
            boolean isSyncEnabled = false;
            if (folderSettings.getAsInteger("sync_status") == 1) {
                isSyncEnabled = true;
            }

            boolean htmlEmailAllowed = account.getBoolean("allow_html_email");
            boolean alwaysGetEmailWithHtml = account.getBoolean("always_get_email_with_html");

            final ClassElement klass = ClassElement.createInstnace(folderType);
            final CollectionIdElement collectionId = CollectionIdElement.createInstance(mFolderId);

            // DeletesAsMoves is sent, as false, only when the adapter supports it; otherwise the
            // element is left out.
            final DeletesAsMovesElement deletesAsMovesElement = mAdapter.hasDeleteAsMove() ? DeletesAsMovesElement
                    .createInstance(deletesAsMoves) : null;
            final GetChangesElement getChanges = GetChangesElement.createInstance(true);
            BodyPreferenceElement[] bodyPreference = null;
            bodyPreference = makeReTrySyncElement(htmlEmailAllowed, bodyType, truncation, truncationSize, fetchMethod);
            CommandsElement commands = null;
            moreAvailable = true;

            CollectionElement[] collection = new CollectionElement[1];
            SyncElement sync = null;
            // Email adds dated before this time are not stored.
            long itemsExpiredTime = MailboxManager.getOutdatedItemsUtcStartTime(cr, mFolderKind, mFolderId);

            Properties prop = account.getProperties(false);
            String email = "";
            if (null != prop) {
                email = prop.getProperty("EmailAddress");
            }

            // folder kinds: 2 email, 3 contacts, 4 calendar, 5 tasks, 6 notes
            if (mFolderKind == 3) {
                // Contacts use a window of 10 and calendar 20 instead of the stored size. Later
                // rounds can change it to 5 or 512.
                windowSize = 10;
            } else if (mFolderKind == 4) {
                windowSize = 20;
            }

            if (isSyncEnabled) {
                // Sync runs only when both the folder setting and the service allow it.
                isSyncEnabled = SyncEngineService.isRunnableSync(mContext);
            }

            while (isSyncEnabled && moreAvailable) {

                // A detected integrity failure ends the run as -11. Low storage ends it as -101
                // before any request is sent.
                mboxMgr.checkDataIntegrityFailure(mFolderKind, mFolderId);

                if (SyncControllerService.isStorageLow(mContext)) {
                    throw new Exceptions.StorageLowException();
                }

                // FetchItems
                if (CommandController.processFetchItems(mContext, 2)) {
                    // When fetching items returns true, the key is read again from storage. This
                    // round's request then uses it instead of the key held from the last response.
                    key = SyncKeyElement.createInstance(mboxMgr.getSyncKey(mFolderKind, mFolderId));
                }

                // Sync
                commands = mAdapter.localChanges(version);

                OptionsElement options;

                // HTML fetching uses the MIME options and a window of 5 on every round.
                if (isHtmlFetch(version, alwaysGetEmailWithHtml)) {
                    options = OptionsElement.createMimeInstance(filter, truncation, conflictResolvingMethod,
                            bodyPreference);
                    windowSize = 5;
                }
                else {
                    // EAS 12.0 gets the option set without the conflict resolution and MIME
                    // fields.
                    if (version.doubleValue() == EASVersion.EAS_12_0.doubleValue()) {
                        options = OptionsElement.createInstance(filter, truncation, bodyPreference);
                    }
                    else {
                        options = OptionsElement.createInstance(filter, truncation, conflictResolvingMethod,
                                mimeTruncation, mimeSupport, bodyPreference);
                    }
                }

                // The single-entry array is reused, with its entry replaced each round.
                collection[0] = CollectionElement.createInstance(klass, key, null, collectionId, null,
                        deletesAsMovesElement, getChanges, WindowSizeElement.createInstance(windowSize), options,
                        commands);

                sync = SyncElement.createInstance(collection);

                mCommandSync = new CommandSync(mContext, account.getProperties(false), sync);

                ResponseSync response = null;

                boolean wbxmlParsingError = false;

                try {
                    response = mCommandSync.sendCommand(mCommandHelper);
                } catch (PolicyException e) {
                    // try recovery with provisionJob
                    ProvisionJob provisionJob = new ProvisionJob(mContext);
                    // Provisioning is tried once, and on success the same request is resent. A
                    // second PolicyException from that resend leaves this catch block, skips the
                    // sibling handlers and ends the run as -8. A failed provisioning ends it as
                    // -7.
                    syncStatus = provisionJob.run();
                    if (syncStatus == 1) {
                        mCommandSync = new CommandSync(mContext, account.getProperties(false), sync);
                        response = mCommandSync.sendCommand(mCommandHelper);
                    } else {
                        throw new ProvisionException("Provision failed... status: " + syncStatus);
                    }
                } catch (HttpResponseException httpResponseException) {
                    // HttpResponseException is rethrown here so the generic Exception handler
                    // below cannot retry it. The outer handler then reports its HTTP status code
                    // as the result.
                    throw httpResponseException;
                } catch (Exception e) {

                    // Any other send failure gets exactly one retry. The same Sync element is
                    // resent unless an EASClientException rebuilds it below.
                    SyncElement trySyncElm = sync;
                    if (e instanceof EASClientException) {

                        EASClientException except = (EASClientException) e;
                        // Error type 0 rebuilds the request with a body truncation of 5 and a
                        // truncation size of 10240. It also drops DeletesAsMoves and the local
                        // change commands, so those changes are not part of this retry.
                        if (except.getErrorType() == 0) {
                            int bodyElementSize = 5;
                            truncationSize = 10240;

                            BodyPreferenceElement[] bodyPreferenceElm = makeReTrySyncElement(htmlEmailAllowed,
                                    bodyType, bodyElementSize, truncationSize, fetchMethod);

                            CollectionElement[] collectionElm = new CollectionElement[1];
                            OptionsElement tempOptions;
                            if (version.doubleValue() == EASVersion.EAS_12_0.doubleValue()) {
                                tempOptions = OptionsElement.createInstance(filter, bodyElementSize, bodyPreferenceElm);
                            }
                            else {
                                tempOptions = OptionsElement.createInstance(filter, bodyElementSize,
                                        conflictResolvingMethod, mimeTruncation, mimeSupport, bodyPreferenceElm);
                            }
                            collectionElm[0] = CollectionElement.createInstance(klass, key, null, collectionId, null,
                                    null, getChanges, WindowSizeElement.createInstance(windowSize), tempOptions, null);

                            trySyncElm = SyncElement.createInstance(collectionElm);
                        }
                        else {
                            final String message = e != null ? e.getMessage() : "";
                            // A WBXML parse failure is retried with all truncation at 0. It also
                            // sets wbxmlParsingError, which later makes fetchNecessary true when
                            // HTML fetching is on.
                            if ("wbxml_parsing_error(undef)".equals(message)) {
                                wbxmlParsingError = true;
                                int bodyElementSize = 0;
                                truncationSize = 0;

                                BodyPreferenceElement[] bodyPreferenceElm = makeReTrySyncElement(htmlEmailAllowed,
                                        bodyType, bodyElementSize, truncationSize, fetchMethod);

                                CollectionElement[] collectionElm = new CollectionElement[1];
                                OptionsElement tempOptions;
                                if (version.doubleValue() == EASVersion.EAS_12_0.doubleValue()) {
                                    tempOptions = OptionsElement.createInstance(filter, bodyElementSize,
                                            bodyPreferenceElm);
                                } else {
                                    // mimeTruncation is shared by the whole loop, so this 0 also
                                    // applies to every later round of this run.
                                    mimeTruncation = 0;
                                    tempOptions = OptionsElement.createInstance(filter, bodyElementSize,
                                            conflictResolvingMethod, mimeTruncation, mimeSupport, bodyPreferenceElm);
                                }
                                collectionElm[0] = CollectionElement.createInstance(klass, key, null, collectionId,
                                        null, null, getChanges, WindowSizeElement.createInstance(windowSize),
                                        tempOptions, null);

                                trySyncElm = SyncElement.createInstance(collectionElm);
                            }
                        }
                    }
                    // The retry reads the account properties with true, unlike the first attempt.
                    // A PolicyException here gets one provisioning attempt; any other exception
                    // leaves run through the outer handlers.
                    mCommandSync = new CommandSync(mContext, account.getProperties(true), trySyncElm);
                    try {
                        response = mCommandSync.sendCommand(mCommandHelper);
                    } catch (PolicyException e1) {
                        ProvisionJob provisionJob = new ProvisionJob(mContext);
                        syncStatus = provisionJob.run();
                        if (syncStatus == 1) {
                            mCommandSync = new CommandSync(mContext, account.getProperties(true), trySyncElm);
                            response = mCommandSync.sendCommand(mCommandHelper);
                        } else {
                            throw new ProvisionException("Provision failed... status: " + syncStatus);
                        }
                    }
                }
                // A failed assertion throws an Error that none of the handlers below catch. It
                // leaves run after the finally block.
                Assert.assertNotNull(response);
                mboxMgr.setSyncItemsStarted(mFolderKind,mFolderId);

                // A response without a top element is treated as the end of the sync. The key that
                // was just sent is stored and the run reports 1.
                if (response.getTopElement() != null) {
                    // The response key may be null; storing it below is then skipped.
                    key = response.getSyncKey(collectionId);
                    moreAvailable = response.moreAvailable(collectionId);
                    StatusElement status = response.getStatus(collectionId);

                    // A missing status ends the run as -6. A non-success status is returned at
                    // once, and the finally block then marks the folder finished with no key.
                    if (status != null) {
                        syncStatus = status.enumValue();
                        if (status == StatusElement.SUCCESS) {
                            final AddElement[] adds = response.getCommandAdd(collectionId);
                            final DeleteElement[] deletes = response.getCommandDelete(collectionId);
                            final SoftDeleteElement[] softDeletes = response.getCommandSoftDelete(collectionId);
                            final ChangeElement[] changes = response.getCommandChange(collectionId);

                            // Local changes are committed against the response first. The server's
                            // changes, deletes, soft deletes and adds are then applied, in that
                            // order.
                            mAdapter.commit(response, collectionId);

                            ArrayList<String> itemIdList = new ArrayList<String>();
                            // MIME bodies are fetched afterwards only when HTML fetching is
                            // active. In addition, either the truncation setting must be none or
                            // this request must have been retried after a WBXML parse error.
                            boolean fetchNecessary = ((wbxmlParsingError || truncation == TruncationElement.NONE.enumValue()) && isHtmlFetch(version, alwaysGetEmailWithHtml));

                            if (changes != null) {
                                for (ChangeElement e : changes) {
                                    status = e.getStatus();
                                    if (status == StatusElement.SUCCESS) {
                                        switch (mFolderKind) {
                                            case 2:
                                                changeEmailItem(mboxMgr, e.mServerId.value(), e.mApplicationData, folderType, fetchNecessary);
                                                break;
                                            case 3:
                                                changeContactsItem(mboxMgr, e.mServerId.value(), e.mApplicationData);
                                                break;
                                            case 4:
                                                // A server change to an event with no local row for
                                                // this item and folder is inserted instead. If the
                                                // query yields no cursor, the change is dropped.
                                                Cursor query = cr.query(EasCalendar.Events.CONTENT_URI, new String[] {
                                                    "_id"
                                                }, "item_id = ? and folder_id = ?", new String[] {
                                                    e.mServerId.value(), mFolderId
                                                }, null);
                                                if (query != null) {
                                                    try {
                                                        if (query.moveToFirst()) {
                                                            changeCalendarItem(mboxMgr, email, e.mServerId.value(),
                                                            e.mApplicationData);
                                                        }
                                                        else {
                                                            ContentValues valuesCal = createCalendarContentValues(
                                                            mFolderId, e.mServerId.value(), e.mApplicationData);
                                                            insertValidateCalendar(email, valuesCal, e.mApplicationData,
                                                            mboxMgr);
                                                        }
                                                    } finally {
                                                        if (query != null) {
                                                            query.close();
                                                        }
                                                    }
                                                }
                                                break;
                                            case 5:
                                                changeTasksItem(mboxMgr, e.mServerId.value(), e.mApplicationData);
                                                break;
                                            case 6:
                                                changeNotesItem(mboxMgr, e.mServerId.value(), e.mApplicationData);
                                                break;
                                        }
                                    }
                                    else {
                                        EasSettings.Eventlog.e(mContext, TAG, "Sync[CommandChange] failed... " + status);
                                    }
                                }
                            }

                            if (deletes != null) {
                                for (DeleteElement e : deletes) {
                                    status = e.getStatus();
                                    if (status == StatusElement.SUCCESS) {
                                        switch (mFolderKind) {
                                            case 2:
                                                deleteEmailItem(mboxMgr, email, e.mServerId.value(), folderType);
                                                break;
                                            case 3:
                                                deleteContactsItem(mboxMgr, email, e.mServerId.value());
                                                break;
                                            case 5:
                                                deleteTasksItem(mboxMgr, email, e.mServerId.value());
                                                break;
                                            case 4:
                                                deleteCalendarItem(mboxMgr, email, e.mServerId.value());
                                                break;
                                            case 6:
                                                deleteNotesItem(mboxMgr, email, e.mServerId.value());
                                                break;
                                        }
                                    }
                                    else {
                                        EasSettings.Eventlog.e(mContext, TAG, "Sync[Delete] failed... " + status);
                                    }
                                }
                            }

                            // Soft deletes remove local items exactly as hard deletes do.
                            if (softDeletes != null) {
                                for (SoftDeleteElement e : softDeletes) {
                                    status = e.getStatus();
                                    if (status == StatusElement.SUCCESS) {
                                        switch (mFolderKind) {
                                            case 2:
                                                deleteEmailItem(mboxMgr, email, e.mServerId.value(), folderType);
                                                break;
                                            case 3:
                                                deleteContactsItem(mboxMgr, email, e.mServerId.value());
                                                break;
                                            case 5:
                                                deleteTasksItem(mboxMgr, email, e.mServerId.value());
                                                break;
                                            case 4:
                                                deleteCalendarItem(mboxMgr, email, e.mServerId.value());
                                                break;
                                            case 6:
                                                deleteNotesItem(mboxMgr, email, e.mServerId.value());
                                                break;
                                        }
                                    }
                                    else {
                                        EasSettings.Eventlog.e(mContext, TAG, "Sync[SoftDelete] failed... " + status);
                                    }
                                }
                            }

                            if (adds != null) {
                                int i;
                                final int count = adds.length;
                                ContentValues[] contactsArrayValues = null;
                                ContentValues[] tasksArrayValues = null;
                                ContentValues[] notesArrayValues = null;

                                Uri uri = null;

                                // Contacts, tasks and notes go into one array with a slot per add
                                // and are bulk inserted through their server URI. Email is queued
                                // per message, and calendar events are inserted one at a time.
                                switch (mFolderKind) {
                                    case 3:
                                        contactsArrayValues = new ContentValues[count];
                                        uri = EasContacts.Contacts.CONTENT_SERVER_URI;
                                        break;
                                    case 5:
                                        tasksArrayValues = new ContentValues[count];
                                        uri = EasTasks.Tasks.CONTENT_SERVER_URI;
                                        break;
                                    case 6:
                                        notesArrayValues = new ContentValues[count];
                                        uri = EasNotes.Notes.CONTENT_SERVER_URI;
                                        break;

                                }

                                if (null != uri) {
                                    // Tags the bulk insert with the account email, which is empty
                                    // when the account has no properties.
                                    uri = uri.buildUpon().appendQueryParameter("account_name", email).build();
                                }

                                i = 0;
                                for (AddElement e : adds) {
                                    final ApplicationDataElement appData = e.mApplicationData;
                                    final String itemId = e.mServerId.value();

                                    switch (mFolderKind) {
                                        case 2: {
                                            ContentValues values = createEmailContentValues(mContext, mFolderId,
                                                    itemId, appData);

                                            Long timeStamp = values.getAsLong("date_received");
                                            // The item is flagged 1 and listed for a MIME fetch
                                            // even when the date check below keeps it from being
                                            // queued.
                                            if (fetchNecessary) {
                                                itemIdList.add(itemId);
                                                values.put("flags", 1);
                                            }

                                            // only messages newer than the outdated-items limit are stored
                                            if (timeStamp != null && timeStamp >= itemsExpiredTime) {
                                                // Only messages that are stored and unread count
                                                // toward the new-mail notification sent from the
                                                // finally block.
                                                Short read = values.getAsShort("read");
                                                if (read != null && read == 0) {
                                                    mNewUnreadMessageCount++;
                                                }

                                                ContentValues[] attachmentValuesArray = createAttachmentContentValuesArray(appData);
                                                ContentValues meetingValues = createMeetingRequestContentValues(appData);
                                                ContentValues flagValues = createFlagContentValues(appData);
                                                // Flag values are passed only when non-empty, and
                                                // null otherwise.
                                                mboxMgr.queueInsertMessage(values, attachmentValuesArray,
                                                        meetingValues, flagValues != null && flagValues.size() > 0
                                                                ? flagValues : null, folderType);
                                            }
                                            break;
                                        }
                                        case 3: {
                                            ContentValues values = createContactsContentValues(mFolderId, itemId,
                                                    appData);
                                            contactsArrayValues[i] = values;
                                            break;
                                        }
                                        case 4: {
                                            ContentValues values = createCalendarContentValues(mFolderId, itemId,
                                                    appData);
                                            if (!insertValidateCalendar(email, values, appData, mboxMgr)) {
                                                // Skipping i++ for a rejected event does no harm,
                                                // since calendar adds use no array slot.
                                                continue;
                                            }
                                            break;
                                        }
                                        case 5: {
                                            ContentValues values = createTasksContentValues(mFolderId, itemId, appData);
                                            tasksArrayValues[i] = values;
                                            break;
                                        }
                                        case 6: {
                                            ContentValues values = createNotesContentValues(mFolderId, itemId, appData);
                                            notesArrayValues[i] = values;
                                            break;
                                        }
                                    }
                                    i++;
                                }

                                if (uri != null) {
                                    ContentValues[] arrayValues = null;

                                    switch (mFolderKind) {
                                        case 3:
                                            arrayValues = contactsArrayValues;
                                            break;
                                        case 5:
                                            arrayValues = tasksArrayValues;
                                            break;
                                        case 6:
                                            arrayValues = notesArrayValues;
                                            break;
                                    }

                                    mboxMgr.queueBulkInsert(uri, arrayValues);
                                }
                            }

                            // Flushes the operations queued this round. The Affected* counts are
                            // read from result afterwards.
                            switch (mFolderKind) {
                                case 2:
                                    mboxMgr.bulkExecute(EmailProvider.Messages.CONTENT_URI, result, true);
                                    break;
                                case 3:
                                    mboxMgr.bulkExecute(EasContacts.Contacts.CONTENT_URI, result, false);
                                    break;
                                case 4:
                                    mboxMgr.bulkExecute(null, result, false);
                                    break;
                                case 5:
                                    mboxMgr.bulkExecute(EasTasks.Tasks.CONTENT_URI, result, false);
                                    break;
                                case 6:
                                    mboxMgr.bulkExecute(EasNotes.Notes.CONTENT_URI, result, false);
                                    break;
                            }

                            // The key is handed on only after bulkExecute has run for this round,
                            // and only when the response carried one.
                            if (null != key) {
                                mboxMgr.setSyncItemsCompleted(mFolderKind, mFolderId, mFolderName, key.value(), result);
                            }

                            // For each listed item, the flag is cleared, the row is looked up by
                            // item_id, and its MIME content is fetched synchronously before the
                            // next round.
                            if (mFolderKind == 2 && !itemIdList.isEmpty()) {
                                ContentValues cv = new ContentValues();
                                Uri uri2 = EasUtils.getItemsUri(mFolderKind);
                                cv.put("flags", 0);
                                for (String itemid : itemIdList) {
                                    cr.update(uri2, cv, "item_id=?", new String[] { itemid });
                                    Cursor query = cr.query(uri2, new String[] {
                                        "_id"
                                    }, "item_id=?", new String[] { itemid }, null);
                                    if (query != null) {
                                        try {
                                            if (query.moveToFirst()) {
                                                long rowId = query.getLong(0);
                                                FetchMimeJob fetchMimeJob = new FetchMimeJob(mContext, mFolderKind, new long[] {
                                                    rowId
                                                });
                                                fetchMimeJob.run();
                                            }
                                        } finally {
                                            query.close();
                                        }
                                    }
                                }

                                itemIdList.clear();
                            }

                            // Adds this round's Affected* counts to the running totals;
                            // Bundle.getInt gives 0 for a missing key. Example: 3 earlier adds
                            // plus 7 inserts now give nAddedItems 10.
                            int affectedInserts = result.getInt("AffectedInserts");
                            int affectedUpdates = result.getInt("AffectedUpdates");
                            int affectedDeletes = result.getInt("AffectedDeletes");
                            int nAddedItems = result.getInt("nAddedItems");
                            int nUpdatedItems = result.getInt("nUpdatedItems");
                            int nDeletedItems = result.getInt("nDeletedItems");
                            result.putInt("nAddedItems", nAddedItems + affectedInserts);
                            result.putInt("nUpdatedItems", nUpdatedItems
                                    + affectedUpdates);
                            result.putInt("nDeletedItems", nDeletedItems
                                    + affectedDeletes);

                            nAddedItems = result.getInt("nAddedItems");
                            nUpdatedItems = result.getInt("nUpdatedItems");
                            nDeletedItems = result.getInt("nDeletedItems");

                            // A round that changed nothing raises the window to 512 for the next
                            // request. With HTML fetching, the next round sets it back to 5.
                            if ((affectedUpdates + affectedDeletes + affectedInserts) <= 0) {
                                EasSettings.Eventlog.w(mContext, TAG,
                                        "No affected items in this sync, pump up the windowSize...");
                                windowSize = 512;
                            }

                            // Totals are reported and then zeroed, so the finally block reports
                            // only what is still unreported.
                            if ((nAddedItems + nUpdatedItems + nDeletedItems) > 0) {
                                Utils.sendItemChangesOccurred(mContext, mFolderKind, mFolderRowId, nAddedItems,
                                        nUpdatedItems, nDeletedItems);
                                result.putInt("nAddedItems", 0);
                                result.putInt("nUpdatedItems", 0);
                                result.putInt("nDeletedItems", 0);
                            }
                        }
                        else {
                            EasSettings.Eventlog.e(mContext, TAG, "Sync failed... " + status);
                            return syncStatus;
                        }
                    }
                    else {
                        throw new EASResponseException("Null Sync status.");
                    }
                }
                else {
                    mboxMgr.setSyncItemsCompleted(mFolderKind, mFolderId, mFolderName, key.value(), result);
                    return 1;
                }

                // Filter and sync_status are read again each round, so a change made during the
                // sync applies to the next request. If the settings row is gone, the run returns
                // the current status.
                final ContentValues values2 = EasSettings.SyncSettings.fetchInfo(cr, new String[] {
                        "filter", "sync_status"
                }, mFolderKind);
                if (values2 != null) {
                    filter = values2.getAsInteger("filter");
                    if (values2.getAsInteger("sync_status") == 1) {
                        isSyncEnabled = true;
                    }
                    else {
                        isSyncEnabled = false;
                    }
                    if (isSyncEnabled) {
                        isSyncEnabled = SyncEngineService.isRunnableSync(mContext);
                    }
                }
                else {
                    return syncStatus;
                }
            }
        } catch (HttpResponseException e) {
            // HttpResponseException is a ClientProtocolException, which is an IOException, so it
            // has to be caught ahead of both. Likewise, SocketTimeoutException must stay ahead of
            // InterruptedIOException, and every IOException subtype ahead of the IOException
            // handler.
            syncStatus = e.getStatusCode();
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (IllegalStateException e) {
            syncStatus = 0;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (SocketException e) {
            syncStatus = -1;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (SocketTimeoutException e) {
            syncStatus = -2;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (InterruptedIOException e) {
            syncStatus = -12;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (UnknownHostException e) {
            syncStatus = -3;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (SSLException e) {
            syncStatus = -4;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (EASVersionException e) {
            syncStatus = -5;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (EASResponseException e) {
            syncStatus = -6;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (ProvisionException e) {
            syncStatus = -7;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (PolicyException e) {
            syncStatus = -8;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (MalformedURLException e) {
            syncStatus = -13;
            EasSettings.Eventlog.e(mContext,TAG,e.toString());
        } catch (ProtocolException e){
            syncStatus = -14;
            EasSettings.Eventlog.e(mContext,TAG,e.toString());
        } catch (ClientProtocolException e){
            syncStatus = -15;
            EasSettings.Eventlog.e(mContext,TAG,e.toString());
        } catch (IOException e){
            syncStatus = -16;
            EasSettings.Eventlog.e(mContext,TAG,e.toString());
        } catch (CanceledRequestException e) {
            syncStatus = -99;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (EASClientException e) {
            syncStatus = -999;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (Exceptions.StorageLowException e) {
            syncStatus = -101;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } catch (MailboxManager.DataIntegrityFailureException e) {
            syncStatus = -11;
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
        } finally {
            // Any status other than 1 marks the folder finished with a null key.
            if (syncStatus != 1) {
                mboxMgr.setSyncItemsCompleted(mFolderKind, mFolderId, mFolderName, null, result);
            }
            if (mNewUnreadMessageCount > 0) {
                try {
                    if (account.getBoolean("notify_new_mail")) {
                        notifyNewMailsIfNeeded(mContext, MailboxManager.getFolderRid(mContext.getContentResolver(),
                                mFolderKind, mFolderId), mNewUnreadMessageCount);
                    }
                } catch (IllegalStateException e) {
                    // notification failure does not affect the sync result
                }
            }

            // Reports any totals the loop left unreported.
            int nAddedItems = result.getInt("nAddedItems");
            int nUpdatedItems = result.getInt("nUpdatedItems");
            int nDeletedItems = result.getInt("nDeletedItems");
            if ((nAddedItems + nUpdatedItems + nDeletedItems) > 0) {
                Utils.sendItemChangesOccurred(mContext, mFolderKind, mFolderRowId, nAddedItems, nUpdatedItems,
                        nDeletedItems);
            }
        }

        // After a normal loop end, this is the status of the last round, or 1 if no round ran.
        return syncStatus;
    }

}
