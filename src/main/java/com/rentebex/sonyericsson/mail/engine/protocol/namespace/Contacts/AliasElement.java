/*
 * Wraps the text of an Alias tag as a string element. Both factories build it from a value, either
 * given directly or read from a parsed kXML2 node. When a request is written, the work goes to
 * StringElement only if the protocol version is EAS_14_0 or later; otherwise the buffer is left
 * untouched.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "Alias" element.
 *
 */
public final class AliasElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Alias";
	
	private AliasElement(String value) {
		super(value);
	}

	public static AliasElement createInstance(String value) {
		return value != null ?
				new AliasElement(value) : null;
	}

	/**
	 * Never returns null. A node with no children yields an empty-string value. Otherwise the
	 * first child must be text, since any other node type fails the String cast with
	 * ClassCastException.
	 */
	public static AliasElement createInstance(Element element) {
		int childCount = element.getChildCount();
		String value = (childCount > 0) ?
				(String) element.getChild(0) : "";
		return createInstance(value);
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
	 * For example, EAS_12_0 orders below EAS_14_0, so this returns false and makeupRequestXML
	 * hands back buf with nothing appended.
	 */
	private boolean useInXML(EASVersion version) {
		if (version.compareTo(EASVersion.EAS_14_0) >= 0) {
			return true;
		}
		return false;
	}

	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	public String tagName() {
		return ELEMENT_TAG;
	}
}
