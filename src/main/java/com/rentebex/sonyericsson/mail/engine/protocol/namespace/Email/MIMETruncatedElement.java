/*
 * Reads the text of a MIMETruncated node into an integer element and supplies its tag and
 * namespace for writing. Missing or non-numeric text gives null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * 1 when the MIME content was truncated, 0 otherwise.
 */
public final class MIMETruncatedElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MIMETruncated";

    private MIMETruncatedElement(int value) {
        super(value);
    }

    /**
     * Null or non-numeric text gives null; the latter is logged.
     */
    public static MIMETruncatedElement createInstance(String value) {
        if (value != null) {
            try {
                // Any integer is kept, so "2" is stored even though only 0 and 1 are described.
                // "true" fails to parse and is logged as null.
                return new MIMETruncatedElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid MIMETruncated: " + value);
            }
        }
        return null;
    }

    public static MIMETruncatedElement createInstance(Element element) {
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
