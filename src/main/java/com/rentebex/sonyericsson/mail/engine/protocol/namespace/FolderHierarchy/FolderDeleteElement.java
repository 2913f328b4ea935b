/*
 * Represents the top-level FolderDelete message for both sending and parsing. A request is built
 * from a sync key and the server id to delete, with status null; createInstance parses a reply,
 * reading only Status and SyncKey, so a parsed instance always has a null server id. Both go
 * through one private constructor that stores the three final fields and registers each as a
 * child.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class FolderDeleteElement extends TopLevelElement implements
		TargetNamespace {
	public static final String ELEMENT_TAG = "FolderDelete";

	////////////////////////////////////////////////////////////////////////////
	// Members
	////////////////////////////////////////////////////////////////////////////
	public final StatusElement mStatus;
	public final SyncKeyElement mSyncKey;
	public final ServerIdElement mServerId;

	/**
	 * Registration order is Status, SyncKey, ServerId; null fields are passed to addChild as they
	 * are.
	 */
	private FolderDeleteElement(StatusElement status4Response, SyncKeyElement syncKey4Response, ServerIdElement serverId) {
		mStatus = status4Response;
		addChild(mStatus);
		mSyncKey = syncKey4Response;
		addChild(mSyncKey);
		mServerId = serverId;
		addChild(mServerId);
	}

	// ----------------------------------
	// The constructor of the top-level folder-Delete message
	// ----------------------------------
	public FolderDeleteElement(SyncKeyElement syncKey,
							   ServerIdElement serverId){
		this(null, syncKey, serverId);
	}

	// ----------------------------------
	// The constructor of handling of the response message
	// ----------------------------------
	private FolderDeleteElement(StatusElement status4Response, SyncKeyElement syncKey4Response) {
		// Only createInstance uses this form, so a ServerId in a reply is never stored.
		this(status4Response, syncKey4Response, null);
	}

	////////////////////////////////////////////////////////////////////////////
	// Instance Creator
	////////////////////////////////////////////////////////////////////////////
	public static FolderDeleteElement createInstance(Element element){
		StatusElement status4Response = null;
		SyncKeyElement syncKey4Response = null;

		int childCount = element.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			Element childElement = (Element) element.getChild(i);
			String childName = childElement.getName();
			// Any child other than Status or SyncKey is skipped, ServerId included; a repeated tag
			// keeps its last value and an empty reply yields all fields null.
			if (childName.equals("Status")) {
				status4Response = StatusElement.createInstance(childElement);
			}
			else if (childName.equals("SyncKey")) {
				syncKey4Response = SyncKeyElement.createInstance(childElement);
			}
		}
		return new FolderDeleteElement(status4Response, syncKey4Response);
	}

	////////////////////////////////////////////////////////////////////////////
	// Implement the interface methods:
	//    - tagName();
	//	  - targetNamespace();
	////////////////////////////////////////////////////////////////////////////
	@Override
	public Namespace[] declaredNamespaces() { return null; }
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
