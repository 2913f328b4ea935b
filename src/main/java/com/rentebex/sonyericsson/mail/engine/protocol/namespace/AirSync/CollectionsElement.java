/*
 * Wraps the list of Collection entries in a Sync Collections block. The list comes either from an
 * array the caller builds or from parsing each Collection child of a response element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

public final class CollectionsElement extends ContainerElement
		implements TargetNamespace {
	public static final String ELEMENT_TAG = "Collections";

	public static CollectionsElement createInstance(CollectionElement[] collection) {
		// Only a null array gives null; an empty array still yields an element.
		return (collection != null) ? new CollectionsElement(collection) : null;
	}
	public static CollectionsElement createInstance(Element element) {
		Vector<CollectionElement> collections = new Vector<CollectionElement>();
		// Children with other tags are skipped. Because toArray never returns null, parsing always
		// yields an element, with an empty array when no Collection child is present.
		for (int i = 0, count = element.getChildCount(); i < count; ++i) {
			Element child = (Element) element.getChild(i);
			if (child.getName().equals(CollectionElement.ELEMENT_TAG)) {
				collections.add(CollectionElement.createInstance(child));
			}
		}
		return createInstance(collections.toArray(new CollectionElement[0]));
	}

	public final CollectionElement[] mCollection;

	private CollectionsElement(CollectionElement[] collection) {
		mCollection = collection;
		addChild(mCollection);
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	public String tagName() {
		return ELEMENT_TAG;
	}
}
