/*
 * Holds a FlagType string. The constructor is private, so instances come only from the factories:
 * a null string gives null, and a parsed element always gives an element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class FlagTypeElement extends StringElement
	implements TargetNamespace
{
	public final static String ELEMENT_TAG = "FlagType";
	
	private
	FlagTypeElement(
			String value
			)
	{
		super(value);
	}
	
	public static FlagTypeElement
	createInstance(
			String value
			)
	{
		// FlagElement's string factory relies on this null result to detect a missing type in an
		// active flag and substitute FollowUp.
		return (value != null) ? new FlagTypeElement(value) : null;
	}
	
	public static FlagTypeElement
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
