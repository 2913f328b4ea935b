/*
 * Parses an integer RecurrenceMonthOfYear element, either from a string or from the first text
 * child of a parsed element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceMonthOfYearElement extends IntegerElement
     implements TargetNamespace {

    final static public String ELEMENT_TAG = "RecurrenceMonthOfYear";

    private RecurrenceMonthOfYearElement(int n) {
	super(n);
    }

    static public RecurrenceMonthOfYearElement
    createInstance(String s) {
	if (s != null) {
	    try {
		// No range is enforced, so "13" or "0" is stored as given. Text that parseInt rejects,
		// including "" from a childless element, is logged and gives null.
		return new RecurrenceMonthOfYearElement(Integer.parseInt(s));
	    } catch (NumberFormatException e) {
	    	// gobble -- we handle the null case below
		}
	    System.err.println("Invalid RecurrenceMonthOfYear: " + s);
	}
	return null;
    }

    static public RecurrenceMonthOfYearElement
    createInstance(Element e) {
	// Only the first child is read, and it must be a text node.
	String s = e.getChildCount() > 0 ? (String)e.getChild(0) : "";
	return createInstance(s);
    }


    public Namespace targetNamespace() { return TARGET_NAMESPACE; }

    public String tagName() { return ELEMENT_TAG; }
}
