/*
 * Integer element of the ValidateCert namespace carrying the CheckCRL value. The constructor
 * accepts any int.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ValidateCert;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * &lt;CheckCRL&gt;
 */
public final class CheckCRLElement extends IntegerElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "CheckCRL";

    /**
     * Named values 0 and 1 for the constructor argument; the constructor itself does not check
     * that the int is one of them.
     */
    public static final int NO_USE_CHECK_CRL  = 0;
    public static final int USE_CHECK_CRL    = 1;

    public CheckCRLElement(int pureInt) {
        super(pureInt);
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
