/*
 * Lists the three MIMESupport levels as shared constants: never send MIME (0), send it only for
 * S/MIME messages (1), and send it for all messages (2). Strings or integers are parsed into those
 * constants. When a request is built, the element is written only for protocol version 2.5 or
 * later. Invalid input is logged on stderr and gives null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public final class MIMESupportElement extends EnumerationElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "MIMESupport";

	// Enumeration values.
	public static final MIMESupportElement NEVER_SEND_MIME_DATA = new MIMESupportElement(0, "Never send MIME data.");
	public static final MIMESupportElement SEND_MIME_DATA_FOR_SMIME_MEASSAGES_ONLY = new MIMESupportElement(1, "Send MIME data for Security/MIME (S/MIME) messages only. Send regular body for all other messages.");
	public static final MIMESupportElement SEND_MIME_DATA_FOR_ALL_MESSAGES = new MIMESupportElement(2, "Send MIME data for all messages. This flag could be used by clients to build a more rich and complete Inbox solution.");
        
        private MIMESupportElement(int value, String description) {
        super(value, description);
    }

	public static MIMESupportElement createInstance(String value) {
		MIMESupportElement enumer = null;

		if (value != null) {
			try {
				// A non-numeric string is logged here. A numeric one is passed to the Integer
				// overload, which does its own range check and logging.
				enumer = createInstance(Integer.parseInt(value));
			}
			catch (NumberFormatException e) {
				System.err.println("Invalid MIMESupport: " + value);
			}
		}

		return enumer;
	}

	/**
	 * For example, 2 gives SEND_MIME_DATA_FOR_ALL_MESSAGES, while 3 hits the default branch, is
	 * logged and returns null. A null argument returns null without a message.
	 */
	public static MIMESupportElement createInstance(Integer value) {
		MIMESupportElement enumer = null;

		if (value != null) {
			switch (value.intValue()) {
			case 0: enumer = NEVER_SEND_MIME_DATA; break;
			case 1: enumer = SEND_MIME_DATA_FOR_SMIME_MEASSAGES_ONLY; break;
			case 2: enumer = SEND_MIME_DATA_FOR_ALL_MESSAGES; break;

			default: System.err.println("Invalid MIMESupport: " + value);
			}
		}

		return enumer;
	}

	// - - - Overriden methods - - -

	@Override
	public StringBuffer makeupRequestXML(final StringBuffer xml, final Namespace prefNamespace, Namespace[] otherNamespaces, 
			                             final EASVersion ver, final BaseElement child)
	{
		// Before 2.5 the preference is left out and the buffer is returned unchanged.
		if (ver.compareTo(EASVersion.EAS_2_5) >= 0) {
			return super.makeupRequestXML(xml, prefNamespace, otherNamespaces, ver, child);
		}
		else {
			return xml;
		}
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
