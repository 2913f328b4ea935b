package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EmptyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

//@formatter:off

/**
 * DESCRIPTION:
 * 
 * Represents a <MoveAlways> element in the <Options> of an
 * <ItemOperations> request with <Move> command.
 * 
 * Written only for EAS 14.0 and later.
 * 
 * Type: EMPTY
 * 
 */

//@formatter:on
public final class MoveAlwaysElement extends EmptyElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "MoveAlways";
	
	/**
	 * Private, so instances come only from createInstance, which always returns a new element.
	 */
	private MoveAlwaysElement() {
		super();
	}
	
	public static MoveAlwaysElement createInstance() {
		return new MoveAlwaysElement();
	}
	
	/* (non-Javadoc)
	 * @see com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement#makeupRequestXML(StringBuffer, Namespace, Namespace[], EASVersion, BaseElement)
	 */
	@Override
	public StringBuffer makeupRequestXML(StringBuffer strBuf, Namespace defaultNs, Namespace[] declaredNs,
			EASVersion version, BaseElement tagExtension) {
		// Below EAS 14.0 the flag is left out and the buffer returned unchanged. The enclosing
		// <Move> is gated at the same version.
		if (version.compareTo(EASVersion.EAS_14_0) >= 0) {
			return super.makeupRequestXML(strBuf, defaultNs, declaredNs, version, tagExtension);
		}
		return strBuf;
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
