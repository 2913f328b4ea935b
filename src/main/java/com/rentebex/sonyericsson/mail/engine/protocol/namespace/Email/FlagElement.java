/*
 * Models a follow-up flag as a container of status, type, date, reminder and ordinal child
 * elements, most of them from the Tasks namespace. The string factory converts each raw value with
 * the child type's own factory and builds a flag only if the combination suits its status. The
 * Element factory copies whatever children are present without those checks, and the no-argument
 * factory gives an empty flag. makeupRequestXML writes the container only for EAS 12.0 and later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.DateCompletedElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.DueDateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.OrdinalDateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.ReminderSetElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.ReminderTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.StartDateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.SubOrdinalDateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.UtcDueDateElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.UtcStartDateElement;

import org.kxml2.kdom.Element;

public final class FlagElement extends ContainerElement
	implements TargetNamespace
{
	public final static String ELEMENT_TAG = "Flag";
	
	/**
	 * The fields are public and final and are set once in the constructor. Any of them may be
	 * null; every one is null in a cleared or empty flag.
	 */
	public final StatusElement mStatus;
	public final FlagTypeElement mFlagType;
	public final StartDateElement mStartDate;
	public final UtcStartDateElement mUTCStartDate;
	public final DueDateElement mDueDate;
	/**
	 * Holds the UTC due date; both factories fill it from the utc_end_date value or the UTCDueDate
	 * child.
	 */
	public final UtcDueDateElement mUTCEndDate;
	/**
	 * The subject uses the Tasks SubjectElement type, written fully qualified, like the other
	 * Tasks-namespace children.
	 */
	public final com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.SubjectElement mSubject;
	public final CompleteTimeElement mCompleteTime;
	public final ReminderSetElement mReminderSet;
	public final ReminderTimeElement mReminderTime;
	public final DateCompletedElement mDateCompleted;
	public final OrdinalDateElement mOrdinalDate;
	public final SubOrdinalDateElement mSubOrdinalDate;
	
	/**
	 * Each argument is stored and registered as a child in a fixed sequence that differs from the
	 * parameter list: status, type, start and UTC start, due and UTC due, subject, completion
	 * time, reminder set and time, date completed, then the two ordinals. Nulls are passed to
	 * addChild as they are.
	 */
	private
	FlagElement(
			com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.SubjectElement subject,
			StatusElement status,
			FlagTypeElement flag_type,
			DateCompletedElement date_completed,
			CompleteTimeElement complete_time,
			StartDateElement start_date,
			DueDateElement end_date,
			UtcStartDateElement utc_start_date,
			UtcDueDateElement utc_end_date,
			ReminderSetElement reminder_set,
			ReminderTimeElement reminder_time,
			OrdinalDateElement ordinal_date,
			SubOrdinalDateElement sub_ordinal_date
			)
	{
		mStatus = status;
		addChild(mStatus);
		mFlagType = flag_type;
		addChild(mFlagType);
		mStartDate = start_date;
		addChild(mStartDate);
		mUTCStartDate = utc_start_date;
		addChild(mUTCStartDate);
		mDueDate = end_date;
		addChild(mDueDate);
		mUTCEndDate = utc_end_date;
		addChild(mUTCEndDate);
		
		mSubject = subject;
		addChild(mSubject);
		mCompleteTime = complete_time;
		addChild(mCompleteTime);
		mReminderSet = reminder_set;
		addChild(mReminderSet);
		mReminderTime = reminder_time;
		addChild(mReminderTime);
		mDateCompleted = date_completed;
		addChild(mDateCompleted);
		mOrdinalDate = ordinal_date;
		addChild(mOrdinalDate);
		mSubOrdinalDate = sub_ordinal_date;
		addChild(mSubOrdinalDate);
	}
	
	/**
	 * Builds a flag from raw strings and validates it by status. Each value first goes through its
	 * child type's factory, so a null string becomes a null child. The result is null, after
	 * logging the first broken rule, when the values don't fit the status. It is also null when
	 * the status is none of ACTIVE, COMPLETE or CLEARED.
	 */
	public static FlagElement
	createInstance(
			String subject_value,
			String status_value,
			String flag_type_value,
			String date_completed_value,
			String complete_time_value,
			String start_date_value,
			String end_date_value,
			String utc_start_date_value,
			String utc_end_date_value,
			String reminder_set_value,
			String reminder_time_value,
			String ordinal_date_value,
			String sub_ordinal_date_value
			)
	{
		com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.SubjectElement subject
			= com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.SubjectElement.createInstance(subject_value);
		
		StatusElement status
			= StatusElement.createInstance(status_value);
		
		FlagTypeElement flag_type
			= FlagTypeElement.createInstance(flag_type_value);
		
		DateCompletedElement date_completed
			= DateCompletedElement.createInstance(date_completed_value);
		
		CompleteTimeElement complete_time
			= CompleteTimeElement.createInstance(complete_time_value);
		
		StartDateElement start_date
			= StartDateElement.createInstance(start_date_value);
		
		DueDateElement end_date
			= DueDateElement.createInstance(end_date_value);
		
		UtcStartDateElement utc_start_date
			= UtcStartDateElement.createInstance(utc_start_date_value);
		
		UtcDueDateElement utc_end_date
			= UtcDueDateElement.createInstance(utc_end_date_value);
		
		ReminderSetElement reminder_set
			= ReminderSetElement.createInstance(reminder_set_value);
		
		ReminderTimeElement reminder_time
			= ReminderTimeElement.createInstance(reminder_time_value);
		
		OrdinalDateElement ordinal_date
			= OrdinalDateElement.createInstance(ordinal_date_value);
		
		SubOrdinalDateElement sub_ordinal_date
			= SubOrdinalDateElement.createInstance(sub_ordinal_date_value);
		
		FlagElement result = null;
		
		// Statuses are compared by reference, so only the exact StatusElement constants select a
		// branch. A null or unmatched status falls through, and null is returned without a log
		// line.
		if (status == StatusElement.ACTIVE) {
			// An active flag without a type gets FollowUp as its default type.
			if (flag_type == null)
				flag_type = FlagTypeElement.createInstance("FollowUp");
			
			// The local start date and the UTC start date must come together or not at all. For
			// example, a start date without a UTC start date logs both raw values and returns
			// null. The checks form an else-if chain, so only the first problem is reported.
			if (((start_date != null) && (utc_start_date == null))
					|| ((start_date == null) && (utc_start_date != null)))
			{
				System.err.println(
					String.format("Required: StartDate[%s], UTCStartDate[%s]",
						start_date_value, utc_start_date_value)
					);
			} else if (((end_date != null) && (utc_end_date == null))
					|| ((end_date == null) && (utc_end_date != null)))
			{
				System.err.println(
					String.format("Required: DueDate[%s], UTCDueDate[%s]",
						end_date_value, utc_end_date_value)
					);
			} else if ((reminder_set != null)
					&& (reminder_set.intValue() != 0)
					&& (reminder_time == null))
			{
				System.err.println(
					String.format("Required: ReminderTime[%s]",
						reminder_time_value)
					);
			} else {
				result = new FlagElement(subject, status,
						flag_type, date_completed, complete_time,
						start_date, end_date, utc_start_date, utc_end_date,
						reminder_set, reminder_time,
						ordinal_date, sub_ordinal_date);
			}
		} else if (status == StatusElement.COMPLETE) {
			// A completed flag needs a completion time. The message prints both raw values, but
			// only complete_time is tested; date_completed may be null.
			if (complete_time == null) {
				System.err.println(
					String.format("Required: CompleteTime[%s], DateCompleted[%s]",
						complete_time_value,
						date_completed_value)
					);
			} else {
				result = new FlagElement(subject, status,
						flag_type, date_completed, complete_time,
						start_date, end_date, utc_start_date, utc_end_date,
						reminder_set, reminder_time,
						ordinal_date, sub_ordinal_date);
			}
		} else if (status == StatusElement.CLEARED) {
			// A cleared flag drops every supplied value, status included, leaving all thirteen
			// fields null.
			result = new FlagElement(null, null, null, null, null,
					null, null, null, null, null, null, null, null);
		}
		
		return result;
	}
	
	public static FlagElement
	createInstance()
	{
		// Gives the same all-null flag as the cleared case of the string factory.
		return new FlagElement(null, null, null, null, null,
				null, null, null, null, null, null, null, null);
	}
	
	/**
	 * Parses a received Flag element. Unlike the string factory it applies no status rules:
	 * missing children stay null, and the result is never null.
	 */
	public static FlagElement
	createInstance(
			Element e_element
			)
	{
		com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.SubjectElement subject = null;
		StatusElement status = null;
		FlagTypeElement flag_type = null;
		DateCompletedElement date_completed = null;
		CompleteTimeElement complete_time = null;
		StartDateElement start_date = null;
		DueDateElement end_date = null;
		UtcStartDateElement utc_start_date = null;
		UtcDueDateElement utc_end_date = null;
		ReminderSetElement reminder_set = null;
		ReminderTimeElement reminder_time = null;
		OrdinalDateElement ordinal_date = null;
		SubOrdinalDateElement sub_ordinal_date = null;
		
		for (int i = 0, n = e_element.getChildCount(); i < n; i++) {
			// Every child is cast to Element, so a text node among the children throws
			// ClassCastException.
			Element e_child = (Element) e_element.getChild(i);
			String child_tag = e_child.getName();
			
			// Tags are matched exactly and case-sensitively. Unknown tags are skipped, and a
			// repeated tag overwrites the earlier value. The status arrives under FlagStatus, not
			// Status.
			if (child_tag.equals("Subject")) {
				subject
					= com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.SubjectElement.createInstance(e_child);
			} else if (child_tag.equals("FlagStatus")) {
				status = StatusElement.createInstance(e_child);
			} else if (child_tag.equals("FlagType")) {
				flag_type = FlagTypeElement.createInstance(e_child);
			} else if (child_tag.equals("DateCompleted")) {
				date_completed = DateCompletedElement.createInstance(e_child);
			} else if (child_tag.equals("CompleteTime")) {
				complete_time = CompleteTimeElement.createInstance(e_child);
			} else if (child_tag.equals("StartDate")) {
				start_date = StartDateElement.createInstance(e_child);
			} else if (child_tag.equals("DueDate")) {
				end_date = DueDateElement.createInstance(e_child);
			} else if (child_tag.equals("UTCStartDate")) {
				utc_start_date = UtcStartDateElement.createInstance(e_child);
			} else if (child_tag.equals("UTCDueDate")) {
				utc_end_date = UtcDueDateElement.createInstance(e_child);
			} else if (child_tag.equals("ReminderSet")) {
				reminder_set = ReminderSetElement.createInstance(e_child);
			} else if (child_tag.equals("ReminderTime")) {
				reminder_time = ReminderTimeElement.createInstance(e_child);
			} else if (child_tag.equals("OrdinalDate")) {
				ordinal_date = OrdinalDateElement.createInstance(e_child);
			} else if (child_tag.equals("SubOrdinalDate")) {
				sub_ordinal_date
					= SubOrdinalDateElement.createInstance(e_child);
			}
		}
		
		return new FlagElement(subject, status, flag_type,
				date_completed, complete_time,
				start_date, end_date, utc_start_date, utc_end_date,
				reminder_set, reminder_time,
				ordinal_date, sub_ordinal_date);
	}
	
	@Override
	public StringBuffer
	makeupRequestXML(
			final StringBuffer sb_xml,
			final Namespace namespace_default,
			final Namespace[] namespace_declared,
			final EASVersion version_eas,
			BaseElement parent
			)
	{
		StringBuffer sb = sb_xml;
		
		// From EAS_12_0 on, the container is written by ContainerElement. Older versions get
		// nothing appended, and the buffer is returned unchanged.
		if (version_eas.compareTo(EASVersion.EAS_12_0) >= 0) {
			sb = super.makeupRequestXML(sb_xml, namespace_default,
					namespace_declared, version_eas, parent);
		}
		
		return sb;
	}
	
	@Override
	public Namespace
	targetNamespace()
	{
		return TARGET_NAMESPACE;
	}
	
	@Override
	public String
	tagName()
	{
		return ELEMENT_TAG;
	}
}
