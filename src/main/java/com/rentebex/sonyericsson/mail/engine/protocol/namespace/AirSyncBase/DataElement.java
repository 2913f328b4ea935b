package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.CDATAElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Data - Contain the body data of a request or response.
 *
 */
public final class DataElement extends CDATAElement implements TargetNamespace {
	/**
	 * This class adds no version check of its own, unlike the sibling string elements.
	 */
	public static final String ELEMENT_TAG = "Data";

	private DataElement(String cdata) {
		super(cdata);
	}

	/**
	 * At least one of the parameters must not be <code>null</code>.
	 * If the parameter is <code>null</code>, it is excluded from tag.
	 *
	 * @param cdata - the body data of a request or response.
	 * @return a new created element.
	 */
	public static DataElement createInstance(String cdata) {
		// A null value gives no element. An empty string still gives one.
		return cdata != null ? new DataElement(cdata) : null;
	}

	public static DataElement createInstance(Element root) {
		// An empty tag becomes empty CDATA, not null. The first child is cast to String, so it
		// must be text.
		String cdata = root.getChildCount() > 0 ? (String) root.getChild(0) : "";

		return createInstance(cdata);
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
