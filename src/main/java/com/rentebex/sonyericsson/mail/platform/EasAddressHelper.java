package com.rentebex.sonyericsson.mail.platform;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;

import com.rentebex.sonyericsson.mail.Address;

public class EasAddressHelper {
	/**
	 * Extract actual address
	 * @param addr It may contain personal name. The format will be name &lt;address&gt;
	 */
	public static String extractAddressPart(String addr) {
		// Any exception leaves addr as passed in. With no double quote, substring(0, -1) throws,
		// so unparsable text without quotes comes back unchanged.
		try {
			Address[] arr = Address.parse(addr);
			if (arr != null && arr.length > 0) {
				addr = arr[0].getAddress();
			} else {
				//if the address can not be parsed, take the text between the first and last double quote
				addr = addr.substring(addr.indexOf('"') + 1,addr.lastIndexOf('"'));
			}
		} catch (Exception e) {
		}
		return addr;
	}
	
	/**
	 * Extract personal name
	 * @param addr It may contain personal name. The format will be name &lt;address&gt;
	 */
	public static String extractPersonalPart(String addr) {
		// Same parsing and fallback as extractAddressPart, but on success it returns the personal
		// part of the first parsed address.
		try {
			Address[] arr = Address.parse(addr);
			if (arr != null && arr.length > 0) {
				addr = arr[0].getPersonal();
			} else {
				addr = addr.substring(addr.indexOf('"') + 1,addr.lastIndexOf('"'));
			}
		} catch (Exception e) {
		}
		return addr;
	}
	
	/**
	 * combine personal and actual address
	 */
	public static String makeAddress(String personal, String address) {
		if (personal != null) {
			// The character class holds the RFC 822 specials. For example, "Doe, J" has a comma
			// and gets quoted. A null personal returns the address alone.
			if (personal.matches(".*[\\(\\)<>@,;:\\\\\".\\[\\]].*")) {
				//quote , if personal have some chars which need to quote
				address = EasUtils.quoteString(personal) + " <" + address + ">";
			} else {
				address = personal + " <" + address + ">";
			}
		}
		return address;
	}
	
	/**
	 * This method just pre vaild the format of email address, this method will return an 
	 * available bare address string without personal name.
	 * 
	 * It does not vaild the address strictly, if the address do not satisfy  RFC822 format,
	 * it will return argument emailAddress directly. 
	 * @param emailAddress
	 */
	
	public static String preVaildRfc822EmailCheck(String emailAddress) {
		String ret = emailAddress;
		if (emailAddress == null || emailAddress.length() == 0)
			return "";
		
		Rfc822Token[] tokens = Rfc822Tokenizer.tokenize(emailAddress);
		if (tokens == null || tokens.length == 0) {
			return ret;
		}
		
		// Only the first token counts; any further addresses are dropped.
		ret = tokens[0].getAddress();
		if (TextUtils.isEmpty(ret) || isValidAddress(ret) == false)
			return emailAddress;
		
		String personalName = tokens[0].getName();
		if (TextUtils.isEmpty(personalName)) {
			return ret;
		}
		
		return ret;
	}
	
	/*
	 * Rough check of the address format, only for use inside this package.
	 */
	static boolean isValidAddress(String address) {
	    int len = address.length();
	    int firstAt = address.indexOf('@');
	    int lastAt = address.lastIndexOf('@');
	    int firstDot = address.indexOf('.', lastAt+1);
	    int lastDot = address.lastIndexOf('.');

	    return firstAt > 0 && (firstAt == lastAt) && ((lastAt+1) < firstDot) && (firstDot <= lastDot) && (lastDot < len - 1);
	}
}
