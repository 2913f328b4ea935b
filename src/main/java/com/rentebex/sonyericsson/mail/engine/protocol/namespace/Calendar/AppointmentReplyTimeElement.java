/*
 * Holds the AppointmentReplyTime date-time text and writes it only for protocol versions from 14.0
 * on. The string factory rejects only null. An element without children therefore still yields an
 * instance holding an empty string when it goes through the element factory.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AppointmentReplyTimeElement extends DateTimeElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AppointmentReplyTime";

    private AppointmentReplyTimeElement(final String _value) {
        super(_value);
    }

    public static AppointmentReplyTimeElement createInstance(final String _value) {
        AppointmentReplyTimeElement result = null;
        if (_value != null) {
            result = new AppointmentReplyTimeElement(_value);
        }
        return result;
    }

    public static AppointmentReplyTimeElement createInstance(final Element _element) {
        String value = "";
        if (_element.getChildCount() > 0) {
            // The first child is cast to String, so it must be a text node.
            value = (String) _element.getChild(0);
        }
        return AppointmentReplyTimeElement.createInstance(value);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer _bufferXML, final Namespace _ns, final Namespace[] _ons, final EASVersion _version, final BaseElement _actual) {
        // Below 14.0 the buffer comes back untouched, so the element is left out of the request
        // entirely.
        if (_version.compareTo(EASVersion.EAS_14_0) >= 0) {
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
