/*
 * Reads the Settings SendDisabled flag by parsing text as an integer and mapping it to a boolean.
 * The private constructor means the two createInstance methods are the only way to build one.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Whether the account may not send mail.
 */
public final class SendDisabledElement extends BooleanElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "SendDisabled";

    private SendDisabledElement(boolean value) {
        super(value);
    }

    /**
     * Any nonzero integer is true. Null or non-numeric text gives null; the latter is logged.
     */
    public static SendDisabledElement createInstance(String value) {
        if (value != null) {
            try {
                // "0" gives false, while "1", "2" and "-1" all give true. Text such as "true"
                // throws, is logged, and gives null.
                return new SendDisabledElement(Integer.parseInt(value) != 0);
            } catch (NumberFormatException e) {
                System.err.println("Invalid SendDisabled: " + value);
            }
        }
        return null;
    }

    public static SendDisabledElement createInstance(Element element) {
        // With no text child the empty string is passed, which is logged as invalid and gives
        // null. A null argument, by contrast, gives null without any log line.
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
