/*
 * Represents the item-estimate Class value as one of five shared instances, parses it from a kXML
 * element, and writes it into request XML under a version rule. Parsing maps the element's first
 * text child to a constant through getInstance. Writing is handed to StringElement unless the
 * version rule suppresses it.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ClassElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Class";

    public static final ClassElement TASKS;
    public static final ClassElement EMAIL;
    public static final ClassElement CALENDAR;
    public static final ClassElement CONTACTS;
    public static final ClassElement NOTES;

    static {
        TASKS = new ClassElement("Tasks");
        EMAIL = new ClassElement("Email");
        CALENDAR = new ClassElement("Calendar");
        CONTACTS = new ClassElement("Contacts");
        NOTES = new ClassElement("Notes");
    }

    private ClassElement(String value) {
        super(value);
    }

    /**
     * The match is exact and case-sensitive: "Email" yields EMAIL, while "email" or an empty
     * string prints an error and returns null, so callers must allow a null result.
     */
    static ClassElement getInstance(String value) {
        ClassElement ret = null;
        if (value.equals("Email")) {
            ret = ClassElement.EMAIL;
        } else if (value.equals("Contacts")) {
            ret = ClassElement.CONTACTS;
        } else if (value.equals("Calendar")) {
            ret = ClassElement.CALENDAR;
        } else if (value.equals("Tasks")) {
            ret = ClassElement.TASKS;
        } else if (value.equals("Notes")) {
            ret = ClassElement.NOTES;
        } else {
            System.err.println("Unknown Class: " + value);
        }
        return ret;
    }

    public static ClassElement createInstance(Element elem) {
        // An element with no children is read as the empty string, which getInstance rejects with
        // null; the first child is cast to String, so it must be text.
        String value = (elem.getChildCount() > 0) ? (String) elem.getChild(0) : "";
        return getInstance(value);
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer xml, Namespace currentNS, Namespace[] declaredNS, EASVersion version, BaseElement parent) {
        // Inside the ItemEstimate namespace the tag is written only when the version compares
        // strictly below EAS_12_1, so 12.1 and later omit it; in any other namespace it is always
        // written. When it is omitted, the buffer passed in is returned unchanged.
        if (currentNS == Namespace.ITEM_ESTIMATE) {
            if (version.compareTo(EASVersion.EAS_12_1) < 0) {
                xml = super.makeupRequestXML(xml, currentNS, declaredNS, version, parent);
            }
        } else {
            xml = super.makeupRequestXML(xml, currentNS, declaredNS, version, parent);
        }
        return xml;
    }

    @Override
    public Namespace targetNamespace() {
        return TargetNamespace.TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
