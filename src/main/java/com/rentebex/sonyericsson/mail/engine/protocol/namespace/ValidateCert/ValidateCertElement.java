/*
 * Top-level ValidateCert element used in two directions. A public constructor builds a request
 * from a certificate chain, certificates and a CRL flag, while createInstance parses a response
 * into an overall Status and per-certificate status groups. Both paths funnel into one private
 * constructor that stores each part in a public final field and adds it as a child. The fields
 * belonging to the other direction are left null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * &lt;ValidateCert&gt;
 */
public final class ValidateCertElement extends TopLevelElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "ValidateCert";

    public final StatusElement mStatus;
    public final CertificateStatusEelement[] mCertificate;

    public final CertificateChainElement mCertificateChain;
    public final CertificatesElement mCertificates;
    public final CheckCRLElement mCheckCRL;

    /**
     * Children are passed to addChild in a fixed order: status and certificate statuses first,
     * then chain, certificates and CRL flag.
     */
    private ValidateCertElement(
            StatusElement status,
            CertificateStatusEelement[] certificate,
            CertificateChainElement certificateChain,
            CertificatesElement certificates,
            CheckCRLElement checkCRL
            ) {
        mStatus = status;
        addChild(status);
        mCertificate = certificate;
        addChild(certificate);

        mCertificateChain   = certificateChain;
        addChild(certificateChain);
        mCertificates       = certificates;
        addChild(certificates);
        mCheckCRL           = checkCRL;
        addChild(checkCRL);
    }

    public ValidateCertElement(
            CertificateChainElement certificateChain,
            CertificatesElement certificates,
            CheckCRLElement checkCRL) {
        this(null, null, certificateChain, certificates, checkCRL);
    }

    private ValidateCertElement(
            StatusElement status,
            CertificateStatusEelement[] certificates) {
        this(status, certificates, null, null, null);
    }

    /**
     * Scans the direct children once. A later Status child replaces an earlier one, so the last
     * one wins, and each child named Certificate becomes a CertificateStatusEelement in document
     * order. Other children are ignored, and status stays null if no Status child is present.
     */
    public static ValidateCertElement createInstance(Element element) {
        StatusElement status = null;
        Vector<CertificateStatusEelement> certificates = new Vector<CertificateStatusEelement>();
        Element child;
        int i;
        int j = element.getChildCount();
        for (i = 0; i < j; ++i) {
            child = (Element)element.getChild(i);
            String child_tag = child.getName();
            if (child_tag.equals(StatusElement.ELEMENT_TAG)) {
                status = StatusElement.createInstance(child);
            } else if (child_tag.equals(CertificateStatusEelement.ELEMENT_TAG)) {
                certificates.add(CertificateStatusEelement.createInstance(child));
            }
        }
        return new ValidateCertElement(status, certificates.toArray(new CertificateStatusEelement[]{}));
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public Namespace[] declaredNamespaces() {
        return null;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

}
