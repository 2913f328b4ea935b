/*
 * Holds the Search Total count as an integer element, parsed from the first child text of a kDOM
 * element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class TotalElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Total";

    public TotalElement(int total) {
        super(total);
    }

    /**
     * Returns null for null text and for text that Integer.parseInt rejects, logging the rejected
     * text to standard error. For example, "42" gives a Total of 42, while "4x" gives null.
     */
    private static TotalElement createInstance(String total) {
        if(total != null) {
            try {
                return new TotalElement(Integer.parseInt(total));
            } catch (NumberFormatException e) {
                System.err.println("Invalid Total: " + total);
            }
        }
        return null;
    }

    public static TotalElement createInstance(Element element) {
        // An element with no children is parsed as "", which parseInt rejects, so the result is
        // null.
        return createInstance(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
