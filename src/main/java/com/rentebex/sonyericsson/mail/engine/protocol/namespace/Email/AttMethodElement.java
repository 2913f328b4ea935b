/*
 * Maps the integer code of an AttMethod element onto one of six shared constants, so parsed values
 * can be compared by identity. Parsing goes from the element's first child text through
 * getInstance(String) to the integer switch. Codes outside 1 to 6, and non-numeric text, give null
 * after a message on standard error. On output the element is written only for protocol versions
 * below EAS_12_0.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Email;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AttMethodElement extends EnumerationElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AttMethod";

    /**
     * Each constant pairs its protocol code with a human-readable description; codes 2 to 4 are
     * reserved.
     */
    public static final AttMethodElement REGULAR_ATTACHMENT = new AttMethodElement(1, "The attachment is a regular attachment. This is the most common value.");
    public static final AttMethodElement RESERVED_1 = new AttMethodElement(2, "Do not use.");
    public static final AttMethodElement RESERVED_2 = new AttMethodElement(3, "Do not use.");
    public static final AttMethodElement RESERVED_3 = new AttMethodElement(4, "Do not use.");
    public static final AttMethodElement ATTACH_EMBEDDED_MSG = new AttMethodElement(5, "Indicates that the attachment is an e-mail message, and the attachment file has an .eml extension.");
    public static final AttMethodElement ATTACH_OLE = new AttMethodElement(6, "Indicates that the attachment is an embedded OLE object, such as an inline image.");

    private AttMethodElement(int value, String desc) {
        super(value, desc);
    }
 
    private AttMethodElement(String value, String desc) {
        this(Integer.parseInt(value), desc);
    }

    /**
     * Unknown codes such as 0 or 7 fall to the default branch, which logs and returns null rather
     * than throwing.
     */
    private static AttMethodElement getInstance(int value) {
        AttMethodElement instance = null;
        switch (value) {
        case 1:
            instance = REGULAR_ATTACHMENT;
            break;
        case 2:
            instance = RESERVED_1;
            break;
        case 3:
            instance = RESERVED_2;
            break;
        case 4:
            instance = RESERVED_3;
            break;
        case 5:
            instance = ATTACH_EMBEDDED_MSG;
            break;
        case 6:
            instance = ATTACH_OLE;
            break;
        default:
            System.err.println("Unknown AttMethod: " + value);
            break;
        }
        return instance;
    }

    /**
     * A null or non-numeric string makes Integer.parseInt throw NumberFormatException, which is
     * caught here so the caller gets null; "5" yields ATTACH_EMBEDDED_MSG.
     */
    public static AttMethodElement getInstance(String value) {
        AttMethodElement instance = null;
        try {
            instance = getInstance(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            System.err.println("Unknown AttMethod: " + value);
        }
        return instance;
    }

    /**
     * An element without children is read as the empty string, which fails parsing and therefore
     * returns null.
     */
    public static AttMethodElement createInstance(Element element) {
        String value = element.getChildCount() > 0 ? (String)element.getChild(0) : "";
        return getInstance(value);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer req, Namespace defaultNamespace, Namespace[] declaredNamespaces, EASVersion protocolVersion, BaseElement parent) {
        // For EAS_12_0 and later the buffer is returned untouched, so the element is left out of
        // the request.
        StringBuffer result = req;
        if (protocolVersion.compareTo(EASVersion.EAS_12_0) < 0) {
            result = super.makeupRequestXML(req, defaultNamespace, declaredNamespaces, protocolVersion, parent);
        }
        return result;
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
