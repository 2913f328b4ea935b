/*
 * Builds the Set part of a Settings request in one of three forms: out of office settings, device
 * password, or device information. Each form is a public constructor that passes its own arguments
 * to the private one and fills every other slot with null. The private constructor stores each
 * argument in its public field and hands it to addChild in a single fixed order. A nested status
 * class is the base for the status codes returned for a Set.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * The Set part of a Settings request: the out of office settings, the device password or the
 * device information to store. Children that a form does not use stay null.
 */
public final class SetElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Set";

    public final OofStateElement mOofState;
    public final StartTimeElement mStartTime;
    public final EndTimeElement mEndTime;
    /**
     * An array, unlike the other fields, so several OofMessage elements can be given; the array
     * itself goes to addChild.
     */
    public final OofMessageElement[] mOofMessage;
    public final PasswordElement mPassword;
    public final ModelElement mModel;
    public final IMEIElement mIMEI;
    public final FriendlyNameElement mFriendlyName;
    public final OSElement mOS;
    public final OSLanguageElement mOSLanguage;
    public final PhoneNumberElement mPhoneNumber;

    /**
     * The order of the addChild calls here is the order in which children are handed over. Keep
     * each field assignment paired with its addChild call when adding a new child.
     */
    private SetElement(OofStateElement oofState, StartTimeElement startTime,
            EndTimeElement endTime, OofMessageElement[] oofMessage, PasswordElement password,
            ModelElement model, IMEIElement imei, FriendlyNameElement friendlyName, OSElement os,
            OSLanguageElement osLanguage, PhoneNumberElement phoneNumber) {
        mOofState = oofState;
        addChild(oofState);
        mStartTime = startTime;
        addChild(startTime);
        mEndTime = endTime;
        addChild(endTime);
        mOofMessage = oofMessage;
        addChild(oofMessage);
        mPassword = password;
        addChild(password);
        mModel = model;
        addChild(model);
        mIMEI = imei;
        addChild(imei);
        mFriendlyName = friendlyName;
        addChild(friendlyName);
        mOS = os;
        addChild(os);
        mOSLanguage = osLanguage;
        addChild(osLanguage);
        mPhoneNumber = phoneNumber;
        addChild(phoneNumber);
    }

    /** Out of office settings. */
    public SetElement(OofStateElement oofState, StartTimeElement startTime, EndTimeElement endTime,
            OofMessageElement[] oofMessage) {
        // The device password and device information slots are null in this form.
        this(oofState, startTime, endTime, oofMessage, null, null, null, null, null, null, null);
    }

    /** Device password. */
    public SetElement(PasswordElement password) {
        // Only the password slot is filled.
        this(null, null, null, null, password, null, null, null, null, null, null);
    }

    /** Device information. */
    public SetElement(ModelElement model, IMEIElement imei, FriendlyNameElement friendlyName,
            OSElement os, OSLanguageElement osLanguage, PhoneNumberElement phoneNumber) {
        // The out of office slots and the password slot are null in this form.
        this(null, null, null, null, null, model, imei, friendlyName, os, osLanguage, phoneNumber);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

    /**
     * Status of a Set; DevicePassword and DeviceInformation each give it their own codes.
     */
    public static class StatusElement extends EnumerationElement implements TargetNamespace {
        public static final String ELEMENT_TAG = "Status";

        /**
         * Protected, so new status values come from this class, its package, or subclasses, each
         * with its own code and description.
         */
        protected StatusElement(int status, String description) {
            super(status, description);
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
}
