/*
 * Stand-in for an Exchange ActiveSync server (test support, not part of the app): SendMail,
 * SmartReply, SmartForward, MoveItems, MeetingResponse, ItemOperations and Search, working on the
 * stand-in's mailbox, directory and document library.
 */
package easserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.kxml2.kdom.Element;

final class MailCommands {
    private MailCommands() {
    }

    /** SendMail, SmartReply (kind 1) and SmartForward (kind 2); null (an empty 200) when sent. */
    static Element send(Store s, Element request, byte[] mime, int kind) throws IOException {
        String root = request.getName();
        boolean save = Dom.child(request, "SaveInSentItems") != null;
        synchronized (s) {
            if (kind != 0) {
                Element source = Dom.child(request, "Source");
                String id = Dom.text(source, "LongId") != null ? Dom.text(source, "LongId") : Dom.text(source, "ItemId");
                Store.Item original = s.item(id);
                if (original == null || original.mime == null) {
                    return status(root, "150");
                }
                if (Dom.child(request, "ReplaceMime") == null) {
                    mime = MailMime.compose(mime, original, kind == 2);
                }
                original.lastVerb = kind == 2 ? 3 : 1;
                original.lastVerbTime = System.currentTimeMillis();
                s.touch(original);
            }
            MailMime m;
            try {
                m = new MailMime(mime);
            } catch (IOException | RuntimeException e) {
                return status(root, "107");
            }
            List<String> recipients = m.addresses("To", "Cc", "Bcc");
            if (recipients.isEmpty()) {
                return status(root, "119");
            }
            if (save && s.folder(5) != null) {
                Store.Item sent = new Store.Item();
                sent.mime = mime;
                sent.read = true;
                s.addItem(s.folder(5), sent);
            }
            // Only a recipient equal to the account's own address gets a copy, and only one copy,
            // because of the break. Every other recipient is dropped, where an Exchange server
            // would route the message on to them.
            for (String to : recipients) {
                if (to.equalsIgnoreCase(s.email)) {
                    Store.Item delivered = new Store.Item();
                    delivered.mime = new String(mime, StandardCharsets.ISO_8859_1)
                            .replaceFirst("(?im)^Bcc:.*\r?\n([ \t].*\r?\n)*", "").getBytes(StandardCharsets.ISO_8859_1);
                    s.addItem(s.folder(2), delivered);
                    break;
                }
            }
        }
        return null;
    }

    private static Element status(String root, String status) {
        return Dom.el(Dom.COMPOSE_MAIL, root, Dom.el(Dom.COMPOSE_MAIL, "Status", status));
    }

    static Element moveItems(Store s, Element request) {
        Element root = Dom.el(Dom.MOVE, "MoveItems");
        synchronized (s) {
            for (Element move : Dom.children(request, "Move")) {
                String id = Dom.text(move, "SrcMsgId");
                Store.Folder from = s.folders.get(Dom.text(move, "SrcFldId"));
                Store.Folder to = s.folders.get(Dom.text(move, "DstFldId"));
                Store.Item item = from == null ? null : from.items.get(id);
                String status = from == null || item == null ? "1" : to == null ? "2" : from == to ? "4" : "3";
                Element response = Dom.el(Dom.MOVE, "Response", Dom.el(Dom.MOVE, "SrcMsgId", id), Dom.el(Dom.MOVE, "Status", status));
                if (status.equals("3")) {
                    Dom.add(response, Dom.el(Dom.MOVE, "DstMsgId", s.move(item, to).serverId));
                }
                Dom.add(root, response);
            }
        }
        return root;
    }

