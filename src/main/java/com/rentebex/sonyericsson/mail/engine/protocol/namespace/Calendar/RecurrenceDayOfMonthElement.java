/*
 * Validates and holds the day of the month in a recurrence rule, in the Calendar target namespace.
 * The public two-argument factory accepts content only when the recurrence type is the monthly or
 * yearly constant. It then delegates to the package-scope String factory, which allows 1 to 31 or
 * the value 127 for the last day of the month. The Element factory goes straight to the String
 * factory without any type check. Rejected input yields null with a message on standard error.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * <H1>Calendar Namespace - Element: Recurrence_DayOfMonth</H1>
 */
public final class RecurrenceDayOfMonthElement
    extends IntegerElement
    implements TargetNamespace
{

    public static final String ELEMENT_TAG = "Recurrence_DayOfMonth";
    
    /**
     * This shared instance is returned for every 127, so callers can compare it by identity.
     */
    public static final RecurrenceDayOfMonthElement LAST_DAY_OF_MONTH = new RecurrenceDayOfMonthElement(127);
    
    // Private constructor.
    private RecurrenceDayOfMonthElement(int enumValue)
    {
        super(enumValue);
    }

    public static RecurrenceDayOfMonthElement createInstance(RecurrenceTypeElement type, String content)
    {
        if (null != content)
        {
            // The type is compared by reference, so only the exact shared constants pass; a weekly
            // type, for example, is reported and yields null.
            if (type == RecurrenceTypeElement.RECUR_MONTHLY || type == RecurrenceTypeElement.RECUR_YEARLY)
            {
                return createInstance(content);
            }
            System.err.println("Invalid RecurrenceType: " + type);
        }
        return null;
    }

    // Package scope.
    static RecurrenceDayOfMonthElement createInstance(String content)
    {
        if (null != content)
        {
            try
            {
                // Will throw NumberFormatException if content is not a number.
                int dayOfMonth = Integer.parseInt(content);

                // 1-31: Valid days of the month. Not all months have 31 days.
                if ((dayOfMonth >= 1) && (dayOfMonth <= 31))
                {
                    // Each day from 1 to 31 gets a fresh instance, unlike 127.
                    return new RecurrenceDayOfMonthElement(dayOfMonth);
                }
                // 127: The last day of each month.
                else if (dayOfMonth == 127)
                {
                    return LAST_DAY_OF_MONTH;
                }
            }
            catch (NumberFormatException nfe)
            {
                // Do nothing.
            }
            // Reached for numbers outside 1 to 31 other than 127, such as 0 or 32, and for
            // non-numeric text.
            System.err.println("Invalid RecurrenceDayOfMonth: " + content);
        }
        return null;
    }

    // Factory method.
    public static RecurrenceDayOfMonthElement createInstance(Element element)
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
