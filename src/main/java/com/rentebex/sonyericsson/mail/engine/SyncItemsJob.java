/*
 * Keeps one server folder of mail, contact, calendar, task or note items in step with local
 * storage through AirSync Sync commands. run() reads the folder's sync key and settings and calls
 * doInitialSync when the stored key is still the initial one. It then loops: it asks the adapter
 * for local changes, sends one Sync request, lets the adapter commit the acknowledgements, turns
 * each server Add, Change, Delete and SoftDelete into MailboxManager queue calls built with the
 * static ContentValues builders, executes the queued work in bulk and then stores the new sync
 * key. A connectivity receiver, registered only while run() works, aborts the command held in
 * mCommandSync when the network drops. Failures map to integer codes in catch blocks, and new
 * unread mail counted during the run can raise a notification at the end.
 */
package com.rentebex.sonyericsson.mail.engine;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoryElement;
import com.rentebex.sonyericsson.mail.platform.EasAddressHelper;
import com.rentebex.sonyericsson.mail.providers.helper.TimeZoneHelper;
import android.text.TextUtils;
import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.AttachmentElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.AttMethodElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ReplyStateInfo;
import com.rentebex.sonyericsson.mail.engine.provision.DataEncryption;
import com.rentebex.sonyericsson.mail.viewer.model.Email;
import com.rentebex.sonyericsson.mail.viewer.model.EmlParser;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.text.ParseException;
import java.util.Date;
import android.text.format.Time;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.TypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.AttendeeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.ExceptionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.FlagElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.MeetingRequestElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.RecurrenceElement;
import android.database.Cursor;
import android.net.Uri;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.client.CanceledRequestException;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CommandsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.DeleteElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.DeletesAsMovesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.GetChangesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.OptionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SoftDeleteElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.TruncationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.WindowSizeElement;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import java.util.ArrayList;
import java.util.Properties;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.provider.Settings;
import com.rentebex.sonyericsson.mail.platform.EasConstants;

/**
 * Runs item sync for one folder. It repeats Sync requests while the server reports more items and
 * sync stays enabled, and writes the results to local storage. It returns a status code: 1 means
 * success and negative values identify the failure.
 * <p>
 * Builds ContentValues rows for calendar and contact items from AirSync application data. Both
 * builders follow one rule: a non-null itemId adds folder_id and item_id, and a null itemId starts
 * the listed fields at null so that a field missing from the data is cleared. Any field present in
 * the data overwrites these defaults.
 * <p>
 * Turns parsed AirSync application data into ContentValues and queues updates and deletes on
 * MailboxManager for the folder mFolderId. Every item handler returns true, so failures are not
 * reported through the return value.
 */
public final class SyncItemsJob {
    /**
     * Tag passed to every EasSettings.Eventlog call in the class, including those from the static
     * doInitialSync.
     */
    private static final String TAG = SyncItemsJob.class.getSimpleName();

    private final Context mContext;
    /**
     * Supplies local changes for each Sync request through localChanges and acknowledges them
     * through commit after a successful response. run() calls the two in that order on every pass
     * of its loop. When the constructor receives no adapter, it falls back to a
     * ResponseSyncAdatper for the same folder.
     */
    private AbstractSyncAdapter mAdapter;

    /**
     * Item kind of the folder. The switch statements in run() route 2 to mail, 3 to contacts, 4 to
     * calendar, 5 to tasks and 6 to notes; any other value reaches none of the item handlers, so
     * its responses change nothing locally.
     */
    private final int mFolderKind;
    /**
     * Local _id of the folder row, or -1 when the constructor found no row. It is only used to tag
     * the item-change broadcasts sent through Utils.sendItemChangesOccurred.
     */
    private final long mFolderRowId;
    /**
     * Display name handed to setSyncItemsCompleted; the constructor substitutes a fixed
     * placeholder string when the folder row is missing.
     */
    private final String mFolderName;

    /**
     * Server-side folder id used by every query, queue call and Sync collection of the job; run()
     * returns 0 at once when it is null.
     */
    private final String mFolderId;

    /**
     * The Sync command currently being sent. run() replaces it for the first attempt and for every
     * retry, so the connectivity receiver, which is invoked by broadcast delivery rather than by
     * run(), aborts the request that is actually in flight.
     */
    private CommandSync mCommandSync;

    /**
     * Passed to every sendCommand call in run(); the constructor sets it to null.
     */
    private final EASCommandBase.CommandHelper mCommandHelper;

    /**
     * Registered just before the sync loop in run() and unregistered in its finally block, so it
     * reacts only while that loop is in progress.
     */
    private final BroadcastReceiver mReceiver;

    /**
     * Shared parser for the mail DateReceived value, with millisecond precision and a quoted Z.
     * SimpleDateFormat keeps mutable parse state and is not thread-safe, which is why
     * createEmailContentValues parses inside a block synchronized on this object.
     */
    private static final SimpleDateFormat sServerDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

    /**
     * Same Bundle as run()'s local result. run() hands it to bulkExecute and setSyncItemsCompleted
     * and reads the AffectedInserts, AffectedUpdates and AffectedDeletes counters from it after
     * each bulk execution.
     */
    private Bundle mBulkResult;
    /**
     * Number of added mail items stored during the current run() whose read column is 0. run()
     * resets it on entry, and a positive value leads to the new-mail notification in its finally
     * block.
     */
    private int mNewUnreadMessageCount;

