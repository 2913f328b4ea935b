/*
 * Wraps the AllOrNone flag as a boolean element: factories turn text, an Integer or a parsed XML
 * node into an instance where any nonzero number means true, and the element is written into a
 * request only for protocol 12.0 and later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AllOrNoneElement extends BooleanElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AllOrNone";

    private AllOrNoneElement(boolean value) {
        super(value);
    }

    /**
     * Parses the text as an int, so "1" or "2" give true and "0" gives false; null gives null, and
     * non-numeric text also gives null after a message on standard error.
     */
    public static AllOrNoneElement createInstance(String value) {
        AllOrNoneElement int_instance = null;
        if (value != null) {
            try {
                int_instance = createInstance(Integer.parseInt(value));
            } catch (NumberFormatException ex) {
                System.err.println("Invalid AllOrNone: " + value);
            }
        }
        return int_instance;
    }

    public static AllOrNoneElement createInstance(Integer value) {
        return (value == null) ? null :
                new AllOrNoneElement(value != 0);
    }

    public static AllOrNoneElement createInstance(Element submeta) {
        // Uses the node's first child as its text; a node with no children passes "", which fails
        // to parse and so returns null.
        return createInstance(submeta.getChildCount() > 0? (String)submeta.getChild(0) : "");
    }

    @Override
    public StringBuffer makeupRequestXML(
            StringBuffer buf, Namespace def, Namespace[] namespaces, EASVersion ver, BaseElement parent) {
        if (ver.compareTo(EASVersion.EAS_12_0) >= 0) {
            return super.makeupRequestXML(buf, def, namespaces, ver, parent);
        } else {
            return buf;
        }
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
