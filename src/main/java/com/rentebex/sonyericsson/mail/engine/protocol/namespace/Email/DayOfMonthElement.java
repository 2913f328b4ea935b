/*
 * Parses a Recurrence_DayOfMonth element's text into an integer value. The Element factory
 * extracts the text and hands it to the string factory, which returns null for null or unparsable
 * text.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DayOfMonthElement extends IntegerElement
	implements TargetNamespace
{
	public final static String ELEMENT_TAG = "Recurrence_DayOfMonth";
	
	public
	DayOfMonthElement(
			int value
			)
	{
		super(value);
	}
	
	static DayOfMonthElement
	createInstance(
			String value
			)
	{
		// Null text and text that Integer.parseInt rejects both lead to null; that includes the
		// empty string given for a childless element. No range check is made, so "40" is accepted.
		if (value != null) {
			try {
				int value_n = Integer.parseInt(value);
				return new DayOfMonthElement(value_n);
			} catch (NumberFormatException e) {
				System.err.println("Invalid Recurrence_DayOfMonth: " + value);
			}
		}
		
		return null;
	}
	
	public static DayOfMonthElement
	createInstance(
			Element e_element
			)
	{
		String value
			= (e_element.getChildCount() > 0)
			? (String) e_element.getChild(0)
			: "";
		
		return createInstance(value);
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
