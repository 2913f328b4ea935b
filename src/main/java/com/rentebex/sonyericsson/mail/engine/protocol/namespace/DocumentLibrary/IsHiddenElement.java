package com.rentebex.sonyericsson.mail.engine.protocol.namespace.DocumentLibrary;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Boolean IsHidden tag, parsed from integer text. It is written to requests only for EAS 12.0 and
 * newer.
 */
public final class IsHiddenElement
        extends BooleanElement
        implements TargetNamespace {

    /**
     * IsHidden Element tag name.
     */
    public static final String ELEMENT_TAG = "IsHidden";

    /**
     * Create IsHidden Element with initialization.
     *
     * @param initialValue A boolean for the IsHidden values
     */
    private IsHiddenElement(boolean initialValue) {
        super(initialValue);
    }

    /**
     * Builds the element straight from a boolean, with no parsing; never returns null.
     */
    public static IsHiddenElement createInstance(boolean b) {
        return new IsHiddenElement(b);
    }

    /**
     * Create IsHidden Element with string data.
     *
     * @param str Initial string
     * @return A IsHiddenElement instance with initial value
     */
    public static IsHiddenElement createInstance(String str) {
        if (str != null) {
            try {
                // Zero maps to false and any other integer to true: "0" gives false, while "1" and
                // "7" give true. Non-integer text such as "false" yields null.
                return new IsHiddenElement(Integer.parseInt(str) != 0 ? true : false);
            } catch (NumberFormatException e) {
                System.err.println("Invalid IsHidden: " + str);
            }
        }
        return null;
    }

    /**
     * Create IsHidden Element with KXML DOM Element.
     *
     * @param domElement KXML DOM Element object
     * @return A IsHiddenElement instance with initial value
     */
    public static IsHiddenElement createInstance(Element domElement) {
        // An empty tag passes "", which parseInt rejects, so it yields null rather than false.
        return createInstance(domElement.getChildCount() > 0 ? (String) domElement.getChild(0) : "");
    }

    /** {@inheritDoc} */
    public StringBuffer makeupRequestXML(StringBuffer request_xml, Namespace parent_ns,
            Namespace[] parent_namespace_collection, EASVersion eas_version,
            BaseElement main_element) {

        // Make up the IsHidden only if EAS version is 12.0 or newer.
        if (eas_version.compareTo(EASVersion.EAS_12_0) >= 0) {
            return super.makeupRequestXML(request_xml, parent_ns, parent_namespace_collection,
                    eas_version, main_element);
        }

        // Before EAS 12.0 the buffer is returned unchanged and IsHidden is not written.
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
