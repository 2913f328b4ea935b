package com.rentebex.sonyericsson.mail.engine.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts EasAuthenticator for the AccountManager, which binds with the
 * android.accounts.AccountAuthenticator action.
 */
public class EasAuthenticatorService extends Service {
	private EasAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		mAuthenticator = new EasAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
