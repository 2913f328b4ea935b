/*
 * Maps the numeric Complete flag of a task to a boolean element, built from text or from a parsed
 * node. It overrides no serialization method, so it uses the superclass output unchanged.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Implementation of Complete element defined by Microsoft Exchange ActiveSync.
 */
public final class CompleteElement extends BooleanElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "Complete";

    private CompleteElement(boolean value) {
        super(value);
    }

    // public methods of class CompleteElement

    public static CompleteElement createInstance(String value) {
        if (value != null) {
            try {
                // Zero means false and any other integer true, so "1" or "2" both give true.
                return new CompleteElement(Integer.parseInt(value) != 0);
            } catch (NumberFormatException nfe) {
                System.err.println("Invalid Complete: " + value);
            }
        }
        // Null or non-numeric text, including "", ends here with null.
        return null;
    }

    public static CompleteElement createInstance(Element element) {
        return createInstance(   (element.getChildCount() > 0) ? (String) element.getChild(0) : ""   );
    }

    // implementation of interface TargetNamespace

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
