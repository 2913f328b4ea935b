/*
 * Models the top-level Notify message of the notify namespace in both directions. A request is
 * built through the public constructor from lifetime, device info and enable parts. A response is
 * rebuilt by createInstance, which scans a parsed node for Status, Responses and
 * ValidCarrierProfiles children. Both paths funnel into one private constructor that fills all six
 * public fields and adds each as a child, so the fields belonging to the other direction stay
 * null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class NotifyElement
    extends TopLevelElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "Notify";

    public final StatusElement mStatus;
    public final ResponsesElement mResponses;
    public final ValidCarrierProfilesElement mValidCarrierProfiles;
    public final LifetimeElement mLifetime;
    public final DeviceInfoElement mDeviceInfo;
    public final EnableElement mEnable;

    /**
     * Child order is fixed here: status, responses, carrier profiles, lifetime, device info,
     * enable.
     */
    private NotifyElement(
        final StatusElement theStatus,
        final ResponsesElement theResponses,
        final ValidCarrierProfilesElement theValidCarrierProfiles,
        final LifetimeElement theLifetime,
        final DeviceInfoElement theDeviceInfo,
        final EnableElement theEnable)
    {
        mStatus = theStatus;
        addChild(theStatus);
        mResponses = theResponses;
        addChild(theResponses);
        mValidCarrierProfiles = theValidCarrierProfiles;
        addChild(theValidCarrierProfiles);
        mLifetime = theLifetime;
        addChild(theLifetime);
        mDeviceInfo = theDeviceInfo;
        addChild(theDeviceInfo);
        mEnable = theEnable;
        addChild(theEnable);
    }

    public NotifyElement(
        final LifetimeElement theLifetime,
        final DeviceInfoElement theDeviceInfo,
        final EnableElement theEnable)
    {
        // Response-only parts are passed as null, so a request built here never carries status,
        // responses or carrier profiles.
        this(null, null, null, theLifetime, theDeviceInfo, theEnable);
    }

    /**
     * Private response form; it differs from the public request constructor only by parameter
     * types, which lets both three-argument overloads coexist.
     */
    private NotifyElement(
        final StatusElement theStatus,
        final ResponsesElement theResponses,
        final ValidCarrierProfilesElement theValidCarrierProfiles)
    {
        this(theStatus, theResponses, theValidCarrierProfiles, null, null, null);
    }

    public static NotifyElement createInstance(final Element theSource) {
        StatusElement aStatus = null;
        ResponsesElement aResponses = null;
        ValidCarrierProfilesElement aValidCarrierProfiles = null;
        // Unknown tags are skipped, a repeated tag keeps its last parsed value, and an absent one
        // stays null.
        for (int i = 0, j = theSource.getChildCount(); i < j; i++) {
            Element theChild = (Element) theSource.getChild(i);
            String aChildTag = theChild.getName();
            if (aChildTag.equals(StatusElement.ELEMENT_TAG)) {
                aStatus = StatusElement.createInstance(theChild);
            } else if (aChildTag.equals(ResponsesElement.ELEMENT_TAG)) {
                aResponses = ResponsesElement.createInstance(theChild);
            } else if (aChildTag.equals(ValidCarrierProfilesElement.ELEMENT_TAG)) {
                aValidCarrierProfiles = ValidCarrierProfilesElement.createInstance(theChild);
            }
        }
        return new NotifyElement(aStatus, aResponses, aValidCarrierProfiles);
    }

	@Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
	}

	@Override
    public Namespace[] declaredNamespaces() {
        return null;
	}

	@Override
    public String tagName() {
		return ELEMENT_TAG;
	}
}
