package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.TypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.AttendeeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.ExceptionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.FlagElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.MeetingRequestElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.RecurrenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.CategoryElement;
import java.util.Date;

/**
 * Turns parsed AirSync application data into ContentValues and queues updates and deletes on
 * MailboxManager for the folder mFolderId. Every item handler returns true, so failures are not
 * reported through the return value.
 */
public final class SyncItemsJob {
	private final Context mContext;
	private final String mFolderId;

	/**
	 * Returns null when there is no meeting request, so callers must accept null. Only elements
	 * present in the request are put; absent ones leave their keys out rather than writing null.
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
	 * Same contract as the meeting request builder: null without a flag, otherwise only the
	 * elements present. changeEmailItem passes the result on even when it is null.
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

	private boolean deleteEmailItem(
			MailboxManager mailboxManager,
			String accountId, String itemId, int serverType) {
		mailboxManager.queueDeleteMessage(mFolderId, itemId, serverType);
		return true;
	}

	private boolean changeEmailItem(
			MailboxManager mailboxManager,
			String itemId, ApplicationDataElement applicationData, int serverType, boolean isMimeFetch) {
		//Parse the email information first
		ContentValues emailCV = createEmailContentValues(mContext, null, null, applicationData);
		ContentValues flagCV = createFlagContentValues(applicationData);

		//remove invalid mime information
		if (TextUtils.isEmpty(emailCV.getAsString("body")) && isMimeFetch) {
			emailCV.remove("body");
			emailCV.remove("body_truncated");
			emailCV.remove("body_type");
		}

		mailboxManager.queueUpdateMessage(emailCV, mFolderId, itemId, flagCV, serverType);
		return true;
	}

	/**
	 * Fetch differs from change only in passing no flag values and keeping the body columns even
	 * when the body is empty.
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


	private boolean deleteContactsItem(
			MailboxManager mailboxManager,
			String accountId, String itemId) {
		mailboxManager.queueDeleteContact(mFolderId, itemId);
		return true;
	}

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
	 * Returns null when there are no attendees or the list is empty, otherwise one ContentValues
	 * per attendee in the order received.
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
	 * Same shape as the attendee builder: null for none, otherwise one ContentValues per exception
	 * in the order received.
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

				// This block runs after the plain mBody one, so when both are present the new
				// body, its truncation flag and its type overwrite the values put just above.
				if(exception.mNewBody != null
				  && exception.mNewBody.mData != null) {
					contentValues.put(
							"body", exception.mNewBody.mData.value());
					// Truncation is 1 whenever the truncated element exists at all, whatever it
					// holds, and 0 otherwise.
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

				// Unlike the other columns, reminder is always put, as SQL NULL when absent, so a
				// stored reminder is cleared when the exception no longer carries one.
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

	private boolean deleteCalendarItem(
			MailboxManager mailboxManager,
			String accountId, String itemId) {
		mailboxManager.queueDeleteCalendar(mFolderId, accountId, itemId);
		return true;
	}

	private boolean changeCalendarItem(
			MailboxManager mailboxManager,
			String accountId, String itemId,  ApplicationDataElement applicationData) {
		//Get Attendees
		ContentValues[] attendeesCV = createAttendeesContentValues(applicationData);

		//get Exceptions
		ContentValues[] exceptionsCV = createExceptionsContentValues(applicationData);

		//Parse the calendar information first
		ContentValues calendarCV = createCalendarContentValues(null, null, applicationData);
		// Only a present, readable and non-zero meeting_status takes the overload with the extra 1
		// and 0 arguments; zero, an unreadable value or no key at all take the plain overload.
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

	private boolean deleteTasksItem(
			MailboxManager mailboxManager,
			String accountId, String itemId) {
		mailboxManager.queueDeleteTask(mFolderId, itemId);
		return true;
	}

	private boolean changeTasksItem(
			MailboxManager mailboxManager,
			String itemId,  ApplicationDataElement applicationData) {
		//Parse the task information first
		ContentValues tasksCV = createTasksContentValues(null, null, applicationData);

		//update contentprovider
		mailboxManager.queueUpdateTask(tasksCV, mFolderId, itemId);
		return true;
	}

	private boolean deleteNotesItem(
			MailboxManager mailboxManager,
			String accountId, String itemId) {
		mailboxManager.queueDeleteNote(mFolderId, itemId);
		return true;
	}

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
	 * Builds note columns, with sync_dirty always put as 0. Without an item id, estimated_size,
	 * categories and subject are nulled first; any the server sent overwrite that null below, and
	 * the rest end up cleared. With an item id, folder and item ids are set and nothing is nulled.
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
					// Categories are joined one per line and trim drops the trailing newline, so
					// "Work" and "Home" give "Work\nHome".
					StringBuffer sb = new StringBuffer();
					for(CategoryElement category : notes.mCategories.mCategory) {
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
					// Time.parse throws a RuntimeException subclass on a malformed date; the note
					// then gets the current time instead of failing. toMillis(true) ignores the
					// DST flag when converting.
					try {
						Time t = new Time();
						t.parse(notes.mLastModifiedDate.value());
						time = t.toMillis(true);
					} catch(RuntimeException e) {
						time = System.currentTimeMillis();
					}

					contentValues.put("last_modified_date", time);
				} else {
					contentValues.put("last_modified_date",
							new Date(System.currentTimeMillis()).getTime());
				}

			}

			// A body element with no data nulls the stored body, and body_truncated is always put
			// whenever the body element exists.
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
	 * Builds the body preferences for a retry. With HTML support, bodyType 9 asks for plain text
	 * then HTML, 1 for plain text only, 2 for HTML only, and any other value returns null. Without
	 * HTML support one plain text preference is always returned, whatever bodyType is.
	 */
	private BodyPreferenceElement[] makeReTrySyncElement(boolean isHtmlSupport, int bodyType,
			int truncationType, int truncationSize, int serverType) {
		BodyPreferenceElement[] bodyPreferenceElementsUpdate = null;

		// A truncationType of 9 passes a null size instead of truncationSize in every preference
		// built here. For example, HTML support, bodyType 9 and truncationType 9 give two
		// preferences, plain text then HTML, both with a null size.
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
}
