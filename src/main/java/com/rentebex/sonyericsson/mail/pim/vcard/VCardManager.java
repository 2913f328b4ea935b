/*
 * Converts contact data in both directions between vCard text and flat contact fields. Import
 * reads the constructor's file as ISO-8859-1 text and parses it into VNode trees with VCardParser
 * and VDataBuilder. It turns the first node into a VCardStruct and copies names, organization,
 * phones, e-mail and postal addresses, note, photo and extension values into named slots of a
 * VCardEntry. Export reads one cursor row of contact columns and fills a VCardStruct with the type
 * codes and extension keys the import looks for. VCardComposer then produces the text. The name
 * order, address list positions and type codes written on export are the ones the import reads
 * back by position.
 */
package com.rentebex.sonyericsson.mail.pim.vcard;

import android.database.Cursor;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.pim.PropertyNode;
import com.rentebex.sonyericsson.mail.pim.VDataBuilder;
import com.rentebex.sonyericsson.mail.pim.VNode;
import com.rentebex.sonyericsson.mail.ui.contacts.ContactsUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class VCardManager {

	private final static String TAG = "VCardManager";

	/**
	 * Source read by parseVCARD; it is fixed at construction and re-read on every call, so each
	 * call parses the file's current contents.
	 */
	private File file;

	/**
	 * Creates a manager for the given vCard file.
	 * 
	 * @param file
	 */
	public VCardManager(File file) {
		this.file = file;
	}

	/**
	 * Parses the vCard file and extracts its contact data.
	 */
	protected VCardEntry doInBackground() throws Exception {
		// Delegates to parseVCARD, so a null result means the file held no card, and any read or
		// parse failure propagates as an exception.
		VCardEntry vCardEntry = null;
		vCardEntry = parseVCARD();
		return vCardEntry;
	}

	/**
	 * Parses the contents of the vCard file.
	 * 
	 * @return the first contact in the file, or null if there is none
	 */
	public VCardEntry parseVCARD() throws IOException, VCardException {
		VCardParser parser = new VCardParser();
		VDataBuilder builder = new VDataBuilder();
		VCardEntry vCardEntry = new VCardEntry();
		boolean parsed = false;

		// ISO-8859-1 maps each byte to one char, so any byte sequence reads without a decoding
		// error and the raw bytes reach the parser unchanged.
		String vcardString = FileUtils.readFileToString(file, "ISO-8859-1");
		parsed = parser.parse(vcardString, builder);

		// A false result from the parser aborts the import with VCardException naming the file,
		// rather than returning a partial entry.
		if (!parsed) {
			throw new VCardException("Could not parse vCard file: " + file);
		}

		// Only the first card is used and any further cards in the file are ignored; an empty list
		// leads to the null return in the else branch.
		List<VNode> pimContacts = builder.vNodeList;
		if (!pimContacts.isEmpty()) {
			VNode contact = pimContacts.get(0);
			VCardStruct vCardStruct = VCardStruct.constructContactFromVNode(
					contact, 0);
			vCardEntry.mFileAs = vCardStruct.name;
			// Name components arrive as last, first, middle in positions 0, 1 and 2, the order
			// exportContactsToVCard adds them; a two-entry list fills last and first and leaves
			// the middle name untouched.
			List<String> nameList = vCardStruct.nameList;
			if (nameList != null) {
				int size = nameList.size();
				if (size > 0) {
					vCardEntry.mLastName = nameList.get(0);
				}
				if (size > 1) {
					vCardEntry.mFirstName = nameList.get(1);
				}
				if (size > 2) {
					vCardEntry.mMiddleName = nameList.get(2);
				}
			}

			// Only the first organization entry is copied; any others are dropped.
			if (vCardStruct.organizationList != null
					&& vCardStruct.organizationList.size() > 0) {
				VCardStruct.OrganizationData organizationData = vCardStruct.organizationList
						.get(0);
				vCardEntry.mCompanyName = organizationData.companyName;
				vCardEntry.mDepartment = organizationData.department;
				vCardEntry.mJobTitle = organizationData.positionName;
			}

			// Each phone goes to the first empty slot for its type code. Home and work have two
			// slots each, so a third home number is dropped; other codes keep only the first
			// number seen, and codes not in the switch are ignored. Example: home numbers A, B, C
			// give mHome1Phone A and mHome2Phone B, and C is lost.
			if (vCardStruct.phoneList != null) {
				for (int i = 0; i < vCardStruct.phoneList.size(); i++) {
					VCardStruct.PhoneData phoneNode = vCardStruct.phoneList
							.get(i);
					switch (phoneNode.type) {
					case 101: // home
						if (TextUtils.isEmpty(vCardEntry.mHome1Phone)) {
							vCardEntry.mHome1Phone = phoneNode.data;
						} else if (TextUtils.isEmpty(vCardEntry.mHome2Phone)) {
							vCardEntry.mHome2Phone = phoneNode.data;
						}
						break;
					case 102: // mobile
						if (TextUtils.isEmpty(vCardEntry.mMobilePhone)) {
							vCardEntry.mMobilePhone = phoneNode.data;
						}
                        break;
					case 103: // work
						if (TextUtils.isEmpty(vCardEntry.mWork1Phone)) {
							vCardEntry.mWork1Phone = phoneNode.data;
						} else if (TextUtils.isEmpty(vCardEntry.mWork2Phone)) {
							vCardEntry.mWork2Phone = phoneNode.data;
						}
						break;
					case 104: // work fax
						if (TextUtils.isEmpty(vCardEntry.mWorkFax)) {
							vCardEntry.mWorkFax = phoneNode.data;
						}
					    break;
					case 105: // home fax
						if (TextUtils.isEmpty(vCardEntry.mHomeFax)) {
							vCardEntry.mHomeFax = phoneNode.data;
						}
					    break;
					case 107: // pager
						if (TextUtils.isEmpty(vCardEntry.mPager)) {
							vCardEntry.mPager = phoneNode.data;
						}
					    break;
					case 109: // car
						if (TextUtils.isEmpty(vCardEntry.mCarPhone)) {
							vCardEntry.mCarPhone = phoneNode.data;
						}
					    break;
					case 106: // company main
						if (TextUtils.isEmpty(vCardEntry.mCompanyPhone)) {
							vCardEntry.mCompanyPhone = phoneNode.data;
						}
					    break;
					case 108: // assistant
						if (TextUtils.isEmpty(vCardEntry.mAssistantPhone)) {
							vCardEntry.mAssistantPhone = phoneNode.data;
						}
					    break;
					case 110: // radio
						if (TextUtils.isEmpty(vCardEntry.mRadioPhone)) {
							vCardEntry.mRadioPhone = phoneNode.data;
						}
					    break;
					default:
						break;
					}
				}
			}

			// Kind 1 entries are e-mail addresses filling three slots in order, with later ones
			// dropped; kind 2 entries are postal addresses; any other kind is skipped.
			if (vCardStruct.contactmethodList != null) {
				for (int i = 0; i < vCardStruct.contactmethodList.size(); i++) {
					VCardStruct.ContactMethod contactMethodNode = vCardStruct.contactmethodList
							.get(i);
					if (contactMethodNode.kind == 1) { // e-mail
						if (TextUtils.isEmpty(vCardEntry.mEmail1)) {
							vCardEntry.mEmail1 = contactMethodNode.data;
						} else if (TextUtils.isEmpty(vCardEntry.mEmail2)) {
							vCardEntry.mEmail2 = contactMethodNode.data;
						} else if (TextUtils.isEmpty(vCardEntry.mEmail3)) {
							vCardEntry.mEmail3 = contactMethodNode.data;
						}
					} else if (contactMethodNode.kind == 2) { // postal address
						// Parts are read from positions 1 to 6 (other, street, city, state,
						// postal, country), the layout getAddressList builds on export. Position 0
						// is not used here, and a list with one element or none is skipped.
						int size = contactMethodNode.dataList.size();
						if (size > 1) {
							List<String> array = contactMethodNode.dataList;
							String street, city, state, country, postal, other;
							other = VCardEntry.getStringFromList(array, 1);
							street = VCardEntry.getStringFromList(array, 2);
							city = VCardEntry.getStringFromList(array, 3);
							state = VCardEntry.getStringFromList(array, 4);
							postal = VCardEntry.getStringFromList(array, 5);
							country = VCardEntry.getStringFromList(array, 6);

							// An address is stored only when at least one of the six parts is
							// non-empty. Slots are assigned without an emptiness check, so a
							// second address of the same type overwrites the first. The other part
							// is kept only for work addresses, as mOfficeLocation. Any type
							// besides 101 and 103 lands in the other address fields, including the
							// 111 written on export.
							if (!TextUtils.isEmpty(other)
									|| !TextUtils.isEmpty(street)
									|| !TextUtils.isEmpty(city)
									|| !TextUtils.isEmpty(state)
									|| !TextUtils.isEmpty(postal)
									|| !TextUtils.isEmpty(country)) {
								switch (contactMethodNode.type) {
								case 101: // home
									vCardEntry.mHomeStreet = street;
									vCardEntry.mHomeCity = city;
									vCardEntry.mHomeState = state;
									vCardEntry.mHomePostal = postal;
									vCardEntry.mHomeCountry = country;
									break;
								case 103: // work
									vCardEntry.mOfficeLocation = other;
									vCardEntry.mWorkStreet = street;
									vCardEntry.mWorkCity = city;
									vCardEntry.mWorkState = state;
									vCardEntry.mWorkPostal = postal;
									vCardEntry.mWorkCountry = country;
									break;
								default:
									vCardEntry.mOtherStreet = street;
									vCardEntry.mOtherCity = city;
									vCardEntry.mOtherState = state;
									vCardEntry.mOtherPostal = postal;
									vCardEntry.mOtherCountry = country;
									break;
								}
							}
						}
					}
				}
			}

			// Only the first note is kept; the photo bytes and type are copied as parsed.
			vCardEntry.mNote = VCardEntry.getStringFromList(vCardStruct.notes,
					0);
			vCardEntry.mPhoto = vCardStruct.photoBytes;
			vCardEntry.mPhotoType = vCardStruct.photoType;

			// Each extension value is held as an encoded property node, so it goes through
			// getExtention to recover the plain value; the keys match those exportContactsToVCard
			// writes.
			Map<String, List<String>> extensionMap = vCardStruct.extensionMap;
			if (extensionMap != null) {
				List<String> arrayList = null;
				vCardEntry.mAssistant = getExtention(VCardEntry
						.getStringFromList(extensionMap
								.get("X-MS-ASSISTANT"),
								0));
				vCardEntry.mManager = getExtention(VCardEntry
						.getStringFromList(extensionMap
								.get("X-MS-MANAGER"),
								0));
				vCardEntry.mNickName = getExtention(VCardEntry
						.getStringFromList(extensionMap
								.get("NICKNAME"),
								0));
				vCardEntry.mSpouse = getExtention(VCardEntry
						.getStringFromList(extensionMap
								.get("X-MS-SPOUSE"),
								0));
				vCardEntry.mWebPage = getExtention(VCardEntry
						.getStringFromList(extensionMap
								.get("URL"),
								0));
				// Up to three IM addresses are taken from positions 0 to 2 of the single
				// X-MS-IMADDRESS list; further entries are ignored.
				arrayList = extensionMap
						.get("X-MS-IMADDRESS");
				vCardEntry.mImAddress1 = getExtention(VCardEntry
						.getStringFromList(arrayList, 0));
				vCardEntry.mImAddress2 = getExtention(VCardEntry
						.getStringFromList(arrayList, 1));
				vCardEntry.mImAddress3 = getExtention(VCardEntry
						.getStringFromList(arrayList, 2));
			}
		} else {
			// No card in the file, so the prepared entry is discarded and null is returned.
			vCardEntry = null;
		}
		return vCardEntry;
	}
	
    /**
     * Decodes an encoded property node and returns its value.
     * @param data the encoded property node, may be null
     * @return the property value, or null if it cannot be decoded
     */
    public static String getExtention(String data) {
        // A null input and a decode that returns null both give null, so callers receive either
        // the property value or null.
        if (data != null) {
            PropertyNode node = PropertyNode.decode(data);
            if (node != null) {
                return node.propValue;
            }
        }
        return null;
    }
    
  //Phone TYPE_HOME TYPE_MOBILE TYPE_FAX_WORK TYPE_FAX_HOME TYPE_WORK TYPE_PAGER
    private int checkPhonetype(final Set<String> typeStringSet) {
        // Fax combinations are tested before a single HOME or WORK, so a set holding FAX and HOME
        // is not taken as a plain home number. Matching ignores case, and a null set or one with
        // none of the tested tokens gives -1.
        if (containsIgnoreCase(typeStringSet, "FAX") && containsIgnoreCase(typeStringSet, "HOME")) {
            return 104;
        } else if (containsIgnoreCase(typeStringSet, "FAX") && containsIgnoreCase(typeStringSet, "WORK")) {
            return 105;
        } else if (containsIgnoreCase(typeStringSet, "HOME")) {
            return 101;
        } else if (containsIgnoreCase(typeStringSet, "CELL")) {
            return 102;
        } else if (containsIgnoreCase(typeStringSet, "WORK")) {
            return 103;
        } else if (containsIgnoreCase(typeStringSet, "PAGER")) {
            return 107;
        } else if (containsIgnoreCase(typeStringSet, "CELL")) {
            return 107;
        }
        return -1;
    }

	/**
	 * Reads the contact at the cursor's current row and builds vCard data
	 * from it.
	 * 
	 * @param cursor
	 * @return the vCard text
	 */
	public static String exportContactsToVCard(Cursor cursor)
			throws VCardException {
		// Reads the row the cursor already points at and does not move it. getColumnIndexOrThrow
		// throws IllegalArgumentException for a missing column, so the cursor must carry every
		// column named below.
		VCardComposer vCardComposer = new VCardComposer();
		VCardStruct vCardStruct = new VCardStruct();
		// The organization and notes lists are created up front because later steps add to them
		// directly.
		vCardStruct.organizationList = new ArrayList<VCardStruct.OrganizationData>();
		vCardStruct.notes = new ArrayList<String>();
		vCardStruct.name = cursor.getString(cursor
				.getColumnIndexOrThrow("file_as"));
		// Names are added as last, first, middle, the order parseVCARD reads back by position.
		vCardStruct
				.addNameList(cursor.getString(cursor
						.getColumnIndexOrThrow("last_name")));
		vCardStruct
				.addNameList(cursor.getString(cursor
						.getColumnIndexOrThrow("first_name")));
		vCardStruct
				.addNameList(cursor.getString(cursor
						.getColumnIndexOrThrow("middle_name")));

		String department = cursor.getString(cursor
				.getColumnIndexOrThrow("department"));
		String company = cursor.getString(cursor
				.getColumnIndexOrThrow("company"));
		String jobTitle = cursor.getString(cursor
				.getColumnIndexOrThrow("job_title"));
		// An organization entry is written only if at least one of the three fields has text.
		if (!TextUtils.isEmpty(department) || !TextUtils.isEmpty(company)
				|| !TextUtils.isEmpty(jobTitle)) {
			VCardStruct.OrganizationData organizationData = new VCardStruct.OrganizationData();
			organizationData.companyName = company;
			organizationData.department = department;
			organizationData.positionName = jobTitle;
			if (vCardStruct.organizationList == null) {
				vCardStruct.organizationList = new ArrayList<VCardStruct.OrganizationData>();
			}
			vCardStruct.organizationList.add(organizationData);
		}

		// Each phone column is passed with its type code. Both home columns share 101 and both
		// work columns share 103, and parseVCARD splits them back into two slots by order of
		// appearance.
		vCardStruct
				.addPhone(102,
						cursor.getString(cursor
								.getColumnIndexOrThrow("mobile_phone")),
						null, false);
		vCardStruct.addPhone(101,
				cursor.getString(cursor
						.getColumnIndexOrThrow("home_phone")),
				null, false);
		vCardStruct.addPhone(101,
				cursor.getString(cursor
						.getColumnIndexOrThrow("home2_phone")),
				null, false);
		vCardStruct.addPhone(103,
				cursor.getString(cursor
						.getColumnIndexOrThrow("work_phone")),
				null, false);
		vCardStruct.addPhone(103,
				cursor.getString(cursor
						.getColumnIndexOrThrow("work2_phone")),
				null, false);
		vCardStruct.addPhone(104,
				cursor.getString(cursor
						.getColumnIndexOrThrow("work_fax")),
				null, false);
		vCardStruct.addPhone(105,
				cursor.getString(cursor
						.getColumnIndexOrThrow("home_fax")),
				null, false);
		vCardStruct
				.addPhone(106,
						cursor.getString(cursor
								.getColumnIndexOrThrow("company_main_phone")),
						null, false);
		vCardStruct.addPhone(107,
				cursor.getString(cursor
						.getColumnIndexOrThrow("pager")),
				null, false);
		vCardStruct.addPhone(108,
				cursor.getString(cursor
						.getColumnIndexOrThrow("assistant_phone")),
				null, false);
		vCardStruct.addPhone(109,
				cursor.getString(cursor
						.getColumnIndexOrThrow("car_phone")),
				null, false);
		vCardStruct.addPhone(110,
				cursor.getString(cursor
						.getColumnIndexOrThrow("radio_phone")),
				null, false);

		vCardStruct.photoBytes = cursor.getBlob(cursor
				.getColumnIndexOrThrow("picture"));

		// The first address present is flagged primary and later ones are not. Example: with no
		// home address but a work and an other address, the work address is primary and the other
		// is not. The other address uses type 111, which parseVCARD files under its default
		// branch.
		boolean isPrimary = true;
		List<String> AddressListHome = getHomeAddressList(cursor);
		if (AddressListHome != null) {
			vCardStruct.addContactmethodAddress(
					2, 101,
					AddressListHome, null, "", isPrimary);
			isPrimary = false;
		}
		List<String> AddressListWork = getWorkAddressList(cursor);
		if (AddressListWork != null) {
			vCardStruct.addContactmethodAddress(
					2, 103,
					AddressListWork, null, "", isPrimary);
			isPrimary = false;
		}
		List<String> AddressListOther = getOtherAddressList(cursor);
		if (AddressListOther != null) {
			vCardStruct.addContactmethodAddress(
					2, 111,
					AddressListOther, null, "", isPrimary);
		}

		String email1 = cursor.getString(cursor
				.getColumnIndexOrThrow("email1"));
		String email2 = cursor.getString(cursor
				.getColumnIndexOrThrow("email2"));
		String email3 = cursor.getString(cursor
				.getColumnIndexOrThrow("email3"));
		// email1 is flagged primary whenever present; each later address is flagged primary when
		// the one just before it is empty.
		if (!TextUtils.isEmpty(email1)) {
			vCardStruct.addContactmethodAddress(1, 100,
					null, email1, "", true);
		}
		if (!TextUtils.isEmpty(email2)) {
			vCardStruct.addContactmethodAddress(1, 100,
					null, email2, "", TextUtils.isEmpty(email1));
		}
		if (!TextUtils.isEmpty(email3)) {
			vCardStruct.addContactmethodAddress(1, 100,
					null, email3, "", TextUtils.isEmpty(email2));
		}
		// Each optional field is added only when non-empty, under the extension key parseVCARD
		// reads it from.
		String nickname = cursor.getString(cursor
				.getColumnIndexOrThrow("nick_name"));
		if (!TextUtils.isEmpty(nickname)) {
			vCardStruct.addExtensionStr("NICKNAME", nickname);
		}
		String webpage = cursor.getString(cursor
				.getColumnIndexOrThrow("web_page"));
		if (!TextUtils.isEmpty(webpage)) {
			vCardStruct.addExtensionStr("URL", webpage);
		}
		String spouse = cursor.getString(cursor
				.getColumnIndexOrThrow("spouse"));
		if (!TextUtils.isEmpty(spouse)) {
			vCardStruct.addExtensionStr("X-MS-SPOUSE", spouse);
		}
		String doIn = cursor.getString(cursor
				.getColumnIndexOrThrow("manager_name"));
		if (!TextUtils.isEmpty(doIn)) {
			vCardStruct.addExtensionStr("X-MS-MANAGER", doIn);
		}
		String assistant = cursor.getString(cursor
				.getColumnIndexOrThrow("assistant_name"));
		if (!TextUtils.isEmpty(assistant)) {
			vCardStruct.addExtensionStr("X-MS-ASSISTANT", assistant);
		}

		String ime = null;
		// Reads the three IM columns in turn and adds each non-empty one under the same
		// X-MS-IMADDRESS key, in column order.
		for (int i = 0; i < 3; i++) {
			switch (i) {
			case 0:
				ime = cursor.getString(cursor
						.getColumnIndexOrThrow("im_address"));
				break;
			case 1:
				ime = cursor.getString(cursor
						.getColumnIndexOrThrow("im_address2"));
				break;
			case 2:
				ime = cursor.getString(cursor
						.getColumnIndexOrThrow("im_address3"));
				break;
			default:
				break;
			}
			if (!TextUtils.isEmpty(ime)) {
				vCardStruct.addExtensionStr("X-MS-IMADDRESS", ime);
			}
		}
		// The body column becomes the card's only note, the one parseVCARD reads at position 0.
		String description = cursor.getString(cursor
				.getColumnIndexOrThrow("body"));
		if (!TextUtils.isEmpty(description)) {
			vCardStruct.notes.add(description);
		}
		String vcard = vCardComposer
				.createVCard(vCardStruct, 1);
		return vcard;
	}

	/**
	 * Builds a .vcf file name from the first row, moving the cursor there. It prefers file_as,
	 * then a name from ContactsUtils.getFileAs using first, middle and last, then "Unknown".
	 * Example: empty file_as and empty names give Unknown.vcf. A null or empty cursor gives null.
	 * Because the cursor moves, a later exportContactsToVCard call reads the first row.
	 */
	public static String getVCardFileName(Cursor cursor) {
		String vcard = null;
		if (cursor != null) {
			if(cursor.moveToFirst()){
				String displayName = cursor.getString(cursor
						.getColumnIndexOrThrow("file_as"));
				if (TextUtils.isEmpty(displayName)) {
					String fristName = cursor.getString(cursor
							.getColumnIndexOrThrow("first_name"));
					String middleName = cursor.getString(cursor
							.getColumnIndexOrThrow("middle_name"));
					String lastName = cursor.getString(cursor
							.getColumnIndexOrThrow("last_name"));

					displayName = ContactsUtils.getFileAs(3, fristName, middleName, lastName, null);
				}
				if (TextUtils.isEmpty(displayName)) {
					displayName = "Unknown";
				}
				vcard = displayName + ".vcf";
			}
		}
		return vcard;
	}

	private boolean containsIgnoreCase(final Set<String> typeStringSet,
			final String compareValue) {
		// Case-insensitive membership test; a null set or a null compare value gives false.
		if ((null != typeStringSet) && (null != compareValue)) {
			Iterator<String> it = typeStringSet.iterator();
			while (it.hasNext()) {
				String str = it.next();
				if (str.equalsIgnoreCase(compareValue)) {
					return true;
				}
			}
		}
		return false;
	}

	private static List<String> getAddressList(String street, String city,
			String state, String postal, String country, String other,
			String neighborhood) {
		// Returns exactly seven strings in the order neighborhood, other, street, city, state,
		// postal, country, with each null or empty part replaced by an empty string, so positions
		// stay fixed for the indexes parseVCARD reads.
		List<String> ret = new ArrayList<String>();
		final String NA = "";
		if (TextUtils.isEmpty(neighborhood)) {
			neighborhood = NA;
		}
		if (TextUtils.isEmpty(other)) {
			other = NA;
		}
		if (TextUtils.isEmpty(street)) {
			street = NA;
		}
		if (TextUtils.isEmpty(city)) {
			city = NA;
		}
		if (TextUtils.isEmpty(state)) {
			state = NA;
		}
		if (TextUtils.isEmpty(postal)) {
			postal = NA;
		}
		if (TextUtils.isEmpty(country)) {
			country = NA;
		}
		ret.add(neighborhood);
		ret.add(other);
		ret.add(street);
		ret.add(city);
		ret.add(state);
		ret.add(postal);
		ret.add(country);
		return ret;
	}

	private static List<String> getHomeAddressList(Cursor cursor) {
		// Returns null when all five home columns are empty, so exportContactsToVCard writes no
		// home address; otherwise builds the seven-part list with empty neighborhood and other.
		String street = cursor.getString(cursor
				.getColumnIndexOrThrow("home_street"));
		String city = cursor.getString(cursor
				.getColumnIndexOrThrow("home_city"));
		String state = cursor.getString(cursor
				.getColumnIndexOrThrow("home_state"));
		String postal = cursor.getString(cursor
				.getColumnIndexOrThrow("home_postal_code"));
		String country = cursor.getString(cursor
				.getColumnIndexOrThrow("home_country"));
		if (TextUtils.isEmpty(street) && TextUtils.isEmpty(city)
				&& TextUtils.isEmpty(state) && TextUtils.isEmpty(postal)
				&& TextUtils.isEmpty(country)) {
			return null;
		} else {
			return getAddressList(street, city, state, postal, country, null,
					null);
		}
	}

	private static List<String> getWorkAddressList(Cursor cursor) {
		String street = cursor.getString(cursor
				.getColumnIndexOrThrow("work_street"));
		String city = cursor.getString(cursor
				.getColumnIndexOrThrow("work_city"));
		String state = cursor.getString(cursor
				.getColumnIndexOrThrow("work_state"));
		String postal = cursor.getString(cursor
				.getColumnIndexOrThrow("work_postal_code"));
		String country = cursor.getString(cursor
				.getColumnIndexOrThrow("work_country"));
		// other is not read from the cursor, so the office location position of the exported work
		// address is always empty and the emptiness test depends only on the five columns.
		String other = null;
		if (TextUtils.isEmpty(street) && TextUtils.isEmpty(city)
				&& TextUtils.isEmpty(state) && TextUtils.isEmpty(postal)
				&& TextUtils.isEmpty(country) && TextUtils.isEmpty(other)) {
			return null;
		} else {
			return getAddressList(street, city, state, postal, country, other,
					null);
		}
	}

	private static List<String> getOtherAddressList(Cursor cursor) {
		// Follows the home case for the other_ columns: null when all five are empty, otherwise
		// the seven-part list.
		String street = cursor.getString(cursor
				.getColumnIndexOrThrow("other_street"));
		String city = cursor.getString(cursor
				.getColumnIndexOrThrow("other_city"));
		String state = cursor.getString(cursor
				.getColumnIndexOrThrow("other_state"));
		String postal = cursor.getString(cursor
				.getColumnIndexOrThrow("other_postal_code"));
		String country = cursor.getString(cursor
				.getColumnIndexOrThrow("other_country"));
		if (TextUtils.isEmpty(street) && TextUtils.isEmpty(city)
				&& TextUtils.isEmpty(state) && TextUtils.isEmpty(postal)
				&& TextUtils.isEmpty(country)) {
			return null;
		} else {
			return getAddressList(street, city, state, postal, country, null,
					null);
		}
	}

}