    /** Answers a meeting request (a mail or the event): the event gets the response, or goes on decline. */
    static Element meetingResponse(Store s, Element request) throws IOException {
        Element root = Dom.el(Dom.MEETING_RESPONSE, "MeetingResponse");
        synchronized (s) {
            for (Element r : Dom.children(request, "Request")) {
                int answer = Dom.integer(r, "UserResponse", 0);
                String requestId = Dom.text(r, "LongId") != null ? Dom.text(r, "LongId") : Dom.text(r, "ReqId");
                Store.Item item = s.item(requestId);
                Store.Item event = item != null && item.mime == null ? item : null;
                if (item != null && item.mime != null) {
                    MailMime m = new MailMime(item.mime);
                    if (m.calendar != null) {
                        Map<String, String> ical = MailMime.vevent(m.calendar);
                        event = event(s, ical, m.header("Subject"));
                        Store.Folder trash = s.folder(4);
                        if (trash != null && s.folderOf(item.serverId) != trash) {
                            s.move(item, trash);
                        }
                    }
                }
                Element result = Dom.el(Dom.MEETING_RESPONSE, "Result", Dom.el(Dom.MEETING_RESPONSE, "ReqId", Dom.text(r, "ReqId")));
                if (event == null || answer < 1 || answer > 3) {
                    Dom.add(root, Dom.add(result, Dom.el(Dom.MEETING_RESPONSE, "Status", "2")));
                    continue;
                }
                Dom.add(result, Dom.el(Dom.MEETING_RESPONSE, "Status", "1"));
                if (answer == 3) {
                    s.removeItem(event.serverId);
                } else {
                    Dom.put(event.data, Dom.el(Dom.CALENDAR, "ResponseType", answer == 1 ? "3" : "2"));
                    Dom.put(event.data, Dom.el(Dom.CALENDAR, "BusyStatus", answer == 1 ? "2" : "1"));
                    s.touch(event);
                    Dom.add(result, Dom.el(Dom.MEETING_RESPONSE, "CalId", event.serverId));
                }
                Dom.add(root, result);
            }
        }
        return root;
    }

    /** The calendar's event of this invitation (by UID), made from it when there is none yet. */
    private static Store.Item event(Store s, Map<String, String> ical, String subject) {
        String uid = ical.getOrDefault("UID", "");
        for (Store.Folder f : s.folders.values()) {
            for (Store.Item i : f.items.values()) {
                if (i.data != null && uid.equals(Dom.text(i.data, "UID")) && f.itemClass().equals("Calendar")) {
                    return i;
                }
            }
        }
        long start = MailMime.icalDate(ical.get("DTSTART"));
        long end = MailMime.icalDate(ical.get("DTEND"));
        Store.Item event = new Store.Item();
        event.data = Dom.el(Dom.AIR_SYNC, "ApplicationData",
                Dom.el(Dom.CALENDAR, "TimeZone", MailMime.UTC_TIME_ZONE),
                Dom.el(Dom.CALENDAR, "AllDayEvent", ical.containsKey("ALLDAY") ? "1" : "0"),
                Dom.el(Dom.CALENDAR, "StartTime", Store.compact(start)),
                Dom.el(Dom.CALENDAR, "EndTime", Store.compact(end > 0 ? end : start)),
                Dom.el(Dom.CALENDAR, "DTStamp", Store.compact(System.currentTimeMillis())),
                Dom.el(Dom.CALENDAR, "Subject", subject != null ? subject : ical.getOrDefault("SUMMARY", "")),
                ical.containsKey("LOCATION") ? Dom.el(Dom.CALENDAR, "Location", ical.get("LOCATION")) : null,
                Dom.el(Dom.CALENDAR, "UID", uid),
                Dom.el(Dom.CALENDAR, "Organizer_Email", ical.getOrDefault("ORGANIZER", "")),
                Dom.el(Dom.CALENDAR, "Sensitivity", "0"),
                Dom.el(Dom.CALENDAR, "MeetingStatus", "3"),
                Dom.el(Dom.CALENDAR, "ResponseRequested", "1"));
        return s.addItem(s.folder(8), event);
    }

    static Element itemOperations(Store s, Element request) throws IOException {
        Element response = Dom.el(Dom.ITEM_OPERATIONS, "Response");
        synchronized (s) {
            for (Element op : Dom.elements(request)) {
                if (op.getName().equals("Fetch")) {
                    Dom.add(response, fetch(s, op));
                } else if (op.getName().equals("Move")) {
                    String conversation = Dom.text(op, "ConversationId");
                    Store.Folder to = s.folders.get(Dom.text(op, "DstFldId"));
                    int moved = 0;
                    for (Store.Folder f : new ArrayList<Store.Folder>(s.folders.values())) {
                        for (Store.Item i : new ArrayList<Store.Item>(f.items.values())) {
                            // Conversation membership comes from each mail's Subject header
                            // through MailMime.conversation, not from the conversation index an
                            // Exchange server keeps. So mails whose subjects give the same value
                            // move together, whatever thread they belong to.
                            if (to != null && f != to && i.mime != null && conversation != null
                                    && conversation.equals(MailMime.conversation(nz(new MailMime(i.mime).header("Subject"))))) {
                                s.move(i, to);
                                moved++;
                            }
                        }
                    }
                    Dom.add(response, Dom.el(Dom.ITEM_OPERATIONS, "Move", Dom.el(Dom.ITEM_OPERATIONS, "Status",
                            to == null ? "2" : moved == 0 ? "6" : "1"), Dom.el(Dom.ITEM_OPERATIONS, "ConversationId", conversation)));
                } else if (op.getName().equals("EmptyFolderContents")) {
                    // The DeleteSubFolders option is never read, so only the folder's items are
                    // removed and its subfolders stay. An Exchange server also removes the
                    // subfolders when that option is present.
                    Store.Folder f = s.folders.get(Dom.text(op, "CollectionId"));
                    if (f != null) {
                        for (String id : new ArrayList<String>(f.items.keySet())) {
                            s.removeItem(id);
                        }
                    }
                    Dom.add(response, Dom.el(Dom.ITEM_OPERATIONS, "EmptyFolderContents", Dom.el(Dom.ITEM_OPERATIONS, "Status",
                            f == null ? "6" : "1"), Dom.el(Dom.AIR_SYNC, "CollectionId", Dom.text(op, "CollectionId"))));
                }
            }
        }
        return Dom.el(Dom.ITEM_OPERATIONS, "ItemOperations", Dom.el(Dom.ITEM_OPERATIONS, "Status", "1"), response);
    }

