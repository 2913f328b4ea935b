/*
 * Clears the device-lock inactivity timeout through ProvisionSDKSettings, but only where the
 * DevicePolicyManager class loads. The static block probes for that class once. Without it, no SDK
 * instance is built and resetInactiveTime does nothing.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.content.Context;

public class UpgradeProvisionForSEMC {

	private static  Boolean mDevicePolicyManager = false;
	private Context mContext = null;
	private ProvisionSDKSettings mInstanceSDK = null;

	static {
		try {
			Class.forName("android.app.admin.DevicePolicyManager");
			mDevicePolicyManager = true;
		} catch ( Exception e) {
			mDevicePolicyManager = false;
		}
	}

	public UpgradeProvisionForSEMC (Context context) {
		this.mContext = context;
		if (mDevicePolicyManager)
			mInstanceSDK = new ProvisionSDKSettings(mContext, false);
	}

	public void resetInactiveTime(){
		if (mDevicePolicyManager && (mInstanceSDK != null)) {
			mInstanceSDK.setMaxInactivityTimeDeviceLock(0L);
		}
	}

}
