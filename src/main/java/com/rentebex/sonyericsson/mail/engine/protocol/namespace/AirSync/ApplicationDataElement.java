/*
 * Holds one synced item's ApplicationData container and converts between a parsed kXML element
 * tree and typed holders for calendar, contacts, email, tasks and notes items. Parsing goes
 * through createInstance(Element), which reads the shared static sClass to pick one nested
 * Properties parser; that parser walks the children once and files each one by tag into a public
 * field. Building goes the other way: a Properties factory wraps raw strings into element objects,
 * then an outer createInstance pairs that holder with a body, and the private constructor adds the
 * holder's fields as children in a fixed sequence. Each factory here fills exactly one of the five
 * holder fields and leaves the other four null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.NativeBodyTypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.AllDayEventElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.AppointmentReplyTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.AttendeesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.BusyStatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.DisallowNewTimeProposalElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.DtStampElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.EndTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.ExceptionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.LocationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.MeetingStatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.OnlineMeetingConfLinkElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.OnlineMeetingExternalLinkElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.OrganizerEmailElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.OrganizerNameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.ReminderElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.ResponseRequestedElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.ResponseTypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.StartTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.TimeZoneElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.UidElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.AliasElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.AnniversaryElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.AssistantNameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.AssistantPhoneNumberElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BirthdayElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.Business2PhoneNumberElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BusinessAddressCityElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BusinessAddressCountryElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BusinessAddressPostalCodeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BusinessAddressStateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BusinessAddressStreetElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BusinessFaxNumberElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BusinessPhoneNumberElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.CarPhoneNumberElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.ChildrenElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.CompanyNameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.DepartmentElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.Email1AddressElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.Email2AddressElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.Email3AddressElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.FileAsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.FirstNameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.Home2PhoneNumberElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.HomeAddressCityElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.HomeAddressCountryElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.HomeAddressPostalCodeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.HomeAddressStateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.HomeAddressStreetElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.HomeFaxNumberElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.HomePhoneNumberElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.JobTitleElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.LastNameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.MiddleNameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.MobilePhoneNumberElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.OfficeLocationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.OtherAddressCityElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.OtherAddressCountryElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.OtherAddressPostalCodeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.OtherAddressStateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.OtherAddressStreetElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.PagerNumberElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.PictureElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.RadioPhoneNumberElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.SpouseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.SuffixElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.TitleElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.WebPageElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.WeightedRankElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.YomiCompanyNameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.YomiFirstNameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.YomiLastNameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts2.AccountNameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts2.CompanyMainPhoneElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts2.CustomerIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts2.GovernmentIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts2.IMAddress2Element;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts2.IMAddress3Element;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts2.IMAddressElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts2.MMSElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts2.ManagerNameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts2.NickNameElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EASAttachmentInfo;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.CcElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.ContentClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.DateReceivedElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.DisplayToElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.FlagElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.FromElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.InternetCPIDElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.MIMEDataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.MIMESizeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.MIMETruncatedElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.MeetingRequestElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.ReadElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.ReplyToElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.ThreadTopicElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.ToElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2.ConversationIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2.ConversationIndexElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2.LastVerbExecutedElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2.LastVerbExecutionTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2.ReceivedAsBccElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2.SenderElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2.UmCallerIDElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2.UmUserNotesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.CategoriesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.LastModifiedDateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.MessageClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.SubjectElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ReplyStateInfo;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.BodySizeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.BodyTruncatedElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CompleteElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.DateCompletedElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.DueDateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.ImportanceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.IsRecurringElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.RTFElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.RecurrenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.ReminderSetElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.ReminderTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.SensitivityElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.StartDateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.UtcDueDateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.UtcStartDateElement;

import org.kxml2.kdom.Element;

/**
 * The top-level fields are final and set once in the private constructor, so instances come only
 * from the static createInstance overloads. The nested holders stay mutable through their public
 * fields, but a field changed after construction is not re-added as a child, because addChild runs
 * only inside the constructor.
 */
public final class ApplicationDataElement extends ContainerElement implements TargetNamespace {
	/**
	 * Serves as both the local tag returned by tagName and the suffix that fullName appends after
	 * the namespace value.
	 */
	public static final String ELEMENT_TAG = "ApplicationData";

	/**
	 * Shared by every instance and every thread, with no synchronisation. createInstance(Element)
	 * reads it at call time to choose which holder parser to run, so the caller must set it to the
	 * current collection's class before parsing. If it is null or matches none of the five
	 * ClassElement constants tested there, parsing yields null instead of an element.
	 */
	static ClassElement sClass;

	/**
	 * The AirSyncBase attachments handed to the constructor. The only paths that set it are the
	 * email factory and the email branch of createInstance(Element); every other path passes null.
	 * getAttachmentInfos checks it before falling back to the Email-namespace attachments.
	 */
	public final AttachmentsElement mAttachments;
	/**
	 * The AirSyncBase body added as a child between the per-class blocks. When parsing, it is the
	 * holder's mNewBody (mBody for notes). When building, it is made from the bodyType and body
	 * strings given to the outer factory.
	 */
	public final BodyElement mBody;
	/**
	 * Exactly one of these five holder references is non-null on any instance built here, and it
	 * decides which per-class children the constructor adds. getReplyStateInfo returns mEmail
	 * directly, so it is null for every item that is not an email.
	 */
	public final CalendarProperties mCalendar;
	public final ContactsProperties mContacts;
	public final EmailProperties mEmail;
	public final TasksProperties mTasks;
	public final NotesProperties mNotes;
	/**
	 * Always null on the building paths. Only createInstance(Element) fills it, from the holder's
	 * parsed NativeBodyType child. The constructor adds it after every other child.
	 */
	public final NativeBodyTypeElement mNativeBodyType;
	
	/**
	 * Groups the calendar fields. It is built either from strings through the two createInstance
	 * overloads, which enforce six required fields, or from a parsed element through
	 * createInstance(Element), which enforces none. The constructors are private, so those
	 * factories are the only way to get an instance.
	 */
	public static class CalendarProperties {
		/**
		 * These three AirSyncBase fields are set only by the element parser. The string factories
		 * and the full constructor never touch them, so they stay null on the building path.
		 */
		public NativeBodyTypeElement mNativeBodyType;
		public AttachmentsElement mNewAttachments;
		public BodyElement mNewBody;
		public AllDayEventElement mAllDayEvent;
		public AttendeesElement mAttendees;
		/**
		 * The Calendar-namespace body. It is separate from mNewBody, and the parser chooses
		 * between the two by running BodyElement.matches first.
		 */
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.BodyElement mBody;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.BodyTruncatedElement
			mBodyTruncated;
		public BusyStatusElement mBusyStatus;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoriesElement
			mCategories;
		public DtStampElement mDtStamp;
		public EndTimeElement mEndTime;
		public ExceptionsElement mExceptions;
		public LocationElement mLocation;
		public MeetingStatusElement mMeetingStatus;
		public OrganizerEmailElement mOrganizerEmail;
		public OrganizerNameElement mOrganizerName;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.RecurrenceElement
			mRecurrence;
		public ReminderElement mReminder;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.SensitivityElement
			mSensitivity;
		public StartTimeElement mStartTime;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.SubjectElement
			mSubject;
		public TimeZoneElement mTimezone;
		public UidElement mUid;
		public ResponseRequestedElement mResponseRequested;
		public AppointmentReplyTimeElement mAppointmentReplyTime;
		public ResponseTypeElement mResponseType;
		public DisallowNewTimeProposalElement mDisallowNewTimeProposal;
		public OnlineMeetingConfLinkElement mOnlineMeetingConfLink;
		public OnlineMeetingExternalLinkElement mOnlineMeetingExternalLink;
		
		/**
		 * Used only by the element parser. It starts every field at null, and the parser then
		 * fills only the fields whose tags appear.
		 */
		private CalendarProperties() {
			super();
		}

		/**
		 * Assigns every Calendar-namespace field from its parameter in one pass. It leaves
		 * mNativeBodyType, mNewAttachments and mNewBody null. Any argument may be null here;
		 * checking for required fields is the job of the calling factory.
		 */
		private CalendarProperties(AllDayEventElement allDayEvent,
									AttendeesElement attendees,
									com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.BodyElement body,
									com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.BodyTruncatedElement
										bodyTruncated,
									BusyStatusElement busyStatus,
									com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoriesElement
										categories,
									DtStampElement dtStamp,
									EndTimeElement endTime,
									ExceptionsElement exceptions,
									LocationElement location,
									MeetingStatusElement meetingStatus,
									OrganizerEmailElement organizerEmail,
									OrganizerNameElement organizerName,
									com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.RecurrenceElement
										recurrence,
									ReminderElement reminder,
									com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.SensitivityElement
										sensitivity,
									StartTimeElement startTime,
									com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.SubjectElement
										subject,
									TimeZoneElement timezone,
									UidElement uid,
									ResponseRequestedElement responseRequested,
									AppointmentReplyTimeElement appointmentReplyTime,
									ResponseTypeElement responseType,
									DisallowNewTimeProposalElement disallowNewTimeProposal,
									OnlineMeetingConfLinkElement onlineMeetingConfLink,
									OnlineMeetingExternalLinkElement onlineMeetingExternalLink){
			mAllDayEvent = allDayEvent;
			mAttendees = attendees;
			mBody = body;
			mBodyTruncated = bodyTruncated;
			mBusyStatus = busyStatus;
			mCategories = categories;
			mDtStamp = dtStamp;
			mEndTime = endTime;
			mExceptions = exceptions;
			mLocation = location;
			mMeetingStatus = meetingStatus;
			mOrganizerEmail = organizerEmail;
			mOrganizerName = organizerName;
			mRecurrence = recurrence;
			mReminder = reminder;
			mSensitivity = sensitivity;
			mStartTime = startTime;
			mSubject = subject;
			mTimezone = timezone;
			mUid = uid;
			mResponseRequested = responseRequested;
			mAppointmentReplyTime = appointmentReplyTime;
			mResponseType = responseType;
			mDisallowNewTimeProposal = disallowNewTimeProposal;
			mOnlineMeetingConfLink = onlineMeetingConfLink;
			mOnlineMeetingExternalLink = onlineMeetingExternalLink;
		}
		
		/**
		 * The shorter overload for callers that have none of the six response and online-meeting
		 * values. It forwards its nineteen arguments unchanged and passes null strings for
		 * responseRequested, appointmentReplyTime, responseType, disallowNewTimeProposal,
		 * onlineMeetingConfLink and onlineMeetingExternalLink. Those six therefore become whatever
		 * their element factories return for a null string.
		 */
		public static CalendarProperties createInstance(String allDayEvent_,
				AttendeesElement attendees,
				String body_,
				String busyStatus_,
				com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoriesElement
				categories,
				String dtStamp_,
				String endTime_,
				ExceptionsElement exceptions,
				String location_,
				String meetingStatus_,
				String organizerEmail_,
				String organizerName_,
				com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.RecurrenceElement recurrence,
				String reminder_,
				String sensitivity_,
				String startTime_,
				String subject_,
				String timezone_,
				String uid_) {
			return createInstance(allDayEvent_,
						attendees,
						body_,
						busyStatus_,
						categories,
						dtStamp_,
						endTime_,
						exceptions,
						location_,
						meetingStatus_,
						organizerEmail_,
						organizerName_,
						recurrence,
						reminder_,
						sensitivity_,
						startTime_,
						subject_,
						timezone_,
						uid_,
						null,
						null,
						null,
						null,
						null,
						null);
		}
		
