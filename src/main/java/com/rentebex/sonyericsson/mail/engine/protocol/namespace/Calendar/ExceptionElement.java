/*
 * Represents one occurrence override of a recurring calendar item: a container holding eighteen
 * optional child elements that are exposed as public fields and also registered as children. Two
 * factories feed the private constructor. One builds children from raw strings and insists on an
 * exception start time; the other walks a parsed XML node and keeps whichever recognised children
 * it finds. Absent children stay null in both paths.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ExceptionElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Exception";

	public final DeletedElement mDeleted;
	public final DtStampElement mDtStamp;
	public final StartTimeElement mStartTime;
	public final SubjectElement mSubject;
	public final LocationElement mLocation;
	public final EndTimeElement mEndTime;
	public final BodyTruncatedElement mBodyTruncated;
	public final BodyElement mBody;
	/**
	 * This AirSyncBase body sits alongside the Calendar-namespace BodyElement held in mBody, so an
	 * exception can carry either body form.
	 */
	public final com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyElement mNewBody;
	public final CategoriesElement mCategories;
	public final SensitivityElement mSensitivity;
	public final ExceptionStartTimeElement mExceptionStartTime;
	public final BusyStatusElement mBusyStatus;
	public final AllDayEventElement mAllDayEvent;
	public final ReminderElement mReminder;
	public final MeetingStatusElement mMeetingStatus;
	public final AppointmentReplyTimeElement mAppointmentReplyTime;
	public final ResponseTypeElement mResponseType;

	@Override
	public final String tagName() {
		return ELEMENT_TAG;
	}

	/**
	 * Each argument is stored in its field and passed to addChild in the same order, so the fields
	 * and the container's children refer to the same objects; any argument may be null, since both
	 * factories pass null for parts they did not receive.
	 */
	private ExceptionElement(DeletedElement deletedelement,
			AllDayEventElement alldayeventelement, BodyElement bodyelement,
			BodyTruncatedElement bodytruncatedelement,
			com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyElement newBody,
			BusyStatusElement busystatuselement,
			CategoriesElement categorieselement, DtStampElement dtstampelement,
			EndTimeElement endtimeelement,
			ExceptionStartTimeElement exceptionstarttimeelement,
			LocationElement locationelement,
			SensitivityElement sensitivityelement,
			ReminderElement reminderelement, StartTimeElement starttimeelement,
			SubjectElement subjectelement,
			MeetingStatusElement meetingstatuselement,
			AppointmentReplyTimeElement appointmentreplytimeelement,
			ResponseTypeElement responsetypeelement) {
		mDeleted = deletedelement;
		addChild(deletedelement);
		mDtStamp = dtstampelement;
		addChild(dtstampelement);
		mStartTime = starttimeelement;
		addChild(starttimeelement);
		mSubject = subjectelement;
		addChild(subjectelement);
		mLocation = locationelement;
		addChild(locationelement);
		mEndTime = endtimeelement;
		addChild(endtimeelement);
		mBodyTruncated = bodytruncatedelement;
		addChild(bodytruncatedelement);
		mBody = bodyelement;
		addChild(bodyelement);
		mNewBody = newBody;
		addChild(newBody);
		mCategories = categorieselement;
		addChild(categorieselement);
		mSensitivity = sensitivityelement;
		addChild(sensitivityelement);
		mExceptionStartTime = exceptionstarttimeelement;
		addChild(exceptionstarttimeelement);
		mBusyStatus = busystatuselement;
		addChild(busystatuselement);
		mAllDayEvent = alldayeventelement;
		addChild(alldayeventelement);
		mReminder = reminderelement;
		addChild(reminderelement);
		mMeetingStatus = meetingstatuselement;
		addChild(meetingstatuselement);
		mAppointmentReplyTime = appointmentreplytimeelement;
		addChild(appointmentreplytimeelement);
		mResponseType = responsetypeelement;
		addChild(responsetypeelement);
	}

	/**
	 * Builds every child from its string through that child's own factory, so a null or unparsable
	 * value leaves that child null. bodyValue feeds both the Calendar body and the AirSyncBase
	 * body, the latter also taking bodyType, while categorieselement is passed through as the
	 * caller built it.
	 */
	public static ExceptionElement createInstance(String deletedValue, String allDayEventValue,
			String bodyValue, String bodyType, String busyStatusValue,
			CategoriesElement categorieselement, String dtStampValue, String endTimeValue,
			String exceptionStartTimeValue, String locationValue, String sensitivityValue,
			String reminderValue, String startTimeValue, String subjectValue,
			String meetingStatusValue) {
		DeletedElement deletedelement;
		AllDayEventElement alldayeventelement;
		BodyElement bodyelement;
		StartTimeElement starttimeelement;
		SubjectElement subjectelement;
		LocationElement locationelement;
		SensitivityElement sensitivityelement;
		ReminderElement reminderelement;
		ExceptionElement exceptionelement;
		BusyStatusElement busystatuselement;
		DtStampElement dtstampelement;
		EndTimeElement endtimeelement;
		ExceptionStartTimeElement exceptionstarttimeelement;
		MeetingStatusElement meetingstatuselement;
		deletedelement = DeletedElement.createInstance(deletedValue);
		alldayeventelement = AllDayEventElement.createInstance(allDayEventValue);
		bodyelement = BodyElement.createInstance(bodyValue);
		com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyElement newBody = com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyElement.createInstance(bodyType, bodyValue);
		busystatuselement = BusyStatusElement.createInstance(busyStatusValue);
		dtstampelement = DtStampElement.createInstance(dtStampValue);
		endtimeelement = EndTimeElement.createInstance(endTimeValue);
		exceptionstarttimeelement = ExceptionStartTimeElement
				.createInstance(exceptionStartTimeValue);
		locationelement = LocationElement.createInstance(locationValue);
		sensitivityelement = SensitivityElement.createInstance(sensitivityValue);
		reminderelement = ReminderElement.createInstance(reminderValue);
		starttimeelement = StartTimeElement.createInstance(startTimeValue);
		subjectelement = SubjectElement.createInstance(subjectValue);
		meetingstatuselement = MeetingStatusElement.createInstance(meetingStatusValue);
		exceptionelement = null;
		// The exception start time is the only required input here: without it the method logs and
		// returns null. BodyTruncated, AppointmentReplyTime and ResponseType have no string
		// parameters, so this path always passes null for them.
		if (exceptionstarttimeelement != null)
			exceptionelement = new ExceptionElement(deletedelement,
					alldayeventelement, bodyelement, null, newBody,
					busystatuselement, categorieselement, dtstampelement,
					endtimeelement, exceptionstarttimeelement, locationelement,
					sensitivityelement, reminderelement, starttimeelement,
					subjectelement, meetingstatuselement, null, null);
		else
			System.err.println(String.format(
					"Required: ExceptionStartTime[%s]",
					new Object[] { exceptionstarttimeelement }));
		return exceptionelement;
	}

	/**
	 * Unlike the string factory, this one never returns null and requires no child; for example a
	 * node holding only Subject and Location yields an element whose other sixteen fields are
	 * null.
	 */
	public static ExceptionElement createInstance(Element xml) {
		DeletedElement deleted = null;
		AllDayEventElement allDayEvent = null;
		BodyElement body = null;
		com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyElement newBody = null;
		BodyTruncatedElement bodyTruncated = null;
		BusyStatusElement busyStatus = null;
		CategoriesElement categories = null;
		DtStampElement dtStamp = null;
		EndTimeElement endTime = null;
		ExceptionStartTimeElement exceptionStartTime = null;
		LocationElement location = null;
		SensitivityElement sensitivity = null;
		ReminderElement reminder = null;
		StartTimeElement startTime = null;
		SubjectElement subject = null;
		MeetingStatusElement meetingStatus = null;
		AppointmentReplyTimeElement appointmentReplyTime = null;
		ResponseTypeElement responseType = null;

		for (int i = 0, j = xml.getChildCount(); i < j; ++i) {
			// Each child is cast to Element, so a text child throws ClassCastException out of this
			// method; ExceptionsElement catches that and returns null for the whole list.
			Element element = (Element) xml.getChild(i);
			// If a tag appears twice, the later occurrence overwrites the earlier one, and tags
			// not tested below are ignored.
			String s = element.getName();
			if (s.equals("Exception_IsDeleted"))
				deleted = DeletedElement.createInstance(element);
			else if (s.equals("AllDayEvent"))
				allDayEvent = AllDayEventElement.createInstance(element);
			else if (com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyElement.matches(element))
				newBody = com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyElement.createInstance(element);
			else if (s.equals("Body"))
				body = BodyElement.createInstance(element);
			else if (s.equals("BodyTruncated"))
				bodyTruncated = BodyTruncatedElement.createInstance(element);
			else if (s.equals("BusyStatus"))
				busyStatus = BusyStatusElement.createInstance(element);
			else if (s.equals("Categories"))
				categories = CategoriesElement.createInstance(element);
			else if (s.equals("DTStamp"))
				dtStamp = DtStampElement.createInstance(element);
			else if (s.equals("EndTime"))
				endTime = EndTimeElement.createInstance(element);
			else if (s.equals("Exception_StartTime"))
				exceptionStartTime = ExceptionStartTimeElement
						.createInstance(element);
			else if (s.equals("Location"))
				location = LocationElement.createInstance(element);
			else if (s.equals("Sensitivity"))
				sensitivity = SensitivityElement.createInstance(element);
			else if (s.equals("Reminder_MinsBefore"))
				reminder = ReminderElement.createInstance(element);
			else if (s.equals("StartTime"))
				startTime = StartTimeElement.createInstance(element);
			else if (s.equals("Subject"))
				subject = SubjectElement.createInstance(element);
			else if (s.equals("MeetingStatus"))
				meetingStatus = MeetingStatusElement.createInstance(element);
			else if (s.equals("AppointmentReplyTime"))
				appointmentReplyTime = AppointmentReplyTimeElement
						.createInstance(element);
			else if (s.equals("ResponseType"))
				responseType = ResponseTypeElement.createInstance(element);
		}

		// Passes every slot, including bodyTruncated, appointmentReplyTime and responseType, which
		// only this parse path can fill.
		return new ExceptionElement(deleted, allDayEvent, body, bodyTruncated,
				newBody, busyStatus, categories, dtStamp, endTime,
				exceptionStartTime, location, sensitivity, reminder, startTime,
				subject, meetingStatus, appointmentReplyTime, responseType);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
