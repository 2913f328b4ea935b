/*
 * Wraps the text content of the AirSync NotifyGUID element, tagged with the shared target
 * namespace.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

/*
<!ELEMENT NotifyGUID (#PCDATA)>
*/
public final class NotifyGUIDElement extends StringElement implements TargetNamespace {
	private NotifyGUIDElement(String value) {
		super(value);
	}
	
	public static NotifyGUIDElement createInstance(String data) {
		// Null input gives null rather than an element, so callers can pass absent values straight
		// through; any non-null string, the empty one included, is kept as is.
		return (data != null) ? new NotifyGUIDElement(data) : null;
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	public static final String ELEMENT_TAG = "NotifyGUID";
}
