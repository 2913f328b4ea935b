/*
 * Stand-in for an Exchange ActiveSync server (test support, not part of the app): reads a stored
 * message (RFC 822, parsed with apache-mime4j) into the Email fields, the body in the form the
 * device asks for, its attachments and a meeting request; and composes replies and forwards.
 */
package easserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.james.mime4j.decoder.DecoderUtil;
import org.apache.james.mime4j.field.ContentTypeField;
import org.apache.james.mime4j.field.Field;
import org.apache.james.mime4j.field.address.AddressList;
import org.apache.james.mime4j.field.address.Mailbox;
import org.apache.james.mime4j.field.address.MailboxList;
import org.apache.james.mime4j.field.address.NamedMailbox;
import org.apache.james.mime4j.message.BinaryBody;
import org.apache.james.mime4j.message.Body;
import org.apache.james.mime4j.message.Entity;
import org.apache.james.mime4j.message.Message;
import org.apache.james.mime4j.message.Multipart;
import org.apache.james.mime4j.message.TextBody;
import org.apache.james.mime4j.util.MessageUtils;
import org.kxml2.kdom.Element;

final class MailMime {
    /** A UTC TIME_ZONE_INFORMATION blob, as EAS carries time zones. */
    static final String UTC_TIME_ZONE = Base64.getEncoder().encodeToString(new byte[172]);

    static final class Part {
        String name;
        String contentType;
        String contentId;
        boolean inline;
        byte[] data;
    }

    final byte[] mime;
    final Message message;
    String text;
    String html;
    String calendar;
    final List<Part> attachments = new ArrayList<Part>();

    MailMime(byte[] mime) throws IOException {
        this.mime = mime;
        message = new Message(new java.io.ByteArrayInputStream(mime));
        walk(message);
    }

