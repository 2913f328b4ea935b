/*
 * Wraps an EndTime date-time value, built either from a raw string or from a parsed response
 * element. Serialization is gated by version, so nothing is written before EAS 14.0.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class EndTimeElement extends DateTimeElement 
								  implements TargetNamespace {
	public static final String ELEMENT_TAG = "EndTime";
	public static EndTimeElement createInstance(String str) {
		// Null gives null. This is part of what lets AvailabilityElement.createInstance return
		// null when neither time is given.
		return str!=null? new EndTimeElement(str) : null;
	}
	public static EndTimeElement createInstance(Element element) {
		// A childless element yields "", which is not null, so an EndTimeElement is still
		// constructed.
		return createInstance(element.getChildCount()>0? (String)element.getChild(0) : "");
	}

	private EndTimeElement(String str) {
		super(str);
	}
	// Only emitted for EAS 14.0 and later
	@Override public StringBuffer makeupRequestXML(StringBuffer xml_document, Namespace default_namespace, 
												   Namespace[] additional_namespaces, EASVersion version, BaseElement parent) {
		// Below EAS_14_0 the buffer is returned exactly as passed in, which omits this tag.
		return (version.compareTo(EASVersion.EAS_14_0)>=0? super.makeupRequestXML(xml_document, default_namespace, additional_namespaces, version, parent) : xml_document);
	}
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
