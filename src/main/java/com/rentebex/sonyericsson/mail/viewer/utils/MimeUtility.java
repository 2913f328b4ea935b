package com.rentebex.sonyericsson.mail.viewer.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.james.mime4j.decoder.Base64InputStream;
import org.apache.james.mime4j.decoder.QuotedPrintableInputStream;
import org.apache.james.mime4j.util.MimeUtil;
import org.w3c.www.mime.MimeType;

/**
 * MIME helpers of the .eml viewer.
 */
public final class MimeUtility {

    private MimeUtility() {
    }

    /**
     * The charset parameter of the type, or null.
     */
    public static String getCharset(MimeType type) {
        return type.getParameterValue("charset");
    }

    /**
     * The stream decoded from base64 or quoted-printable; other encodings, or none, are returned
     * as they are.
     */
    public static InputStream decodeBody(InputStream in, String transferEncoding) {
        if (in != null && transferEncoding != null) {
            String encoding = transferEncoding.trim();
            if (MimeUtil.isBase64Encoding(encoding)) {
                return new Base64InputStream(in);
            }
            if (MimeUtil.isQuotedPrintableEncoded(encoding)) {
                return new QuotedPrintableInputStream(in);
            }
        }
        return in;
    }

    /**
     * Decodes the part into the file at path. Without overwrite an existing file is kept as it
     * is. Returns false when the file could not be written.
     */
    public static boolean saveFile(InputStream in, String path, String transferEncoding,
            boolean overwrite) {
        File file = new File(path);
        if (!overwrite && file.exists()) {
            return true;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            IOUtils.copy(decodeBody(in, transferEncoding), out);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * A parameter of a header value, such as filename in
     * {@code attachment; filename="a b.txt"}, unquoted; null when absent.
     */
    public static String getHeaderParameter(String header, String name) {
        Map<?, ?> params = MimeUtil.getHeaderParams(header);
        return (String) params.get(name.toLowerCase());
    }
}
