/*
 * Represents the contentless AirSync MoreAvailable marker, whose presence alone carries meaning.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EmptyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/*
<!ELEMENT MoreAvailable EMPTY>
*/
public final class MoreAvailableElement extends EmptyElement implements TargetNamespace{
	private MoreAvailableElement() {
	}
	
	/**
	 * Returns a new instance on every call; the private constructor allows creation only inside
	 * this class.
	 */
	public static MoreAvailableElement createInstance() {
		return new MoreAvailableElement();
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	public static final String ELEMENT_TAG = "MoreAvailable";
}
