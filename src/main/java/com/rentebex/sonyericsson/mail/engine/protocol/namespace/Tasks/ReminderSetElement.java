/*
 * Parses an integer flag into a boolean ReminderSet element, either from a string or from the
 * first text child of a parsed element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class ReminderSetElement extends BooleanElement
     implements TargetNamespace {

    final static public String ELEMENT_TAG = "ReminderSet";

    private ReminderSetElement(boolean n) {
	super(n);
    }

    static public ReminderSetElement
    createInstance(String s) {
	if (s != null) {
	    try {
		// "0" gives false and any other integer gives true. Non-numeric text logs and returns
		// null, and null input returns null silently.
		return new ReminderSetElement(Integer.parseInt(s) != 0);
	    } catch (NumberFormatException e) {
		// gobble -- we handle the null case below
	    }
	    System.err.println("Invalid ReminderSet: " + s);
	}
	return null;
    }

    static public ReminderSetElement
    createInstance(Element e) {
	String s = e.getChildCount() > 0 ? (String)e.getChild(0) : "";
	return createInstance(s);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }

    public String tagName() { return ELEMENT_TAG; }
}
