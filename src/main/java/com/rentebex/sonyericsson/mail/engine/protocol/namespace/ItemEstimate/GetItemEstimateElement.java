/*
 * Top-level element of the item-estimate command. Requests are built from a Collections container,
 * and responses are parsed into a Response child. Both forms go through the private constructor,
 * and each public path leaves the other field null. It reports AirSync as a declared namespace,
 * the package that the SyncKey, FilterType, ConversationMode and Options parts of a Collection
 * come from.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class GetItemEstimateElement extends TopLevelElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "GetItemEstimate";

    public final CollectionsElement mCollections;
    public final ResponseElement mResponse;

    private GetItemEstimateElement(CollectionsElement collections, ResponseElement response) {
        mCollections = collections;
        addChild(collections);
        mResponse = response;
        addChild(response);
    }

    public GetItemEstimateElement(CollectionsElement collections) {
        this(collections, null);
    }

    private GetItemEstimateElement(ResponseElement response) {
        this(null, response);
    }
    static public GetItemEstimateElement createInstance(Element elem_root) {
        // Only the root's first child is examined; if it is not a Response element the method
        // returns null, and any later children are ignored.
        Element e = (Element) elem_root.getChild(0);
        GetItemEstimateElement ret = null;

        String tag = e.getName();
        if (tag.equals(ResponseElement.ELEMENT_TAG)) {
            ret = new GetItemEstimateElement(ResponseElement.createInstance(e));
        }

        return ret;
    }

    public Namespace targetNamespace() {
        return TargetNamespace.TARGET_NAMESPACE;
    }

    @Override
    public Namespace[] declaredNamespaces() {
        return new Namespace[] {Namespace.AIR_SYNC};
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