    /** One Fetch: an attachment (FileReference), a library file (LinkId), or an item (ServerId or LongId). */
    private static Element fetch(Store s, Element fetch) throws IOException {
        Element options = Dom.child(fetch, "Options");
        Element out = Dom.el(Dom.ITEM_OPERATIONS, "Fetch");
        String reference = Dom.text(fetch, "FileReference");
        String link = Dom.text(fetch, "LinkId");
        if (reference != null) {
            int colon = reference.lastIndexOf(':');
            Store.Item item = colon < 0 ? null : s.item(reference.substring(0, colon));
            MailMime m = item == null || item.mime == null ? null : new MailMime(item.mime);
            int index = colon < 0 ? 0 : Integer.parseInt(reference.substring(colon + 1).replaceAll("\\D", "0"));
            if (m == null || index < 1 || index > m.attachments.size()) {
                return Dom.add(out, Dom.el(Dom.ITEM_OPERATIONS, "Status", "15"));
            }
            MailMime.Part part = m.attachments.get(index - 1);
            return content(out, Dom.el(Dom.AIR_SYNC_BASE, "FileReference", reference), part.contentType, part.data, options);
        }
        if (link != null) {
            File file = library(s, link);
            if (file == null || !file.isFile()) {
                return Dom.add(out, Dom.el(Dom.ITEM_OPERATIONS, "Status", file == null ? "4" : "6"));
            }
            if (!credentials(s, options)) {
                return Dom.add(out, Dom.el(Dom.ITEM_OPERATIONS, "Status", "5"));
            }
            String type = Files.probeContentType(file.toPath());
            return content(out, Dom.el(Dom.DOCUMENT_LIBRARY, "LinkId", link), type != null ? type : "application/octet-stream",
                    Files.readAllBytes(file.toPath()), options);
        }
        String longId = Dom.text(fetch, "LongId");
        String serverId = longId != null ? longId : Dom.text(fetch, "ServerId");
        Store.Item item = s.item(serverId);
        if (item == null) {
            return Dom.add(out, Dom.el(Dom.ITEM_OPERATIONS, "Status", "6"));
        }
        Dom.add(out, Dom.el(Dom.ITEM_OPERATIONS, "Status", "1"));
        if (longId != null) {
            Dom.add(out, Dom.el(Dom.SEARCH, "LongId", longId));
        } else {
            Dom.add(out, Dom.el(Dom.AIR_SYNC, "CollectionId", s.folderOf(serverId).id));
            Dom.add(out, Dom.el(Dom.AIR_SYNC, "ServerId", serverId));
        }
        Dom.add(out, Dom.el(Dom.AIR_SYNC, "Class", s.folderOf(serverId).itemClass()));
        Element properties = Dom.el(Dom.ITEM_OPERATIONS, "Properties");
        Element schema = Dom.child(options, "Schema");
        for (Element field : Dom.elements(SyncCommands.data(item, options))) {
            if (schema == null || Dom.child(schema, field.getName()) != null) {
                Dom.add(properties, Dom.copy(field));
            }
        }
        return Dom.add(out, properties);
    }

