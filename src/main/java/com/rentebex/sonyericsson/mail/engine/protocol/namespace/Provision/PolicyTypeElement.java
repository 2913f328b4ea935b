/*
 * Models the provisioning PolicyType string element, which names the policy document format.
 * Parsing wraps the tag's first text child as it is. Writing ignores the held text and emits one
 * of two fixed schema names, chosen by protocol version, so a request needs no value from the
 * caller.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class PolicyTypeElement extends StringElement implements TargetNamespace {
    public final static String ELEMENT_TAG = "PolicyType";
    /**
     * These constants are shared, and makeupRequestXML reads only their value() text, so these two
     * strings are the only possible request output.
     */
    public final static PolicyTypeElement WAP_PROVISIONING_SCHEMA = new PolicyTypeElement(
            "MS-WAP-Provisioning-XML");
    public final static PolicyTypeElement WBXML_PROVISIONING_SCHEMA = new PolicyTypeElement(
            "MS-EAS-Provisioning-WBXML");

    PolicyTypeElement(String value) {
        super(value);
    }

    /**
     * Missing text gives an empty value. A first child that is not text fails the String cast with
     * ClassCastException.
     */
    public static PolicyTypeElement createInstance(Element tag) {
        String value = "";
        int childCount = tag.getChildCount();
        if (childCount > 0) {
            Object child = tag.getChild(0);
            value = (String) child;
        }
        return new PolicyTypeElement(value);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer xmlRequest,
            Namespace defaultNameSpace, Namespace[] declaredNamespace,
            EASVersion version, BaseElement parent) {

        startTag(xmlRequest, defaultNameSpace, declaredNamespace);
        // A version that compares below EAS_12_0 gets the WAP name, and EAS_12_0 or later gets the
        // WBXML name. For example, EAS_12_0 itself compares as 0, which is not below, so it writes
        // WBXML.
        if (version.compareTo(com.rentebex.sonyericsson.mail.engine.protocol.EASVersion.EAS_12_0) < 0) {
            xmlRequest.append(WAP_PROVISIONING_SCHEMA.value());
        } else {
            xmlRequest.append(WBXML_PROVISIONING_SCHEMA.value());
        }
        endTag(xmlRequest, defaultNameSpace);
        return xmlRequest;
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
