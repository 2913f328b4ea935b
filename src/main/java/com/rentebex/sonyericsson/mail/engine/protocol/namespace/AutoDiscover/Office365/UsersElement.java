/*
 * Parses and holds an a:Users container with one tracked user child. createInstance scans the
 * element children for UserElement.ELEMENT_TAG and passes each match to
 * UserElement.createInstance, which in turn builds the mailbox. Text and other node types are
 * skipped, and a later match replaces an earlier one.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover.Office365;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

public final class UsersElement extends ContainerElement implements TargetNamespace{
    public static final String ELEMENT_TAG = "a:Users";

    // Child elements
    public final UserElement mUserElement;

    public UsersElement(final UserElement _userElement) {
        mUserElement = _userElement;
        addChild(mUserElement);
    }

    public static UsersElement createInstance(final Element _element) {
        UserElement userElement = null;
        final int childCount = _element.getChildCount();
        for (int i = 0; i < childCount; i++) {
            if (_element.getType(i) == Node.ELEMENT) {
                final Element child = (Element) _element.getChild(i);
                final String name = child.getName();
                if (name.equals(UserElement.ELEMENT_TAG)) {
                    userElement = UserElement.createInstance(child);
                }
            }
        }
        // With no matching child, userElement is still null when it is handed to the constructor.
        return new UsersElement(userElement);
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
