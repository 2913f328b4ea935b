/*
 * Carries the UmAttOrder value of the Email2 namespace as a string and writes it into request XML
 * only for protocol version 14.0 or later. It can be built only through createInstance, from a
 * string or from a parsed kXML element whose first child holds the text.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email2;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class UmAttOrderElement extends StringElement implements
		TargetNamespace {
	public final static String ELEMENT_TAG = "UmAttOrder";
	
	private UmAttOrderElement(String str){
		super(str);
	}
	
	//////////////////////////////////////////////////////////////////////////
	// Instance Creator
	//////////////////////////////////////////////////////////////////////////
	public static UmAttOrderElement createInstance(String str){
		// Returns null only for a null argument; the text is neither checked nor parsed.
		return (str != null) ? new UmAttOrderElement(str) : (UmAttOrderElement) null;
	}

	public static UmAttOrderElement createInstance(Element element) {
		// Without children the text defaults to "", giving an element rather than null.
		return createInstance(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
	}

	//////////////////////////////////////////////////////////////////////////
	// Override the super's class.
	//////////////////////////////////////////////////////////////////////////
	// Overrode the super's method in order to screen out this element for
	// EAS versions before 14.0.
	public StringBuffer makeupRequestXML(StringBuffer sb, Namespace parent, 
										 Namespace[] declare, EASVersion version, BaseElement children){
		// compareTo >= 0 lets EAS_14_0 itself through; earlier versions return sb with nothing
		// appended.
		return (version.compareTo(EASVersion.EAS_14_0) >= 0) ?
				super.makeupRequestXML(sb, parent, declare, version, children) :
				sb;
	}
	
	@Override
	public Namespace targetNamespace() {return TARGET_NAMESPACE;}
	@Override
	public String tagName() {return ELEMENT_TAG;}
}
