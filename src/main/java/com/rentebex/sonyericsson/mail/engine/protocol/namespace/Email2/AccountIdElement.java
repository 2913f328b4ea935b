/*
 * Represents an AccountId string in the Email2 namespace that is written into request XML only for
 * protocol version EAS_14_1 and later. Instances come from factories, since the constructor is
 * private, and the element factory feeds the first child's text into the string factory.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class AccountIdElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AccountId";

    private AccountIdElement(String text) {
        super(text);
    }

    public static AccountIdElement createInstance(String text) {
        // Null text yields null rather than an element.
        return ((text != null) ? new AccountIdElement(text) : null);
    }

    public static AccountIdElement createInstance(Element el) {
        String text = "";
        if (el.getChildCount() > 0)
            text = (String)el.getChild(0);
        return AccountIdElement.createInstance(text);
    }

    public StringBuffer makeupRequestXML(StringBuffer xml, Namespace defaultNs, Namespace[] declary, EASVersion version, BaseElement previousBe) {
        // Older versions get the buffer back untouched, so the element is left out of the request
        // entirely.
        if (version.compareTo(EASVersion.EAS_14_1) >= 0)
            return super.makeupRequestXML(xml, defaultNs, declary, version, previousBe);

        return xml;
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
