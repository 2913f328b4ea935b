/*
 * Maps the text of a Read tag onto one of two shared instances. Callers get the same UNREAD or
 * READ object every time, so they may compare by reference.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Whether a message has been read: 1 gives READ and 0 gives UNREAD.
 */
public final class ReadElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Read";

    /**
     * value() on these gives "0" and "1", the strings that createInstance compares against.
     */
    public static final ReadElement UNREAD = new ReadElement(0, "Unread");
    public static final ReadElement READ = new ReadElement(1, "Read");

    private ReadElement(int value, String description) {
        super(value, description);
    }

    /**
     * Null gives null; other text than 0 or 1 is logged and gives null.
     */
    public static ReadElement createInstance(String value) {
        if (value != null) {
            // Matching is on exact text, not on parsed numbers. "01", " 1" or "" fall through to
            // the log line and give null.
            if (value.equals(READ.value())) return READ;
            if (value.equals(UNREAD.value())) return UNREAD;
            System.err.println("Invalid Read: " + value);
        }
        return null;
    }

    public static ReadElement createInstance(Element element) {
        // A childless element passes "", which matches neither constant, so it is logged and gives
        // null.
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