    private void walk(Entity entity) throws IOException {
        Body body = entity.getBody();
        if (body instanceof Multipart) {
            for (Object part : ((Multipart) body).getBodyParts()) {
                walk((Entity) part);
            }
            return;
        }
        String type = entity.getMimeType();
        String disposition = header(entity, "Content-Disposition");
        String name = parameter(disposition, "filename");
        ContentTypeField ct = (ContentTypeField) entity.getHeader().getField(Field.CONTENT_TYPE);
        if (name == null && ct != null) {
            name = ct.getParameter("name");
        }
        boolean attached = name != null || (disposition != null && disposition.toLowerCase().startsWith("attachment"));
        if (!attached && body instanceof TextBody && type.equals("text/plain") && text == null) {
            text = read((TextBody) body);
        } else if (!attached && body instanceof TextBody && type.equals("text/html") && html == null) {
            html = read((TextBody) body);
        } else if (!attached && body instanceof TextBody && type.equals("text/calendar")) {
            calendar = read((TextBody) body);
        } else {
            Part part = new Part();
            part.name = name != null ? DecoderUtil.decodeEncodedWords(name) : "attachment";
            part.contentType = type;
            String id = header(entity, "Content-ID");
            part.contentId = id == null ? null : id.replaceAll("[<>]", "").trim();
            part.inline = disposition != null && disposition.toLowerCase().startsWith("inline");
            if (body instanceof Message) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    ((Message) body).writeTo(out, MessageUtils.LENIENT);
                } catch (org.apache.james.mime4j.MimeException e) {
                    throw new IOException(e);
                }
                part.data = out.toByteArray();
            } else {
                part.data = body instanceof TextBody ? read((TextBody) body).getBytes(StandardCharsets.UTF_8)
                        : readAll(((BinaryBody) body).getInputStream());
            }
            attachments.add(part);
        }
    }

    private static String read(TextBody body) throws IOException {
        StringBuilder sb = new StringBuilder();
        Reader r = body.getReader();
        char[] buf = new char[4096];
        for (int n; (n = r.read(buf)) > 0;) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static String header(Entity entity, String name) {
        Field f = entity.getHeader().getField(name);
        return f == null ? null : DecoderUtil.decodeEncodedWords(f.getBody().replaceAll("\r?\n[ \t]+", " ").trim());
    }

    String header(String name) {
        return header(message, name);
    }

    private static String parameter(String value, String name) {
        if (value == null) {
            return null;
        }
        Matcher m = Pattern.compile(name + "\\*?=\\s*(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE).matcher(value);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(1)) : null;
    }

    /** The plain addresses of To, Cc and Bcc (or of one header). */
    List<String> addresses(String... headers) {
        List<String> list = new ArrayList<String>();
        for (String h : headers) {
            for (Mailbox m : mailboxes(header(h))) {
                list.add(m.getLocalPart() + "@" + m.getDomain());
            }
        }
        return list;
    }

    static List<Mailbox> mailboxes(String value) {
        List<Mailbox> list = new ArrayList<Mailbox>();
        if (value != null && !value.isEmpty()) {
            try {
                MailboxList boxes = AddressList.parse(value).flatten();
                for (int i = 0; i < boxes.size(); i++) {
                    list.add(boxes.get(i));
                }
            } catch (Exception e) {
                // not an address list: no addresses
            }
        }
        return list;
    }

    String plainText() {
        return text != null ? text : html != null ? html.replaceAll("(?s)<(style|script)[^>]*>.*?</\\1>", "").replaceAll("<[^>]+>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    String htmlText() {
        return html != null ? html : "<html><body><pre>" + plainText().replace("&", "&amp;").replace("<", "&lt;")
                .replace(">", "&gt;") + "</pre></body></html>";
    }

    /** The Email class ApplicationData of a stored message, with its body as the options ask. */
    static Element applicationData(Store.Item item, Element options) throws IOException {
        MailMime m = new MailMime(item.mime);
        String subject = m.header("Subject") != null ? m.header("Subject") : "";
        StringBuilder displayTo = new StringBuilder();
        for (Mailbox box : mailboxes(m.header("To"))) {
            displayTo.append(displayTo.length() > 0 ? "; " : "").append(box instanceof NamedMailbox
                    ? ((NamedMailbox) box).getName() : box.getLocalPart() + "@" + box.getDomain());
        }
        Element data = Dom.el(Dom.AIR_SYNC, "ApplicationData",
                Dom.el(Dom.EMAIL, "To", m.header("To") != null ? m.header("To") : ""),
                m.header("Cc") != null ? Dom.el(Dom.EMAIL, "CC", m.header("Cc")) : null,
                Dom.el(Dom.EMAIL, "From", m.header("From") != null ? m.header("From") : ""),
                Dom.el(Dom.EMAIL, "Subject", subject),
                m.header("Reply-To") != null ? Dom.el(Dom.EMAIL, "ReplyTo", m.header("Reply-To")) : null,
                Dom.el(Dom.EMAIL, "DateReceived", Store.iso(item.received)),
                Dom.el(Dom.EMAIL, "DisplayTo", displayTo.toString()),
                Dom.el(Dom.EMAIL, "ThreadTopic", topic(subject)),
                Dom.el(Dom.EMAIL, "Importance", importance(m.header("Importance"), m.header("X-Priority"))),
                Dom.el(Dom.EMAIL, "Read", item.read ? "1" : "0"));
        if (!m.attachments.isEmpty()) {
            Element attachments = Dom.el(Dom.AIR_SYNC_BASE, "Attachments");
            for (int i = 0; i < m.attachments.size(); i++) {
                Part p = m.attachments.get(i);
                // Each attachment is sent with Method 1 (a normal attachment), even when it is an
                // attached message. Exchange sends an embedded message as Method 5.
                Dom.add(attachments, Dom.el(Dom.AIR_SYNC_BASE, "Attachment",
                        Dom.el(Dom.AIR_SYNC_BASE, "DisplayName", p.name),
                        Dom.el(Dom.AIR_SYNC_BASE, "FileReference", item.serverId + ":" + (i + 1)),
                        Dom.el(Dom.AIR_SYNC_BASE, "Method", "1"),
                        Dom.el(Dom.AIR_SYNC_BASE, "EstimatedDataSize", String.valueOf(p.data.length)),
                        p.contentId != null ? Dom.el(Dom.AIR_SYNC_BASE, "ContentId", p.contentId) : null,
                        p.inline ? Dom.el(Dom.AIR_SYNC_BASE, "IsInline", "1") : null));
            }
            Dom.add(data, attachments);
        }
        Dom.add(data, m.body(options));
        String messageClass = "IPM.Note";
        Element meeting = null;
        if (m.calendar != null) {
            Map<String, String> event = vevent(m.calendar);
            String method = event.getOrDefault("METHOD", "REQUEST").toUpperCase();
            if (method.equals("REQUEST")) {
                messageClass = "IPM.Schedule.Meeting.Request";
                meeting = meetingRequest(event);
            } else if (method.equals("CANCEL")) {
                messageClass = "IPM.Schedule.Meeting.Canceled";
                meeting = meetingRequest(event);
            } else if (method.equals("REPLY")) {
                String state = event.getOrDefault("PARTSTAT", "ACCEPTED");
                messageClass = "IPM.Schedule.Meeting.Resp." + (state.equals("DECLINED") ? "Neg" : state.equals("TENTATIVE") ? "Tent" : "Pos");
            }
        } else if (m.message.isMimeType("multipart/signed") || m.message.isMimeType("application/pkcs7-mime")) {
            messageClass = m.message.isMimeType("multipart/signed") ? "IPM.Note.SMIME.MultipartSigned" : "IPM.Note.SMIME";
        }
        Dom.add(data, Dom.el(Dom.EMAIL, "MessageClass", messageClass));
        Dom.add(data, meeting);
        // InternetCPID is always 65001 (UTF-8), whatever charset the message declares. Exchange
        // reports the message's own code page.
        Dom.add(data, Dom.el(Dom.EMAIL, "InternetCPID", "65001"));
        Dom.add(data, item.flag != null ? Dom.copy(item.flag) : Dom.el(Dom.EMAIL, "Flag"));
        Dom.add(data, Dom.el(Dom.EMAIL, "ContentClass", "urn:content-classes:message"));
        Dom.add(data, Dom.el(Dom.AIR_SYNC_BASE, "NativeBodyType", m.html != null ? "2" : "1"));
        Dom.add(data, Dom.el(Dom.EMAIL2, "ConversationId", conversation(subject)));
        if (item.lastVerb != 0) {
            Dom.add(data, Dom.el(Dom.EMAIL2, "LastVerbExecuted", String.valueOf(item.lastVerb)));
            Dom.add(data, Dom.el(Dom.EMAIL2, "LastVerbExecutionTime", Store.iso(item.lastVerbTime)));
        }
        if (item.categories != null) {
            Dom.add(data, Dom.copy(item.categories));
        }
        return data;
    }

    private static String importance(String importance, String priority) {
        String v = importance != null ? importance.toLowerCase() : "";
        if (v.startsWith("high") || (priority != null && (priority.startsWith("1") || priority.startsWith("2")))) {
            return "2";
        }
        if (v.startsWith("low") || (priority != null && (priority.startsWith("4") || priority.startsWith("5")))) {
            return "0";
        }
        return "1";
    }

    static String topic(String subject) {
        return subject.replaceAll("^(?i)((re|fw|fwd|aw|wg)\\s*:\\s*)+", "");
    }

    /** The conversation of a message: a digest of its topic, base64. */
    static String conversation(String subject) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(topic(subject).toLowerCase().getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(d);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The AirSyncBase Body for these options: the whole message (type 4) when MIME is asked for
     * and allowed, else the mail's own type (HTML 2 when it has an HTML part, else plain text 1)
     * when a BodyPreference names it, else the first of HTML or plain text that one names.
     */
    Element body(Element options) {
        List<Element> preferences = Dom.children(options, "BodyPreference");
        int mimeSupport = Dom.integer(options, "MIMESupport", 0);
        boolean signed = message.isMimeType("multipart/signed") || message.isMimeType("application/pkcs7-mime");
        int own = html != null ? 2 : 1;
        boolean ownListed = false;
        for (Element p : preferences) {
            ownListed |= Dom.integer(p, "Type", 1) == own;
        }
        for (Element p : preferences) {
            int type = Dom.integer(p, "Type", 1);
            if (type == 4 && (mimeSupport == 2 || (mimeSupport == 1 && signed))) {
                return body(4, new String(mime, StandardCharsets.UTF_8), p);
            }
            if (ownListed && type != own) {
                continue;
            }
            if (type == 2) {
                return body(2, htmlText(), p);
            }
            if (type == 1) {
                return body(1, plainText(), p);
            }
        }
        return body(1, plainText(), null);
    }

    /** A Body element holding data, cut to the preference's TruncationSize (or left out: AllOrNone). */
    static Element body(int type, String data, Element preference) {
        int size = data.getBytes(StandardCharsets.UTF_8).length;
        int limit = Dom.integer(preference, "TruncationSize", -1);
        boolean truncated = limit >= 0 && size > limit;
        String sent = data;
        if (truncated) {
            sent = Dom.integer(preference, "AllOrNone", 0) == 1 ? null : cut(data, limit);
        }
        int preview = Dom.integer(preference, "Preview", 0);
        String plain = type == 2 ? data.replaceAll("<[^>]+>", "") : data;
        return Dom.el(Dom.AIR_SYNC_BASE, "Body",
                Dom.el(Dom.AIR_SYNC_BASE, "Type", String.valueOf(type)),
                Dom.el(Dom.AIR_SYNC_BASE, "EstimatedDataSize", String.valueOf(size)),
                truncated ? Dom.el(Dom.AIR_SYNC_BASE, "Truncated", "1") : null,
                sent != null ? Dom.el(Dom.AIR_SYNC_BASE, "Data", sent) : null,
                preview > 0 && type != 4 ? Dom.el(Dom.AIR_SYNC_BASE, "Preview", plain.substring(0, Math.min(preview, plain.length()))) : null);
    }

    /** The longest start of text that fits in limit bytes of UTF-8. */
    static String cut(String text, int limit) {
        int bytes = 0;
        for (int i = 0; i < text.length(); i++) {
            bytes += String.valueOf(text.charAt(i)).getBytes(StandardCharsets.UTF_8).length;
            if (bytes > limit) {
                return text.substring(0, i);
            }
        }
        return text;
    }

    /** The properties of the VEVENT of an iCalendar text (and its METHOD), unfolded. */
    static Map<String, String> vevent(String ical) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        boolean inEvent = false;
        for (String line : ical.replaceAll("\r?\n[ \t]", "").split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon);
            String value = line.substring(colon + 1);
            String key = name.contains(";") ? name.substring(0, name.indexOf(';')) : name;
            if (line.equals("BEGIN:VEVENT")) {
                inEvent = true;
            } else if (line.equals("END:VEVENT")) {
                inEvent = false;
            } else if (key.equals("METHOD") || (inEvent && !map.containsKey(key))) {
                map.put(key, key.equals("ORGANIZER") || key.equals("ATTENDEE") ? value.replaceFirst("(?i)mailto:", "") : value);
                if (name.contains("VALUE=DATE") && !value.contains("T")) {
                    map.put(key, value + "T000000Z");
                    map.put("ALLDAY", "1");
                }
                if (name.contains("PARTSTAT=")) {
                    map.put("PARTSTAT", name.replaceAll(".*PARTSTAT=([A-Z-]+).*", "$1"));
                }
            }
        }
        return map;
    }

    static long icalDate(String value) {
        return value == null ? -1 : Store.parseDate(value.endsWith("Z") ? value : value + "Z");
    }

    /**
     * InstanceType, ResponseRequested, Sensitivity and IntDBusyStatus are fixed values, and
     * TimeZone is always the UTC blob, where Exchange takes each of these from the meeting itself.
     * GlobalObjId is only the UID's UTF-8 bytes in base64, not the encoded global object id
     * structure that Exchange sends. An event with no DTSTART gets a start of -1 from icalDate,
     * and that is passed on to Store.iso as it stands.
     */
    private static Element meetingRequest(Map<String, String> event) {
        long start = icalDate(event.get("DTSTART"));
        long end = icalDate(event.get("DTEND"));
        long stamp = icalDate(event.get("DTSTAMP"));
        return Dom.el(Dom.EMAIL, "MeetingRequest",
                Dom.el(Dom.EMAIL, "AllDayEvent", event.containsKey("ALLDAY") ? "1" : "0"),
                Dom.el(Dom.EMAIL, "StartTime", Store.iso(start)),
                Dom.el(Dom.EMAIL, "DTStamp", Store.iso(stamp > 0 ? stamp : start)),
                Dom.el(Dom.EMAIL, "EndTime", Store.iso(end > 0 ? end : start)),
                Dom.el(Dom.EMAIL, "InstanceType", "0"),
                event.containsKey("LOCATION") ? Dom.el(Dom.EMAIL, "Location", event.get("LOCATION")) : null,
                Dom.el(Dom.EMAIL, "Organizer", event.getOrDefault("ORGANIZER", "")),
                Dom.el(Dom.EMAIL, "ResponseRequested", "1"),
                Dom.el(Dom.EMAIL, "Sensitivity", "0"),
                Dom.el(Dom.EMAIL, "IntDBusyStatus", "2"),
                Dom.el(Dom.EMAIL, "TimeZone", UTC_TIME_ZONE),
                Dom.el(Dom.EMAIL, "GlobalObjId", Base64.getEncoder().encodeToString(
                        event.getOrDefault("UID", "").getBytes(StandardCharsets.UTF_8))));
    }

    /**
     * The message a SmartReply or SmartForward sends: the device's headers and text, then the
     * original's text quoted; a forward also carries the original's attachments.
     */
    static byte[] compose(byte[] mine, Store.Item original, boolean forward) throws IOException {
        // The result is always multipart/mixed with a single plain-text part, so the formatting of
        // an HTML body in either message is lost and only its text is kept. Exchange keeps the
        // formatting.
        MailMime m = new MailMime(mine);
        MailMime o = new MailMime(original.mime);
        String raw = new String(mine, StandardCharsets.ISO_8859_1);
        int end = raw.indexOf("\r\n\r\n") >= 0 ? raw.indexOf("\r\n\r\n") : raw.indexOf("\n\n");
        StringBuilder out = new StringBuilder();
        for (String h : (end < 0 ? raw : raw.substring(0, end)).split("\r?\n(?![ \t])")) {
            if (!h.toLowerCase().startsWith("content-") && !h.toLowerCase().startsWith("mime-version")) {
                out.append(h).append("\r\n");
            }
        }
        String text = m.plainText() + "\r\n\r\n-----Original Message-----\r\nFrom: " + nz(o.header("From"))
                + "\r\nSent: " + nz(o.header("Date")) + "\r\nTo: " + nz(o.header("To")) + "\r\nSubject: "
                + nz(o.header("Subject")) + "\r\n\r\n" + o.plainText();
        List<Part> parts = new ArrayList<Part>(m.attachments);
        if (forward) {
            parts.addAll(o.attachments);
        }
        String boundary = "=_stand-in_" + Long.toHexString(System.nanoTime());
        out.append("MIME-Version: 1.0\r\nContent-Type: multipart/mixed; boundary=\"").append(boundary).append("\"\r\n\r\n");
        out.append("--").append(boundary).append("\r\nContent-Type: text/plain; charset=utf-8\r\n")
                .append("Content-Transfer-Encoding: base64\r\n\r\n")
                .append(Base64.getMimeEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8))).append("\r\n");
        for (Part p : parts) {
            out.append("--").append(boundary).append("\r\nContent-Type: ").append(p.contentType).append("; name=\"")
                    .append(p.name).append("\"\r\nContent-Disposition: attachment; filename=\"").append(p.name)
                    .append("\"\r\nContent-Transfer-Encoding: base64\r\n\r\n")
                    .append(Base64.getMimeEncoder().encodeToString(p.data)).append("\r\n");
        }
        out.append("--").append(boundary).append("--\r\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
