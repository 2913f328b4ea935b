/*
 * Groups a friendly name, device address and carrier into one DeviceInfo container element of the
 * notify namespace. The constructor stores each part in a public final field and also adds it as a
 * child, in the order name, address, carrier.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notify;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

public final class DeviceInfoElement
    extends ContainerElement
    implements TargetNamespace
{
    public static final String ELEMENT_TAG = "DeviceInfo";

    public final FriendlyNameElement mFriendlyName;
    public final DeviceAddressElement mDeviceAddress;
    public final CarrierElement mCarrier;

    public DeviceInfoElement(
        final FriendlyNameElement theFriendlyName,
        final DeviceAddressElement theDeviceAddress,
        final CarrierElement theCarrier)
    {
        // Children are added in the order they are assigned, so reordering these pairs changes the
        // child order.
        mFriendlyName = theFriendlyName;
        addChild(theFriendlyName);
        mDeviceAddress = theDeviceAddress;
        addChild(theDeviceAddress);
        mCarrier = theCarrier;
        addChild(theCarrier);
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
