/*
 * Defines the type codes, kind codes and extension keys that VCardComposer uses to label contact
 * data, and holds one contact as a flat set of public fields. Two static helpers read a list
 * element or a phone number and return null instead of failing when the container or entry is
 * absent.
 */
package com.rentebex.sonyericsson.mail.pim.vcard;

import java.util.HashMap;
import java.util.List;

/**
 * <p>
 * The class representing one contact.
 * </p>
 */
public class VCardEntry {

	/**
	 * Codes used as keys in VCardComposer's type maps. TYPE_CUSTOM means the entry's label
	 * supplies the type text, and for phones any code without a map entry, such as TYPE_UNKNOWN,
	 * falls back to VOICE.
	 */
	public static final class ContactType {
		// Contact types From vCard
		public static final int TYPE_UNKNOWN = 100;

		public static final int TYPE_HOME = 101;

		public static final int TYPE_MOBILE = 102;

		public static final int TYPE_WORK = 103;

		public static final int TYPE_FAX_WORK = 104;

		public static final int TYPE_FAX_HOME = 105;

		public static final int TYPE_COMPANY = 106;

		public static final int TYPE_PAGER = 107;

		public static final int TYPE_ASSISTANT = 108;

		public static final int TYPE_CAR = 109;

		public static final int TYPE_RADIO = 110;

		public static final int TYPE_OTHER = 111;

		public static final int TYPE_CUSTOM = 200;
	}

	public static final String CONFIG_CHARSET = "ISO-8859-1";

	public static final String MOBILE_EMAIL_TYPE_NAME = "TYPE_MOBILE";

	/**
	 * Keys into the extension map read by appendExtensionStr; each one matches the vCard property
	 * name it is written under.
	 */
	public static final String EXTENTION_NICKNAME = "NICKNAME";
	public static final String EXTENTION_SPOUS = "X-MS-SPOUSE";
	public static final String EXTENTION_MANAGER = "X-MS-MANAGER";
	public static final String EXTENTION_ASSISTANT = "X-MS-ASSISTANT";
	public static final String EXTENTION_IME = "X-MS-IMADDRESS";
	public static final String EXTENTION_URL = "URL";

	/**
	 * Selects the branch in appendContactMethodStr; entries with any other kind value write
	 * nothing.
	 */
	public final static int KIND_EMAIL = 1;

	public final static int KIND_POSTAL = 2;

	/**
	 * A non-static inner class, so creating one requires an enclosing VCardEntry instance.
	 */
	public class PhoneNumber {
		public String number;

		public int type;

		public PhoneNumber(int type, String number) {
			this.type = type;
			this.number = number;
		}
	}

	public String mFileAs;

	public String mFirstName;

	public String mMiddleName;

	public String mLastName;

	public String mJobTitle;

	public String mOfficeLocation;

	public String mDepartment;

	public String mCompanyName;

	public byte[] mPhoto;

	public String mPhotoType;

	public String mNote;

	public String mCompanyPhone;
	public String mWork1Phone;
	public String mWork2Phone;
	public String mWorkCity;
	public String mWorkState;
	public String mWorkStreet;
	public String mWorkPostal;
	public String mWorkCountry;
	public String mWorkFax;

	public String mHome1Phone;
	public String mHome2Phone;
	public String mHomeFax;
	public String mHomeCity;
	public String mHomeState;
	public String mHomeStreet;
	public String mHomePostal;
	public String mHomeCountry;

	public String mOtherCity;
	public String mOtherState;
	public String mOtherStreet;
	public String mOtherPostal;
	public String mOtherCountry;

	public String mMobilePhone;
	public String mCarPhone;
	public String mAssistantPhone;
	public String mRadioPhone;
	public String mPager;

	public String mWebPage;
	public String mEmail1;
	public String mEmail2;
	public String mEmail3;
	public String mImAddress1;
	public String mImAddress2;
	public String mImAddress3;

	public String mNickName;

	public String mSpouse;
	public String mManager;
	public String mAssistant;

	/**
	 * Returns null for a null list or for an index at or past the end, e.g. index 2 of a
	 * two-element list.
	 */
	public static String getStringFromList(List<String> entryElementList,
			int index) {
		if (entryElementList!=null && entryElementList.size() > index) {
			return entryElementList.get(index);
		} else {
			return null;
		}
	}

	/**
	 * Looks the number up by type code and returns null when the map is null or has no entry for
	 * that code.
	 */
	public static String getNumberFromPhone(
			HashMap<Integer, PhoneNumber> phoneList, int type) {
		if (phoneList != null) {
			PhoneNumber phone = phoneList.get(type);
			if (phone != null) {
				return phone.number;
			}
		}
		return null;
	}

}
