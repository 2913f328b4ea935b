package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

//@formatter:off

/**
 * DESCRIPTION:
 * 
 * Represents an <ItemOperations> element in an
 * ItemOperations request.
 * 
 * Written only for EAS 12.0 and later.
 * 
 * Type: Container
 * 
 * <Fetch> Container to request a resource from the server.
 * <EmptyFolderContents> Container that requests the server to empty the specified folder.
 * <Move> Container to request the moving of a conversation specified by the <ConversationId> element.
 * <Status>, <Response> Returned in the response.
 * 
 */
 
//@formatter:on
public final class ItemOperationsElement extends TopLevelElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "ItemOperations";
	
	public final StatusElement mStatus;
	public final ResponseElement mResponse;
	public final EmptyFolderContentsElement[] mEmptyFolderContents;
	public final FetchElement[] mFetch;
	public final MoveElement[] mMove;
	
	/**
	 * Each public constructor sets exactly one of the three request arrays and leaves the others
	 * null. All five values go to addChild as given, null included.
	 */
	private ItemOperationsElement(FetchElement[] fetch_elements, EmptyFolderContentsElement[] empty_folder_elements, ResponseElement res, StatusElement status, MoveElement[] move_elements) {
		mStatus = status;
		addChild(status);
		mResponse = res;
		addChild(res);
		mEmptyFolderContents = empty_folder_elements;
		addChild(empty_folder_elements);
		mFetch = fetch_elements;
		addChild(fetch_elements);
		mMove = move_elements;
		addChild(move_elements);
	}
	
	public ItemOperationsElement(FetchElement[] fetch_elements) {
		this(fetch_elements, null, null, null, null);
	}
	
	public ItemOperationsElement(EmptyFolderContentsElement[] empty_folder_elements) {
		this(null, empty_folder_elements, null, null, null);
	}

	public ItemOperationsElement(MoveElement[] move_elements) {
		this(null, null, null, null, move_elements);
	}

	
	// xml parsing constructor
	private ItemOperationsElement(ResponseElement res, StatusElement status) {
		// Parsed instances hold only Response and Status; all three request arrays are null.
		this(null, null, res, status, null);
	}

	public static ItemOperationsElement createInstance(Element elem) {
		ResponseElement res = null;
		StatusElement status = null;

		int count = elem.getChildCount();
		Element e = null;
		String name;

		// Only first-level Response and Status are read. Other children are ignored, and the last
		// of a repeated child wins.
		for (int i = 0; i < count; i++) {
			e = (Element) elem.getChild(i);
			name = e.getName();

			if (name.equals("Response")) {
				res = ResponseElement.createInstance(e);
			}
			else if (name.equals("Status")) {
				status = StatusElement.createInstance(e);
			}
		}
		
		return new ItemOperationsElement(res, status);
	}
	
	
	/* (non-Javadoc)
	 * @see com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement#makeupRequestXML(StringBuffer, Namespace, Namespace[], EASVersion, BaseElement)
	 */
	@Override
	public StringBuffer makeupRequestXML(StringBuffer strBuf, Namespace defaultNs, Namespace[] declaredNs,
			EASVersion version, BaseElement tagExtension) {
		// Below EAS 12.0 this method appends nothing at all, children included, and returns the
		// buffer unchanged.
		if (version.compareTo(EASVersion.EAS_12_0) >= 0) {
			return super.makeupRequestXML(strBuf, defaultNs, declaredNs, version, tagExtension);
		}
		return strBuf;
	}

	/* (non-Javadoc)
	 * @see com.rentebex.sonyericsson.mail.engine.protocol.namespace.TargetNamespace#targetNamespace()
	 */
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public Namespace[] declaredNamespaces() {
		// A new array is built on every call, so a caller that changes it does not affect later
		// calls.
		return new Namespace[] { Namespace.AIR_SYNC, Namespace.AIR_SYNC_BASE, Namespace.CONTACTS, Namespace.CONTACTS2, Namespace.CAL, Namespace.DOCUMENT_LIBRARY, Namespace.EMAIL, Namespace.TASKS, Namespace.SEARCH };
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
	
}
