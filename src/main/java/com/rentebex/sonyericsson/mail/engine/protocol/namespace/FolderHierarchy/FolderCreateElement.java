/*
 * Represents the top-level FolderCreate message in both directions. An outgoing request is built
 * with the public constructor from a sync key, parent id, display name and type, leaving status
 * and server id null; an incoming reply is parsed by createInstance, which keeps only Status,
 * SyncKey and ServerId and leaves the request fields null. Both paths end in one private
 * constructor that stores six final fields and registers each as a child.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class FolderCreateElement extends TopLevelElement implements
		TargetNamespace {
	public static final String ELEMENT_TAG = "FolderCreate";

	////////////////////////////////////////////////////////////////////////////
	// Members
	////////////////////////////////////////////////////////////////////////////
	public final StatusElement mStatus;
	public final SyncKeyElement mSyncKey;
	public final ServerIdElement mServerId;

	public final ParentIdElement mParentId;
	public final DisplayNameElement mDisplayName;
	public final TypeElement mType;

	private FolderCreateElement(StatusElement status4Response,
								SyncKeyElement syncKey4Response,
								ServerIdElement serverId4Response,
								ParentIdElement parentId,
								DisplayNameElement displayName,
								TypeElement type) {
		// Fields are registered with addChild in this order, including null ones; the request form
		// leaves status and server id null, the response form leaves parent id, display name and
		// type null.
		mStatus = status4Response;
		addChild(mStatus);
		mSyncKey = syncKey4Response;
		addChild(mSyncKey);
		mServerId = serverId4Response;
		addChild(mServerId);

		mParentId = parentId;
		addChild(mParentId);
		mDisplayName = displayName;
		addChild(mDisplayName);
		mType =type;
		addChild(mType);
	}

	// ----------------------------------
	// The constructor of the top-level folder-creat message
	// ----------------------------------
	public FolderCreateElement(SyncKeyElement syncKey,
							   ParentIdElement parentId,
							   DisplayNameElement displayName,
							   TypeElement type){
		// SyncKey is the only field both forms share; status and server id come only from a parsed
		// reply.
		this(null, syncKey, null, parentId, displayName, type);
	}

	// ----------------------------------
	// The constructor of handling of the response message
	// ----------------------------------
	private FolderCreateElement(StatusElement status4Response, SyncKeyElement syncKey4Response, ServerIdElement serverId4Response) {
		this(status4Response, syncKey4Response, serverId4Response, null, null, null);
	}

	////////////////////////////////////////////////////////////////////////////
	// Instance Creator
	////////////////////////////////////////////////////////////////////////////
	public static FolderCreateElement createInstance(Element element){
		StatusElement status4Response = null;
		SyncKeyElement syncKey4Response = null;
		ServerIdElement serverId4Response = null;

		int childCount = element.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			Element childElement = (Element) element.getChild(i);
			String childName = childElement.getName();
			// Tags are matched as literal strings; ParentId, DisplayName, Type and any other child
			// of the reply are skipped, and a repeated tag keeps its last value.
			if (childName.equals("Status")) {
				status4Response = StatusElement.createInstance(childElement);
			}
			else if (childName.equals("SyncKey")) {
				syncKey4Response = SyncKeyElement.createInstance(childElement);
			}
			else if (childName.equals("ServerId")) {
				serverId4Response = ServerIdElement.createInstance(childElement);
			}
		}
		// A reply with no children still yields an element, with all six fields null.
		return new FolderCreateElement(status4Response, syncKey4Response, serverId4Response);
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
