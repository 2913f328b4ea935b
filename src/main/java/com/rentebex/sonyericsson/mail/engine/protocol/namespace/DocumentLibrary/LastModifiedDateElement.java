package com.rentebex.sonyericsson.mail.engine.protocol.namespace.DocumentLibrary;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DateTimeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * DateTime value of the LastModifiedDate tag. It is written to requests only for EAS 12.0 and
 * newer.
 */
public final class LastModifiedDateElement
        extends DateTimeElement
        implements TargetNamespace {

    /**
     * LastModifiedDate Element tag name.
     */
    public static final String ELEMENT_TAG = "LastModifiedDate";

    /**
     * Create LastModifiedDate Element with initialization.
     *
     * @param initialValue A string for the LastModifiedDate values
     */
    private LastModifiedDateElement(String initialValue) {
        super(initialValue);
    }

    /**
     * Create LastModifiedDate Element with string data.
     *
     * @param str Initial string
     * @return A LastModifiedDateElement instance with initial value
     */
    public static LastModifiedDateElement createInstance(String str) {
        // The text goes to the DateTimeElement constructor as it is. Only null input returns null.
        return (str != null) ? new LastModifiedDateElement(str) : null;
    }

    /**
     * Create LastModifiedDate Element with KXML DOM Element.
     *
     * @param domElement KXML DOM Element object
     * @return A LastModifiedDateElement instance with initial value
     */
    public static LastModifiedDateElement createInstance(Element domElement) {
        // An empty tag passes "" on, giving an instance built from "" rather than null. The first
        // child must be text for the String cast.
        return createInstance(domElement.getChildCount() > 0 ? (String) domElement.getChild(0) : "");
    }

    /** {@inheritDoc} */
    public StringBuffer makeupRequestXML(StringBuffer request_xml, Namespace parent_ns,
            Namespace[] parent_namespace_collection, EASVersion eas_version,
            BaseElement main_element) {

        // Make up the LastModifiedDate only if EAS version is 12.0 or newer.
        if (eas_version.compareTo(EASVersion.EAS_12_0) >= 0) {
            return super.makeupRequestXML(request_xml, parent_ns, parent_namespace_collection,
                    eas_version, main_element);
        }

        // For EAS versions before 12.0, nothing is appended and the same buffer is returned.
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
