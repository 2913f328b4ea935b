/*
 * Holds the Response part of an item-estimate reply, a status plus any number of Collection
 * entries, built by createInstance from a parsed element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class ResponseElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Response";

    public final StatusElement mStatus;
    public final CollectionElement[] mCollection;

    private ResponseElement(StatusElement status, CollectionElement[] collection) {
        mStatus = status;
        addChild(mStatus);
        mCollection = collection;
        addChild(mCollection);
    }

    static ResponseElement createInstance(Element elem_root) {
        StatusElement status = null;
        // Collections are gathered in document order and turned into an array, so a response with
        // none gives an empty array rather than null. A missing Status leaves mStatus null, a
        // repeated Status keeps the last one, and other tags are skipped.
        Vector<CollectionElement> collection = new Vector<CollectionElement>();

        for (int i = 0, j = elem_root.getChildCount(); i < j; i++) {
            Element e = (Element) elem_root.getChild(i);
            String tag = e.getName();
            if (tag.equals(StatusElement.ELEMENT_TAG)) {
                status = StatusElement.createInstance(e);
            } else if (tag.equals(CollectionElement.ELEMENT_TAG)) {
                collection.add(CollectionElement.createInstance(e));
            }
        }

        return new ResponseElement(status, collection.toArray(new CollectionElement[0]));
    }

    @Override
    public Namespace targetNamespace() {
        return TargetNamespace.TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
