/*
 * Resolves the text of an Importance node to one of three shared instances, LOW, NORMAL or HIGH,
 * so callers can compare by identity. Unknown text is logged and gives null.
 * createInstance(Element) hands the node's first text child to getInstance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The importance of a message. Values 0 to 2 map onto the shared constants below.
 */
public final class ImportanceElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Importance";

    public static final ImportanceElement LOW = new ImportanceElement(0, "Low");
    public static final ImportanceElement NORMAL = new ImportanceElement(1, "Normal");
    public static final ImportanceElement HIGH = new ImportanceElement(2, "High");

    private ImportanceElement(int value, String description) {
        super(value, description);
    }

    /**
     * Null gives null; other text than 0, 1 or 2 is logged and gives null.
     */
    public static ImportanceElement getInstance(String value) {
        if (value != null) {
            // The text is checked against each constant's value() in turn with exact String
            // equality, with no trimming or numeric parsing.
            if (value.equals(LOW.value())) return LOW;
            if (value.equals(NORMAL.value())) return NORMAL;
            if (value.equals(HIGH.value())) return HIGH;
            System.err.println("Invalid Importance: " + value);
        }
        return null;
    }

    public static ImportanceElement createInstance(Element element) {
        // "" is none of 0, 1 or 2, so an empty node is logged and gives null. The factory for
        // nodes is named createInstance, but the String lookup is getInstance.
        return getInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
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
