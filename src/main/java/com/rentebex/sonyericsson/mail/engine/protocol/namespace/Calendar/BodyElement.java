/*
 * Holds the Calendar Body text and writes it only for protocol versions before 12.0, the reverse
 * of the attendee status and type elements. The string factory rejects only null, so parsing an
 * empty Body element gives an instance with empty text.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class BodyElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Body";

    private BodyElement(final String _value) {
        super(_value);
    }

    public static BodyElement createInstance(final String _value) {
        BodyElement result = null;
        if (_value != null) {
            result = new BodyElement(_value);
        }
        return result;
    }

    public static BodyElement createInstance(final Element _element) {
        String value = "";
        if (_element.getChildCount() > 0) {
            // The first child must be a text node for this cast to succeed.
            value = (String) _element.getChild(0);
        }
        return BodyElement.createInstance(value);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer _bufferXML, final Namespace _ns, final Namespace[] _ons, final EASVersion _version, final BaseElement _actual) {
        // At 12.0 or later nothing is appended, and the buffer comes back as it was given.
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
