/*
 * Maps the RequireSignedSMIMEAlgorithm code in tag text to one of two shared constants, 0 SHA and
 * 1 MD5. The path runs through createInstance, then getInstance(String), then getInstance(int).
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Provision;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class RequireSignedSMIMEAlgorithmElement extends EnumerationElement
        implements TargetNamespace {
    public final static String ELEMENT_TAG = "RequireSignedSMIMEAlgorithm";
    /**
     * These are shared constants, so a known code always returns the same object and identity
     * comparison works.
     */
    public final static RequireSignedSMIMEAlgorithmElement SHA_ALGORITHM = new RequireSignedSMIMEAlgorithmElement(
            0, "SHA algorithm");
    public final static RequireSignedSMIMEAlgorithmElement MD5_ALGORITHM = new RequireSignedSMIMEAlgorithmElement(
            1, "MD5 algorithm");

    private RequireSignedSMIMEAlgorithmElement(int value, String description) {
        super(value, description);
    }

    private RequireSignedSMIMEAlgorithmElement(String value, String description) {
        this(Integer.parseInt(value), description);
    }

    /**
     * Any code other than 0 or 1, e.g. 2, is logged to stderr and returns null.
     */
    private static RequireSignedSMIMEAlgorithmElement getInstance(int value) {
        RequireSignedSMIMEAlgorithmElement instance = null;
        switch (value) {
        case 0:
            instance = SHA_ALGORITHM;
            break;
        case 1:
            instance = MD5_ALGORITHM;
            break;
        default:
            System.err.println("Unknown RequireSignedSMIMEAlgorithm: " + value);
            break;
        }
        return instance;
    }

    /**
     * Non-numeric text makes Integer.parseInt throw NumberFormatException, which propagates to the
     * caller.
     */
    static RequireSignedSMIMEAlgorithmElement getInstance(String value) {
        return getInstance(Integer.parseInt(value));
    }

    /**
     * Reads only the first child, as a String. An empty tag becomes "" and so throws
     * NumberFormatException instead of returning null.
     */
    public static RequireSignedSMIMEAlgorithmElement createInstance(
            Element tag) {
        String value = "";
        int childCount = tag.getChildCount();
        if (childCount > 0) {
            Object child = tag.getChild(0);
            value = (String) child;
        }
        return getInstance(value);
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
