/*
 * Maps the provisioning Status code in tag text to an element. Codes 1 to 4 return shared
 * constants, and any other integer is logged and wrapped in a new instance, so a valid number
 * never yields null. RemoteWipeElement declares its own nested class of the same name, which is
 * used inside that class.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StatusElement extends EnumerationElement implements
        TargetNamespace {
    public final static String ELEMENT_TAG = "Status";
    public final static StatusElement SUCCESS = new StatusElement(1, "Success");
    public final static StatusElement PROTOCOL_ERROR = new StatusElement(2,
            "Protocol error");
    public final static StatusElement SERVER_ERROR = new StatusElement(3,
            "General server error");
    public final static StatusElement EXTERNALLY_MANAGED = new StatusElement(4,
            "The device is externally managed.");

    private StatusElement(int value, String description) {
        super(value, description);
    }

    private StatusElement(String value, String description) {
        this(Integer.parseInt(value), description);
    }

    /**
     * Example: 3 returns SERVER_ERROR. 9 prints "Unknown Status: 9" and returns a new element
     * holding 9 with the global error description, which is not any constant by identity.
     */
    private static StatusElement getInstance(int value) {
        StatusElement element = null;
        switch (value) {
        case 1:
            element = SUCCESS;
            break;
        case 2:
            element = PROTOCOL_ERROR;
            break;
        case 3:
            element = SERVER_ERROR;
            break;
        case 4:
            element = EXTERNALLY_MANAGED;
            break;
        default:
            System.err.println("Unknown Status: " + value);
            element = new StatusElement(value, "Global error status.");
            break;
        }
        return element;
    }

    /**
     * Non-numeric text throws NumberFormatException from Integer.parseInt, and nothing catches it
     * here.
     */
    static StatusElement getInstance(String value) {
        return getInstance(Integer.parseInt(value));
    }

    /**
     * An empty Status tag leaves "", which throws NumberFormatException. A first child that is not
     * text fails the String cast.
     */
    public static StatusElement createInstance(Element tag) {
        String status = "";
        int childCount = tag.getChildCount();
        if (childCount > 0) {
            Object child = tag.getChild(0);
            status = (String) child;
        }
        return getInstance(status);
    }

    @Override
    public Namespace targetNamespace() {
        return this.TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return this.ELEMENT_TAG;
    }
}
