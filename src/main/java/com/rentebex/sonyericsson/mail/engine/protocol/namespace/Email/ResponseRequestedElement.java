package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Whether the organizer asks for a response to the meeting request.
 */
public final class ResponseRequestedElement extends BooleanElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "ResponseRequested";

    private ResponseRequestedElement(boolean value) {
        super(value);
    }

    /**
     * Any nonzero integer is true. Null or non-numeric text gives null; the latter is logged.
     */
    public static ResponseRequestedElement createInstance(String value) {
        if (value != null) {
            try {
                return new ResponseRequestedElement(Integer.parseInt(value) != 0);
            } catch (NumberFormatException e) {
                System.err.println("Invalid ResponseRequested: " + value);
            }
        }
        return null;
    }

    public static ResponseRequestedElement createInstance(Element element) {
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
