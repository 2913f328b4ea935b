/*
 * Holds a list of ChildElement items under the Children tag in the Contacts namespace. It is built
 * either from a ready-made array or by reading a parsed kXML element. Parsing picks out nested
 * elements named Child, turns each one into a ChildElement, and passes the resulting array to the
 * array factory, so both paths end in the private constructor.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * Children element
 *     Maintained in "Contacts" namespace
 */
public final class ChildrenElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Children";
    /**
     * This is the same array the constructor passes to addChild, kept for direct access by
     * callers.
     */
    public final ChildElement[] mChild;

    private ChildrenElement(ChildElement[] child) {
        mChild = child;
        addChild(child);
    }

    public static ChildrenElement createInstance(ChildElement[] child) {
        // A null array yields null, but an empty array still yields an instance with no items.
        return (child != null) ? new ChildrenElement(child) : null;
    }

    public static ChildrenElement createInstance(Element element) {
        Vector<ChildElement> children = new Vector<ChildElement>();
        ChildrenElement instance = null;

        try {
            int childCount = element.getChildCount();
            for (int i = 0; i < childCount; i++) {
                Object node = element.getChild(i);
                // Text and other non-element nodes are skipped, so the cast below only sees
                // Element objects.
                if (!(node instanceof Element)) {
                    continue;
                }
                Element elem = (Element) node;
                if (elem.getName().equals("Child")) {
                    children.add(ChildElement.createInstance(elem));
                }
            }
            // The array built here is never null, so parsing returns an instance even when no
            // Child elements were found, for example an empty array for a bare Children tag.
            instance = createInstance(children.toArray(new ChildElement[]{}));
        } catch (ClassCastException e) {
            // non-element children are skipped above; a failed cast here makes the result null
        }
        return instance;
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