    /** Properties of fetched bytes, base64, cut to the Options' Range ("first-last"). */
    private static Element content(Element out, Element id, String type, byte[] data, Element options) {
        String range = Dom.text(options, "Range");
        int from = 0;
        int to = data.length - 1;
        if (range != null) {
            String[] ends = range.split("-");
            from = Integer.parseInt(ends[0].trim());
            to = Math.min(to, Integer.parseInt(ends[1].trim()));
            if (from >= data.length && data.length > 0 || from > to + 1) {
                return Dom.add(Dom.add(out, Dom.el(Dom.ITEM_OPERATIONS, "Status", "8")), id);
            }
        }
        byte[] slice = Arrays.copyOfRange(data, from, Math.max(from, to + 1));
        return Dom.add(Dom.add(Dom.add(out, Dom.el(Dom.ITEM_OPERATIONS, "Status", "1")), id),
                Dom.el(Dom.ITEM_OPERATIONS, "Properties",
                        range != null ? Dom.el(Dom.ITEM_OPERATIONS, "Range", from + "-" + (from + slice.length - 1)) : null,
                        range != null ? Dom.el(Dom.ITEM_OPERATIONS, "Total", String.valueOf(data.length)) : null,
                        Dom.el(Dom.AIR_SYNC_BASE, "ContentType", type),
                        Dom.el(Dom.ITEM_OPERATIONS, "Data", Base64.getEncoder().encodeToString(slice))));
    }

    /** The file a LinkId (\\host\share\path, or file://host/share/path) names under the library, or null when it leaves it. */
    static File library(Store s, String link) {
        // The host part of the link is dropped and the rest is looked up under the local documents
        // folder, so every host name maps to the same tree. An Exchange server instead fetches
        // from the named server or site.
        String path = link.replaceFirst("^(?i)file:", "").replace('/', '\\').replaceFirst("^\\\\\\\\[^\\\\]*", "");
        for (String step : path.split("\\\\")) {
            if (step.equals("..")) {
                return null;
            }
        }
        return new File(s.documents, path.replace('\\', File.separatorChar));
    }

    /** Library access: no credentials given, or the account's own. */
    private static boolean credentials(Store s, Element options) {
        String user = Dom.text(options, "UserName");
        String password = Dom.text(options, "Password");
        // Given credentials are compared with the account's own user and password here. An
        // Exchange server passes them on to the share or site that holds the library instead.
        return user == null || (user.replaceFirst(".*\\\\", "").equalsIgnoreCase(s.user) || user.equalsIgnoreCase(s.email))
                && s.password.equals(password);
    }

    static Element search(Store s, Element request) throws IOException {
        Element store = Dom.child(request, "Store");
        String name = Dom.text(store, "Name");
        Element query = Dom.child(store, "Query");
        Element options = Dom.child(store, "Options");
        List<Element> results = new ArrayList<Element>();
        String status = "1";
        synchronized (s) {
            if ("GAL".equalsIgnoreCase(name)) {
                String text = nz(Dom.text(query)).trim().toLowerCase(Locale.ROOT);
                for (Map<String, String> person : s.directory) {
                    if (!text.isEmpty() && matches(person, text)) {
                        Element properties = Dom.el(Dom.SEARCH, "Properties");
                        for (Map.Entry<String, String> e : person.entrySet()) {
                            Dom.add(properties, Dom.el(Dom.GAL, e.getKey(), e.getValue()));
                        }
                        results.add(Dom.el(Dom.SEARCH, "Result", properties));
                    }
                }
            } else if ("Mailbox".equalsIgnoreCase(name)) {
                status = mailboxSearch(s, Dom.child(query, "And") != null ? Dom.child(query, "And") : query, options, results);
            } else if ("DocumentLibrary".equalsIgnoreCase(name)) {
                Element equal = Dom.child(query, "EqualTo");
                String link = Dom.text(equal, "Value") != null ? Dom.text(equal, "Value") : Dom.text(equal, "LinkId");
                File file = link == null ? null : library(s, link);
                if (file == null || !file.exists()) {
                    status = file == null ? "4" : "6";
                } else if (!credentials(s, options)) {
                    status = "5";
                } else {
                    String base = link.replaceAll("\\\\+$", "");
                    File[] list = file.isDirectory() ? file.listFiles() : new File[] {file};
                    Arrays.sort(list);
                    for (File f : list) {
                        String id = file.isDirectory() ? base + "\\" + f.getName() : base;
                        String type = Files.probeContentType(f.toPath());
                        results.add(Dom.el(Dom.SEARCH, "Result", Dom.el(Dom.SEARCH, "Properties",
                                Dom.el(Dom.DOCUMENT_LIBRARY, "LinkId", id),
                                Dom.el(Dom.DOCUMENT_LIBRARY, "DisplayName", f.getName()),
                                Dom.el(Dom.DOCUMENT_LIBRARY, "IsFolder", f.isDirectory() ? "1" : "0"),
                                Dom.el(Dom.DOCUMENT_LIBRARY, "CreationDate", Store.iso(f.lastModified())),
                                Dom.el(Dom.DOCUMENT_LIBRARY, "LastModifiedDate", Store.iso(f.lastModified())),
                                Dom.el(Dom.DOCUMENT_LIBRARY, "IsHidden", f.isHidden() ? "1" : "0"),
                                f.isDirectory() ? null : Dom.el(Dom.DOCUMENT_LIBRARY, "ContentLength", String.valueOf(f.length())),
                                f.isDirectory() ? null : Dom.el(Dom.DOCUMENT_LIBRARY, "ContentType",
                                        type != null ? type : "application/octet-stream"))));
                    }
                }
            } else {
                status = "2";
            }
        }
        Element out = Dom.el(Dom.SEARCH, "Store", Dom.el(Dom.SEARCH, "Status", status));
        String range = Dom.text(options, "Range") != null ? Dom.text(options, "Range") : "0-99";
        int from = Integer.parseInt(range.split("-")[0].trim());
        int to = Math.min(results.size() - 1, Integer.parseInt(range.split("-")[1].trim()));
        for (int i = from; i <= to; i++) {
            Dom.add(out, results.get(i));
        }
        if (status.equals("1")) {
            if (from <= to) {
                Dom.add(out, Dom.el(Dom.SEARCH, "Range", from + "-" + to));
            }
            Dom.add(out, Dom.el(Dom.SEARCH, "Total", String.valueOf(results.size())));
        }
        return Dom.el(Dom.SEARCH, "Search", Dom.el(Dom.SEARCH, "Status", "1"), Dom.el(Dom.SEARCH, "Response", out));
    }

