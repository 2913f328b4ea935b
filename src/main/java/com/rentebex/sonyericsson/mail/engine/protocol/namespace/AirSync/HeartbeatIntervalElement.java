/*
 * Integer HeartbeatInterval element parsed from its text content. When a request is built, it is
 * written only for protocol version 14.0 and later. Unlike the string and element factories, the
 * public constructor lets callers build it directly without parsing.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class HeartbeatIntervalElement extends IntegerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "HeartbeatInterval";
	
	public HeartbeatIntervalElement(int value) {
		super(value);
	}

	public static HeartbeatIntervalElement createInstance(String value) {
		if (value != null) {
			try {
				// "480" gives 480. Negative numbers are accepted as well, while text that is not
				// an int, or that falls outside the int range, is logged and yields null.
				return new HeartbeatIntervalElement(Integer.parseInt(value));
			}
			catch (NumberFormatException e) {
				System.err.println("Invalid value: " + value);
			}
		}
		return null;
	}

	public static HeartbeatIntervalElement createInstance(Element xmlElement) {
		// An empty tag passes "", which fails parsing, so it yields null. The cast expects the
		// first child to be text.
		return createInstance((xmlElement.getChildCount() > 0) ? (String)xmlElement.getChild(0) : "");
	}
	
	@Override
	public StringBuffer makeupRequestXML(final StringBuffer xml, final Namespace prefNamespace, Namespace[] otherNamespaces, 
			                             final EASVersion ver, final BaseElement child)
	{
		// Before 14.0 the interval is left out and the buffer is returned unchanged.
		if (ver.compareTo(EASVersion.EAS_14_0) >= 0) {
			return super.makeupRequestXML(xml, prefNamespace, otherNamespaces, ver, child);
		}
		else {
			return xml;
		}
	}

	// - - - Overridden methods - - -

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
