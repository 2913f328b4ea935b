/*
 * Holds an attendee's display name as the Attendee_Name string element. Parsing takes the first
 * child's text, or an empty string for an empty element. The string factory rejects only null, so
 * a parsed name is never null and an empty name is accepted.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class AttendeeNameElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Attendee_Name";

    private AttendeeNameElement(final String _value) {
        super(_value);
    }

    public static AttendeeNameElement createInstance(final String _value) {
        AttendeeNameElement result = null;
        // Null is the only rejected input, and AttendeeElement's string factory relies on this
        // null to report a missing name.
        if (_value != null) {
            result = new AttendeeNameElement(_value);
        }
        return result;
    }

    public static AttendeeNameElement createInstance(final Element _element) {
        String value = "";
        if (_element.getChildCount() > 0) {
            value = (String) _element.getChild(0);
        }
        return AttendeeNameElement.createInstance(value);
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
