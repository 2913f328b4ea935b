/*
 * Models the CalendarType integer of the Email2 namespace: a parsed element's first child text is
 * turned into an int by a private string factory, and the value is serialized only when the
 * protocol version is EAS_14_0 or newer.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class CalendarTypeElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "CalendarType";

    public CalendarTypeElement(int value) {
        super(value);
    }

    private static CalendarTypeElement createInstance(String value) {
        // Null text and text parseInt rejects both leave this null; "2" gives value 2, while the
        // empty string used for a childless element logs "Invalid value" and returns null.
        CalendarTypeElement element = null;
        if (value != null) {
            try {
                int i = Integer.parseInt(value);
                element = new CalendarTypeElement(i);
            } catch (NumberFormatException e) {
                System.err.println("Invalid value: "+value);
            }
        }
        return element;
    }

    public static CalendarTypeElement createInstance(Element el) {
        String value = "";
        if (el.getChildCount() > 0)
            value = (String)el.getChild(0);
        return createInstance(value);
    }

    public StringBuffer makeupRequestXML(StringBuffer xml, Namespace defaultNs, Namespace[] declary, EASVersion version, BaseElement previousBe) {
        // Below EAS_14_0 nothing is appended and the same buffer is returned.
        if (version.compareTo(EASVersion.EAS_14_0) >= 0)
            return super.makeupRequestXML(xml, defaultNs, declary, version, previousBe);

        return xml;
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
