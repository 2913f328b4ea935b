/*
 * Reads the text of an InstanceType node into an integer element and supplies its tag and
 * namespace for writing. Missing or non-numeric text gives null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Whether the meeting of a meeting request is single, recurring or an exception.
 */
public final class InstanceTypeElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "InstanceType";

    private InstanceTypeElement(int value) {
        super(value);
    }

    /**
     * Null or non-numeric text gives null; the latter is logged.
     */
    public static InstanceTypeElement createInstance(String value) {
        if (value != null) {
            try {
                // Any integer is accepted, so no check limits it to the single, recurring or
                // exception cases, and "7" is stored. Text such as "single" is logged and gives
                // null.
                return new InstanceTypeElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid InstanceType: " + value);
            }
        }
        return null;
    }

    public static InstanceTypeElement createInstance(Element element) {
        // An empty node passes "", which parseInt rejects, so it is logged and gives null.
        return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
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
