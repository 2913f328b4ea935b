/*
 * Maps the Tasks Importance code onto three shared constant instances, so parsing never allocates
 * and results can be compared by reference. The node factory hands its text to the string factory,
 * which accepts only 0, 1 and 2 and logs anything else before returning null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Implementation of Importance element defined by Microsoft Exchange ActiveSync.
 */
public final class ImportanceElement extends EnumerationElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "Importance";

    // public constants of class ImportanceElement

    public static final ImportanceElement LOW = new ImportanceElement(0, "Low importance.");
    public static final ImportanceElement NORMAL = new ImportanceElement(1, "Normal importance.");
    public static final ImportanceElement HIGH = new ImportanceElement(2, "High importance.");

    /**
     * Private, so LOW, NORMAL and HIGH are the only instances that exist.
     */
    private ImportanceElement(int value, String desc) {
        super(value, desc);
    }

    // public methods of class ImportanceElement

    public static ImportanceElement createInstance(String value) {
        if (value != null) {
            try {
                // Default is listed first but still catches only values other than 0, 1 and 2,
                // such as "3" or "-1"; its break falls through to the logging below.
                switch (Integer.parseInt(value)) {
                    default:
                        // invalid value
                        break;

                    case 0:
                        return LOW;

                    case 1:
                        return NORMAL;

                    case 2:
                        return HIGH;
                }
            } catch (NumberFormatException ex) {
                // invalid value
            }

            // Reached both for out-of-range integers and for text that fails to parse, so both
            // cases share one message.
            String msg = "Invalid Importance: " + value;
            System.err.println(msg);
        }

        // Null input skips logging and returns null directly.
        return null;
    }

    public static ImportanceElement createInstance(Element element) {
        // An empty node passes "", which fails to parse, so it is logged and yields null.
        return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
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
