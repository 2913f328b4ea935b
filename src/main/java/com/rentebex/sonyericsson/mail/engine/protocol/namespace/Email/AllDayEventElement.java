/*
 * Turns the text of an AllDayEvent XML element into a boolean element in the email target
 * namespace. It reads the first child text and treats any nonzero integer as true.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AllDayEventElement extends BooleanElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AllDayEvent";

    private AllDayEventElement(boolean value) {
        super(value);
    }

    /**
     * Returns null for null input and for text that is not an integer, logging the latter; for
     * example "0" gives false, while "1" or "2" gives true.
     */
    public static AllDayEventElement createInstance(String value) {
        if (value != null) {
            try {
                return new AllDayEventElement(Integer.parseInt(value) != 0);
            } catch (NumberFormatException e) {
            }
            System.err.println("Invalid AllDayEvent: " + value);
        }
        return null;
    }

    public static AllDayEventElement createInstance(Element element) {
        String value = element.getChildCount() > 0 ? (String)element.getChild(0) : "";
        return createInstance(value);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
