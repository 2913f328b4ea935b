package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxEmailHTMLBodyTruncationSizeElement extends IntegerElement implements TargetNamespace {
    /** The maximum size, in bytes, of HTML e-mail to sync. If the item is larger than the specified size, it will be truncated to this size. Non Nestable
     * A value of -1 means no truncation; a value of 0 truncates the e-mail to its header only.
     */
    public static final String ELEMENT_TAG = "MaxEmailHTMLBodyTruncationSize";

    MaxEmailHTMLBodyTruncationSizeElement(int value) {
        super(value);
    }

    /**
     * Parses the text as a decimal int. Null, empty or malformed text, such as "1e3", is printed
     * to standard error and gives null.
     */
    private static MaxEmailHTMLBodyTruncationSizeElement createInstance(String strvalue) {
        if(strvalue != null) try {
            return new MaxEmailHTMLBodyTruncationSizeElement(Integer.parseInt(strvalue));
        } catch (NumberFormatException ex) {
            System.err.println("Invalid MaxEmailHTMLBodyTruncationSize: " + strvalue);
        } return null;
    }
    /**
     * The first child must be text.
     */
    public static MaxEmailHTMLBodyTruncationSizeElement createInstance(Element ele) {
        return createInstance(ele.getChildCount() > 0 ?
                              (String)ele.getChild(0) : "");
    }

    /**
     * Mirrors the plain-text body size: -1 and 0 are special, and every other value, e.g. 512 or
     * -2, reads as a byte limit.
     */
    protected String description() {
        return mValue == -1 ? "no truncation" :
               mValue == 0 ? "truncate only the header" :
                             "maximum size, in bytes (the e-mail is truncated to this size)";
    }
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    public String tagName() { return ELEMENT_TAG; }
}
