package com.rentebex.sonyericsson.mail.pim.vcard;

import com.rentebex.sonyericsson.mail.pim.VBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reads vCard 2.1 and 3.0 text (RFC 2425/2426 and the vCard 2.1 specification) and reports each
 * record and property to a VBuilder. Lines may end in CRLF, LF or CR. A line that starts with a
 * space or tab continues the one before it (the break and that one character are dropped). A
 * quoted-printable value continues while its line ends in '=', and a 2.1 BASE64 value continues
 * over the following lines up to an empty line. Values are split at each ';' not escaped by '\'.
 */
public class VCardParser {

    private String[] mLines;

    private int mIndex;

    public VCardParser() {
    }

    /**
     * Returns false when the text holds something other than empty lines outside
     * BEGIN:VCARD/END:VCARD, or a record is not closed. Throws VCardNestedException for a record
     * inside a record and VCardVersionException for a version other than 2.1 and 3.0.
     */
    public boolean parse(String vcardText, VBuilder builder) throws VCardException {
        mLines = vcardText.split("\r\n|\r|\n", -1);
        mIndex = 0;
        boolean inRecord = false;
        boolean version21 = true;
        builder.start();
        String line;
        while ((line = nextLogicalLine()) != null) {
            if (line.trim().length() == 0) {
                continue;
            }
            int colon = findColon(line);
            if (colon < 0) {
                return false;
            }
            String[] head = splitUnquoted(line.substring(0, colon), ';');
            String name = head[0];
            int dot = name.lastIndexOf('.');
            String group = dot >= 0 ? name.substring(0, dot) : null;
            name = name.substring(dot + 1).trim().toUpperCase(Locale.US);
            String value = line.substring(colon + 1);

            if (name.equals("BEGIN")) {
                if (inRecord) {
                    throw new VCardNestedException("a record inside a record is not supported");
                }
                inRecord = true;
                version21 = true;
                builder.startRecord(value.trim().toUpperCase(Locale.US));
                continue;
            }
            if (!inRecord) {
                return false;
            }
            if (name.equals("END")) {
                builder.endRecord();
                inRecord = false;
                continue;
            }
            if (name.equals("VERSION")) {
                if (!value.trim().equals("2.1") && !value.trim().equals("3.0")) {
                    throw new VCardVersionException("unsupported vCard version " + value);
                }
                version21 = value.trim().equals("2.1");
            }

            builder.startProperty();
            if (group != null) {
                builder.propertyGroup(group);
            }
            builder.propertyName(name);
            String encoding = null;
            for (int i = 1; i < head.length; i++) {
                String param = head[i].trim();
                int equals = param.indexOf('=');
                String type;
                String values;
                if (equals < 0) {
                    // vCard 2.1 allows a bare value; an encoding name stands for ENCODING=...
                    values = param;
                    type = isEncoding(param) ? "ENCODING" : "TYPE";
                } else {
                    type = param.substring(0, equals).trim().toUpperCase(Locale.US);
                    values = param.substring(equals + 1).trim();
                }
                for (String paramValue : splitUnquoted(values, ',')) {
                    paramValue = unquote(paramValue.trim());
                    if (type.equals("ENCODING")) {
                        encoding = paramValue.toUpperCase(Locale.US);
                    }
                    builder.propertyParamType(type);
                    builder.propertyParamValue(paramValue);
                }
            }

            if ("QUOTED-PRINTABLE".equals(encoding)) {
                while (value.endsWith("=") && mIndex < mLines.length) {
                    value = value.substring(0, value.length() - 1) + mLines[mIndex++];
                }
            } else if (version21 && ("BASE64".equals(encoding) || "B".equals(encoding))) {
                while (mIndex < mLines.length && mLines[mIndex].trim().length() > 0
                        && mLines[mIndex].indexOf(':') < 0) {
                    value += mLines[mIndex++].trim();
                }
            }

            builder.propertyValues(splitEscaped(value));
            builder.endProperty();
        }
        builder.end();
        return !inRecord;
    }

    /** The next physical line joined with the folded lines that follow it; null at the end. */
    private String nextLogicalLine() {
        if (mIndex >= mLines.length) {
            return null;
        }
        StringBuilder line = new StringBuilder(mLines[mIndex++]);
        while (mIndex < mLines.length && mLines[mIndex].length() > 0
                && (mLines[mIndex].charAt(0) == ' ' || mLines[mIndex].charAt(0) == '\t')) {
            line.append(mLines[mIndex++].substring(1));
        }
        return line.toString();
    }

    private static boolean isEncoding(String param) {
        String upper = param.toUpperCase(Locale.US);
        return upper.equals("QUOTED-PRINTABLE") || upper.equals("BASE64") || upper.equals("8BIT")
                || upper.equals("7BIT");
    }

    /** The first ':' that is not inside a double-quoted parameter value, or -1. */
    private static int findColon(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private static String[] splitUnquoted(String text, char separator) {
        List<String> parts = new ArrayList<String>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == separator && !quoted) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[parts.size()]);
    }

    private static String unquote(String text) {
        if (text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"")) {
            return text.substring(1, text.length() - 1);
        }
        return text;
    }

    /** Splits at each ';' that no '\' escapes; the escapes stay for the builder to undo. */
    private static List<String> splitEscaped(String value) {
        List<String> parts = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == ';') {
                parts.add(value.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(value.substring(start));
        return parts;
    }
}
