package com.rentebex.sonyericsson.mail.engine.protocol.namespace.DocumentLibrary;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.URIElement;

import org.kxml2.kdom.Element;

/**
 * URI value of the LinkId tag. It is written to requests only for EAS 12.0 and newer.
 */
public final class LinkIdElement
        extends URIElement
        implements TargetNamespace {

    /**
     * LinkId Element tag name.
     */
    public static final String ELEMENT_TAG = "LinkId";

    /**
     * Create LinkId Element with initialization.
     *
     * @param initialValue A string for LinkId value.
     */
    public LinkIdElement(String initialValue) {
        super(initialValue);
    }

    /**
     * Create LinkId Element with KXML DOM Element.
     *
     * @param domElement KXML DOM Element object
     * @return A LinkIdElement instance with initial value
     */
    public static LinkIdElement createInstance(Element domElement) {
        // Unlike the other elements here, this factory never returns null: an empty tag gives an
        // instance holding "". The first child must be text for the String cast.
        return new LinkIdElement((domElement.getChildCount() > 0) ? (String) domElement.getChild(0)
                : "");
    }

    /** {@inheritDoc} */
    public StringBuffer makeupRequestXML(StringBuffer request_xml, Namespace parent_ns,
            Namespace[] parent_namespace_collection, EASVersion eas_version,
            BaseElement main_element) {

        // Make up the LinkId only if EAS version is 12.0 or newer.
        if (eas_version.compareTo(EASVersion.EAS_12_0) >= 0) {
            return super.makeupRequestXML(request_xml, parent_ns, parent_namespace_collection,
                    eas_version, main_element);
        }

        // Older EAS versions get the buffer back untouched.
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
