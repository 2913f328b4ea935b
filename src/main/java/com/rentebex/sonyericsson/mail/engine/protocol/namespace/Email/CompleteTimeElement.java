/*
 * Wraps the CompleteTime text of an XML element as a date-time element in the email target
 * namespace.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class CompleteTimeElement extends DateTimeElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "CompleteTime";

    private CompleteTimeElement(String value) {
        super(value);
    }

    /**
     * Returns null only for a null string; other strings go to the DateTimeElement constructor as
     * they are.
     */
    public static CompleteTimeElement createInstance(String dateTime) {
        if (dateTime != null) {
            return new CompleteTimeElement(dateTime);
        }
        return null;
    }
    
    public static CompleteTimeElement createInstance(Element element) {
        // A childless element yields the empty string, which is not null, so this path always
        // reaches the constructor.
        String dateTime = element.getChildCount() > 0 ? (String)element.getChild(0) : "";
        return createInstance(dateTime);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
