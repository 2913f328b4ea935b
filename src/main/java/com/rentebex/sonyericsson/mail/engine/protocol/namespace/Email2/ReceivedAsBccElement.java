/*
 * Holds an integer value of the Email2 namespace, parsed from a kXML element or given as an int,
 * and writes itself into request XML only for protocol version 14.0 and above. Parsing runs from
 * createInstance(Element) through the private string parser, which turns any unparseable number
 * into null and a message on standard error instead of an exception.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ReceivedAsBccElement extends IntegerElement implements TargetNamespace {
	public final static String ELEMENT_TAG = "ReceivedAsBcc";
	
	public ReceivedAsBccElement(int value) {
		super(value);
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Instance Creator
	//////////////////////////////////////////////////////////////////////////
	private static ReceivedAsBccElement createInstance(String count){
		try {
			// A null string gives null and "1" gives an element holding 1; "" or "yes" make
			// parseInt throw, which is caught below.
			return (count != null) ? new ReceivedAsBccElement(Integer.parseInt(count)) : (ReceivedAsBccElement) null;
		} catch (NumberFormatException e) {
			System.err.println("Invalid value: " + count);
		}
		return null;
	}

	public static ReceivedAsBccElement createInstance(Element element) {
		return createInstance(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
	}

	//////////////////////////////////////////////////////////////////////////
	// Override the super's class.
	//////////////////////////////////////////////////////////////////////////
	// Overrode the super's method in order to screen out this element for
	// EAS versions before 14.0.
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace parent, 
										 Namespace[] declare, EASVersion version, BaseElement children){
		// EAS_14_0 itself compares as 0, so it is written; below it the buffer is returned with
		// nothing appended.
		return (version.compareTo(EASVersion.EAS_14_0) >= 0) ?
				super.makeupRequestXML(sb, parent, declare, version, children) :
				sb;
	}
	
	@Override
	public Namespace targetNamespace() {return TARGET_NAMESPACE;}
	@Override
	public String tagName() {return ELEMENT_TAG;}

}
