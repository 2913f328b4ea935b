/*
 * Builds a meeting request from a parsed node by dispatching each child on its tag name to the
 * matching element factory. It then passes the results to a private constructor, which keeps them
 * in public final fields and adds the non-null ones as children. The constructor adds them in a
 * fixed order, so the written XML and toString list children in that order, not in the order they
 * arrived. Absent, unknown or unparsable children leave their field null and are left out of the
 * output.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The meeting a meeting request message is about. Fields of absent children stay null.
 */
public final class MeetingRequestElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MeetingRequest";

    /**
     * Each field points to the same object that is added as a child, so reading a field and
     * writing the XML see the same value. Null means the child was absent or its factory returned
     * null.
     */
    public final AllDayEventElement mAllDayEvent;
    public final StartTimeElement mStartTime;
    public final DtStampElement mDtStamp;
    public final EndTimeElement mEndTime;
    public final InstanceTypeElement mInstanceType;
    public final LocationElement mLocation;
    public final OrganizerElement mOrganizer;
    public final RecurrenceIdElement mRecurrenceId;
    public final ReminderElement mReminder;
    public final ResponseRequestedElement mResponseRequested;
    public final RecurrencesElement mRecurrences;
    public final SensitivityElement mSensitivity;
    public final BusyStatusElement mBusyStatus;
    public final TimeZoneElement mTimeZone;
    public final GlobalObjIdElement mGlobalObjId;

    private MeetingRequestElement(AllDayEventElement allDayEvent, StartTimeElement startTime,
            DtStampElement dtStamp, EndTimeElement endTime, InstanceTypeElement instanceType,
            LocationElement location, OrganizerElement organizer,
            RecurrenceIdElement recurrenceId, ReminderElement reminder,
            ResponseRequestedElement responseRequested, RecurrencesElement recurrences,
            SensitivityElement sensitivity, BusyStatusElement busyStatus, TimeZoneElement timeZone,
            GlobalObjIdElement globalObjId) {
        // Each assignment is paired with an addChild call, and addChild drops nulls, so the child
        // list holds only present values, in this order. A new field needs both lines here, plus a
        // local, a branch and a constructor argument in createInstance.
        mAllDayEvent = allDayEvent;
        addChild(allDayEvent);
        mStartTime = startTime;
        addChild(startTime);
        mDtStamp = dtStamp;
        addChild(dtStamp);
        mEndTime = endTime;
        addChild(endTime);
        mInstanceType = instanceType;
        addChild(instanceType);
        mLocation = location;
        addChild(location);
        mOrganizer = organizer;
        addChild(organizer);
        mRecurrenceId = recurrenceId;
        addChild(recurrenceId);
        mReminder = reminder;
        addChild(reminder);
        mResponseRequested = responseRequested;
        addChild(responseRequested);
        mRecurrences = recurrences;
        addChild(recurrences);
        mSensitivity = sensitivity;
        addChild(sensitivity);
        mBusyStatus = busyStatus;
        addChild(busyStatus);
        mTimeZone = timeZone;
        addChild(timeZone);
        mGlobalObjId = globalObjId;
        addChild(globalObjId);
    }

    /**
     * Children are matched by tag name; unknown ones are skipped.
     */
    public static MeetingRequestElement createInstance(Element element) {
        // Every slot starts null, so a child that is missing from the node reaches the constructor
        // as null.
        AllDayEventElement allDayEvent = null;
        StartTimeElement startTime = null;
        DtStampElement dtStamp = null;
        EndTimeElement endTime = null;
        InstanceTypeElement instanceType = null;
        LocationElement location = null;
        OrganizerElement organizer = null;
        RecurrenceIdElement recurrenceId = null;
        ReminderElement reminder = null;
        ResponseRequestedElement responseRequested = null;
        RecurrencesElement recurrences = null;
        SensitivityElement sensitivity = null;
        BusyStatusElement busyStatus = null;
        TimeZoneElement timeZone = null;
        GlobalObjIdElement globalObjId = null;
        // Each child is cast to Element, so the node must hold only element children. A String
        // child, such as whitespace kept between tags, would throw ClassCastException.
        for (int i = 0, n = element.getChildCount(); i < n; i++) {
            Element child = (Element) element.getChild(i);
            // Matching uses the name alone, and the if-chain is tested in order until one tag
            // matches. Tags that match none are skipped silently.
            String tag = child.getName();
            if (tag.equals(AllDayEventElement.ELEMENT_TAG)) {
                // A tag seen twice overwrites the earlier result, so the last one wins. A later
                // occurrence whose factory returns null clears a value set earlier.
                allDayEvent = AllDayEventElement.createInstance(child);
            } else if (tag.equals(StartTimeElement.ELEMENT_TAG)) {
                startTime = StartTimeElement.createInstance(child);
            } else if (tag.equals(DtStampElement.ELEMENT_TAG)) {
                dtStamp = DtStampElement.createInstance(child);
            } else if (tag.equals(EndTimeElement.ELEMENT_TAG)) {
                endTime = EndTimeElement.createInstance(child);
            } else if (tag.equals(InstanceTypeElement.ELEMENT_TAG)) {
                // Text that parseInt refuses leaves instanceType null here, so the constructor
                // leaves that child out.
                instanceType = InstanceTypeElement.createInstance(child);
            } else if (tag.equals(LocationElement.ELEMENT_TAG)) {
                location = LocationElement.createInstance(child);
            } else if (tag.equals(OrganizerElement.ELEMENT_TAG)) {
                organizer = OrganizerElement.createInstance(child);
            } else if (tag.equals(RecurrenceIdElement.ELEMENT_TAG)) {
                recurrenceId = RecurrenceIdElement.createInstance(child);
            } else if (tag.equals(ReminderElement.ELEMENT_TAG)) {
                reminder = ReminderElement.createInstance(child);
            } else if (tag.equals(ResponseRequestedElement.ELEMENT_TAG)) {
                responseRequested = ResponseRequestedElement.createInstance(child);
            } else if (tag.equals(RecurrencesElement.ELEMENT_TAG)) {
                recurrences = RecurrencesElement.createInstance(child);
            } else if (tag.equals(SensitivityElement.ELEMENT_TAG)) {
                sensitivity = SensitivityElement.createInstance(child);
            } else if (tag.equals(BusyStatusElement.ELEMENT_TAG)) {
                busyStatus = BusyStatusElement.createInstance(child);
            } else if (tag.equals(TimeZoneElement.ELEMENT_TAG)) {
                timeZone = TimeZoneElement.createInstance(child);
            } else if (tag.equals(GlobalObjIdElement.ELEMENT_TAG)) {
                globalObjId = GlobalObjIdElement.createInstance(child);
            }
        }
        // The argument order must follow the constructor's parameter list. Each of the fifteen
        // parameters has a distinct type, so a swap fails to compile rather than misplacing a
        // value.
        return new MeetingRequestElement(allDayEvent, startTime, dtStamp, endTime, instanceType,
                location, organizer, recurrenceId, reminder, responseRequested, recurrences,
                sensitivity, busyStatus, timeZone, globalObjId);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
