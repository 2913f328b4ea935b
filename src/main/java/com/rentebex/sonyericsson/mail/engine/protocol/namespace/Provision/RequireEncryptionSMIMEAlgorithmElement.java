/*
 * Maps the RequireEncryptionSMIMEAlgorithm code in tag text to one of five shared constants.
 * Parsing runs createInstance, then getInstance(String), then getInstance(int), and the int switch
 * picks the constant. Unlike the status classes, an unknown code yields null instead of a new
 * instance.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RequireEncryptionSMIMEAlgorithmElement extends
        EnumerationElement implements TargetNamespace {
    public final static String ELEMENT_TAG = "RequireEncryptionSMIMEAlgorithm";
    /**
     * Codes run 0 to 4 in declaration order. getInstance returns these same objects, so a known
     * code always maps to one instance.
     */
    public final static RequireEncryptionSMIMEAlgorithmElement _3DES_ALGORITHM = new RequireEncryptionSMIMEAlgorithmElement(
            0, "3DES algorithm");
    public final static RequireEncryptionSMIMEAlgorithmElement DES_ALGORITHM = new RequireEncryptionSMIMEAlgorithmElement(
            1, "DES algorithm");
    public final static RequireEncryptionSMIMEAlgorithmElement RC2128BIT = new RequireEncryptionSMIMEAlgorithmElement(
            2, "RC2128bit");
    public final static RequireEncryptionSMIMEAlgorithmElement RC264BIT = new RequireEncryptionSMIMEAlgorithmElement(
            3, "RC264bit");
    public final static RequireEncryptionSMIMEAlgorithmElement RC240BIT = new RequireEncryptionSMIMEAlgorithmElement(
            4, "RC240bit");

    private RequireEncryptionSMIMEAlgorithmElement(int value,
            String description) {
        super(value, description);
    }

    private RequireEncryptionSMIMEAlgorithmElement(String value,
            String description) {
        this(Integer.parseInt(value), description);
    }

    /**
     * Example: 2 returns RC2128BIT, while 5 or -1 is logged to stderr and returns null, so callers
     * must handle null.
     */
    private static RequireEncryptionSMIMEAlgorithmElement getInstance(int value) {
        RequireEncryptionSMIMEAlgorithmElement instance = null;
        switch (value) {
        case 0:
            instance = _3DES_ALGORITHM;
            break;
        case 1:
            instance = DES_ALGORITHM;
            break;
        case 2:
            instance = RC2128BIT;
            break;
        case 3:
            instance = RC264BIT;
            break;
        case 4:
            instance = RC240BIT;
            break;
        default:
            System
                    .err.println("Unknown RequireEncryptionSMIMEAlgorithm: "
                            + value);
            break;
        }
        return instance;
    }

    /**
     * A NumberFormatException from non-numeric text is not caught and reaches the caller.
     */
    static RequireEncryptionSMIMEAlgorithmElement getInstance(String value) {
        return getInstance(Integer.parseInt(value));
    }

    /**
     * An empty tag becomes the empty string, so this throws NumberFormatException. A numeric but
     * unknown code returns null instead.
     */
    public static RequireEncryptionSMIMEAlgorithmElement createInstance(Element tag) {
        String algorithm = "";
        int childCount = tag.getChildCount();
        if (childCount > 0) {
            Object child = tag.getChild(0);
            algorithm = (String) child;
        }
        return getInstance(algorithm);
    }

    @Override
    public Namespace targetNamespace() {
        return this.TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return this.ELEMENT_TAG;
    }
}
