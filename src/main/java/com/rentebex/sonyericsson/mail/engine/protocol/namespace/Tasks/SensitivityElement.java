/*
 * Maps the numeric Sensitivity value of the Tasks namespace onto one of four shared constants, so
 * equal valid values give the same instance. The Element factory takes the first child's text, or
 * an empty string for an empty element, and the String factory parses it.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * &lt;Sensitivity&gt;
 */
public final class SensitivityElement extends EnumerationElement implements
        TargetNamespace {

    public static final String ELEMENT_TAG = "Sensitivity";

    /**
     * Enum ids 0 to 3 must stay in step with the cases in createInstance(String). The second
     * argument is the text kept by EnumerationElement.
     */
    public static final SensitivityElement NORMAL       = new SensitivityElement(
            0, "Normal");
    public static final SensitivityElement PERSONAL     = new SensitivityElement(
            1, "Personal");
    public static final SensitivityElement PRIVATE      = new SensitivityElement(
            2, "Private");
    public static final SensitivityElement CONFIDENTIAL = new SensitivityElement(
            3, "Confidential");

    private SensitivityElement(int enumId, String pureText) {
        super(enumId, pureText);
    }

    /**
     * Returns null for null input without logging. For non-null input outside 0 to 3, or text that
     * is not an integer such as "" or "High", it writes a message to standard error and also
     * returns null.
     */
    public static SensitivityElement createInstance(String value) {
        if (value != null) {
            try {
                int v = Integer.parseInt(value);
                switch (v) {
                case 0:
                    return NORMAL;
                case 1:
                    return PERSONAL;
                case 2:
                    return PRIVATE;
                case 3:
                    return CONFIDENTIAL;
                }
            } catch (NumberFormatException ex) {
            }
            System.err.println("Invalid Sensitivity: " + value);
            return null;
        } else {
            return null;
        }
    }

    public static SensitivityElement createInstance(Element element) {
        return createInstance(element.getChildCount() > 0 ?
                (String)element.getChild(0) : "");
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
