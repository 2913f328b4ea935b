package com.rentebex.sonyericsson.mail.engine.protocol.namespace.DocumentLibrary;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Integer value of the ContentLength tag. It is written to requests only for EAS 12.0 and newer.
 */
public final class ContentLengthElement
        extends IntegerElement
        implements TargetNamespace {

    /**
     * ContentLength Element tag name.
     */
    public static final String ELEMENT_TAG = "ContentLength";

    /**
     * Create ContentLength Element with initialization.
     *
     * @param initialValue An integer for the ContentLength values
     */
    private ContentLengthElement(int initialValue) {
        super(initialValue);
    }

    /**
     * Create ContentLength Element with string data.
     *
     * @param str Initial string
     * @return A ContentLengthElement instance with initial value
     */
    public static ContentLengthElement createInstance(String str) {
        if (str != null) {
            try {
                // Text that Integer.parseInt rejects lands in the catch, and this method then
                // returns null. That covers "", a non-number such as "12kB", and anything past
                // 2147483647.
                return new ContentLengthElement(Integer.parseInt(str));
            } catch (NumberFormatException e) {
                System.err.println("Invalid ContentLength: " + str);
            }
        }
        return null;
    }

    /**
     * Create ContentLength Element with KXML DOM Element.
     *
     * @param domElement KXML DOM Element object
     * @return A ContentLengthElement instance with initial value
     */
    public static ContentLengthElement createInstance(Element domElement) {
        // The first child must be the text node, because it is cast to String. An element with no
        // children is read as "", which yields null here.
        return createInstance(domElement.getChildCount() > 0 ? (String) domElement.getChild(0) : "");
    }

    /** {@inheritDoc} */
    public StringBuffer makeupRequestXML(StringBuffer request_xml, Namespace parent_ns,
            Namespace[] parent_namespace_collection, EASVersion eas_version,
            BaseElement main_element) {

        // Make up the ContentLength only if EAS version is 12.0 or newer.
        if (eas_version.compareTo(EASVersion.EAS_12_0) >= 0) {
            return super.makeupRequestXML(request_xml, parent_ns, parent_namespace_collection,
                    eas_version, main_element);
        }

        // Below EAS 12.0 the buffer comes back unchanged, so ContentLength is left out of the
        // request.
        return request_xml;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

    /** {@inheritDoc} */
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }
}