		/**
		 * Converts each plain string into its Calendar element through that element's own factory.
		 * Attendees, categories, exceptions and recurrence already arrive as elements and pass
		 * straight through. Returns null when a required element is missing, otherwise a holder
		 * whose AirSyncBase fields and mBodyTruncated are left null.
		 */
		public static CalendarProperties createInstance(String allDayEvent_,
				AttendeesElement attendees,
				String body_,
				String busyStatus_,
				com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoriesElement
				categories,
				String dtStamp_,
				String endTime_,
				ExceptionsElement exceptions,
				String location_,
				String meetingStatus_,
				String organizerEmail_,
				String organizerName_,
				com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.RecurrenceElement recurrence,
				String reminder_,
				String sensitivity_,
				String startTime_,
				String subject_,
				String timezone_,
				String uid_,
				String responseRequested_,
				String appointmentReplyTime_,
				String responseType_,
				String disallowNewTimeProposal_,
				String onlineMeetingConfLink_,
				String onlineMeetingExternalLink_) {
			
			// Every conversion runs before the required check, so each element factory is called
			// even when the result is later thrown away because a required value is missing.
			AllDayEventElement allDayEvent = AllDayEventElement.createInstance(allDayEvent_);
			com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.BodyElement body = 
				com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.BodyElement.createInstance(body_);
			BusyStatusElement busyStatus = BusyStatusElement.createInstance(busyStatus_);
			DtStampElement dtStamp = DtStampElement.createInstance(dtStamp_);
			EndTimeElement endTime = EndTimeElement.createInstance(endTime_);
			LocationElement location = LocationElement.createInstance(location_);
			MeetingStatusElement meetingStatus = MeetingStatusElement.createInstance(meetingStatus_);
			OrganizerEmailElement organizerEmail = OrganizerEmailElement.createInstance(organizerEmail_);
			OrganizerNameElement organizerName = OrganizerNameElement.createInstance(organizerName_);
			ReminderElement reminder = ReminderElement.createInstance(reminder_);
			com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.SensitivityElement sensitivity = 
				com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.SensitivityElement.createInstance(sensitivity_);
			StartTimeElement startTime = StartTimeElement.createInstance(startTime_);
			com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.SubjectElement subject = 
				com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.SubjectElement.createInstance(subject_);
			TimeZoneElement timezone = TimeZoneElement.createInstance(timezone_);
			UidElement uid = UidElement.createInstance(uid_);
			ResponseRequestedElement responseRequested = ResponseRequestedElement.createInstance(responseRequested_);
			AppointmentReplyTimeElement appointmentReplyTime = AppointmentReplyTimeElement.createInstance(appointmentReplyTime_);
			ResponseTypeElement responseType = ResponseTypeElement.createInstance(responseType_);
			DisallowNewTimeProposalElement disallowNewTimeProposal = DisallowNewTimeProposalElement.createInstance(disallowNewTimeProposal_);
			OnlineMeetingConfLinkElement onlineMeetingConfLink = OnlineMeetingConfLinkElement.createInstance(onlineMeetingConfLink_);
			OnlineMeetingExternalLinkElement onlineMeetingExternalLink = OnlineMeetingExternalLinkElement.createInstance(onlineMeetingExternalLink_);

			// Declared final and assigned on exactly one branch, so the compiler guarantees the
			// method cannot return without deciding between null and a built holder.
			final CalendarProperties result;

			// BusyStatus, DtStamp, EndTime, Sensitivity, StartTime and TimeZone are required;
			// AllDayEvent, Location, Subject and the rest are optional. The test is applied to the
			// converted elements, not to the raw strings, so the factories decide what counts as
			// missing. For example, if only EndTimeElement.createInstance returned null, the whole
			// call still yields null.
			if (null == busyStatus || null == dtStamp || null == endTime || null == sensitivity || null ==  startTime || null == timezone) {
				// Prints all six raw inputs, not only the failing one, so a rejected value can be
				// found by comparing them. String.format writes a null string as the text "null".
				System.err.println(String.format("Required: BusyStatus[%s], DtStamp[%s], EndTime[%s], Sensitivity[%s], StartTime[%s], Timezone[%s]", busyStatus_, dtStamp_, endTime_, sensitivity_, startTime_, timezone_));
				result = null;
			}
			else {
				// Passes null for the BodyTruncated slot, so an outgoing calendar holder never
				// carries that element. The other values are handed over exactly as converted or
				// received.
				result = new CalendarProperties(allDayEvent,
							attendees,
							body,
							null, // mBodyTruncated
							busyStatus,
							categories,
							dtStamp,
							endTime,
							exceptions,
							location,
							meetingStatus,
							organizerEmail,
							organizerName,
							recurrence,
							reminder,
							sensitivity,
							startTime,
							subject,
							timezone,
							uid,
							responseRequested,
							appointmentReplyTime,
							responseType,
							disallowNewTimeProposal,
							onlineMeetingConfLink,
							onlineMeetingExternalLink);				
			}
			
			return result;
		}

		/**
		 * Walks the direct children once, from first to last. Each child goes to the first branch
		 * whose test it passes. A tag that matches no branch is skipped silently, and a tag that
		 * appears twice leaves the later value in the field. An element with no children yields a
		 * holder with every field null, never a null holder.
		 */
		public static CalendarProperties createInstance(Element element) {
			final CalendarProperties result = new CalendarProperties();

			final int n = element.getChildCount();

			for (int i = 0; i < n; ++i) {
				// Every child must be an Element; a text or other node here would make the cast
				// throw ClassCastException and abort the whole parse.
				final Element child = (Element) element.getChild(i);
				final String child_tag = child.getName();

				// The AirSyncBase matches tests run before any tag name is compared. Whatever
				// BodyElement.matches accepts is stored as mNewBody, and only a Body child it
				// rejects falls through to the Calendar Body branch further down.
				if (AttachmentsElement.matches(child)) {
					result.mNewAttachments = AttachmentsElement.createInstance(child);
				}
				else if (BodyElement.matches(child)) {
					result.mNewBody = BodyElement.createInstance(child);
				}
				else if (child_tag.equals("NativeBodyType")) {
					result.mNativeBodyType = NativeBodyTypeElement.createInstance(child);
				}
				else if (child_tag.equals("AllDayEvent")) {
					result.mAllDayEvent = AllDayEventElement.createInstance(child);
				}
				else if (child_tag.equals("Attendees")) {
					result.mAttendees = AttendeesElement.createInstance(child);
				}
				else if (child_tag.equals("Body")) {
					result.mBody =
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.BodyElement.createInstance(child);
				}
				else if (child_tag.equals("BodyTruncated")) {
					result.mBodyTruncated =
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.BodyTruncatedElement.createInstance(child);
				}
				else if (child_tag.equals("BusyStatus")) {
					result.mBusyStatus = BusyStatusElement.createInstance(child);
				}
				else if (child_tag.equals("Categories")) {
					result.mCategories =
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoriesElement.createInstance(child);
				}
				else if (child_tag.equals("DTStamp")) {
					result.mDtStamp = DtStampElement.createInstance(child);
				}
				else if (child_tag.equals("EndTime")) {
					result.mEndTime = EndTimeElement.createInstance(child);
				}
				else if (child_tag.equals("Exceptions")) {
					result.mExceptions = ExceptionsElement.createInstance(child);
				}
				else if (child_tag.equals("Location")) {
					result.mLocation = LocationElement.createInstance(child);
				}
				else if (child_tag.equals("MeetingStatus")) {
					result.mMeetingStatus = MeetingStatusElement.createInstance(child);
				}
				else if (child_tag.equals("Organizer_Email")) {
					result.mOrganizerEmail = OrganizerEmailElement.createInstance(child);
				}
				else if (child_tag.equals("Organizer_Name")) {
					result.mOrganizerName = OrganizerNameElement.createInstance(child);
				}
				else if (child_tag.equals("Recurrence")) {
					result.mRecurrence =
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.RecurrenceElement.createInstance(child);
				}				
				else if (child_tag.equals("Reminder_MinsBefore")) {
					result.mReminder = ReminderElement.createInstance(child);
				}
				else if (child_tag.equals("Sensitivity")) {
					result.mSensitivity =
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.SensitivityElement.createInstance(child);
				}				
				else if (child_tag.equals("StartTime")) {
					result.mStartTime = StartTimeElement.createInstance(child);
				}
				else if (child_tag.equals("Subject")) {
					result.mSubject = 
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.SubjectElement.createInstance(child);
				}				
				else if (child_tag.equals("TimeZone")) {
					result.mTimezone = TimeZoneElement.createInstance(child);
				}				
				else if (child_tag.equals("UID")) {
					result.mUid = UidElement.createInstance(child);
				}				
				else if (child_tag.equals("ResponseRequested")) {
					result.mResponseRequested = ResponseRequestedElement.createInstance(child);
				}
				else if (child_tag.equals("AppointmentReplyTime")) {
					result.mAppointmentReplyTime = AppointmentReplyTimeElement.createInstance(child);
				}
				else if (child_tag.equals("ResponseType")) {
					result.mResponseType = ResponseTypeElement.createInstance(child);
				}
				else if (child_tag.equals("DisallowNewTimeProposal")) {
					result.mDisallowNewTimeProposal = DisallowNewTimeProposalElement.createInstance(child);
				}
				else if (child_tag.equals("OnlineMeetingConfLink")) {
					result.mOnlineMeetingConfLink = OnlineMeetingConfLinkElement.createInstance(child);
				}
				else if (child_tag.equals("OnlineMeetingExternalLink")) {
					result.mOnlineMeetingExternalLink = OnlineMeetingExternalLinkElement.createInstance(child);
				}	
			}

			return result;
		}
	}

	/**
	 * Groups the contact fields from the Contacts and Contacts2 namespaces. Like the other
	 * holders, it fills the three AirSyncBase fields only when parsing from an element; the string
	 * factories leave them null.
	 */
	public static class ContactsProperties {
		public NativeBodyTypeElement mNativeBodyType;
		public AttachmentsElement mNewAttachments;
		public BodyElement mNewBody;
		public AccountNameElement mAccountName;
		public AnniversaryElement mAnniversary;
		public AssistantNameElement mAssistantName;
		public AssistantPhoneNumberElement mAssistantPhoneNumber;
		public BirthdayElement mBirthday;
		public BusinessAddressCityElement mBusinessAddressCity;
		public BusinessAddressCountryElement mBusinessAddressCountry;
		public BusinessAddressPostalCodeElement mBusinessAddressPostalCode;
		public BusinessAddressStateElement mBusinessAddressState;
		public BusinessAddressStreetElement mBusinessAddressStreet;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BodyElement mBody;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BodySizeElement mBodySize;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BodyTruncatedElement
			mBodyTruncated;
		public BusinessFaxNumberElement mBusinessFaxNumber;
		public BusinessPhoneNumberElement mBusinessPhoneNumber;
		public Business2PhoneNumberElement mBusiness2PhoneNumber;
		public CarPhoneNumberElement mCarPhoneNumber;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.CategoriesElement
			mCategories;
		public ChildrenElement mChildren;
		public CustomerIdElement mCustomerId;
		public CompanyMainPhoneElement mCompanyMainPhone;
		public CompanyNameElement mCompanyName;
		public DepartmentElement mDepartment;
		public Email1AddressElement mEmail1Address;
		public Email2AddressElement mEmail2Address;
		public Email3AddressElement mEmail3Address;
		public FileAsElement mFileAs;
		public AliasElement mAlias;
		public WeightedRankElement mWeightedRank;
		public FirstNameElement mFirstName;
		public GovernmentIdElement mGovernmentId;
		public HomeAddressCityElement mHomeAddressCity;
		public HomeAddressCountryElement mHomeAddressCountry;
		public HomeAddressPostalCodeElement mHomeAddressPostalCode;
		public HomeAddressStateElement mHomeAddressState;
		public HomeAddressStreetElement mHomeAddressStreet;
		public HomeFaxNumberElement mHomeFaxNumber;
		public HomePhoneNumberElement mHomePhoneNumber;
		public Home2PhoneNumberElement mHome2PhoneNumber;
		public IMAddressElement mIMAddress;
		public IMAddress2Element mIMAddress2;
		public IMAddress3Element mIMAddress3;
		public JobTitleElement mJobTitle;
		public LastNameElement mLastName;
		public ManagerNameElement mManagerName;
		public MiddleNameElement mMiddleName;
		public MMSElement mMMS;
		public MobilePhoneNumberElement mMobilePhoneNumber;
		public NickNameElement mNickName;
		public OfficeLocationElement mOfficeLocation;
		public OtherAddressCityElement mOtherAddressCity;
		public OtherAddressCountryElement mOtherAddressCountry;
		public OtherAddressPostalCodeElement mOtherAddressPostalCode;
		public OtherAddressStateElement mOtherAddressState;
		public OtherAddressStreetElement mOtherAddressStreet;
		public PictureElement mPicture;
		public PagerNumberElement mPagerNumber;
		public RadioPhoneNumberElement mRadioPhoneNumber;
		public SpouseElement mSpouse;
		public SuffixElement mSuffix;
		public TitleElement mTitle;
		public WebPageElement mWebPage;
		public YomiCompanyNameElement mYomiCompanyName;
		public YomiFirstNameElement mYomiFirstName;
		public YomiLastNameElement mYomiLastName;

