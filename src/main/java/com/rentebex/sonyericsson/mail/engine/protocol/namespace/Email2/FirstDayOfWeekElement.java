/*
 * Represents the FirstDayOfWeek integer in the Email2 namespace, parsed from a kXML element's
 * first child via a private string factory and written to requests only when the protocol version
 * is EAS_14_1 or later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class FirstDayOfWeekElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "FirstDayOfWeek";

    public FirstDayOfWeekElement(int value) {
        super(value);
    }

    private static FirstDayOfWeekElement createInstance(String value) {
        // Remains null for null input or unparseable text; "1" yields value 1, whereas the empty
        // string from a childless element logs an error and yields null.
        FirstDayOfWeekElement element = null;
        if (value != null) {
            try {
                int i = Integer.parseInt(value);
                element = new FirstDayOfWeekElement(i);
            } catch (NumberFormatException e) {
                System.err.println("Invalid value: "+value);
            }
        }
        return element;
    }

    public static FirstDayOfWeekElement createInstance(Element el) {
        String value = "";
        if (el.getChildCount() > 0)
            value = (String)el.getChild(0);
        return createInstance(value);
    }

    public StringBuffer makeupRequestXML(StringBuffer xml, Namespace defaultNs, Namespace[] declary, EASVersion version, BaseElement previousBe) {
        // Earlier versions get the buffer back with nothing appended, so the element does not
        // appear in their requests.
        if (version.compareTo(EASVersion.EAS_14_1) >= 0)
            return super.makeupRequestXML(xml, defaultNs, declary, version, previousBe);

        return xml;
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
