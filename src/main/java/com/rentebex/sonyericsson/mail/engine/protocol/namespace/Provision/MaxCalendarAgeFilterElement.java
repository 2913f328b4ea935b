/*
 * Maps the numeric text of a MaxCalendarAgeFilter XML element onto one of five shared constants.
 * createInstance reads the first child's text, getInstance(String) parses it, and getInstance(int)
 * picks the matching constant, so callers can compare results by reference.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxCalendarAgeFilterElement extends EnumerationElement implements TargetNamespace {
    /** Indicates the period over which the user can synchronize their calendar. Non Nestable
     * Unknown values are reported and yield null.
     */
    public static final String ELEMENT_TAG = "MaxCalendarAgeFilter";

    /**
     * Codes 1 to 3 have no constant here, so getInstance treats them like any other unmatched
     * number.
     */
    public static final MaxCalendarAgeFilterElement ALL_DAYS   = new MaxCalendarAgeFilterElement(0, "all days");
    public static final MaxCalendarAgeFilterElement TWO_WEEKS  = new MaxCalendarAgeFilterElement(4, "2 weeks");
    public static final MaxCalendarAgeFilterElement ONE_MONTH  = new MaxCalendarAgeFilterElement(5, "1 month");
    public static final MaxCalendarAgeFilterElement THREE_MONTHS  = new MaxCalendarAgeFilterElement(6, "3 months");
    public static final MaxCalendarAgeFilterElement SIX_MONTHS = new MaxCalendarAgeFilterElement(7, "6 months");

    private MaxCalendarAgeFilterElement(int value, String description) { super(value, description); }
    private MaxCalendarAgeFilterElement(String value, String description) {this(Integer.parseInt(value), description);}

    /**
     * For example 5 returns ONE_MONTH, while 2 or 9 falls to the default branch, is printed to
     * stderr and returns null.
     */
    private static MaxCalendarAgeFilterElement getInstance(int status) {
        MaxCalendarAgeFilterElement rc = null;
        switch(status) {
        case 0:
            rc = ALL_DAYS;
            break;
        case 4:
            rc = TWO_WEEKS;
            break;
        case 5:
            rc = ONE_MONTH;
            break;
        case 6:
            rc = THREE_MONTHS;
            break;
        case 7:
            rc = SIX_MONTHS;
            break;
        default:
            System.err.println("Unknown MaxCalnendarAgeFilter: " + status);
            break;
        }
        return rc;
    }
    /**
     * Integer.parseInt is not guarded here, so non-numeric text throws NumberFormatException to
     * the caller instead of yielding null.
     */
    static MaxCalendarAgeFilterElement getInstance(String status) {
        return getInstance(Integer.parseInt(status));
    }
    /**
     * An element with no children passes an empty string, which parseInt rejects with
     * NumberFormatException.
     */
    public static MaxCalendarAgeFilterElement createInstance(Element ele) {
        return getInstance(ele.getChildCount() > 0 ?
                           (String)ele.getChild(0) : "");
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
