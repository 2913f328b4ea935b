/*
 * Runs a server-side mail search as a cancelable job and stores the hits locally as messages of a
 * dedicated search folder. The constructor resolves or creates that folder's row id through
 * getSearchFolderRowId and keeps it in mSearchFolderRowId, which both overrides depend on.
 * makeupEASCommand turns the query, folder ids, date bounds and result range into a CommandSearch,
 * first clearing earlier hits when a rebuild is requested. handleResponse validates the reply,
 * inserts each usable result as a message row plus attachment, meeting request and flag rows keyed
 * by the new message row id, records the returned range and total, and broadcasts how many items
 * arrived. The create* helpers only map response elements to ContentValues and never write to the
 * provider themselves.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.rentebex.sonyericsson.mail.engine.protocol.EASResponseException;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersionException;
import com.rentebex.sonyericsson.mail.engine.protocol.PolicyException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.EASClientException;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.EASRequest;
import com.rentebex.sonyericsson.mail.engine.protocol.client.request.RequestSearch;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.EASResponse;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSearch;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandSearch;
import com.rentebex.sonyericsson.mail.engine.protocol.command.EASCommandBase;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.AttachmentElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.TypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.FlagElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.MeetingRequestElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.RecurrenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.AndElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.DeepTraversalElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.FreeTextElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.GreaterThanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.LessThanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.NameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.OptionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.QueryElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.RangeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.RebuildResultsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.ResultElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.SearchElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.StoreElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.TotalElement;
import com.rentebex.sonyericsson.mail.platform.EasAddressHelper;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

/**
 * Holds the search parameters as immutable fields, while the range and total fields are rewritten
 * by handleResponse so callers in the same package can read the server's answer after the job
 * runs.
 */
public final class SearchMailboxJob extends CancelableJob {

    private static final String TAG = SearchMailboxJob.class.getSimpleName();

