/*
 * Lists the AirSync FilterType codes 0 through 8 as shared constants, which choose how far back a
 * sync reaches. Strings or integers are parsed into those constants, and per-folder checks tell
 * which filters each folder kind accepts. Those checks compare by identity. This works because the
 * private constructor means every instance is one of these constants. The internal INVALID_FILTER
 * value, 1000, cannot be obtained through parsing.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public final class FilterTypeElement extends EnumerationElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "FilterType";
        
	// Enumeration values.
	// <code>INVALID_FILTER</code> is for internal program use only.
	public static final FilterTypeElement INVALID_FILTER         = new FilterTypeElement(1000, "invalid filter");
	public static final FilterTypeElement BY_NO_FILTER           = new FilterTypeElement(0, "No filter-synchronize all items");
	public static final FilterTypeElement BY_1_DAY_BACK          = new FilterTypeElement(1, "1 day back");
	public static final FilterTypeElement BY_3_DAY_BACK          = new FilterTypeElement(2, "3 day back");
	public static final FilterTypeElement BY_1_WEEK_BACK         = new FilterTypeElement(3, "1 week back");
	public static final FilterTypeElement BY_2_WEEK_BACK         = new FilterTypeElement(4, "2 weeks back");
	public static final FilterTypeElement BY_1_MONTH_BACK        = new FilterTypeElement(5, "1 month back");
	public static final FilterTypeElement BY_3_MONTH_BACK        = new FilterTypeElement(6, "3 months back");
	public static final FilterTypeElement BY_6_MONTH_BACK        = new FilterTypeElement(7, "6 months back");
	public static final FilterTypeElement BY_INCOMPLETE_TASK     = new FilterTypeElement(8, "Filter by incomplete tasks");
        
	private FilterTypeElement(int value, String description) {
		super(value, description);
	}
	
	public static FilterTypeElement createInstance(String value) {
		FilterTypeElement enumer = null;
		
		if (value != null) {
			try {
				// A non-numeric string is logged here, while a numeric string outside 0 to 8 is
				// logged by the Integer overload.
				enumer = createInstance(Integer.parseInt(value));
			}
			catch (NumberFormatException e) {
				System.err.println("Invalid FilterType: " + value);
			}
		}
		
		return enumer;
	}
	
	public static FilterTypeElement createInstance(Integer value) {
		FilterTypeElement enumer = null;
		
		if (value != null) {
			switch (value.intValue()) {
				case 0: enumer = BY_NO_FILTER; break;
				case 1: enumer = BY_1_DAY_BACK; break;
				case 2: enumer = BY_3_DAY_BACK; break;
				case 3: enumer = BY_1_WEEK_BACK; break;
				case 4: enumer = BY_2_WEEK_BACK; break;
				case 5: enumer = BY_1_MONTH_BACK; break;
				case 6: enumer = BY_3_MONTH_BACK; break;
				case 7: enumer = BY_6_MONTH_BACK; break;
				case 8: enumer = BY_INCOMPLETE_TASK; break;
				
				// Any code outside 0 to 8, negative ones included, leaves enumer null.
				default: System.err.println("Invalid FilterType: " + value);
			}
		}
		
		return enumer;
	}

	public static boolean isValidForMailFolder(FilterTypeElement filterType) {
		// Mail folders accept codes 0 to 5, up to one month back. BY_3_MONTH_BACK (6),
		// BY_6_MONTH_BACK (7), BY_INCOMPLETE_TASK (8) and null all give false.
		return (filterType == BY_NO_FILTER || 
				filterType == BY_1_DAY_BACK ||
				filterType == BY_3_DAY_BACK ||
				filterType == BY_1_WEEK_BACK ||
				filterType == BY_2_WEEK_BACK ||
				filterType == BY_1_MONTH_BACK);
	}

	public static boolean isValidForContactsFolder(FilterTypeElement filterType) {
		// Contacts accept only the unfiltered setting.
		return (filterType == BY_NO_FILTER);
	}

	public static boolean isValidForCalendarFolder(FilterTypeElement filterType) {
		// Calendars accept 0 and 4 to 7 but not the short windows 1 to 3 or the task filter 8. For
		// example, BY_1_WEEK_BACK (3) gives false.
		return (filterType == BY_NO_FILTER ||
				filterType == BY_2_WEEK_BACK ||
				filterType == BY_1_MONTH_BACK ||
				filterType == BY_3_MONTH_BACK ||
				filterType == BY_6_MONTH_BACK);
	}

	public static boolean isValidForTaskFolder(FilterTypeElement filterType) {
		// Task folders accept only no filter or the incomplete-task filter.
		return (filterType == BY_NO_FILTER || filterType == BY_INCOMPLETE_TASK);
	}

	// - - - Overriden methods - - -
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

}
