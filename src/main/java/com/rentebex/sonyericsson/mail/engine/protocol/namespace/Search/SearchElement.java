/*
 * Root of the Search command. A request is built from one Store through the public constructor and
 * written by the top-level base class, which declares the extra namespaces on the root tag.
 * createInstance reads the Status and Response of a received reply instead. The private
 * constructor sets all three fields, so in each form the fields it does not use stay null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Root of a Search exchange. A request holds one Store; a parsed response holds Status and
 * Response.
 */
public final class SearchElement extends TopLevelElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Search";

    public final StatusElement mStatus;
    public final ResponseElement mResponse;
    public final StoreElement mStore;

    private SearchElement(StatusElement status, ResponseElement response, StoreElement store) {
        mStatus = status;
        addChild(status);
        mResponse = response;
        addChild(response);
        mStore = store;
        addChild(store);
    }

    /**
     * Request form: Status and Response are null.
     */
    public SearchElement(StoreElement store) {
        this(null, null, store);
    }

    /**
     * Children are matched by tag name; unknown ones are skipped and missing ones stay null.
     */
    public static SearchElement createInstance(Element element) {
        StatusElement status = null;
        ResponseElement response = null;
        for (int i = 0, n = element.getChildCount(); i < n; i++) {
            Element child = (Element) element.getChild(i);
            String tag = child.getName();
            if (tag.equals(StatusElement.ELEMENT_TAG)) {
                status = StatusElement.createInstance(child);
            } else if (tag.equals(ResponseElement.ELEMENT_TAG)) {
                response = ResponseElement.createInstance(child);
            }
        }
        // At this level a parsed reply never carries a Store; one is read only through its
        // Response.
        return new SearchElement(status, response, null);
    }

    @Override
    public Namespace[] declaredNamespaces() {
        // These namespaces are declared with their prefixes on the root tag, so children from
        // AirSync, AirSyncBase, Email and DocumentLibrary can be written with a prefix. A new
        // array is returned on each call.
        return new Namespace[] { Namespace.AIR_SYNC, Namespace.AIR_SYNC_BASE, Namespace.EMAIL,
                Namespace.DOCUMENT_LIBRARY };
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
