/*
 * Parses the text of a Sensitivity tag into an integer element of the target namespace. Missing,
 * empty or non-numeric text yields null instead of an instance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The sensitivity of the meeting of a meeting request.
 */
public final class SensitivityElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Sensitivity";

    private SensitivityElement(int value) {
        super(value);
    }

    /**
     * Null or non-numeric text gives null; the latter is logged.
     */
    public static SensitivityElement createInstance(String value) {
        if (value != null) {
            try {
                // No set of allowed values is checked, so any int is accepted. For example, "2"
                // gives an instance holding 2, while "two" is logged and gives null.
                return new SensitivityElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid Sensitivity: " + value);
            }
        }
        return null;
    }

    public static SensitivityElement createInstance(Element element) {
        // A childless element passes "", which fails parsing, so it is logged and returns null.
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
