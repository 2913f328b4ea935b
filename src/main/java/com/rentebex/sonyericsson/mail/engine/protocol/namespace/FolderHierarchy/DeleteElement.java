/*
 * Models one Delete entry of a FolderHierarchy change list, which carries only a ServerId. It is
 * built from a string, or parsed by createInstance from a kXML element, in which any child other
 * than ServerId is ignored.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DeleteElement extends ContainerElement implements
		TargetNamespace {
	public static final String ELEMENT_TAG = "Delete";

	////////////////////////////////////////////////////////////////////////////
	// Members
	////////////////////////////////////////////////////////////////////////////
	public final ServerIdElement mServerId;

	private DeleteElement(ServerIdElement serverId) {
		mServerId = serverId;
		// mServerId is registered as the only child, even when it is null.
		addChild(mServerId);
	}
	public DeleteElement(String serverId){
		// A null id leaves mServerId null instead of wrapping null.
		this(serverId != null ? new ServerIdElement(serverId) : null);
	}

	////////////////////////////////////////////////////////////////////////////
	// Instance Creator
	////////////////////////////////////////////////////////////////////////////
	public static DeleteElement createInstance(Element element) {
		ServerIdElement serverId = null;

		int childCount = element.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			Element childElement = (Element) element.getChild(i);
			String childName = childElement.getName();
			// With several ServerId children the last one wins; with none, the Delete is still
			// created with a null mServerId.
			if (childName.equals("ServerId")) {
				serverId = ServerIdElement.createInstance(childElement);
			}
		}
		return new DeleteElement(serverId);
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
