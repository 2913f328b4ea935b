/*
 * Opens the system storage-encryption screen as soon as the activity is created and waits for its
 * result. A result other than RESULT_OK sends the user to the home screen, and in both cases the
 * activity then finishes. It follows the same request-and-finish pattern as the device admin
 * request activity.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class DeviceStorageEncryptionRequestActivity extends Activity {

	private static final int REQUEST_CODE_STORAGE_ENCRYPT = 101;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v("DeviceAdminRequestActivity", "Result : "+resultCode+"("+requestCode+")");
		switch (requestCode) {
			case REQUEST_CODE_STORAGE_ENCRYPT:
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
        Intent intent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
        startActivityForResult(intent, REQUEST_CODE_STORAGE_ENCRYPT);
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
