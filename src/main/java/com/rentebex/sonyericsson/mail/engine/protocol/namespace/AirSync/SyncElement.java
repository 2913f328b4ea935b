/*
 * Models the Sync root in two directions. The two request factories build an element whose only
 * child is the Collections container and leave Status, Wait and Limit null. The Element factory
 * walks a parsed DOM and fills whichever of the four parts it finds. Both paths end in the private
 * constructor, which stores each part in a public final field and calls addChild in the order
 * Status, Collections, Wait, Limit. declaredNamespaces lists the prefixes the root declares, so
 * nested elements in those namespaces need no declaration of their own.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Root of a Sync exchange. A request holds only Collections; a parsed response may also carry
 * Status, Wait and Limit.
 */
public final class SyncElement extends TopLevelElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Sync";

	public final StatusElement mStatus;
	public final CollectionsElement mCollections;
	public final WaitElement mWait;
	public final LimitElement mLimit;

	private SyncElement(StatusElement status, CollectionsElement collections, WaitElement wait,
			LimitElement limit) {
		mStatus = status;
		addChild(mStatus);
		mCollections = collections;
		addChild(mCollections);
		mWait = wait;
		addChild(mWait);
		mLimit = limit;
		addChild(mLimit);
	}

	/**
	 * The bare array is first wrapped in a Collections container, then passed to the overload
	 * below.
	 */
	public static SyncElement createInstance(CollectionElement[] collection) {
		return createInstance(CollectionsElement.createInstance(collection));
	}

	public static SyncElement createInstance(CollectionsElement collections) {
		return new SyncElement(null, collections, null, null);
	}

	/**
	 * Children are matched by tag name; unknown ones are skipped and missing ones stay null.
	 */
	public static SyncElement createInstance(Element element) {
		StatusElement status = null;
		CollectionsElement collections = null;
		WaitElement wait = null;
		LimitElement limit = null;
		// The cast to Element takes every child to be an element node. When a tag repeats, the
		// last occurrence is the one kept.
		for (int i = 0, count = element.getChildCount(); i < count; ++i) {
			Element child = (Element) element.getChild(i);
			String child_tag = child.getName();
			if (child_tag.equals(StatusElement.ELEMENT_TAG)) {
				status = StatusElement.createInstance(child);
			} else if (child_tag.equals(CollectionsElement.ELEMENT_TAG)) {
				collections = CollectionsElement.createInstance(child);
			} else if (child_tag.equals(WaitElement.ELEMENT_TAG)) {
				wait = WaitElement.createInstance(child);
			} else if (child_tag.equals(LimitElement.ELEMENT_TAG)) {
				limit = LimitElement.createInstance(child);
			}
		}
		return new SyncElement(status, collections, wait, limit);
	}

	@Override
	public Namespace[] declaredNamespaces() {
		// A namespace left out of this list makes every element in it carry its own xmlns
		// declaration when written.
		return new Namespace[] { Namespace.AIR_SYNC_BASE, Namespace.EMAIL, Namespace.EMAIL2,
				Namespace.CAL, Namespace.CONTACTS, Namespace.CONTACTS2, Namespace.TASKS,
				Namespace.NOTES, Namespace.RIGHTS_MANAGEMENT };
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
