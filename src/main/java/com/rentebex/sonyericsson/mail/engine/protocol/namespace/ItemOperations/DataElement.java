/*
 * Holds the text content of a Data element read from an ItemOperations response as a plain string
 * element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

//@formatter:off

/**
 * DESCRIPTION:
 * 
 * Represents a <Data> element in an
 * <ItemOperations> response.
 * 
 * Type: String
 * 
 */
 
//@formatter:on
public final class DataElement extends StringElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "Data";
	
	/**
	 * Unlike the id elements, this constructor is public and does not check for null.
	 */
	public DataElement(String value) {
		super(value);
	}

	public static DataElement createInstance(Element elem) {
		// The first child must be a text node. Missing content becomes "", so this factory never
		// returns null.
		String value = elem.getChildCount() > 0 ? (String)elem.getChild(0) : "";
		return new DataElement(value);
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
