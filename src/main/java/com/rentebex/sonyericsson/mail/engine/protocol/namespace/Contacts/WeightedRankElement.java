/*
 * Wraps a Contacts WeightedRank integer as an IntegerElement. The string and node factories parse
 * decimal text into it. Request serialization skips the element entirely for protocol versions
 * before EAS 14.0.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

// EAS14.0 or later
public final class WeightedRankElement extends IntegerElement
        implements TargetNamespace {

    // ELEMENT_TAG
    public static final String ELEMENT_TAG = "WeightedRank";

    public static WeightedRankElement createInstance(String value) {
        WeightedRankElement element = null;
        if (value != null) {
            try {
                // Text that does not parse prints a message to standard error and yields null. For
                // example, "7" gives 7, while "abc" or the "" passed for a childless node gives no
                // element.
                element = new WeightedRankElement(Integer.parseInt(value));
            } catch (final NumberFormatException e) {
                System.err.println("Invalid value: " + value);
            }
        }
        return element;
    }

    public static WeightedRankElement createInstance(Element node) {
        return createInstance(node.getChildCount() > 0
                ? (String) node.getChild(0) : "");
    }

    /**
     * Unlike the factories, this public constructor takes an int directly, so no parsing or null
     * check applies.
     */
    public WeightedRankElement(int value) {
        super(value);
    }
    
    @Override
    public StringBuffer makeupRequestXML(StringBuffer requestXML,
            Namespace parentNamespace, Namespace[] namespaces,
            EASVersion version, BaseElement parentElement) {
        // Versions that compare below EAS_14_0 get the buffer back unchanged, so nothing is
        // appended for this element. Version 14.0 and later defer to the base serializer.
        return version.compareTo(EASVersion.EAS_14_0) < 0 ? requestXML
                : super.makeupRequestXML(requestXML, parentNamespace,
                        namespaces, version, parentElement);
    }
    
    @Override
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override
    public String tagName() { return ELEMENT_TAG; }
}
