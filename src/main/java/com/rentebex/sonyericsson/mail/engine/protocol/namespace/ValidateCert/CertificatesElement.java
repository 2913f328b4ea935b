/*
 * Wraps an array of Certificate elements under a Certificates tag in the ValidateCert namespace.
 * It exposes the array as a public final field and adds the same array as children. Only direct
 * construction is offered, with no factory from a parsed element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * &lt;Certificates&gt;
 */
public final class CertificatesElement extends ContainerElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "Certificates";

    public final CertificateElement[] mCertificate;

    public CertificatesElement(CertificateElement[] certificate) {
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
