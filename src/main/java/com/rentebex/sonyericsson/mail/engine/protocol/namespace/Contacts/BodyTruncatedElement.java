/*
 * Holds a true/false flag read from numeric text, where any non-zero integer means true. It is
 * written into requests only when the version is older than EAS_12_0. Malformed or absent text
 * produces no element at all rather than a false one.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "BodyTruncated" element.
 *
 */
public final class BodyTruncatedElement extends BooleanElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "BodyTruncated";
	
	private BodyTruncatedElement(boolean value) {
		super(value);
	}
	
	/**
	 * Parsing uses integers, not words. "1", "5" and "-1" give true and "0" gives false. "true" or
	 * "" fail parseInt, are reported on standard error, and yield null. Null input returns null
	 * without a message.
	 */
	public static BodyTruncatedElement createInstance(String valueStr) {
		if (valueStr != null) {
			try {
				return new BodyTruncatedElement(Integer.parseInt(valueStr) != 0);
			} catch (NumberFormatException e) {
				System.err.println("Invalid BodyTruncated: " + valueStr);
			}
		}
		return null;
	}

	/**
	 * An empty node always leads to null here, because "" is passed to parseInt.
	 */
	public static BodyTruncatedElement createInstance(Element element) {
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
	 * Same cut-off as BodyElement: EAS_12_0 and later return false, so makeupRequestXML passes buf
	 * back unchanged.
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
