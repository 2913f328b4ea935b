package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * @brief The Version element specifies the version of an item.
 *
 * <p>
 * The Version element must not contain any attributes and it can be an empty
 * element.
 */
public final class VersionElement extends DateTimeElement implements TargetNamespace {

	/**
	 * The hiding warning is suppressed because this constant hides an inherited field of the same
	 * name.
	 */
	@SuppressWarnings("hiding")
	public final static String ELEMENT_TAG = "Version";

	public VersionElement(String version) {
		super(version);
	}

	/**
	 *
	 * @param xml
	 *            Version element.
	 * @return Version The Version element instance.
	 */
	public static VersionElement createInstance(Element xml) {
		// This always returns an instance. An empty Version element becomes one holding empty
		// text, matching the rule that the element may be empty.
		return new VersionElement(
				xml.getChildCount() > 0 ? (String) xml.getChild(0) : "");
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
