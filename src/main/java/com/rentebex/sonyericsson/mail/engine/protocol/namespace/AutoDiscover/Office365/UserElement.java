/*
 * Parses and holds an a:User container whose single tracked child is a mailbox element.
 * createInstance walks the children and skips non-element nodes. It builds a MailboxElement from
 * each child named exactly a:Mailbox, so with several such children the last one wins. The result
 * goes to the constructor, which stores it and registers it as this container's child.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover.Office365;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public final class UserElement extends ContainerElement implements TargetNamespace{
    public static final String ELEMENT_TAG = "a:User";

    // Child elements
    public final MailboxElement mMailboxElement;

    public UserElement(final MailboxElement _mailboxElement) {
        mMailboxElement = _mailboxElement;
        addChild(mMailboxElement);
    }

    public static UserElement createInstance(final Element _element) {
        MailboxElement mailboxElement = null;
        final int childCount = _element.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (_element.getType(i) == Node.ELEMENT) {
                final Element child = (Element) _element.getChild(i);
                final String name = child.getName();
                if (name.equals("a:Mailbox")) {
                    mailboxElement = MailboxElement.createInstance(child);
                }
            }
        }
        // If no a:Mailbox child was found, the mailbox is still null here.
        return new UserElement(mailboxElement);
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