		/**
		 * Used only by the element parser, which starts from all-null fields.
		 */
		private ContactsProperties() {
			super();
		}

		/**
		 * Assigns every Contacts and Contacts2 field from its parameter without checks; null is
		 * accepted for any of them.
		 */
		private ContactsProperties(AccountNameElement accountName,
									AnniversaryElement anniversary,
									AssistantNameElement assistantName,
									AssistantPhoneNumberElement assistantPhoneNumber,
									BirthdayElement birthday,
									BusinessAddressCityElement businessAddressCity,
									BusinessAddressCountryElement businessAddressCountry,
									BusinessAddressPostalCodeElement businessAddressPostalCode,
									BusinessAddressStateElement businessAddressState,
									BusinessAddressStreetElement businessAddressStreet,
									com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BodyElement body,
									com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BodySizeElement bodySize,
									com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BodyTruncatedElement
										bodyTruncated,
									BusinessFaxNumberElement businessFaxNumber,
									BusinessPhoneNumberElement businessPhoneNumber,
									Business2PhoneNumberElement business2PhoneNumber,
									CarPhoneNumberElement carPhoneNumber,
									com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.CategoriesElement
										categories,
									ChildrenElement children,
									CompanyMainPhoneElement companyMainPhone,
									CompanyNameElement companyName,
									CustomerIdElement customerId,
									DepartmentElement department,
									Email1AddressElement email1Address,
									Email2AddressElement email2Address,
									Email3AddressElement email3Address,
									FileAsElement fileAs,
									AliasElement alias,
									WeightedRankElement weightedRank,
									FirstNameElement firstName,
									GovernmentIdElement governmentId,
									HomeAddressCityElement homeAddressCity,
									HomeAddressCountryElement homeAddressCountry,
									HomeAddressPostalCodeElement homeAddressPostalCode,
									HomeAddressStateElement homeAddressState,
									HomeAddressStreetElement homeAddressStreet,
									HomeFaxNumberElement homeFaxNumber,
									HomePhoneNumberElement homePhoneNumber,
									Home2PhoneNumberElement home2PhoneNumber,
									IMAddressElement imAddress,
									IMAddress2Element imAddress2,
									IMAddress3Element imAddress3,
									JobTitleElement jobTitle,
									LastNameElement lastName,
									ManagerNameElement managerName,
									MiddleNameElement middleName,
									MMSElement mms,
									MobilePhoneNumberElement mobilePhoneNumber,
									NickNameElement nickName,
									OfficeLocationElement officeLocation,
									OtherAddressCityElement otherAddressCity,
									OtherAddressCountryElement otherAddressCountry,
									OtherAddressPostalCodeElement otherAddressPostalCode,
									OtherAddressStateElement otherAddressState,
									OtherAddressStreetElement otherAddressStreet,
									PagerNumberElement pagerNumber,
									PictureElement picture,
									RadioPhoneNumberElement radioPhoneNumber,
									SpouseElement spouse,
									SuffixElement suffix,
									TitleElement title,
									WebPageElement webPage,
									YomiCompanyNameElement yomiCompanyName,
									YomiFirstNameElement yomiFirstName,
									YomiLastNameElement yomiLastName) {
			mAccountName=    accountName;
			mAnniversary = anniversary;
			mAssistantName = assistantName;
			mAssistantPhoneNumber = assistantPhoneNumber;
			mBirthday = birthday;
			mBusinessAddressCity = businessAddressCity;
			mBusinessAddressCountry = businessAddressCountry;
			mBusinessAddressPostalCode = businessAddressPostalCode;
			mBusinessAddressState = businessAddressState;
			mBusinessAddressStreet = businessAddressStreet;
			mBody = body;
			mBodySize=            bodySize;
			mBodyTruncated =    bodyTruncated;
			mBusinessFaxNumber = businessFaxNumber;
			mBusinessPhoneNumber = businessPhoneNumber;
			mBusiness2PhoneNumber =  business2PhoneNumber;
			mCarPhoneNumber = carPhoneNumber;
			mCategories = categories;
			mChildren = children;
			mCustomerId =          customerId;
			mCompanyMainPhone =   companyMainPhone ;
			mCompanyName = companyName;
			mDepartment = department;
			mEmail1Address = email1Address;
			mEmail2Address = email2Address;
			mEmail3Address = email3Address;
			mFileAs = fileAs;
			mAlias = alias;
			mWeightedRank =   weightedRank;
			mFirstName = firstName;
			mGovernmentId=         governmentId ;
			mHomeAddressCity = homeAddressCity;
			mHomeAddressCountry = homeAddressCountry;
			mHomeAddressPostalCode = homeAddressPostalCode;
			mHomeAddressState = homeAddressState;
			mHomeAddressStreet = homeAddressStreet;
			mHomeFaxNumber = homeFaxNumber;
			mHomePhoneNumber = homePhoneNumber;
			mHome2PhoneNumber =    home2PhoneNumber;
			mIMAddress = imAddress;
			mIMAddress2 =      imAddress2;
			mIMAddress3 =          imAddress3;
			mJobTitle = jobTitle;
			mLastName = lastName;
			mManagerName =   managerName ;
			mMiddleName = middleName;
			mMMS = mms;
			mMobilePhoneNumber = mobilePhoneNumber;
			mNickName =   nickName;
			mOfficeLocation = officeLocation;
			mOtherAddressCity = otherAddressCity;
			mOtherAddressCountry = otherAddressCountry;
			mOtherAddressPostalCode = otherAddressPostalCode;
			mOtherAddressState = otherAddressState;
			mOtherAddressStreet = otherAddressStreet;
			mPicture = picture;
			mPagerNumber = pagerNumber;
			mRadioPhoneNumber = radioPhoneNumber;
			mSpouse = spouse;
			mSuffix = suffix;
			mTitle = title;
			mWebPage = webPage;
			mYomiCompanyName = yomiCompanyName;
			mYomiFirstName = yomiFirstName;
			mYomiLastName = yomiLastName;
		}
		
		/**
		 * Variant without the alias and weightedRank parameters. It forwards everything else in
		 * order and passes null strings for those two, which then go through AliasElement and
		 * WeightedRankElement factories like any other value.
		 */
		public static ContactsProperties createInstance(String accountName,
						String anniversary,
						String assistantName,
						String assistantPhoneNumber,
						String birthday,
						String businessAddressCity,
						String businessAddressCountry,
						String businessAddressPostalCode,
						String businessAddressState,
						String businessAddressStreet,
						String body,
						String businessFaxNumber,
						String businessPhoneNumber,
						String business2PhoneNumber,
						String carPhoneNumber,
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.CategoriesElement 	// mCategories
							categories,
						ChildrenElement children,
						String companyMainPhone,
						String companyName,
						String customerId,
						String department,
						String email1Address,
						String email2Address,
						String email3Address,
						String fileAs,
						String firstName,
						String governmentId,
						String homeAddressCity,
						String homeAddressCountry,
						String homeAddressPostalCode,
						String homeAddressState,
						String homeAddressStreet,
						String homeFaxNumber,
						String homePhoneNumber,
						String home2PhoneNumber,
						String imAddress,
						String imAddress2,
						String imAddress3,
						String jobTitle,
						String lastName,
						String managerName,
						String middleName,
						String mms,
						String mobilePhoneNumber,
						String nickName,
						String officeLocation,
						String otherAddressCity,
						String otherAddressCountry,
						String otherAddressPostalCode,
						String otherAddressState,
						String otherAddressStreet,
						String pagerNumber,
						byte[] picture,
						String radioPhoneNumber,
						String spouse,
						String suffix,
						String title,
						String webPage,
						String yomiCompanyName,
						String yomiFirstName,
						String yomiLastName) {
			return createInstance(accountName,
					anniversary,
					assistantName,
					assistantPhoneNumber,
					birthday,
					businessAddressCity,
					businessAddressCountry,
					businessAddressPostalCode,
					businessAddressState,
					businessAddressStreet,
					body,
					businessFaxNumber,
					businessPhoneNumber,
					business2PhoneNumber,
					carPhoneNumber,
					categories,
					children,
					companyMainPhone,
					companyName,
					customerId,
					department,
					email1Address,
					email2Address,
					email3Address,
					fileAs,
					null,                    	// alias
					null,                     	// weightedRank
					firstName,
					governmentId,
					homeAddressCity,
					homeAddressCountry,
					homeAddressPostalCode,
					homeAddressState,
					homeAddressStreet,
					homeFaxNumber,
					homePhoneNumber,
					home2PhoneNumber,
					imAddress,
					imAddress2,
					imAddress3,
					jobTitle,
					lastName,
					managerName,
					middleName,
					mms,
					mobilePhoneNumber,
					nickName,
					officeLocation,
					otherAddressCity,
					otherAddressCountry,
					otherAddressPostalCode,
					otherAddressState,
					otherAddressStreet,
					pagerNumber,
					picture,
					radioPhoneNumber,
					spouse,
					suffix,
					title,
					webPage,
					yomiCompanyName,
					yomiFirstName,
					yomiLastName);
		}
		
