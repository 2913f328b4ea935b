package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover.Office365;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Holds the a:Mailbox text, the address of the user's mailbox.
 */
public final class MailboxElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "a:Mailbox";

    private MailboxElement(final String _value) {
        super(_value);
    }

    /**
     * An element without children is read as the empty string.
     */
    public static MailboxElement createInstance(final Element _element) {
        return new MailboxElement(_element.getChildCount() > 0 ? (String) _element.getChild(0) : "");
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
