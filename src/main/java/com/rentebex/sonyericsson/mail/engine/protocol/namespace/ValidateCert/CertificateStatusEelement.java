/*
 * Groups the Status children of one per-certificate entry in a ValidateCert response.
 * createInstance walks the children of a parsed element and keeps those named Status. It converts
 * each one through StatusElement.createInstance and passes them in document order to the
 * constructor, which stores the array and registers it as children.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.ArrayList;

import org.kxml2.kdom.Element;

/**
 * &lt;Certificate&gt;
 */
public class CertificateStatusEelement extends ContainerElement implements TargetNamespace {

    /**
     * The tag is "Certificate", the same string ValidateCertElement.createInstance compares
     * against to route children here.
     */
    public static final String ELEMENT_TAG = "Certificate";

    public StatusElement[] mStatus;

    public CertificateStatusEelement(StatusElement[] status) {
        mStatus = status;
        addChild(status);
    }

    public static CertificateStatusEelement createInstance(Element element) {
        ArrayList<StatusElement> statues = new ArrayList<StatusElement>();
        Element child;
        int j = element.getChildCount();
        for (int i = 0; i < j; i++) {
            child = (Element)element.getChild(i);
            if (child.getName().equals(StatusElement.ELEMENT_TAG)) {
                statues.add(StatusElement.createInstance(child));
            }
        }
        return new CertificateStatusEelement(statues.toArray(new StatusElement[]{}));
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
