/*
 * Holds a DateReceived date-time value and writes it into requests. When the value is null it
 * writes an empty self-closing tag instead of using the inherited output. Parsed elements always
 * give a non-null value (an empty element gives ""), so the empty form comes only from the null or
 * no-argument constructor.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DateReceivedElement extends DateTimeElement
	implements
	TargetNamespace
{
	public final static String ELEMENT_TAG = "DateReceived";
	
	public
	DateReceivedElement(
			String value
			)
	{
		super(value);
	}
	
	public
	DateReceivedElement()
	{
		// A null value makes makeupRequestXML take the empty-tag branch.
		this(null);
	}
	
	public static DateReceivedElement
	createInstance(
			Element e_element
			)
	{
		String value
			= (e_element.getChildCount() > 0)
			? (String) e_element.getChild(0)
			: "";
		
		return new DateReceivedElement(value);
	}
	
	@Override
	public StringBuffer
	makeupRequestXML(
			final StringBuffer sb_xml,
			final Namespace namespace_default,
			final Namespace[] namespace_declared,
			final EASVersion version_eas,
			BaseElement parent
			)
	{
		StringBuffer sb = sb_xml;
		
		// fullName(namespace_default) supplies the tag name as it is written for the default
		// namespace, so the output is a single tag with no content and no value.
		if (mValue == null) {
			sb = sb.append("<");
			sb = sb.append(fullName(namespace_default));
			sb = sb.append("/>");
		} else {
			sb = super.makeupRequestXML(sb,
					namespace_default,
					namespace_declared,
					version_eas, parent);
		}
		
		return sb;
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
