/*
 * Holds a DTStamp date-time value. The constructor is private, so instances come only from the two
 * factories.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DtStampElement extends DateTimeElement
	implements TargetNamespace
{
	public final static String ELEMENT_TAG = "DTStamp";
	
	private
	DtStampElement(
			String value
			)
	{
		super(value);
	}
	
	public static DtStampElement
	createInstance(
			String value
			)
	{
		// Null maps to null. The Element factory never passes null, so parsed input always
		// produces an element, holding "" when the source element is empty.
		return (value != null) ? new DtStampElement(value) : null;
	}
	
	public static DtStampElement
	createInstance(
			Element e_element
			)
	{
		String value
			= (e_element.getChildCount() > 0)
			? (String) e_element.getChild(0)
			: "";
		
		return createInstance(value);
	}
	
	@Override
	public Namespace
	targetNamespace()
	{
		return TARGET_NAMESPACE;
	}
	
	@Override
	public String
	tagName()
	{
		return ELEMENT_TAG;
	}
}
