/*
 * Converts the IsRecurring flag to a boolean element and writes it only for versions before EAS
 * 12.0, like BodyTruncated and the body fields. Both factories share one path: node text is handed
 * to the string factory, which logs and returns null for text that is not an integer.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BooleanElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Implementation of IsRecurring element defined by Microsoft Exchange ActiveSync.
 */
public final class IsRecurringElement extends BooleanElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "IsRecurring";

    private IsRecurringElement(boolean value) {
        super(value);
    }

    // public methods of class IsRecurringElement

    public static IsRecurringElement createInstance(String value) {
        if (value != null) {
            try {
                // Any nonzero integer is true, so "0" gives false while "1" or "5" give true.
                return new IsRecurringElement(Integer.parseInt(value) != 0);
            } catch (NumberFormatException nfe) {
                System.err.println("Invalid IsRecurring: " + value);
            }
        }
        // Null skips parsing; parse failures are logged before reaching here.
        return null;
    }

    public static IsRecurringElement createInstance(Element element) {
        // An empty node passes "", which is logged and yields null, not false.
        return createInstance(   (element.getChildCount() > 0) ? (String) element.getChild(0) : ""   );
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer strBuf, Namespace defaultNamespace, Namespace[] declaredNamespace,
            EASVersion version, BaseElement dispElment) {
        // Kept out of requests at EAS 12.0 and above.
        return (version.compareTo(EASVersion.EAS_12_0) >= 0) ? strBuf : super.makeupRequestXML(strBuf,
                defaultNamespace, declaredNamespace, version, dispElment);
    }

    // implementation of interface TargetNamespace

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
