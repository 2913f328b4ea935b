/*
 * Container for a CertificateChain element in the ValidateCert namespace. It keeps the given
 * certificates both as a public final array and as children registered through
 * ContainerElement.addChild, and it offers no factory from a parsed element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * &lt;CertificateChain&gt;
 */
public final class CertificateChainElement extends ContainerElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "CertificateChain";

    public final CertificateElement[] mCertificate;

    public CertificateChainElement(CertificateElement[] certificate) {
        mCertificate = certificate;
        addChild(certificate);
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
