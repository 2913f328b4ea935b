/*
 * Exposes the ten truncation levels as shared constants and maps an integer back onto them through
 * an array lookup. Each level therefore exists once and can be compared by identity.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Body truncation of the Sync options before EAS 12.0. Values 0 to 9 map one-to-one onto the
 * shared constants below.
 */
public final class TruncationElement extends EnumerationElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Truncation";

	/**
	 * The first argument must equal this constant's position in VALUES, since lookups index the
	 * array by value.
	 */
	public static final TruncationElement HEADERS_ONLY = new TruncationElement(0, "Truncate all body text.");
	public static final TruncationElement OVER_512 = new TruncationElement(1, "Truncate text over 512 characters.");
	public static final TruncationElement OVER_1024 = new TruncationElement(2, "Truncate text over 1,024 characters.");
	public static final TruncationElement OVER_2048 = new TruncationElement(3, "Truncate text over 2,048 characters.");
	public static final TruncationElement OVER_5120 = new TruncationElement(4, "Truncate text over 5,120 characters.");
	public static final TruncationElement OVER_10240 = new TruncationElement(5, "Truncate text over 10,240 characters.");
	public static final TruncationElement OVER_20480 = new TruncationElement(6, "Truncate text over 20,480 characters.");
	public static final TruncationElement OVER_51200 = new TruncationElement(7, "Truncate text over 51,200 characters.");
	public static final TruncationElement OVER_102400 = new TruncationElement(8, "Truncate text over 102,400 characters.");
	public static final TruncationElement NONE = new TruncationElement(9, "Do not truncate.");

	/**
	 * Ordered by numeric value so that the index equals the value. A new level has to be placed at
	 * the position of its number.
	 */
	private static final TruncationElement[] VALUES = { HEADERS_ONLY, OVER_512, OVER_1024,
			OVER_2048, OVER_5120, OVER_10240, OVER_20480, OVER_51200, OVER_102400, NONE };

	private TruncationElement(int value, String description) {
		super(value, description);
	}

	/**
	 * Null gives null; a value outside 0..9 is logged and gives null.
	 */
	public static TruncationElement createInstance(Integer value) {
		if (value != null) {
			// The bound uses VALUES.length, so it follows the array if levels are added. For
			// example, 4 gives VALUES[4], which is OVER_5120, while 10 or -1 falls through to the
			// log line and null.
			if (value >= 0 && value < VALUES.length) {
				return VALUES[value];
			}
			System.err.println("Invalid Truncation: " + value);
		}
		return null;
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
