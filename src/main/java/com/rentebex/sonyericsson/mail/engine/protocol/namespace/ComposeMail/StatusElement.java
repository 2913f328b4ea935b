/*
 * Holds the integer Status child of the ComposeMail elements, parsing it from the text content of
 * a kXML node and suppressing its output below version 14.0.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StatusElement extends IntegerElement
implements TargetNamespace
{
	public static final String ELEMENT_TAG = "Status";
	
	public StatusElement(int value) {
		super(value);
	}
	
	/**
	 * Text "42" gives a StatusElement of 42. Text that Integer.parseInt rejects, such as "abc",
	 * prints a message to standard error and yields null, and so does a null value.
	 */
	private static StatusElement createInstance(String value) {
		if (value != null) {
			try {
				return new StatusElement(Integer.parseInt(value));
			}
			catch(NumberFormatException e) {
				System.err.println("Invalid value: " + value);
			}
		}
		return null;
	}
	
	public static StatusElement createInstance(Element element) {
		// The element's first child is cast to String as its text. With no children, the empty
		// text fails the parse and null is returned.
		return createInstance((element.getChildCount() > 0) ? (String)element.getChild(0) : "");
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb,
			Namespace defaultNamespace, Namespace[] declaredNamespaces,
			EASVersion version, BaseElement ignoredElement) {
		if (version.compareTo(EASVersion.EAS_14_0) < 0) {
			return sb;
		}
		else {
			return super.makeupRequestXML(sb, defaultNamespace, declaredNamespaces, version, ignoredElement);
		}
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
	//	----------------------    METHODS OF BaseElement    ----------------------

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
