/*
 * Holds the sync key text and reuses one shared instance for the initial key, so callers can test
 * for a first synchronization by identity.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The synchronization state of a collection. "0" asks for an initial synchronization.
 */
public final class SyncKeyElement extends StringElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "SyncKey";

	public static final SyncKeyElement INITIAL_SYNC_KEY = new SyncKeyElement("0");

	private SyncKeyElement(String value) {
		super(value);
	}

	/**
	 * "0" gives INITIAL_SYNC_KEY and null gives null.
	 */
	public static SyncKeyElement createInstance(String value) {
		if (value == null) {
			return null;
		}
		// Any other string, including the empty one, gets a fresh instance; "0" returns
		// INITIAL_SYNC_KEY itself.
		return value.equals(INITIAL_SYNC_KEY.value()) ? INITIAL_SYNC_KEY : new SyncKeyElement(value);
	}

	public static SyncKeyElement createInstance(Element element) {
		// An element with no child text is read as "". createInstance(String) turns that into a
		// new, non-null key rather than null.
		return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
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
