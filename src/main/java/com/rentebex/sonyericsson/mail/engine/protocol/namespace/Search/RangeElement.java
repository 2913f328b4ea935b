/*
 * Holds a Search result range both as two ints and as its text "start-end". It is built either
 * from two numbers or by parsing the text of a received element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The range of results, written "start-end" with both ends counted, e.g. "0-99".
 */
public final class RangeElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Range";

    private final int mStart;
    private final int mEnd;

    private RangeElement(int start, int end) {
        // The text is formed once, here, from the two ints, so 0 and 99 give "0-99".
        super(start + "-" + end);
        mStart = start;
        mEnd = end;
    }

    public static RangeElement createInstance(int start, int end) {
        return new RangeElement(start, end);
    }

    /**
     * Text not of the form "start-end" is logged and gives null.
     */
    public static RangeElement createInstance(Element element) {
        // An element with no children yields empty text, which then fails the parse below.
        String value = (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        // For "10-19" the dash is at index 2, so the ends parse from "10" and "19". A missing dash
        // makes indexOf return -1, and substring then throws. Non-numeric ends throw
        // NumberFormatException. Both are RuntimeExceptions, so the catch below handles them.
        int dash = value.indexOf('-');
        try {
            return new RangeElement(Integer.parseInt(value.substring(0, dash).trim()),
                    Integer.parseInt(value.substring(dash + 1).trim()));
        } catch (RuntimeException e) {
            System.err.println("Invalid Range: " + value);
        }
        return null;
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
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
