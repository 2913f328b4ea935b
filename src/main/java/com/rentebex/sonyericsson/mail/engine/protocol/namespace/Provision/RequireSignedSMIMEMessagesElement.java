/*
 * Converts the RequireSignedSMIMEMessages tag text into a boolean element. The String factory does
 * the numeric parsing and handles bad input.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RequireSignedSMIMEMessagesElement extends BooleanElement
        implements TargetNamespace {
    public final static String ELEMENT_TAG = "RequireSignedSMIMEMessages";

    private RequireSignedSMIMEMessagesElement(boolean value) {
        super(value);
    }

    /**
     * Any non-zero integer means true, e.g. "1" is true and "0" is false. Null input returns null,
     * and non-numeric text is logged to stderr and returns null.
     */
    static RequireSignedSMIMEMessagesElement createInstance(String value) {
        RequireSignedSMIMEMessagesElement instance = null;
        if (value != null) {
            try {
                instance = new RequireSignedSMIMEMessagesElement(Integer
                        .parseInt(value) != 0);
            } catch (NumberFormatException e) {
                System.err
                        .println("Invalid RequireSignedSMIMEMessages: " + value);
            }
        }
        return instance;
    }

    /**
     * Only the first child is read, as a String. An empty tag yields "", which fails parsing, so
     * the result is null, not an exception.
     */
    public static RequireSignedSMIMEMessagesElement createInstance(Element tag) {
        String value = "";
        int childCount = tag.getChildCount();
        if (childCount > 0) {
            Object child = tag.getChild(0);
            value = (String) child;
        }
        return createInstance(value);
    }

    @Override
    public Namespace targetNamespace() {
        return this.TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return this.ELEMENT_TAG;
    }
}
