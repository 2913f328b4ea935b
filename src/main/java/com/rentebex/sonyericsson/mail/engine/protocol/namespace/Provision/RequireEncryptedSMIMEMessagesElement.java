/*
 * Turns the RequireEncryptedSMIMEMessages tag text into a boolean element. All number handling
 * happens in the String factory.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RequireEncryptedSMIMEMessagesElement extends BooleanElement
        implements TargetNamespace {
    public final static String ELEMENT_TAG = "RequireEncryptedSMIMEMessages";

    private RequireEncryptedSMIMEMessagesElement(boolean value) {
        super(value);
    }

    /**
     * The text is parsed as an integer, and any non-zero value means true, e.g. "0" is false and
     * "1" is true. Null yields null. Text that cannot be parsed is logged to stderr and also
     * yields null.
     */
    static RequireEncryptedSMIMEMessagesElement createInstance(String value) {
        RequireEncryptedSMIMEMessagesElement instance = null;
        if (value != null) {
            try {
                instance = new RequireEncryptedSMIMEMessagesElement(Integer
                        .parseInt(value) != 0);
            } catch (NumberFormatException e) {
                System.err.println("Invalid RequireEncryptedSMIMEMessages: "
                        + value);
            }
        }
        return instance;
    }

    /**
     * Only the first child is read, cast to String. An empty tag becomes "", which fails parsing
     * and gives null, not an exception.
     */
    public static RequireEncryptedSMIMEMessagesElement createInstance(
            Element tag) {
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
