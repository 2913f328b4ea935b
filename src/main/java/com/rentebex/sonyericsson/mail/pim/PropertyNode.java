package com.rentebex.sonyericsson.mail.pim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One property of a vCard record, as VDataBuilder fills it: the name, the decoded value (joined
 * with ';' when the value is structured), each decoded part, the parameters and, for BASE64 data,
 * the bytes.
 */
public class PropertyNode {

    public String propName;

    public String propValue;

    public List<String> propValue_vector = new ArrayList<String>();

    public byte[] propValue_bytes;

    /** Parameters other than TYPE, keyed by upper-case name (ENCODING, CHARSET, VALUE ...). */
    public Map<String, String> paramMap = new HashMap<String, String>();

    /** TYPE parameter values in upper case (HOME, WORK, CELL, PREF ...). */
    public Set<String> paramMap_TYPE = new HashSet<String>();

    public PropertyNode() {
    }

    public PropertyNode(String propName, String propValue) {
        this.propName = propName;
        this.propValue = propValue;
        propValue_vector.add(propValue);
    }

    /**
     * A one-line form of the name, the TYPE values and the decoded value, such as
     * "X-MS-IMADDRESS;TYPE=WORK:bob@example.com". decode reads it back.
     */
    public String encode() {
        StringBuilder builder = new StringBuilder(propName);
        for (String type : paramMap_TYPE) {
            builder.append(";TYPE=").append(type);
        }
        builder.append(':');
        if (propValue != null) {
            builder.append(propValue);
        }
        return builder.toString();
    }

    /**
     * Reads the form encode writes. Everything after the first ':' is the value. Returns null when
     * the text has no ':'.
     */
    public static PropertyNode decode(String encoded) {
        int colon = encoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String[] head = encoded.substring(0, colon).split(";");
        PropertyNode node = new PropertyNode(head[0], encoded.substring(colon + 1));
        for (int i = 1; i < head.length; i++) {
            if (head[i].startsWith("TYPE=")) {
                node.paramMap_TYPE.add(head[i].substring(5));
            }
        }
        return node;
    }
}
