/*
 * Parses the text of a MaxAttachmentSize XML element into an integer value: the public
 * createInstance pulls out the first child's text and the private overload converts it, logging
 * and yielding null when the text is not a number.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxAttachmentSizeElement extends IntegerElement implements TargetNamespace {
    /** Maximum size that can be sent as an attachment. Non Nestable
     * An element without content is read as 0.
     */
    public static final String ELEMENT_TAG = "MaxAttachmentSize";

    private MaxAttachmentSizeElement(int value) { super(value); }

    /**
     * Null input returns null; text such as "abc" fails Integer.parseInt, is printed to stderr and
     * also gives null.
     */
    private static MaxAttachmentSizeElement createInstance(String strvalue) {
        if(strvalue != null) try {
            return new MaxAttachmentSizeElement(Integer.parseInt(strvalue));
        } catch (NumberFormatException ex) {
            System.err.println("Invalid MaxAttachmentSize: " + strvalue);
        } return null;
    }
    public static MaxAttachmentSizeElement createInstance(Element ele) {
        return createInstance(ele.getChildCount() > 0 ?
                              (String)ele.getChild(0) : "0");
    }

    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
