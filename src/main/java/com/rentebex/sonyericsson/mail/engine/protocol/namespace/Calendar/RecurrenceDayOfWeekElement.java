/*
 * Parses the day-of-week bitmask of a recurrence rule into an element in the Calendar target
 * namespace whose description names the selected days. Each of the seven day constants holds one
 * bit, from Sunday 0x0001 to Saturday 0x0040. The WEEKDAYS array fixes the order in which
 * descriptions are built. The two-argument factory requires a weekly or monthly-on-nth-day
 * recurrence type; the String factory decodes the mask, and the Element factory feeds it the first
 * child's text. Invalid content yields null with a message on standard error.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <H1>Calendar Namespace - Element: Recurrence_DayOfWeek</H1>
 */
public final class RecurrenceDayOfWeekElement
    extends EnumerationElement
    implements TargetNamespace
{

    public static final String ELEMENT_TAG = "Recurrence_DayOfWeek";
    
    public static final RecurrenceDayOfWeekElement SUNDAY = new RecurrenceDayOfWeekElement(0x0001,"Sunday");
    public static final RecurrenceDayOfWeekElement MONDAY = new RecurrenceDayOfWeekElement(0x0002,"Monday");
    public static final RecurrenceDayOfWeekElement TUESDAY = new RecurrenceDayOfWeekElement(0x0004,"Tuesday");
    public static final RecurrenceDayOfWeekElement WEDNESDAY = new RecurrenceDayOfWeekElement(0x0008,"Wednesday");
    public static final RecurrenceDayOfWeekElement THURSDAY = new RecurrenceDayOfWeekElement(0x0010,"Thursday");
    public static final RecurrenceDayOfWeekElement FRIDAY = new RecurrenceDayOfWeekElement(0x0020,"Friday");
    public static final RecurrenceDayOfWeekElement SATURDAY = new RecurrenceDayOfWeekElement(0x0040,"Saturday");
    
    /**
     * The order of this array sets the order of day names in combined descriptions, starting with
     * Sunday.
     */
    private static final RecurrenceDayOfWeekElement[] WEEKDAYS =
        {SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY};
    
    // Private constructor.
    private RecurrenceDayOfWeekElement(int enumValue, String description)
    {
        super(enumValue, description);
    }
    
    public static RecurrenceDayOfWeekElement createInstance(RecurrenceTypeElement type, String content)
    {
        if (null != content)
        {
            // The type is compared by reference against the shared constants; any other type,
            // including null, is reported and yields null.
            if (type == RecurrenceTypeElement.RECUR_WEEKLY || type == RecurrenceTypeElement.RECUR_MONTHLY_ON_NTH_DAY)
            {
                return createInstance(content);
            }
            System.err.println("Invalid RecurrenceType: " + type);
        }
        return null;
    }
    
    // Package scope.
    static RecurrenceDayOfWeekElement createInstance(String content)
    {
        if (null != content)
        {
            try
            {
                // Will throw NumberFormatException if content is not a number.
                int weekDays = Integer.parseInt(content);

                // Zero and negative values are rejected before any bit is tested.
                if (weekDays > 0)
                {
                    StringBuffer weekDaysDescription = new StringBuffer();
                    for (RecurrenceDayOfWeekElement weekDay : WEEKDAYS)
                    {
                        // For example, "65" is 0x41, so the Sunday and Saturday bits match and the
                        // buffer becomes "Sunday, Saturday, ".
                        if (0 != (weekDay.enumValue() & weekDays))
                        {
                            weekDaysDescription.append(weekDay.description() + ", ");
                        }
                    }
                    // The buffer stays empty when none of the bits 0x01 to 0x40 are set; 128, for
                    // example, is rejected here.
                    if (weekDaysDescription.length() > 0)
                    {
                        // This drops the trailing ", ", turning "Sunday, Saturday, " into "Sunday,
                        // Saturday". The stored value is the whole parsed number, so 193 keeps 193
                        // with that same description. A single day such as "2" yields a new
                        // instance, not the MONDAY constant.
                        return new RecurrenceDayOfWeekElement(weekDays, weekDaysDescription.substring(0, weekDaysDescription.length() - 2));
                    }
                }
            }
            catch (NumberFormatException nfe)
            {
                // Do nothing.
            }
            // Reached for zero, negative, non-numeric and no-day content.
            System.err.println("Invalid RecurrenceDayOfWeek: " + content);
        }
        return null;
    }

    // Factory method.
    public static RecurrenceDayOfWeekElement createInstance(Element element)
    {
        // This path skips the recurrence-type check; a childless element gives "", which fails to
        // parse and yields null.
        return createInstance((element.getChildCount() > 0) ? (String)element.getChild(0) : "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Namespace targetNamespace()
    {
        return TARGET_NAMESPACE;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String tagName()
    {
        return ELEMENT_TAG;
    }
}
