/*
 * Turns body type values into one of four shared constants. The input can be an Integer, numeric
 * text or a parsed element. The overloads chain Element to String to Integer, so every path ends
 * in the same switch.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The body type. Values 1 to 4 map onto the shared constants below, so they can be compared by
 * identity; any other value is logged and gives null.
 */
public final class TypeElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Type";

    public static final TypeElement PLAIN_TEXT = new TypeElement(1, "Plain text");
    public static final TypeElement HTML = new TypeElement(2, "HTML");
    public static final TypeElement RTF = new TypeElement(3, "RTF");
    public static final TypeElement MIME = new TypeElement(4, "MIME");

    private TypeElement(int value, String description) {
        super(value, description);
    }

    public static TypeElement createInstance(Integer value) {
        if (value != null) {
            // Unboxing happens here. The switch returns a constant for 1 to 4; any other number
            // prints from the default branch and then reaches the null below.
            switch (value) {
                case 1: return PLAIN_TEXT;
                case 2: return HTML;
                case 3: return RTF;
                case 4: return MIME;
                default: System.err.println("Invalid Type: " + value);
            }
        }
        return null;
    }

    /**
     * Null gives null; non-numeric text is logged and gives null.
     */
    public static TypeElement createInstance(String value) {
        if (value != null) {
            try {
                // Integer.valueOf rejects text such as "abc" or "" with NumberFormatException,
                // which is logged in the catch. A number outside 1..4 is logged inside the Integer
                // overload instead, so bad input prints one message either way.
                return createInstance(Integer.valueOf(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid Type: " + value);
            }
        }
        return null;
    }

    public static TypeElement createInstance(Element element) {
        // A childless element reaches the String overload as "". That fails to parse and yields
        // null after a log line.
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
