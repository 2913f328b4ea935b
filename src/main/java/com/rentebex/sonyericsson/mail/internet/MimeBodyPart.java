package com.rentebex.sonyericsson.mail.internet;

import com.rentebex.sonyericsson.mail.Body;
import com.rentebex.sonyericsson.mail.MessagingException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A MIME entity: its header fields in order, then its body. MimeMessage keeps its own headers and
 * body in one of these too.
 */
public class MimeBodyPart {

    /**
     * Name and value pairs, values unfolded.
     */
    final ArrayList<String[]> mHeaders = new ArrayList<String[]>();
    Body mBody;

    public MimeBodyPart(Body body) throws MessagingException {
        this(body, null);
    }

    public MimeBodyPart(Body body, String mimeType) throws MessagingException {
        if (mimeType != null) {
            setHeader("Content-Type", mimeType);
        }
        setBody(body);
    }

    /**
     * A multipart sets Content-Type to its own type. A TextBody, which writes base64 UTF-8, adds
     * the charset to the type (text/plain when there is none) and base64 as the transfer encoding.
     * Other bodies leave the content headers to the caller.
     */
    public void setBody(Body body) throws MessagingException {
        mBody = body;
        if (body instanceof MimeMultipart) {
            setHeader("Content-Type", ((MimeMultipart) body).getContentType());
        } else if (body instanceof TextBody) {
            String type = getHeader("Content-Type");
            if (type == null) {
                type = "text/plain";
            }
            if (type.toLowerCase().indexOf("charset=") < 0) {
                type += "; charset=utf-8";
            }
            setHeader("Content-Type", type);
            setHeader("Content-Transfer-Encoding", "base64");
        }
    }

    public Body getBody() {
        return mBody;
    }

    /**
     * Replaces every field of that name (any case) by one.
     */
    public void setHeader(String name, String value) throws MessagingException {
        removeHeader(name);
        addHeader(name, value);
    }

    public void addHeader(String name, String value) throws MessagingException {
        mHeaders.add(new String[] {
                name, value
        });
    }

    void removeHeader(String name) {
        for (Iterator<String[]> it = mHeaders.iterator(); it.hasNext();) {
            if (it.next()[0].equalsIgnoreCase(name)) {
                it.remove();
            }
        }
    }

    /**
     * The first value of the field, or null.
     */
    String getHeader(String name) {
        for (String[] header : mHeaders) {
            if (header[0].equalsIgnoreCase(name)) {
                return header[1];
            }
        }
        return null;
    }

    /**
     * Header fields, folded at blanks to lines of about 76 characters, then an empty line and the
     * body. Fields are written as UTF-8.
     */
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        StringBuilder sb = new StringBuilder();
        for (String[] header : mHeaders) {
            String line = header[0] + ": " + header[1];
            // A fold never falls at the blank after the colon, nor at the blank that starts a
            // continuation line.
            int first = header[0].length() + 1;
            while (line.length() > 76) {
                int blank = line.lastIndexOf(' ', 76);
                if (blank <= first) {
                    blank = line.indexOf(' ', 77);
                }
                if (blank < 0) {
                    break;
                }
                sb.append(line, 0, blank).append("\r\n");
                line = line.substring(blank);
                first = 0;
            }
            sb.append(line).append("\r\n");
        }
        sb.append("\r\n");
        out.write(sb.toString().getBytes("UTF-8"));
        if (mBody != null) {
            mBody.writeTo(out);
        }
    }
}
