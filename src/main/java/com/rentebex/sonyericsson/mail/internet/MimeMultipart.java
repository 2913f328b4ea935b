package com.rentebex.sonyericsson.mail.internet;

import com.rentebex.sonyericsson.mail.Body;
import com.rentebex.sonyericsson.mail.MessagingException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.james.mime4j.util.MimeUtil;

/**
 * A multipart body: its parts between boundary lines. The subtype is "mixed" unless set.
 */
public class MimeMultipart implements Body {

    String mBoundary = MimeUtil.createUniqueBoundary();
    private String mSubType = "mixed";
    private final ArrayList<MimeBodyPart> mParts = new ArrayList<MimeBodyPart>();

    public void setSubType(String subType) {
        mSubType = subType;
    }

    public void addBodyPart(MimeBodyPart part) {
        mParts.add(part);
    }

    public String getContentType() {
        return "multipart/" + mSubType + "; boundary=\"" + mBoundary + "\"";
    }

    /**
     * The multipart as it is written into the message.
     */
    public InputStream getInputStream() throws MessagingException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writeTo(out);
        } catch (IOException e) {
            throw new MessagingException("Unable to write multipart", e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    public void writeTo(OutputStream out) throws IOException, MessagingException {
        for (MimeBodyPart part : mParts) {
            out.write(("--" + mBoundary + "\r\n").getBytes("US-ASCII"));
            part.writeTo(out);
            out.write("\r\n".getBytes("US-ASCII"));
        }
        out.write(("--" + mBoundary + "--\r\n").getBytes("US-ASCII"));
    }
}
