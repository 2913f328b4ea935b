package com.rentebex.sonyericsson.mail.pim.vcard;

import com.rentebex.sonyericsson.mail.pim.PropertyNode;
import com.rentebex.sonyericsson.mail.pim.VNode;
import com.rentebex.sonyericsson.mail.pim.vcard.VCardEntry.ContactType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One contact between a vCard and the contacts table: VCardComposer writes it out and
 * constructContactFromVNode fills it from a parsed record. Types are the ContactType numbers and
 * kinds the VCardEntry.KIND_* values. extensionMap holds, per property name, the PropertyNode
 * encoded form of each value (VCardManager.getExtention reads it).
 */
public class VCardStruct {

    public static class PhoneData {
        public int type;
        public String data;
        public String label;
        public boolean isPrimary;
    }

    public static class ContactMethod {
        public int kind;
        public int type;
        public String data;
        public List<String> dataList;
        public String label;
        public boolean isPrimary;
    }

    public static class OrganizationData {
        public String companyName;
        public String department;
        public String positionName;
    }

    /** Phone TYPE values and the ContactType each stands for, checked in this order. */
    private static final String[] PHONE_TYPES = {
            "CELL", "PAGER", "CAR", "COMPANY", "ASSISTANT", "RADIO", "HOME", "WORK"
    };

    private static final int[] PHONE_CONTACT_TYPES = {
            ContactType.TYPE_MOBILE, ContactType.TYPE_PAGER, ContactType.TYPE_CAR,
            ContactType.TYPE_COMPANY, ContactType.TYPE_ASSISTANT, ContactType.TYPE_RADIO,
            ContactType.TYPE_HOME, ContactType.TYPE_WORK
    };

    public String name;

    public List<String> nameList;

    public List<String> notes;

    public String title;

    public byte[] photoBytes;

    public String photoType;

    public List<OrganizationData> organizationList;

    public List<PhoneData> phoneList;

    public List<ContactMethod> contactmethodList;

    public Map<String, List<String>> extensionMap;

    public VCardStruct() {
    }

    public void addPhone(int type, String data, String label, boolean isPrimary) {
        if (phoneList == null) {
            phoneList = new ArrayList<PhoneData>();
        }
        PhoneData phone = new PhoneData();
        phone.type = type;
        phone.data = data;
        phone.label = label;
        phone.isPrimary = isPrimary;
        phoneList.add(phone);
    }

    /**
     * An e-mail passes its address as data; a postal address passes its parts as dataList (PO box,
     * extended, street, city, region, postal code, country) and data may be null.
     */
    public void addContactmethodAddress(int kind, int type, List<String> dataList, String data,
            String label, boolean isPrimary) {
        if (contactmethodList == null) {
            contactmethodList = new ArrayList<ContactMethod>();
        }
        ContactMethod method = new ContactMethod();
        method.kind = kind;
        method.type = type;
        method.dataList = dataList;
        method.data = data;
        method.label = label;
        method.isPrimary = isPrimary;
        contactmethodList.add(method);
    }

    public void addNameList(String namePart) {
        if (nameList == null) {
            nameList = new ArrayList<String>();
        }
        nameList.add(namePart);
    }

    /** Adds a value under an extension property name such as NICKNAME or X-MS-SPOUSE. */
    public void addExtensionStr(String type, String value) {
        addExtension(new PropertyNode(type, value));
    }

    private void addExtension(PropertyNode node) {
        if (extensionMap == null) {
            extensionMap = new HashMap<String, List<String>>();
        }
        List<String> list = extensionMap.get(node.propName);
        if (list == null) {
            list = new ArrayList<String>();
            extensionMap.put(node.propName, list);
        }
        list.add(node.encode());
    }