    static {
        // The pattern treats Z as a literal character, so without this the formatter would read
        // server times in the device's default zone; fixing it to GMT makes every parsed date the
        // UTC instant the server sent.
        sServerDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Same as the four-argument form with the default ResponseSyncAdatper.
     */
    public SyncItemsJob(Context context, int folderKind, String folderId) {
        this(context, folderKind, folderId, null);
    }

    /**
     * Resolves the folder's local row id and name once, so constructing a job already performs a
     * content provider query. A supplied adapter replaces the default one. The connectivity
     * receiver is created here but is only registered by run().
     */
    public SyncItemsJob(Context context, int folderKind, String folderId, AbstractSyncAdapter syncAdapter) {
        mContext = context;
        mFolderKind = folderKind;
        mFolderId = folderId;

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

        // A missing folder row does not fail construction: -1 and a placeholder name are used, and
        // run() still syncs the folder through its server id.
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

                    // A connected network ends the check. A disconnected network and a broadcast
                    // without EXTRA_NETWORK_INFO both fall through to the abort.
                    if (ni != null && ni.isConnected()) {
                        return;
                    }

                    // Before run() has created its first command there is nothing to abort.
                    if (mCommandSync != null) {
                        mCommandSync.abort();
                    }
                }
            }
        };

        mCommandHelper = null;
    }

    /**
     * True when the stored key string equals the value of SyncKeyElement.INITIAL_SYNC_KEY; run()
     * then calls doInitialSync before any item sync.
     */
    static boolean isInitialSyncRequired(SyncKeyElement syncKey) {
        return syncKey.value().equals(SyncKeyElement.INITIAL_SYNC_KEY.value());
    }

    /**
     * Obtains the first real sync key for a folder. It stores the initial key, sends a Sync whose
     * collection holds only the class and collection id, and on SUCCESS stores the key the server
     * returned. Observers get a STARTED broadcast and then a DONE or FAILED one. The result is 1
     * or another server status value, an HTTP status code, 0, or one of the negative codes set in
     * the catch blocks below.
     */
    static int doInitialSync(Context context, int folderKind, String folderId) {
        int statusCode = 1;
        ContentResolver cr = context.getContentResolver();

        Account account;

        try {
            account = Account.getDefault(context);
        } catch (Account.AccountNotReadyException e) {
            EasSettings.Eventlog.e(context, TAG, e.toString());
            // Returns before any broadcast is sent, so observers see no STARTED or FAILED event
            // when the account is not ready.
            return -102;
        }

        int typeValue = MailboxManager.getFolderType(cr, folderKind, folderId);

        // A folder type of 0 is treated as invalid: 0 is returned, again without any broadcast.
        if (typeValue == 0) {
            EasSettings.Eventlog.e(context, TAG, "folder type is invalid.");
            return 0;
        }

        // One Intent object carries every broadcast of this method. The finally block reuses it,
        // replacing the action and the StatusCode extra, so the DONE or FAILED broadcast keeps the
        // FolderRowId and FolderKind extras whenever they were added below before the exit.
        Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.INITIALIZE_FOLDER_STARTED");

        try {
            ContentValues folderInfo = MailboxManager.fetchFolder(cr, folderKind, new String[] {
                    "_id", "display_name"
            }, "folder_id=?", new String[] {
                folderId
            });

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

            // Writing the initial key before sending means that if the request fails, the stored
            // key still equals the initial value and the next run() repeats the initial sync
            // instead of syncing with a stale key.
            MailboxManager.setSyncKey(cr, folderKind, folderId, SyncKeyElement.INITIAL_SYNC_KEY.value());

            // Retry ladder. The first send uses account.getProperties(false). A PolicyException
            // runs ProvisionJob and resends once, or throws ProvisionException, reported as -7,
            // when provisioning does not return 1. An HTTP error is rethrown untouched so that its
            // status code becomes the result. Any other exception leads to one resend with
            // account.getProperties(true), again with a single provisioning retry on
            // PolicyException; a failure of that resend propagates to the catch blocks below.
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

            // junit's AssertionFailedError is an Error, so none of the catch clauses below handle
            // a null response; it leaves the method after the finally block.
            Assert.assertNotNull(responseSync);

            // A response without a top element is reported as an EASResponseException and
            // therefore as -6.
            if (responseSync.getTopElement() == null) {
                throw new EASResponseException("Empty Sync response.");
            }

            StatusElement statusElement = responseSync.getStatus(collectionIdElement);

            // With no per-collection status, the message includes the top-level status when the
            // server sent one; the result is -6 either way.
            if (statusElement == null) {
                if (responseSync.getTopElement().mStatus != null) {
                    throw new EASResponseException("Null Sync status : " + responseSync.getTopElement().mStatus.enumValue());
                } else {
                    throw new EASResponseException("Null Sync status.");
                }
            }

            // The server's status value becomes the result; the finally block sends DONE only when
            // that value equals 1 and FAILED for anything else.
            statusCode = statusElement.enumValue();

            if (statusElement == StatusElement.SUCCESS) {
                // The key is stored only on SUCCESS. For any other status the stored key stays at
                // the initial value, so the next run() tries the initial sync again.
                MailboxManager.setSyncKey(cr, folderKind, folderId, responseSync.getSyncKey(collectionIdElement).value());
            } else {
                EasSettings.Eventlog.e(context, TAG, "Sync failed... " + statusElement);
            }

        } catch (HttpResponseException e) {
            // Each catch maps one failure class to a fixed code, and Java requires a subclass to
            // be caught before its superclass, which fixes this order. HttpResponseException
            // extends ClientProtocolException, an IOException, so it comes first; its HTTP status
            // code, for example 401, becomes the result as it is.
            statusCode = e.getStatusCode();
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (IllegalStateException e) {
            statusCode = 0;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (SocketException e) {
            statusCode = -1;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (SocketTimeoutException e) {
            // SocketTimeoutException is an InterruptedIOException, so it is listed first and
            // yields -2 rather than -12.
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
            // Any I/O failure not matched by a more specific clause above yields -16.
            statusCode = -16;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } catch (final EASClientException e) {
            // Client-layer failures that are not I/O exceptions yield -999.
            statusCode = -999;
            EasSettings.Eventlog.e(context, TAG, e.toString());
        } finally {
            // Runs on every exit from the try block, including the exception paths, so observers
            // receive a closing broadcast carrying the final code once the STARTED broadcast has
            // been attempted.
            intent.putExtra("StatusCode", statusCode);
            if (statusCode == 1) {
                context.sendBroadcast(intent.setAction("com.rentebex.sonyericsson.mail.intent.action.INITIALIZE_FOLDER_DONE"));
            } else {
                context.sendBroadcast(intent.setAction("com.rentebex.sonyericsson.mail.intent.action.INITIALIZE_FOLDER_FAILED"));
            }
        }

        return statusCode;
    }


    /**
     * **************************************************************************** Static methods
     * ***************************************************************************
     */

    /**
     * Create a calendar item ContentValues object
     * 
     * @param folderId the folder id
     * @param itemId the Item id
     * @param applicationData AirSync applicationData
     * @return ContentValues values
     */
    static ContentValues createCalendarContentValues(String folderId, String itemId,
            ApplicationDataElement applicationData) {
        ContentValues values = new ContentValues();
        // Clear sync_dirty flag
        values.put("sync_dirty", 0);
        // bChangedNormal records that some field other than the attendee list was present, and
        // bChangedSpecial that the attendee list was. Together they decide at the end which of the
        // null defaults survive.
        boolean bChangedNormal = false;
        boolean bChangedSpecial = false;
        // Set from AllDayEvent and used only for the UTC timezone fallback further down.
        boolean bIsAlldayEvent = false;
        // changeCalendarItem passes a null itemId to update an existing row, while run() passes
        // the real ids for Adds and for Changes whose local row is missing; both of those go on to
        // insertValidateCalendar.
        if (itemId != null) {
            values.put("folder_id", folderId);
            values.put("item_id", itemId);
        } else {
            values.putNull("description");
            values.putNull("title");
            values.putNull("eventLocation");
            // categories default value is null
            values.putNull("categories");
        }
        if (applicationData != null) {
            if (applicationData.mCalendar != null) {
                ApplicationDataElement.CalendarProperties calendar = applicationData.mCalendar;
                if (calendar.mAllDayEvent != null) {
                    if (calendar.mAllDayEvent.intValue() == 1) {
                        bIsAlldayEvent = true;
                    } else {
                        bIsAlldayEvent = false;
                    }
                    // The raw AllDayEvent value is stored, so any value other than 1 counts as not
                    // all-day for the timezone fallback.
                    values.put("allday", Integer.valueOf(calendar.mAllDayEvent.intValue()));
                    bChangedNormal = true;
                }
                // Only the number of attendees goes into the event row; the attendee details are
                // built by createAttendeesContentValues. This element alone sets bChangedSpecial
                // and leaves bChangedNormal untouched.
                if (calendar.mAttendees != null && calendar.mAttendees.mAttendee != null) {
                    values.put("attendees_count", calendar.mAttendees.mAttendee.length);
                    bChangedSpecial = true;
                }
                if (calendar.mBody != null) {
                    values.put("description", calendar.mBody.value());
                    bChangedNormal = true;
                }
                // body_truncated is written in both branches, so the row always has it when
                // calendar properties are present; a later AirSyncBase Body element overwrites it.
                if (calendar.mBodyTruncated != null) {
                    values.put("body_truncated", Integer.valueOf(calendar.mBodyTruncated.intValue()));
                    bChangedNormal = true;
                } else {
                    values.put("body_truncated", 0);
                }
                if (calendar.mBusyStatus != null) {
                    values.put("busy_status", calendar.mBusyStatus.value());
                    bChangedNormal = true;
                }
                // Categories are joined with newlines and trimmed, so categories A and B become
                // "A\nB" with no trailing newline. A present but empty category array yields an
                // empty string, not null.
                if (calendar.mCategories != null && calendar.mCategories.mCategory != null) {
                    StringBuffer sb = new StringBuffer();
                    for (CategoryElement category : calendar.mCategories.mCategory) {
                        sb.append(category.value());
                        sb.append("\n");
                    }
                    values.put("categories", sb.toString().trim());
                    bChangedNormal = true;
                }
                // DtStamp is stored but does not count as a change for the default-removal logic
                // at the end of the method.
                if (calendar.mDtStamp != null) {
                    values.put("dt_stamp", calendar.mDtStamp.value());
                }
                if (calendar.mEndTime != null) {
                    values.put("dtend", calendar.mEndTime.value());
                    bChangedNormal = true;
                }
                // With no exceptions in the data, exceptions_count is written as null, on inserts
                // and updates alike.
                if (calendar.mExceptions != null && calendar.mExceptions.mException != null) {
                    values.put("exceptions_count", calendar.mExceptions.mException.length);
                    bChangedNormal = true;
                } else {
                    values.putNull("exceptions_count");
                }
                if (calendar.mLocation != null) {
                    values.put("eventLocation", calendar.mLocation.value());
                    bChangedNormal = true;
                }
                if (calendar.mMeetingStatus != null) {
                    values.put("meeting_status", calendar.mMeetingStatus.value());
                    bChangedNormal = true;
                }
                if (calendar.mOrganizerEmail != null) {
                    values.put("organizer_email", calendar.mOrganizerEmail.value());
                    bChangedNormal = true;
                }
                if (calendar.mOrganizerName != null) {
                    values.put("organizer_name", calendar.mOrganizerName.value());
                    bChangedNormal = true;
                }
                // Any Recurrence element counts as a change even when all its children are
                // missing, and only present children are copied. Without a Recurrence element
                // every recurrence column is written as null, which removes an existing recurrence
                // on update.
                if (calendar.mRecurrence != null) {
                    bChangedNormal = true;
                    if (calendar.mRecurrence.mType != null) {
                        values.put("recurrence_type", calendar.mRecurrence.mType.value());
                    }
                    if (calendar.mRecurrence.mOccurrences != null) {
                        values.put("recurrence_occurrences",
                                calendar.mRecurrence.mOccurrences.value());
                    }
                    if (calendar.mRecurrence.mInterval != null) {
                        values.put("recurrence_interval",
                                calendar.mRecurrence.mInterval.value());
                    }
                    if (calendar.mRecurrence.mDayOfWeek != null) {
                        values.put("recurrence_day_of_week",
                                calendar.mRecurrence.mDayOfWeek.value());
                    }
                    if (calendar.mRecurrence.mDayOfMonth != null) {
                        values.put("recurrence_day_of_month",
                                calendar.mRecurrence.mDayOfMonth.value());
                    }
                    if (calendar.mRecurrence.mWeekOfMonth != null) {
                        values.put("recurrence_week_of_month",
                                calendar.mRecurrence.mWeekOfMonth.value());
                    }
                    if (calendar.mRecurrence.mMonthOfYear != null) {
                        values.put("recurrence_month_of_year",
                                calendar.mRecurrence.mMonthOfYear.value());
                    }
                    if (calendar.mRecurrence.mUntil != null) {
                        values.put("recurrence_until",
                                calendar.mRecurrence.mUntil.value());
                    }
                } else {
                    values.putNull("recurrence_type");
                    values.putNull("recurrence_occurrences");
                    values.putNull("recurrence_interval");
                    values.putNull("recurrence_day_of_week");
                    values.putNull("recurrence_day_of_month");
                    values.putNull("recurrence_week_of_month");
                    values.putNull("recurrence_month_of_year");
                    values.putNull("recurrence_until");
                }

                // An absent Reminder writes null. On the attendee-only update path that null is
                // removed again at the end, so the stored reminder is kept there.
                if (calendar.mReminder != null) {
                    bChangedNormal = true;
                    values.put("reminder", calendar.mReminder.value());
                } else {
                    values.putNull("reminder");
                }
                if (calendar.mSensitivity != null) {
                    values.put("sensitivity", calendar.mSensitivity.value());
                    bChangedNormal = true;
                }
                if (calendar.mStartTime != null) {
                    values.put("dtstart", calendar.mStartTime.value());
                    bChangedNormal = true;
                }
                if (calendar.mSubject != null) {
                    values.put("title", calendar.mSubject.value());
                    bChangedNormal = true;
                }
                // Timezone fallback: an all-day event without a Timezone element gets the UTC
                // value from TimeZoneHelper, while a timed event without one gets no timezone key
                // at all, which makes insertValidateCalendar reject it as an insert.
                if (calendar.mTimezone != null) {
                    values.put("timezone", calendar.mTimezone.value());
                    bChangedNormal = true;
                } else {
                    if (bIsAlldayEvent) {
                        values.put("timezone", TimeZoneHelper.getUTCTimeZone());
                    }
                }
                // Without a Uid element the server item id serves as uid, but only on the insert
                // path; an update leaves uid untouched.
                if (calendar.mUid != null) {
                    values.put("uid", calendar.mUid.value());
                    bChangedNormal = true;
                } else {
                    if (itemId != null) {
                        values.put("uid", itemId);
                    }
                }
                // exrule and rrule are cleared whenever calendar properties are present; the end
                // of the method may remove these keys again on updates.
                values.putNull("exrule");
                values.putNull("rrule");
            }
            // An AirSyncBase Body overrides the calendar Body: description is replaced, or set to
            // null when the element has no data, and body_truncated is recomputed. The element's
            // presence alone counts as a change.
            if (applicationData.mBody != null) {
                bChangedNormal = true;
                if (applicationData.mBody.mData != null) {
                    values.put("description", applicationData.mBody.mData.value());
                } else {
                    values.putNull("description");
                }
                if (applicationData.mBody.mType != null) {
                    values.put("body_type", applicationData.mBody.mType.enumValue());
                }

                if (applicationData.mBody.mEstimatedDataSize != null) {
                    values.put("estimated_size",
                            applicationData.mBody.mEstimatedDataSize.value());
                }
                // Truncation follows whether a Truncated element exists, not its value: present
                // gives 1, absent gives 0.
                values.put("body_truncated", (applicationData.mBody.mTruncated != null) ? 1 : 0);
            }

            if (applicationData.mNativeBodyType != null) {
                bChangedNormal = true;
                values.put("native_body_type", applicationData.mNativeBodyType.enumValue());
            }
        }
        // Without an item id and only attendee changes, keep the existing text fields
        if (itemId == null && !bChangedNormal && bChangedSpecial) {
            // Worked case: an update carrying only Attendees sets bChangedSpecial alone. The
            // cleared description, title, location, exrule and rrule keys are removed so the
            // stored text stays, and a null reminder is dropped too, while the null recurrence
            // columns, a null exceptions_count and body_truncated 0 remain in the values.
            values.remove("description");
            values.remove("title");
            values.remove("eventLocation");
            values.remove("exrule");
            values.remove("rrule");
            if (values.containsKey("reminder")
                    && values.getAsInteger("reminder") == null) {
                values.remove("reminder");
            }
        }
        else if (itemId == null && !bChangedNormal) {
            // Neither flag set, for example an update with only DtStamp, or with no calendar data
            // at all: the same text keys are removed, but unlike the branch above a null reminder
            // written earlier stays. With null applicationData the result holds just sync_dirty 0
            // and categories null.
            values.remove("description");
            values.remove("title");
            values.remove("eventLocation");
            values.remove("exrule");
            values.remove("rrule");
        }
        return values;
    }

    /**
     * Create a contact item ContentValues object
     * 
     * @param folderId the folder id
     * @param itemId the Item id
     * @param applicationData AirSync applicationData
     * @return ContentValues values
     */
    static ContentValues createContactsContentValues(String folderId, String itemId,
            ApplicationDataElement applicationData) {
        ContentValues values = new ContentValues();
        values.put("sync_dirty", 0);
        // A null itemId is the update path used by changeContactsItem; run() passes the folder and
        // server ids for Adds, which are then bulk-inserted.
        if (itemId != null) {
            values.put("folder_id", folderId);
            values.put("item_id", itemId);
        } else {
            values.putNull("categories");
            values.putNull("first_name");
            values.putNull("middle_name");
            values.putNull("last_name");
            values.putNull("nick_name");
            values.putNull("file_as");
            values.putNull("company");
            values.putNull("department");
            values.putNull("job_title");
            values.putNull("customer_id");
            values.putNull("government_id");
            values.putNull("picture");
            values.putNull("birthday");
            values.putNull("anniversary");
            values.putNull("account_name");
            values.putNull("manager_name");
            values.putNull("assistant_name");
            values.putNull("assistant_phone");
            values.putNull("spouse");
            values.putNull("suffix");
            values.putNull("title");
            values.putNull("web_page");
            values.putNull("yomi_company");
            values.putNull("yomi_first_name");
            values.putNull("yomi_last_name");
            values.putNull("work_phone");
            values.putNull("work2_phone");
            values.putNull("work_fax");
            values.putNull("home_phone");
            values.putNull("home2_phone");
            values.putNull("home_fax");
            values.putNull("mobile_phone");
            values.putNull("car_phone");
            values.putNull("radio_phone");
            values.putNull("company_main_phone");
            values.putNull("pager");
            values.putNull("mms");
            values.putNull("email1");
            values.putNull("email2");
            values.putNull("email3");
            values.putNull("im_address");
            values.putNull("im_address2");
            values.putNull("im_address3");
            values.putNull("office_location");
            values.putNull("work_street");
            values.putNull("work_city");
            values.putNull("work_state");
            values.putNull("work_postal_code");
            values.putNull("work_country");
            values.putNull("home_street");
            values.putNull("home_city");
            values.putNull("home_state");
            values.putNull("home_postal_code");
            values.putNull("home_country");
            values.putNull("other_street");
            values.putNull("other_city");
            values.putNull("other_state");
            values.putNull("other_postal_code");
            values.putNull("other_country");
        }
        if (applicationData != null) {
            if (applicationData.mContacts != null) {
                ApplicationDataElement.ContactsProperties contacts = applicationData.mContacts;
                // The Contacts Body may still be overwritten below by an AirSyncBase Body element.
                if (contacts.mBody != null) {
                    values.put("body", contacts.mBody.value());
                }
                // body_truncated defaults to 0 whenever contact properties are present.
                if (contacts.mBodyTruncated != null) {
                    values.put("body_truncated", Integer.valueOf(contacts.mBodyTruncated.intValue()));
                } else {
                    values.put("body_truncated", 0);
                }
                if (contacts.mBodySize != null) {
                    values.put("estimated_size", contacts.mBodySize.value());
                }
                // Joined with newlines and trimmed as in the calendar builder, so Friends and
                // Family become "Friends\nFamily".
                if (contacts.mCategories != null && contacts.mCategories.mCategory != null) {
                    StringBuffer sb = new StringBuffer();
                    for (com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.CategoryElement category : contacts.mCategories.mCategory) {
                        sb.append(category.value());
                        sb.append("\n");
                    }
                    values.put("categories", sb.toString().trim());
                }
                if (contacts.mFirstName != null) {
                    values.put("first_name", contacts.mFirstName.value());
                }
                if (contacts.mMiddleName != null) {
                    values.put("middle_name", contacts.mMiddleName.value());
                }
                if (contacts.mLastName != null) {
                    values.put("last_name", contacts.mLastName.value());
                }
                if (contacts.mNickName != null) {
                    values.put("nick_name", contacts.mNickName.value());
                }
                if (contacts.mFileAs != null) {
                    values.put("file_as", contacts.mFileAs.value());
                }
                if (contacts.mCompanyName != null) {
                    values.put("company", contacts.mCompanyName.value());
                }
                if (contacts.mDepartment != null) {
                    values.put("department", contacts.mDepartment.value());
                }
                if (contacts.mJobTitle != null) {
                    values.put("job_title", contacts.mJobTitle.value());
                }
                if (contacts.mCustomerId != null) {
                    values.put("customer_id", contacts.mCustomerId.value());
                }
                if (contacts.mGovernmentId != null) {
                    values.put("government_id", contacts.mGovernmentId.value());
                }
                // The picture is stored from bytes() of the element rather than from a string
                // value.
                if (contacts.mPicture != null) {
                    values.put("picture", contacts.mPicture.bytes());
                }
                if (contacts.mBirthday != null) {
                    values.put("birthday", contacts.mBirthday.value());
                }
                if (contacts.mAnniversary != null) {
                    values.put("anniversary", contacts.mAnniversary.value());
                }
                if (contacts.mAccountName != null) {
                    values.put("account_name", contacts.mAccountName.value());
                }
                if (contacts.mManagerName != null) {
                    values.put("manager_name", contacts.mManagerName.value());
                }
                if (contacts.mAssistantName != null) {
                    values.put("assistant_name", contacts.mAssistantName.value());
                }
                if (contacts.mAssistantPhoneNumber != null) {
                    values.put("assistant_phone",
                            contacts.mAssistantPhoneNumber.value());
                }
                if (contacts.mSpouse != null) {
                    values.put("spouse", contacts.mSpouse.value());
                }
                if (contacts.mSuffix != null) {
                    values.put("suffix", contacts.mSuffix.value());
                }
                if (contacts.mTitle != null) {
                    values.put("title", contacts.mTitle.value());
                }
                if (contacts.mWebPage != null) {
                    values.put("web_page", contacts.mWebPage.value());
                }
                if (contacts.mYomiCompanyName != null) {
                    values.put("yomi_company", contacts.mYomiCompanyName.value());
                }
                if (contacts.mYomiFirstName != null) {
                    values.put("yomi_first_name", contacts.mYomiFirstName.value());
                }
                if (contacts.mYomiLastName != null) {
                    values.put("yomi_last_name", contacts.mYomiLastName.value());
                }
                if (contacts.mBusinessPhoneNumber != null) {
                    values.put("work_phone", contacts.mBusinessPhoneNumber.value());
                }
                if (contacts.mBusiness2PhoneNumber != null) {
                    values.put("work2_phone",
                            contacts.mBusiness2PhoneNumber.value());
                }
                if (contacts.mBusinessFaxNumber != null) {
                    values.put("work_fax", contacts.mBusinessFaxNumber.value());
                }
                if (contacts.mHomePhoneNumber != null) {
                    values.put("home_phone", contacts.mHomePhoneNumber.value());
                }
                if (contacts.mHome2PhoneNumber != null) {
                    values.put("home2_phone", contacts.mHome2PhoneNumber.value());
                }
                if (contacts.mHomeFaxNumber != null) {
                    values.put("home_fax", contacts.mHomeFaxNumber.value());
                }
                if (contacts.mMobilePhoneNumber != null) {
                    values.put("mobile_phone", contacts.mMobilePhoneNumber.value());
                }
                if (contacts.mCarPhoneNumber != null) {
                    values.put("car_phone", contacts.mCarPhoneNumber.value());
                }
                if (contacts.mRadioPhoneNumber != null) {
                    values.put("radio_phone", contacts.mRadioPhoneNumber.value());
                }
                if (contacts.mCompanyMainPhone != null) {
                    values.put("company_main_phone",
                            contacts.mCompanyMainPhone.value());
                }
                if (contacts.mPagerNumber != null) {
                    values.put("pager", contacts.mPagerNumber.value());
                }
                if (contacts.mMMS != null) {
                    values.put("mms", contacts.mMMS.value());
                }
                // Each email column holds what EasAddressHelper.extractAddressPart returns for the
                // raw server value, not the raw value itself; the same holds for email2 and
                // email3.
                if (contacts.mEmail1Address != null) {
                    values.put("email1",
                            EasAddressHelper.extractAddressPart(contacts.mEmail1Address.value()));
                }
                if (contacts.mEmail2Address != null) {
                    values.put("email2",
                            EasAddressHelper.extractAddressPart(contacts.mEmail2Address.value()));
                }
                if (contacts.mEmail3Address != null) {
                    values.put("email3",
                            EasAddressHelper.extractAddressPart(contacts.mEmail3Address.value()));
                }
                if (contacts.mIMAddress != null) {
                    values.put("im_address", contacts.mIMAddress.value());
                }
                if (contacts.mIMAddress2 != null) {
                    values.put("im_address2", contacts.mIMAddress2.value());
                }
                if (contacts.mIMAddress3 != null) {
                    values.put("im_address3", contacts.mIMAddress3.value());
                }
                if (contacts.mOfficeLocation != null) {
                    values.put("office_location", contacts.mOfficeLocation.value());
                }
                if (contacts.mBusinessAddressStreet != null) {
                    values.put("work_street",
                            contacts.mBusinessAddressStreet.value());
                }
                if (contacts.mBusinessAddressCity != null) {
                    values.put("work_city", contacts.mBusinessAddressCity.value());
                }
                if (contacts.mBusinessAddressState != null) {
                    values.put("work_state", contacts.mBusinessAddressState.value());
                }
                if (contacts.mBusinessAddressPostalCode != null) {
                    values.put("work_postal_code",
                            contacts.mBusinessAddressPostalCode.value());
                }
                if (contacts.mBusinessAddressCountry != null) {
                    values.put("work_country",
                            contacts.mBusinessAddressCountry.value());
                }
                if (contacts.mHomeAddressStreet != null) {
                    values.put("home_street", contacts.mHomeAddressStreet.value());
                }
                if (contacts.mHomeAddressCity != null) {
                    values.put("home_city", contacts.mHomeAddressCity.value());
                }
                if (contacts.mHomeAddressState != null) {
                    values.put("home_state", contacts.mHomeAddressState.value());
                }
                if (contacts.mHomeAddressPostalCode != null) {
                    values.put("home_postal_code",
                            contacts.mHomeAddressPostalCode.value());
                }
                if (contacts.mHomeAddressCountry != null) {
                    values.put("home_country", contacts.mHomeAddressCountry.value());
                }
                if (contacts.mOtherAddressStreet != null) {
                    values.put("other_street",
                            contacts.mOtherAddressStreet.value());
                }
                if (contacts.mOtherAddressCity != null) {
                    values.put("other_city", contacts.mOtherAddressCity.value());
                }
                if (contacts.mOtherAddressState != null) {
                    values.put("other_state", contacts.mOtherAddressState.value());
                }
                if (contacts.mOtherAddressPostalCode != null) {
                    values.put("other_postal_code",
                            contacts.mOtherAddressPostalCode.value());
                }
                if (contacts.mOtherAddressCountry != null) {
                    values.put("other_country",
                            contacts.mOtherAddressCountry.value());
                }
                // Unlike the calendar builder, the AirSyncBase Body and NativeBodyType are read
                // only inside the contacts branch, so they are ignored when the data carries no
                // contact properties. A Body element without data sets body to null.
                if (applicationData.mBody != null) {
                    if (applicationData.mBody.mData != null) {
                        values.put("body", applicationData.mBody.mData.value());
                    } else {
                        values.putNull("body");
                    }
                    if (applicationData.mBody.mType != null) {
                        values.put("body_type", applicationData.mBody.mType.enumValue());
                    }
                    if (applicationData.mBody.mEstimatedDataSize != null) {
                        values.put("estimated_size", applicationData.mBody.mEstimatedDataSize.value());
                    }
                    // As in the other builders, truncation is 1 when a Truncated element exists,
                    // whatever its value.
                    values.put("body_truncated",
                            (applicationData.mBody.mTruncated != null) ? 1 : 0);
                }
                if (applicationData.mNativeBodyType != null) {
                    values.put("native_body_type", applicationData.mNativeBodyType.enumValue());
                }
            }
        }

        return values;
    }



	/**
	 * Builds a mail row from server data. Unlike the other item builders it writes no null
	 * defaults, so fields the server omits leave stored values alone on update. Body columns
	 * follow an order of precedence: the Email Body, then a parsed MIME body, then an AirSyncBase
	 * Body, each later source overwriting the earlier. Reply state and a short preview_body are
	 * added afterwards, and DataEncryption runs only when both folderId and itemId are given,
	 * which is run()'s insert path.
	 */
	static ContentValues createEmailContentValues(
            Context context, String folderId, String itemId, ApplicationDataElement applicationData) {
        ContentValues values = new ContentValues();
        // Both flags are reset to 0 on every row built from server data.
        values.put("sync_dirty", 0);
        values.put("delete_sync_on_server", 0);

        if (itemId != null) {
            values.put("folder_id", folderId);
            values.put("item_id", itemId);
        }
        if (applicationData != null) {
            if (applicationData.mEmail != null) {
                ApplicationDataElement.EmailProperties app = applicationData.mEmail;

                if (app.mBody != null) {
                    values.put("body", app.mBody.value());
                }
                // Defaults to 0 when Email properties are present; MIME or AirSyncBase data
                // handled below can overwrite it.
                if (app.mBodyTruncated != null) {
                    values.put("body_truncated", app.mBodyTruncated.intValue());
                } else {
                    values.put("body_truncated", 0);
                }
                if (app.mBodySize != null) {
                    values.put("estimated_size", app.mBodySize.value());
                }
                if (app.mCategories != null && app.mCategories.mCategory != null) {
                    StringBuffer sb = new StringBuffer();
                    for (com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.CategoryElement ce : app.mCategories.mCategory) {
                        sb.append(ce.value()).append("\n");
                    }
                    values.put("categories", sb.toString().trim());
                }
                if (app.mCc != null) {
                    values.put("cc", Utils.RFC2047.decodeAddress(app.mCc.value()));
                }
                // The synchronized block guards the shared static formatter. An unparsable date
                // falls back to the current time instead of failing the row, so date_received is
                // set, in UTC milliseconds, whenever DateReceived exists.
                if (app.mDateReceived != null) {
                    Date date = null;
                    synchronized(sServerDateFormat) {
                        try {
                            date = sServerDateFormat.parse(app.mDateReceived.value());
                        } catch (ParseException e) {
                            date = new Date(System.currentTimeMillis());
                        }
                    }
                    values.put("date_received", date.getTime());
                }
                if (app.mDisplayTo != null) {
                    values.put("display_to", Utils.RFC2047.decodeAddress(app.mDisplayTo.value()));
                }
                // from_message keeps the whole decoded From value; display_from keeps only the
                // decoded personal part that EasAddressHelper extracts from it.
                if (app.mFrom != null) {
                    values.put("from_message", Utils.RFC2047.decodeAddress(app.mFrom.value()));
                    values.put("display_from", Utils.RFC2047.decodeText(
                            EasAddressHelper.extractPersonalPart(app.mFrom.value())));
                }
                if (app.mImportance != null) {
                    values.put("importance", app.mImportance.value());
                }
                if (app.mInternetCPID != null) {
                    values.put("internet_cpid", app.mInternetCPID.value());
                }
                // message_type and report_type are derived from the message class by
                // EmailProvider.Messages. message_type is read again by the preview step below,
                // where the value 2 switches the preview to the encrypted-mail placeholder text.
                if (app.mMessageClass != null) {
                    final String value = app.mMessageClass.value();
                    values.put("message_class", value);
                    values.put("message_type", EmailProvider.Messages.getMessageType(value));
                    values.put("report_type", EmailProvider.Messages.getReportType(value));
                }
                // Inline MIME data is parsed with EmlParser with attachments turned off; the
                // parsed body replaces the Email Body and body_type is set to 2.
                if (app.mMimeData != null) {
                    final String content = app.mMimeData.value();

                    if (!TextUtils.isEmpty(content)) {
                        BufferedInputStream is = null;

                        try {
                            is = new BufferedInputStream(new ByteArrayInputStream(content.getBytes()));
                            EmlParser parser = EmlParser.createMIME(Account.getFolderOnSdcard(), false);
                            parser.useAttachment(false);
                            parser.parse(is);

                            final Email mail = parser.getResult();
                            // isTruncated is given true only when MimeTruncated is exactly "1";
                            // the parsed Email object then decides the final flag.
                            final boolean bTruncated = mail.isTruncated(
                                    app.mMimeTruncated != null && app.mMimeTruncated.value().equals("1"));

                            values.put("body", mail.getBody());
                            values.put("body_truncated", bTruncated ? 1 : 0);
                            values.put("body_type", 2);

                            // -1 is a placeholder written only when no mime_size is present yet; a
                            // MimeSize element, handled right after this block, overwrites it.
                            if (!values.containsKey("mime_size")) {
                                values.put("mime_size", -1);
                            }
                        } catch (Exception e) {
                            // A parse failure is printed and ignored; the body columns keep
                            // whatever the Email namespace supplied.
                            e.printStackTrace();
                        } finally {
                            // The stream wraps an in-memory byte array, so closing it releases no
                            // outside resource; close errors are printed and ignored.
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException ie) {
                                    ie.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Empty MIME data sets body_truncated from MimeTruncated alone: "1" gives
                        // 1 and anything else gives 0.
                        boolean bTruncated = app.mMimeTruncated != null && app.mMimeTruncated.value().equals("1");
                        values.put("body_truncated", bTruncated ? 1 : 0);
                    }
                }
                if (app.mMimeSize != null) {
                    values.put("mime_size", app.mMimeSize.value());
                }
                if (app.mMimeTruncated != null) {
                    values.put("mime_truncated", app.mMimeTruncated.value());
                }
                if (app.mRead != null) {
                    values.put("read", app.mRead.enumValue());
                }
                if (app.mReplyTo != null) {
                    values.put("reply_to", Utils.RFC2047.decodeAddress(app.mReplyTo.value()));
                }
                if (app.mSubject != null) {
                    values.put("subject", Utils.RFC2047.decodeText(app.mSubject.value()));
                }
                if (app.mThreadTopic != null) {
                    values.put("thread_topic", app.mThreadTopic.value());
                }
                if (app.mTo != null) {
                    values.put("to_message", Utils.RFC2047.decodeAddress(app.mTo.value()));
                }
            }
            // An AirSyncBase Body overrides every earlier body source; a Body element without data
            // clears body to null.
            if (applicationData.mBody != null) {
                if (applicationData.mBody.mData != null) {
                    values.put("body", applicationData.mBody.mData.value());
                } else {
                    values.putNull("body");
                }

                if (applicationData.mBody.mType != null) {
                    values.put("body_type", applicationData.mBody.mType.value());
                }
                if (applicationData.mBody.mEstimatedDataSize != null) {
                    values.put("estimated_size", applicationData.mBody.mEstimatedDataSize.value());
                }
                values.put("body_truncated", applicationData.mBody.mTruncated != null ? 1 : 0);
            }
            if (applicationData.mNativeBodyType != null) {
                values.put("native_body_type", applicationData.mNativeBodyType.value());
            }

            // Reply state is copied only when the action is not -1, and reply_time is stored as
            // the string the data holds.
            ReplyStateInfo info = applicationData.getReplyStateInfo();
            if (info != null) {
                int replyAction = info.getReplyAction();
                String replyTime = info.getReplyTime();

                if (replyAction != -1) {
                    values.put("reply_action", replyAction);
                    values.put("reply_time", replyTime);
                }
            }

            // Builds preview_body whenever a body key exists. For message_type 2 the preview comes
            // from the encrypted_mail_body string instead of the body. A missing body_type counts
            // as 1; for type 2 at most the first 4096 characters pass through Utils.HTMLCleaner
            // before cutting. Any exception, including unboxing a missing message_type, is
            // swallowed and leaves the row without preview_body.
            try {
                if (values.containsKey("body")) {
                    int msgType = values.getAsInteger("message_type");
                    String body = (msgType == 2)
                            ? context.getString(R.string.encrypted_mail_body)
                            : values.getAsString("body");
                    int bodyType = values.containsKey("body_type")
                            ? values.getAsInteger("body_type")
                            : 1;
                    String clean = null;

                    if (body != null) {
                        if (bodyType == 2) {
                            // only the first 4096 characters are cleaned for the preview
                            if (body.length() > 4096) {
                                clean = Utils.HTMLCleaner.clean(body.substring(0, 4096).toString());
                            } else {
                                clean = Utils.HTMLCleaner.clean(body);
                            }

                            // Worked case: cleaned text of 80 characters becomes its first 50 plus
                            // "...", 53 characters in all; text of 50 characters or fewer is kept
                            // whole.
                            if (clean.length() > 50) {
                                clean = clean.substring(0, 50).toString() + "...";
                            }
                        } else {
                            // Other body types are cut the same way without cleaning, so a
                            // 51-character body becomes its first 50 characters and "...".
                            if (body.length() > 50) {
                                clean = body.substring(0, 50).toString() + "...";
                            } else {
                                clean = body;
                            }
                        }

                        values.put("preview_body", clean);
                    }
                }
            } catch (Exception e) {
            }

            // Only the insert path passes both ids, so only newly added mail goes through
            // DataEncryption.transEncryptBodyData; the update values built by changeEmailItem skip
            // it.
            if (folderId != null && itemId != null) {
                DataEncryption.transEncryptBodyData(values);
            }
        }
        return values;
	}
    
    /**
     * Builds a task row. A null itemId is the update path from changeTasksItem and starts every
     * optional task field at null, so the server's data replaces the stored task as a whole; run()
     * passes real ids for Adds, which are bulk-inserted.
     */
    static ContentValues createTasksContentValues(
            String folderId, String itemId, ApplicationDataElement applicationData) {
        ContentValues values = new ContentValues();
        values.put("sync_dirty", 0);
        if (itemId != null) {
            values.put("folder_id", folderId);
            values.put("item_id", itemId);
        } else { // no item id: clear the optional task fields
            values.putNull("estimated_size");
            values.putNull("categories");
            values.putNull("complete");
            values.putNull("date_completed");
            values.putNull("due_date");
            values.putNull("importance");
            values.putNull("recurrence_type");
            values.putNull("recurrence_occurrences");
            values.putNull("recurrence_interval");
            values.putNull("recurrence_day_of_week");
            values.putNull("recurrence_day_of_month");
            values.putNull("recurrence_week_of_month");
            values.putNull("recurrence_month_of_year");
            values.putNull("recurrence_start");
            values.putNull("recurrence_until");
            values.putNull("recurrence_regenerate");
            values.putNull("recurrence_dead_occur");
            values.putNull("reminder_set");
            values.putNull("reminder_time");
            values.putNull("sensitivity");
            values.putNull("start_date");
            values.putNull("subject");
            values.putNull("utc_due_date");
            values.putNull("utc_start_date");
        }

        if (applicationData != null) {
            if (applicationData.mTasks != null) {
                ApplicationDataElement.TasksProperties task = applicationData.mTasks;

                if (task.mBody != null) {
                    values.put("body", task.mBody.value());
                }
                if (task.mBodySize != null) {
                    values.put("estimated_size", task.mBodySize.value());
                }
                // Defaults to 0 when task properties are present; an AirSyncBase Body below can
                // overwrite it.
                if (task.mBodyTruncated != null) {
                    values.put("body_truncated", task.mBodyTruncated.intValue());
                } else {
                    values.put("body_truncated", 0);
                }
                if (task.mCategories != null && task.mCategories.mCategory != null) {
                    StringBuffer sb = new StringBuffer();
                    for (com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoryElement ce : task.mCategories.mCategory) {
                        sb.append(ce.value()).append("\n");
                    }
                    values.put("categories", sb.toString().trim());
                }
                if (task.mComplete != null) {
                    values.put("complete", task.mComplete.intValue());
                }
                if (task.mDateCompleted != null) {
                    values.put("date_completed", task.mDateCompleted.value());
                }
                if (task.mDueDate != null) {
                    values.put("due_date", task.mDueDate.value());
                }
                if (task.mImportance != null) {
                    values.put("importance", task.mImportance.value());
                }
                // Unlike the calendar builder, an absent Recurrence writes nothing here. On
                // updates the recurrence columns are already null from the defaults above, and on
                // inserts they are simply missing; a present Recurrence sets only its present
                // children.
                if (task.mRecurrence != null) {
                    if (task.mRecurrence.mType != null) {
                        values.put("recurrence_type", task.mRecurrence.mType.value());
                    }
                    if (task.mRecurrence.mOccurrences != null) {
                        values.put("recurrence_occurrences", task.mRecurrence.mOccurrences.value());
                    }
                    if (task.mRecurrence.mInterval != null) {
                        values.put("recurrence_interval", task.mRecurrence.mInterval.value());
                    }
                    if (task.mRecurrence.mDayOfWeek != null) {
                        values.put("recurrence_day_of_week", task.mRecurrence.mDayOfWeek.value());
                    }
                    if (task.mRecurrence.mDayOfMonth != null) {
                        values.put("recurrence_day_of_month", task.mRecurrence.mDayOfMonth.value());
                    }
                    if (task.mRecurrence.mWeekOfMonth != null) {
                        values.put("recurrence_week_of_month", task.mRecurrence.mWeekOfMonth.value());
                    }
                    if (task.mRecurrence.mMonthOfYear != null) {
                        values.put("recurrence_month_of_year", task.mRecurrence.mMonthOfYear.value());
                    }
                    if (task.mRecurrence.mStart != null) {
                        values.put("recurrence_start", task.mRecurrence.mStart.value());
                    }
                    if (task.mRecurrence.mUntil != null) {
                        values.put("recurrence_until", task.mRecurrence.mUntil.value());
                    }
                    if (task.mRecurrence.mRegenerate != null) {
                        values.put("recurrence_regenerate", task.mRecurrence.mRegenerate.intValue());
                    }
                    if (task.mRecurrence.mDeadOccur != null) {
                        values.put("recurrence_dead_occur", task.mRecurrence.mDeadOccur.intValue());
                    }
                }
                if (task.mReminderSet != null) {
                    values.put("reminder_set", task.mReminderSet.intValue());
                }
                if (task.mReminderTime != null) {
                    values.put("reminder_time", task.mReminderTime.value());
                }
                if (task.mRTF != null) {
                    values.put("rtf", task.mRTF.value());
                }
                if (task.mSensitivity != null) {
                    values.put("sensitivity", task.mSensitivity.value());
                }
                if (task.mStartDate != null) {
                    values.put("start_date", task.mStartDate.value());
                }
                if (task.mSubject != null) {
                    values.put("subject", task.mSubject.value());
                }
                if (task.mUtcDueDate != null) {
                    values.put("utc_due_date", task.mUtcDueDate.value());
                }
                if (task.mUtcStartDate != null) {
                    values.put("utc_start_date", task.mUtcStartDate.value());
                }
            }

            // An AirSyncBase Body overrides the Tasks body, size and truncation; a Body element
            // without data clears body to null.
            if (applicationData.mBody != null) {
                if (applicationData.mBody.mData != null) {
                    values.put("body", applicationData.mBody.mData.value());
                } else {
                    values.putNull("body");
                }

                if (applicationData.mBody.mType != null) {
                    values.put("body_type", applicationData.mBody.mType.enumValue());
                }
                if (applicationData.mBody.mEstimatedDataSize != null) {
                    values.put("estimated_size", applicationData.mBody.mEstimatedDataSize.value());
                }
                values.put("body_truncated", applicationData.mBody.mTruncated != null ? 1 : 0);
            }

            if (applicationData.mNativeBodyType != null) {
                values.put("native_body_type", applicationData.mNativeBodyType.enumValue());
            }
        }

        return values;
    }
    
    /**
     * Maps one AirSyncBase attachment to attachment columns, copying only the elements present.
     * is_inline becomes 1 only when IsInline is 1 and 0 for any other value.
     */
    private static ContentValues createAttachmentContentValues(AttachmentElement att) {
        ContentValues values = new ContentValues();
        if (att.mFileReference != null) {
            values.put("server_path", att.mFileReference.value());
        }
        if (att.mEstimatedDataSize != null) {
            values.put("_size", att.mEstimatedDataSize.value());
        }
        if (att.mMethod != null) {
            values.put("method", att.mMethod.value());
        }
        if (att.mDisplayName != null) {
            values.put("_display_name", Utils.RFC2047.decodeText(att.mDisplayName.value()));
        }
        
        if (att.mContentId != null) {
            values.put("content_id", att.mContentId.value());
        }
        if (att.mContentLocation != null) {
            values.put("content_location", att.mContentLocation.value());
        }
        if (att.mIsInline != null) {
            values.put("is_inline", att.mIsInline.intValue() == 1 ? 1 : 0);
        }
        
        return values;
    }

    /**
     * Maps one attachment from the Email namespace: AttName fills server_path, and is_inline is
     * derived from the method, 1 when it is AttMethodElement.ATTACH_OLE and 0 otherwise. No
     * content_location is written for this form.
     */
    private static ContentValues createAttachmentContentValues(
            com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.AttachmentElement attach) {
        ContentValues values = new ContentValues();
        if (attach.mAttName != null) {
            values.put("server_path", attach.mAttName.value());
        }
        if (attach.mAttSize != null) {
            values.put("_size", attach.mAttSize.value());
        }
        if (attach.mAttMethod != null) {
            values.put("method", attach.mAttMethod.value());
        }
        if (attach.mDisplayName != null) {
            values.put("_display_name", Utils.RFC2047.decodeText(attach.mDisplayName.value()));
        }
        if (attach.mContentId != null) {
            values.put("content_id", attach.mContentId.value());
        }
        if (attach.mAttMethod != null) {
            values.put("is_inline", attach.mAttMethod == AttMethodElement.ATTACH_OLE ? 1 : 0);
        }

        return values;
    }

    /**
     * Returns one ContentValues per attachment. AirSyncBase attachments take precedence, and the
     * Email namespace list is read only when the AirSyncBase list is absent. Null comes back for
     * null data, missing lists or empty arrays, and queueInsertMessage receives that null as it
     * is.
     */
    private static ContentValues[] createAttachmentContentValuesArray(ApplicationDataElement ada) {
        ContentValues[] attachmentValues = null;
        if (ada == null) {
            return null;
        }
        if ((ada.mAttachments != null) && (ada.mAttachments.mAttachment != null)) {
            int size = ada.mAttachments.mAttachment.length;
            if (size > 0) {
                attachmentValues = new ContentValues[size];
                int i = 0;
                for (AttachmentElement att : ada.mAttachments.mAttachment) {
                    attachmentValues[i++] = createAttachmentContentValues(att);
                }
            }
        } else if ((ada.mEmail != null) && (ada.mEmail.mAttachments != null)
                && (ada.mEmail.mAttachments.mAttachment != null)) {
            int size = ada.mEmail.mAttachments.mAttachment.length;
            if (size > 0) {
                attachmentValues = new ContentValues[size];
                int i = 0;
                for (com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.
                        AttachmentElement attach : ada.mEmail.mAttachments.mAttachment) {
                    attachmentValues[i++] = createAttachmentContentValues(attach);
                }
            }
        }
        return attachmentValues;
    }


	/**
	 * Returns null when the data carries no Email MeetingRequest, otherwise a row holding only the
	 * fields the server sent. run() passes it to queueInsertMessage together with each new mail.
	 */
	private static ContentValues createMeetingRequestContentValues(ApplicationDataElement applicationData) {
		MeetingRequestElement meetingRequest =
				(applicationData == null || applicationData.mEmail == null) ?
				null : applicationData.mEmail.mMeetingRequest;

		ContentValues contentValues = null;
		if(meetingRequest != null) {
			contentValues = new ContentValues();

			if(meetingRequest.mAllDayEvent != null) {
				contentValues.put("all_day_event", meetingRequest.mAllDayEvent.intValue());
			}

			if(meetingRequest.mStartTime != null) {
				contentValues.put("start_time", meetingRequest.mStartTime.value());
			}

			if(meetingRequest.mDtStamp != null) {
				contentValues.put("dt_stamp", meetingRequest.mDtStamp.value());
			}

			if(meetingRequest.mEndTime != null) {
				contentValues.put("end_time", meetingRequest.mEndTime.value());
			}

			if(meetingRequest.mInstanceType != null) {
				contentValues.put("instance_type", meetingRequest.mInstanceType.value());
			}

			if(meetingRequest.mLocation != null) {
				contentValues.put("location", meetingRequest.mLocation.value());
			}

			if(meetingRequest.mOrganizer != null) {
				contentValues.put("organizer", meetingRequest.mOrganizer.value());
			}

			if(meetingRequest.mRecurrenceId != null) {
				contentValues.put("recurrence_id", meetingRequest.mRecurrenceId.value());
			}

			if(meetingRequest.mReminder != null) {
				contentValues.put("reminder", meetingRequest.mReminder.value());
			}

			if(meetingRequest.mResponseRequested != null) {
				contentValues.put("response_requested", meetingRequest.mResponseRequested.intValue());
			}

			if(meetingRequest.mSensitivity != null) {
				contentValues.put("sensitivity", meetingRequest.mSensitivity.value());
			}

			if(meetingRequest.mBusyStatus != null) {
				contentValues.put("busy_status", meetingRequest.mBusyStatus.value());
			}

			if(meetingRequest.mTimeZone != null) {
				contentValues.put("time_zone", meetingRequest.mTimeZone.value());
			}

			if(meetingRequest.mGlobalObjId != null) {
				contentValues.put("global_obj_id", meetingRequest.mGlobalObjId.value());
			}

			if(meetingRequest.mRecurrences != null && meetingRequest.mRecurrences.mRecurrence != null) {
				//only the first recurrence is stored
				RecurrenceElement recurrence = meetingRequest.mRecurrences.mRecurrence[0];
				if(recurrence != null) {
					if(recurrence.mType != null) {
						contentValues.put("recurrence_type", recurrence.mType.value());
					}

					if(recurrence.mOccurrences != null) {
						contentValues.put("recurrence_occurrences", recurrence.mOccurrences.value());
					}

					if(recurrence.mInterval != null) {
						contentValues.put("recurrence_interval", recurrence.mInterval.value());
					}

					if(recurrence.mDayOfWeek != null) {
						contentValues.put("recurrence_day_of_week", recurrence.mDayOfWeek.value());
					}

					if(recurrence.mDayOfMonth != null) {
						contentValues.put("recurrence_day_of_month", recurrence.mDayOfMonth.value());
					}

					if(recurrence.mWeekOfMonth != null) {
						contentValues.put("recurrence_week_of_month", recurrence.mWeekOfMonth.value());
					}

					if(recurrence.mMonthOfYear != null) {
						contentValues.put("recurrence_month_of_year", recurrence.mMonthOfYear.value());
					}

					if(recurrence.mUntil != null) {
						contentValues.put("recurrence_until", recurrence.mUntil.value());
					}
				}
			}

		}

		return contentValues;
	}

	/**
	 * Returns null without an Email Flag element. A Flag element with no children gives an empty
	 * ContentValues; run() turns that into null before queueInsertMessage, while changeEmailItem
	 * passes it on unchanged.
	 */
	private static ContentValues createFlagContentValues(ApplicationDataElement applicationData) {
		FlagElement flag =
				(applicationData == null || applicationData.mEmail == null) ?
				null : applicationData.mEmail.mFlag;

		ContentValues contentValues = null;
		if(flag != null) {
			contentValues = new ContentValues();

			if(flag.mSubject != null) {
				contentValues.put("subject", flag.mSubject.value());
			}

			if(flag.mStatus != null) {
				contentValues.put("status", flag.mStatus.value());
			}

			if(flag.mFlagType != null) {
				contentValues.put("flag_type", flag.mFlagType.value());
			}

			if(flag.mDateCompleted != null) {
				contentValues.put("date_completed", flag.mDateCompleted.value());
			}

			if(flag.mCompleteTime != null) {
				contentValues.put("complete_time", flag.mCompleteTime.value());
			}

			if(flag.mStartDate != null) {
				contentValues.put("start_date", flag.mStartDate.value());
			}

			if(flag.mDueDate != null) {
				contentValues.put("due_date", flag.mDueDate.value());
			}

			if(flag.mUTCStartDate != null) {
				contentValues.put("utc_start_date", flag.mUTCStartDate.value());
			}

			if(flag.mUTCEndDate != null) {
				contentValues.put("utc_end_date", flag.mUTCEndDate.value());
			}

			if(flag.mReminderSet != null) {
				contentValues.put("reminder_set", flag.mReminderSet.intValue());
			}

			if(flag.mReminderTime != null) {
				contentValues.put("reminder_time", flag.mReminderTime.value());
			}

			if(flag.mOrdinalDate != null) {
				contentValues.put("ordinal_date", flag.mOrdinalDate.value());
			}

			if(flag.mSubOrdinalDate != null) {
				contentValues.put("sub_ordinal_date", flag.mSubOrdinalDate.value());
			}

		}

		return contentValues;
	}

	/**
	 * Queues removal of the mail item with this server id in mFolderId; serverType is the folder
	 * type computed by run(). The result is always true.
	 */
	private boolean deleteEmailItem(
			MailboxManager mailboxManager,
			String accountId, String itemId, int serverType) {
		mailboxManager.queueDeleteMessage(mFolderId, itemId, serverType);
		return true;
	}

	/**
	 * Builds the update values with null ids, so they carry no folder or item id and skip
	 * encryption, plus the Flag values, and queues them for the existing item. isMimeFetch is
	 * run()'s fetchNecessary flag. The result is always true.
	 */
	private boolean changeEmailItem(
			MailboxManager mailboxManager,
			String itemId, ApplicationDataElement applicationData, int serverType, boolean isMimeFetch) {
		//Parse the email information first
		ContentValues emailCV = createEmailContentValues(mContext, null, null, applicationData);
		ContentValues flagCV = createFlagContentValues(applicationData);

		//remove invalid mime information
		if (TextUtils.isEmpty(emailCV.getAsString("body")) && isMimeFetch) {
			// When a MIME fetch will follow and the change brought no body text, the body columns
			// are dropped so the update does not replace the stored body with an empty one or
			// reset its truncation and type.
			emailCV.remove("body");
			emailCV.remove("body_truncated");
			emailCV.remove("body_type");
		}

		mailboxManager.queueUpdateMessage(emailCV, mFolderId, itemId, flagCV, serverType);
		return true;
	}

	/**
	 * Like changeEmailItem, but without flag values and without dropping empty body columns. The
	 * result is always true.
	 */
	private boolean fetchEmailItem(
			MailboxManager mailboxManager,
			String itemId, ApplicationDataElement applicationData, int serverType) {
		//Parse the email information first
		ContentValues emailCV = createEmailContentValues(mContext, null, null, applicationData);

		//update contentprovider
		mailboxManager.queueUpdateMessage(emailCV, mFolderId, itemId, null, serverType);

		return true;
	}


	/**
	 * Queues removal of the contact by folder id and server id. The result is always true.
	 */
	private boolean deleteContactsItem(
			MailboxManager mailboxManager,
			String accountId, String itemId) {
		mailboxManager.queueDeleteContact(mFolderId, itemId);
		return true;
	}

	/**
	 * Uses the update form of the contact builder, so every contact field the server omitted is
	 * written as null. The result is always true.
	 */
	private boolean changeContactsItem(
			MailboxManager mailboxManager,
			String itemId,  ApplicationDataElement applicationData) {
		//Parse the contact information first
		ContentValues contactsCV = createContactsContentValues(null, null, applicationData);

		//update contentprovider
		mailboxManager.queueUpdateContact(contactsCV, mFolderId, itemId);
		return true;
	}

	/**
	 * One ContentValues per attendee, each holding only the name, email, status and type elements
	 * present; null when the data has no calendar attendees or the array is empty.
	 */
	private static ContentValues[] createAttendeesContentValues(ApplicationDataElement applicationData) {
		AttendeeElement[] attendees =
			(applicationData == null || applicationData.mCalendar == null
			|| applicationData.mCalendar.mAttendees == null) ?
			null : applicationData.mCalendar.mAttendees.mAttendee;
		ContentValues[] attendeesCV = null;
		if(attendees != null && attendees.length > 0) {
			attendeesCV = new ContentValues[attendees.length];
			int counter = 0;
			for(AttendeeElement attendee : attendees) {
				ContentValues contentValues = new ContentValues();

				if(attendee.mName != null) {
					contentValues.put("name",
							attendee.mName.value());
				}

				if(attendee.mEmail != null) {
					contentValues.put("email",
							attendee.mEmail.value());
				}

				if(attendee.mStatus != null) {
					contentValues.put("status",
							attendee.mStatus.value());
				}

				if(attendee.mType != null) {
					contentValues.put("type",
							attendee.mType.value());
				}

				attendeesCV[counter++] = contentValues;
			}
		}

		return attendeesCV;
	}

	/**
	 * One ContentValues per exception of a recurring event, each holding only the elements
	 * present; null when the data has no calendar exceptions or the array is empty.
	 */
	private static ContentValues[] createExceptionsContentValues(ApplicationDataElement applicationData) {
		ExceptionElement[] exceptions =
		(applicationData == null || applicationData.mCalendar == null
				|| applicationData.mCalendar.mExceptions == null) ?
				null : applicationData.mCalendar.mExceptions.mException;
		ContentValues[] attendeesCV = null;
		if(exceptions != null && exceptions.length > 0) {
			attendeesCV = new ContentValues[exceptions.length];
			int counter = 0;
			for(ExceptionElement exception : exceptions) {
				ContentValues contentValues = new ContentValues();

				if(exception.mDeleted != null) {
					contentValues.put(
							"is_deleted", exception.mDeleted.intValue());
				}

				if(exception.mExceptionStartTime != null) {
					contentValues.put(
							"exception_start_time", exception.mExceptionStartTime.value());
				}

				if(exception.mStartTime != null) {
					contentValues.put(
							"start_time", exception.mStartTime.value());
				}

				if(exception.mEndTime != null) {
					contentValues.put(
							"end_time", exception.mEndTime.value());
				}

				if(exception.mSubject != null) {
					contentValues.put(
							"subject", exception.mSubject.value());
				}

				if(exception.mBody != null) {
					contentValues.put(
							"body", exception.mBody.value());
				}

				if(exception.mBodyTruncated != null) {
					contentValues.put(
							"body_truncated", exception.mBodyTruncated.intValue());
				}

				// A NewBody with data replaces the values taken from Body and BodyTruncated and
				// adds body_type; truncation follows the presence of its Truncated element.
				if(exception.mNewBody != null
				  && exception.mNewBody.mData != null) {
					contentValues.put(
							"body", exception.mNewBody.mData.value());
					contentValues.put(
							"body_truncated", exception.mNewBody.mTruncated != null ? 1 : 0);
					contentValues.put(
							"body_type", exception.mNewBody.mType.enumValue());
				}

				if(exception.mLocation != null) {
					contentValues.put(
							"location", exception.mLocation.value());
				}

				if(exception.mSensitivity != null) {
					contentValues.put(
							"sensitivity", exception.mSensitivity.enumValue());
				}

				if(exception.mBusyStatus != null) {
					contentValues.put(
							"busy_status", exception.mBusyStatus.enumValue());
				}

				if(exception.mAllDayEvent != null) {
					contentValues.put(
							"all_day_event", exception.mAllDayEvent.intValue());
				}

				// An absent Reminder is written as null rather than left out of the exception row.
				if(exception.mReminder != null) {
					contentValues.put(
							"reminder", exception.mReminder.value());
				} else {
					contentValues.putNull("reminder");
				}

				if(exception.mDtStamp != null) {
					contentValues.put(
							"dt_stamp", exception.mDtStamp.value());
				}

				if(exception.mMeetingStatus != null) {
					contentValues.put(
							"meeting_status", exception.mMeetingStatus.value());
				}

				attendeesCV[counter++] = contentValues;
			}
		}

		return attendeesCV;
	}

	/**
	 * Queues calendar removal; unlike the other kinds, the account name is passed along with the
	 * folder and server ids. The result is always true.
	 */
	private boolean deleteCalendarItem(
			MailboxManager mailboxManager,
			String accountId, String itemId) {
		mailboxManager.queueDeleteCalendar(mFolderId, accountId, itemId);
		return true;
	}

	/**
	 * Builds attendee and exception rows plus the update form of the event row. A non-zero
	 * meeting_status selects the queueUpdateCalendar overload that takes the extra arguments 1 and
	 * 0; a zero, null or missing status uses the shorter overload. The result is always true.
	 */
	private boolean changeCalendarItem(
			MailboxManager mailboxManager,
			String accountId, String itemId,  ApplicationDataElement applicationData) {
		//Get Attendees
		ContentValues[] attendeesCV = createAttendeesContentValues(applicationData);

		//get Exceptions
		ContentValues[] exceptionsCV = createExceptionsContentValues(applicationData);

		//Parse the calendar information first
		ContentValues calendarCV = createCalendarContentValues(null, null, applicationData);
		if(calendarCV.containsKey("meeting_status")) {
			Integer meetingStatus = calendarCV.getAsInteger("meeting_status");
			if (meetingStatus != null && meetingStatus.intValue() != 0) {
				//update contentprovider for a meeting
				mailboxManager.queueUpdateCalendar(accountId, calendarCV, mFolderId, itemId, attendeesCV, 1, exceptionsCV, 0);
			} else {
				//update contentprovider
				mailboxManager.queueUpdateCalendar(accountId, calendarCV, mFolderId, itemId, attendeesCV, exceptionsCV);
			}
		}else{
		      //update contentprovider
			mailboxManager.queueUpdateCalendar(accountId, calendarCV, mFolderId, itemId, attendeesCV, exceptionsCV);
		}
		return true;
	}

	/**
	 * Queues removal of the task by folder id and server id. The result is always true.
	 */
	private boolean deleteTasksItem(
			MailboxManager mailboxManager,
			String accountId, String itemId) {
		mailboxManager.queueDeleteTask(mFolderId, itemId);
		return true;
	}

	/**
	 * Uses the update form of the task builder, so omitted task fields are written as null. The
	 * result is always true.
	 */
	private boolean changeTasksItem(
			MailboxManager mailboxManager,
			String itemId,  ApplicationDataElement applicationData) {
		//Parse the task information first
		ContentValues tasksCV = createTasksContentValues(null, null, applicationData);

		//update contentprovider
		mailboxManager.queueUpdateTask(tasksCV, mFolderId, itemId);
		return true;
	}

	/**
	 * Queues removal of the note by folder id and server id. The result is always true.
	 */
	private boolean deleteNotesItem(
			MailboxManager mailboxManager,
			String accountId, String itemId) {
		mailboxManager.queueDeleteNote(mFolderId, itemId);
		return true;
	}

	/**
	 * Uses the update form of the notes builder, so an omitted subject, categories or estimated
	 * size is cleared. The result is always true.
	 */
	private boolean changeNotesItem(
			MailboxManager mailboxManager,
			String itemId,  ApplicationDataElement applicationData) {
		//Parse the note information first
		ContentValues notesCV = createNotesContentValues(null, null, applicationData);

		//update contentprovider
		mailboxManager.queueUpdateNote(notesCV, mFolderId, itemId);
		return true;
	}

	/**
	 * Builds a note row; a null itemId clears estimated_size, categories and subject before the
	 * data is applied. When note properties exist, last_modified_date is always set: to the parsed
	 * LastModifiedDate, or to the current time when that is missing or cannot be parsed.
	 */
	private ContentValues createNotesContentValues(String folderId, String itemId, ApplicationDataElement applicationData) {
		ContentValues contentValues = new ContentValues();

		contentValues.put("sync_dirty", 0);

		//set folder id & item id when an item id is given, otherwise clear old values
		if(itemId != null) {
			contentValues.put("folder_id", folderId);
			contentValues.put("item_id", itemId);
		} else {
			contentValues.putNull("estimated_size");
			contentValues.putNull("categories");
			contentValues.putNull("subject");
		}


		if(applicationData != null) {

			if(applicationData.mNotes != null) {
				ApplicationDataElement.NotesProperties notes =  applicationData.mNotes;

				//mCategories
				if(notes.mCategories != null && notes.mCategories.mCategory != null) {
					StringBuffer sb = new StringBuffer();
					for(com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.CategoryElement category : notes.mCategories.mCategory) {
						sb.append(category.value());
						sb.append("\n");
					}

					contentValues.put("categories", sb.toString().trim());
				}

				//mSubject
				if(notes.mSubject != null) {
					contentValues.put("subject", notes.mSubject.value());
				}

				//mLastModifiedDate
				if(notes.mLastModifiedDate != null) {
					long time;
					try {
						// Time.parse throws a RuntimeException subclass on malformed input, which
						// the catch turns into the current time; toMillis(true) ignores the DST
						// flag while converting.
						Time t = new Time();
						t.parse(notes.mLastModifiedDate.value());
						time = t.toMillis(true);
					} catch(RuntimeException e) {
						time = System.currentTimeMillis();
					}

					contentValues.put("last_modified_date", time);
				} else {
					// No date in the data also yields the current time in milliseconds.
					contentValues.put("last_modified_date",
							new Date(System.currentTimeMillis()).getTime());
				}

			}

			// The AirSyncBase Body is the only body source for notes; a Body element without data
			// clears body to null.
			if(applicationData.mBody != null) {
				//mData
				if(applicationData.mBody.mData != null) {
					contentValues.put("body", applicationData.mBody.mData.value());
				} else {
					//delete old body value
					contentValues.putNull("body");
				}

				//mType
				if(applicationData.mBody.mType != null) {
					contentValues.put("body_type", applicationData.mBody.mType.enumValue());
				}

				//mEstimatedDataSize
				if(applicationData.mBody.mEstimatedDataSize != null) {
					contentValues.put("estimated_size", applicationData.mBody.mEstimatedDataSize.value());
				}

				//mTruncated
				contentValues.put("body_truncated", applicationData.mBody.mTruncated != null ? 1 : 0);

			}

			//mNativeBodyType
			if(applicationData.mNativeBodyType != null) {
				contentValues.put("native_body_type", applicationData.mNativeBodyType.enumValue());
			}

		}

		return contentValues;
	}

	/**
	 * Builds the BodyPreference list for Sync options. With HTML allowed, bodyType 9 asks for
	 * plain text and HTML, 1 for plain text only, 2 for HTML only, and any other value yields
	 * null. Without HTML support only plain text is requested. A truncationType of 9 omits the
	 * size, and any other value sends truncationSize. run() uses it for the regular request and
	 * for both retry forms, passing 5 or 0 as truncationType with 10240 or 0 as size.
	 */
	private BodyPreferenceElement[] makeReTrySyncElement(boolean isHtmlSupport, int bodyType,
			int truncationType, int truncationSize, int serverType) {
		BodyPreferenceElement[] bodyPreferenceElementsUpdate = null;

		if (isHtmlSupport) {
			if (bodyType == 9) {
				bodyPreferenceElementsUpdate = new BodyPreferenceElement[2];
				//body type plain text
				bodyPreferenceElementsUpdate[0] = BodyPreferenceElement
						.createInstance(
								TypeElement.PLAIN_TEXT
										.enumValue(),
								truncationType == 9 ? null
										: truncationSize,
								serverType);
				bodyPreferenceElementsUpdate[1] = BodyPreferenceElement
						.createInstance(
								TypeElement.HTML.enumValue(),
								truncationType == 9 ? null
										: truncationSize,
								serverType);
			} else if (bodyType == 1) {
				bodyPreferenceElementsUpdate = new BodyPreferenceElement[1];
				bodyPreferenceElementsUpdate[0] = BodyPreferenceElement
						.createInstance(
								TypeElement.PLAIN_TEXT
										.enumValue(),
								truncationType == 9 ? null
										: truncationSize,
								serverType);
			} else if (bodyType == 2) {
				bodyPreferenceElementsUpdate = new BodyPreferenceElement[1];
				bodyPreferenceElementsUpdate[0] = BodyPreferenceElement
						.createInstance(
								TypeElement.HTML
										.enumValue(),
								truncationType == 9 ? null
										: truncationSize,
								serverType);
			}
		} else {//HTML not supported
			bodyPreferenceElementsUpdate = new BodyPreferenceElement[1];
			bodyPreferenceElementsUpdate[0] = BodyPreferenceElement.createInstance(
					TypeElement.PLAIN_TEXT
					.enumValue(),
					truncationType == 9 ? null
					: truncationSize, serverType);
		}

		return bodyPreferenceElementsUpdate;
	}


    /**
     *
     * @return the sync status with HttpResponse
     */
    public int run() {

        // One Bundle accumulates counters across all passes of the loop; it is also the one handed
        // to bulkExecute and setSyncItemsCompleted and read again in the finally block.
        final Bundle result = new Bundle();
        mBulkResult = result;
        mNewUnreadMessageCount = 0;

        // Returns before the receiver is registered and outside the try block, so this exit needs
        // no cleanup.
        if (mFolderId == null) {
            return 0;
        }

        ContentResolver cr = mContext.getContentResolver();
        int syncStatus = 1;
        Account account;

        // Placeholder until the account supplies its protocol version.
        EASVersion version = EASVersion.EAS_2_5;
        MailboxManager mboxMgr;

        try {
            account = Account.getDefault(mContext);
            mboxMgr = account.getMailbox().getManager();
            version = account.getProtocolVersion();
        } catch (Account.AccountNotReadyException e1) {
            EasSettings.Eventlog.e(mContext, TAG, e1.toString());
            // -102 and -103 are returned before the try block, so neither the receiver nor the
            // completion bookkeeping in finally is involved.
            return -102;
        } catch (Mailbox.MailboxNotReadyException e) {
            EasSettings.Eventlog.e(mContext, TAG, e.toString());
            return -103;
        }

        // The folder type serves both as the Sync Class and as the serverType passed to the mail
        // queue calls.
        int folderType = MailboxManager.getFolderType(cr, mFolderKind, mFolderId);

        // From here on every return and exception passes through the finally block, which
        // unregisters the receiver.
        mContext.registerReceiver(mReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        try {
            SyncKeyElement key = SyncKeyElement.createInstance(mboxMgr.getSyncKey(mFolderKind, mFolderId));

            boolean isNeedInitialSync = isInitialSyncRequired(key);

            // A failed initial sync returns its code straight away; the finally block then marks
            // the folder completed with a null key because the code is not 1.
            if (isNeedInitialSync) {
                syncStatus = doInitialSync(mContext, mFolderKind, mFolderId);
                if (syncStatus != 1) {
                    EasSettings.Eventlog.e(mContext, TAG, "Initial Sync failed... status: " + syncStatus);
                    return syncStatus;
                }
                else {
                    // doInitialSync stored the new key through MailboxManager, so it is read back
                    // before the first item request.
                    key = SyncKeyElement.createInstance(mboxMgr.getSyncKey(mFolderKind, mFolderId));
                }
            }

            // fetchInfo is keyed by mFolderKind, so every folder of the same kind shares these
            // settings.
            final String[] columns = { "body_type", "window_size", "filter", "delete_method", "fetch_method",
                    "conflict", "truncation", "truncation_size", "mime_truncation", "mime_support",
                    "sync_status" };

            ContentValues folderSettings = EasSettings.SyncSettings.fetchInfo(cr, columns, mFolderKind);
            // Missing settings end the run with the current status, which is 1 at this point,
            // without syncing any items.
            if (folderSettings == null) {
                EasSettings.Eventlog.e(mContext, TAG, "FolderKind should be not null");
                return syncStatus;
            }

            boolean moreAvailable;
            int windowSize = folderSettings.getAsInteger("window_size");
            int filter = folderSettings.getAsInteger("filter");
            // Sent as false, and only when the adapter reports hasDeleteAsMove; otherwise the
            // collection carries no DeletesAsMoves element.
            boolean deletesAsMoves = false;
            int fetchMethod = folderSettings.getAsInteger("fetch_method");
            int bodyType = folderSettings.getAsInteger("body_type");
            int truncation = folderSettings.getAsInteger("truncation");
            int conflictResolvingMethod = 1;
            int mimeTruncation = folderSettings.getAsInteger("mime_truncation");
            int mimeSupport = folderSettings.getAsInteger("mime_support");
            int truncationSize = folderSettings.getAsInteger("truncation_size");
            boolean isSyncEnabled = false;
            // Only a sync_status of exactly 1 enables the loop.
            if (folderSettings.getAsInteger("sync_status") == 1) {
                isSyncEnabled = true;
            }

            // allow_html_email decides whether HTML body preferences are requested at all;
            // always_get_email_with_html feeds isHtmlFetch.
            boolean htmlEmailAllowed = account.getBoolean("allow_html_email");
            boolean alwaysGetEmailWithHtml = account.getBoolean("always_get_email_with_html");

            final ClassElement klass = ClassElement.createInstnace(folderType);
            final CollectionIdElement collectionId = CollectionIdElement.createInstance(mFolderId);

            final DeletesAsMovesElement deletesAsMovesElement = mAdapter.hasDeleteAsMove() ? DeletesAsMovesElement
                    .createInstance(deletesAsMoves) : null;
            final GetChangesElement getChanges = GetChangesElement.createInstance(true);
            BodyPreferenceElement[] bodyPreference = null;
            // Computed once from the stored settings and reused on every pass; the retry paths
            // build their own lists.
            bodyPreference = makeReTrySyncElement(htmlEmailAllowed, bodyType, truncation, truncationSize, fetchMethod);
            CommandsElement commands = null;
            moreAvailable = true;

            CollectionElement[] collection = new CollectionElement[1];
            SyncElement sync = null;
            // Added mail whose date_received is earlier than this time is not inserted.
            long itemsExpiredTime = MailboxManager.getOutdatedItemsUtcStartTime(cr, mFolderKind, mFolderId);

            // The EmailAddress property, or an empty string when the account has no properties,
            // serves as account name for calendar queue calls, the item delete helpers and the
            // account_name parameter of bulk-insert URIs.
            Properties prop = account.getProperties(false);
            String email = "";
            if (null != prop) {
                email = prop.getProperty("EmailAddress");
            }

            // folder kinds: 2 email, 3 contacts, 4 calendar, 5 tasks, 6 notes
            if (mFolderKind == 3) {
                // Fixed window sizes replace the stored one for contacts and calendar. Inside the
                // loop an HTML fetch forces 5 on every pass, and a pass that changed nothing
                // raises the size to 512.
                windowSize = 10;
            } else if (mFolderKind == 4) {
                windowSize = 20;
            }

            if (isSyncEnabled) {
                // SyncEngineService can stop the run even when the folder setting allows it; the
                // same check repeats after every pass.
                isSyncEnabled = SyncEngineService.isRunnableSync(mContext);
            }

            // Each pass runs integrity and storage checks, processes pending fetches, sends one
            // Sync request with local changes, applies the response and rereads filter and
            // sync_status. The loop ends when the server reports no more items or sync is
            // disabled, or when a return or exception leaves the method.
            while (isSyncEnabled && moreAvailable) {

                // A DataIntegrityFailureException from this call ends the run with -11.
                mboxMgr.checkDataIntegrityFailure(mFolderKind, mFolderId);

                // Low storage ends the run with -101 before any request is sent.
                if (SyncControllerService.isStorageLow(mContext)) {
                    throw new Exceptions.StorageLowException();
                }

                // FetchItems
                if (CommandController.processFetchItems(mContext, 2)) {
                    // When pending fetches were processed the stored key is read again, so the
                    // request below carries the current key rather than the one from the previous
                    // pass.
                    key = SyncKeyElement.createInstance(mboxMgr.getSyncKey(mFolderKind, mFolderId));
                }

                // Sync
                commands = mAdapter.localChanges(version);

                // The commands just taken from the adapter go into the same collection as the
                // options chosen here; the default adapter returns null for non-mail folders and
                // when no local change is pending.
                OptionsElement options;

                // HTML fetch mode uses MIME options and a window of 5 on every pass, overriding
                // any size set after the previous pass.
                if (isHtmlFetch(version, alwaysGetEmailWithHtml)) {
                    options = OptionsElement.createMimeInstance(filter, truncation, conflictResolvingMethod,
                            bodyPreference);
                    windowSize = 5;
                }
                else {
                    // Protocol version 12.0 gets the shorter options form without conflict
                    // resolution and MIME settings.
                    if (version.doubleValue() == EASVersion.EAS_12_0.doubleValue()) {
                        options = OptionsElement.createInstance(filter, truncation, bodyPreference);
                    }
                    else {
                        options = OptionsElement.createInstance(filter, truncation, conflictResolvingMethod,
                                mimeTruncation, mimeSupport, bodyPreference);
                    }
                }

                collection[0] = CollectionElement.createInstance(klass, key, null, collectionId, null,
                        deletesAsMovesElement, getChanges, WindowSizeElement.createInstance(windowSize), options,
                        commands);

                sync = SyncElement.createInstance(collection);

                // Assigned to the field before sending so the connectivity receiver can abort this
                // request.
                mCommandSync = new CommandSync(mContext, account.getProperties(false), sync);

                ResponseSync response = null;

                // Set when the retry was caused by the wbxml parsing error message; in HTML fetch
                // mode it makes a follow-up MIME fetch of added mail necessary.
                boolean wbxmlParsingError = false;

                // The first attempt uses getProperties(false). A PolicyException triggers
                // provisioning and one resend, or -7 when provisioning fails, and an HTTP error is
                // rethrown to the outer catch. Any other exception leads to one retry with
                // getProperties(true), sometimes with a reduced request built below.
                try {
                    response = mCommandSync.sendCommand(mCommandHelper);
                } catch (PolicyException e) {
                    // try recovery with provisionJob
                    ProvisionJob provisionJob = new ProvisionJob(mContext);
                    syncStatus = provisionJob.run();
                    if (syncStatus == 1) {
                        mCommandSync = new CommandSync(mContext, account.getProperties(false), sync);
                        response = mCommandSync.sendCommand(mCommandHelper);
                    } else {
                        throw new ProvisionException("Provision failed... status: " + syncStatus);
                    }
                } catch (HttpResponseException httpResponseException) {
                    throw httpResponseException;
                } catch (Exception e) {

                    SyncElement trySyncElm = sync;
                    if (e instanceof EASClientException) {

                        EASClientException except = (EASClientException) e;
                        // Client error type 0: the retry asks for truncation 5 with a size limit
                        // of 10240 and leaves both local changes and DeletesAsMoves out of the
                        // collection.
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
                            // Other client errors get the reduced request only when the message is
                            // exactly "wbxml_parsing_error(undef)"; otherwise the original request
                            // is resent unchanged.
                            final String message = e != null ? e.getMessage() : "";
                            if ("wbxml_parsing_error(undef)".equals(message)) {
                                wbxmlParsingError = true;
                                // This retry sends sizes of 0. For protocols other than 12.0
                                // mimeTruncation is also set to 0, and because that is the loop's
                                // own variable, later passes keep sending 0 as well.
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
                    // The retry uses getProperties(true); trySyncElm is still the original request
                    // when no reduced one was built. A PolicyException here provisions and resends
                    // once more, and other failures propagate to the outer catch blocks.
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
                // A null response stops the method with junit's AssertionFailedError, which none
                // of the catch clauses handle.
                Assert.assertNotNull(response);
                // Marked as started after each exchange that produced a response, before the
                // response is inspected.
                mboxMgr.setSyncItemsStarted(mFolderKind,mFolderId);

                if (response.getTopElement() != null) {
                    // The new key is taken before the status is checked. If the response holds
                    // none the key becomes null, and the completion call after bulkExecute is then
                    // skipped.
                    key = response.getSyncKey(collectionId);
                    moreAvailable = response.moreAvailable(collectionId);
                    StatusElement status = response.getStatus(collectionId);

                    if (status != null) {
                        // A non-success status is returned unchanged as the run's result.
                        syncStatus = status.enumValue();
                        if (status == StatusElement.SUCCESS) {
                            final AddElement[] adds = response.getCommandAdd(collectionId);
                            final DeleteElement[] deletes = response.getCommandDelete(collectionId);
                            final SoftDeleteElement[] softDeletes = response.getCommandSoftDelete(collectionId);
                            final ChangeElement[] changes = response.getCommandChange(collectionId);

                            // Commit runs before the server's own commands are applied, so the
                            // adapter clears the dirty flags of the local changes first.
                            mAdapter.commit(response, collectionId);

                            ArrayList<String> itemIdList = new ArrayList<String>();
                            // Mail added in HTML fetch mode needs a follow-up MIME fetch when the
                            // request asked for no truncation or was retried after the parsing
                            // error.
                            boolean fetchNecessary = ((wbxmlParsingError || truncation == TruncationElement.NONE.enumValue()) && isHtmlFetch(version, alwaysGetEmailWithHtml));

                            if (changes != null) {
                                // Each change is applied only when its own status is SUCCESS;
                                // failed items are logged and skipped without failing the pass.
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
                                                // Calendar changes look up the local row first: an
                                                // existing row is updated, and a missing one is
                                                // inserted through the same validation as an Add.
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
                                // Deletes go through the per-kind removal helpers, with a failed
                                // item status logged and skipped.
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

                            if (softDeletes != null) {
                                // Soft deletes remove local items exactly like hard deletes.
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

                            // Adds for contacts, tasks and notes are collected into one array per
                            // pass and bulk-inserted through the kind's server URI; mail and
                            // calendar adds are queued item by item.
                            if (adds != null) {
                                int i;
                                final int count = adds.length;
                                ContentValues[] contactsArrayValues = null;
                                ContentValues[] tasksArrayValues = null;
                                ContentValues[] notesArrayValues = null;

                                Uri uri = null;

                                switch (mFolderKind) {
                                    case 3:
                                        // Arrays are sized to every Add of the pass; for these
                                        // kinds each Add fills its slot, so no null entries reach
                                        // queueBulkInsert.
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
                                    // The account name travels as the account_name query parameter
                                    // of the bulk-insert URI.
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

                                            // date_received exists only when DateReceived was
                                            // sent, so mail without it is not inserted below.
                                            Long timeStamp = values.getAsLong("date_received");
                                            // Mail that needs a MIME fetch is remembered and
                                            // marked with flags 1; after the bulk execution the
                                            // flag is reset to 0 and a FetchMimeJob runs for its
                                            // row.
                                            if (fetchNecessary) {
                                                itemIdList.add(itemId);
                                                values.put("flags", 1);
                                            }

                                            // only messages newer than the outdated-items limit are stored
                                            if (timeStamp != null && timeStamp >= itemsExpiredTime) {
                                                // Only mail that is actually stored counts toward
                                                // the notification, and only when read is explicitly
                                                // 0.
                                                Short read = values.getAsShort("read");
                                                if (read != null && read == 0) {
                                                    mNewUnreadMessageCount++;
                                                }

                                                ContentValues[] attachmentValuesArray = createAttachmentContentValuesArray(appData);
                                                ContentValues meetingValues = createMeetingRequestContentValues(appData);
                                                ContentValues flagValues = createFlagContentValues(appData);
                                                // An empty flag row is passed as null.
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
                                            // A calendar Add lacking dtstart, dtend, dt_stamp,
                                            // timezone or uid is skipped. The continue also skips
                                            // i++, which only indexes the contacts, tasks and
                                            // notes arrays.
                                            if (!insertValidateCalendar(email, values, appData, mboxMgr)) {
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

                                    // All rows collected for the pass are queued as a single bulk
                                    // insert.
                                    mboxMgr.queueBulkInsert(uri, arrayValues);
                                }
                            }

                            // Executes everything queued during the pass; the Affected counters
                            // read from result further down are taken after this step. The
                            // calendar kind passes a null URI, and only mail passes true as the
                            // last argument.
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

                            // The new key is persisted after the queued work has run, so a failure
                            // during execution leaves the previously stored key for the next
                            // attempt.
                            if (null != key) {
                                mboxMgr.setSyncItemsCompleted(mFolderKind, mFolderId, mFolderName, key.value(), result);
                            }

                            // MIME fetches run one FetchMimeJob per remembered item, in this
                            // thread, after the flag is reset and the row id looked up; ids with
                            // no local row are skipped.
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

                            // Folds this pass's Affected counts into the running totals. Worked
                            // case: totals of 0 with 4 inserts and 1 update give nAddedItems 4 and
                            // nUpdatedItems 1, which are broadcast and reset to 0 below, so
                            // normally nothing is left for the finally block to report.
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

                            // A pass that changed nothing raises the window to 512 for the next
                            // request, unless HTML fetch mode sets it back to 5.
                            if ((affectedUpdates + affectedDeletes + affectedInserts) <= 0) {
                                EasSettings.Eventlog.w(mContext, TAG,
                                        "No affected items in this sync, pump up the windowSize...");
                                windowSize = 512;
                            }

                            if ((nAddedItems + nUpdatedItems + nDeletedItems) > 0) {
                                Utils.sendItemChangesOccurred(mContext, mFolderKind, mFolderRowId, nAddedItems,
                                        nUpdatedItems, nDeletedItems);
                                result.putInt("nAddedItems", 0);
                                result.putInt("nUpdatedItems", 0);
                                result.putInt("nDeletedItems", 0);
                            }
                        }
                        else {
                            // Returning here goes through finally, which marks the folder
                            // completed with a null key whenever the status is not 1.
                            EasSettings.Eventlog.e(mContext, TAG, "Sync failed... " + status);
                            return syncStatus;
                        }
                    }
                    else {
                        // A response without a per-collection status ends the run with -6.
                        throw new EASResponseException("Null Sync status.");
                    }
                }
                else {
                    // A response without a top element completes the folder with the key that was
                    // sent and returns 1, ending the loop.
                    mboxMgr.setSyncItemsCompleted(mFolderKind, mFolderId, mFolderName, key.value(), result);
                    return 1;
                }

                // filter and sync_status are reread after every pass, so a changed filter or a
                // disabled folder takes effect on the next request; the other settings keep their
                // values from the start of the run.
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
                    // Settings that disappear during the run end the loop with the last status.
                    return syncStatus;
                }
            }
        } catch (HttpResponseException e) {
            // Same failure mapping as doInitialSync, plus -99 for a canceled request, -999 for
            // other client errors, -101 for low storage and -11 for a data integrity failure.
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
            // Cleanup on every exit from the try block: the receiver is removed, a run that did
            // not end with 1 marks the folder completed without a key, new unread mail may raise a
            // notification, and change counts not yet broadcast are sent.
            mContext.unregisterReceiver(mReceiver);
            if (syncStatus != 1) {
                mboxMgr.setSyncItemsCompleted(mFolderKind, mFolderId, mFolderName, null, result);
            }
            if (mNewUnreadMessageCount > 0) {
                try {
                    // The notification also needs the account's notify_new_mail setting; the
                    // folder is identified by the row id from MailboxManager.getFolderRid.
                    if (account.getBoolean("notify_new_mail")) {
                        notifyNewMailsIfNeeded(mContext, MailboxManager.getFolderRid(mContext.getContentResolver(),
                                mFolderKind, mFolderId), mNewUnreadMessageCount);
                    }
                } catch (IllegalStateException e) {
                    // notification failure does not affect the sync result
                }
            }

            // Totals that the loop has not broadcast yet are sent here.
            int nAddedItems = result.getInt("nAddedItems");
            int nUpdatedItems = result.getInt("nUpdatedItems");
            int nDeletedItems = result.getInt("nDeletedItems");
            if ((nAddedItems + nUpdatedItems + nDeletedItems) > 0) {
                Utils.sendItemChangesOccurred(mContext, mFolderKind, mFolderRowId, nAddedItems, nUpdatedItems,
                        nDeletedItems);
            }
        }

        return syncStatus;
    }


    /**
     * True only for mail folders on EAS 2.5 when the account asks to always get mail with HTML.
     */
    private boolean isHtmlFetch(final EASVersion version,
            final boolean alwaysGetEmailWithHtml) {
        return true == alwaysGetEmailWithHtml
                && version.equals(EASVersion.EAS_2_5)
                && mFolderKind == 2;
    }

    /**
     * Queues a calendar insert, with its attendee and exception rows, only when the values hold
     * all five required keys; null values or a missing key return false and run() skips the item.
     * Worked case: a timed event without Timezone data gets no timezone key from
     * createCalendarContentValues and is rejected, while an all-day event receives the UTC
     * fallback and passes that check.
     */
    private boolean insertValidateCalendar(final String accountName,
            final ContentValues itemValues,
            final ApplicationDataElement applicationData,
            final MailboxManager mboxMgr) {
        if (null != itemValues) {
            if (itemValues.containsKey("dtstart")
                    && itemValues.containsKey("dtend")
                    && itemValues.containsKey("dt_stamp")
                    && itemValues.containsKey("timezone")
                    && itemValues.containsKey("uid")) {
                final ContentValues[] attendees = createAttendeesContentValues(applicationData);
                final ContentValues[] exceptions = createExceptionsContentValues(applicationData);
                mboxMgr.queueInsertCalendar(accountName, itemValues, attendees, exceptions);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    
	/**
     * Notify the user that a mail came.
     * @param context The context of the application.
     * @param folderRid The row Id of the folder.
     */
    public static void notifyNewMailsIfNeeded(Context context, long folderRid, int newUnreadCount) {
        Account accountDefault;
        String ringtone;
        try {
            accountDefault = Account.getDefault(context);
            ringtone = accountDefault.getString("ringtone_uri");
        } catch (Account.AccountNotReadyException e) {
            // Without a default account no notification is shown.
            return;
        }

        // Get folder settings
        ContentResolver cr = context.getContentResolver();
        // Looks up the mail folder by row id. A notification is shown only for a folder with
        // auto_sync set to a non-zero value and a type that
        // EasConstants.FolderTypes.isSyncableFolder accepts.
        ContentValues cvFolder = EasUtils.fetchFolderInfo(cr, 2,
                new String[] {
                        "folder_type",
                        "auto_sync"
                },
                "_id=" + folderRid, null);

        if (cvFolder != null && cvFolder.getAsInteger("auto_sync") != 0
                && EasConstants.FolderTypes.isSyncableFolder(cvFolder
                        .getAsInteger("folder_type"))) {

            Intent intent = new Intent();
            intent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_MAIL_UI");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("FolderRowId", folderRid);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
            // extras, so the notification opens the folder passed by the latest call.
            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            String notiTitle = context.getString(R.string.noti_new_title);
            String notiNewMail = context.getString(R.string.noti_new_mail);

            Notification mailNotification = new Notification(
                    R.drawable.stat_notify_mail, notiTitle,
                    System.currentTimeMillis());
            // Auto-cancel removes the notification when the user taps it.
            mailNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            mailNotification.setLatestEventInfo(context, notiTitle,
                    notiNewMail, pi);

            // Sound, light and vibration are configured only for a positive count; otherwise the
            // notification is posted with just the settings made above.
            if (newUnreadCount > 0) {
                try {
                	String folderRingtone = getFolderRingtone(context, folderRid);
                    // If rentebex, should use system default ringtone
                    if ("content://settings/system/notification_sound"
                            .equals(ringtone)
                            || (!TextUtils.isEmpty(ringtone) && !isLiveRingtonOnSystem(
                                    context, ringtone))) {
                        // Reached when the account ringtone is the settings notification_sound URI
                        // or a non-empty URI that RingtoneManager cannot load; the system default
                        // notification URI takes its place.
                        ringtone = Settings.System.DEFAULT_NOTIFICATION_URI
                                .toString();
                    }

                    // A folder ringtone equal to the notification_sound URI inherits the account
                    // ringtone resolved above.
                    if ("content://settings/system/notification_sound"
                            .equals(folderRingtone)) {
                        folderRingtone = ringtone;
                    }

                    boolean vibrate = accountDefault.getBoolean("vibrate_new_mail");
                    boolean blinkLight = accountDefault.getBoolean("led_new_mail");

                    // Default lights are used unless a custom light is requested: blinkLight
                    // clears the defaults and sets a green light, 300 ms on and 700 ms off.
                    // Vibration is then added on top of whichever defaults remain.
                    mailNotification.defaults = Notification.DEFAULT_LIGHTS;
                    // Only the folder ringtone is used for sound; an empty or null value gives a
                    // silent notification even when the account has a ringtone.
                    mailNotification.sound = TextUtils.isEmpty(folderRingtone) ? null : Uri.parse(folderRingtone);
                    if (blinkLight) {
                        mailNotification.defaults = 0;
                        mailNotification.ledARGB = Color.GREEN;
                        mailNotification.ledOffMS = 700;
                        mailNotification.ledOnMS = 300;
                        mailNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    }

                    if (vibrate) {
                        mailNotification.defaults |= Notification.DEFAULT_VIBRATE;
                    }
                } catch (Exception e) {
                    // Settings applied before the failure stay on the notification.
                    e.printStackTrace();
                    // Nothing to prepare, just show the notification.
                }
            }

            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id makes each new-mail notification replace the previous one.
            nm.notify(EasConstants.NotificationIds.NEW_MAIL, mailNotification);
        }

    }
    
    /**
     * Check if the ringtone is live on system.
     * 
     */
    private static boolean isLiveRingtonOnSystem(Context context,
            String ringtoneUri) {
        // A URI counts as live when RingtoneManager returns a Ringtone for it.
        return RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri)) != null;
    }
    
    /**
     * Reads the ringtone_uri column of the folder row with this id. Returns an empty string when
     * no cursor or no row comes back; errors while reading are printed and leave the empty string
     * too.
     */
    public static String getFolderRingtone(Context context, long folderId) {
        String ringToneUri = "";
        Uri taskUri = ContentUris.withAppendedId(EmailProvider.Folders.CONTENT_URI,
                folderId);
        String[] projection = new String[] {
            "ringtone_uri"
        };
        Cursor cRingToneUri = context.getContentResolver().query(
                taskUri, projection, null, null, null);
        if (cRingToneUri != null) {
            try {
                if (cRingToneUri.moveToFirst()) {
                    ringToneUri = cRingToneUri.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
            	cRingToneUri.close();
            }
        }
        return ringToneUri;
    }
    
    /**
     * Default adapter. For mail folders it turns pending local changes into Sync Change commands
     * through MarkItemsJob and, after the response, clears sync_dirty on the items the server
     * accepted. Other folder kinds send no local changes.
     */
    static class ResponseSyncAdatper extends AbstractSyncAdapter {
        private final String mFolderId;
        private final int mFolderKind;
		private final Context mContext;
		/**
		 * Server ids of the items sent as local changes in the current request; handed to
		 * MarkItemsJob.createCommandsElement in localChanges and read and cleared by commit.
		 */
		private final ArrayList<String> mChangesItemIds;

		public ResponseSyncAdatper(Context context, final int folderKind, final String folderId) {
            mFolderId = folderId;
			mFolderKind = folderKind;
			mContext = context;
			mChangesItemIds = new ArrayList<String>();
        }

        @Override
        public void commit(final ResponseSync responseSync,
        		final CollectionIdElement collectionId) {
        	final ContentResolver cr = mContext.getContentResolver();
        	// Always the mail items URI, matching localChanges, which builds changes only for mail
        	// folders.
        	final Uri allItemsUri = MailboxManager.getFolderItemsServerUri(2);
            final ContentValues cvItem = new ContentValues();
            cvItem.put("sync_dirty", Integer.valueOf(0));
            // When the response lists per-item change results, only items with SUCCESS lose their
            // dirty flag and the rest stay dirty. When it lists none, every id recorded by
            // localChanges is marked clean.
            final ChangeElement [] changes = responseSync.getResponseChange(collectionId);
            if (null != changes) {
                for (final ChangeElement change : changes) {
                    final StatusElement status = change.getStatus();
                    if (status == StatusElement.SUCCESS) {
                        cr.update(allItemsUri, cvItem,
                        		MailboxManager.getItemWhere(mFolderId, change.mServerId.value()), null);
                    } else {
                        if (status == StatusElement.OBJECT_NOT_FOUND) {
                        	// Items not found on the server are left dirty.
                        }
                        status.enumValue();
                    }
                }
            } else {
            	for (final String itemId : mChangesItemIds) {
            		cr.update(allItemsUri, cvItem,
            				MailboxManager.getItemWhere(mFolderId, itemId), null);
            	}
            }
            
            // Clearing here keeps ids of one pass out of the next; trimToSize releases the list's
            // spare capacity.
            mChangesItemIds.clear();
            mChangesItemIds.trimToSize();
        }

        @Override
        public CommandsElement localChanges(final EASVersion version) {
        	final ContentResolver cr = mContext.getContentResolver();
        	CommandsElement result = null;
        	final ArrayList<ChangeElement> changes = new ArrayList<ChangeElement>();
            switch (mFolderKind) {
                case 2:
                    if (MarkItemsJob.createCommandsElement(
                    		cr, version, mFolderId, changes, mChangesItemIds)) {
                    	result = CommandsElement.createInstance(
                    			changes.toArray(new ChangeElement [0]));
                    }
                    break;
            }
            
            return result;
        }
    }
}
