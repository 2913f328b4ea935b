/*
 * Serves both directions of an Autodiscover exchange. The public constructor builds an outgoing
 * root holding Request children. createInstance reads an incoming root and keeps only its Response
 * children. Both go through the private constructor, which stores each array in a public final
 * field and passes it to addChild. The side not in use is left null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * Root of an Autodiscover exchange (plain XML): Request children ask for the settings of an
 * address, Response children carry them.
 */
public final class AutoDiscoverElement extends TopLevelElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Autodiscover";

    public final RequestElement[] mRequest;
    public final ResponseElement[] mResponse;

    private AutoDiscoverElement(RequestElement[] request, ResponseElement[] response) {
        mRequest = request;
        addChild(request);
        mResponse = response;
        addChild(response);
    }

    public AutoDiscoverElement(RequestElement[] request) {
        this(request, null);
    }

    /**
     * With no Response children the array is empty, not null.
     */
    public static AutoDiscoverElement createInstance(Element element) {
        Vector<ResponseElement> responses = new Vector<ResponseElement>();
        for (int i = 0, n = element.getChildCount(); i < n; i++) {
            // The node type is checked before the cast, so text or whitespace between elements is
            // skipped rather than cast.
            if (element.getType(i) == Element.ELEMENT) {
                Element child = (Element) element.getChild(i);
                if (child.getName().equals(ResponseElement.ELEMENT_TAG)) {
                    responses.add(ResponseElement.createInstance(child));
                }
            }
        }
        // mRequest is null on a parsed element, and the responses keep their document order.
        return new AutoDiscoverElement(null, responses.toArray(new ResponseElement[0]));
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
