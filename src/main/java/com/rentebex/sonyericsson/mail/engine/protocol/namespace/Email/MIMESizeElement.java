/*
 * Reads the text of a MIMESize node into an integer element and supplies its tag and namespace for
 * writing. Missing or unparsable text gives null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The size of the whole MIME content of a message.
 */
public final class MIMESizeElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MIMESize";

    private MIMESizeElement(int value) {
        super(value);
    }

    /**
     * Null or non-numeric text gives null; the latter is logged.
     */
    public static MIMESizeElement createInstance(String value) {
        if (value != null) {
            try {
                // Sizes above Integer.MAX_VALUE, 2147483647, fail to parse, so a larger MIMESize
                // is logged and gives null.
                return new MIMESizeElement(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                System.err.println("Invalid MIMESize: " + value);
            }
        }
        return null;
    }

    public static MIMESizeElement createInstance(Element element) {
        // An empty node passes "", which fails to parse and is logged as an invalid MIMESize.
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
