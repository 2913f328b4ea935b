/*
 * Parses the AttSize text of an attachment into an integer element in the email target namespace.
 * The element is written into requests only for protocol versions below EAS_12_0.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AttSizeElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AttSize";

    private AttSizeElement(int value) {
        super(value);
    }

    /**
     * Null input returns null without logging; non-integer text such as "12kb" or "" is logged and
     * also returns null, while "2048" gives an element holding 2048.
     */
    public static AttSizeElement createInstance(String value) {
        if (value != null) {
            try {
                return new AttSizeElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
            }
            System.err.println("Invalid AttSize: " + value);
        }
        return null;
    }

    /**
     * An element with no children becomes the empty string and so yields null.
     */
    public static AttSizeElement createInstance(Element element) {
        String value = element.getChildCount() > 0 ? (String)element.getChild(0) : "";
        return createInstance(value);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer req, Namespace defaultNamespace, Namespace[] declaredNamespaces, EASVersion protocolVersion, BaseElement parent) {
        // At EAS_12_0 and above the request buffer is returned as passed, leaving this element
        // out.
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
