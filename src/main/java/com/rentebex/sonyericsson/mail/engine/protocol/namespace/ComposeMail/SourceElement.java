/*
 * Models the Source container, which identifies an existing item by a FolderId with an ItemId,
 * optionally with an InstanceId, or else by a LongId alone. Those three combinations are all the
 * public constructors allow. createInstance fills whichever of the four children it finds and does
 * not check the combination. As with the other elements here, output is skipped below version
 * 14.0.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class SourceElement extends ContainerElement
implements TargetNamespace
{
	public static final String ELEMENT_TAG = "Source";
	
	public final FolderIdElement mFolderId;
	public final ItemIdElement mItemId;
	public final LongIdElement mLongId;
	public final InstanceIdElement mInstanceId;
	
	/**
	 * Stores and registers the children in the order FolderId, ItemId, LongId, InstanceId; unused
	 * slots are passed as null.
	 */
	private SourceElement(FolderIdElement folderId,
			ItemIdElement itemId,
			LongIdElement longId,
			InstanceIdElement instanceId) {
		super();
		mFolderId = folderId;
		addChild(folderId);
		mItemId = itemId;
		addChild(itemId);
		mLongId = longId;
		addChild(longId);
		mInstanceId = instanceId;
		addChild(instanceId);
	}
	
	public SourceElement(FolderIdElement folderId, ItemIdElement itemId) {
		this(folderId, itemId, null, null);
	}
	
	/**
	 * A LongId alone is used here, with the folder, item and instance slots left null.
	 */
	public SourceElement(LongIdElement longId) {
		this(null, null, longId, null);
	}
	
	public SourceElement(FolderIdElement folderId, ItemIdElement itemId, InstanceIdElement instanceId) {
		this(folderId, itemId, null, instanceId);
	}
	
	/**
	 * Walks the direct children by tag name, ignoring unknown tags and keeping the last occurrence
	 * of a repeated one. Because every match is kept, a parsed Source can carry a LongId and a
	 * FolderId together, which no public constructor would produce.
	 */
	public static SourceElement createInstance(Element element) {
		FolderIdElement folderId = null;
		ItemIdElement itemId = null;
		LongIdElement longId = null;
		InstanceIdElement instanceId = null;
		Element child;
		String child_tag;
		int childCount = element.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			child = (Element)element.getChild(i);
			child_tag = child.getName();
			if (child_tag.equals("FolderId")) {
				folderId = FolderIdElement.createInstance(child);
			}
			else if (child_tag.equals("ItemId")) {
				itemId = ItemIdElement.createInstance(child);
			}
			else if (child_tag.equals("LongId")) {
				longId = LongIdElement.createInstance(child);
			}
			else if (child_tag.equals("InstanceId")) {
				instanceId = InstanceIdElement.createInstance(child);
			}
		}
		return new SourceElement(folderId, itemId, longId, instanceId);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb,
			Namespace defaultNamespace, Namespace[] declaredNamespaces,
			EASVersion version, BaseElement ignoredElement) {
		// For versions ordered before EAS_14_0 the buffer is returned untouched, so no Source
		// markup is added.
		if (version.compareTo(EASVersion.EAS_14_0) < 0) {
			return sb;
		}
		else {
			return super.makeupRequestXML(sb, defaultNamespace, declaredNamespaces, version, ignoredElement);
		}
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
	//	----------------------    METHODS OF BaseElement    ----------------------

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
