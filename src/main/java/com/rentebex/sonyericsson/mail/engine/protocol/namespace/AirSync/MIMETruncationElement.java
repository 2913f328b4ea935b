/*
 * Models the AirSync MIMETruncation option as a fixed set of nine shared instances, each pairing a
 * numeric code from 0 to 8 with a text description. Parsing goes from text through the Integer
 * factory to one of the constants, and request XML is written only for protocol version 2.5 and
 * later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public class MIMETruncationElement extends EnumerationElement implements TargetNamespace {
	/**
	 * Private, so the nine constants below are the only instances and callers may compare them
	 * with ==.
	 */
	private MIMETruncationElement(int value, String enumration) {
		super(value, enumration);
	}
		
	public final static MIMETruncationElement ALL = new MIMETruncationElement(0, "Truncate all body text.");
	public final static MIMETruncationElement OVER_4096 = new MIMETruncationElement(1, "Truncate text over 4,096 characters.");
	public final static MIMETruncationElement OVER_5120 = new MIMETruncationElement(2, "Truncate text over 5,120 characters.");
	public final static MIMETruncationElement OVER_7168 = new MIMETruncationElement(3, "Truncate text over 7,168 characters.");
	public final static MIMETruncationElement OVER_10240 = new MIMETruncationElement(4, "Truncate text over 10,240 characters.");
	public final static MIMETruncationElement OVER_20480 = new MIMETruncationElement(5, "Truncate text over 20,480 characters.");
	public final static MIMETruncationElement OVER_51200 = new MIMETruncationElement(6, "Truncate text over 51,200 characters.");
	public final static MIMETruncationElement OVER_102400 = new MIMETruncationElement(7, "Truncate text over 102,400 characters.");
	public final static MIMETruncationElement NONE = new MIMETruncationElement(8, "Do not truncate; send complete MIME data.");

	/**
	 * Parses decimal text and delegates to the Integer factory; null input returns null, and
	 * non-numeric text such as "abc" is logged to standard error and returns null.
	 */
	public static MIMETruncationElement createInstance(String data) {
		MIMETruncationElement element = null;
		if ( data != null ) {
			try {
				element = createInstance(Integer.parseInt(data));	
			} catch (NumberFormatException e) {
				System.err.println("Invalid MIMETruncation: " + data);
			}
		}
		
		return element;
	}
	
	/**
	 * Maps a code to its shared constant, for example 3 gives OVER_7168; null returns null, and
	 * any code outside 0 to 8 is logged to standard error and returns null.
	 */
	public static MIMETruncationElement createInstance(Integer data) {
		MIMETruncationElement element = null;
		if ( data != null ) {
			switch ( data ) {
			case 0:
				element = ALL;
				break;
			case 1:
				element = OVER_4096;
				break;
			case 2:
				element = OVER_5120;
				break;
			case 3:
				element = OVER_7168;
				break;
			case 4:
				element = OVER_10240;
				break;
			case 5:
				element = OVER_20480;
				break;
			case 6:
				element = OVER_51200;
				break;
			case 7:
				element = OVER_102400;
				break;
			case 8:
				element = NONE;
				break;
			default:
				System.err.println("Invalid MIMETruncation: " + data);
			}
		}
		
		return element;
	}
	
	@Override
	public StringBuffer makeupRequestXML(StringBuffer xml, Namespace baseNamespace, 
			Namespace[] declaredNamespaceSet, EASVersion buildingVersion, 
			BaseElement parent) {
		// Versions earlier than EAS 2.5 get the buffer back unchanged, so the element is left out
		// of the request rather than written.
		return (buildingVersion.compareTo(EASVersion.EAS_2_5) >= 0)
				? super.makeupRequestXML(xml, baseNamespace, declaredNamespaceSet, 
				buildingVersion, parent) : xml;
	}
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	public static final String ELEMENT_TAG = "MIMETruncation";
}
