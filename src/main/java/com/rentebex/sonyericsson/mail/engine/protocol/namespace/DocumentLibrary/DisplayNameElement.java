package com.rentebex.sonyericsson.mail.engine.protocol.namespace.DocumentLibrary;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * String value of the DisplayName tag. It is written to requests only for EAS 12.0 and newer.
 */
public final class DisplayNameElement
        extends StringElement
        implements TargetNamespace {

    /**
     * DisplayName Element tag name.
     */
    public static final String ELEMENT_TAG = "DisplayName";

    /**
     * Create DisplayName Element with initialization.
     *
     * @param initialValue A string for the DisplayName values
     */
    private DisplayNameElement(String initialValue) {
        super(initialValue);
    }

    /**
     * Create DisplayName Element with string data.
     *
     * @param str Initial string
     * @return A DisplayNameElement instance with initial value
     */
    public static DisplayNameElement createInstance(String str) {
        // Only a null string gives null. Any other text, including "", becomes an element.
        return (str != null) ? new DisplayNameElement(str) : null;
    }

    /**
     * Create DisplayName Element with KXML DOM Element.
     *
     * @param domElement KXML DOM Element object
     * @return A DisplayNameElement instance with initial value
     */
    public static DisplayNameElement createInstance(Element domElement) {
        // An element with no children yields an instance holding "", not null. The first child
        // must be text for the String cast.
        return createInstance(domElement.getChildCount() > 0 ? (String) domElement.getChild(0) : "");
    }

    /** {@inheritDoc} */
    public StringBuffer makeupRequestXML(StringBuffer request_xml, Namespace parent_ns,
            Namespace[] parent_namespace_collection, EASVersion eas_version,
            BaseElement main_element) {

        // Make up the DisplayName only if EAS version is 12.0 or newer.
        if (eas_version.compareTo(EASVersion.EAS_12_0) >= 0) {
            return super.makeupRequestXML(request_xml, parent_ns, parent_namespace_collection,
                    eas_version, main_element);
        }

        // Before EAS 12.0 the buffer is returned as it was, so DisplayName is not sent.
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
