/*
 * Holds an attendee's email address as the Attendee_Email string element. The string factory
 * returns null only for null input. The element factory reads the first child as text and falls
 * back to an empty string, so parsing never yields null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class AttendeeEmailElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Attendee_Email";

    private AttendeeEmailElement(final String _value) {
        super(_value);
    }

    public static AttendeeEmailElement createInstance(final String _value) {
        AttendeeEmailElement result = null;
        if (_value != null) {
            result = new AttendeeEmailElement(_value);
        }
        return result;
    }

    public static AttendeeEmailElement createInstance(final Element _element) {
        String value = "";
        if (_element.getChildCount() > 0) {
            // A first child that is not text would fail this cast.
            value = (String) _element.getChild(0);
        }
        return AttendeeEmailElement.createInstance(value);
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
