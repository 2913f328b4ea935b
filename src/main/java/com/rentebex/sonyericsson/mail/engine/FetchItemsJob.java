/*
 * Fetches the full content of items that are already known locally from an EAS server, and writes
 * it into the local mailbox store. run() first gets the default account and its mailbox manager.
 * It builds body preferences from the folder kind's sync settings and the account limits. It then
 * picks one of two request paths by protocol version: an ItemOperations Fetch for 12.0 and later,
 * or, for earlier versions, Sync requests carrying Fetch commands, one request per folder. In both
 * paths a PolicyException leads to provisioning and one resend, and other send failures lead to a
 * resend with the other property set. run() returns an integer code: a protocol status, an HTTP
 * status, or a fixed negative code for each caught exception type.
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
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSync;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandItemOperations;
import com.rentebex.sonyericsson.mail.engine.protocol.command.CommandSync;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CommandsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.GetChangesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ServerIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.TruncationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.AttachmentElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.TypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.FlagElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.MeetingRequestElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.RecurrenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.FetchElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.ItemOperationsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.OptionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.LongIdElement;
import com.rentebex.sonyericsson.mail.platform.EasAddressHelper;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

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
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import javax.net.ssl.SSLException;

import junit.framework.Assert;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;

public final class FetchItemsJob {
	private static final String TAG = FetchItemsJob.class.getSimpleName();
	/**
	 * Parses server timestamps such as the DateReceived value. SimpleDateFormat is not
	 * thread-safe, so every parse below locks on this shared instance.
	 */
	private static final SimpleDateFormat sServerDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
	static {
        // The pattern ends in a literal Z rather than a zone field, so the formatter itself must
        // be set to GMT for parsed times to come out as UTC epoch milliseconds.
        sServerDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }
	/**
	 * Used for the content resolver, for account lookup and for event logging.
	 */
	private final Context mContext;
	/**
	 * Selects which settings row, item table and store branch apply. The value 2 is stored as
	 * email, and the Sync path also stores 3, 4 and 5.
	 */
	private final int mFolderKind;
	/**
	 * Local row ids of the items to fetch. A null array makes run() return 0 at once.
	 */
	private final long[] mItemRids;
	
	/**
	 * Keeps the references as given. Nothing is checked or contacted until run() is called.
	 */
	public FetchItemsJob(Context context, int folderKind, long[] itemRids) {
		mContext = context;
		mFolderKind = folderKind;
		mItemRids = itemRids;
	}
	
	/**
	 * Maps the email Flag block of one fetched item onto column names. It returns null when the
	 * properties, the email properties or the flag is absent. A flag with no child values gives an
	 * empty, non-null ContentValues.
	 */
	private ContentValues createFlagContentValues(FetchElement fetch) {
		Assert.assertNotNull(fetch);
		if (fetch.mProperties == null) return null;
		if (fetch.mProperties.mEmailProperties == null) return null;
		FlagElement flag = fetch.mProperties.mEmailProperties.mFlag;
		if (flag == null) return null;
		ContentValues values = new ContentValues();
		if (flag.mSubject != null) values.put("subject", flag.mSubject.value());
		if (flag.mStatus != null) values.put("status", flag.mStatus.value());
		if (flag.mFlagType != null) values.put("flag_type", flag.mFlagType.value());
		if (flag.mDateCompleted != null) values.put("date_completed", flag.mDateCompleted.value());
		if (flag.mCompleteTime != null) values.put("complete_time", flag.mCompleteTime.value());

		if (flag.mStartDate != null) values.put("start_date", flag.mStartDate.value());
		if (flag.mDueDate != null) values.put("due_date", flag.mDueDate.value());
		if (flag.mUTCStartDate != null) values.put("utc_start_date", flag.mUTCStartDate.value());
		if (flag.mUTCEndDate != null) values.put("utc_end_date", flag.mUTCEndDate.value());
		if (flag.mReminderSet != null) values.put("reminder_set", flag.mReminderSet.intValue());
		if (flag.mReminderTime != null) values.put("reminder_time", flag.mReminderTime.value());
		if (flag.mOrdinalDate != null) values.put("ordinal_date", flag.mOrdinalDate.value());
		if (flag.mSubOrdinalDate != null) values.put("sub_ordinal_date", flag.mSubOrdinalDate.value());
		return values;
	}
	
	/**
	 * Maps the MeetingRequest block onto column names, with the same null rules as the flag
	 * mapping. Boolean-like fields such as all-day and response-requested are stored as their
	 * integer values.
	 */
	private ContentValues createMeetingRequestContentValues(FetchElement fetch) {
		Assert.assertNotNull(fetch);
		if (fetch.mProperties == null) return null;
		if (fetch.mProperties.mEmailProperties == null) return null;
		MeetingRequestElement meeting = fetch.mProperties.mEmailProperties.mMeetingRequest;
		if (meeting == null) return null;
		ContentValues values = new ContentValues();
		if (meeting.mAllDayEvent != null) values.put("all_day_event", meeting.mAllDayEvent.intValue());
		if (meeting.mStartTime != null) values.put("start_time", meeting.mStartTime.value());
		if (meeting.mDtStamp != null) values.put("dt_stamp", meeting.mDtStamp.value());
		if (meeting.mEndTime != null) values.put("end_time", meeting.mEndTime.value());
		if (meeting.mInstanceType != null) values.put("instance_type", meeting.mInstanceType.value());
		if (meeting.mLocation != null) values.put("location", meeting.mLocation.value());
		if (meeting.mOrganizer != null) values.put("organizer", meeting.mOrganizer.value());
		if (meeting.mRecurrenceId != null) values.put("recurrence_id", meeting.mRecurrenceId.value());
		if (meeting.mReminder != null) values.put("reminder", meeting.mReminder.value());
		if (meeting.mResponseRequested != null) values.put("response_requested", meeting.mResponseRequested.intValue());
		if (meeting.mSensitivity != null) values.put("sensitivity", meeting.mSensitivity.value());
		if (meeting.mBusyStatus != null) values.put("busy_status", meeting.mBusyStatus.value());
		if (meeting.mTimeZone != null) values.put("time_zone", meeting.mTimeZone.value());
		if (meeting.mGlobalObjId != null) values.put("global_obj_id", meeting.mGlobalObjId.value());
		// Only the first recurrence element is copied into the flat recurrence_* columns. Any
		// later recurrences in the array are ignored.
		if (meeting.mRecurrences != null && meeting.mRecurrences.mRecurrence != null) {
			RecurrenceElement recurrence = meeting.mRecurrences.mRecurrence[0];
			if (recurrence != null) {
				if (recurrence.mType != null) values.put("recurrence_type", recurrence.mType.value());
				if (recurrence.mOccurrences != null) values.put("recurrence_occurrences", recurrence.mOccurrences.value());
				if (recurrence.mInterval != null) values.put("recurrence_interval", recurrence.mInterval.value());
				if (recurrence.mDayOfWeek != null) values.put("recurrence_day_of_week", recurrence.mDayOfWeek.value());
				if (recurrence.mDayOfMonth != null) values.put("recurrence_day_of_month", recurrence.mDayOfMonth.value());
				if (recurrence.mWeekOfMonth != null) values.put("recurrence_week_of_month", recurrence.mWeekOfMonth.value());
				if (recurrence.mMonthOfYear != null) values.put("recurrence_month_of_year", recurrence.mMonthOfYear.value());
				if (recurrence.mUntil != null) values.put("recurrence_until", recurrence.mUntil.value());
			}
		}
		return values;
	}
	
	/**
	 * Builds one attachment row. The server FileReference goes to server_path so the attachment
	 * can be fetched later, and EstimatedDataSize goes to _size.
	 */
	private ContentValues createAttachmentsContentValues(AttachmentElement attachment) {
		if (attachment != null) {
			ContentValues values = new ContentValues();
			if (attachment.mFileReference != null) values.put("server_path", attachment.mFileReference.value());
			if (attachment.mEstimatedDataSize != null) values.put("_size", attachment.mEstimatedDataSize.value());
			if (attachment.mMethod != null) values.put("method", attachment.mMethod.value());
			if (attachment.mDisplayName != null) values.put("_display_name", attachment.mDisplayName.value());
			if (attachment.mContentId != null) values.put("content_id", attachment.mContentId.value());
			if (attachment.mContentLocation != null) values.put("content_location", attachment.mContentLocation.value());
			// Normalises the inline flag to 0 or 1. For example, a value of 1 gives 1, while 0 or
			// any other number such as 2 gives 0.
			if (attachment.mIsInline != null) values.put("is_inline", (attachment.mIsInline.intValue() == 1) ? 1 : 0);
			return values;	
		}
		return null;
	}
	
	/**
	 * Returns one entry per server attachment, in server order, so the array length equals the
	 * response's attachment count. A null element in the response leaves a null slot at the same
	 * index. The result is null when there are no properties or no attachment list.
	 */
	private ContentValues[] createAttachmentsContentValuesArray(FetchElement fetch) {
		Assert.assertNotNull(fetch);
		if (fetch.mProperties == null) return null;
		AttachmentsElement attachments = fetch.mProperties.mAttachments;
		if (attachments == null || attachments.mAttachment == null) return null;
		int index = 0;
		ContentValues[] valueSet = new ContentValues[attachments.mAttachment.length];
		for(AttachmentElement attachment : attachments.mAttachment) {
			valueSet[index++] = createAttachmentsContentValues(attachment);
		}
		return valueSet;
	}
	
	/**
	 * Converts one ItemOperations Fetch result into an email row. It returns null only when the
	 * response has no properties.
	 */
	private ContentValues createEmailContentValues(FetchElement fetch) {
		Assert.assertNotNull(fetch);
		if (fetch.mProperties == null) return null;
		ContentValues values = new ContentValues();
		// Search results carry no CollectionId, so they are filed under the constant search-folder
		// id. This matches the id that run() checks when it chooses LongId addressing.
		if (fetch.mCollectionId != null) {
			values.put("folder_id", fetch.mCollectionId.value());
		} else {
			values.put("folder_id", "rentebex:search_folder");
		}
		// ServerId wins over LongId. When neither is present, the row has no item_id at all.
		if (fetch.mServerId != null) {
			values.put("item_id", fetch.mServerId.value());
		} else if (fetch.mLongId != null) {
			values.put("item_id", fetch.mLongId.value());
		}
		ApplicationDataElement.EmailProperties email = fetch.mProperties.mEmailProperties;
		if (email != null) {
			if (email.mBody != null) values.put("body", email.mBody.value());
			// body_truncated is always set once email properties exist, defaulting to 0, so run()
			// can read it as an integer.
			if (email.mBodyTruncated != null) {
				values.put("body_truncated", email.mBodyTruncated.intValue());
			} else {
				values.put("body_truncated", 0);
			}
			if (email.mBodySize != null) values.put("estimated_size", email.mBodySize.value());
			if (email.mCc != null) values.put("cc", email.mCc.value());
			if (email.mDateReceived != null) {
				Date date = null;
				synchronized (sServerDateFormat) {
					try {
						// If the timestamp fails to parse, the current time is stored instead, so
						// date_received is never left out when the element exists.
						date = sServerDateFormat.parse(email.mDateReceived.value());
					} catch (ParseException e) {
						date = new Date(System.currentTimeMillis());
						e.printStackTrace();
					}
				}
				values.put("date_received", date.getTime());
			}
			if (email.mDisplayTo != null) values.put("display_to", email.mDisplayTo.value());
			if (email.mFrom != null) {
				values.put("from_message", email.mFrom.value());
				// from_message keeps the raw From string, and display_from keeps only the
				// personal-name part taken from it.
				values.put("display_from", EasAddressHelper.extractPersonalPart(email.mFrom.value()));
			}
			if (email.mImportance != null) values.put("importance", email.mImportance.enumValue());
			if (email.mMessageClass != null) {
				String messageClass = email.mMessageClass.value();
				values.put("message_class", messageClass);
				// message_type and report_type are both derived from the message class string, so
				// they are only written when a class is present.
				int messageType = EmailProvider.Messages.getMessageType(messageClass);
				values.put("message_type", messageType);
				int reportType = EmailProvider.Messages.getReportType(messageClass);
				values.put("report_type", reportType);
			}
			if (email.mRead != null) values.put("read", email.mRead.enumValue());
			if (email.mReplyTo != null) values.put("reply_to", email.mReplyTo.value());
			if (email.mSubject != null) values.put("subject", email.mSubject.value());
			if (email.mTo != null) values.put("to_message", email.mTo.value());
		}
		// This runs after the email properties, so an AirSyncBase Body overwrites body,
		// body_truncated and estimated_size taken from there. Truncation is marked 1 only when the
		// Truncated element is present with a true value. A false value makes no TruncatedElement,
		// so mTruncated is null.
		if (fetch.mProperties.mBody != null) {
			BodyElement body = fetch.mProperties.mBody;
			if (body.mData != null) values.put("body", body.mData.value());
			if (body.mType != null) values.put("body_type", body.mType.enumValue());
			values.put("body_truncated", (body.mTruncated != null) ? 1 : 0);
			if (body.mEstimatedDataSize != null) values.put("estimated_size", body.mEstimatedDataSize.value());
		}
		if (fetch.mProperties.mNativeBodyType != null) values.put("native_body_type", fetch.mProperties.mNativeBodyType.value());
		return values;
	}
	
	/**
	 * Runs the fetch and returns a status code. It returns 0 for a null id list or when no ids
	 * resolve to items. It returns -102 or -103 when the account or mailbox is not ready.
	 * Otherwise it returns the last protocol status seen, an HTTP status code, or a negative code
	 * from the catch list below. Exceptions that are not caught there, including a failed Assert,
	 * leave the method as thrown.
	 */
	public int run() {
		
		if (mItemRids == null) {
			return 0;
		}
		
		// Stays 1 if the sync settings row is missing, because that branch only logs and sends
		// nothing.
		int result = 1;
        ContentResolver resolver = mContext.getContentResolver();
        Account account = null;
        MailboxManager mboxMgr = null;
        // The mailbox manager is needed by both paths to store results and, on the Sync path, to
        // read and check sync keys.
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
        
		try {
			// Reads the preferred body type stored for this folder kind, which drives the body
			// preference list built below.
			ContentValues syncSettingsValues = EasSettings.SyncSettings.fetchInfo(resolver, new String[]{"body_type"}, mFolderKind);
			if (syncSettingsValues == null) {
				EasSettings.Eventlog.e(mContext, TAG, "FolderKind should be not null");
			} else {
				int bodyType = syncSettingsValues.getAsInteger("body_type");
				BodyPreferenceElement[] bodyPreferenceArray = null;
				int maxEmailBodyTruncationSize = account.getInt("max_email_body_truncation_size");
				int maxEmailHtmlBodyTruncationSize = account.getInt("max_email_html_body_truncation_size");
				boolean allowHtml = account.getBoolean("allow_html_email");
				boolean allowAttachments = account.getBoolean("attachments_enabled");
				// With HTML allowed, body type 9 asks for plain text then HTML, each with its own
				// truncation size. Type 1 asks for plain text only, and type 2 asks for HTML only.
				// Any other value leaves the array null. With HTML disallowed, only plain text is
				// requested, whatever the setting.
				if (allowHtml) {
					if (bodyType == 9) {
						bodyPreferenceArray = new BodyPreferenceElement[2];
						bodyPreferenceArray[0] = BodyPreferenceElement.createInstance(TypeElement.PLAIN_TEXT.enumValue(), maxEmailBodyTruncationSize, 0);
						bodyPreferenceArray[1] = BodyPreferenceElement.createInstance(TypeElement.HTML.enumValue(), maxEmailHtmlBodyTruncationSize, 0);
					} else if (bodyType == 1) {
						bodyPreferenceArray = new BodyPreferenceElement[1];
						bodyPreferenceArray[0] = BodyPreferenceElement.createInstance(TypeElement.PLAIN_TEXT.enumValue(), maxEmailBodyTruncationSize, 0);
					} else if (bodyType == 2) {
						bodyPreferenceArray = new BodyPreferenceElement[1];
						bodyPreferenceArray[0] = BodyPreferenceElement.createInstance(TypeElement.HTML.enumValue(), maxEmailHtmlBodyTruncationSize, 0);
					}
				} else {
					bodyPreferenceArray = new BodyPreferenceElement[1];
					bodyPreferenceArray[0] = BodyPreferenceElement.createInstance(TypeElement.PLAIN_TEXT.enumValue(), maxEmailBodyTruncationSize, 0);
				}
				// Protocol 12.0 and later use ItemOperations, which can also fetch search results
				// by LongId. Earlier versions use Sync with Fetch commands, addressed only by
				// folder and ServerId.
				if (account.getProtocolVersion().compareTo(EASVersion.EAS_12_0) >= 0) {
					// ----------------
					// Fetch (ItemOperations)
					// ----------------
					OptionsElement options = new OptionsElement(null, null, null, bodyPreferenceArray);
					// Row ids with no matching local item are skipped without an error.
					Vector<FetchElement> fetchArray = new Vector<FetchElement>(mItemRids.length);
					for (long itemRid : mItemRids) {
						EasItemId item = EasItemId.fetch(resolver, mFolderKind, itemRid);
						if (item == null) continue;
						// Items filed under the search-folder id are addressed by LongId. All
						// others are addressed by CollectionId and ServerId.
						if (item.folderId.equals("rentebex:search_folder")) {
							fetchArray.add(new FetchElement(
									LongIdElement.createInstance(item.itemId),
									options));
						} else {
							fetchArray.add(new FetchElement(
									CollectionIdElement.createInstance(item.folderId),
									ServerIdElement.createInstance(item.itemId),
									options));
						}
					}
					// Thrown when no id resolved to an item. The IllegalStateException handler
					// below turns this into a result of 0.
					if (fetchArray.size() == 0) {
						throw new IllegalStateException("Cannot find item to fetch...");
					}
					FetchElement[] fetch  = fetchArray.toArray(new FetchElement[0]);
					
					ItemOperationsElement itemOperations = new ItemOperationsElement(fetch);
					ResponseItemOperations responseItemOperations = null;
					
					// The first attempt uses getProperties(false). A PolicyException leads to
					// provisioning and one resend with the same properties. Any other exception
					// rebuilds the command with getProperties(true) and resends once, with its own
					// provisioning fallback. An exception from a resend is not caught here and
					// reaches the outer handlers.
					CommandItemOperations commandItemOperations = new CommandItemOperations(mContext, account.getProperties(false), itemOperations, null);
					try {
						responseItemOperations = commandItemOperations.sendCommand();

					} catch (PolicyException e1) {
						result = new ProvisionJob(mContext).run();
						// A provisioning result other than 1 aborts the fetch, and the outer
						// handler maps it to -7.
						if (result != 1) throw new ProvisionException("Provision failed..." + result);
						commandItemOperations = new CommandItemOperations(mContext, account.getProperties(false), itemOperations, null);
						responseItemOperations = commandItemOperations.sendCommand();
						
					} catch (Exception e2) {
						commandItemOperations = new CommandItemOperations(mContext, account.getProperties(true), itemOperations, null);
						try {
							responseItemOperations = commandItemOperations.sendCommand();
						} catch (PolicyException e1) {
							result = new ProvisionJob(mContext).run();
							if (result != 1) throw new ProvisionException("Provision failed..." + result);
							commandItemOperations = new CommandItemOperations(mContext, account.getProperties(true), itemOperations, null);
							responseItemOperations = commandItemOperations.sendCommand();
						}
					}
					
					Assert.assertNotNull(responseItemOperations);
					
					// An empty body or a missing top-level status is reported as
					// EASResponseException, which maps to -6.
					if (responseItemOperations.getTopElement() == null) throw new EASResponseException("Empty ItemOperations response.");
					
					StatusElement itemOperationsStatus = responseItemOperations.getStatus();
					if (itemOperationsStatus == null) throw new EASResponseException("Null ItemOperations status.");
					
					if (itemOperationsStatus == StatusElement.SUCCESS) {
						// The request array is replaced by the server's results, which may come
						// back in a different order than requested.
						fetch = responseItemOperations.getFetch();
						if (fetch != null) {
							for(FetchElement f: fetch) {
								StatusElement fetchStatus = f.getStatus();
								// the status of the last fetch becomes the result
								itemOperationsStatus = fetchStatus;
								if (fetchStatus == StatusElement.SUCCESS) {
									String folderId;
									String itemId;
									// The folder and item ids are read again from each result
									// rather than from the request. This way a result is stored
									// under the ids the server returned.
									if (f.mCollectionId != null) {
										folderId = f.mCollectionId.value();
									} else {
										folderId = "rentebex:search_folder";
									}
									if (f.mServerId != null) {
										itemId = f.mServerId.value();
									} else if (f.mLongId != null) {
										itemId = f.mLongId.value();
									} else {
										itemId = null;
									}
									Assert.assertNotNull(folderId);
									Assert.assertNotNull(itemId);
									// Only folder kind 2 is written on this path. Results for
									// other kinds are checked for status, then dropped.
									switch(mFolderKind) {
									case 2:
										{
											ContentValues itemValues = createEmailContentValues(f);
											if (itemValues != null && itemValues.size() > 0) {
												// Any non-zero truncation flag, for example 1, is
												// stored as -1. The later test against 0 therefore
												// still tells truncated bodies apart from complete
												// ones.
												if (itemValues.getAsInteger("body_truncated") != 0) {
													itemValues.put("body_truncated", -1);
												}
												boolean changed = false;
												// Stores only the body-fetch fields. Follow-up work
												// runs only when the manager reports that the stored
												// item changed.
												changed = mboxMgr.addOrReplaceBodyFetchItem(2, itemValues, folderId, itemId, true);
												if (changed) {
													long itemRid = MailboxManager.getItemRid(resolver, mFolderKind, folderId, itemId);
													if (allowAttachments) {
														// Inline attachments are fetched only for a complete
														// body that is not plain text, since only those can
														// reference inline parts.
														if (itemValues.getAsInteger("body_truncated") == 0 &&
																f.getBodyType() != TypeElement.PLAIN_TEXT) {
															SyncControllerService.fetchInlineAttachments(mContext, itemRid);
														}
													}
												}
											}
										}
										break;
									default:
										break;
									}
								} else {
									EasSettings.Eventlog.e(mContext, TAG, "ItemOperations[Fetch] failed... " + fetchStatus);
								}
							}
						}
					} else {
						EasSettings.Eventlog.e(mContext, TAG, "ItemOperations failed... " + itemOperationsStatus);
					}
					// Without fetch results, the top-level SUCCESS becomes the result. A failed
					// top-level status is returned as it is.
					result = itemOperationsStatus.enumValue();
				}
				else {
		            // - Sync(Fetch)
					HashMap<String, Vector<EasItemId>> map = new HashMap<String, Vector<EasItemId>>();
					// Groups the resolved items by folder id, because each Sync request names
					// exactly one collection. Row ids with no local item are skipped.
					for (long itemRid : mItemRids) {
						EasItemId item = EasItemId.fetch(resolver, mFolderKind, itemRid);
						if (item == null) continue;
						Vector<EasItemId> vector = map.get(item.folderId);
						if (vector == null) vector = new Vector<EasItemId>();
						vector.add(item);
						map.put(item.folderId, vector);
					}
					if (map == null || map.isEmpty()) {
						throw new IllegalStateException("Cannot find item to fetch...");
					}
					// A single-slot array is refilled for each folder, so each folder gets its own
					// Sync request.
					CollectionElement[] collection = new CollectionElement[1];
	            	// TruncationElement.NONE is set together with the body preference list built
	            	// above.
	            	com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.OptionsElement options =
	            			com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.OptionsElement.createInstance(
	                        TruncationElement.NONE.enumValue(), bodyPreferenceArray);
					for(Map.Entry<String, Vector<EasItemId>> entry : map.entrySet()) {
						String folderId = entry.getKey();
						Vector<EasItemId> vector = entry.getValue();
						if (vector != null && !vector.isEmpty()) {
							// The fetch uses the folder's stored sync key. The assertion fails if
							// that key still means an initial sync is needed.
							SyncKeyElement syncKey = SyncKeyElement.createInstance(mboxMgr.getSyncKey(mFolderKind, folderId));
							Assert.assertFalse("Initial synchronization on the specified folder must be completed before Fetch operation.", SyncItemsJob.isInitialSyncRequired(syncKey));
							ClassElement classElement = ClassElement.createInstnace(MailboxManager.getFolderType(resolver, mFolderKind, folderId));
							CollectionIdElement collectionId = CollectionIdElement.createInstance(folderId);
			                com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.FetchElement[] fetch = 
			                		new com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.FetchElement[vector.size()];
			                int index = 0;
			                for(EasItemId item : vector) {
			                	Assert.assertNotNull("ItemId should not be NULL.", item.itemId);
			                	fetch[index++] = com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.FetchElement.createInstance(item.itemId);
			                }
			                CommandsElement commands = CommandsElement.createInstance(fetch);
			                // GetChanges is false, so the response carries the fetched items
			                // rather than new changes from the folder.
			                collection[0] = CollectionElement.createInstance(classElement, syncKey, null, collectionId,
			                		null, null, GetChangesElement.createInstance(false), null, options, commands);
			                
							SyncElement sync = SyncElement.createInstance(collection);
			                CommandSync commandSync = new CommandSync(mContext, account.getProperties(false), sync);
			                ResponseSync responseSync = null;
			                try {
				                responseSync = commandSync.sendCommand();
		
				            } catch (PolicyException e1) {
								result = new ProvisionJob(mContext).run();
								if (result != 1) throw new ProvisionException("Provision failed..." + result);
								commandSync = new CommandSync(mContext, account.getProperties(false), sync);
								responseSync = commandSync.sendCommand();
				            } catch (Exception e2) {
								commandSync = new CommandSync(mContext, account.getProperties(true), sync);
								try {
									responseSync = commandSync.sendCommand();
								} catch (PolicyException e1) {
									result = new ProvisionJob(mContext).run();
									if (result != 1) throw new ProvisionException("Provision failed..." + result);
									commandSync = new CommandSync(mContext, account.getProperties(true), sync);
									responseSync = commandSync.sendCommand();
								}
				            }
			                
		                	Assert.assertNotNull(responseSync);
		                    
			                if (responseSync.getTopElement() == null) throw new EASResponseException("Empty Sync response.");
			                
			                // The new sync key is saved before the status is checked, so it is
			                // kept even when the Sync status is a failure.
			                SyncKeyElement latestKey = responseSync.getSyncKey(collectionId);
			                if (latestKey != null) {
			                	MailboxManager.setSyncKey(resolver, mFolderKind, folderId, latestKey.value());
			                }
			                
			                com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement syncStatus = responseSync.getStatus(collectionId);
			                if (syncStatus == null) throw new EASResponseException("Null Sync status.");
		                	
			                if (syncStatus == com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement.SUCCESS) {
			                	com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.FetchElement[] fetchResults = responseSync.getFetch(collectionId);
			                	if (fetchResults != null) {
			                		for(com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.FetchElement f : fetchResults) {
			                			com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement fetchStatus = f.getStatus();
			                			// the status of the last fetch becomes the result
			                			syncStatus = fetchStatus;
			                			if (fetchStatus == com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement.SUCCESS) {
			                				ApplicationDataElement data = f.mApplicationData;
						                	switch (mFolderKind) {
				                            case 2:
				                            	// Reuses the regular sync mapping. It then forces
				                            	// mime_size to 0 and body_type to 1 and applies the
				                            	// same truncation rule as above, turning 1 into -1.
				                            	ContentValues emailValues = SyncItemsJob.createEmailContentValues(mContext, null, null, data);
				                            	if (emailValues.getAsInteger("body_truncated") != 0) {
				                            		emailValues.put("body_truncated", -1);
				                            	}
				                            	emailValues.put("mime_size", 0);
				                            	emailValues.put("body_type", 1);
				                            	// Stores the item under the ServerId from the
				                            	// response, replacing any existing copy of it.
				                            	mboxMgr.addOrReplaceItem(2, emailValues, folderId, f.mServerId.value(), true);
				                            	if (allowAttachments) {
					                            	if (emailValues.getAsInteger("body_truncated") == 0 &&
					                            			f.getBodyType() != TypeElement.PLAIN_TEXT) {
					                            		long itemRid = MailboxManager.getItemRid(resolver, mFolderKind, folderId, f.mServerId.value());
					                            		SyncControllerService.fetchInlineAttachments(mContext, itemRid);
					                            	}
				                            	}
                                            	break;
					                        case 3:
					                        	// Contacts, calendar and tasks results are stored in
					                        	// full through their sync mappings, with no body or
					                        	// attachment handling.
					                        	ContentValues contactsValues = SyncItemsJob.createContactsContentValues(null, null, data);
				                            	mboxMgr.addOrReplaceItem(3, contactsValues, folderId, f.mServerId.value(), true);
					                        	break;
					                        case 4:
					                        	ContentValues calendarValues = SyncItemsJob.createCalendarContentValues(null, null, data);
				                            	mboxMgr.addOrReplaceItem(4, calendarValues, folderId, f.mServerId.value(), true);
					                        	break;
					                        case 5:
					                        	ContentValues tasksValues = SyncItemsJob.createTasksContentValues(null, null, data);
				                            	mboxMgr.addOrReplaceItem(5, tasksValues, folderId, f.mServerId.value(), true);
					                        	break;
						                    default:
					                            break;
		                            		}
			                			} else {
			                				EasSettings.Eventlog.e(mContext, TAG, "Sync[Fetch] failed... " + fetchStatus);
			                			}
					                }   
			                	}
			                } else {
			                	EasSettings.Eventlog.e(mContext, TAG, "Sync failed... " + syncStatus);
			                }
			                // Set once per folder, so with several folders the value from the last
			                // folder visited is returned. HashMap iteration order decides which
			                // folder that is.
			                result = syncStatus.enumValue();
						}
					}
				}
			}
			
		} catch (HttpResponseException e) {
			// HttpResponseException is a subclass of ClientProtocolException, so it must come
			// first to return the HTTP status code rather than -15.
			result = e.getStatusCode();
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (IllegalStateException e) {
			result = 0;
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (SocketException e) {
			result = -1;
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (SocketTimeoutException e) {
			// SocketTimeoutException extends InterruptedIOException, so this handler comes first
			// and timeouts give -2 rather than -12.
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
		} catch (EASResponseException e) {
			result = -6;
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
			// Catches the remaining IOException types. The more specific network, URL and protocol
			// subclasses above it get their own codes first.
			result = -16;
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		} catch (EASClientException e) {
			result = -999;
			EasSettings.Eventlog.e(mContext, TAG, e.toString());
		}
		
		// The return value is either 1 from an untouched default, a status enum value, an HTTP
		// code, or one of the negative codes set above.
		return result;
		
	}
	
}
