/*
 * Turns the text of a ReminderTime element in the Tasks namespace into a DateTimeElement.
 * Instances come only from the two static factories, and the Element factory hands the first
 * child's text to the String factory.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * &lt;ReminderTime&gt;
 */
public final class ReminderTimeElement extends DateTimeElement implements
        TargetNamespace {

    public static final String ELEMENT_TAG = "ReminderTime";

    private ReminderTimeElement(String value) {
        super(value);
    }

    /**
     * Returns null for null input; any other string, including an empty one, becomes a new
     * instance.
     */
    public static ReminderTimeElement createInstance(String value) {
        if (value != null) {
            return new ReminderTimeElement(value);
        } else {
            return null;
        }
    }

    public static ReminderTimeElement createInstance(Element element) {
        return createInstance(element.getChildCount() > 0 ?
                (String)element.getChild(0) : "");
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