		/**
		 * Has no required-field check, so it never returns null. It wraps each string with its
		 * element factory and passes categories and children through as ready-made elements. The
		 * picture arrives as raw bytes and is handed to PictureElement.createInstance.
		 */
		public static ContactsProperties createInstance(String accountName,
						String anniversary,
						String assistantName,
						String assistantPhoneNumber,
						String birthday,
						String businessAddressCity,
						String businessAddressCountry,
						String businessAddressPostalCode,
						String businessAddressState,
						String businessAddressStreet,
						String body,
						String businessFaxNumber,
						String businessPhoneNumber,
						String business2PhoneNumber,
						String carPhoneNumber,
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.CategoriesElement 	// mCategories
							categories,
						ChildrenElement children,
						String companyMainPhone,
						String companyName,
						String customerId,
						String department,
						String email1Address,
						String email2Address,
						String email3Address,
						String fileAs,
						String alias,
						String weightedRank,
						String firstName,
						String governmentId,
						String homeAddressCity,
						String homeAddressCountry,
						String homeAddressPostalCode,
						String homeAddressState,
						String homeAddressStreet,
						String homeFaxNumber,
						String homePhoneNumber,
						String home2PhoneNumber,
						String imAddress,
						String imAddress2,
						String imAddress3,
						String jobTitle,
						String lastName,
						String managerName,
						String middleName,
						String mms,
						String mobilePhoneNumber,
						String nickName,
						String officeLocation,
						String otherAddressCity,
						String otherAddressCountry,
						String otherAddressPostalCode,
						String otherAddressState,
						String otherAddressStreet,
						String pagerNumber,
						byte[] picture,
						String radioPhoneNumber,
						String spouse,
						String suffix,
						String title,
						String webPage,
						String yomiCompanyName,
						String yomiFirstName,
						String yomiLastName) {
			// BodySize and BodyTruncated are always null on this path; they can only be filled by
			// the element parser.
			return new ContactsProperties(
						AccountNameElement.createInstance(accountName),
						AnniversaryElement.createInstance(anniversary),
						AssistantNameElement.createInstance(assistantName),
						AssistantPhoneNumberElement.createInstance(assistantPhoneNumber),
						BirthdayElement.createInstance(birthday),
						BusinessAddressCityElement.createInstance(businessAddressCity),
						BusinessAddressCountryElement.createInstance(businessAddressCountry),
						BusinessAddressPostalCodeElement.createInstance(businessAddressPostalCode),
						BusinessAddressStateElement.createInstance(businessAddressState),
						BusinessAddressStreetElement.createInstance(businessAddressStreet),
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BodyElement.createInstance(body),
						null,             // bodySize
						null,             // bodyTruncated
						BusinessFaxNumberElement.createInstance(businessFaxNumber),
						BusinessPhoneNumberElement.createInstance(businessPhoneNumber),
						Business2PhoneNumberElement.createInstance(business2PhoneNumber),
						CarPhoneNumberElement.createInstance(carPhoneNumber),
						categories, 	// mCategories
						children,
						CompanyMainPhoneElement.createInstance(companyMainPhone),
						CompanyNameElement.createInstance(companyName),
						CustomerIdElement.createInstance(customerId),
						DepartmentElement.createInstance(department),
						Email1AddressElement.createInstance(email1Address),
						Email2AddressElement.createInstance(email2Address),
						Email3AddressElement.createInstance(email3Address),
						FileAsElement.createInstance(fileAs),
						AliasElement.createInstance(alias),
						WeightedRankElement.createInstance(weightedRank),
						FirstNameElement.createInstance(firstName),
						GovernmentIdElement.createInstance(governmentId),
						HomeAddressCityElement.createInstance(homeAddressCity),
						HomeAddressCountryElement.createInstance(homeAddressCountry),
						HomeAddressPostalCodeElement.createInstance(homeAddressPostalCode),
						HomeAddressStateElement.createInstance(homeAddressState),
						HomeAddressStreetElement.createInstance(homeAddressStreet),
						HomeFaxNumberElement.createInstance(homeFaxNumber),
						HomePhoneNumberElement.createInstance(homePhoneNumber),
						Home2PhoneNumberElement.createInstance(home2PhoneNumber),
						IMAddressElement.createInstance(imAddress),
						IMAddress2Element.createInstance(imAddress2),
						IMAddress3Element.createInstance(imAddress3),
						JobTitleElement.createInstance(jobTitle),
						LastNameElement.createInstance(lastName),
						ManagerNameElement.createInstance(managerName),
						MiddleNameElement.createInstance(middleName),
						MMSElement.createInstance(mms),
						MobilePhoneNumberElement.createInstance(mobilePhoneNumber),
						NickNameElement.createInstance(nickName),
						OfficeLocationElement.createInstance(officeLocation),
						OtherAddressCityElement.createInstance(otherAddressCity),
						OtherAddressCountryElement.createInstance(otherAddressCountry),
						OtherAddressPostalCodeElement.createInstance(otherAddressPostalCode),
						OtherAddressStateElement.createInstance(otherAddressState),
						OtherAddressStreetElement.createInstance(otherAddressStreet),
						PagerNumberElement.createInstance(pagerNumber),
						PictureElement.createInstance(picture),
						RadioPhoneNumberElement.createInstance(radioPhoneNumber),
						SpouseElement.createInstance(spouse),
						SuffixElement.createInstance(suffix),
						TitleElement.createInstance(title),
						WebPageElement.createInstance(webPage),
						YomiCompanyNameElement.createInstance(yomiCompanyName),
						YomiFirstNameElement.createInstance(yomiFirstName),
						YomiLastNameElement.createInstance(yomiLastName));
		}

		/**
		 * Follows the same single pass as the calendar parser: AirSyncBase matches first, then
		 * exact tag names. Unknown tags are skipped, and a repeated tag keeps its last value. An
		 * empty element still produces a non-null holder.
		 */
		public static ContactsProperties createInstance(Element element) {		
			final ContactsProperties result =  new ContactsProperties();

			final int n = element.getChildCount();

			for (int i = 0; i < n; ++i) {
				final Element child = (Element) element.getChild(i);
				final String child_tag = child.getName();
		
				if (AttachmentsElement.matches(child)) {
					result.mNewAttachments = AttachmentsElement.createInstance(child);
				}
				else if (BodyElement.matches(child)) {
					result.mNewBody = BodyElement.createInstance(child);
				}
				else if (child_tag.equals("NativeBodyType")) {
					result.mNativeBodyType = NativeBodyTypeElement.createInstance(child);
				}
				else if (child_tag.equals("AccountName")) {
					result.mAccountName = AccountNameElement.createInstance(child);
				}
				else if (child_tag.equals("Anniversary")) {
					result.mAnniversary = AnniversaryElement.createInstance(child);
				}
				else if (child_tag.equals("AssistantName")) {
					result.mAssistantName = AssistantNameElement.createInstance(child);
				}
				else if (child_tag.equals("AssistantTelephoneNumber")) {
					result.mAssistantPhoneNumber = AssistantPhoneNumberElement.createInstance(child);
				}
				else if (child_tag.equals("Birthday")) {
					result.mBirthday = BirthdayElement.createInstance(child);
				}
				else if (child_tag.equals("BusinessAddressCity")) {
					result.mBusinessAddressCity = BusinessAddressCityElement.createInstance(child);
				}
				else if (child_tag.equals("BusinessAddressCountry")) {
					result.mBusinessAddressCountry = BusinessAddressCountryElement.createInstance(child);
				}
				else if (child_tag.equals("BusinessAddressPostalCode")) {
					result.mBusinessAddressPostalCode = BusinessAddressPostalCodeElement.createInstance(child);
				}
				else if (child_tag.equals("BusinessAddressState")) {
					result.mBusinessAddressState = BusinessAddressStateElement.createInstance(child);
				}
				else if (child_tag.equals("BusinessAddressStreet")) {
					result.mBusinessAddressStreet = BusinessAddressStreetElement.createInstance(child);
				}
				else if (child_tag.equals("Body")) {
					result.mBody = com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BodyElement.createInstance(child);
				}
				else if (child_tag.equals("BodySize")) {
					result.mBodySize = com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BodySizeElement.createInstance(child);
				}
				else if (child_tag.equals("BodyTruncated")) {										
					result.mBodyTruncated = com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.BodyTruncatedElement.createInstance(child);
				}
				else if (child_tag.equals("BusinessFaxNumber")) {
					result.mBusinessFaxNumber = BusinessFaxNumberElement.createInstance(child);
				}
				else if (child_tag.equals("BusinessTelephoneNumber")) {
					result.mBusinessPhoneNumber = BusinessPhoneNumberElement.createInstance(child);
				}
				else if (child_tag.equals("Business2TelephoneNumber")) {									
					result.mBusiness2PhoneNumber = Business2PhoneNumberElement.createInstance(child);
				}				
				else if (child_tag.equals("CarTelephoneNumber")) {
					result.mCarPhoneNumber = CarPhoneNumberElement.createInstance(child);
				}
				else if (child_tag.equals("Categories")) {
					result.mCategories = 
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.CategoriesElement.createInstance(child);
				}
				else if (child_tag.equals("Children")) {
					result.mChildren = ChildrenElement.createInstance(child);
				}
				else if (child_tag.equals("CompanyMainPhone")) {
					result.mCompanyMainPhone = CompanyMainPhoneElement.createInstance(child);
				}
				else if (child_tag.equals("CompanyName")) {
					result.mCompanyName = CompanyNameElement.createInstance(child);
				}
				else if (child_tag.equals("CustomerId")) {
					result.mCustomerId = CustomerIdElement.createInstance(child);
				}
				else if (child_tag.equals("Department")) {
					result.mDepartment = DepartmentElement.createInstance(child);
				}
				else if (child_tag.equals("Email1Address")) {
					result.mEmail1Address = Email1AddressElement.createInstance(child);
				}
				else if (child_tag.equals("Email2Address")) {
					result.mEmail2Address = Email2AddressElement.createInstance(child);
				}
				else if (child_tag.equals("Email3Address")) {
					result.mEmail3Address = Email3AddressElement.createInstance(child);
				}
				else if (child_tag.equals("FileAs")) {
					result.mFileAs = FileAsElement.createInstance(child);
				}
				else if (child_tag.equals("Alias")) {
					result.mAlias = AliasElement.createInstance(child);
				}
				else if (child_tag.equals("WeightedRank")) {
					result.mWeightedRank = WeightedRankElement.createInstance(child);
				}
				else if (child_tag.equals("FirstName")) {
					result.mFirstName = FirstNameElement.createInstance(child);
				}
				else if (child_tag.equals("GovernmentId")) {
					result.mGovernmentId = GovernmentIdElement.createInstance(child);
				}				
				else if (child_tag.equals("HomeAddressCity")) {
					result.mHomeAddressCity = HomeAddressCityElement.createInstance(child);
				}
				else if (child_tag.equals("HomeAddressCountry")) {
					result.mHomeAddressCountry = HomeAddressCountryElement.createInstance(child);
				}
				else if (child_tag.equals("HomeAddressPostalCode")) {
					result.mHomeAddressPostalCode = HomeAddressPostalCodeElement.createInstance(child);
				}
				else if (child_tag.equals("HomeAddressState")) {
					result.mHomeAddressState = HomeAddressStateElement.createInstance(child);
				}
				else if (child_tag.equals("HomeAddressStreet")) {
					result.mHomeAddressStreet = HomeAddressStreetElement.createInstance(child);
				}
				else if (child_tag.equals("HomeFaxNumber")) {
					result.mHomeFaxNumber = HomeFaxNumberElement.createInstance(child);
				}				
				else if (child_tag.equals("HomeTelephoneNumber")) {
					result.mHomePhoneNumber = HomePhoneNumberElement.createInstance(child);
				}
				else if (child_tag.equals("Home2TelephoneNumber")) {
					result.mHome2PhoneNumber = Home2PhoneNumberElement.createInstance(child);
				}
				else if (child_tag.equals("IMAddress")) {
					result.mIMAddress = IMAddressElement.createInstance(child);
				}
				else if (child_tag.equals("IMAddress2")) {
					result.mIMAddress2 = IMAddress2Element.createInstance(child);
				}
				else if (child_tag.equals("IMAddress3")) {
					result.mIMAddress3 = IMAddress3Element.createInstance(child);
				}
				else if (child_tag.equals("JobTitle")) {
					result.mJobTitle = JobTitleElement.createInstance(child);
				}
				else if (child_tag.equals("LastName")) {
					result.mLastName = LastNameElement.createInstance(child);
				}
				else if (child_tag.equals("ManagerName")) {
					result.mManagerName = ManagerNameElement.createInstance(child);
				}
				else if (child_tag.equals("MiddleName")) {
					result.mMiddleName = MiddleNameElement.createInstance(child);
				}
				else if (child_tag.equals("MMS")) {
					result.mMMS = MMSElement.createInstance(child);
				}
				else if (child_tag.equals("MobileTelephoneNumber")) {
					result.mMobilePhoneNumber = MobilePhoneNumberElement.createInstance(child);
				}
				else if (child_tag.equals("NickName")) {
					result.mNickName = NickNameElement.createInstance(child);
				}
				else if (child_tag.equals("OfficeLocation")) {
					result.mOfficeLocation = OfficeLocationElement.createInstance(child);
				}
				else if (child_tag.equals("OtherAddressCity")) {
					result.mOtherAddressCity = OtherAddressCityElement.createInstance(child);
				}
				else if (child_tag.equals("OtherAddressCountry")) {
					result.mOtherAddressCountry = OtherAddressCountryElement.createInstance(child);
				}
				else if (child_tag.equals("OtherAddressPostalCode")) {
					result.mOtherAddressPostalCode = OtherAddressPostalCodeElement.createInstance(child);
				}
				else if (child_tag.equals("OtherAddressState")) {
					result.mOtherAddressState = OtherAddressStateElement.createInstance(child);
				}
				else if (child_tag.equals("OtherAddressStreet")) {
					result.mOtherAddressStreet = OtherAddressStreetElement.createInstance(child);
				}
				else if (child_tag.equals("PagerNumber")) {
					result.mPagerNumber = PagerNumberElement.createInstance(child);
				}
				else if (child_tag.equals("Picture")) {
					result.mPicture = PictureElement.createInstance(child);
				}
				else if (child_tag.equals("RadioTelephoneNumber")) {
					result.mRadioPhoneNumber = RadioPhoneNumberElement.createInstance(child);
				}
				else if (child_tag.equals("Spouse")) {
					result.mSpouse = SpouseElement.createInstance(child);
				}
				else if (child_tag.equals("Suffix")) {
					result.mSuffix = SuffixElement.createInstance(child);
				}
				else if (child_tag.equals("Title")) {
					result.mTitle = TitleElement.createInstance(child);
				}
				else if (child_tag.equals("Webpage")) {
					result.mWebPage = WebPageElement.createInstance(child);
				}
				else if (child_tag.equals("YomiCompanyName")) {
					result.mYomiCompanyName = YomiCompanyNameElement.createInstance(child);
				}
				else if (child_tag.equals("YomiFirstName")) {
					result.mYomiFirstName = YomiFirstNameElement.createInstance(child);
				}
				else if (child_tag.equals("YomiLastName")) {
					result.mYomiLastName = YomiLastNameElement.createInstance(child);
				}
			}			
			return result;
		}
	}

