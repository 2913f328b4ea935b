/*
 * Holds the LastVerbExecutionTime date-time text in the Email2 namespace, inheriting value
 * handling from DateTimeElement; it is created only through factories and serialized only from
 * EAS_14_0 on.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class LastVerbExecutionTimeElement extends DateTimeElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "LastVerbExecutionTime";

    private LastVerbExecutionTimeElement(String text) {
        super(text);
    }

    public static LastVerbExecutionTimeElement createInstance(String text) {
        // Null text yields null; the element factory passes empty text for a childless element,
        // which still produces an instance.
        return ((text != null) ? new LastVerbExecutionTimeElement(text) : null);
    }

    public static LastVerbExecutionTimeElement createInstance(Element el) {
        String text = "";
        if (el.getChildCount() > 0)
            text = (String)el.getChild(0);
        return LastVerbExecutionTimeElement.createInstance(text);
    }

    public StringBuffer makeupRequestXML(StringBuffer xml, Namespace defaultNs, Namespace[] declary, EASVersion version, BaseElement previousBe) {
        // Earlier protocol versions get the buffer back unchanged, so the time is not sent.
        if (version.compareTo(EASVersion.EAS_14_0) >= 0)
            return super.makeupRequestXML(xml, defaultNs, declary, version, previousBe);

        return xml;
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
