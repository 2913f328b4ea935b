/*
 * Models a Fetch container that carries a request for an item and also the server's answer to it.
 * The public constructors choose the lookup form (folder plus server id, long id, link id or file
 * reference, optionally with rights-management removal) and set Store to DOCUMENT_LIBRARY for a
 * link id and to MAILBOX otherwise. All paths end in one private constructor that fills the final
 * fields and registers the children. createInstance parses a response node, and getStatus and
 * getBodyType supply defaults when the response left those parts out.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ClassElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ServerIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.FileReferenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.TypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DocumentLibrary.LinkIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.RightsManagement.RemoveRightsManagementProtectionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search.LongIdElement;

import org.kxml2.kdom.Element;

//@formatter:off

/**
 * DESCRIPTION:
 * 
 * Represents a <Fetch> element in an
 * <ItemOperations> request with <Fetch> command.
 * 
 * Container to request a resource from the server.
 * 
 * Type: Container
 * 
 * Children:
 * <Store> The store to fetch from (Mailbox or DocumentLibrary).
 * <CollectionId> Folder of the item to fetch.
 * <ServerId> Item in the <CollectionId> folder.
 * <LinkId> Document library item to fetch.
 * <LongId> Item identified by a search result.
 * <FileReference> Attachment to fetch.
 * <Options> Processing instructions to the server.
 * <RemoveRightsManagementProtection> Asks the server to remove rights management protection.
 * <Status>, <Class>, <Properties> Returned in the response.
 * 
 */

//@formatter:on
public final class FetchElement extends ContainerElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "Fetch";
	
	/**
	 * Set by the request constructors. It is null on elements parsed from a response, because the
	 * parser never reads Store.
	 */
	public final StoreElement mStore;

	public final LinkIdElement mLinkId;
	public final LongIdElement mLongId;
	
	public final CollectionIdElement mCollectionId;
	public final ServerIdElement mServerId;
	public final FileReferenceElement mFileReference;
	public final OptionsElement mOptions;
	public final RemoveRightsManagementProtectionElement mRemoveRMProtection;
	public final StatusElement mStatus;
	
	public final ClassElement mClass;
	public final PropertiesElement mProperties;
	
	/**
	 * Children are registered in this order: status, store, collection id, server id, link id,
	 * long id, class, properties, file reference, options, rights-management removal. This differs
	 * from the parameter order, and reordering these calls changes the order of children in the
	 * container.
	 */
	private FetchElement(StoreElement store, LinkIdElement link_id, LongIdElement long_id,
			CollectionIdElement coll_id, ServerIdElement server_id,
			OptionsElement options, StatusElement status,
			ClassElement klass, PropertiesElement properties, 
			FileReferenceElement file_ref, RemoveRightsManagementProtectionElement remove_rm_protection) {
		mStatus = status;
		addChild(status);
		mStore = store;
		addChild(store);
		mCollectionId = coll_id;
		addChild(coll_id);
		mServerId = server_id;
		addChild(server_id);
		mLinkId = link_id;
		addChild(link_id);
		mLongId = long_id;
		addChild(long_id);
		mClass = klass;
		addChild(klass);
		mProperties = properties;
		addChild(properties);
		mFileReference = file_ref;
		addChild(file_ref);
		mOptions = options;
		addChild(options);
		mRemoveRMProtection = remove_rm_protection;
		addChild(remove_rm_protection);
	}

	public FetchElement(CollectionIdElement coll_id, ServerIdElement server_id, OptionsElement options) {
		// Fetches a folder item from the mailbox store. The link id, long id and file reference
		// stay null.
		this(StoreElement.MAILBOX, null, null, coll_id, server_id, options, null, null, null, null, null);
	}

	public FetchElement(LongIdElement long_id, OptionsElement options) {
		this(StoreElement.MAILBOX, null, long_id, null, null, options, null, null, null, null, null);
	}

	public FetchElement(LinkIdElement link_id, OptionsElement options) {
		// This is the only constructor that targets the document library store.
		this(StoreElement.DOCUMENT_LIBRARY, link_id, null, null, null, options, null, null, null, null, null);
	}

	public FetchElement(OptionsElement options, FileReferenceElement file_ref) {
		this(StoreElement.MAILBOX, null, null, null, null, options, null, null, null, file_ref, null);
	}	
	
	public FetchElement(LongIdElement long_id, OptionsElement options, RemoveRightsManagementProtectionElement remove_rm_protection) {
		this(StoreElement.MAILBOX, null, long_id, null, null, options, null, null, null, null, remove_rm_protection);
	}

	public FetchElement(CollectionIdElement coll_id, ServerIdElement server_id, OptionsElement options, RemoveRightsManagementProtectionElement remove_rm_protection) {
		this(StoreElement.MAILBOX, null, null, coll_id, server_id, options, null, null, null, null, remove_rm_protection);
	}
	
	// this private constructor is used for generating object from XML
	private FetchElement(StatusElement status, CollectionIdElement coll_id, ServerIdElement server_id,
			LinkIdElement link_id, LongIdElement long_id,
			ClassElement klass, PropertiesElement properties) {
		// This is the response shape. Store, options, file reference and rights-management removal
		// are all null because the parser does not read them.
		this(null, link_id, long_id, coll_id, server_id, null, status, klass, properties, null, null);
	}
	
	static FetchElement createInstance(Element elem) {
		LinkIdElement link_id = null;
		LongIdElement long_id = null;
		CollectionIdElement coll_id = null;
		ServerIdElement server_id = null;
		StatusElement status = null;
		ClassElement klass = null;
		PropertiesElement properties = null;

		int count = elem.getChildCount();
		Element e = null;
		String name;

		// Each child is cast to Element. Unrecognised names, including Store, are ignored, and a
		// repeated name keeps its last occurrence.
		for (int i = 0; i < count; i++) {
			e = (Element) elem.getChild(i);
			name = e.getName();
			if (name.equals("LinkId")) {
				link_id = LinkIdElement.createInstance(e);
			}
			else if (name.equals("LongId")) {
				long_id = LongIdElement.createInstance(e);
			}
			else if (name.equals("CollectionId")) {
				coll_id = CollectionIdElement.createInstance(e);
			}
			else if (name.equals("ServerId")) {
				server_id = ServerIdElement.createInstance(e);
			}
			else if (name.equals("Status")) {
				status = StatusElement.createInstance(e);
			}
			else if (name.equals("Class")) {
				klass = ClassElement.createInstance(e);
			}
			else if (name.equals("Properties")) {
				properties = PropertiesElement.createInstance(e);
			}
		}
		
		return new FetchElement(status, coll_id, server_id, link_id, long_id, klass, properties);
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
	
	public StatusElement getStatus() {
		// A missing status is reported as SUCCESS. This also applies to every element built by the
		// request constructors, since they pass no status.
		return (mStatus != null) ? mStatus : StatusElement.SUCCESS;
	}

	// Helper function(s)
	public TypeElement getBodyType() {
		// Falls back to PLAIN_TEXT when there are no Properties or they have no Body. Otherwise it
		// returns the body's own type unchanged.
		return ((mProperties != null) && (mProperties.mBody != null)) ? mProperties.mBody.mType : TypeElement.PLAIN_TEXT;
	}

}