    /**
     * Fills a VCardStruct from one parsed record: FN, N, ORG, TITLE, NOTE, PHOTO, TEL, EMAIL and
     * ADR; any other property but VERSION goes to extensionMap. TITLE is also the position of the
     * first organization. nameOrderType is not used: N keeps the vCard order (family, given,
     * additional).
     */
    public static VCardStruct constructContactFromVNode(VNode node, int nameOrderType) {
        VCardStruct struct = new VCardStruct();
        struct.notes = new ArrayList<String>();
        struct.organizationList = new ArrayList<OrganizationData>();
        for (PropertyNode prop : node.propList) {
            String name = prop.propName;
            Set<String> types = prop.paramMap_TYPE;
            boolean primary = types.contains("PREF");
            if (name.equals("FN")) {
                struct.name = prop.propValue;
            } else if (name.equals("N")) {
                struct.nameList = new ArrayList<String>(prop.propValue_vector);
            } else if (name.equals("NOTE")) {
                struct.notes.add(prop.propValue);
            } else if (name.equals("ORG")) {
                OrganizationData org = firstOrganization(struct);
                org.companyName = prop.propValue_vector.get(0);
                if (prop.propValue_vector.size() > 1) {
                    org.department = prop.propValue_vector.get(1);
                }
            } else if (name.equals("TITLE")) {
                struct.title = prop.propValue;
                firstOrganization(struct).positionName = prop.propValue;
            } else if (name.equals("PHOTO")) {
                struct.photoBytes = prop.propValue_bytes;
                for (String type : types) {
                    struct.photoType = type;
                }
            } else if (name.equals("TEL")) {
                addPhones(struct, types, prop.propValue, primary);
            } else if (name.equals("EMAIL")) {
                int type = types.contains("HOME") ? ContactType.TYPE_HOME
                        : types.contains("WORK") ? ContactType.TYPE_WORK : ContactType.TYPE_UNKNOWN;
                struct.addContactmethodAddress(VCardEntry.KIND_EMAIL, type, null, prop.propValue,
                        "", primary);
            } else if (name.equals("ADR")) {
                int type = types.contains("HOME") ? ContactType.TYPE_HOME
                        : types.contains("WORK") ? ContactType.TYPE_WORK : ContactType.TYPE_OTHER;
                List<String> parts = new ArrayList<String>(prop.propValue_vector);
                while (parts.size() < 7) {
                    parts.add("");
                }
                struct.addContactmethodAddress(VCardEntry.KIND_POSTAL, type, parts,
                        prop.propValue, "", primary);
            } else if (!name.equals("VERSION")) {
                struct.addExtension(prop);
            }
        }
        if (struct.organizationList.isEmpty()) {
            struct.organizationList = null;
        }
        return struct;
    }

    private static OrganizationData firstOrganization(VCardStruct struct) {
        if (struct.organizationList.isEmpty()) {
            struct.organizationList.add(new OrganizationData());
        }
        return struct.organizationList.get(0);
    }

    /**
     * FAX gives the home or work fax. Otherwise each known TYPE gives a phone of its own, as
     * VCardComposer joins the types of one number on one line; with none, the number is OTHER,
     * or CUSTOM when it carries an X- label.
     */
    private static void addPhones(VCardStruct struct, Set<String> types, String number,
            boolean primary) {
        if (types.contains("FAX")) {
            struct.addPhone(types.contains("HOME") ? ContactType.TYPE_FAX_HOME
                    : ContactType.TYPE_FAX_WORK, number, null, primary);
            return;
        }
        boolean added = false;
        for (int i = 0; i < PHONE_TYPES.length; i++) {
            if (types.contains(PHONE_TYPES[i])) {
                struct.addPhone(PHONE_CONTACT_TYPES[i], number, null, primary);
                added = true;
            }
        }
        if (!added) {
            String label = null;
            for (String type : types) {
                if (type.startsWith("X-") && !type.equals("X-OTHER")) {
                    label = type;
                }
            }
            struct.addPhone(label == null ? ContactType.TYPE_OTHER : ContactType.TYPE_CUSTOM,
                    number, label, primary);
        }
    }
}
