/*
 * Parses an Estimate element's text into an integer value. Instances come only from
 * createInstance, which returns null instead of throwing when the text is not a valid int.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class EstimateElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Estimate";

    private EstimateElement(int value) {
        super(value);
    }

    /**
     * Integer.parseInt rejects empty text, non-digits and values outside the int range: "12" gives
     * 12, but "" or "3000000000" prints an error and returns null.
     */
    private static EstimateElement createInstance(String value) {
        EstimateElement ret = null;
        if (value != null) {
            try {
                ret = new EstimateElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid Estimate: " + value);
            }
        }
        return ret;
    }

    public static EstimateElement createInstance(Element elem) {
        // An element without children becomes the empty string, which then fails parsing and gives
        // null.
        String value = (elem.getChildCount() > 0) ? (String) elem.getChild(0) : "";
        return createInstance(value);
    }

    @Override
    public Namespace targetNamespace() {
        return TargetNamespace.TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
