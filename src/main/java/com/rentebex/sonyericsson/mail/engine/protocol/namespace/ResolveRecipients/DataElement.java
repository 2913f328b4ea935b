/*
 * Carries a Base64StringElement Data value. A string factory and an element factory both lead to
 * the private constructor. Serialization is skipped entirely for versions before EAS 14.1.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Base64StringElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DataElement extends Base64StringElement
									  implements TargetNamespace {
	public static final String ELEMENT_TAG = "Data";
	public static DataElement createInstance(String data) {
		// Null maps to null. Any other string, including an empty one, becomes an element.
		return (data!=null? new DataElement(data) : null);
	}
	public static DataElement createInstance(Element element) {
		// A childless element maps to an empty string, not null, so it still produces a
		// DataElement.
		return createInstance(element.getChildCount()>0? (String)element.getChild(0) : "");
	}
	
	private DataElement(String data) {
		super(data);
	}
	// Only emitted for EAS 14.1 and later
	@Override public StringBuffer makeupRequestXML(StringBuffer xml_document, Namespace default_namespace, 
												   Namespace[] additional_namespaces, EASVersion version, BaseElement parent) {
		// Returns the buffer untouched below EAS_14_1, so requests for older versions contain no
		// Data tag.
		return (version.compareTo(EASVersion.EAS_14_1)>=0? super.makeupRequestXML(xml_document, default_namespace, additional_namespaces, version, parent) : xml_document);
	}
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
