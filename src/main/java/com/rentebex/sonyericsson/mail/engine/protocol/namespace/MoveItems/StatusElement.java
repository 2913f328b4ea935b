/*
 * Maps the numeric Status code of a move response to status objects, each carrying its code and a
 * readable description. Parsing reads the element's text, converts it to an int and looks it up
 * through getInstance, which returns shared constants for known codes.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MoveItems;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StatusElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Status";

    /**
     * Codes 1 to 7 each have one shared instance, so a parsed known status can be compared by
     * identity; for example, code 3 gives exactly SUCCESS.
     */
    public static final StatusElement INVALID_SRC_ID =
            new StatusElement(1, "Invalid source collection ID.");
    public static final StatusElement INVALID_DEST_ID =
            new StatusElement(2, "Invalid destination collection ID.");
    public static final StatusElement SUCCESS =
            new StatusElement(3, "Success.");
    public static final StatusElement SAME_ID =
            new StatusElement(4, "Source and destination collection IDs are the same.");
    public static final StatusElement FAILURE =
            new StatusElement(5, "A failure occurred during the MoveItem operation.");
    public static final StatusElement ALREADY_EXIST =
            new StatusElement(6, "An item with that name already exists at the destination.");
    public static final StatusElement LOCKED =
            new StatusElement(7, "Source or destination item was locked.");

    private StatusElement(int value, String description) {
        super(value, description);
    }

    private StatusElement(String value, String description) {
        this(Integer.parseInt(value), description);
    }

    /**
     * Any code outside 1 to 7, such as 8, is printed to standard error and gets a new instance
     * described as a global error status. Such an instance is never identical to any of the
     * constants.
     */
    private static StatusElement getInstance(int value) {
        StatusElement result;
        switch (value) {
        case 1: result = INVALID_SRC_ID; break;
        case 2: result = INVALID_DEST_ID; break;
        case 3: result = SUCCESS; break;
        case 4: result = SAME_ID; break;
        case 5: result = FAILURE; break;
        case 6: result = ALREADY_EXIST; break;
        case 7: result = LOCKED; break;
        default:
            System.err.println("Unknown Status: " + value);
            result = new StatusElement(value, "Global error status.");
        }
        return result;
    }

    static StatusElement getInstance(String s) {
        return getInstance(Integer.parseInt(s));
    }

    /**
     * Reads the element's first child as a decimal code; text that is not a number makes
     * Integer.parseInt throw NumberFormatException.
     */
    public static StatusElement createInstance(Element element) {
        return getInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
    public String tagName() {
        return ELEMENT_TAG;
    }
}
