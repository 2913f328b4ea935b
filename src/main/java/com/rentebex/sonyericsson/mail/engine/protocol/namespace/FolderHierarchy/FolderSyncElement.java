/*
 * Models the FolderSync command in both directions. The public constructor builds an outgoing
 * request carrying only a SyncKey, and createInstance reads a parsed reply into Status, SyncKey
 * and Changes. Both paths go through the private constructor. It fills the public final fields and
 * adds them as children in the order Status, SyncKey, Changes.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * FolderSync command: the public constructor builds a request holding the SyncKey, and
 * createInstance reads the reply with its Status, SyncKey and Changes.
 */
public final class FolderSyncElement extends TopLevelElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "FolderSync";

	public final StatusElement mStatus;
	public final SyncKeyElement mSyncKey;
	public final ChangesElement mChanges;

	private FolderSyncElement(StatusElement status, SyncKeyElement syncKey, ChangesElement changes) {
		mStatus = status;
		addChild(mStatus);
		mSyncKey = syncKey;
		addChild(mSyncKey);
		mChanges = changes;
		addChild(mChanges);
	}

	public FolderSyncElement(SyncKeyElement syncKey) {
		// Status and Changes are passed as null, so the request carries only the SyncKey.
		this(null, syncKey, null);
	}

	/**
	 * Children are matched by name; unknown ones are skipped and missing ones stay null.
	 */
	public static FolderSyncElement createInstance(Element element) {
		StatusElement status = null;
		SyncKeyElement syncKey = null;
		ChangesElement changes = null;
		for (int i = 0, n = element.getChildCount(); i < n; ++i) {
			// Every child must be an Element or the cast throws. If a name repeats, the last one
			// is kept.
			Element childElement = (Element) element.getChild(i);
			String childName = childElement.getName();
			if (childName.equals(StatusElement.ELEMENT_TAG)) {
				status = StatusElement.createInstance(childElement);
			} else if (childName.equals(SyncKeyElement.ELEMENT_TAG)) {
				syncKey = SyncKeyElement.createInstance(childElement);
			} else if (childName.equals(ChangesElement.ELEMENT_TAG)) {
				changes = ChangesElement.createInstance(childElement);
			}
		}
		// An instance comes back even when no known child was found; in that case all three fields
		// are null.
		return new FolderSyncElement(status, syncKey, changes);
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
