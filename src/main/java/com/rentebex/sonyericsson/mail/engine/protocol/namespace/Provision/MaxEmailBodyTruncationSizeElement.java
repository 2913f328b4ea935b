package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxEmailBodyTruncationSizeElement extends IntegerElement implements TargetNamespace {
    /** The maximum size, in bytes, of e-mail to sync. If the item is larger than the specified size, it will be truncated to this size.
     * A value of -1 means no truncation; a value of 0 truncates the e-mail to its header only.
     */
    public static final String ELEMENT_TAG = "MaxEmailBodyTruncationSize";

    MaxEmailBodyTruncationSizeElement(int value) {
        super(value);
    }

    /**
     * Null, empty or non-numeric text yields null after printing to standard error. -1 and 0 pass
     * through unchanged and keep their special meanings.
     */
    private static MaxEmailBodyTruncationSizeElement createInstance(String strvalue) {
        if(strvalue != null) try {
            return new MaxEmailBodyTruncationSizeElement(Integer.parseInt(strvalue));
        } catch (NumberFormatException ex) {
            System.err.println("Invalid MaxEmailBodyTruncationSize: " + strvalue);
        } return null;
    }
    public static MaxEmailBodyTruncationSizeElement createInstance(Element ele) {
        return createInstance(ele.getChildCount() > 0 ?
                              (String)ele.getChild(0) : "");
    }

    /**
     * Only -1 and 0 get their own wording. Any other value, including other negatives such as -5,
     * is described as a byte limit.
     */
    protected String description() {
        return mValue == -1 ? "no truncation" :
                mValue == 0 ? "truncate only the header" :
                              "maximum size, in bytes (the e-mail is truncated to this size)";
    }
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
