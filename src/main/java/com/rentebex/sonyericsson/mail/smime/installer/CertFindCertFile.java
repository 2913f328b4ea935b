/*
 * Keeps the Context passed to the constructor and does nothing else.
 */
package com.rentebex.sonyericsson.mail.smime.installer;

import android.content.Context;

public class CertFindCertFile {

	Context mContext;
	public CertFindCertFile(Context context) {
		mContext = context;
	}
}
