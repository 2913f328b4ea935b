/*
 * Boolean DeletesAsMoves flag whose encoding depends on the protocol version. From 12.1 on it is
 * written by the BooleanElement superclass. Before that, only its presence counts: a true value
 * becomes an empty tag and a false value writes nothing.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public final class DeletesAsMovesElement extends BooleanElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "DeletesAsMoves";
	
	private DeletesAsMovesElement(boolean value) {
		super(value);
	}
	
	public static DeletesAsMovesElement createInstance(boolean value) {
		return new DeletesAsMovesElement(value);
	}

	@Override
	public StringBuffer makeupRequestXML(final StringBuffer xml, final Namespace prefNamespace, Namespace[] otherNamespaces, 
			                             final EASVersion ver, final BaseElement child) {
		// For example, true under a pre-12.1 version appends "<" plus the name from fullName plus
		// "/>", while false appends nothing. mValue is the flag held by BooleanElement.
		if (ver.compareTo(EASVersion.EAS_12_1) >= 0) {
			return super.makeupRequestXML(xml, prefNamespace, otherNamespaces, ver, child);
		}
		else {
			// Special convention: a true value without a child element.
			return mValue ? xml.append("<").append(fullName(prefNamespace)).append("/>") : xml;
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
