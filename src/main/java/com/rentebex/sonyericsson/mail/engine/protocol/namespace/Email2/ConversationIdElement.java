/*
 * Holds a ConversationId as a Base64 string element in the Email2 namespace, built through
 * factories because the constructor is private, and emitted into request XML only from EAS_14_0
 * on.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Base64StringElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ConversationIdElement extends Base64StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "ConversationId";

    private ConversationIdElement(String text) {
        super(text);
    }

    public static ConversationIdElement createInstance(String text) {
        // Null text maps to null; the element factory substitutes empty text when there are no
        // children, which still produces an instance.
        return ((text != null) ? new ConversationIdElement(text) : null);
    }

    public static ConversationIdElement createInstance(Element el) {
        String text = "";
        if (el.getChildCount() > 0) text = (String)el.getChild(0);
        return ConversationIdElement.createInstance(text);
    }

    public StringBuffer makeupRequestXML(StringBuffer xml, Namespace defaultNs, Namespace[] declary, EASVersion version, BaseElement previousBe) {
        // For earlier versions the buffer comes back unchanged, dropping the element from the
        // request.
        if (version.compareTo(EASVersion.EAS_14_0) >= 0)
            return super.makeupRequestXML(xml, defaultNs, declary, version, previousBe);

        return xml;
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
