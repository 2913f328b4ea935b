package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Maps the numeric BusyStatus codes 0 to 3 to the shared FREE, TENTATIVE, BUSY and OUT_OF_OFFICE
 * constants, so each code always resolves to the same object. Parsing reads the first child's text
 * and switches on its integer value. Unlike the attendee enumerations, this class overrides no
 * serialization, so its output is whatever EnumerationElement writes for every version.
 */
public final class BusyStatusElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "BusyStatus";

    // Values
    public static final BusyStatusElement BUSY = new BusyStatusElement(2, "Busy");
    public static final BusyStatusElement FREE = new BusyStatusElement(0, "Free");
    public static final BusyStatusElement TENTATIVE = new BusyStatusElement(1, "Tentative");
    public static final BusyStatusElement OUT_OF_OFFICE = new BusyStatusElement(3, "Out of Office (OOF)");

    private BusyStatusElement(final int _value, final String _title) {
        super(_value, _title);
    }

    /** Return null if createInstance fails. */
    public static BusyStatusElement createInstance(final String _value) {
        BusyStatusElement result = null;
        if (_value != null) {
            try {
                final int value = Integer.parseInt(_value);
                switch (value) {
                case 0:
                    result = FREE;
                    break;
                case 1:
                    result = TENTATIVE;
                    break;
                case 2:
                    result = BUSY;
                    break;
                case 3:
                    result = OUT_OF_OFFICE;
                    break;
                }
            } catch (final NumberFormatException e) {
                // Nop
            }
            // Unmapped numbers such as "4" and non-numeric text such as "" both reach here with
            // result null and are logged. Null input skips this block and returns null silently.
            if (result == null) {
                System.err.println("Invalid BusyStatus: " + _value);
            }
        }
        return result;
    }

    public static BusyStatusElement createInstance(final Element _element) {
        String value = "";
        if (_element.getChildCount() > 0) {
            value = (String) _element.getChild(0);
        }
        return BusyStatusElement.createInstance(value);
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
