/*
 * Parses an ItemOperations response: createInstance sorts the children into Fetch and Move lists
 * in a single pass, and the constructor stores both arrays and adds them as children, fetches
 * first.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * The results of an ItemOperations command, one Fetch or Move for each operation asked for. With
 * none of a kind the array is empty, not null.
 */
public final class ResponseElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Response";

	public final FetchElement[] mFetch;
	public final MoveElement[] mMove;

	private ResponseElement(FetchElement[] fetch, MoveElement[] move) {
		mFetch = fetch;
		addChild(fetch);
		mMove = move;
		addChild(move);
	}

	public static ResponseElement createInstance(Element element) {
		Vector<FetchElement> fetches = new Vector<FetchElement>();
		Vector<MoveElement> moves = new Vector<MoveElement>();
		// Every child must be an Element or the cast throws; children with any other name are
		// skipped.
		for (int i = 0, n = element.getChildCount(); i < n; i++) {
			Element child = (Element) element.getChild(i);
			String name = child.getName();
			if (name.equals(FetchElement.ELEMENT_TAG)) {
				fetches.add(FetchElement.createInstance(child));
			} else if (name.equals(MoveElement.ELEMENT_TAG)) {
				moves.add(MoveElement.createInstance(child));
			}
		}
		// Order is kept within each kind but not across them: Fetch, Move, Fetch becomes two Fetch
		// then one Move, because the fetch array is added as children before the move array.
		return new ResponseElement(fetches.toArray(new FetchElement[0]),
				moves.toArray(new MoveElement[0]));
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
