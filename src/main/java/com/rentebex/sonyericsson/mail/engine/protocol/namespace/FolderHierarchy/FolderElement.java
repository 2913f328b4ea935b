/*
 * Builds a Folder element from a parsed kXML node and keeps its four known children both as public
 * final fields and as container children. createInstance reads the node's children by name, fills
 * in a display name if none came, and passes the results to the private constructor. The
 * constructor adds the children in a fixed order, so makeupRequestXML and toString give ServerId,
 * ParentId, DisplayName, Type in that order, whatever order the input had.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Folder of a GetHierarchy response, holding ServerId, ParentId, DisplayName and Type children.
 */
public final class FolderElement extends ContainerElement implements
		TargetNamespace {
	public static final String ELEMENT_TAG = "Folder";

	////////////////////////////////////////////////////////////////////////////
	// Members
	////////////////////////////////////////////////////////////////////////////
	public final ServerIdElement mServerId;
	public final ParentIdElement mParentId;
	public final DisplayNameElement mDisplayName;
	public final TypeElement mType;

	/**
	 * A part that was not found arrives as null; its field stays null and addChild skips it, so
	 * the part is neither written nor listed.
	 */
	private FolderElement(ServerIdElement serverId,
					   ParentIdElement parentId,
					   DisplayNameElement displayName,
					   TypeElement type) {
		// ServerId
		mServerId = serverId;
		addChild(mServerId);
		// ParentId
		mParentId = parentId;
		addChild(mParentId);
		// DisplayName
		mDisplayName = displayName;
		addChild(mDisplayName);
		// Type
		mType = type;
		addChild(mType);
	}

	////////////////////////////////////////////////////////////////////////////
	// Instance Creator
	////////////////////////////////////////////////////////////////////////////
	public static FolderElement createInstance(Element element) {
		ServerIdElement serverId = null;
		ParentIdElement parentId = null;
		DisplayNameElement displayName = null;
		TypeElement type = null;

		int childCount = element.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			// Every child node must be an Element: a text node between the children fails this
			// cast with ClassCastException.
			Element childElement = (Element) element.getChild(i);
			String childName = childElement.getName();
			// Children with any other name are ignored; if a name repeats, the later child
			// replaces the earlier one.
			if (childName.equals("ServerId")) {
				serverId = ServerIdElement.createInstance(childElement);
			}
			else if (childName.equals("ParentId")) {
				parentId = ParentIdElement.createInstance(childElement);
			}
			else if (childName.equals(DisplayNameElement.ELEMENT_TAG)) {
				displayName = DisplayNameElement.createInstance(childElement);
			}
			else if (childName.equals("Type")) {
				type = TypeElement.createInstance(childElement);
			}
		}
		// A folder without DisplayName gets "Untitled", so mDisplayName is never null for an
		// instance from createInstance.
		if (displayName == null) {
			// Set the default display name to "Untitled";
			displayName = new DisplayNameElement("Untitled");
		}
		return new FolderElement(serverId, parentId, displayName, type);
	}

	////////////////////////////////////////////////////////////////////////////
	// Implement the interface methods:
	//    - tagName();
	//	  - targetNamespace();
	////////////////////////////////////////////////////////////////////////////
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
