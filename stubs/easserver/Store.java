/*
 * Stand-in for an Exchange ActiveSync server (test support, not part of the app): the mailbox it
 * serves, held in memory and seeded from a folder (stubs/easserver/seed by default). One account
 * with a password, a directory of people, the standard folders with their items, a policy
 * document, document-library files, and what each device has been sent (sync keys and views).
 */
package easserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.kxml2.kdom.Element;

public final class Store {
    /** Folder types of FolderHierarchy, by the standard folders' names. */
    static final String[][] STANDARD_FOLDERS = {
        {"Inbox", "2"}, {"Drafts", "3"}, {"Deleted Items", "4"}, {"Sent Items", "5"}, {"Outbox", "6"},
        {"Tasks", "7"}, {"Calendar", "8"}, {"Contacts", "9"}, {"Notes", "10"}, {"Journal", "11"},
    };

    public static final class Folder {
        public final String id;
        public String parentId;
        public String name;
        public final int type;
        int version;
        int nextItem = 1;
        public final LinkedHashMap<String, Item> items = new LinkedHashMap<String, Item>();

        Folder(String id, String parentId, String name, int type) {
            this.id = id;
            this.parentId = parentId;
            this.name = name;
            this.type = type;
        }

        /** The AirSync class of the items this folder holds. */
        public String itemClass() {
            switch (type) {
                case 7: case 15: return "Tasks";
                case 8: case 13: return "Calendar";
                case 9: case 14: return "Contacts";
                case 10: case 17: return "Notes";
                case 11: case 16: return "Journal";
                default: return "Email";
            }
        }
    }

    public static final class Item {
        public String serverId;
        int version;
        /** When the server got it (mail) or last changed it. */
        public long received;
        /** ApplicationData of a contact, event, task or note. */
        public Element data;
        /** The whole message of a mail. */
        public byte[] mime;
        public boolean read;
        public Element flag;
        public Element categories;
        public int lastVerb;
        public long lastVerbTime;
    }

    /** What one collection of one device has been sent: its sync key and the items' versions. */
    static final class Collection {
        String key = "0";
        Map<String, Integer> view = new HashMap<String, Integer>();
        String previousKey;
        Map<String, Integer> previousView;
        Element options;
    }

    public static final class Device {
        public final String id;
        public final Map<String, String> information = new LinkedHashMap<String, String>();
        String policyKey;
        String pendingPolicyKey;
        public String devicePassword;
        /** Set as an administrator orders a remote wipe: requests are sent to provisioning, which tells the device to wipe. */
        public boolean wipe;
        /** The device acknowledged the wipe. */
        public boolean wiped;
        String folderKey = "0";
        Map<String, Integer> folderView = new HashMap<String, Integer>();
        String previousFolderKey;
        Map<String, Integer> previousFolderView;
        final Map<String, Collection> collections = new HashMap<String, Collection>();
        Element lastPing;

        Device(String id) {
            this.id = id;
        }
    }

    public final String user;
    public final String password;
    public final String email;
    public final String displayName;
    /** The directory (GAL): one map of Alias, FirstName, LastName, DisplayName, EmailAddress... each. */
    public final List<Map<String, String>> directory = new ArrayList<Map<String, String>>();
    /** The policy document's settings, in order. */
    final List<String[]> policy = new ArrayList<String[]>();
    /** Root of the document library; a LinkId \\host\share\path names docs/share/path. */
    final File documents;
    public final LinkedHashMap<String, Folder> folders = new LinkedHashMap<String, Folder>();
    final Map<String, Device> devices = new HashMap<String, Device>();
    /** Out-of-office settings as last set: OofState, StartTime, EndTime and an OofMessage per audience. */
    public Element oof = Dom.el(Dom.SETTINGS, "Get", Dom.el(Dom.SETTINGS, "OofState", "0"));
    volatile boolean closed;
    public int minHeartbeat;
    public int maxHeartbeat;
    public boolean policyRequired = true;
    /** Set as the administrator turns ActiveSync off for the account: every request gets 403. */
    public volatile boolean forbidden;
    /** Set (a server's URL) as the administrator moves the mailbox there: OPTIONS gets 451 with it in X-MS-Location. */
    public volatile String redirect;
    /** Subject of the client certificate a device last sent over SSL, or null. */
    public volatile String clientCertificate;
    private int nextFolder = 1;
    private int clock = 1;
    private int keys = 1;

