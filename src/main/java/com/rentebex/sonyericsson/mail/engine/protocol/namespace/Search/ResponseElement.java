/*
 * Parses the Response of a Search from a kXML element. Its Store is kept both in the public field
 * mStore and as a child.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The Response of a Search: the Store with its results.
 */
public final class ResponseElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Response";

    public final StoreElement mStore;

    private ResponseElement(StoreElement store) {
        mStore = store;
        // The store is added as a child even when no Store child was found and it is null.
        addChild(store);
    }

    public static ResponseElement createInstance(Element element) {
        StoreElement store = null;
        // Only a child named Store is read and other children are skipped. If several Store
        // children appear, the last one wins. If there are none, mStore stays null.
        for (int i = 0, n = element.getChildCount(); i < n; i++) {
            Element child = (Element) element.getChild(i);
            if (child.getName().equals(StoreElement.ELEMENT_TAG)) {
                store = StoreElement.createInstance(child);
            }
        }
        return new ResponseElement(store);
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
