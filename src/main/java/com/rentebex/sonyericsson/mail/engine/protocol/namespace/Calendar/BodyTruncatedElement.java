/*
 * Holds the BodyTruncated flag, parsed from integer text where any non-zero value is true. Like
 * BodyElement, it is written only for protocol versions before 12.0. Parsing takes the element's
 * first child text and passes it to the string factory, which returns null for null or non-numeric
 * text.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class BodyTruncatedElement extends BooleanElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "BodyTruncated";

    private BodyTruncatedElement(final boolean _value) {
        super(_value);
    }

    public static BodyTruncatedElement createInstance(final String _value) {
        BodyTruncatedElement result = null;
        if (_value != null) {
            try {
                // Example: "1" gives true and "0" gives false. Both "" from an empty element and
                // "yes" throw, are logged and leave result null.
                final boolean value = Integer.parseInt(_value) != 0;
                result = new BodyTruncatedElement(value);
            } catch (final NumberFormatException e) {
                System.err.println("Invalid BodyTruncated: " + _value);
            }
        }
        return result;
    }

    public static BodyTruncatedElement createInstance(final Element _element) {
        String value = "";
        if (_element.getChildCount() > 0) {
            value = (String) _element.getChild(0);
        }
        return BodyTruncatedElement.createInstance(value);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer _bufferXML, final Namespace _ns, final Namespace[] _ons, final EASVersion _version, final BaseElement _actual) {
        // From 12.0 on the flag is left out and the buffer is returned unchanged.
        if (_version.compareTo(EASVersion.EAS_12_0) < 0) {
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
