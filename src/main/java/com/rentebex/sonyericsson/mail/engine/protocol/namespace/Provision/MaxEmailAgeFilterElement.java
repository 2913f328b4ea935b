/*
 * Reads a MaxEmailAgeFilter XML element as a plain integer without checking its range; the public
 * createInstance supplies the first child's text and the private overload parses it.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxEmailAgeFilterElement extends IntegerElement implements TargetNamespace {
    /** The maximum age of e-mail to sync. Non Nestable
     */
    public static final String ELEMENT_TAG = "MaxEmailAgeFilter";

    MaxEmailAgeFilterElement(int value) {
        super(value);
    }

    /**
     * Text that Integer.parseInt rejects is printed to stderr and gives null; null input gives
     * null without a message.
     */
    private static MaxEmailAgeFilterElement createInstance(String strvalue) {
        if(strvalue != null) try {
            return new MaxEmailAgeFilterElement(Integer.parseInt(strvalue));
        } catch (NumberFormatException ex) {
            System.err.println("Invalid MaxEmailAgeFilter: " + strvalue);
        } return null;
    }
    /**
     * An element with no children becomes "" and so null.
     */
    public static MaxEmailAgeFilterElement createInstance(Element ele) {
        return createInstance(ele.getChildCount() > 0 ?
                              (String)ele.getChild(0) : "");
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
