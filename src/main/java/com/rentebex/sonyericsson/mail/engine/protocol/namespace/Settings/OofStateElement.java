package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Whether out of office replies are off, on, or on for a time span. Values 0 to 2 map onto the
 * shared constants below.
 */
public final class OofStateElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "OofState";

    public static final OofStateElement DISABLED = new OofStateElement(0, "Disabled");
    public static final OofStateElement GLOBAL = new OofStateElement(1, "Global");
    public static final OofStateElement TIME_BASED = new OofStateElement(2, "Time based");

    private OofStateElement(int value, String description) {
        super(value, description);
    }

    /**
     * A value other than 0, 1 or 2 is logged and gives null.
     */
    public static OofStateElement getInstance(int value) {
        switch (value) {
            case 0: return DISABLED;
            case 1: return GLOBAL;
            case 2: return TIME_BASED;
            default:
                System.err.println("Invalid OofState: " + value);
                return null;
        }
    }

    /**
     * Non-numeric text is logged and gives null.
     */
    public static OofStateElement createInstance(Element element) {
        String value = (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
        try {
            return getInstance(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            System.err.println("Invalid OofState: " + value);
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