	/**
	 * Groups the email fields from the Email and Email2 namespaces. It also serves as the
	 * ReplyStateInfo returned by getReplyStateInfo, deriving reply action and time from
	 * LastVerbExecuted and LastVerbExecutionTime. Unlike the other holders, its constructors are
	 * public or package-private, so it can be built directly as well as through its factories.
	 */
	public static class EmailProperties implements ReplyStateInfo {
		public NativeBodyTypeElement mNativeBodyType;
		public AttachmentsElement mNewAttachments;
		public BodyElement mNewBody;
		/**
		 * The Email-namespace attachments. They are distinct from mNewAttachments, and
		 * getAttachmentInfos only falls back to them when the container's own AirSyncBase
		 * attachments are null.
		 */
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.AttachmentsElement 
			mAttachments;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodyElement mBody;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodySizeElement mBodySize;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodyTruncatedElement 
			mBodyTruncated;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.CategoriesElement 
			mCategories;
		public ContentClassElement mContentClass;
		public CcElement mCc;
		public DateReceivedElement mDateReceived;
		public DisplayToElement mDisplayTo;
		public FlagElement mFlag;
		public FromElement mFrom;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.ImportanceElement 
			mImportance;
		public InternetCPIDElement mInternetCPID;
		public MeetingRequestElement mMeetingRequest;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.MessageClassElement 
			mMessageClass;
		public MIMEDataElement mMimeData;
		public MIMESizeElement mMimeSize;
		public MIMETruncatedElement mMimeTruncated;
		public ReadElement mRead;
		public ReplyToElement mReplyTo;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.SubjectElement mSubject;
		public ThreadTopicElement mThreadTopic;
		public ToElement mTo;
		public UmCallerIDElement mUmCallerID;
		public UmUserNotesElement mUmUserNotes;
		public ConversationIdElement mConversationId;
		public ConversationIndexElement mConversationIndex;

		/**
		 * These Email2 fields feed getReplyAction and getReplyTime and are otherwise only added as
		 * children. Only the full constructor or the element parser sets them.
		 */
		public LastVerbExecutedElement mLastVerbExecuted;
		public LastVerbExecutionTimeElement mLastVerbExecutionTime;
		public ReceivedAsBccElement mReceivedAsBcc;
		public SenderElement mSender;

		/**
		 * Leaves every field null. The element parser uses it before filling fields from the
		 * children.
		 */
		public EmailProperties() {
			super();
		}

		/**
		 * The constructor without Email2 values. It forwards its twenty-three arguments in order
		 * and passes null for the eight Email2 fields, from umCallerID through sender.
		 */
		public EmailProperties(com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.AttachmentsElement attachments,
							   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodyElement body,
							   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodySizeElement
									   bodySize,
							   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodyTruncatedElement
									   bodyTruncated,
							   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.CategoriesElement
									   categoires,
								ContentClassElement contentClass,
							   CcElement cc,
							   DateReceivedElement dateReceived,
							   DisplayToElement displayTo,
							   FlagElement flag,
							   FromElement from,
							   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.ImportanceElement
									   importance,
							   InternetCPIDElement internetCPID,
							   MeetingRequestElement meetingRequest,
							   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.MessageClassElement
									   messageClass,
							   MIMEDataElement mimeData,
							   MIMESizeElement mimeSize,
							   MIMETruncatedElement mimeTruncated,
							   ReadElement read,
							   ReplyToElement replyTo,
							   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.SubjectElement subject,
							   ThreadTopicElement threadTopic,
							   ToElement to){

			this(attachments,
				 body,
				 bodySize,
				 bodyTruncated,
				 categoires,
				 contentClass,
				 cc,
				 dateReceived,
				 displayTo,
				 flag,
				 from,
				 importance,
				 internetCPID,
				 meetingRequest,
				 messageClass,
				 mimeData,
				 mimeSize,
				 mimeTruncated,
				 read,
				 replyTo,
				 subject,
				 threadTopic,
				 to,
				 null,
				 null,
				 null,
				 null,
				 null,
				 null,
				 null,
				 null);

		}
		
		/**
		 * The full constructor that the other three constructors end in. It assigns each parameter
		 * to the field of the same meaning without checks; note that categoires feeds mCategories.
		 * It does not touch mNativeBodyType, mNewAttachments or mNewBody.
		 */
		public EmailProperties(com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.AttachmentsElement 	attachments,
					   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodyElement 				body,
					   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodySizeElement 		bodySize,
					   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodyTruncatedElement 	bodyTruncated,
					   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.CategoriesElement 		categoires,
					   ContentClassElement 																	contentClass,
					   CcElement 																			cc,
					   DateReceivedElement 																	dateReceived,
					   DisplayToElement 																	displayTo,
					   FlagElement 																			flag,
					   FromElement 																			from,
					   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.ImportanceElement 		importance,
					   InternetCPIDElement 																	internetCPID,
					   MeetingRequestElement 																meetingRequest,
					   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.MessageClassElement 	messageClass,
					   MIMEDataElement 																		mimeData,
					   MIMESizeElement 																		mimeSize,
					   MIMETruncatedElement 																mimeTruncated,
					   ReadElement 																			read,
					   ReplyToElement 																		replyTo,
					   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.SubjectElement 			subject,
					   ThreadTopicElement 																	threadTopic,
					   ToElement 																			to,
					   UmCallerIDElement																	umCallerID,
					   UmUserNotesElement																	umUserNotes,
					   ConversationIdElement																conversationId,
					   ConversationIndexElement																conversationIndex,
					   LastVerbExecutedElement																lastVerbExecuted,
					   LastVerbExecutionTimeElement															lastVerbExecutionTime,
					   ReceivedAsBccElement																	receivedAsBcc,
					   SenderElement																		sender){
			mAttachments = attachments;
			mBody = body;
			mBodySize=             bodySize;
			mBodyTruncated =      bodyTruncated;
			mCategories = categoires;
			mContentClass =            contentClass;
			mCc = cc;
			mDateReceived = dateReceived;
			mDisplayTo = displayTo;
			mFlag = flag;
			mFrom = from;
			mImportance = importance;
			mInternetCPID =             internetCPID;
			mMeetingRequest = meetingRequest;
			mMessageClass = messageClass;
			mMimeData = mimeData;
			mMimeSize = mimeSize;
			mMimeTruncated = mimeTruncated;
			mRead = read;
			mReplyTo = replyTo;
			mSubject = subject;
			mThreadTopic = threadTopic;
			mTo = to;
			mUmCallerID = umCallerID;
			mUmUserNotes = umUserNotes;
			mConversationId = conversationId;
			mConversationIndex = conversationIndex;
			mLastVerbExecuted = lastVerbExecuted;
			mLastVerbExecutionTime = lastVerbExecutionTime;
			mReceivedAsBcc = receivedAsBcc;
			mSender = sender;
		}
		
		/**
		 * A shorter constructor for callers that only have addressing, body and state. It passes
		 * null for contentClass, displayTo, flag, internetCPID, meetingRequest, mimeData,
		 * mimeSize, mimeTruncated and threadTopic, and goes through the twenty-three argument
		 * constructor, so the Email2 fields are null too.
		 */
		EmailProperties(com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.AttachmentsElement attachments,
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodyElement body,
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodySizeElement
								bodySize,
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodyTruncatedElement
								bodyTruncated,
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.CategoriesElement
								categories,
						CcElement cc,
						DateReceivedElement dateReceived,
						FromElement from,
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.ImportanceElement
								importance,
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.MessageClassElement
								messageClass,
						ReadElement read,
						ReplyToElement replyTo,
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.SubjectElement subject,
						ToElement to) {
			this(attachments,
				 body,
				 bodySize,
				 bodyTruncated,
				 categories,
				 null,
				 cc,
				 dateReceived,
				 null,
				 null,
				 from,
				 importance,
				 null,
				 null,
				 messageClass,
				 null,
				 null,
				 null,
				 read,
				 replyTo,
				 subject,
				 null,
				 to);
		}

		
        /**
         * Builds from plain strings. Most strings are wrapped with direct constructor calls.
         * Importance goes through getInstance, and MIMESize, MIMETruncated and Read go through
         * createInstance, so only those four can yield a value other than a fresh wrapper.
         * Attachments, categories, flag and meetingRequest arrive as elements.
         */
        EmailProperties(com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.AttachmentsElement attachments,
					   String body,
					   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.CategoriesElement categories,
					   String contentClass,
					   String cc,
					   String dateReceived,
					   String displayTo,
					   FlagElement flag,
					   String from,
					   String importance,
					   String internetCPID,
					   MeetingRequestElement meetingRequest,
					   String messageClass,
					   String mimeData,
					   String mimeSize,
					   String mimeTruncated,
					   String read,
					   String replyTo,
					   String subject,
					   String threadTopic,
					   String to) {
			// BodySize and BodyTruncated are passed as null, so a holder built from strings never
			// carries them.
			this(attachments,
				 new com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodyElement(body),
				 null,
				 null,
				 categories,
				 new ContentClassElement(contentClass),
				 new CcElement(cc),
				 new DateReceivedElement(dateReceived),
				 new DisplayToElement(displayTo),
				 flag,
				 new FromElement(from),
				 com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.ImportanceElement
						   .getInstance(importance),
				 new InternetCPIDElement(internetCPID),
				 meetingRequest,
				 new com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.MessageClassElement(messageClass),
				 new MIMEDataElement(mimeData),
				 MIMESizeElement.createInstance(mimeSize),
				 MIMETruncatedElement.createInstance(mimeTruncated),
				 ReadElement.createInstance(read),
				 new ReplyToElement(replyTo),
				 new com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.SubjectElement(subject),
				 new ThreadTopicElement(threadTopic),
				 new ToElement(to));
		}

