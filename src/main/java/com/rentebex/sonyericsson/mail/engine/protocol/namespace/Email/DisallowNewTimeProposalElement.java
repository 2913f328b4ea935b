/*
 * Carries the DisallowNewTimeProposal integer flag. The Element factory reads the element's text
 * and the string factory parses it; missing or unparsable text gives null instead of an element.
 * makeupRequestXML writes the flag only for EAS 14.0 and later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DisallowNewTimeProposalElement extends IntegerElement
	implements
	TargetNamespace
{
	public final static String ELEMENT_TAG = "DisallowNewTimeProposal";
	
	public
	DisallowNewTimeProposalElement(
			int value
			)
	{
		super(value);
	}
	
	private static DisallowNewTimeProposalElement
	createInstance(
			String value
			)
	{
		// The empty string from a childless element reaches parseInt and fails. It is therefore
		// logged and returns null, like any non-numeric text.
		if (value != null) {
			try {
				int value_n = Integer.parseInt(value);
				return new DisallowNewTimeProposalElement(value_n);
			} catch (NumberFormatException e) {
				System.err.println("Invalid value: " + value);
			}
		}
		
		return null;
	}
	
	public static DisallowNewTimeProposalElement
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
		
		// For versions below EAS_14_0 nothing is appended and the caller's buffer comes back
		// unchanged, so the element is left out of older requests.
		if (version_eas.compareTo(EASVersion.EAS_14_0) >= 0) {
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
