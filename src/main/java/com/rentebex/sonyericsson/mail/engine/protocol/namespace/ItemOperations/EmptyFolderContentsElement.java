/*
 * Models an EmptyFolderContents container holding the folder's CollectionId, optional Options and
 * an AirSync Status. Requests are built through the public constructor, while createInstance turns
 * a parsed response node into an element. Each child is stored in a public final field and also
 * registered with addChild, in the order collection id, options, status.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

//@formatter:off

/**
 * DESCRIPTION:
 * 
 * Represents an <EmptyFolderContents> element in an
 * <ItemOperations> request with <EmptyFolderContents> command.
 *
 * Type: Container
 * 
 * <CollectionId> Specifies the folder to empty.
 * <Options> Optional processing instructions to the server.
 * <Status> (AirSync) Status of the <EmptyFolderContents> operation, in the response.
 * 
 */

//@formatter:on
public final class EmptyFolderContentsElement extends ContainerElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "EmptyFolderContents";
	
	public final CollectionIdElement mCollectionId;
	public final OptionsElement mOptions;
	/**
	 * This is the AirSync StatusElement, written fully qualified because this package has its own
	 * StatusElement, which the other ItemOperations containers use.
	 */
	public final com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement mStatus;
	
	public EmptyFolderContentsElement(CollectionIdElement coll_id, OptionsElement options,
			com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement status) {
		mCollectionId = coll_id;
		addChild(coll_id);
		mOptions = options;
		addChild(options);
		mStatus = status;
		addChild(status);
	}

	public static EmptyFolderContentsElement createInstance(Element elem) {
		CollectionIdElement coll_id = null;
		com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement status = null;

		int count = elem.getChildCount();
		Element e = null;
		String name;

		// Every child is cast to Element, so the node must contain only element children. Names
		// other than CollectionId and Status are skipped, and if a name repeats, the last
		// occurrence wins.
		for (int i = 0; i < count; i++) {
			e = (Element) elem.getChild(i);
			name = e.getName();
			if (name.equals("CollectionId")) {
				coll_id = CollectionIdElement.createInstance(e);
			}
			else if (name.equals("Status")) {
				status = com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement.createInstance(e);
			}
		}
		
		// Options are not read from the response, so the parsed element always has null options.
		return new EmptyFolderContentsElement(coll_id, null, status);
	}
	
	/* (non-Javadoc)
	 * @see com.rentebex.sonyericsson.mail.engine.protocol.namespace.TargetNamespace#targetNamespace()
	 */
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

}
