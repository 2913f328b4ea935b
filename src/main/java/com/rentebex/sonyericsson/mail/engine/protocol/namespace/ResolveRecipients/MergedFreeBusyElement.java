/*
 * Holds the MergedFreeBusy string of an availability reply, created from text or from a response
 * element. It is left out of serialized XML before EAS 14.0.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class MergedFreeBusyElement extends StringElement 
									     implements TargetNamespace {
	public static final String ELEMENT_TAG = "MergedFreeBusy";
	public static MergedFreeBusyElement createInstance(String start_time) {
		// Null in gives null out. Any other string, empty included, is wrapped.
		return (start_time!=null? new MergedFreeBusyElement(start_time) : null);
	}
	public static MergedFreeBusyElement createInstance(Element element) {
		// A childless element gives "", so an empty MergedFreeBusy is still kept as an element
		// rather than dropped.
		return createInstance(element.getChildCount()>0? (String)element.getChild(0) : "");
	}
	
	private MergedFreeBusyElement(String start_time) {
		super(start_time);
	}
	// Only emitted for EAS 14.0 and later
	@Override public StringBuffer makeupRequestXML(StringBuffer xml_document, Namespace default_namespace, 
												   Namespace[] additional_namespaces, EASVersion version, BaseElement parent) {
		// Below EAS_14_0 the buffer is returned as given, so nothing is appended.
		return (version.compareTo(EASVersion.EAS_14_0)>=0? super.makeupRequestXML(xml_document, default_namespace, additional_namespaces, version, parent) : xml_document);
	}
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
