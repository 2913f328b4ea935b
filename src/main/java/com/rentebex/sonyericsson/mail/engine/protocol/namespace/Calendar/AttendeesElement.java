/*
 * Holds the Attendees list, built either from a caller's array or by parsing. Parsing collects one
 * AttendeeElement per child tagged Attendee, in document order. It then passes the array through
 * the same size check as the public factory.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class AttendeesElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Attendees";

    // Constant properties.
    public final AttendeeElement[] mAttendee;

    private AttendeesElement(final AttendeeElement[] _attendee) {
        mAttendee = _attendee;
        addChild(mAttendee);
    }

    public static AttendeesElement createInstance(final AttendeeElement[] _attendees) {
        AttendeesElement result = null;
        // A null array or more than 1000 attendees yields null. An empty array is accepted, so an
        // Attendees element with no children parses to an instance with zero attendees.
        if ((_attendees != null) && (_attendees.length <= 1000)) {
            result = new AttendeesElement(_attendees);
        }
        return result;
    }

    public static AttendeesElement createInstance(final Element _element) {
        final Vector<AttendeeElement> attendees = new Vector<>();
        final int childCount = _element.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final Element child = _element.getElement(i);
            // A null here means the child is not an element, for example a text node, and it is
            // skipped.
            if (child == null) {
                continue;
            }
            final String childTag = child.getName();
            if (childTag.equals(AttendeeElement.ELEMENT_TAG)) {
                attendees.add(AttendeeElement.createInstance(child));
            }
        }
        return AttendeesElement.createInstance(attendees.toArray(new AttendeeElement[0]));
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
