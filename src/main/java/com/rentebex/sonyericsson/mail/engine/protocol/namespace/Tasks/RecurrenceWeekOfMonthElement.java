/*
 * Parses an integer RecurrenceWeekOfMonth element, either from a string or from the first text
 * child of a parsed element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceWeekOfMonthElement extends IntegerElement
	implements TargetNamespace {

    final static public String ELEMENT_TAG = "RecurrenceWeekOfMonth";

    private RecurrenceWeekOfMonthElement(int n) {
	super(n);
    }

    static public RecurrenceWeekOfMonthElement
    createInstance(String s) {
	if (s != null) {
	    try {
		// Any integer is stored without a range check. Text that parseInt rejects is logged and
		// returns null, while null input returns null without a log.
		return new RecurrenceWeekOfMonthElement(Integer.parseInt(s));
	    } catch (NumberFormatException e) {
		// gobble -- we handle the null case below
	    }
	    System.err.println("Invalid RecurrenceWeekOfMonth: " + s);
	}
	return null;
    }

    static public RecurrenceWeekOfMonthElement
    createInstance(Element e) {
	// Only the first child is read, and it must be a text node; no child means "" and therefore a
	// logged null.
	String s = e.getChildCount() > 0 ? (String)e.getChild(0) : "";
	return createInstance(s);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }

    public String tagName() { return ELEMENT_TAG; }
}