		/**
		 * Builds a holder that carries only read state, flag and categories; every other slot is
		 * null. It returns null only when both read and flag are null. For example, a non-null
		 * read with a null flag still succeeds, and categories alone are not enough.
		 */
		public static EmailProperties createInstance(ReadElement read,
											   FlagElement flag,
											   com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.CategoriesElement
											   categories) {
			final EmailProperties result;

			if (null == read && null == flag) {
				// Both values printed here are null whenever this line runs.
				System.err.println(String.format("Required: Read[%s], Flag[%s]", read, flag));
				result = null;
			}
			else {
				result = new EmailProperties(null,
											 null,
											 null,
											 null,
											 categories,
											 null,
											 null,
											 null,
											 null,
											 flag,
											 null,
											 null,
											 null,
											 null,
											 null,
											 null,
											 null,
											 null,
											 read,
											 null,
											 null,
											 null,
											 null);
			}

			return result;
		}

		/**
		 * Follows the same single pass as the other parsers: AirSyncBase attachments and body are
		 * claimed first, so an Attachments or Body child reaches the Email-namespace branches only
		 * if the matches tests reject it. Unknown tags are skipped, and a repeated tag keeps its
		 * last value.
		 */
		public static EmailProperties createInstance(Element element) {
			final EmailProperties result = new EmailProperties();

			final int n = element.getChildCount();

			for (int i = 0; i < n; ++i) {
				final Element child = (Element) element.getChild(i);
				final String child_tag = child.getName();

				if (AttachmentsElement.matches(child)) {
					result.mNewAttachments = AttachmentsElement.createInstance(child);
				}
				else if (BodyElement.matches(child)) {
					result.mNewBody = BodyElement.createInstance(child);
				}
				else if (child_tag.equals("NativeBodyType")) {
					result.mNativeBodyType = NativeBodyTypeElement.createInstance(child);
				}
				else if (child_tag.equals("Attachments")) {
					result.mAttachments =
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.AttachmentsElement.createInstance
							(child);
				}
				else if (child_tag.equals("Body")) {
					result.mBody =
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodyElement.createInstance(child);
				}
				else if (child_tag.equals("BodySize")) {
					result.mBodySize =
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodySizeElement.createInstance
							(child);
				}
				else if (child_tag.equals("BodyTruncated")) {
					result.mBodyTruncated =
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.BodyTruncatedElement
							.createInstance(child);
				}
				else if (child_tag.equals("Categories")) {
					result.mCategories =
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.CategoriesElement.createInstance
							(child);
				}
				else if (child_tag.equals("ContentClass")) {
					result.mContentClass = ContentClassElement.createInstance(child);
				}
				else if (child_tag.equals("CC")) {
					result.mCc = CcElement.createInstance(child);
				}
				else if (child_tag.equals("DateReceived")) {
					result.mDateReceived = DateReceivedElement.createInstance(child);
				}
				else if (child_tag.equals("DisplayTo")) {
					result.mDisplayTo = DisplayToElement.createInstance(child);
				}
				else if (child_tag.equals("Flag")) {
					result.mFlag = FlagElement.createInstance(child);
				}
				else if (child_tag.equals("From")) {
					result.mFrom = FromElement.createInstance(child);
				}
				else if (child_tag.equals("Importance")) {
					result.mImportance =
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.ImportanceElement.createInstance
							(child);
				}
				else if ( child_tag.equals("InternetCPID")) {
					result.mInternetCPID = InternetCPIDElement.createInstance(child);
				}
				else if (child_tag.equals("MeetingRequest")) {
					result.mMeetingRequest = MeetingRequestElement.createInstance(child);
				}
				else if (child_tag.equals("MessageClass")) {
					result.mMessageClass =
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.MessageClassElement.createInstance
							(child);
				}
				else if (child_tag.equals("MIMEData")) {
					result.mMimeData = MIMEDataElement.createInstance(child);
				}
				else if (child_tag.equals("MIMESize")) {
					result.mMimeSize = MIMESizeElement.createInstance(child);
				}
				else if (child_tag.equals("MIMETruncated")) {
					result.mMimeTruncated = MIMETruncatedElement.createInstance(child);
				}
				else if (child_tag.equals("Read")) {
					result.mRead = ReadElement.createInstance(child);
				}
				else if (child_tag.equals("ReplyTo")) {
					result.mReplyTo = ReplyToElement.createInstance(child);
				}
				else if (child_tag.equals("Subject")) {
					result.mSubject =
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email.SubjectElement.createInstance
							(child);
				}
				else if (child_tag.equals("ThreadTopic")) {
					result.mThreadTopic = ThreadTopicElement.createInstance(child);
				}
				else if (child_tag.equals("To")) {
					result.mTo = ToElement.createInstance(child);
				}
				//Email2 Namespace
				else if (child_tag.equals("UmCallerID")) {
					result.mUmCallerID = UmCallerIDElement.createInstance(child);
				}
				else if (child_tag.equals("UmUserNotes")) {
					result.mUmUserNotes = UmUserNotesElement.createInstance(child);
				}
				else if (child_tag.equals("ConversationId")) {
					result.mConversationId = ConversationIdElement.createInstance(child);
				}
				else if (child_tag.equals("ConversationIndex")) {
					result.mConversationIndex = ConversationIndexElement.createInstance(child);
				}
				else if (child_tag.equals("LastVerbExecuted")) {
					result.mLastVerbExecuted = LastVerbExecutedElement.createInstance(child);
				}
				else if (child_tag.equals("LastVerbExecutionTime")) {
					result.mLastVerbExecutionTime = LastVerbExecutionTimeElement.createInstance(child);
				}
				else if (child_tag.equals("ReceivedAsBcc")) {
					result.mReceivedAsBcc = ReceivedAsBccElement.createInstance(child);
				}
				else if (child_tag.equals("Sender")) {
					result.mSender = SenderElement.createInstance(child);
				}
			}

			return result;
		}

		/**
		 * Returns the LastVerbExecuted value as an integer, or -1 when the element is absent or
		 * its value is not a decimal integer. For example, a value of "2" gives 2 and "abc" gives
		 * -1. A null value also gives -1, because Integer.parseInt throws NumberFormatException
		 * for null.
		 */
		@Override
		public int getReplyAction(){
			int replyAction = -1;
			if(mLastVerbExecuted != null){
				try {
					replyAction = Integer.parseInt(mLastVerbExecuted.value());
				}catch (NumberFormatException e){
					// not a number: keep -1
				}
			}
			return replyAction;
		}

		/**
		 * Passes the LastVerbExecutionTime value through unparsed, and returns null when the
		 * element is absent.
		 */
		@Override
		public String getReplyTime(){

			return mLastVerbExecutionTime != null ?
					mLastVerbExecutionTime.value() :
					null;
		}
	}

	/**
	 * Unlike the other holders, it keeps the AirSyncBase attachments and body directly as
	 * mAttachments and mBody, with no separate new-style fields. The Notes-namespace subject,
	 * message class, date and categories sit beside them.
	 */
	public static class NotesProperties {
		public AttachmentsElement mAttachments;
		public BodyElement mBody;
		public NativeBodyTypeElement mNativeBodyType;
		public SubjectElement mSubject;
		public MessageClassElement mMessageClass;
		public LastModifiedDateElement mLastModifiedDate;
		public CategoriesElement mCategories;
		
		private NotesProperties() {
			super();
		}

		/**
		 * Takes no attachments, so mAttachments stays null on every building path.
		 */
		private NotesProperties(BodyElement body,
								NativeBodyTypeElement nativeBodyType,
								SubjectElement subject,
								MessageClassElement messageClass,
								LastModifiedDateElement lastModifiedDate,
								CategoriesElement categories){
			mBody = body;
			mNativeBodyType = nativeBodyType;
			mSubject = subject;
			mMessageClass = messageClass;
			mLastModifiedDate = lastModifiedDate;
			mCategories = categories;
		}

		/**
		 * Always sets the message class to IPM.StickyNote and leaves NativeBodyType and
		 * LastModifiedDate null. The body is built with the type string first and the body text
		 * second, the reverse of this method's parameter order.
		 */
		public static NotesProperties createInstance(String body_,
													 String type_,
													 String subjcet_,
													 CategoriesElement categories){
			return new NotesProperties(BodyElement.createInstance(type_, body_),
									   null,
									   SubjectElement.createInstance(subjcet_),
									   MessageClassElement.createInstance("IPM.StickyNote"),
									   null,
									   categories);
		}
		
		/**
		 * The AirSyncBase matches tests run first and fill mAttachments and mBody.
		 * createInstance(Element) later passes that mBody on as the container body. Unknown tags
		 * are ignored, and a repeated tag keeps its last value.
		 */
		public static NotesProperties createInstance(Element element) {
			final NotesProperties result = new NotesProperties();

			final int n = element.getChildCount();

			for (int i = 0; i < n; ++i) {
				final Element child = (Element) element.getChild(i);
				final String child_tag = child.getName();
				
				if (AttachmentsElement.matches(child)) {
					result.mAttachments = AttachmentsElement.createInstance(child);
				}
				else if (BodyElement.matches(child)) {
					result.mBody = BodyElement.createInstance(child);
				}
				else if (child_tag.equals("NativeBodyType")) {
					result.mNativeBodyType = NativeBodyTypeElement.createInstance(child);
				}
				else if (child_tag.equals("Subject")) {
					result.mSubject = SubjectElement.createInstance(child);
				}
				else if (child_tag.equals("MessageClass")) {
					result.mMessageClass = MessageClassElement.createInstance(child);
				}	
				else if (child_tag.equals("LastModifiedDate")) {
					result.mLastModifiedDate = LastModifiedDateElement.createInstance(child);
				}
				else if (child_tag.equals("Categories")) {
					result.mCategories = CategoriesElement.createInstance(child);
				}
			}

			return result;
		}
	}
	
