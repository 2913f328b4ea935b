/*
 * Boolean ConversationMode flag whose text content is read as an integer, where any nonzero value
 * means true. It can be built from a boolean, from a string, or from a kXML element whose first
 * child is its text. When a request is built, it is written only for protocol version 14.0 and
 * later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ConversationModeElement extends BooleanElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "ConversationMode";

	private ConversationModeElement(boolean value) {
		super(value);
	}
	
	public static ConversationModeElement createInstance(boolean value) {
		return new ConversationModeElement(value);
	}

	public static ConversationModeElement createInstance(String value) {
		if (value != null) {
			try {
				// "0" gives false, while "1" or "-3" gives true; non-numeric text is logged and
				// falls through to return null.
				return new ConversationModeElement(Integer.parseInt(value) != 0);
			}
			catch (NumberFormatException e) {
				System.err.println("Invalid value: " + value);
			}
		}
		return null;
	}

	public static ConversationModeElement createInstance(Element xmlElement) {
		// An empty tag has no children, so "" is passed on, which Integer.parseInt rejects, so an
		// empty element yields null. The cast expects the first child to be a text node.
		return createInstance((xmlElement.getChildCount() > 0) ? (String)xmlElement.getChild(0) : "");
	}

	@Override
	public StringBuffer makeupRequestXML(final StringBuffer xml, final Namespace prefNamespace, Namespace[] otherNamespaces,
			                             final EASVersion ver, final BaseElement child)
	{
		// Older versions get the buffer back untouched, so the flag is never sent to them.
		if (ver.compareTo(EASVersion.EAS_14_0) >= 0) {
			return super.makeupRequestXML(xml, prefNamespace, otherNamespaces, ver, child);
		}
		else {
			return xml;
		}
	}

	// - - - Overridden methods - - -

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

}
