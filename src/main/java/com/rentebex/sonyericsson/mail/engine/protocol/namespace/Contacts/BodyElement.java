/*
 * Holds the text of a Body tag and writes it into requests only for protocol versions older than
 * EAS_12_0. From EAS_12_0 on, makeupRequestXML returns the buffer it was given. Parsing has no
 * version check, so a Body node is read whatever version is in use.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * Contacts namespace element class for "Body" element.
 *
 */
public final class BodyElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Body";
	
	private BodyElement(String value) {
		super(value);
	}

	public static BodyElement createInstance(String value) {
		return value != null ?
				new BodyElement(value) : null;
	}

	/**
	 * With zero children the value is "", so the result is non-null unless the first child fails
	 * the String cast.
	 */
	public static BodyElement createInstance(Element element) {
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
	 * The test runs the opposite way to AliasElement. EAS_12_0 itself compares equal, giving 0, so
	 * this returns false and the body is dropped. Only versions ordering before EAS_12_0 return
	 * true.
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
