/*
 * Asks the user to make this app a device administrator for the PasswordChangeReceiver component
 * by opening the system add-device-admin screen as soon as the activity is created. When that
 * screen returns anything other than RESULT_OK, the user is sent to the home screen. In both cases
 * the activity then finishes, so it never shows a screen of its own.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class DeviceAdminRequestActivity extends Activity {

	private static final int REQUEST_CODE_ADMIN = 101;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("DeviceAdminRequestActivity", "Result : "+resultCode+"("+requestCode+")");
		switch (requestCode) {
			case REQUEST_CODE_ADMIN:
				// Any code other than RESULT_OK, including the user backing out, is treated as a
				// refusal.
				if (resultCode != RESULT_OK)
					goToMain();

				finish();
				break;

			default:
				super.onActivityResult(requestCode, resultCode, data);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
	        new ComponentName(this,ProvisionSDKSettings.PasswordChangeReceiver.class));
        startActivityForResult(intent, REQUEST_CODE_ADMIN);

        super.onCreate(savedInstanceState);
	}

	private void goToMain() {
		Intent main = new Intent(Intent.ACTION_MAIN);
		main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_CLEAR_TOP);
		main.addCategory(Intent.CATEGORY_HOME);
		
		startActivity(main);
	}
}
