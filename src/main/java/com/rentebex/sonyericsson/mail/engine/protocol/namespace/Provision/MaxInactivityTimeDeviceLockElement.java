/*
 * Reads a MaxInactivityTimeDeviceLock XML element as an integer count of seconds:
 * createInstance(Element) takes the first child's text and createInstance(String) parses it with
 * Integer.parseInt.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxInactivityTimeDeviceLockElement extends IntegerElement implements TargetNamespace {
    /** (seconds) Maximum allowed inactivity time before device is locked.
     * The user is prompted for a password to unlock the device. Non Nestable
     */
    public static final String ELEMENT_TAG = "MaxInactivityTimeDeviceLock";

    MaxInactivityTimeDeviceLockElement(int value) {
        super(value);
    }

    /**
     * For example "900" gives an element holding 900; text parseInt rejects is printed to stderr
     * and gives null, as does null input.
     */
    private static MaxInactivityTimeDeviceLockElement createInstance(String strvalue) {
        if(strvalue != null) try {
            return new MaxInactivityTimeDeviceLockElement(Integer.parseInt(strvalue));
        } catch (NumberFormatException ex) {
            System.err.println("Invalid MaxInactivityTimeDeviceLock: " + strvalue);
        } return null;
    }
    /**
     * An element with no children passes an empty string and so yields null.
     */
    public static MaxInactivityTimeDeviceLockElement createInstance(Element ele) {
        return createInstance(ele.getChildCount() > 0 ?
                              (String)ele.getChild(0) : "");
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
