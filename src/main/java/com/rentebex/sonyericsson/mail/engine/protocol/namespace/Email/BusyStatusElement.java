/*
 * Maps the integer code of a busy status onto one of four shared constants in the email target
 * namespace. The code is read from the first child text of the XML element with the tag
 * IntDBusyStatus.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class BusyStatusElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "IntDBusyStatus";

    /**
     * Codes are 0 free, 1 tentative, 2 busy and 3 out of office; each constant also carries a
     * description.
     */
    public static final BusyStatusElement BUSY = new BusyStatusElement(2, "Busy");
    public static final BusyStatusElement FREE = new BusyStatusElement(0, "Free");
    public static final BusyStatusElement TENTATIVE = new BusyStatusElement(1, "Tentative");
    public static final BusyStatusElement OUT_OF_OFFICE= new BusyStatusElement(3, "Out of Office (OOF)");

    private BusyStatusElement(int value, String desc) {
        super(value, desc);
    }

    public static BusyStatusElement createInstance(String value) {
        if (value != null) {
            try {
                // Any other integer, such as 4 or -1, breaks out of the switch and is logged like
                // unparseable text, then null is returned.
                int event = Integer.parseInt(value);
                switch(event) {
                case 0:
                    return FREE;
                case 1:
                    return TENTATIVE;
                case 2:
                    return BUSY;
                case 3:
                    return OUT_OF_OFFICE;
                default:
                    break;
                }
            } catch (NumberFormatException e) {
            }
            System.err.println("Invalid BusyStatus: " + value);
        }
        return null;
    }

    public static BusyStatusElement createInstance(Element element) {
        // An element without children reads as the empty string and so returns null.
        String value = element.getChildCount() > 0 ? (String)element.getChild(0) : "";
        return createInstance(value);
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
