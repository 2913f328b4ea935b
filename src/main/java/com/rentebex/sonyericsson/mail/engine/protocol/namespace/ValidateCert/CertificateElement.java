/*
 * Holds one Certificate element's text in the ValidateCert namespace. The constructor is public,
 * and createInstance reads the first child of a parsed element as text, falling back to an empty
 * string. Unlike the Tasks factories, it never returns null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * &lt;Certificate&gt;
 */
public final class CertificateElement extends StringElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "Certificate";

    public CertificateElement(String pureText) {
        super(pureText);
    }

    public static CertificateElement createInstance(Element element) {
        return new CertificateElement(element.getChildCount() > 0 ?
                    (String)element.getChild(0) : "");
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
