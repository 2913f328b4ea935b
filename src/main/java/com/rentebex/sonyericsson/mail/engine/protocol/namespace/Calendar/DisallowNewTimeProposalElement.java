/*
 * Holds the DisallowNewTimeProposal flag as a boolean element that can come from a Java boolean,
 * from numeric text, or from a parsed XML node. Only the text path can fail: it returns null for a
 * null string or for text that is not an integer, and the XML path always goes through it.
 * Serialisation writes nothing unless the protocol version is at least 14.0.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DisallowNewTimeProposalElement extends BooleanElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "DisallowNewTimeProposal";

	public final String tagName() {
		return ELEMENT_TAG;
	}

	private DisallowNewTimeProposalElement(boolean value) {
		super(value);
	}

	public static DisallowNewTimeProposalElement createInstance(boolean value) {
		// Always returns a new element, unlike the text factory.
		return new DisallowNewTimeProposalElement(value);
	}

	public static DisallowNewTimeProposalElement createInstance(String value) {
		DisallowNewTimeProposalElement disallowNewTimeProposal = null;
		int number = 0;
		try {
			if (value != null) {
				number = Integer.parseInt(value);
				// Any nonzero integer means true, so "1" and "-1" both give true and "0" gives
				// false.
				disallowNewTimeProposal = new DisallowNewTimeProposalElement(number != 0);
			}
		} catch (NumberFormatException e) {
			System.err.println("Invalid value: " + value);
		}
		return disallowNewTimeProposal;
	}

	public static DisallowNewTimeProposalElement createInstance(Element xml) {
		String value = "";
		if (xml.getChildCount() > 0)
			value = (String) xml.getChild(0);
		return createInstance(value);
	}

	public final StringBuffer makeupRequestXML(StringBuffer buffer,
			Namespace defaultNamespace, Namespace[] declaredNamespace,
			EASVersion version, BaseElement parent) {
		// Only supported in EAS 14.0 and later
		if (version.compareTo(EASVersion.EAS_14_0) >= 0)
			return super.makeupRequestXML(buffer, defaultNamespace, declaredNamespace, version, parent);
		else
			return buffer;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