	/**
	 * Groups the task fields from the Tasks namespace. As with calendar and contacts, only the
	 * element parser fills the three AirSyncBase fields.
	 */
	public static class TasksProperties {
		public NativeBodyTypeElement mNativeBodyType;
		public AttachmentsElement mNewAttachments;
		public BodyElement mNewBody;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.BodyElement mBody;
		public BodySizeElement mBodySize;
		public BodyTruncatedElement mBodyTruncated;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoriesElement mCategories;
		public CompleteElement mComplete;
		public DateCompletedElement mDateCompleted;
		public DueDateElement mDueDate;
		public ImportanceElement mImportance;
		public IsRecurringElement mIsRecurring;
		public RecurrenceElement mRecurrence;
		public ReminderSetElement mReminderSet;
		public ReminderTimeElement mReminderTime;
		public RTFElement mRTF;
		public SensitivityElement mSensitivity;
		public StartDateElement mStartDate;
		public com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.SubjectElement mSubject;
		public UtcDueDateElement mUtcDueDate;
		public UtcStartDateElement mUtcStartDate;
		
		private TasksProperties() {
			super();
		}

		/**
		 * Assigns every Tasks field from its parameter with no checks; any of them may be null.
		 */
		private TasksProperties(com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.BodyElement body,
						BodySizeElement bodySize,
						BodyTruncatedElement bodyTruncated,
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoriesElement categories,
						CompleteElement complete,
						DateCompletedElement dateCompleted,
						DueDateElement dueDate,
						ImportanceElement importance,
						IsRecurringElement isRecurring,
						RecurrenceElement recurrence,
						ReminderSetElement reminderSet,
						ReminderTimeElement reminderTime,
						RTFElement rtf,
						SensitivityElement sensitivity,
						StartDateElement startDate,
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.SubjectElement subject,
						UtcDueDateElement utcDueDate,
						UtcStartDateElement utcStartDate){
			mBody = body;
			mBodySize = bodySize;
			mBodyTruncated = bodyTruncated;
			mCategories = categories;
			mComplete = complete;
			mDateCompleted = dateCompleted;
			mDueDate = dueDate;
			mImportance = importance;
			mIsRecurring = isRecurring;					
			mRecurrence = recurrence;
			mReminderSet = reminderSet;
			mReminderTime = reminderTime;
			mRTF = rtf;
			mSensitivity = sensitivity;
			mStartDate = startDate;
			mSubject = subject;
			mUtcDueDate = utcDueDate;
			mUtcStartDate = utcStartDate;
		}
				
        /**
         * Never returns null. It wraps each string with its element factory, passes categories and
         * recurrence through as elements, hands the RTF bytes to RTFElement.createInstance, and
         * leaves BodySize and BodyTruncated null.
         */
        public static TasksProperties createInstance(String body,
            com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoriesElement categories,
			        String complete,
			        String dateCompleted,
			        String dueDate,
			        String importance,
			        String isRecurring,
			        RecurrenceElement recurrence,
			        String reminderSet,
					String reminderTime,
					byte[] rtf,
			        String sensitivity,
			        String startDate,
			        String subject,
			        String utcDueDate,
			        String utcStartDate){

		    return new TasksProperties(
			    com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.BodyElement.createInstance(body),
			    null, 								// bodySize
			    null, 								// bodyTruncated
			    categories,
			    CompleteElement.createInstance(complete),
			    DateCompletedElement.createInstance(dateCompleted),
			    DueDateElement.createInstance(dueDate),
			    ImportanceElement.createInstance(importance),
			    IsRecurringElement.createInstance(isRecurring),
			    recurrence,
			    ReminderSetElement.createInstance(reminderSet),
			    ReminderTimeElement.createInstance(reminderTime),
			    RTFElement.createInstance(rtf),
			    SensitivityElement.createInstance(sensitivity),
			    StartDateElement.createInstance(startDate),
			    com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.SubjectElement.createInstance(subject),
			    UtcDueDateElement.createInstance(utcDueDate),
			    UtcStartDateElement.createInstance(utcStartDate));
		}
		
		/**
		 * Follows the same single pass as the other parsers. An empty element yields a holder with
		 * every field null.
		 */
		public static TasksProperties createInstance(Element element) {
			final TasksProperties result = new TasksProperties();

			final int n = element.getChildCount();

			for (int i = 0; i < n; ++i) {
				final Element child = (Element) element.getChild(i);
				final String child_tag = child.getName();

				if (AttachmentsElement.matches(child)) {
					result.mNewAttachments = AttachmentsElement.createInstance(child);
				}
				else if (BodyElement.matches(child)) {
					result.mNewBody = BodyElement.createInstance(child);
				}
				else if (child_tag.equals("NativeBodyType")) {
					result.mNativeBodyType = NativeBodyTypeElement.createInstance(child);
				}
				else if (child_tag.equals("Body")) {
					result.mBody = 
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.BodyElement.createInstance(child);
				}
				else if (child_tag.equals("BodySize")) {
					result.mBodySize = BodySizeElement.createInstance(child);
				}
				else if (child_tag.equals("BodyTruncated")) {
					result.mBodyTruncated = BodyTruncatedElement.createInstance(child);
				}
				else if (child_tag.equals("Categories")) {
					result.mCategories = 
						com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoriesElement.createInstance(child);
				}
				else if (child_tag.equals("Complete")) {
					result.mComplete = CompleteElement.createInstance(child);
				}
				else if (child_tag.equals("DateCompleted")) {
					result.mDateCompleted = DateCompletedElement.createInstance(child);
				}
				else if (child_tag.equals("DueDate")) {
					result.mDueDate = DueDateElement.createInstance(child);
				}
				else if (child_tag.equals("Importance")) {
					result.mImportance = ImportanceElement.createInstance(child);
				}
				else if (child_tag.equals("IsRecurring")) {
					result.mIsRecurring = IsRecurringElement.createInstance(child);
				}							
				else if (child_tag.equals("Recurrence")) {
					result.mRecurrence = RecurrenceElement.createInstance(child);
				}
				else if (child_tag.equals("ReminderSet")) {
					result.mReminderSet = ReminderSetElement.createInstance(child);
				}
				else if (child_tag.equals("ReminderTime")) {
					result.mReminderTime = ReminderTimeElement.createInstance(child);
				}
				else if (child_tag.equals("CompressedRTF")) {
					result.mRTF = RTFElement.createInstance(child);
				}
				else if (child_tag.equals("Sensitivity")) {
					result.mSensitivity = SensitivityElement.createInstance(child);
				}
				else if (child_tag.equals("StartDate")) {
					result.mStartDate = StartDateElement.createInstance(child);
				}
				else if (child_tag.equals("Subject")) {
					result.mSubject = com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.SubjectElement
						.createInstance(child);
				}
				else if (child_tag.equals("UTCDueDate")) {
					result.mUtcDueDate = UtcDueDateElement.createInstance(child);
				}
				else if (child_tag.equals("UTCStartDate")) {
					result.mUtcStartDate = UtcStartDateElement.createInstance(child);
				}													
			}
			return result;
		}
	}
	
	/**
	 * Wraps a calendar holder in a container with no attachments and no NativeBodyType. The body
	 * is built from bodyType and body, with the type string passed first. A null holder is logged
	 * to standard error and yields null instead of an exception.
	 */
	public static ApplicationDataElement createInstance(CalendarProperties calendar,
				    					String body, String bodyType) {
		final ApplicationDataElement result;
		
		if (null != calendar)
		{
			result = new ApplicationDataElement(
							calendar,
							null, //mContacts,
							null, //mEmail,
							null, //mTasks,
							null, //mNotes,
							null, //new attachments
							BodyElement.createInstance(bodyType, body),
							null); //mNativeBodyType
		}
		else
		{
			result = null;
			System.err.println(String.format(
					"Required: CalendarProperties[%s]", calendar));			
		}
		
		return result;
	}
	
	/**
	 * Same shape as the calendar variant, but for contacts: no attachments, no NativeBodyType, a
	 * body built from bodyType then body, and null with a log line when contacts is null.
	 */
	public static ApplicationDataElement createInstance(ContactsProperties contacts,
						    					 String body,
						    					 String bodyType) {
		final ApplicationDataElement result;
		
		if (null != contacts) {
			result = new ApplicationDataElement(
							null, //mCalendar,
							contacts,
							null, //mEmail,
							null, //mTasks,
							null, //mNotes,
							null, //new attachments
							BodyElement.createInstance(bodyType, body),
							null); //mNativeBodyType
		}
		else {
			result = null;			
			System.err.println(String.format(
									 "Required: ContactsProperties[%s]",
									 contacts));
		}
		
		return result;
	}


	/**
	 * The only outer factory that takes attachments. They become the container's mAttachments, and
	 * getAttachmentInfos then prefers them over the holder's Email-namespace attachments. A null
	 * email holder gives null and a log line.
	 */
	public static ApplicationDataElement createInstance(EmailProperties email,
						    					 String body,
						    					 String bodyType,
						    					 AttachmentsElement attachments) {
		final ApplicationDataElement result;
		
		if (null != email) {
			result = new ApplicationDataElement(
							null, //mCalendar,
							null, //mContacts,
							email,
							null, //mTasks,
							null, //mNotes,
							attachments, //new attachments
							BodyElement.createInstance(bodyType, body),
							null); //mNativeBodyType
		}
		else {			
			result = null;			
			System.err.println(String.format(
									 "Required: EmailProperties[%s]",
									 email));
		}
		
		return result;
	}
	
	/**
	 * Same shape as the calendar and contacts variants, for tasks. A null holder gives null and a
	 * log line.
	 */
	public static ApplicationDataElement createInstance(TasksProperties tasks,
						    					 String body,
						    					 String bodyType) {
		final ApplicationDataElement result;
		
		if (null != tasks) {
			result = new ApplicationDataElement(
								null, //mCalendar,
								null, //mContacts,
								null, //mEmail,
								tasks,
								null, //mNotes,
								null, //new attachments
								BodyElement.createInstance(bodyType, body),
								null); //mNativeBodyType
		}
		else {	
			result = null;
			
			System.err.println(String.format(
									 "Required: TasksProperties[%s]",
									 tasks));
		}
		
		return result;
	}
	
	/**
	 * The body added to the container is the one built here from bodyType and body. The holder's
	 * own mBody is not added by the constructor, so a notes body must come through these two
	 * strings to appear as a child.
	 */
	public static ApplicationDataElement createInstance(NotesProperties notes,
						    					 String body,
						    					 String bodyType) {
		final ApplicationDataElement result;
		
		if (null != notes) {
			result = new ApplicationDataElement(
								null, //mCalendar,
								null, //mContacts,
								null, //mEmail,
								null, //mTasks,
								notes,
								null, //new attachments
								BodyElement.createInstance(bodyType, body),
								null); //mNativeBodyType
		}
		else {	
			result = null;
			
			System.err.println(String.format(
									 "Required: NotesProperties[%s]",
									 notes));
		}
		
		return result;
	}

	/**
	 * Chooses the parser solely from the static sClass, not from anything inside the element. If
	 * no branch matches, result stays null.
	 */
	public static ApplicationDataElement createInstance(Element element) {
		ApplicationDataElement result = null;

		if (sClass == ClassElement.CALENDAR) {
			final CalendarProperties calendar = CalendarProperties.createInstance(element);
			// Forwards the parsed AirSyncBase body and NativeBodyType into the container. The
			// parsed mNewAttachments stay on the holder and are not passed on.
			result = new ApplicationDataElement(calendar,
					null,
					null,
					null,
					null,
					null, //no new attachments
					calendar.mNewBody,
					calendar.mNativeBodyType);
		} else if (sClass == ClassElement.CONTACTS) {
			// Contacts are handled the same way: the body and NativeBodyType move to the
			// container, and parsed attachments remain only on the holder.
			final ContactsProperties contacts = ContactsProperties.createInstance(element);
			result = new ApplicationDataElement(null,
					contacts,
					null,
					null,
					null,
					null, //no new attachments
					contacts.mNewBody,
					contacts.mNativeBodyType);
		} else if (sClass == ClassElement.EMAIL) {
			final EmailProperties email = EmailProperties.createInstance(element);
			// The only parse branch that forwards mNewAttachments, so for parsed items
			// mAttachments can be non-null only for email.
			result = new ApplicationDataElement(null,
					null,
					email,
					null,
					null,
					email.mNewAttachments,
					email.mNewBody,
					email.mNativeBodyType);
		} else if (sClass == ClassElement.TASKS) {
			final TasksProperties tasks = TasksProperties.createInstance(element);
			result = new ApplicationDataElement(null,
					null,
					null,
					tasks,
					null,
					null, //no new attachments
					tasks.mNewBody,
					tasks.mNativeBodyType);
		} else if (sClass == ClassElement.NOTES) {
			final NotesProperties notes = NotesProperties.createInstance(element);
			// Notes keep the AirSyncBase body in mBody rather than mNewBody, so that field is what
			// becomes the container body.
			result = new ApplicationDataElement(null,
					null,
					null,
					null,
					notes,
					null, //no new attachments
					notes.mBody,
					notes.mNativeBodyType);
		}

		return result;
	}

