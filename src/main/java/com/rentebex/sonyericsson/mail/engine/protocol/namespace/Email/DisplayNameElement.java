/*
 * Wraps a DisplayName string and writes it into requests only for protocol versions older than EAS
 * 12.0. From 12.0 on, makeupRequestXML leaves the buffer untouched.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class DisplayNameElement extends StringElement
	implements TargetNamespace
{
	public final static String ELEMENT_TAG = "DisplayName";
	
	public
	DisplayNameElement(
			String value
			)
	{
		super(value);
	}
	
	public static DisplayNameElement
	createInstance(
			Element e_element
			)
	{
		// A childless element gives an empty string, never null.
		String value
			= (e_element.getChildCount() > 0)
			? (String) e_element.getChild(0)
			: "";
		
		return new DisplayNameElement(value);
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
		
		// This is the opposite of FlagElement's version test. For EAS_12_0 itself compareTo
		// returns 0, the test fails, and the element is omitted.
		if (version_eas.compareTo(EASVersion.EAS_12_0) < 0) {
			sb = super.makeupRequestXML(sb_xml, namespace_default,
					namespace_declared, version_eas, parent);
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
