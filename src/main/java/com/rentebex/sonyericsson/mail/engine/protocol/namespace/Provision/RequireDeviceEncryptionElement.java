/*
 * Parses the RequireDeviceEncryption flag from its tag text into a boolean element. The rule that
 * turns text into a number lives in the String factory.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RequireDeviceEncryptionElement extends BooleanElement
        implements TargetNamespace {
    public final static String ELEMENT_TAG = "RequireDeviceEncryption";

    private RequireDeviceEncryptionElement(boolean value) {
        super(value);
    }

    /**
     * Any non-zero integer is true, so "1" or "2" gives true and "0" gives false. Null returns
     * null, and non-numeric text also returns null after a stderr message.
     */
    static RequireDeviceEncryptionElement createInstance(String value) {
        RequireDeviceEncryptionElement instance = null;
        if (value != null) {
            try {
                instance = new RequireDeviceEncryptionElement(Integer
                        .parseInt(value) != 0);
            } catch (NumberFormatException e) {
                System.err.println("Invalid RequireDeviceEncryption: " + value);
            }
        }
        return instance;
    }

    /**
     * An empty tag passes the empty string on, which fails parseInt and so returns null instead of
     * throwing.
     */
    public static RequireDeviceEncryptionElement createInstance(Element tag) {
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
