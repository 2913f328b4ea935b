/*
 * Parses a numeric day-of-week bitmask into an element whose value is the mask and whose
 * description names each day set in it. Seven shared constants hold the single-day bits. The
 * string factory combines them into a new instance for any positive mask, and the Element factory
 * reads the first text child and passes it to the string factory.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RecurrenceDayOfWeekElement extends EnumerationElement
     implements TargetNamespace {

    final static public String ELEMENT_TAG = "RecurrenceDayOfWeek";

    final public static RecurrenceDayOfWeekElement SUNDAY =
    	new RecurrenceDayOfWeekElement(0x01, "Sunday");

    final public static RecurrenceDayOfWeekElement MONDAY =
    	new RecurrenceDayOfWeekElement(0x02, "Monday");

    final public static RecurrenceDayOfWeekElement TUESDAY =
    	new RecurrenceDayOfWeekElement(0x04, "Tuesday");

    final public static RecurrenceDayOfWeekElement WEDNESDAY =
    	new RecurrenceDayOfWeekElement(0x08, "Wednesday");

    final public static RecurrenceDayOfWeekElement THURSDAY =
    	new RecurrenceDayOfWeekElement(0x10, "Thursday");

    final public static RecurrenceDayOfWeekElement FRIDAY =
    	new RecurrenceDayOfWeekElement(0x20, "Friday");

    final public static RecurrenceDayOfWeekElement SATURDAY =
    	new RecurrenceDayOfWeekElement(0x40, "Saturday");

    /**
     * The order of this array sets the order of names in a built description, so Sunday always
     * comes first.
     */
    private final static RecurrenceDayOfWeekElement[] WEEKDAYS = {
    	SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY,
    };

    private RecurrenceDayOfWeekElement(int enum_val, String desc) {
        super(enum_val, desc);
    }

    static public RecurrenceDayOfWeekElement
    createInstance(String s) {
        if (s != null) {
            try {
                int val = Integer.parseInt(s);
                // Zero and negative masks fall through to the log line and return null.
                if (val > 0) {
                    StringBuffer sb = new StringBuffer();
                    for (RecurrenceDayOfWeekElement wday : WEEKDAYS) {
                        // Each day whose bit is set adds its name. For example, 65 (0x41) matches
                        // Sunday and Saturday, giving "Sunday, Saturday" once the trailing comma
                        // is dropped; bits above 0x40 stay in the value but add no name.
                        if ((wday.enumValue() & val) != 0) {
                            sb.append(wday.description() + ", ");
                        }
                    }
                    // Returns a fresh instance rather than one of the constants, even when the
                    // mask names a single day.
                    return new RecurrenceDayOfWeekElement(val,
                                                          sb.substring(0, sb.length()-2));
                }
            } catch (NumberFormatException e) {
                // gobble -- we handle the null case below
            }
            System.err.println("Invalid RecurrenceDayOfWeek: " + s);
        }
        return null;
    }

    static public RecurrenceDayOfWeekElement
    createInstance(Element e) {
        // An element with no children passes "", which fails parsing and yields a logged null.
        String s = e.getChildCount() > 0 ? (String)e.getChild(0) : "";
        return createInstance(s);
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }

    public String tagName() { return ELEMENT_TAG; }
}
