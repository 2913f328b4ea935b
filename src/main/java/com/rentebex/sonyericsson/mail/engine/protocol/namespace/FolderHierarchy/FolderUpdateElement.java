/*
 * Reads a parsed FolderUpdate reply into its Status and SyncKey, which are stored in public final
 * fields and added as children in that order. The only constructor is private, so instances come
 * only from createInstance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

/**
 * Reply to a FolderUpdate command: its Status and SyncKey.
 */
public final class FolderUpdateElement extends TopLevelElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "FolderUpdate";

	public final StatusElement mStatus;
	public final SyncKeyElement mSyncKey;

	private FolderUpdateElement(StatusElement status, SyncKeyElement syncKey) {
		mStatus = status;
		addChild(mStatus);
		mSyncKey = syncKey;
		addChild(mSyncKey);
	}

	/**
	 * Only Status and SyncKey are read; missing ones stay null.
	 */
	public static FolderUpdateElement createInstance(Element element) {
		StatusElement status = null;
		SyncKeyElement syncKey = null;
		for (int i = 0, n = element.getChildCount(); i < n; ++i) {
			// Every child must be an Element or the cast throws. Other tags are skipped, and a
			// repeated tag keeps the last value.
			Element childElement = (Element) element.getChild(i);
			String childName = childElement.getName();
			if (childName.equals(StatusElement.ELEMENT_TAG)) {
				status = StatusElement.createInstance(childElement);
			} else if (childName.equals(SyncKeyElement.ELEMENT_TAG)) {
				syncKey = SyncKeyElement.createInstance(childElement);
			}
		}
		// A reply with neither tag still yields an instance, with both fields null.
		return new FolderUpdateElement(status, syncKey);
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
