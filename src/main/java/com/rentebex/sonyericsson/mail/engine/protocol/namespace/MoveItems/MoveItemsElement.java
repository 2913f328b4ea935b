/*
 * Models the top-level MoveItems element in both directions. Callers build a request from an array
 * of Move elements, while createInstance parses a reply into an array of Response elements. Each
 * instance holds only one of the two arrays, and the other is null. Parsing walks the reply's
 * children and passes each Response child to ResponseElement.createInstance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class MoveItemsElement extends TopLevelElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "MoveItems";

    public final MoveElement[] mMove;
    public final ResponseElement[] mResponse;

    private MoveItemsElement(MoveElement[] moves, ResponseElement[] responses) {
	mMove = moves;
	addChild(mMove);
	mResponse = responses;
	addChild(mResponse);
    }

    public MoveItemsElement(MoveElement[] moves) {
	this(moves, null);
    }

    private MoveItemsElement(ResponseElement[] responses) {
	this(null, responses);
    }

    /**
     * Children with other tags are skipped. If any child is not an Element, including one inside a
     * Response, the ClassCastException is caught and null is returned instead of a partial result.
     */
    public static MoveItemsElement createInstance(Element doc) {
	MoveItemsElement result = null;
	Vector<ResponseElement> responses = new Vector<ResponseElement>();
	try {
	    int count = doc.getChildCount();
	    for (int index = 0; index < count; ++ index) {
		Element child = (Element) doc.getChild(index);
		String tag = child.getName();
		if (tag.equals(ResponseElement.ELEMENT_TAG)) {
		    ResponseElement response = ResponseElement.createInstance(child);
		    responses.add(response);
		}
	    }
	    result = new MoveItemsElement(responses.toArray(new ResponseElement[0]));
	}
	catch (ClassCastException e) {
	    result = null;
	}
	return result;
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
    public Namespace[] declaredNamespaces() {
        return null;
    }
    public String tagName() {
        return ELEMENT_TAG;
    }
}
