package com.rentebex.sonyericsson.mail.internet;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.Body;
import com.rentebex.sonyericsson.mail.Message;
import com.rentebex.sonyericsson.mail.MessagingException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.apache.james.mime4j.MimeException;
import org.apache.james.mime4j.descriptor.BodyDescriptor;
import org.apache.james.mime4j.parser.MimeTokenStream;

/**
 * An RFC 822 message: built field by field and written for sending, or parsed from a stream.
 */
public class MimeMessage extends Message {

    private final MimeBodyPart mPart;
    private final boolean mBodyOnly;

    public MimeMessage() {
        this(false);
    }

    /**
     * With bodyOnly the message is written without a Message-ID, as the bare entity (content
     * headers and body) that S/MIME signs or encrypts.
     */
    public MimeMessage(boolean bodyOnly) {
        mBodyOnly = bodyOnly;
        try {
            mPart = new MimeBodyPart(null);
        } catch (MessagingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Parses a message. Each leaf body is kept decoded in a BinaryTempFileBody; a multipart body
     * becomes a MimeMultipart of MimeBodyParts. An attached message/rfc822 stays one leaf.
     */
    public MimeMessage(InputStream in) throws IOException, MessagingException {
        this(false);
        MimeTokenStream parser = new MimeTokenStream();
        parser.setRecursionMode(MimeTokenStream.M_NO_RECURSE);
        parser.parse(in);
        // The innermost open entity: a MimeBodyPart, or the MimeMultipart whose parts come next.
        LinkedList<Object> open = new LinkedList<Object>();
        try {
            for (int state = parser.getState(); state != MimeTokenStream.T_END_OF_STREAM;
                    state = parser.next()) {
                switch (state) {
                    case MimeTokenStream.T_START_MESSAGE:
                        open.push(mPart);
                        break;
                    case MimeTokenStream.T_START_BODYPART:
                        MimeBodyPart part = new MimeBodyPart(null);
                        ((MimeMultipart) open.peek()).addBodyPart(part);
                        open.push(part);
                        break;
                    case MimeTokenStream.T_FIELD:
                        ((MimeBodyPart) open.peek()).addHeader(parser.getFieldName(),
                                parser.getFieldValue().replaceAll("\r?\n(?=[ \t])", "").trim());
                        break;
                    case MimeTokenStream.T_START_MULTIPART:
                        BodyDescriptor descriptor = parser.getBodyDescriptor();
                        MimeMultipart multipart = new MimeMultipart();
                        multipart.setSubType(descriptor.getSubType());
                        multipart.mBoundary = descriptor.getBoundary();
                        ((MimeBodyPart) open.peek()).mBody = multipart;
                        open.push(multipart);
                        break;
                    case MimeTokenStream.T_BODY:
                        ((MimeBodyPart) open.peek()).mBody =
                                new BinaryTempFileBody(parser.getDecodedInputStream());
                        break;
                    case MimeTokenStream.T_END_MULTIPART:
                    case MimeTokenStream.T_END_BODYPART:
                    case MimeTokenStream.T_END_MESSAGE:
                        open.pop();
                        break;
                    default:
                        break;
                }
            }
        } catch (MimeException e) {
            throw new MessagingException("Unable to parse message", e);
        }
    }

    public void setFrom(Address from) throws MessagingException {
        setHeader("From", toHeaderValue(new Address[] {
                from
        }));
    }

    /**
     * A null or empty array removes the field.
     */
    public void setRecipients(RecipientType type, Address[] addresses) throws MessagingException {
        if (addresses == null || addresses.length == 0) {
            mPart.removeHeader(headerName(type));
        } else {
            setHeader(headerName(type), toHeaderValue(addresses));
        }
    }

    /**
     * Never null: a missing field gives an empty array.
     */
    public Address[] getRecipients(RecipientType type) throws MessagingException {
        return Address.parse(mPart.getHeader(headerName(type)));
    }

    /**
     * A subject that is not plain ASCII is written as RFC 2047 encoded words; null removes it.
     */
    public void setSubject(String subject) throws MessagingException {
        if (subject == null) {
            mPart.removeHeader("Subject");
        } else {
            setHeader("Subject", encodeWords(subject));
        }
    }

    public void setSentDate(Date date) throws MessagingException {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        setHeader("Date", format.format(date));
    }

    public void setHeader(String name, String value) throws MessagingException {
        mPart.setHeader(name, value);
    }

    public void addHeader(String name, String value) throws MessagingException {
        mPart.addHeader(name, value);
    }

    /**
     * A MimeMultipart or a TextBody also sets the content headers (see MimeBodyPart.setBody).
     */
    public void setBody(Body body) throws MessagingException {
        mPart.setBody(body);
    }

    public Body getBody() {
        return mPart.getBody();
    }

    /**
     * Writes the message; unless body only, a Message-ID on the sender's domain is added first
     * when none is set.
     */
    public void writeTo(OutputStream out) throws IOException, MessagingException {
        if (!mBodyOnly && mPart.getHeader("Message-ID") == null) {
            Address[] from = Address.parse(mPart.getHeader("From"));
            String domain = from.length > 0
                    ? from[0].getAddress().substring(from[0].getAddress().indexOf('@') + 1)
                    : "localhost";
            setHeader("Message-ID", "<" + UUID.randomUUID() + "@" + domain + ">");
        }
        mPart.writeTo(out);
    }

    /**
     * For a header parameter such as an attachment name: text that is not plain printable ASCII
     * becomes one RFC 2047 "Q" encoded word of its UTF-8 bytes; other text is returned as it is.
     */
    public static String encodeQPrintable(String text) {
        if (text == null || isPlainAscii(text)) {
            return text;
        }
        StringBuilder sb = new StringBuilder("=?UTF-8?Q?");
        for (byte b : utf8(text)) {
            int c = b & 0xff;
            if (c == ' ') {
                sb.append('_');
            } else if (c > ' ' && c < 0x7f && "=?_\"".indexOf(c) < 0) {
                sb.append((char) c);
            } else {
                sb.append('=').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
            }
        }
        return sb.append("?=").toString();
    }

    private static String headerName(RecipientType type) {
        switch (type) {
            case TO:
                return "To";
            case CC:
                return "Cc";
            default:
                return "Bcc";
        }
    }

    /**
     * "a@x.com, Name <b@y.org>"; names that are not plain ASCII are encoded.
     */
    private static String toHeaderValue(Address[] addresses) {
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            String personal = address.getPersonal();
            if (personal == null || isPlainAscii(personal)) {
                sb.append(address.toString());
            } else {
                sb.append(encodeWords(personal)).append(" <").append(address.getAddress()).append('>');
            }
        }
        return sb.toString();
    }

    /**
     * Plain ASCII text as it is; else RFC 2047 "B" encoded words of at most 45 UTF-8 bytes each
     * (75 characters), never splitting a character, separated by blanks.
     */
    private static String encodeWords(String text) {
        if (isPlainAscii(text)) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            while (end < text.length()) {
                int next = text.offsetByCodePoints(end, 1);
                if (utf8(text.substring(start, next)).length > 45) {
                    break;
                }
                end = next;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append("=?UTF-8?B?")
                    .append(Base64.encodeBase64String(utf8(text.substring(start, end))))
                    .append("?=");
            start = end;
        }
        return sb.toString();
    }

    /**
     * Printable ASCII and blanks only, and no "=?" that a reader would take for an encoded word.
     */
    private static boolean isPlainAscii(String text) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c < ' ' && c != '\t') || c >= 0x7f) {
                return false;
            }
        }
        return text.indexOf("=?") < 0;
    }

    private static byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
