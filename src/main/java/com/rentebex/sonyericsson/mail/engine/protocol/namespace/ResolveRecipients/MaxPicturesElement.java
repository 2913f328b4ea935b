/*
 * Integer MaxPictures value, either given directly or parsed from text or a response element. It
 * is written only for EAS 14.1 and later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxPicturesElement extends IntegerElement
							implements TargetNamespace {
	public static final String ELEMENT_TAG = "MaxPictures";
	public static MaxPicturesElement createInstance(String str) {
		// Parsing failures are caught rather than thrown: the text goes to standard error and null
		// is returned. For example, "10" gives 10, while "ten" or "" gives null.
		if (str==null) return null;
		try {
			return new MaxPicturesElement(Integer.parseInt(str));
		} catch (NumberFormatException e) {
			System.err.println("Invalid value: " + str);
			return null;
		}
	}
	public static MaxPicturesElement createInstance(Element element) {
		// A childless element becomes "" and therefore null.
		return createInstance((element.getChildCount()>0? (String)element.getChild(0) : ""));
	}

	public MaxPicturesElement(int count) { super(count); }
	// Only emitted for EAS 14.1 and later
	@Override public StringBuffer makeupRequestXML(StringBuffer xml_document, Namespace default_namespace, 
												   Namespace[] additional_namespaces, EASVersion version, BaseElement parent) {
		// Below EAS_14_1 the buffer is returned unchanged, so the tag and its value are left out.
		return (version.compareTo(EASVersion.EAS_14_1)>=0? super.makeupRequestXML(xml_document, default_namespace, additional_namespaces, version, parent) : xml_document);
	}
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
