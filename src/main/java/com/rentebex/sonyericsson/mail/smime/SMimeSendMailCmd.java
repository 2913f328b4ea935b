/*
 * Callbacks for the recipient dialog's three buttons, each receiving the certificate count.
 */
package com.rentebex.sonyericsson.mail.smime;

public interface SMimeSendMailCmd {
	//send normal mail
	public void cmdSendNormalMail(int recipientCertCount);
	public void cmdSendSMimeMail(int recipientCertCount);
	public void cmdSMimeMailCancel(int recipientCertCount);
	
}
