/*
 * Wraps the AirSync MaxItems integer, built from text or from a parsed kXML element, and writes it
 * into requests only when the target version is EAS 14.0 or later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxItemsElement extends IntegerElement implements TargetNamespace {
	public MaxItemsElement(int value) {
		super(value);
	}
	
	/**
	 * Null or non-numeric text gives null; non-numeric text also logs the bad value to standard
	 * error.
	 */
	public static MaxItemsElement createInstance(String maxItems) {
		if ( maxItems != null ) {
			try {
				return new MaxItemsElement(Integer.parseInt(maxItems));
			} catch (NumberFormatException e) {
				System.err.println("Invalid value: " + maxItems);
			}
		}
		
		return null;

	}
	
	public static MaxItemsElement createInstance(Element element) {
		// Reads the first child as text; an element with no children passes the empty string,
		// which fails to parse and so yields null.
		return createInstance((element.getChildCount() > 0) ? 
				(String) element.getChild(0) : "");
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer xml, Namespace baseNamespace, 
			Namespace[] declaredNamespaceSet, EASVersion buildingVersion, 
			BaseElement parent) {
		return (buildingVersion.compareTo(EASVersion.EAS_14_0) >= 0)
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

	public static final String ELEMENT_TAG = "MaxItems";
}
