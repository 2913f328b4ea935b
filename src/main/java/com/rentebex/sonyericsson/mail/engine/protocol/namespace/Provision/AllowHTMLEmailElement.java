/*
 * Reads the HTML mail flag of a provisioning policy: createInstance(Element) takes the element's
 * first text child and createInstance(String) parses it into a boolean element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Whether e-mail may be shown as HTML.
 */
public final class AllowHTMLEmailElement extends BooleanElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AllowHTMLEmail";

    private AllowHTMLEmailElement(boolean value) {
        super(value);
    }

    /**
     * Any nonzero integer is true. Null or non-numeric text gives null; the latter is logged.
     */
    public static AllowHTMLEmailElement createInstance(String value) {
        if (value != null) {
            try {
                // E.g. "1" or "5" give true and "0" gives false; text such as "yes" or "1 " makes
                // parseInt throw, so it is logged.
                return new AllowHTMLEmailElement(Integer.parseInt(value) != 0);
            } catch (NumberFormatException e) {
                System.err.println("Invalid AllowHTMLEmail: " + value);
            }
        }
        return null;
    }

    public static AllowHTMLEmailElement createInstance(Element element) {
        // A childless element passes "", which fails to parse, so it is logged and gives null; the
        // first child must be text or the cast throws.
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