    /**
     * The pattern treats the trailing Z as a literal character, so the zone must come from
     * setTimeZone below; without it, server timestamps would be read in the device's local zone
     * and shifted.
     */
    private static final SimpleDateFormat sServerDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    static {
        sServerDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    /**
     * Row id of the search results folder, -1 until resolved; every stored message and the change
     * broadcast point at this row.
     */
    private long mSearchFolderRowId = -1;
    private final String[] mFolderIds;
    private final String mQuery;
    private final Date mStartDate;
    private final Date mEndDate;
    private final boolean mRebuildResults;
    private final boolean mDeepTraversal;
    /**
     * Total number of matches reported by the server, left at 0 when the response carries no Total
     * element.
     */
    int mTotalCount;
    /**
     * Start and end of the result window sent in the request's Range, then overwritten with the
     * range the server actually returned, so a caller can compute the next page from them.
     */
    int mStartIndex;
    int mEndIndex;

    SearchMailboxJob(Context context, String[] folderIds, String query, long startDate,
            long endDate, boolean deepTraversal, int startIndex, int endIndex,
            boolean rebuildResults) {
        super(context);
        mFolderIds = folderIds;
        mQuery = query;
        // A non-positive timestamp means no bound on that side; the field stays null and is passed
        // as-is to GreaterThanElement or LessThanElement.
        mStartDate = startDate > 0 ? new Date(startDate) : null;
        mEndDate = endDate > 0 ? new Date(endDate) : null;
        mStartIndex = startIndex;
        mEndIndex = endIndex;
        mTotalCount = 0;
        // Without a folder list the search is always deep, regardless of the deepTraversal
        // argument.
        mDeepTraversal = folderIds == null ? true : deepTraversal;
        mRebuildResults = rebuildResults;
        // Resolved eagerly in the constructor, so the folder row exists, or is known to be missing
        // (-1), before makeupEASCommand asserts on it.
        mSearchFolderRowId = getSearchFolderRowId(mContext.getContentResolver());
    }

    /**
     * Looks up the search folder row by its fixed folder id and inserts it when absent, returning
     * its _id; the result is -1 only when the query finds nothing and the insert returns a null
     * Uri.
     */
    public static long getSearchFolderRowId(ContentResolver cr) {
        long rid = -1;
        // The search result is stored in a special folder, the folder id of which is
        // "rentebex:search_folder"; it is created on demand.
        Cursor c = cr.query(EmailProvider.Folders.CONTENT_URI, new String[] {
            "_id"
        }, "folder_id=?", new String[] {
            "rentebex:search_folder"
        }, null);
        // A null cursor is treated like an empty result, which falls through to the insert path.
        if (c != null) {
            try {
                // Only the first matching row is used; if several rows share the folder id, the
                // rest are ignored.
                if (c.moveToFirst()) {
                    rid = c.getLong(0);
                }
            } finally {
                c.close();
            }
        }
        // The inserted folder uses folder_kind 2, the same value handleResponse sends as the
        // FolderKind extra, and auto_sync 0 so it holds only search results.
        if (rid == -1) {
            ContentValues folderValues = new ContentValues();
            folderValues.put("folder_id", "rentebex:search_folder");
            folderValues.put("parent_id", "0");
            folderValues.put("display_name", "_search_result_");
            folderValues.put("folder_type", 12);
            folderValues.put("folder_kind", 2);
            folderValues.put("auto_sync", 0);
            Uri uri = cr.insert(EmailProvider.Folders.CONTENT_URI, folderValues);
            if (uri != null) {
                // parseId reads the trailing numeric segment of the returned Uri, which is the new
                // folder row id.
                rid = ContentUris.parseId(uri);
            }
        }
        return rid;
    }

    /**
     * Builds the Search request: a mailbox store queried with an And of the email class, the
     * optional folder ids, the free text and the optional date bounds, plus options for body
     * preference, range, deep traversal and rebuild.
     */
    @Override
    protected EASCommandBase makeupEASCommand(boolean useProxy) throws IllegalArgumentException,
            EASClientException, EASVersionException, PolicyException, MalformedURLException,
            ProtocolException, ClientProtocolException, HttpResponseException, SSLException,
            UnknownHostException, SocketException, SocketTimeoutException, InterruptedIOException,
            IOException, Account.AccountNotReadyException, Mailbox.MailboxNotReadyException,
            Exceptions.StorageNotReadyException {
        // Only null is rejected here; an empty query string is passed on to FreeTextElement
        // unchanged.
        if (mQuery == null) {
            throw new IllegalArgumentException("Query should not be NULL.");
        }
        // junit's assertTrue throws AssertionFailedError, so a search folder that could be neither
        // found nor created stops the command from being built.
        Assert.assertTrue(mSearchFolderRowId != -1);

        // A rebuild wipes every message stored under the search folder id through the server URI
        // before the new request is sent, so old and new hits never mix; without rebuild, new hits
        // are added to existing ones.
        if (mRebuildResults) {
            mContext.getContentResolver().delete(EmailProvider.Messages.CONTENT_SERVER_URI,
                    "folder_id=?", new String[] {
                        "rentebex:search_folder"
                    });
        }
        // Stays null when no folder ids are given or the array is empty, leaving the collection
        // criterion out of the And element.
        CollectionIdElement[] collectionIds = null;
        if (mFolderIds != null && mFolderIds.length > 0) {
            collectionIds = new CollectionIdElement[mFolderIds.length];
            int i = 0;
            for (String folderId : mFolderIds) {
                collectionIds[i++] = CollectionIdElement.createInstance(folderId);
            }
        }
        // Two body preferences are listed, plain text first and HTML second, both built with the
        // same numeric arguments; the range comes from mStartIndex and mEndIndex, and the
        // DeepTraversal and RebuildResults elements are added only when their flags are set.
        return new CommandSearch(
                mContext,
                Account.getDefault(mContext).getProperties(useProxy),
                new SearchElement(StoreElement.createInstance(NameElement.MAILBOX, new QueryElement(
                        new AndElement(null, null, new ClassElement[] {
                            ClassElement.EMAIL
                        }, collectionIds,
                                new FreeTextElement(mQuery),
                                null,
                                GreaterThanElement.createInstance(mStartDate),
                                LessThanElement.createInstance(mEndDate)), null, null, null, null,
                                null, null, null), new OptionsElement(new BodyPreferenceElement[] {
                            BodyPreferenceElement.createInstance(
                                    Integer.valueOf(TypeElement.PLAIN_TEXT.enumValue()),
                                    Integer.valueOf(5120), Integer.valueOf(0)),
                            BodyPreferenceElement.createInstance(
                                    Integer.valueOf(TypeElement.HTML.enumValue()),
                                    Integer.valueOf(5120), Integer.valueOf(0))
                        }, RangeElement.createInstance(mStartIndex, mEndIndex),
                                mDeepTraversal ? new DeepTraversalElement() : null,
                                mRebuildResults ? new RebuildResultsElement() : null))));
    }

    /**
     * Stores the results of a successful search and returns the store status as an int; any status
     * other than SUCCESS is returned without writing anything.
     */
    @Override
    protected int handleResponse(EASRequest request, EASResponse response)
            throws EASResponseException {
        // The casts assume the base job pairs this command with RequestSearch and ResponseSearch;
        // any other type throws ClassCastException here.
        final RequestSearch searchRequest = (RequestSearch)request;
        final ResponseSearch searchResponse = (ResponseSearch)response;
        Assert.assertNotNull(searchRequest);
        Assert.assertNotNull(searchResponse);

        // Each structural gap (no top element, no top status, no store, no store status) raises
        // EASResponseException, so a malformed reply never reaches the insert code.
        if (searchResponse.getTopElement() == null) {
            throw new EASResponseException("Empty Search response.");
        }

        // Check the top level status.
        StatusElement status = searchResponse.getStatus();
        if (status == null) {
            throw new EASResponseException("Null Search status.");
        }

        // Check the store status.
        if (searchResponse.getStore() == null) {
            throw new EASResponseException("Null Search store.");
        }
        // The top-level status is only checked for presence; the store status replaces it and
        // alone decides the outcome and the return value.
        status = searchResponse.getStore().mStatus;
        if (status == null) {
            throw new EASResponseException("Null Search store status.");
        }

        if (status == StatusElement.SUCCESS) {
            final ResultElement[] results = searchResponse.getResult();
            if (results != null) {
                final ContentResolver cr = mContext.getContentResolver();
                // Null results are skipped, as are results whose properties are missing, because
                // createEmailContentValues then returns null.
                for (ResultElement result : results) {
                    if (result != null) {
                        final ContentValues values = createEmailContentValues(result);
                        if (values != null && values.size() > 0) {
                            // The message row is inserted first because the attachment, meeting
                            // request and flag rows all need its row id in their message_id
                            // column.
                            final Uri uri = cr.insert(EmailProvider.Messages.CONTENT_URI, values);
                            final long messageRowId = ContentUris.parseId(uri);
                            // Child rows are written only when the message insert yielded a
                            // positive row id.
                            if (messageRowId > 0) {
                                ContentValues[] attachmentsValues =
                                    createAttachmentsContentValuesArray(result);
                                if (attachmentsValues != null) {
                                    // Null slots come from null attachment elements in the
                                    // response and are skipped; each remaining attachment becomes
                                    // one row linked to the message.
                                    for (ContentValues attachmentValues : attachmentsValues) {
                                        if (attachmentValues != null) {
                                            attachmentValues.put("message_id",
                                                    Long.valueOf(messageRowId));
                                            cr.insert(EmailProvider.Attachments.CONTENT_URI,
                                                    attachmentValues);
                                        }
                                    }
                                }

                                ContentValues meetingRequestValues =
                                    createMeetingRequestContentValues(result);
                                // A meeting request row is written whenever the response had a
                                // MeetingRequest element, even if none of its fields were set and
                                // only message_id is stored.
                                if (meetingRequestValues != null) {
                                    meetingRequestValues.put("message_id",
                                            Long.valueOf(messageRowId));
                                    cr.insert(EmailProvider.MeetingRequests.CONTENT_URI,
                                            meetingRequestValues);
                                }

                                ContentValues flagValues = createFlagContentValues(result);
                                if (flagValues != null) {
                                    flagValues.put("message_id", Long.valueOf(messageRowId));
                                    cr.insert(EmailProvider.Flags.CONTENT_URI, flagValues);
                                }
                            }

                        }
                    }
                }
                // The server's Range replaces the requested one; if the server omits it, the
                // indices sent in the request are kept.
                RangeElement resultRange = searchResponse.getRange();
                if (resultRange != null) {
                    mStartIndex = resultRange.getStart();
                    mEndIndex = resultRange.getEnd();
                }
                TotalElement resultTotal = searchResponse.getTotal();
                if (resultTotal != null) {
                    // The total arrives as text; Integer.parseInt throws NumberFormatException if
                    // it is not a plain decimal number, which would escape this method after all
                    // inserts are done.
                    mTotalCount = Integer.parseInt(resultTotal.value());
                }
                // The broadcast is sent only for a non-empty result array; nAddedItems counts
                // every array entry, including null ones, so 3 entries of which 1 is null still
                // report 3 added items.
                if (results.length > 0) {
                    Intent intent = new Intent(
                            "com.rentebex.sonyericsson.mail.intent.action.ITEM_CHANGES_OCCURRED");
                    intent.putExtra("FolderKind", 2);
                    intent.putExtra("FolderRowId", mSearchFolderRowId);
                    intent.putExtra("nAddedItems", results.length);
                    intent.putExtra("nUpdatedItems", 0);
                    intent.putExtra("nDeletedItems", 0);
                    mContext.sendBroadcast(intent);
                }
            }
        }

        // Returns the store status even when it is not SUCCESS, leaving the caller to decide how
        // to react.
        return status.enumValue();
    }

    /**
     * Returns one ContentValues per attachment element in response order, or null when the result
     * has no properties or no attachment list.
     */
    private ContentValues[] createAttachmentsContentValuesArray(ResultElement result) {
        Assert.assertNotNull(result);
        if (result.mProperties == null) {
            return null;
        }
        final AttachmentsElement attachments = result.mProperties.mAttachments;
        if (attachments == null || attachments.mAttachment == null) {
            return null;
        }
        // The array length matches the element array, so a null element leaves a null slot rather
        // than shortening the array.
        ContentValues[] valuesArray = new ContentValues[attachments.mAttachment.length];
        int index = 0;
        for (AttachmentElement attachment : attachments.mAttachment) {
            valuesArray[index++] = createAttachmentsContentValues(attachment);
        }
        return valuesArray;
    }

    /**
     * Maps one attachment element to provider columns, adding only the fields present; returns
     * null for a null element, and an empty ContentValues when no field is set.
     */
    private ContentValues createAttachmentsContentValues(AttachmentElement attachment) {
        ContentValues values = null;
        if (attachment != null) {
            values = new ContentValues();
            if (attachment.mFileReference != null) {
                values.put("server_path", attachment.mFileReference.value());
            }
            if (attachment.mEstimatedDataSize != null) {
                values.put("_size", attachment.mEstimatedDataSize.value());
            }
            if (attachment.mMethod != null) {
                values.put("method", attachment.mMethod.value());
            }
            if (attachment.mDisplayName != null) {
                values.put("_display_name", attachment.mDisplayName.value());
            }
            if (attachment.mContentId != null) {
                values.put("content_id", attachment.mContentId.value());
            }
            if (attachment.mContentLocation != null) {
                values.put("content_location", attachment.mContentLocation.value());
            }
            if (attachment.mIsInline != null) {
                // Any value other than 1 is stored as 0, so an is_inline of 2 becomes 0.
                values.put("is_inline", (attachment.mIsInline.intValue() == 1 ? 1 : 0));
            }
        }
        return values;
    }

    /**
     * Returns null unless the result has properties, email properties and a meeting request;
     * otherwise returns the meeting fields that are present, which may be none.
     */
    private ContentValues createMeetingRequestContentValues(ResultElement result) {
        Assert.assertNotNull(result);
        if (result.mProperties == null) {
            return null;
        }
        ApplicationDataElement.EmailProperties emailProperties =
                result.mProperties.mEmailProperties;
        if (emailProperties == null) {
            return null;
        }
        MeetingRequestElement meetingRequest = emailProperties.mMeetingRequest;
        if (meetingRequest == null) {
            return null;
        }
        final ContentValues values = new ContentValues();
        if (meetingRequest.mAllDayEvent != null) {
            // The all-day and response-requested flags are stored as ints via intValue, while the
            // other meeting fields keep their raw text from value().
            values.put("all_day_event", meetingRequest.mAllDayEvent.intValue());
        }
        if (meetingRequest.mStartTime != null) {
            values.put("start_time", meetingRequest.mStartTime.value());
        }
        if (meetingRequest.mDtStamp != null) {
            values.put("dt_stamp", meetingRequest.mDtStamp.value());
        }
        if (meetingRequest.mEndTime != null) {
            values.put("end_time", meetingRequest.mEndTime.value());
        }
        if (meetingRequest.mInstanceType != null) {
            values.put("instance_type", meetingRequest.mInstanceType.value());
        }
        if (meetingRequest.mLocation != null) {
            values.put("location", meetingRequest.mLocation.value());
        }
        if (meetingRequest.mOrganizer != null) {
            values.put("organizer", meetingRequest.mOrganizer.value());
        }
        if (meetingRequest.mRecurrenceId != null) {
            values.put("recurrence_id", meetingRequest.mRecurrenceId.value());
        }
        if (meetingRequest.mReminder != null) {
            values.put("reminder", meetingRequest.mReminder.value());
        }
        if (meetingRequest.mResponseRequested != null) {
            values.put("response_requested", meetingRequest.mResponseRequested.intValue());
        }
        if (meetingRequest.mSensitivity != null) {
            values.put("sensitivity", meetingRequest.mSensitivity.value());
        }
        if (meetingRequest.mBusyStatus != null) {
            values.put("busy_status", meetingRequest.mBusyStatus.value());
        }
        if (meetingRequest.mTimeZone != null) {
            values.put("time_zone", meetingRequest.mTimeZone.value());
        }
        if (meetingRequest.mGlobalObjId != null) {
            values.put("global_obj_id", meetingRequest.mGlobalObjId.value());
        }
        if (meetingRequest.mRecurrences != null && meetingRequest.mRecurrences.mRecurrence != null) {
            // Only the first recurrence is stored.
            RecurrenceElement recurrence = meetingRequest.mRecurrences.mRecurrence[0];
            // A null first recurrence entry leaves all recurrence columns unset.
            if (recurrence != null) {
                if (recurrence.mType != null) {
                    values.put("recurrence_type", recurrence.mType.value());
                }
                if (recurrence.mOccurrences != null) {
                    values.put("recurrence_occurrences", recurrence.mOccurrences.value());
                }
                if (recurrence.mInterval != null) {
                    values.put("recurrence_interval", recurrence.mInterval.value());
                }
                if (recurrence.mDayOfWeek != null) {
                    values.put("recurrence_day_of_week", recurrence.mDayOfWeek.value());
                }
                if (recurrence.mDayOfMonth != null) {
                    values.put("recurrence_day_of_month", recurrence.mDayOfMonth.value());
                }
                if (recurrence.mWeekOfMonth != null) {
                    values.put("recurrence_week_of_month", recurrence.mWeekOfMonth.value());
                }
                if (recurrence.mMonthOfYear != null) {
                    values.put("recurrence_month_of_year", recurrence.mMonthOfYear.value());
                }
                if (recurrence.mUntil != null) {
                    values.put("recurrence_until", recurrence.mUntil.value());
                }
            }
        }
        return values;
    }

    /**
     * Same null chain as the meeting request: properties, email properties and a Flag element must
     * all exist, or null is returned and no flag row is inserted.
     */
    private ContentValues createFlagContentValues(ResultElement result) {
        Assert.assertNotNull(result);
        if (result.mProperties == null) {
            return null;
        }
        ApplicationDataElement.EmailProperties emailProperties =
                result.mProperties.mEmailProperties;
        if (emailProperties == null) {
            return null;
        }
        FlagElement flag = emailProperties.mFlag;
        if (flag == null) {
            return null;
        }
        final ContentValues values = new ContentValues();
        if (flag.mSubject != null) {
            values.put("subject", flag.mSubject.value());
        }
        if (flag.mStatus != null) {
            values.put("status", flag.mStatus.value());
        }
        if (flag.mFlagType != null) {
            values.put("flag_type", flag.mFlagType.value());
        }
        if (flag.mDateCompleted != null) {
            values.put("date_completed", flag.mDateCompleted.value());
        }
        if (flag.mCompleteTime != null) {
            values.put("complete_time", flag.mCompleteTime.value());
        }
        if (flag.mStartDate != null) {
            values.put("start_date", flag.mStartDate.value());
        }
        if (flag.mDueDate != null) {
            values.put("due_date", flag.mDueDate.value());
        }
        if (flag.mUTCStartDate != null) {
            values.put("utc_start_date", flag.mUTCStartDate.value());
        }
        if (flag.mUTCEndDate != null) {
            values.put("utc_end_date", flag.mUTCEndDate.value());
        }
        if (flag.mReminderSet != null) {
            // reminder_set is stored as an int through intValue, while every other flag field is
            // copied as its text value.
            values.put("reminder_set", flag.mReminderSet.intValue());
        }
        if (flag.mReminderTime != null) {
            values.put("reminder_time", flag.mReminderTime.value());
        }
        if (flag.mOrdinalDate != null) {
            values.put("ordinal_date", flag.mOrdinalDate.value());
        }
        if (flag.mSubOrdinalDate != null) {
            values.put("sub_ordinal_date", flag.mSubOrdinalDate.value());
        }

        return values;
    }

    /**
     * Builds the message row for one result, or returns null when the result has no properties; a
     * result with properties but no email properties still yields the folder columns and item_id.
     */
    private ContentValues createEmailContentValues(ResultElement result) {
        Assert.assertNotNull(result);
        ContentValues values = null;
        if (result.mProperties != null) {
            values = new ContentValues();
            // Both the folder row id and the folder id string are set: the row id ties the message
            // to the folder row, and the rebuild delete in makeupEASCommand matches on folder_id.
            values.put("folder_rowid", mSearchFolderRowId);
            values.put("folder_id", "rentebex:search_folder");
            if (result.mLongId != null) {
                values.put("item_id", result.mLongId.value());
            }
            ApplicationDataElement.EmailProperties mEmailProperties =
                    result.mProperties.mEmailProperties;
            if (mEmailProperties != null) {
                // Body, truncation and size set here from the Email namespace can be overwritten
                // further down by the AirSyncBase Body element, because a later put on the same
                // key replaces the earlier value.
                if (mEmailProperties.mBody != null) {
                    values.put("body", mEmailProperties.mBody.value());
                }
                if (mEmailProperties.mBodyTruncated != null) {
                    values.put("body_truncated", mEmailProperties.mBodyTruncated.intValue());
                } else {
                    // Defaults to 0 so the column is always present, though a Body element further
                    // down replaces it.
                    values.put("body_truncated", 0);
                }
                if (mEmailProperties.mBodySize != null) {
                    values.put("estimated_size", mEmailProperties.mBodySize.value());
                }
                if (mEmailProperties.mCc != null) {
                    values.put("cc", mEmailProperties.mCc.value());
                }
                if (mEmailProperties.mDateReceived != null) {
                    Date receivedDate = null;
                    // The formatter is a shared static and SimpleDateFormat is not thread-safe, so
                    // parsing is serialized on the formatter itself.
                    synchronized (sServerDateFormat) {
                        try {
                            receivedDate =
                                sServerDateFormat.parse(mEmailProperties.mDateReceived.value());
                        } catch (ParseException e) {
                            // An unparsable date falls back to the current time rather than
                            // leaving the column empty, so sorting by date_received still works.
                            receivedDate = new Date(System.currentTimeMillis());
                            e.printStackTrace();
                        }
                    }
                    values.put("date_received", receivedDate.getTime());
                }
                if (mEmailProperties.mDisplayTo != null) {
                    values.put("display_to", mEmailProperties.mDisplayTo.value());
                }
                if (mEmailProperties.mFrom != null) {
                    // The raw From text is kept in from_message, while display_from holds only
                    // what EasAddressHelper.extractPersonalPart returns for it.
                    values.put("from_message", mEmailProperties.mFrom.value());
                    values.put("display_from",
                            EasAddressHelper.extractPersonalPart(mEmailProperties.mFrom.value()));
                }
                if (mEmailProperties.mImportance != null) {
                    values.put("importance", mEmailProperties.mImportance.enumValue());
                }
                if (mEmailProperties.mMessageClass != null) {
                    String messageClass = mEmailProperties.mMessageClass.value();
                    values.put("message_class", messageClass);
                    // message_type and report_type are both derived from the same message class
                    // string through EmailProvider.Messages helpers.
                    values.put("message_type",
                        EmailProvider.Messages.getMessageType(messageClass));
                    values.put("report_type",
                        EmailProvider.Messages.getReportType(messageClass));
                }
                if (mEmailProperties.mRead != null) {
                    values.put("read", mEmailProperties.mRead.enumValue());
                }
                if (mEmailProperties.mReplyTo != null) {
                    values.put("reply_to", mEmailProperties.mReplyTo.value());
                }
                if (mEmailProperties.mSubject != null) {
                    values.put("subject", mEmailProperties.mSubject.value());
                }
                if (mEmailProperties.mTo != null) {
                    values.put("to_message", mEmailProperties.mTo.value());
                }
                // getReplyAction returns -1 for no value, which is stored as 0; reply_time is
                // stored as given, with no such mapping.
                if (mEmailProperties.getReplyAction() == -1) {
                    values.put("reply_action", 0);
                } else {
                    values.put("reply_action", mEmailProperties.getReplyAction());
                }
                values.put("reply_time", mEmailProperties.getReplyTime());

                // The Body element sits on the result properties rather than the email properties,
                // and is read only when email properties exist.
                final BodyElement body = result.mProperties.mBody;
                if (body != null) {
                    if (body.mData != null) {
                        values.put("body", body.mData.value());
                    }
                    if (body.mType != null) {
                        values.put("body_type", body.mType.enumValue());
                    }
                    // Truncation is 1 whenever a Truncated element exists, whatever its value, and
                    // 0 otherwise, overriding the value set earlier from the email properties.
                    values.put("body_truncated", (body.mTruncated != null ? 1 : 0));
                    if (body.mEstimatedDataSize != null) {
                        values.put("estimated_size", body.mEstimatedDataSize.value());
                    }
                }
                if (result.mProperties.mNativeBodyType != null) {
                    // The native body type is likewise read only when email properties are
                    // present, and is copied as its text value.
                    values.put("native_body_type", result.mProperties.mNativeBodyType.value());
                }
            }
        }
        return values;
    }

}
