/*
 * Models the LastVerbExecuted integer in the Email2 namespace; parsing runs from a kXML element's
 * first child text into a private factory, and request output is produced only for EAS_14_0 or
 * newer.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class LastVerbExecutedElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "LastVerbExecuted";

    public LastVerbExecutedElement(int value) {
        super(value);
    }

    private static LastVerbExecutedElement createInstance(String value) {
        // Null input or non-numeric text keeps this null after logging; for example "3" gives
        // value 3, and "" from a childless element gives null.
        LastVerbExecutedElement element = null;
        if (value != null) {
            try {
                int i = Integer.parseInt(value);
                element = new LastVerbExecutedElement(i);
            } catch (NumberFormatException e) {
                System.err.println("Invalid value: "+value);
            }
        }
        return element;
    }

    public static LastVerbExecutedElement createInstance(Element el) {
        String value = "";
        if (el.getChildCount() > 0)
            value = (String)el.getChild(0);
        return createInstance(value);
    }

    public StringBuffer makeupRequestXML(StringBuffer xml, Namespace defaultNs, Namespace[] declary, EASVersion version, BaseElement previousBe) {
        // Below EAS_14_0 the element contributes nothing, and the incoming buffer is returned so
        // callers can keep appending.
        if (version.compareTo(EASVersion.EAS_14_0) >= 0)
            return super.makeupRequestXML(xml, defaultNs, declary, version, previousBe);

        return xml;
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
