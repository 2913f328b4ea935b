package com.rentebex.sonyericsson.mail.engine.protocol.namespace.DocumentLibrary;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * String value of the ContentType tag. It is written to requests only for EAS 12.0 and newer.
 */
public final class ContentTypeElement
        extends StringElement
        implements TargetNamespace {

    /**
     * ContentType Element tag name.
     */
    public static final String ELEMENT_TAG = "ContentType";

    /**
     * Create ContentType Element with initialization.
     *
     * @param initialValue A string for the ContentType values
     */
    private ContentTypeElement(String initialValue) {
        super(initialValue);
    }

    /**
     * Create ContentType Element with string data.
     *
     * @param str Initial string
     * @return A ContentTypeElement instance with initial value
     */
    public static ContentTypeElement createInstance(String str) {
        // Only a null string gives null. Any other text, even "", becomes an element.
        return (str != null) ? new ContentTypeElement(str) : null;
    }

    /**
     * Create ContentType Element with KXML DOM Element.
     *
     * @param domElement KXML DOM Element object
     * @return A ContentTypeElement instance with initial value
     */
    public static ContentTypeElement createInstance(Element domElement) {
        // An element with no children yields an instance holding "", not null. A first child that
        // is not a String fails the cast.
        return createInstance(domElement.getChildCount() > 0 ? (String) domElement.getChild(0) : "");
    }

    /** {@inheritDoc} */
    public StringBuffer makeupRequestXML(StringBuffer request_xml, Namespace parent_ns,
            Namespace[] parent_namespace_collection, EASVersion eas_version,
            BaseElement main_element) {

        // Make up the ContentType only if EAS version is 12.0 or newer.
        if (eas_version.compareTo(EASVersion.EAS_12_0) >= 0) {
            return super.makeupRequestXML(request_xml, parent_ns, parent_namespace_collection,
                    eas_version, main_element);
        }

        // Older EAS versions get the buffer back untouched, which leaves ContentType out of the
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
