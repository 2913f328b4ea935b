/*
 * Builds the RequireStorageCardEncryption boolean element from tag text. The String factory
 * decides the value and handles bad input.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RequireStorageCardEncryptionElement extends BooleanElement
        implements TargetNamespace {
    public final static String ELEMENT_TAG = "RequireStorageCardEncryption";

    private RequireStorageCardEncryptionElement(boolean value) {
        super(value);
    }

    /**
     * The text is read as an integer, and zero means false while anything else means true, e.g.
     * "3" gives true. Null returns null. Unparsable text prints a stderr message and returns null.
     */
    static RequireStorageCardEncryptionElement createInstance(String value) {
        RequireStorageCardEncryptionElement instance = null;
        if (value != null) {
            try {
                instance = new RequireStorageCardEncryptionElement(Integer
                        .parseInt(value) != 0);
            } catch (NumberFormatException e) {
                System.err.println("Invalid RequireStorageCardEncryption: "
                        + value);
            }
        }
        return instance;
    }

    /**
     * Takes the first child as a String. A tag with no children gives "", which fails parsing and
     * ends in null instead of a thrown exception.
     */
    public static RequireStorageCardEncryptionElement createInstance(Element tag) {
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
