/*
 * Parses an integer flag into a boolean RecurrenceRegenerate element, either from a string or from
 * the first text child of a parsed element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceRegenerateElement extends BooleanElement
	implements TargetNamespace {

    final static public String ELEMENT_TAG = "RecurrenceRegenerate";

    private RecurrenceRegenerateElement(boolean val) {
	super(val);
    }

    static public RecurrenceRegenerateElement
    createInstance(String s) {
	if (s != null) {
	    try {
		// Nonzero means true, so "2" and "-1" both give true and only "0" gives false. Non-numeric
		// text logs and returns null, and null input returns null silently.
		return new RecurrenceRegenerateElement(Integer.parseInt(s) != 0);
	    } catch (NumberFormatException e) {
		// gobble -- we handle the null case below
	    }
	    System.err.println("Invalid RecurrenceRegenerate: " + s);
	}
	return null;
    }

    static public RecurrenceRegenerateElement
    createInstance(Element e) {
	String s = e.getChildCount() > 0 ? (String)e.getChild(0) : "";
	return createInstance(s);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
