/*
 * Turns the BodyTruncated text of an email into a boolean element in the email target namespace.
 * It reads the first child and treats any nonzero integer as true.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class BodyTruncatedElement extends BooleanElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "BodyTruncated";

    public BodyTruncatedElement(boolean value) {
        super(value);
    }

    /**
     * Null returns null, and text that is not an integer is logged and returns null; "0" gives
     * false and "1" gives true.
     */
    public static BodyTruncatedElement createInstance(String value) {
        if (value != null) {
            try {
                return new BodyTruncatedElement(Integer.parseInt(value) != 0);
            } catch (NumberFormatException e) {
            }
            System.err.println("Invalid BodyTruncated: " + value);
        }
        return null;
    }

    public static BodyTruncatedElement createInstance(Element element) {
        // Missing text becomes the empty string, which fails parsing.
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
