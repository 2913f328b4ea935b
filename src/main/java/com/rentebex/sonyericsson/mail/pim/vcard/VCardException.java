package com.rentebex.sonyericsson.mail.pim.vcard;

/**
 * Thrown by VCardComposer, for example when the version code is unknown.
 */
public class VCardException extends Exception {

	/**
	 * Create a new VCardException.
	 * 
	 */
	public VCardException() {
		super();
	}

	/**
	 * Create a new VCardException.
	 * 
	 * @param s
	 *          the detail message.
	 */
	public VCardException(String s) {
		super(s);
	}

}
