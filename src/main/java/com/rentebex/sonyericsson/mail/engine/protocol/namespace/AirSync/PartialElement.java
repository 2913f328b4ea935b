/*
 * Models the AirSync Partial flag as a contentless element that exists only when set and is
 * written only for EAS 12.1 and later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EmptyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public final class PartialElement extends EmptyElement implements TargetNamespace {
	private PartialElement() {
	}
	
	public static PartialElement createInstance(boolean isPartial) {
		// False gives null instead of an element, so an unset flag leaves nothing to add.
		return (isPartial) ? new PartialElement() : null;
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer xml, Namespace baseNamespace, 
			Namespace[] declaredNamespaceSet, EASVersion buildingVersion, 
			BaseElement parent) {
		// Older versions get the buffer back unchanged, which drops the flag from the request.
		return (buildingVersion.compareTo(EASVersion.EAS_12_1) >= 0)
				? super.makeupRequestXML(xml, baseNamespace, declaredNamespaceSet, 
				buildingVersion, parent) : xml;
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	public static final String ELEMENT_TAG = "Partial";
}
