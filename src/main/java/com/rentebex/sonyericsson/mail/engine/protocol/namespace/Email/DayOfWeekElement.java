/*
 * Represents recurrence days as a bit mask with one bit per day, from Sunday (0x0001) to Saturday
 * (0x0040). Incoming text is parsed to an int and turned into a new element whose description
 * names every day whose bit is set. Unparsable, zero or negative values are logged and give null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DayOfWeekElement extends EnumerationElement
	implements TargetNamespace
{
	public final static String ELEMENT_TAG = "Recurrence_DayOfWeek";
	
	public final static DayOfWeekElement SUNDAY
		= new DayOfWeekElement(0x0001, "Sunday");
	
	public final static DayOfWeekElement MONDAY
		= new DayOfWeekElement(0x0002, "Monday");
	
	public final static DayOfWeekElement TUESDAY
		= new DayOfWeekElement(0x0004, "Tuesday");
	
	public final static DayOfWeekElement WEDNESDAY
		= new DayOfWeekElement(0x0008, "Wednesday");
	
	public final static DayOfWeekElement THURSDAY
		= new DayOfWeekElement(0x0010, "Thursday");
	
	public final static DayOfWeekElement FRIDAY
		= new DayOfWeekElement(0x0020, "Friday");
	
	public final static DayOfWeekElement SATURDAY
		= new DayOfWeekElement(0x0040, "Saturday");
	
	/**
	 * The days are iterated in this order, so descriptions list days from Sunday to Saturday
	 * whatever the bit order of the input.
	 */
	private final static DayOfWeekElement WEEKDAYS[]
		= new DayOfWeekElement[]
			{SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY};
	
	private
	DayOfWeekElement(
			int value,
			String description
			)
	{
		super(value, description);
	}
	
	private
	DayOfWeekElement(
			String value,
			String description
			)
	{
		super(Integer.parseInt(value), description);
	}
	
	private static DayOfWeekElement
	getInstance(
			int value_n
			)
	{
		DayOfWeekElement result = null;
		
		// Zero and negative masks are rejected here and give null.
		if (value_n > 0) {
			StringBuffer sb = new StringBuffer();
			
			// collect the names of all days whose bit is set
			for (DayOfWeekElement weekday : WEEKDAYS) {
				if ((weekday.enumValue() & value_n) != 0)
					sb.append(weekday.description() + ", ");
			}
			
			// The two characters trimmed are the trailing ", ". For example, 0x0022 has bits
			// 0x0002 and 0x0020 and gives "Monday, Friday". A new object is returned even for a
			// single day, so the result is never the same reference as SUNDAY or the other
			// constants.
			result = new DayOfWeekElement(value_n,
					sb.substring(0, sb.length() - 2));
		} else {
			System.err.println("Invalid RecurrenceDayOfWeek: " + value_n);
		}
		
		return result;
	}
	
	public static DayOfWeekElement
	getInstance(
			String value
			)
	{
		DayOfWeekElement result = null;
		
		// Integer.parseInt throws NumberFormatException for null and for the empty string that an
		// empty element yields, so both cases end up as null.
		try {
			result = getInstance(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			System.err.println("Unknown DayOfWeek: " + value);
		}
		
		return result;
	}
	
	public static DayOfWeekElement
	createInstance(
			Element e_element
			)
	{
		String value
			= (e_element.getChildCount() > 0)
			? (String) e_element.getChild(0)
			: "";
		
		return getInstance(value);
	}
	
	@Override
	public Namespace
	targetNamespace()
	{
		return TARGET_NAMESPACE;
	}
	
	@Override
	public String
	tagName()
	{
		return ELEMENT_TAG;
	}
}
