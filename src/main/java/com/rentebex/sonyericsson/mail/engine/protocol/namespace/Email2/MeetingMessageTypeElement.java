/*
 * Represents the MeetingMessageType integer in the Email2 namespace, parsed from a kXML element's
 * first child through a private string factory and emitted into requests only at EAS_14_1 or
 * later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MeetingMessageTypeElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MeetingMessageType";

    public MeetingMessageTypeElement(int value) {
        super(value);
    }

    private static MeetingMessageTypeElement createInstance(String value) {
        // Stays null for null or unparseable text after printing "Invalid value"; "1" gives value
        // 1, and the empty string from a childless element gives null.
        MeetingMessageTypeElement element = null;
        if (value != null) {
            try {
                int i = Integer.parseInt(value);
                element = new MeetingMessageTypeElement(i);
            } catch (NumberFormatException e) {
                System.err.println("Invalid value: "+value);
            }
        }
        return element;
    }

    public static MeetingMessageTypeElement createInstance(Element el) {
        String value = "";
        if (el.getChildCount() > 0)
            value = (String)el.getChild(0);
        return createInstance(value);
    }

    public StringBuffer makeupRequestXML(StringBuffer xml, Namespace defaultNs, Namespace[] declary, EASVersion version, BaseElement previousBe) {
        // Lower versions are skipped: nothing is appended and the same buffer is returned to the
        // caller.
        if (version.compareTo(EASVersion.EAS_14_1) >= 0)
            return super.makeupRequestXML(xml, defaultNs, declary, version, previousBe);

        return xml;
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
