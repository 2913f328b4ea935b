/*
 * Maps a numeric recurrence type to one of six shared constant elements, taking the number from a
 * string or from the first text child of a parsed element. Because the constructor is private and
 * the factory only returns these constants, instances can be compared with ==.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceTypeElement extends EnumerationElement
     implements TargetNamespace {

    final static public String ELEMENT_TAG = "RecurrenceType";

    public final static RecurrenceTypeElement RECUR_DAILY =
	new RecurrenceTypeElement(0, "Recurs daily");

    public final static RecurrenceTypeElement RECUR_WEEKLY =
	new RecurrenceTypeElement(1, "Recurs weekly");

    public final static RecurrenceTypeElement RECUR_MONTHLY =
	new RecurrenceTypeElement(2, "Recurs monthly");

    public final static RecurrenceTypeElement RECUR_MONTHLY_ON_NTH_DAY =
	new RecurrenceTypeElement(3, "Recurs monthly on the nth day");

    /**
     * Code 4 has no constant, so the value jumps from 3 to 5.
     */
    public final static RecurrenceTypeElement RECUR_YEARLY =
	new RecurrenceTypeElement(5, "Recurs yearly");

    public final static RecurrenceTypeElement RECUR_YEARLY_ON_NTH_DAY =
	new RecurrenceTypeElement(6, "Recurs yearly on the nth day");

    private RecurrenceTypeElement(int enum_val, String desc) {
	super(enum_val, desc);
    }

    static public RecurrenceTypeElement
    createInstance(String type) {
	// A null or non-numeric string makes parseInt throw NumberFormatException, so it reaches the
	// log line and returns null just like an unmapped code.
	try {
	    switch (Integer.parseInt(type)) {
	    case 0:
		return RECUR_DAILY;
	    case 1:
		return RECUR_WEEKLY;
	    case 2:
		return RECUR_MONTHLY;
	    case 3:
		return RECUR_MONTHLY_ON_NTH_DAY;
	    case 5:
		return RECUR_YEARLY;
	    case 6:
		return RECUR_YEARLY_ON_NTH_DAY;
	    // Unmapped codes such as 4 or 7 break out of the switch and fall through to the log line.
	    default:
		break;
	    }
	}
	catch (NumberFormatException e) {
	    // gobble -- we handle the null case below
	}
	System.err.println("Invalide RecurrenceType: " + type);
	return null;
    }

    static public RecurrenceTypeElement
    createInstance(Element e) {
	String s = e.getChildCount() > 0 ? (String)e.getChild(0) : "";
	return createInstance(s);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }

    public String tagName() { return ELEMENT_TAG; }
}
