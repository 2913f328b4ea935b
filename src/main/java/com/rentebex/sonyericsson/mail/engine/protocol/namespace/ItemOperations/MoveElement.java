package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

//@formatter:off

/**
 * DESCRIPTION:
 * 
 * Represents a <Move> element in an
 * <ItemOperations> request with <Move> command.
 * 
 * Container to request the moving of a conversation specified by the <ConversationId> element.
 * Written only for EAS 14.0 and later.
 * 
 * Type: Container
 * 
 * <ConversationId> The conversation to move.
 * <DstFldId> The destination folder.
 * <Options> Processing instructions to the server, such as <MoveAlways>.
 * <Status> Status of the move, returned in the response.
 * 
 */

//@formatter:on
public final class MoveElement extends ContainerElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "Move";

	public final ConversationIdElement mConversationId;
	public final DstFldIdElement mDstFldId;
	public final OptionsElement mOptions;
	/**
	 * This is the ItemOperations StatusElement, unlike the AirSync one held by
	 * EmptyFolderContentsElement.
	 */
	public final StatusElement mStatus;

	/**
	 * Private full form. The public request constructor leaves status null, and parsing leaves
	 * destination and options null.
	 */
	private MoveElement(ConversationIdElement conversationId, DstFldIdElement dstFldId, OptionsElement options, StatusElement status) {
		mConversationId = conversationId;
		addChild(conversationId);
		mDstFldId = dstFldId;
		addChild(dstFldId);
		mOptions = options;
		addChild(options);
		mStatus = status;
		addChild(status);
	}
	
	public MoveElement(ConversationIdElement conversationId, DstFldIdElement dstFldId, OptionsElement options) {
		this(conversationId, dstFldId, options, null);
	}
	
    // builds the element from parsed XML
    static MoveElement createInstance(Element elem) {
        ConversationIdElement conversationId = null;
        StatusElement status = null;

        int count = elem.getChildCount();
        Element e = null;
        String name;

        for (int i = 0; i < count; i++) {
            e = (Element) elem.getChild(i);
            name = e.getName();

            if (name.equals(ConversationIdElement.ELEMENT_TAG)) {
                conversationId = ConversationIdElement.createInstance(e);
            }
            else if (name.equals("Status")) {
                status = StatusElement.createInstance(e);
            }
        }
        
        // DstFldId and Options are not read back from the response. A parsed Move holds only the
        // conversation id and status, and either may be null.
        return new MoveElement(conversationId, null, null, status);
    }
	
	/* (non-Javadoc)
	 * @see com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement#makeupRequestXML(StringBuffer, Namespace, Namespace[], EASVersion, BaseElement)
	 */
	@Override
	public StringBuffer makeupRequestXML(StringBuffer strBuf, Namespace defaultNs, Namespace[] declaredNs,
			EASVersion version, BaseElement tagExtension) {
		// Below EAS 14.0 the whole Move, children included, is skipped. ConversationId, DstFldId
		// and MoveAlways repeat the same check on their own.
		if (version.compareTo(EASVersion.EAS_14_0) >= 0) {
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
	public String tagName() {
		return ELEMENT_TAG;
	}

}
