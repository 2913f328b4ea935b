package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.AttachmentElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.AttMethodElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ReplyStateInfo;
import com.rentebex.sonyericsson.mail.engine.provision.DataEncryption;
import com.rentebex.sonyericsson.mail.platform.EasAddressHelper;
import com.rentebex.sonyericsson.mail.viewer.model.Email;
import com.rentebex.sonyericsson.mail.viewer.model.EmlParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class SyncItemsJob {

    private final static SimpleDateFormat sServerDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US);

	/**
	 * Builds the email row from one sync item. The body preview and body encryption are derived
	 * last, from the final column values. A null itemId leaves out "folder_id" and "item_id". A
	 * null applicationData gives only the two sync flags.
	 */
	static ContentValues createEmailContentValues(
            Context context, String folderId, String itemId, ApplicationDataElement applicationData) {
        ContentValues values = new ContentValues();
        // Values built from server data start out in sync with the server, so they are not dirty
        // and not pending deletion.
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
                    // Categories are joined one per line, and trim drops the trailing newline. Two
                    // categories "A" and "B" become "A\nB".
                    values.put("categories", sb.toString().trim());
                }
                if (app.mCc != null) {
                    values.put("cc", Utils.RFC2047.decodeAddress(app.mCc.value()));
                }
                if (app.mDateReceived != null) {
                    Date date = null;
                    // SimpleDateFormat keeps parse state and is not thread-safe, so the shared
                    // instance is only used under its own lock.
                    synchronized(sServerDateFormat) {
                        try {
                            date = sServerDateFormat.parse(app.mDateReceived.value());
                        } catch (ParseException e) {
                            // An unparseable received date falls back to the current time, so
                            // "date_received" is always set when the element is present.
                            date = new Date(System.currentTimeMillis());
                        }
                    }
                    values.put("date_received", date.getTime());
                }
                if (app.mDisplayTo != null) {
                    values.put("display_to", Utils.RFC2047.decodeAddress(app.mDisplayTo.value()));
                }
                if (app.mFrom != null) {
                    values.put("from_message", Utils.RFC2047.decodeAddress(app.mFrom.value()));
                    // "from_message" keeps the whole decoded address, while "display_from" keeps
                    // only the decoded personal name part.
                    values.put("display_from", Utils.RFC2047.decodeText(
                            EasAddressHelper.extractPersonalPart(app.mFrom.value())));
                }
                if (app.mImportance != null) {
                    values.put("importance", app.mImportance.value());
                }
                if (app.mInternetCPID != null) {
                    values.put("internet_cpid", app.mInternetCPID.value());
                }
                if (app.mMessageClass != null) {
                    final String value = app.mMessageClass.value();
                    values.put("message_class", value);
                    // Message type and report type are derived from the message class. The preview
                    // step below reads "message_type".
                    values.put("message_type", EmailProvider.Messages.getMessageType(value));
                    values.put("report_type", EmailProvider.Messages.getReportType(value));
                }
                if (app.mMimeData != null) {
                    final String content = app.mMimeData.value();

                    if (!TextUtils.isEmpty(content)) {
                        BufferedInputStream is = null;

                        try {
                            is = new BufferedInputStream(new ByteArrayInputStream(content.getBytes()));
                            EmlParser parser = EmlParser.createMIME(Account.getFolderOnSdcard(), false);
                            // Only the body is wanted here. Attachment rows come from the
                            // attachment elements instead.
                            parser.useAttachment(false);
                            parser.parse(is);

                            final Email mail = parser.getResult();
                            // The result combines the parser's own view with the server's
                            // MimeTruncated flag, where "1" means truncated.
                            final boolean bTruncated = mail.isTruncated(
                                    app.mMimeTruncated != null && app.mMimeTruncated.value().equals("1"));

                            values.put("body", mail.getBody());
                            values.put("body_truncated", bTruncated ? 1 : 0);
                            // Body type 2 sends this parsed body down the HTML-cleaning preview
                            // path below.
                            values.put("body_type", 2);

                            // "mime_size" defaults to -1 after a MIME parse. If the server sent
                            // MimeSize, the block further down overwrites it.
                            if (!values.containsKey("mime_size")) {
                                values.put("mime_size", -1);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException ie) {
                                    ie.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Empty MIME data still records the server's truncation flag, so the row
                        // can be marked as needing a fuller download.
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
            // The AirSyncBase body comes after the Email properties, so it overrides "body",
            // "estimated_size" and "body_truncated" set above. It also overrides "body_type",
            // including the 2 set by MIME parsing.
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
                // Any Truncated element counts as truncated, whatever its value. Without the
                // element the flag is reset to 0.
                values.put("body_truncated", applicationData.mBody.mTruncated != null ? 1 : 0);
            }
            if (applicationData.mNativeBodyType != null) {
                values.put("native_body_type", applicationData.mNativeBodyType.value());
            }

            ReplyStateInfo info = applicationData.getReplyStateInfo();
            if (info != null) {
                int replyAction = info.getReplyAction();
                String replyTime = info.getReplyTime();

                // A reply action of -1 means no reply state, and then neither reply column is
                // written.
                if (replyAction != -1) {
                    values.put("reply_action", replyAction);
                    values.put("reply_time", replyTime);
                }
            }

            try {
                if (values.containsKey("body")) {
                    // Unboxing fails when no message class was received, because "message_type" is
                    // then absent. The outer catch then skips the preview, so "preview_body" is
                    // only written when the message class is known.
                    int msgType = values.getAsInteger("message_type");
                    // For message type 2 the preview shows the localized encrypted-mail text
                    // instead of the stored body, which is left unchanged.
                    String body = (msgType == 2)
                            ? context.getString(R.string.encrypted_mail_body)
                            : values.getAsString("body");
                    // Without a body type the body is treated as type 1, which is shown without
                    // HTML cleaning.
                    int bodyType = values.containsKey("body_type")
                            ? values.getAsInteger("body_type")
                            : 1;
                    String clean = null;

                    if (body != null) {
                        // Body type 2 is run through the HTML cleaner. Every other type is shown
                        // as-is.
                        if (bodyType == 2) {
                            // only the first 4096 characters are cleaned for the preview
                            if (body.length() > 4096) {
                                // Only the first 4096 characters are cleaned, so a large HTML body
                                // does not cost a full clean for a 50-character preview.
                                clean = Utils.HTMLCleaner.clean(body.substring(0, 4096).toString());
                            } else {
                                clean = Utils.HTMLCleaner.clean(body);
                            }

                            // Preview is capped at 50 characters plus "...". A 120-character
                            // cleaned text becomes 53 characters.
                            if (clean.length() > 50) {
                                clean = clean.substring(0, 50).toString() + "...";
                            }
                        } else {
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

            // Runs last, after the preview has been built from the plain body. It only runs for
            // rows that have both a folder and an item id.
            if (folderId != null && itemId != null) {
                DataEncryption.transEncryptBodyData(values);
            }
        }
        return values;
	}
    
    /**
     * Builds the task row from one sync item. The AirSyncBase body, if present, overrides the
     * task's own body fields.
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
                if (task.mBodyTruncated != null) {
                    values.put("body_truncated", task.mBodyTruncated.intValue());
                } else {
                    // A missing BodyTruncated element counts as not truncated.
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
                // Same rule as for email: the Truncated element's presence alone sets the flag.
                values.put("body_truncated", applicationData.mBody.mTruncated != null ? 1 : 0);
            }

            if (applicationData.mNativeBodyType != null) {
                values.put("native_body_type", applicationData.mNativeBodyType.enumValue());
            }
        }

        return values;
    }
    
    /**
     * Maps an AirSyncBase attachment to a row. Only elements that are present are written.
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
            // Normalizes the inline flag to 0 or 1. Any value other than 1 counts as not inline.
            values.put("is_inline", att.mIsInline.intValue() == 1 ? 1 : 0);
        }
        
        return values;
    }

    /**
     * Maps an Email-namespace attachment to a row. AttName fills "server_path".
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
            // Here the inline flag is derived from the method: only ATTACH_OLE gives 1.
            values.put("is_inline", attach.mAttMethod == AttMethodElement.ATTACH_OLE ? 1 : 0);
        }

        return values;
    }

    /**
     * Returns null for null data, for no attachment list, or for an empty one. AirSyncBase
     * attachments take precedence, and the Email-namespace list is only used when they are absent.
     */
    private static ContentValues[] createAttachmentContentValuesArray(ApplicationDataElement ada) {
        ContentValues[] attachmentValues = null;
        if (ada == null) {
            return null;
        }
        if ((ada.mAttachments != null) && (ada.mAttachments.mAttachment != null)) {
            int size = ada.mAttachments.mAttachment.length;
            if (size > 0) {
                // One row per attachment, in the order the server sent them.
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

}
