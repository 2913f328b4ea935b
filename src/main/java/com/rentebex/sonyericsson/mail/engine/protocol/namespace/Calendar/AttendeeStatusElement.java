/*
 * Maps the numeric Attendee_Status codes to five shared constants and writes the element only for
 * protocol versions from 12.0 on. Parsing reads the first child's text, parses it and switches on
 * the number. The same code always returns the same constant object, so instances can be compared
 * by identity. Null input returns null without logging; any other unmapped text returns null and
 * is logged.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AttendeeStatusElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Attendee_Status";

    // Values
    public static final AttendeeStatusElement UNKNOWN = new AttendeeStatusElement(0, "Response unknown");
    public static final AttendeeStatusElement TENTATIVE = new AttendeeStatusElement(2, "Tentative");
    public static final AttendeeStatusElement ACCEPTED = new AttendeeStatusElement(3, "Accept");
    public static final AttendeeStatusElement DECLINED = new AttendeeStatusElement(4, "Decline");
    public static final AttendeeStatusElement NOT_RESPONDED = new AttendeeStatusElement(5, "Not responded");

    private AttendeeStatusElement(final int _value, final String _title) {
        super(_value, _title);
    }

    /** Return null if createInstance fails. */
    public static AttendeeStatusElement createInstance(final String _value) {
        AttendeeStatusElement result = null;
        if (_value != null) {
            try {
                final int value = Integer.parseInt(_value);
                // Code 1 has no case, so "1" falls through with result still null, as does any
                // number other than 0 and 2 to 5.
                switch (value) {
                case 0:
                    result = UNKNOWN;
                    break;
                case 2:
                    result = TENTATIVE;
                    break;
                case 3:
                    result = ACCEPTED;
                    break;
                case 4:
                    result = DECLINED;
                    break;
                case 5:
                    result = NOT_RESPONDED;
                    break;
                }
            } catch (final NumberFormatException e) {
                // Nop
            }
            if (result == null) {
                System.err.println("Invalid AttendeeStatus: " + _value);
            }
        }
        return result;
    }

    public static AttendeeStatusElement createInstance(final Element _element) {
        String value = "";
        if (_element.getChildCount() > 0) {
            value = (String) _element.getChild(0);
        }
        return AttendeeStatusElement.createInstance(value);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer _bufferXML, final Namespace _ns, final Namespace[] _ons, final EASVersion _version, final BaseElement _actual) {
        // Below 12.0 the buffer is returned unchanged, so the status is left out of the request.
        if (_version.compareTo(EASVersion.EAS_12_0) >= 0) {
            _bufferXML = super.makeupRequestXML(_bufferXML, _ns, _ons, _version, _actual);
        }
        return _bufferXML;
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
