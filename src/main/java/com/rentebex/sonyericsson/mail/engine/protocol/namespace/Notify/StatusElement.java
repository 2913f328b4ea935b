/*
 * Maps numeric Status codes of the notify namespace to shared constant instances with readable
 * descriptions. Parsing starts in createInstance, which takes the node's first child as text.
 * getInstance(String) parses that text as an integer, and getInstance(int) picks the matching
 * constant. Codes 1 through 10 return the same shared objects every time, so those can be compared
 * by reference, while any other code gets a fresh instance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class StatusElement
    extends EnumerationElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "Status";

    /**
     * Each constant is created once, when the class loads, with codes numbered 1 to 10.
     */
    public static final StatusElement SUCCESS = new StatusElement(1, "Successful.");
    public static final StatusElement INCORRECT_REQUEST =
        new StatusElement(2, "Incorrectly formatted protocol request.");
    public static final StatusElement BINDING_ALL_FAILURE =
        new StatusElement(3, "Failed to set all folder bindings.");
    public static final StatusElement DEVICE_INFO_LOAD_SAVE_FAILURE =
        new StatusElement(4, "Failed to load or save device information. ");
    public static final StatusElement INVALID_PROFILE_NAME =
        new StatusElement(5, "The specified profile name was invalid.");
    public static final StatusElement BINDING_FAILURE =
        new StatusElement(6, "Failed to set the binding on a folder.");
    public static final StatusElement NOT_SUPPORTED =
        new StatusElement(7, "The Exchange server does not support notifications.");
    public static final StatusElement SERVER_ERROR =
        new StatusElement(8, "Internal server error.");
    public static final StatusElement DEVICE_PROVISION_INFO_SAVE_FAILURE =
        new StatusElement(9, "Failed to save device provisioning information.");
    public static final StatusElement NOT_PROVISIONED =
        new StatusElement(10, "The device has not been provisioned yet.");

    /**
     * Constructors are private, so new values arise only from the constants and from the default
     * branch of getInstance.
     */
    private StatusElement(final int theValue, final String theDescription) {
        super(theValue, theDescription);
    }

    /**
     * Parses decimal text, so "7" yields code 7 with the given description.
     */
    private StatusElement(final String theValue, final String theDescription) {
        this(Integer.parseInt(theValue), theDescription);
    }

    private static StatusElement getInstance(final int theValue) {
        switch (theValue) {
        case 1:
            return SUCCESS;
        case 2:
            return INCORRECT_REQUEST;
        case 3:
            return BINDING_ALL_FAILURE;
        case 4:
            return DEVICE_INFO_LOAD_SAVE_FAILURE;
        case 5:
            return INVALID_PROFILE_NAME;
        case 6:
            return BINDING_FAILURE;
        case 7:
            return NOT_SUPPORTED;
        case 8:
            return SERVER_ERROR;
        case 9:
            return DEVICE_PROVISION_INFO_SAVE_FAILURE;
        case 10:
            return NOT_PROVISIONED;
        // An unknown code such as 12 is logged to standard error and wrapped in a new instance
        // with a generic description instead of raising an error.
        default:
            System.err.println("Unknown Status: " + theValue);
            return new StatusElement(theValue, "Global error status.");
        }
    }

    /**
     * Non-numeric text makes Integer.parseInt throw NumberFormatException before any lookup
     * happens.
     */
    static StatusElement getInstance(final String theValue) {
        return getInstance(Integer.parseInt(theValue));
    }

    public static StatusElement createInstance(final Element theSource) {
        return getInstance(theSource.getChildCount() > 0 ?
            ((String) theSource.getChild(0)) : "");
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
