/*
 * Reads the BodySize text of an email into an integer element in the email target namespace.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class BodySizeElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "BodySize";

    public BodySizeElement(int value) {
        super(value);
    }

    /**
     * Private helper for the Element factory. Null returns null, and text that is not an integer
     * is logged and returns null, so "512" gives 512 but "" gives null.
     */
    private static BodySizeElement createInstance(String value) {
        if (value != null) {
            try {
                return new BodySizeElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
            }
            System.err.println("Invalid BodySize: " + value);
        }
        return null;
    }

    /**
     * An element with no children is read as the empty string.
     */
    public static BodySizeElement createInstance(Element element) {
        String value = element.getChildCount() > 0 ? (String)element.getChild(0) : "";
        return createInstance(value);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
