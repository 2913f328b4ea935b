/*
 * Holds a size as an integer element. The size is parsed from decimal text in a received node and
 * emitted in requests only for versions before EAS_12_0, the same cut-off as BodyElement and
 * BodyTruncatedElement. Only the node-based factory is public; the string parser is private.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "BodySize" element.
 *
 */
public final class BodySizeElement extends IntegerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "BodySize";
	
	private BodySizeElement(int value) {
		super(value);
	}
	
	/**
	 * "2048" gives an element with value 2048. Null returns null silently. "", "12kb", or a number
	 * outside int range such as "3000000000" all fail Integer.parseInt; each prints a line to
	 * standard error and returns null.
	 */
	private static BodySizeElement createInstance(String valueStr) {
		if (valueStr != null) {
			try {
				return new BodySizeElement(
						Integer.parseInt(valueStr));
			} catch (NumberFormatException e) {
				System.err.println("Invalid BodySize: " + valueStr);
			}
		}
		return null;
	}

	/**
	 * Unlike the string elements, an empty node here yields null, because "" fails
	 * Integer.parseInt.
	 */
	public static BodySizeElement createInstance(Element element) {
		int childCount = element.getChildCount();
		String valueStr = (childCount > 0) ?
				(String) element.getChild(0) : "";
		return createInstance(valueStr);
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer buf,
			Namespace codepageNamespace,
			Namespace[] activeNamespaces, EASVersion version,
			BaseElement parent) {
		if (useInXML(version)) {
			buf = super.makeupRequestXML(buf, codepageNamespace,
					activeNamespaces, version, parent);
		}
		return buf;
	}

	/**
	 * Any version at or above EAS_12_0 disables output; an EAS_14_0 request, for example, carries
	 * no BodySize.
	 */
	private boolean useInXML(EASVersion version) {
		if (version.compareTo(EASVersion.EAS_12_0) >= 0) {
			return false;
		}
		return true;
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
	public String tagName() {
		return ELEMENT_TAG;
	}
	
}
