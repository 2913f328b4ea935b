package com.rentebex.sonyericsson.mail.pim;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/**
 * Builds one VNode per record and one PropertyNode per property from the parser's calls. Values
 * are decoded here: BASE64 (or "b") data into propValue_bytes, quoted-printable text into bytes
 * read in the CHARSET parameter, and other text, which may arrive one char per byte, read again
 * in that charset (UTF-8 by default), with vCard backslash escapes undone.
 */
public class VDataBuilder implements VBuilder {

    public List<VNode> vNodeList = new ArrayList<VNode>();

    private VNode mCurrentVNode;

    private PropertyNode mCurrentPropNode;

    private String mCurrentParamType;

    public void start() {
    }

    public void end() {
    }

    public void startRecord(String type) {
        mCurrentVNode = new VNode();
        mCurrentVNode.VName = type;
        vNodeList.add(mCurrentVNode);
    }

    public void endRecord() {
        mCurrentVNode.parseStatus = 0;
        mCurrentVNode = null;
    }

    public void startProperty() {
        mCurrentPropNode = new PropertyNode();
    }

    public void endProperty() {
        mCurrentVNode.propList.add(mCurrentPropNode);
        mCurrentPropNode = null;
    }

    public void propertyGroup(String group) {
    }

    public void propertyName(String name) {
        mCurrentPropNode.propName = name.toUpperCase(Locale.US);
    }

    public void propertyParamType(String paramType) {
        mCurrentParamType = paramType.toUpperCase(Locale.US);
    }

    public void propertyParamValue(String paramValue) {
        if ("TYPE".equals(mCurrentParamType)) {
            mCurrentPropNode.paramMap_TYPE.add(paramValue.toUpperCase(Locale.US));
        } else {
            mCurrentPropNode.paramMap.put(mCurrentParamType, paramValue);
        }
    }

    public void propertyValues(List<String> values) {
        PropertyNode node = mCurrentPropNode;
        String encoding = node.paramMap.get("ENCODING");
        String charset = node.paramMap.get("CHARSET");
        if (encoding != null && (encoding.equalsIgnoreCase("BASE64") || encoding.equalsIgnoreCase("B"))) {
            String data = String.join("", values);
            node.propValue_bytes = Base64.getMimeDecoder().decode(data.replaceAll("\\s", ""));
            node.propValue_vector.addAll(values);
            node.propValue = data;
            return;
        }
        boolean quotedPrintable = "QUOTED-PRINTABLE".equalsIgnoreCase(encoding);
        for (String value : values) {
            String decoded;
            if (quotedPrintable) {
                decoded = VCardUtils.decodeBytes(VCardUtils.decodeQuotedPrintable(value), charset);
            } else {
                decoded = value;
                if (VCardUtils.isByteString(value)) {
                    decoded = VCardUtils.decodeBytes(value.getBytes(StandardCharsets.ISO_8859_1), charset);
                }
                decoded = unescape(decoded);
            }
            node.propValue_vector.add(decoded);
        }
        node.propValue = String.join(";", node.propValue_vector);
    }

    /** Undoes the escapes "\\", "\;", "\," and "\n" (or "\N"). */
    private static String unescape(String value) {
        if (value.indexOf('\\') < 0) {
            return value;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            char next = i + 1 < value.length() ? value.charAt(i + 1) : 0;
            if (c == '\\' && "\\;,nN".indexOf(next) >= 0) {
                builder.append(next == 'n' || next == 'N' ? '\n' : next);
                i++;
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }
}
