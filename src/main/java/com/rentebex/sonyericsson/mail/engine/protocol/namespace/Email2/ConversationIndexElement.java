/*
 * Carries a ConversationIndex as a Base64 string element in the Email2 namespace; the private
 * constructor leaves creation to the factories, and serialization is gated on EAS_14_0 or later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Base64StringElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ConversationIndexElement extends Base64StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "ConversationIndex";

    private ConversationIndexElement(String text) {
        super(text);
    }

    public static ConversationIndexElement createInstance(String text) {
        // Returns null only for null text; a childless element reaches here as empty text and
        // still produces an instance.
        return ((text != null) ? new ConversationIndexElement(text) : null);
    }

    public static ConversationIndexElement createInstance(Element el) {
        String text = "";
        if (el.getChildCount() > 0) text = (String)el.getChild(0);
        return ConversationIndexElement.createInstance(text);
    }

    public StringBuffer makeupRequestXML(StringBuffer xml, Namespace defaultNs, Namespace[] declary, EASVersion version, BaseElement previousBe) {
        // Before EAS_14_0 the element is skipped and the caller's buffer is returned as is.
        if (version.compareTo(EASVersion.EAS_14_0) >= 0)
            return super.makeupRequestXML(xml, defaultNs, declary, version, previousBe);

        return xml;
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