	/**
	 * Stores the holders and then hands their fields to addChild in a fixed sequence. First come
	 * the per-class header fields, then the shared attachments and body, then the remaining
	 * per-class fields, and finally NativeBodyType. Reordering these calls changes the sequence of
	 * children the container receives. Whatever addChild does with a null argument applies to
	 * every optional field passed here.
	 */
	private ApplicationDataElement(CalendarProperties calendar,
								   ContactsProperties contacts,
								   EmailProperties email,
								   TasksProperties tasks,
								   NotesProperties notes,
								   AttachmentsElement attachments,
								   BodyElement body,
								   NativeBodyTypeElement nativeBodyType) {
		mCalendar = calendar;
		mContacts = contacts;
		mEmail = email;
		mTasks = tasks;
		mNotes = notes;

		// Addressing, subject, date, read state and the Email-namespace attachments and body go
		// before the shared AirSyncBase attachments and body; the rest of the email fields follow
		// them.
		if(mEmail!=null){
			addChild(mEmail.mTo);
			addChild(mEmail.mCc);
			addChild(mEmail.mFrom);
			addChild(mEmail.mSubject);
			addChild(mEmail.mReplyTo);
			addChild(mEmail.mDateReceived);
			addChild(mEmail.mDisplayTo);
			addChild(mEmail.mThreadTopic);
			addChild(mEmail.mImportance);
			addChild(mEmail.mRead);
			addChild(mEmail.mAttachments);
			addChild(mEmail.mBodyTruncated);
			addChild(mEmail.mBody);
			addChild(mEmail.mBodySize);
		}

		// Only the contact body fields go before the shared body; every other contact field is
		// added in the later block.
		if(mContacts!=null){
			addChild(mContacts.mBodyTruncated);
			addChild(mContacts.mBody);
			addChild(mContacts.mBodySize);
		}

		// Timezone, stamps, times, subject, identity, organizer, attendees, location, recurrence
		// and body come before the shared body. Categories, sensitivity, busy status and the
		// remaining calendar fields are added after it.
		if(mCalendar!=null){
			addChild(mCalendar.mTimezone);
			addChild(mCalendar.mDtStamp);
			addChild(mCalendar.mStartTime);
			addChild (mCalendar.mSubject);
			addChild(mCalendar.mUid);
			addChild(mCalendar.mOrganizerName);
			addChild(mCalendar.mOrganizerEmail);
			addChild(mCalendar.mAttendees);
			addChild(mCalendar.mLocation);
			addChild(mCalendar.mEndTime);
			addChild(mCalendar.mRecurrence);
			addChild(mCalendar.mBodyTruncated);
			addChild(mCalendar.mBody);
		}

		// Only the task body fields precede the shared body. IsRecurring and RTF are not among the
		// task fields added in either block.
		if(mTasks!=null){
			addChild(mTasks.mBodyTruncated);
			addChild(mTasks.mBody);
			addChild(mTasks.mBodySize);
		}


		// Assigned here rather than at the top because the final fields are only needed from this
		// point, and the child sequence above must be added before the shared attachments and
		// body.
		mAttachments = attachments;
		addChild(mAttachments);
		
		mBody = body;
		addChild(mBody);
		
		// The second email block, covering message class, meeting request, flag, MIME data,
		// categories and the Email2 fields, always comes after the shared body.
		if(mEmail!=null){

			addChild(mEmail.mMessageClass);
			addChild(mEmail.mMeetingRequest);
			addChild(mEmail.mInternetCPID);
			addChild(mEmail.mFlag);
			addChild(mEmail.mContentClass);
			addChild(mEmail.mMimeData);
			addChild(mEmail.mMimeSize);
			addChild(mEmail.mMimeTruncated);
			addChild(mEmail.mCategories);
			addChild(mEmail.mUmCallerID);
			addChild(mEmail.mUmUserNotes);
			addChild(mEmail.mConversationId);
			addChild(mEmail.mConversationIndex);
			addChild(mEmail.mLastVerbExecuted);
			addChild(mEmail.mLastVerbExecutionTime);
			addChild(mEmail.mReceivedAsBcc);
			addChild(mEmail.mSender);
		}

		// Adds the remaining contact fields one by one, in the same sequence as the contact field
		// declarations.
		if(mContacts!=null) {

			addChild(mContacts.mAccountName);
			addChild(mContacts.mAnniversary);
			addChild(mContacts.mAssistantName);
			addChild(mContacts.mAssistantPhoneNumber);
			addChild(mContacts.mBirthday);
			addChild(mContacts.mBusinessAddressCity);
			addChild(mContacts.mBusinessAddressCountry);
			addChild(mContacts.mBusinessAddressPostalCode);
			addChild(mContacts.mBusinessAddressState);
			addChild(mContacts.mBusinessAddressStreet);
			addChild(mContacts.mBusinessFaxNumber);
			addChild(mContacts.mBusinessPhoneNumber);
			addChild(mContacts.mBusiness2PhoneNumber);
			addChild(mContacts.mCarPhoneNumber);
			addChild(mContacts.mCategories);
			addChild(mContacts.mChildren);
			addChild(mContacts.mCompanyMainPhone);
			addChild(mContacts.mCompanyName);
			addChild(mContacts.mCustomerId);
			addChild(mContacts.mDepartment);
			addChild(mContacts.mEmail1Address);
			addChild(mContacts.mEmail2Address);
			addChild(mContacts.mEmail3Address);
			addChild(mContacts.mFileAs);
			addChild(mContacts.mAlias);
			addChild(mContacts.mWeightedRank);
			addChild(mContacts.mFirstName);
			addChild(mContacts.mGovernmentId);
			addChild(mContacts.mHomeAddressCity);
			addChild(mContacts.mHomeAddressCountry);
			addChild(mContacts.mHomeAddressPostalCode);
			addChild(mContacts.mHomeAddressState);
			addChild(mContacts.mHomeAddressStreet);
			addChild(mContacts.mHomeFaxNumber);
			addChild(mContacts.mHomePhoneNumber);
			addChild(mContacts.mHome2PhoneNumber);
			addChild(mContacts.mIMAddress);
			addChild(mContacts.mIMAddress2);
			addChild(mContacts.mIMAddress3);
			addChild(mContacts.mJobTitle);
			addChild(mContacts.mLastName);
			addChild(mContacts.mManagerName);
			addChild(mContacts.mMiddleName);
			addChild(mContacts.mMMS);
			addChild(mContacts.mMobilePhoneNumber);
			addChild(mContacts.mNickName);
			addChild(mContacts.mOfficeLocation);
			addChild(mContacts.mOtherAddressCity);
			addChild(mContacts.mOtherAddressCountry);
			addChild(mContacts.mOtherAddressPostalCode);
			addChild(mContacts.mOtherAddressState);
			addChild(mContacts.mOtherAddressStreet);
			addChild(mContacts.mPagerNumber);
			addChild(mContacts.mPicture);
			addChild(mContacts.mRadioPhoneNumber);
			addChild(mContacts.mSpouse);
			addChild(mContacts.mSuffix);
			addChild(mContacts.mTitle);
			addChild(mContacts.mWebPage);
			addChild(mContacts.mYomiCompanyName);
			addChild(mContacts.mYomiFirstName);
			addChild(mContacts.mYomiLastName);
		}

		// The remaining calendar fields, including the response and online-meeting ones, follow
		// the shared body.
		if(mCalendar!=null) {

			addChild(mCalendar.mCategories);
			addChild(mCalendar.mSensitivity);
			addChild(mCalendar.mBusyStatus);
			addChild(mCalendar.mAllDayEvent);
			addChild(mCalendar.mReminder);
			addChild(mCalendar.mExceptions);
			addChild(mCalendar.mMeetingStatus);
			addChild(mCalendar.mDisallowNewTimeProposal);
			addChild(mCalendar.mResponseRequested);
			addChild(mCalendar.mAppointmentReplyTime);
			addChild(mCalendar.mResponseType);
			addChild(mCalendar.mOnlineMeetingConfLink);
			addChild(mCalendar.mOnlineMeetingExternalLink);
		}

		// Every task field except the body fields, IsRecurring and RTF is added here, after the
		// shared body.
		if(mTasks!=null){
			addChild(mTasks.mSubject);
			addChild(mTasks.mImportance);
			addChild(mTasks.mCategories);
			addChild(mTasks.mUtcStartDate);
			addChild(mTasks.mStartDate);
			addChild(mTasks.mUtcDueDate);
			addChild(mTasks.mDueDate);
			addChild(mTasks.mRecurrence);
			addChild(mTasks.mComplete);
			addChild(mTasks.mDateCompleted);
			addChild(mTasks.mSensitivity);
			addChild(mTasks.mReminderTime);
			addChild(mTasks.mReminderSet);
		}

		// Notes add only their subject, message class, date and categories. Their body reaches the
		// container through the body parameter.
		if(mNotes!=null){
			addChild(mNotes.mSubject);
			addChild(mNotes.mMessageClass);
			addChild(mNotes.mLastModifiedDate);
			addChild(mNotes.mCategories);
		}

		mNativeBodyType = nativeBodyType;
		// Because this is the final addChild call, NativeBodyType always follows every other
		// child.
		addChild(mNativeBodyType); // NativeBodyType is added last
	}

	/**
	 * Prefers the container's AirSyncBase attachments. If those are null, it uses the email
	 * holder's Email-namespace attachments. It returns null when neither exists, for example for
	 * any calendar, contacts, tasks or notes item.
	 */
	public EASAttachmentInfo[] getAttachmentInfos() {
		final EASAttachmentInfo[] result = mAttachments != null
									 ? mAttachments.getAttachmentInfos()
									 : mEmail != null && mEmail.mAttachments != null
									 ? mEmail.mAttachments.getAttachmentInfos()
									 : null;
		return result;
	}

	/**
	 * Returns the email holder itself, which implements ReplyStateInfo; for any non-email item
	 * this is null.
	 */
	public ReplyStateInfo getReplyStateInfo(){
		return mEmail;
	}

	/**
	 * Joins the target namespace value, a colon and ApplicationData into one qualified name.
	 * TARGET_NAMESPACE is not declared here; it is inherited from a supertype.
	 */
	public static String fullName() {
		return TARGET_NAMESPACE.value() + ":" + ELEMENT_TAG;
	}

	/**
	 * Returns the same inherited constant that fullName uses, so both always report the same
	 * namespace.
	 */
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	/**
	 * Returns the same constant that fullName appends, keeping the tag and the qualified name
	 * consistent.
	 */
	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
