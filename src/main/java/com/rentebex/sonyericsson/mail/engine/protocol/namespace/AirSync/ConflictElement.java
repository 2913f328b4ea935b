/*
 * Turns the AirSync Conflict code into one of two shared constants: 0 means the client object wins
 * and 1 means the server object wins. When a request is built, the element is written only for
 * protocol version 2.0 or later. Both factories hand back the same static instances, so callers
 * can compare results with ==. Bad input is reported on stderr and gives null instead of throwing.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public final class ConflictElement extends EnumerationElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Conflict";
	
	// Enumeration values.
	public static final ConflictElement RESOLVED_BY_CLIENT = new ConflictElement(0, "Client object replaces server object.");
	public static final ConflictElement RESOLVED_BY_SERVER = new ConflictElement(1, "Server object replaces client object.");
        
        private ConflictElement(int value, String description) {
		super(value, description);
	}
	
	public static ConflictElement createInstance(String value) {
		ConflictElement enumer = null;
		
		if (value != null) {
			try {
				// Parsing and range checking are split: "abc" fails here and is logged once, while
				// "7" parses but falls to the default branch of the Integer overload, which also
				// logs and returns null.
				enumer = createInstance(Integer.parseInt(value));
			}
			catch (NumberFormatException e) {
				System.err.println("Invalid Conflict: " + value);
			}
		}
		
		return enumer;
	}
	
	/**
	 * A null argument returns null without any message; only non-null codes other than 0 or 1 are
	 * logged.
	 */
	public static ConflictElement createInstance(Integer value) {
		ConflictElement enumer = null;
		
		if (value != null) {
			switch (value.intValue()) {
				case 0: enumer = RESOLVED_BY_CLIENT; break;
				case 1: enumer = RESOLVED_BY_SERVER; break;
				default:
					System.err.println("Invalid Conflict: " + value);
			}
		}
		
		return enumer;
	}

	@Override
	public StringBuffer makeupRequestXML(final StringBuffer xml, final Namespace prefNamespace, Namespace otherNamespaces[], 
			                             final EASVersion ver, final BaseElement child)
	{
		// Before 2.0 nothing is appended and the buffer comes back unchanged, so the Conflict tag
		// is left out of the request without any notice.
		if (ver.compareTo(EASVersion.EAS_2_0) >= 0) {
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
