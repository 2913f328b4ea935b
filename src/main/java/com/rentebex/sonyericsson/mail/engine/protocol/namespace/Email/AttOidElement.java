/*
 * Wraps the AttOId text of an attachment as a string element in the email target namespace;
 * AttachmentElement exposes this value as its content id. Requests include the element only below
 * EAS_12_0.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class AttOidElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AttOId";

    public AttOidElement(String value) {
        super(value);
    }

    /**
     * Reads the first child as text, falling back to the empty string for an element with no
     * children, so a non-null element is always returned.
     */
    public static AttOidElement createInstance(Element element) {
        String value = element.getChildCount() > 0 ? (String)element.getChild(0) : "";
        return new AttOidElement(value);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer req, Namespace defaultNamespace, Namespace[] declaredNamespaces, EASVersion protocolVersion, BaseElement parent) {
        // Versions from EAS_12_0 on get the buffer back unchanged.
        StringBuffer result = req;
        if (protocolVersion.compareTo(EASVersion.EAS_12_0) < 0) {
            result = super.makeupRequestXML(req, defaultNamespace, declaredNamespaces, protocolVersion, parent);
        }
        return result;
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
