/*
 * Wraps the text of a ConversationId as a base64 string element, built either from a caller's
 * string or from a parsed kXML node. It is written into request XML only for EAS 14.0 and later.
 * Both factories go through the string factory, so a null value yields no element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Base64StringElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * DESCRIPTION:
 * 
 * Represents a <ConversationId> element in an
 * <ItemOperations> <Move> request.
 * 
 * Specifies the conversation to move. Written only for EAS 14.0 and later.
 * 
 * Type: String (base64)
 * 
 */
public final class ConversationIdElement extends Base64StringElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "ConversationId";
	
	/**
	 * The constructor is private so that creation always passes through the null check in the
	 * string factory.
	 */
	private ConversationIdElement(String value) {
		super(value);
	}
	
	/**
	 * Returns null rather than an element for a null value, so callers can pass an optional id
	 * straight in.
	 */
	public static ConversationIdElement createInstance(String value) {
		if (value != null) {
			return new ConversationIdElement(value);
		}
		return null;
	}
	
	public static ConversationIdElement createInstance(Element elem) {
		// Only the first child is read, and it is cast to String, so that child must be a text
		// node. A node with no children gives "" instead of null, so this path always returns an
		// element.
		String value = elem.getChildCount() > 0 ? (String)elem.getChild(0) : "";
		return ConversationIdElement.createInstance(value);
	}
		
	/* (non-Javadoc)
	 * @see com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement#makeupRequestXML(StringBuffer, Namespace, Namespace[], EASVersion, BaseElement)
	 */
	@Override
	public StringBuffer makeupRequestXML(StringBuffer strBuf, Namespace defaultNs, Namespace[] declaredNs,
			EASVersion version, BaseElement tagExtension) {
		// The check includes 14.0 itself. For older versions nothing is appended and the buffer
		// comes back unchanged, leaving the element out of the request.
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
