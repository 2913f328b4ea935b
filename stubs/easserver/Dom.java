/*
 * Stand-in for an Exchange ActiveSync server (test support, not part of the app): small helpers
 * over kXML's kdom tree that the stand-in's command handlers read requests from and build
 * responses with. Elements carry their code page as namespace "Page:" (e.g. "AirSync:").
 */
package easserver;

import java.util.ArrayList;
import java.util.List;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

final class Dom {
    static final String AIR_SYNC = "AirSync:";
    static final String CONTACTS = "Contacts:";
    static final String EMAIL = "Email:";
    static final String CALENDAR = "Calendar:";
    static final String MOVE = "Move:";
    static final String ITEM_ESTIMATE = "GetItemEstimate:";
    static final String FOLDER_HIERARCHY = "FolderHierarchy:";
    static final String MEETING_RESPONSE = "MeetingResponse:";
    static final String TASKS = "Tasks:";
    static final String RESOLVE_RECIPIENTS = "ResolveRecipients:";
    static final String VALIDATE_CERT = "ValidateCert:";
    static final String PING = "Ping:";
    static final String PROVISION = "Provision:";
    static final String SEARCH = "Search:";
    static final String GAL = "Gal:";
    static final String AIR_SYNC_BASE = "AirSyncBase:";
    static final String SETTINGS = "Settings:";
    static final String DOCUMENT_LIBRARY = "DocumentLibrary:";
    static final String ITEM_OPERATIONS = "ItemOperations:";
    static final String COMPOSE_MAIL = "ComposeMail:";
    static final String EMAIL2 = "Email2:";
    static final String NOTES = "Notes:";
    static final String RIGHTS_MANAGEMENT = "RightsManagement:";

    private Dom() {
    }

    /** A new element; each extra argument is a child element, a text, or null (left out). */
    static Element el(String ns, String name, Object... children) {
        Element e = new Element().createElement(ns, name);
        for (Object c : children) {
            add(e, c);
        }
        return e;
    }

    static Element add(Element parent, Object child) {
        if (child instanceof Element) {
            parent.addChild(Node.ELEMENT, child);
        } else if (child != null) {
            parent.addChild(Node.TEXT, child.toString());
        }
        return parent;
    }

    /** First child element with this local name, or null. */
    static Element child(Element e, String name) {
        if (e == null) {
            return null;
        }
        for (int i = 0; i < e.getChildCount(); i++) {
            if (e.getType(i) == Node.ELEMENT && name.equals(e.getElement(i).getName())) {
                return e.getElement(i);
            }
        }
        return null;
    }

    static List<Element> children(Element e, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Element c : elements(e)) {
            if (name == null || name.equals(c.getName())) {
                list.add(c);
            }
        }
        return list;
    }

    static List<Element> elements(Element e) {
        List<Element> list = new ArrayList<Element>();
        for (int i = 0; e != null && i < e.getChildCount(); i++) {
            if (e.getType(i) == Node.ELEMENT) {
                list.add(e.getElement(i));
            }
        }
        return list;
    }

    /** The text of an element (null when absent); text parts are joined. */
    static String text(Element e) {
        if (e == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < e.getChildCount(); i++) {
            if (e.getChild(i) instanceof String) {
                sb.append((String) e.getChild(i));
            } else if (e.getChild(i) instanceof byte[]) {
                sb.append(new String((byte[]) e.getChild(i), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return sb.toString();
    }

    /** The bytes of an element's content: opaque data as it came, text as UTF-8. */
    static byte[] bytes(Element e) {
        for (int i = 0; e != null && i < e.getChildCount(); i++) {
            if (e.getChild(i) instanceof byte[]) {
                return (byte[]) e.getChild(i);
            }
        }
        return text(e) == null ? new byte[0] : text(e).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    static String text(Element e, String name) {
        return text(child(e, name));
    }

    static int integer(Element e, String name, int otherwise) {
        String t = text(e, name);
        try {
            return t == null ? otherwise : Integer.parseInt(t.trim());
        } catch (NumberFormatException ex) {
            return otherwise;
        }
    }

    /** A deep copy, detached from any parent. */
    static Element copy(Element e) {
        Element c = new Element().createElement(e.getNamespace(), e.getName());
        for (int i = 0; i < e.getChildCount(); i++) {
            if (e.getType(i) == Node.ELEMENT) {
                c.addChild(Node.ELEMENT, copy(e.getElement(i)));
            } else if (e.getChild(i) instanceof String) {
                c.addChild(Node.TEXT, e.getChild(i));
            }
        }
        return c;
    }

    /** Replaces (or appends) the child of the same name with the given one. */
    static void put(Element parent, Element child) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getType(i) == Node.ELEMENT && parent.getElement(i).getName().equals(child.getName())) {
                parent.removeChild(i);
                parent.addChild(i, Node.ELEMENT, child);
                return;
            }
        }
        parent.addChild(Node.ELEMENT, child);
    }

    static void remove(Element parent, String name) {
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            if (parent.getType(i) == Node.ELEMENT && parent.getElement(i).getName().equals(name)) {
                parent.removeChild(i);
            }
        }
    }
}
