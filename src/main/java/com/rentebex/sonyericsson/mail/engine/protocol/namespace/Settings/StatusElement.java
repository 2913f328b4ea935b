/*
 * Holds an integer Status value in the Settings namespace. Parsing runs from the public
 * createInstance, which extracts the element's text, to the private one, which converts that text
 * to an int.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StatusElement extends IntegerElement
        implements TargetNamespace {
    public static final String ELEMENT_TAG = "Status";

    public StatusElement(final int status) {
        super(status);
    }

    /**
     * Returns null instead of throwing when the text is not a decimal integer, and prints the text
     * to standard error. For example, "abc" yields null, while "2" yields a StatusElement of 2.
     */
    private static StatusElement createInstance(final String statusStr) {
        if (statusStr != null) {
            try {
                final int status = Integer.parseInt(statusStr);
                return new StatusElement(status);
            } catch (final NumberFormatException e) {
                System.err.println("Invalid value: " + statusStr);
            }
        }
        return null;
    }

    public static StatusElement createInstance(final Element element) {
        // A missing text child becomes the empty string, so callers get null, not an exception,
        // for an empty Status tag.
        return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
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
