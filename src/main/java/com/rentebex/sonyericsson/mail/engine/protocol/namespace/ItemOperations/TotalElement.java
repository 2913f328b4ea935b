package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * @brief The Total element contains the total number of elements that match the
 *        search.
 * <p>
 * The Total element must not contain any attributes and it must not contain any
 * child elements.
 */
public final class TotalElement extends IntegerElement implements TargetNamespace {

	/**
	 * The hiding warning is suppressed because this constant hides an inherited field of the same
	 * name; read it through this class.
	 */
	@SuppressWarnings("hiding")
	public final static String ELEMENT_TAG = "Total";

	/**
	 * @brief Construct an instance that represents the specified value.
	 *
	 * @param total
	 *            The value for the Total element.
	 */
	public TotalElement(int total) {
		super(total);
	}

	/**
	 * @brief Create a Total instance by a string.
	 * <p>
	 * Note: Create an instance requires a string that must be an decimal
	 * integer.
	 *
	 * @param value
	 *            The string instance of an integer.
	 * @return TotalElement The TotalElement instance. Null if the value is
	 *         null or not an integer.
	 */
	private static TotalElement createInstance(String value) {
		// Verify the value
		if (value != null) {
			try {
				// Only a plain decimal integer parses, with an optional sign; "10" gives 10, while
				// empty or non-numeric text throws and ends in null.
				return new TotalElement(Integer.parseInt(value));
			} catch (NumberFormatException ne) {
				// Bad input is logged rather than thrown, so callers must expect null.
				System.err.println("Invalid Total: " + value);
			}
		}
		return null;
	}

	/**
	 * @brief Create a Total instance from a XML response.
	 * <p>
	 * Typical response:
	 * <pre> {@code
		<Total xmlns="ItemOperations:">10</Total>
	   } </pre>
	 *
	 * @param xml
	 *            The XML response contains a Total element.
	 * @return Total The Total instance.
	 */
	public static TotalElement createInstance(Element xml) {
		// Only the first child is read and must be text; an element without children reaches the
		// parser as empty text.
		return createInstance(xml.getChildCount() > 0 ? (String) xml.getChild(0) : "");
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
}
