/*
 * Wraps the text of a ContentClass element as a string value under this package's target
 * namespace. It can be built directly from a string or from a parsed kXML element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ContentClassElement extends StringElement
	implements
	TargetNamespace
{
	public final static String ELEMENT_TAG = "ContentClass";
	
	public
	ContentClassElement(
			String value
			)
	{
		super(value);
	}
	
	public static ContentClassElement
	createInstance(
			Element e_element
			)
	{
		// An element with no children yields an empty string rather than null. The first child is
		// cast to String, so a non-text first child throws ClassCastException.
		String value
			= (e_element.getChildCount() > 0)
			? (String) e_element.getChild(0)
			: "";
		
		return new ContentClassElement(value);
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