    private static boolean matches(Map<String, String> person, String text) {
        for (String key : new String[] {"DisplayName", "FirstName", "LastName", "Alias", "EmailAddress"}) {
            String v = person.get(key);
            if (v != null && (v.toLowerCase(Locale.ROOT).startsWith(text) || v.toLowerCase(Locale.ROOT).contains(" " + text))) {
                return true;
            }
        }
        return false;
    }

    /** Mail whose text holds every word of FreeText, in the named folders, within the date bounds; newest first. */
    private static String mailboxSearch(Store s, Element and, Element options, List<Element> results) throws IOException {
        List<String> ids = new ArrayList<String>();
        for (Element c : Dom.children(and, "CollectionId")) {
            ids.add(Dom.text(c));
        }
        String text = Dom.text(and, "FreeText") != null ? Dom.text(and, "FreeText").toLowerCase(Locale.ROOT) : "";
        long after = Store.parseDate(Dom.text(Dom.child(and, "GreaterThan"), "Value"));
        long before = Store.parseDate(Dom.text(Dom.child(and, "LessThan"), "Value"));
        List<Store.Item> found = new ArrayList<Store.Item>();
        for (Store.Folder f : s.folders.values()) {
            if (!f.itemClass().equals("Email") || (!ids.isEmpty() && !ids.contains(f.id))) {
                continue;
            }
            for (Store.Item i : f.items.values()) {
                if (i.mime == null || (after >= 0 && i.received <= after) || (before >= 0 && i.received >= before)) {
                    continue;
                }
                MailMime m = new MailMime(i.mime);
                String all = (nz(m.header("Subject")) + " " + nz(m.header("From")) + " " + nz(m.header("To")) + " "
                        + nz(m.header("Cc")) + " " + m.plainText()).toLowerCase(Locale.ROOT);
                boolean hit = true;
                for (String word : text.split("\\s+")) {
                    hit &= all.contains(word);
                }
                if (hit) {
                    found.add(i);
                }
            }
        }
        found.sort((a, b) -> Long.compare(b.received, a.received));
        for (Store.Item i : found) {
            Element properties = Dom.el(Dom.SEARCH, "Properties");
            for (Element field : Dom.elements(MailMime.applicationData(i, options))) {
                Dom.add(properties, Dom.copy(field));
            }
            results.add(Dom.el(Dom.SEARCH, "Result", Dom.el(Dom.AIR_SYNC, "Class", "Email"),
                    Dom.el(Dom.SEARCH, "LongId", i.serverId), Dom.el(Dom.AIR_SYNC, "CollectionId", s.folderOf(i.serverId).id),
                    properties));
        }
        return "1";
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }
}