    public Store(File seed) throws IOException {
        Properties account = new Properties();
        try (FileInputStream in = new FileInputStream(new File(seed, "account.properties"))) {
            account.load(in);
        }
        user = account.getProperty("user");
        password = account.getProperty("password");
        email = account.getProperty("email");
        displayName = account.getProperty("name", user);
        minHeartbeat = Integer.parseInt(account.getProperty("heartbeat.min", "60"));
        maxHeartbeat = Integer.parseInt(account.getProperty("heartbeat.max", "3540"));

        List<String> lines = Files.readAllLines(new File(seed, "directory.txt").toPath(), StandardCharsets.UTF_8);
        String[] columns = lines.get(0).split("\t");
        for (String line : lines.subList(1, lines.size())) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] values = line.split("\t");
            Map<String, String> person = new LinkedHashMap<String, String>();
            for (int i = 0; i < columns.length && i < values.length; i++) {
                if (!values[i].isEmpty()) {
                    person.put(columns[i], values[i]);
                }
            }
            directory.add(person);
        }
        for (String[] entry : pairs(new File(seed, "policy.txt"))) {
            policy.add(entry);
        }
        documents = new File(seed, "docs");

        long now = System.currentTimeMillis();
        for (String[] standard : STANDARD_FOLDERS) {
            Folder folder = addFolder("0", standard[0], Integer.parseInt(standard[1]));
            File dir = new File(seed, standard[0]);
            String[] names = dir.list();
            if (names == null) {
                continue;
            }
            Arrays.sort(names);
            for (int i = 0; i < names.length; i++) {
                File file = new File(dir, names[i]);
                Item item = new Item();
                // Seeded mail arrived an hour apart, the last file most recently.
                item.received = now - (names.length - i) * 3600000L;
                if (names[i].endsWith(".eml")) {
                    item.mime = dates(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), null)
                            .getBytes(StandardCharsets.UTF_8);
                } else {
                    item.data = Dom.el(Dom.AIR_SYNC, "ApplicationData");
                    for (String[] pair : pairs(file)) {
                        set(item.data, pair[0], pair[1]);
                    }
                }
                addItem(folder, item);
            }
        }
    }

    /** "Ns:Tag = value" lines; a path A/B = v nests, with a new B when the last one has the leaf. */
    private static List<String[]> pairs(File file) throws IOException {
        List<String[]> list = new ArrayList<String[]>();
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            for (String line; (line = r.readLine()) != null;) {
                int eq = line.indexOf('=');
                if (!line.startsWith("#") && eq > 0) {
                    list.add(new String[] {line.substring(0, eq).trim(), line.substring(eq + 1).trim().replace("\\n", "\r\n")});
                }
            }
        }
        return list;
    }

    private static void set(Element data, String path, String value) {
        String[] steps = path.split("/");
        Element parent = data;
        for (int i = 0; i < steps.length; i++) {
            String ns = steps[i].substring(0, steps[i].indexOf(':') + 1);
            String name = steps[i].substring(ns.length());
            if (i == steps.length - 1) {
                if (name.equals("Body") && ns.equals(Dom.AIR_SYNC_BASE)) {
                    Dom.add(parent, Dom.el(ns, name, Dom.el(ns, "Type", "1"), Dom.el(ns, "Data", value)));
                } else {
                    Dom.add(parent, Dom.el(ns, name, dates(value, ns)));
                }
                break;
            }
            List<Element> same = Dom.children(parent, name);
            Element last = same.isEmpty() ? null : same.get(same.size() - 1);
            String leaf = steps[steps.length - 1];
            if (last == null || (i == steps.length - 2 && Dom.child(last, leaf.substring(leaf.indexOf(':') + 1)) != null)) {
                last = Dom.el(ns, name);
                Dom.add(parent, last);
            }
            parent = last;
        }
    }

    private static final Pattern DATE = Pattern.compile("\\{today((?:[+-]\\d+[dhm])*)\\}");

    /** Replaces {today+1d+10h} (midnight UTC today, moved) by a date: compact in mail, calendar and notes. */
    static String dates(String value, String ns) {
        Matcher m = DATE.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            Matcher step = Pattern.compile("([+-]\\d+)([dhm])").matcher(m.group(1));
            while (step.find()) {
                int n = Integer.parseInt(step.group(1).replace("+", ""));
                c.add(step.group(2).equals("d") ? Calendar.DATE : step.group(2).equals("h") ? Calendar.HOUR_OF_DAY : Calendar.MINUTE, n);
            }
            boolean compact = ns == null || ns.equals(Dom.CALENDAR) || ns.equals(Dom.NOTES);
            m.appendReplacement(sb, compact ? compact(c.getTimeInMillis()) : iso(c.getTimeInMillis()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String iso(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    static String compact(long time) {
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(time));
    }

    /** Reads a date in either EAS form; -1 when it is neither. */
    static long parseDate(String value) {
        if (value == null) {
            return -1;
        }
        for (String pattern : new String[] {"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyyMMdd'T'HHmmss'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            f.setLenient(false);
            try {
                return f.parse(value.trim()).getTime();
            } catch (java.text.ParseException e) {
                // try the next form
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------- folders and items

    public synchronized Folder addFolder(String parentId, String name, int type) {
        Folder folder = new Folder(String.valueOf(nextFolder++), parentId, name, type);
        folder.version = clock++;
        folders.put(folder.id, folder);
        changed();
        return folder;
    }

    public synchronized Folder folder(int type) {
        for (Folder f : folders.values()) {
            if (f.type == type) {
                return f;
            }
        }
        return null;
    }

    public synchronized Item addItem(Folder folder, Item item) {
        item.serverId = folder.id + ":" + folder.nextItem++;
        if (item.received == 0) {
            item.received = System.currentTimeMillis();
        }
        folder.items.put(item.serverId, item);
        touch(item);
        return item;
    }

    /** Marks an item as changed, so that devices are sent it again. */
    public synchronized void touch(Item item) {
        item.version = clock++;
        changed();
    }

    public synchronized Item removeItem(String serverId) {
        Folder folder = folderOf(serverId);
        Item item = folder == null ? null : folder.items.remove(serverId);
        changed();
        return item;
    }

    public synchronized Item item(String serverId) {
        Folder folder = folderOf(serverId);
        return folder == null || serverId == null ? null : folder.items.get(serverId);
    }

    synchronized Folder folderOf(String serverId) {
        if (serverId == null || serverId.indexOf(':') < 0) {
            return null;
        }
        return folders.get(serverId.substring(0, serverId.indexOf(':')));
    }

    /** Moves an item to another folder, where it gets a new ServerId. */
    public synchronized Item move(Item item, Folder to) {
        removeItem(item.serverId);
        return addItem(to, item);
    }

    // ---------------------------------------------------------------- devices

    /** A device by the DeviceId it sends (the app sends "Rentebex" and its id). */
    public synchronized Device device(String id) {
        Device d = devices.get(id);
        if (d == null) {
            d = new Device(id);
            devices.put(id, d);
        }
        return d;
    }

    /** The key that policy checks let through for this device (what a test sets on its account). */
    public synchronized String policyKey(String deviceId) {
        return device(deviceId).policyKey;
    }

    synchronized String newKey() {
        return String.valueOf(keys++);
    }

    /** Wakes Ping requests waiting for a change. */
    synchronized void changed() {
        notifyAll();
    }

    /** Person of the directory with this address (case-insensitive), or null. */
    Map<String, String> person(String address) {
        for (Map<String, String> p : directory) {
            if (address != null && address.equalsIgnoreCase(p.get("EmailAddress"))) {
                return p;
            }
        }
        return null;
    }
}
