/*
 * Parses an integer RecurrenceInterval element, either from a string or from the first text child
 * of a parsed element; RecurrenceElement's string factory treats it as required.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceIntervalElement extends IntegerElement
     implements TargetNamespace {

    final static public String ELEMENT_TAG = "RecurrenceInterval";

    private RecurrenceIntervalElement(int n) {
	super(n);
    }

    static public RecurrenceIntervalElement
    createInstance(String s) {
	if (s != null) {
	    try {
		// Any integer parseInt accepts is kept, including zero or negatives. Non-numeric or empty
		// text is logged and returns null, and a null string returns null silently.
		return new RecurrenceIntervalElement(Integer.parseInt(s));
	    } catch (NumberFormatException e) {
		// gobble -- we handle the null case below
	    }
	    System.err.println("Invalid RecurrenceInterval: " + s);
	}
	return null;
    }

    static public RecurrenceIntervalElement
    createInstance(Element e) {
	String s = e.getChildCount() > 0 ? (String)e.getChild(0) : "";
	return createInstance(s);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }

    public String tagName() { return ELEMENT_TAG; }
}
