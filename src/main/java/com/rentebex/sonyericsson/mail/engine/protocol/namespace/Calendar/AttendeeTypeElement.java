/*
 * Maps the numeric Attendee_Type codes 1, 2 and 3 to the shared REQUIRED, OPTIONAL and RESOURCE
 * constants, and writes the element only from protocol version 12.0 on. The element factory passes
 * the first child's text, or an empty string, to the string factory. The string factory returns
 * null and logs for anything it cannot map.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AttendeeTypeElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Attendee_Type";

    // Values
    public static final AttendeeTypeElement REQUIRED = new AttendeeTypeElement(1, "Required");
    public static final AttendeeTypeElement OPTIONAL = new AttendeeTypeElement(2, "Optional");
    public static final AttendeeTypeElement RESOURCE = new AttendeeTypeElement(3, "Resource");

    private AttendeeTypeElement(final int _value, final String _title) {
        super(_value, _title);
    }

    public static AttendeeTypeElement createInstance(final String _value) {
        AttendeeTypeElement result = null;
        // Unlike the status parser, this one has no null check. Integer.parseInt(null) throws
        // NumberFormatException, so null input is caught here and logged as "Unknown AttendeeType:
        // null".
        try {
            final int value = Integer.parseInt(_value);
            // Example: "2" gives OPTIONAL, while "0" or "4" parse but match no case and leave
            // result null.
            switch (value) {
                case 1:
                    result = REQUIRED;
                    break;
                case 2:
                    result = OPTIONAL;
                    break;
                case 3:
                    result = RESOURCE;
                    break;
            }
        } catch (final NumberFormatException e) {
            // Nop
        }
        if (result == null) {
            System.err.println("Unknown AttendeeType: " + _value);
        }
        return result;
    }

    public static AttendeeTypeElement createInstance(final Element _element) {
        String value = "";
        if (_element.getChildCount() > 0) {
            value = (String) _element.getChild(0);
        }
        return AttendeeTypeElement.createInstance(value);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer _bufferXML, final Namespace _ns, final Namespace[] _ons, final EASVersion _version, final BaseElement _actual) {
        // Older versions get the buffer back unchanged, which leaves the type out.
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
