/*
 * Builds vCard 2.1 or 3.0 text from a VCardStruct in one call to createVCard. That method resets
 * the shared mResult buffer and the mNewline line ending, then calls private helpers in a fixed
 * order: FN, N, ORG, TITLE, NOTE, TITLE, PHOTO, TEL, ADR and EMAIL, then the extension properties.
 * Each helper appends finished lines to mResult, so the helpers only work while createVCard is
 * running. Text values get a CHARSET parameter and quoted-printable encoding depending on
 * VCardUtils checks. Multi-line values are folded by foldingString, and repeated phone numbers and
 * e-mail addresses are merged into one line with combined types.
 */
package com.rentebex.sonyericsson.mail.pim.vcard;

import android.text.TextUtils;

import org.apache.commons.codec.binary.Base64;
import com.rentebex.sonyericsson.mail.pim.VCardUtils;
import com.rentebex.sonyericsson.mail.pim.vcard.VCardEntry.ContactType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class VCardComposer {
	private static final String TAG = "VCardComposer";

	/**
	 * Named in every CHARSET parameter and also passed as the charset for quoted-printable
	 * encoding, so the two always agree.
	 */
	private static final String ENCODE_CHAESET = "UTF-8";

	/**
	 * Version selectors for createVCard: 1 yields VERSION:2.1 with CRLF line ends, 2 yields
	 * VERSION:3.0 with LF, and any other value throws VCardException.
	 */
	public static final int VERSION_VCARD21_INT = 1;

	public static final int VERSION_VCARD30_INT = 2;

	/**
	 * E-mail labels that are copied, uppercased, into the EMAIL type when the contact type is
	 * neither home nor work; any other label falls back to INTERNET.
	 */
	private static final HashSet<String> emailTypes;

	/**
	 * Phone labels accepted unchanged for TYPE_CUSTOM numbers; any other custom label that does
	 * not start with X- becomes X-CUSTOM-<label>.
	 */
	private static final HashSet<String> phoneTypes;
	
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

	/**
	 * Maps ContactType codes to TEL type text; for vCard 3.0, appendPhoneStr turns compound values
	 * such as WORK;FAX into WORK,FAX.
	 */
	private static final HashMap<Integer, String> phoneTypeMap;

	/**
	 * Only home and work have names here; in vCard 2.1 any other address type is written as
	 * POSTAL.
	 */
	private static final HashMap<Integer, String> addressTypeMap;

	private static final HashMap<Integer, String> emailTypeMap;
	
	/**
	 * Output buffer shared by every append helper; createVCard replaces it at the start of each
	 * call.
	 */
	private StringBuilder mResult;
	
	/**
	 * Line ending for the card being built. createVCard sets it before any helper runs, and it is
	 * also used inside folded values.
	 */
	private String mNewline;
	
	private static final String VCARD_PARAM_CHARSET = "CHARSET=" + ENCODE_CHAESET;

	private static final String VCARD_PARAM_ENCODING = "ENCODING=QUOTED-PRINTABLE";
	
	private static final String VCARD_ITEM_SEPARATOR = ";";
	
	private static final String VCARD_DATA_SEPARATOR = ":";
	
	static {
		emailTypes = new HashSet<String>(Arrays.asList(
				"CELL", "AOL", "APPLELINK", "ATTMAIL", "CIS", "EWORLD",
				"INTERNET", "IBMMAIL", "MCIMAIL",
				"POWERSHARE", "PRODIGY", "TLX", "X400"));
		
		phoneTypes = new HashSet<String>(Arrays.asList(
				"PREF", "WORK", "HOME", "VOICE", "FAX",
				"MSG", "CELL", "PAGER", "BBS", "MODEM",
				"CAR", "ISDN", "VIDEO"));
		
		phoneTypeMap = new HashMap<Integer, String>();
		phoneTypeMap.put(ContactType.TYPE_HOME, "HOME");
		phoneTypeMap.put(ContactType.TYPE_MOBILE, "CELL");
		phoneTypeMap.put(ContactType.TYPE_WORK, "WORK");
		phoneTypeMap.put(ContactType.TYPE_FAX_WORK, "WORK;FAX");
		phoneTypeMap.put(ContactType.TYPE_FAX_HOME, "HOME;FAX");
		phoneTypeMap.put(ContactType.TYPE_COMPANY, "COMPANY");
		phoneTypeMap.put(ContactType.TYPE_PAGER, "PAGER");
		phoneTypeMap.put(ContactType.TYPE_ASSISTANT, "ASSISTANT");
		phoneTypeMap.put(ContactType.TYPE_CAR, "CAR");
		phoneTypeMap.put(ContactType.TYPE_RADIO, "RADIO");
		phoneTypeMap.put(ContactType.TYPE_OTHER, "X-OTHER");
		
		addressTypeMap = new HashMap<Integer, String>();
		addressTypeMap.put(ContactType.TYPE_HOME, "HOME");
		addressTypeMap.put(ContactType.TYPE_WORK, "WORK");
		
		emailTypeMap = new HashMap<Integer, String>();
		emailTypeMap.put(ContactType.TYPE_HOME, "HOME");
		emailTypeMap.put(ContactType.TYPE_WORK, "WORK");
	}
	
	/**
	 * Unlike TextUtils.isEmpty, this also counts a whitespace-only string as empty, so "  "
	 * suppresses a property.
	 */
	private boolean isNull(String str){
		return (str == null) || (str.trim().equals(""));
	}
	
	/**
	 * Precondition: struct.notes must be non-null, because its size is read without a check; the
	 * other lists and maps are tested for null before use.
	 */
	public String createVCard(VCardStruct struct, int vcardversion) throws VCardException{
		mResult = new StringBuilder();
		if(vcardversion == VERSION_VCARD21_INT){
			mNewline = "\r\n";
		}else if(vcardversion == VERSION_VCARD30_INT){
			mNewline = "\n";
		}else{
			throw new VCardException(" version not match VERSION_VCARD21 or VERSION_VCARD30.");
		}
		
		mResult.append("BEGIN:VCARD").append(mNewline);
		if(vcardversion == VERSION_VCARD21_INT){
			mResult.append("VERSION:2.1").append(mNewline);
		}else{
			mResult.append("VERSION:3.0").append(mNewline);
		}
		
    	if(!isNull(struct.name)){
    		appendFullNameStr(struct.name);
    	}
    	if(struct.nameList != null){
    		appendNameStr(struct.nameList);
    	}
    	// Only the first organization entry is written; any further entries are ignored.
    	if(struct.organizationList != null && struct.organizationList.size() > 0){
    		VCardStruct.OrganizationData comapny = struct.organizationList.get(0);
    		String orgName = comapny.companyName;
    		String orgDep = comapny.department;
    		if(isNull(orgName) && isNull(orgDep))
        	{
            	// Nothing to be written. Just ignore.
        	}
        	else{
        		// Company name and department share one set of parameters. For example, an empty
        		// name with department Sales yields ORG:;Sales, and a name alone yields ORG:Name.
        		mResult.append("ORG");
        		if (!VCardUtils.containsOnlyPrintableAscii(orgName, orgDep)) {
        			mResult.append(VCARD_ITEM_SEPARATOR);
        			mResult.append(VCARD_PARAM_CHARSET);
        		}
            	
            	// Encoding is decided over both values together, so if either one needs
            	// quoted-printable, both are encoded.
            	if (!VCardUtils.containsOnlyNonCrLfPrintableAscii(orgName, orgDep)) {
            		mResult.append(VCARD_ITEM_SEPARATOR);
            		mResult.append(VCARD_PARAM_ENCODING);
            		orgName = VCardUtils.encodeQuotedPrintable(orgName, ENCODE_CHAESET);
            		orgDep = VCardUtils.encodeQuotedPrintable(orgDep, ENCODE_CHAESET);
            	}
            	
            	mResult.append(VCARD_DATA_SEPARATOR);
                
            	if (!isNull(orgName)) {
            		mResult.append(orgName);
            	}
            	if (!isNull(orgDep)) {
            		mResult.append(VCARD_ITEM_SEPARATOR);
            		mResult.append(orgDep);
            	}
            	mResult.append(mNewline);
        	}
    		// The position is written as TITLE even when struct.title below adds a second TITLE
    		// line.
    		if(!isNull(comapny.positionName)){
    			mResult.append("TITLE");
    			mResult.append(makeEncodedString(foldingString(comapny.positionName,vcardversion)));
    			mResult.append(mNewline);
    		}
    	}
    	
    	// Only the first note is used. Version 0 makes foldingString drop one trailing newline and
    	// turn CRLF into LF without indenting, so "a\r\nb\n" becomes "a\nb".
    	if(struct.notes.size() > 0 && !isNull(struct.notes.get(0))){
    		// No folding indent: a multi-line note is quoted-printable encoded as data.
    		String note = foldingString(struct.notes.get(0),0);
    		mResult.append("NOTE");
    		mResult.append(makeEncodedString(note));
    		mResult.append(mNewline);
    	}
    	
    	if(!isNull(struct.title)){
    		mResult.append("TITLE");
    		mResult.append(makeEncodedString(foldingString(struct.title,vcardversion)));
    		mResult.append(mNewline);
    	}
    	
    	if(struct.photoBytes != null){
    		appendPhotoStr(struct.photoBytes, struct.photoType, vcardversion);
    	}
    	
    	// TEL lines come before ADR and EMAIL lines, and appendContactMethodStr then writes all
    	// ADR lines before any EMAIL line.
    	if (struct.phoneList != null){
    		appendPhoneStr(struct.phoneList, vcardversion);
    	}

    	if (struct.contactmethodList != null){
    		appendContactMethodStr(struct.contactmethodList, vcardversion);
    	}
    	
    	if (struct.extensionMap != null){
    		appendExtensionStr(struct.extensionMap, vcardversion);
    	}
		
		mResult.append("END:VCARD");
		mResult.append(mNewline);
		return mResult.toString();
	}

	/**
	 * Only a value that ends in a newline is folded. That final newline is dropped, CRLF becomes
	 * LF, and each remaining LF is replaced by the version's line break followed by a space. For
	 * 2.1, "a\nb\n" becomes "a\r\n b", while "a\nb" is returned unchanged because it has no
	 * trailing newline.
	 */
	private String foldingString(String str,int vcardversion){
		if(str.endsWith("\r\n")){
			str = str.substring(0,str.length() - 2);
		}else if(str.endsWith("\n")){
			str = str.substring(0,str.length() - 1);
		}else{
			return str;
		}
		
		str = str.replaceAll("\r\n", "\n");
		String rtnStr;
		if(vcardversion == VERSION_VCARD21_INT){
			rtnStr =  str.replaceAll("\n", "\r\n ");
		}else if(vcardversion == VERSION_VCARD30_INT){
			rtnStr =  str.replaceAll("\n", "\n ");
		}else{
			rtnStr = str;
		}
		return rtnStr;
	}

	/**
	 * Chunked base64 ends every line with CRLF, so the encoded value always ends in a newline and
	 * foldingString indents each continuation line with a space. An empty array encodes to an
	 * empty string and writes nothing, and an encoder failure is rethrown as VCardException.
	 */
	private void appendPhotoStr(byte[] photo, String photoType, int vcardversion) throws VCardException{
		String photoStr = null;
		try {
			photoStr = new String(Base64.encodeBase64(photo, true));
		} catch (Exception e) {
			throw new VCardException(e.getMessage());
		}

		photoStr = foldingString(photoStr, vcardversion);
		if (TextUtils.isEmpty(photoStr))
			return;
		
		String photoTypeStr;
		// The type is matched by substring on its uppercased text. Null or blank defaults to JPEG,
		// "image/gif" gives GIF, and an unmatched "image/png" falls through to the text after the
		// slash, PNG.
		if(isNull(photoType) || photoType.toUpperCase().indexOf("JPEG") >= 0){
			photoTypeStr = "JPEG";
		}else if(photoType.toUpperCase().indexOf("GIF") >= 0){
			photoTypeStr = "GIF";
		}else if(photoType.toUpperCase().indexOf("BMP") >= 0){
			photoTypeStr = "BMP";
		}else{
			int i = photoType.indexOf("/");
			if(i>=0){
				photoTypeStr = photoType.substring(i + 1).toUpperCase();
			}else{
				photoTypeStr = photoType.toUpperCase();
			}
		}

		mResult.append("PHOTO");
		mResult.append(";");

		String encoding = "";
		// In 2.1 an extra newline follows the data, so PHOTO;ENCODING=BASE64;JPEG:<data> is
		// followed by two CRLFs. In 3.0 the line is PHOTO;ENCODING=b;TYPE=JPEG:<data>.
		if (vcardversion == VERSION_VCARD21_INT) {
			photoStr = photoStr + mNewline;
			encoding = "ENCODING=BASE64";
		}else if(vcardversion == VERSION_VCARD30_INT){
			encoding = "ENCODING=b";
			photoTypeStr = "TYPE=" + photoTypeStr;
		}else{
			return;
		}
		
		mResult.append(encoding);
		mResult.append(";");
		
		mResult.append(photoTypeStr);
		mResult.append(":");
		mResult.append(photoStr);
		mResult.append(mNewline);
	}

	/**
	 * makeEncodedString supplies the colon and any CHARSET or ENCODING parameters after FN.
	 */
	private void appendFullNameStr(String fullName){
		mResult.append("FN");
    	mResult.append(makeEncodedString(fullName));
    	mResult.append(mNewline);
	}
	
	/**
	 * Writes N only for a list of exactly three entries, read as last, first and middle name, so
	 * [Doe, John, Q] gives N:Doe;John;Q. An empty or null part leaves its slot blank but keeps
	 * both semicolons.
	 */
	private void appendNameStr(List<String> nameList){
    	if(nameList.size() == 3){
    		String lastName = VCardEntry.getStringFromList(nameList, 0);
    		String firstName = VCardEntry.getStringFromList(nameList, 1);
    		String middleName = VCardEntry.getStringFromList(nameList, 2);
    		mResult.append("N");    			
    		if (!VCardUtils.containsOnlyPrintableAscii(firstName, middleName, lastName)) {
    			mResult.append(VCARD_ITEM_SEPARATOR);
    			mResult.append(VCARD_PARAM_CHARSET);
    		}
        	// As with ORG, a single check over all three parts decides whether all of them are
        	// quoted-printable encoded.
        	if (!VCardUtils.containsOnlyNonCrLfPrintableAscii(firstName, middleName, lastName)) {
        		mResult.append(VCARD_ITEM_SEPARATOR);
        		mResult.append(VCARD_PARAM_ENCODING);
        		firstName = VCardUtils.encodeQuotedPrintable(firstName, ENCODE_CHAESET);
        		middleName = VCardUtils.encodeQuotedPrintable(middleName, ENCODE_CHAESET);
        		lastName = VCardUtils.encodeQuotedPrintable(lastName, ENCODE_CHAESET);
        	}
        	
        	mResult.append(VCARD_DATA_SEPARATOR);
            
        	if (!TextUtils.isEmpty(lastName)) {
        		mResult.append(lastName);
        	}
        	mResult.append(VCARD_ITEM_SEPARATOR);
        	if (!TextUtils.isEmpty(firstName)) {
        		mResult.append(firstName);
        	}
        	mResult.append(VCARD_ITEM_SEPARATOR);
        	if (!TextUtils.isEmpty(middleName)) {
        		mResult.append(middleName);
        	}
        	mResult.append(mNewline);
    	}
    	
	}	

	/**
	 * Groups entries by number text, so each distinct number gets one TEL line listing all of its
	 * types. In 2.1, a number listed as home fax and work gives TEL;HOME;FAX;WORK:<number>; in 3.0
	 * it gives TEL;TYPE=HOME,FAX,WORK:<number>. Blank numbers are skipped, and the number itself
	 * is written without encoding.
	 */
	private void appendPhoneStr(List<VCardStruct.PhoneData> phoneDataList, int vcardversion){
		HashMap<String, String> phoneDataMap = new HashMap<String, String>();
		String separator;
		if(vcardversion == VERSION_VCARD21_INT){
			separator = ";";
		}else{
			separator = ",";
		}
		
		for (VCardStruct.PhoneData phoneData : phoneDataList) {
			String str = null;
			if (!isNull(phoneData.data)) {

				str = getPhoneTypeStr(phoneData, vcardversion);
				// vCard 3.0 lists the types with commas inside one TYPE parameter, so the
				// semicolon in compound map values is converted.
				if(vcardversion == VERSION_VCARD30_INT && str.indexOf(";") != -1){
					str = str.replace(";", ",");
				}
				
				// A type repeated for the same number is appended again rather than merged, e.g.
				// HOME;HOME.
				if (phoneDataMap.containsKey(phoneData.data)) {
					str = phoneDataMap.get(phoneData.data) + separator + str;
				}
				phoneDataMap.put(phoneData.data, str);
			}
		}

		// HashMap iteration order is unspecified, so TEL lines need not follow the input order.
		for (Entry<String, String> stringEntry : phoneDataMap.entrySet()) {
			mResult.append("TEL");
			mResult.append(VCARD_ITEM_SEPARATOR);
			if(vcardversion != VERSION_VCARD21_INT){
				mResult.append("TYPE=");
			}
			mResult.append(stringEntry.getValue());
			mResult.append(VCARD_DATA_SEPARATOR);
			mResult.append(stringEntry.getKey());
			mResult.append(mNewline);
		}
	}

	/**
	 * Precondition: a TYPE_CUSTOM entry needs a non-null label. For example, label "fax" gives
	 * FAX, "x-skype" gives X-SKYPE and "Mom" gives X-CUSTOM-MOM, while an unmapped code such as
	 * TYPE_UNKNOWN gives VOICE.
	 */
	private String getPhoneTypeStr(VCardStruct.PhoneData phoneData, int vcardVersion){
		String phoneType;
		int type = phoneData.type;
		if (phoneTypeMap.containsKey(type)) {
			phoneType = phoneTypeMap.get(type);
		} else if (type == ContactType.TYPE_CUSTOM) {
			String label = phoneData.label.toUpperCase();
			if (phoneTypes.contains(label) || label.startsWith("X-")) {
				phoneType = label;
			} else {
				phoneType = "X-CUSTOM-" + label;
			}
		} else {
			phoneType = "VOICE";
		}
		return phoneType;
	}

	/**
	 * Postal entries are written immediately as ADR lines. E-mails are collected by address,
	 * merged like phone numbers and written after the loop. Entries of any other kind are skipped.
	 */
	private void appendContactMethodStr(List<VCardStruct.ContactMethod> contactMethodList, int vcardVersion){
		HashMap<String, String> emailDataMap = new HashMap<String, String>();
		String separator;
		if(vcardVersion == VERSION_VCARD21_INT){
			separator = ";";
		}else{
			separator = ",";
		}
		
		for (VCardStruct.ContactMethod contactMethod : contactMethodList) {
			int kind = contactMethod.kind;
			switch(kind){
			case VCardEntry.KIND_EMAIL:{
				// Used when the code is not home or work and the label is not in emailTypes;
				// reaching the label check requires a non-null label.
				String str = "INTERNET";
				if (!isNull(contactMethod.data)) {
					Integer type = new Integer(contactMethod.type);
					if (emailTypeMap.containsKey(type)) {
						int emailType = type.intValue();
						str = emailTypeMap.get(emailType);
					} else if (emailTypes.contains(contactMethod.label.toUpperCase())) {
						str = contactMethod.label.toUpperCase();
					}
					if (emailDataMap.containsKey(contactMethod.data)) {
						str = emailDataMap.get(contactMethod.data) + separator + str;
					}
					emailDataMap.put(contactMethod.data, str);
				}
			}break;
			case VCardEntry.KIND_POSTAL:{
				// An address needs at least seven parts, in the order makeEncodedAddress reads
				// them. Shorter lists and all-empty addresses produce no ADR line, and continue
				// moves on to the next entry.
				if(contactMethod.dataList == null || contactMethod.dataList.size() < 7){
					continue;
				}
				String str = makeEncodedAddress(contactMethod.dataList);
				if (TextUtils.isEmpty(str))
					continue;

				mResult.append("ADR");
				mResult.append(VCARD_ITEM_SEPARATOR);
				// In 2.1 the type is a bare word, as in ADR;HOME:...; 3.0 always writes
				// ADR;TYPE=POSTAL whatever the entry type.
				if (vcardVersion == VCardComposer.VERSION_VCARD21_INT) {
					String externalType = "POSTAL";
					if (addressTypeMap.containsKey(contactMethod.type)) {
						externalType = addressTypeMap.get(contactMethod.type);
					}
					mResult.append(externalType);
				} else {
					mResult.append("TYPE=POSTAL");
				}
				mResult.append(str);
				mResult.append(mNewline);
			}break;
			}
		}
		
		// makeEncodedString supplies the colon, so a line reads EMAIL;INTERNET:<address> in 2.1 or
		// EMAIL;TYPE=HOME:<address> in 3.0, with any CHARSET or ENCODING parameters placed after
		// the type.
		for (Entry<String, String> stringEntry : emailDataMap.entrySet()) {
			 mResult.append("EMAIL");
			 mResult.append(VCARD_ITEM_SEPARATOR);
			 if(vcardVersion != VERSION_VCARD21_INT){
					mResult.append("TYPE=");
				}
			 mResult.append(stringEntry.getValue());
			 mResult.append(makeEncodedString(stringEntry.getKey()));
			 mResult.append(mNewline);
		}
	}
	
	/**
	 * Each single-valued extension uses only the first element of its list, passes it through
	 * VCardManager.getExtention and is skipped when that gives an empty result. A missing key
	 * gives getStringFromList a null list and so a null element. Output order is NICKNAME, URL,
	 * X-MS-SPOUSE, X-MS-MANAGER, X-MS-ASSISTANT, then one X-MS-IMADDRESS line per IM entry.
	 */
	private void appendExtensionStr(Map<String, List<String>> extensionMap, int vcardVersion){
		String data;
	    	if (extensionMap != null) {
		        data = VCardManager.getExtention(VCardEntry.getStringFromList(extensionMap.get(VCardEntry.EXTENTION_NICKNAME), 0));
		        if(!TextUtils.isEmpty(data)){
		        		mResult.append("NICKNAME");
				    mResult.append(makeEncodedString(data));
				    mResult.append(mNewline);
		        }
		        
		        data = VCardManager.getExtention(VCardEntry.getStringFromList(extensionMap.get(VCardEntry.EXTENTION_URL), 0));
		        if(!TextUtils.isEmpty(data)){
		        		mResult.append("URL");
		        		// Only vCard 2.1 tags the URL with WORK.
		        		if(vcardVersion == VERSION_VCARD21_INT){
		        			mResult.append(";WORK");
		        		}
				    mResult.append(makeEncodedString(data));
				    mResult.append(mNewline);
		        }

		        data = VCardManager.getExtention(VCardEntry.getStringFromList(extensionMap.get(VCardEntry.EXTENTION_SPOUS),0));
		        if(!TextUtils.isEmpty(data)){
		        		mResult.append("X-MS-SPOUSE");
				    mResult.append(makeEncodedString(data));
				    mResult.append(mNewline);
		        }
		        
		        data = VCardManager.getExtention(VCardEntry.getStringFromList(extensionMap.get(VCardEntry.EXTENTION_MANAGER), 0));		        
		        if(!TextUtils.isEmpty(data)){
		        		mResult.append("X-MS-MANAGER");
				    mResult.append(makeEncodedString(data));
				    mResult.append(mNewline);
		        }
			    
		        data = VCardManager.getExtention(VCardEntry.getStringFromList(extensionMap.get(VCardEntry.EXTENTION_ASSISTANT), 0));		    		        
		        if(!TextUtils.isEmpty(data)){
			        	mResult.append("X-MS-ASSISTANT");
				    mResult.append(makeEncodedString(data));
				    mResult.append(mNewline);
		        }

		        List<String> dataList = extensionMap.get(VCardEntry.EXTENTION_IME);
		        if (dataList != null){
		        		for(int i=0,l=dataList.size(); i<l; i++){
		        			data = VCardManager.getExtention(dataList.get(i));
		        			if(TextUtils.isEmpty(data)){
		        				continue;
		        			}
		        			mResult.append("X-MS-IMADDRESS");
		        			mResult.append(makeEncodedString(data));
		        			mResult.append(mNewline);
		        		}
		        }
	    	}
	}
	
	/**
	 * Parts are read by index as street, office, door, city, state, postal code and country, and
	 * are written back in that same order. The result starts with any parameters and the colon, so
	 * the caller appends it right after the type. For example, [S, "", "", C, ST, Z, N] gives
	 * :S;;;C;ST;Z;N, and the method returns null when all seven parts are empty.
	 */
	private String makeEncodedAddress(List<String> addressElementList) {
		String streetStr = addressElementList.get(0);
		String officeStr = addressElementList.get(1);
		String doorStr = addressElementList.get(2);
		String cityStr = addressElementList.get(3);
		String stateStr = addressElementList.get(4);
		String zipCodeStr = addressElementList.get(5);
		String countryStr = addressElementList.get(6);

		if (TextUtils.isEmpty(doorStr)
				&& TextUtils.isEmpty(cityStr)
				&& TextUtils.isEmpty(stateStr)
				&& TextUtils.isEmpty(zipCodeStr)
				&& TextUtils.isEmpty(countryStr)
				&& TextUtils.isEmpty(streetStr)
				&& TextUtils.isEmpty(officeStr)) {
			return null;
		}

		StringBuilder builder = new StringBuilder();
		// A single check over all seven parts decides the parameters, so one part that needs
		// encoding makes every part quoted-printable encoded.
		if (!VCardUtils.containsOnlyPrintableAscii(doorStr,
				cityStr,
				stateStr,
				zipCodeStr,
				countryStr,
				officeStr,
				streetStr)) {
			builder.append(VCARD_ITEM_SEPARATOR);
			builder.append(VCARD_PARAM_CHARSET);
		}

		if (!VCardUtils.containsOnlyNonCrLfPrintableAscii(doorStr,
				cityStr,
				stateStr,
				zipCodeStr,
				countryStr,
				officeStr,
				streetStr)) {
			builder.append(VCARD_ITEM_SEPARATOR);
			builder.append(VCARD_PARAM_ENCODING);
			streetStr = VCardUtils.encodeQuotedPrintable(streetStr, ENCODE_CHAESET);
			officeStr = VCardUtils.encodeQuotedPrintable(officeStr, ENCODE_CHAESET);
			doorStr = VCardUtils.encodeQuotedPrintable(doorStr, ENCODE_CHAESET);
			cityStr = VCardUtils.encodeQuotedPrintable(cityStr, ENCODE_CHAESET);
			stateStr = VCardUtils.encodeQuotedPrintable(stateStr, ENCODE_CHAESET);
			zipCodeStr = VCardUtils.encodeQuotedPrintable(zipCodeStr, ENCODE_CHAESET);
			countryStr = VCardUtils.encodeQuotedPrintable(countryStr, ENCODE_CHAESET);
		}

		builder.append(VCARD_DATA_SEPARATOR);
		builder.append(streetStr);
		builder.append(VCARD_ITEM_SEPARATOR);
		builder.append(officeStr);
		builder.append(VCARD_ITEM_SEPARATOR);
		builder.append(doorStr);
		builder.append(VCARD_ITEM_SEPARATOR);
		builder.append(cityStr);
		builder.append(VCARD_ITEM_SEPARATOR);
		builder.append(stateStr);
		builder.append(VCARD_ITEM_SEPARATOR);
		builder.append(zipCodeStr);
		builder.append(VCARD_ITEM_SEPARATOR);
		builder.append(countryStr);
		return builder.toString();
	}
	

	/**
	 * Returns the parameters plus the value, ready to follow a property name: plain "Bob" gives
	 * ":Bob". CHARSET is added when containsOnlyPrintableAscii rejects the text, and ENCODING with
	 * quoted-printable text when containsOnlyNonCrLfPrintableAscii rejects it.
	 */
	private String makeEncodedString(String str) {
		StringBuilder builder = new StringBuilder();
		if (!VCardUtils.containsOnlyPrintableAscii(str)) {
			builder.append(VCARD_ITEM_SEPARATOR);
			builder.append(VCARD_PARAM_CHARSET);
		}

		if (!VCardUtils.containsOnlyNonCrLfPrintableAscii(str)) {
			builder.append(VCARD_ITEM_SEPARATOR);
			builder.append(VCARD_PARAM_ENCODING);
			str = VCardUtils.encodeQuotedPrintable(str, ENCODE_CHAESET);
		}
		builder.append(VCARD_DATA_SEPARATOR);
		builder.append(str);
		return builder.toString();
	}
	
}
