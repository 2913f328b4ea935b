/*
 * Stand-in for an Exchange ActiveSync server (test support, not part of the app): FolderSync,
 * Sync, GetItemEstimate and Ping. Each device's collection keeps the sync key it was last sent
 * and the versions of the items it holds; a request with that key (or the one before, on a
 * retry) gets what changed since, a window at a time.
 */
package easserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.kxml2.kdom.Element;

final class SyncCommands {
    private static final int[] FILTER_DAYS = {0, 1, 3, 7, 14, 30, 90, 180};

    private SyncCommands() {
    }

    static Element folderSync(Store s, Store.Device d, Element request) {
        String key = Dom.text(request, "SyncKey");
        synchronized (s) {
            Map<String, Integer> view;
            if ("0".equals(key)) {
                view = new HashMap<String, Integer>();
                d.collections.clear();
            } else if (key != null && key.equals(d.folderKey)) {
                view = d.folderView;
            } else if (key != null && key.equals(d.previousFolderKey)) {
                view = d.previousFolderView;
            } else {
                return Dom.el(Dom.FOLDER_HIERARCHY, "FolderSync", Dom.el(Dom.FOLDER_HIERARCHY, "Status", "9"));
            }
            List<Element> changes = new ArrayList<Element>();
            Map<String, Integer> now = new HashMap<String, Integer>();
            for (Store.Folder f : s.folders.values()) {
                now.put(f.id, f.version);
                if (!view.containsKey(f.id) || view.get(f.id) != f.version) {
                    changes.add(Dom.el(Dom.FOLDER_HIERARCHY, view.containsKey(f.id) ? "Update" : "Add",
                            Dom.el(Dom.FOLDER_HIERARCHY, "ServerId", f.id),
                            Dom.el(Dom.FOLDER_HIERARCHY, "ParentId", f.parentId),
                            Dom.el(Dom.FOLDER_HIERARCHY, "DisplayName", f.name),
                            Dom.el(Dom.FOLDER_HIERARCHY, "Type", String.valueOf(f.type))));
                }
            }
            for (String id : view.keySet()) {
                if (!s.folders.containsKey(id)) {
                    changes.add(Dom.el(Dom.FOLDER_HIERARCHY, "Delete", Dom.el(Dom.FOLDER_HIERARCHY, "ServerId", id)));
                }
            }
            String newKey = key;
            if (!changes.isEmpty() || "0".equals(key)) {
                newKey = s.newKey();
                d.previousFolderKey = key;
                d.previousFolderView = view;
                d.folderKey = newKey;
                d.folderView = now;
            }
            Element changesElement = Dom.el(Dom.FOLDER_HIERARCHY, "Changes",
                    Dom.el(Dom.FOLDER_HIERARCHY, "Count", String.valueOf(changes.size())));
            for (Element c : changes) {
                Dom.add(changesElement, c);
            }
            return Dom.el(Dom.FOLDER_HIERARCHY, "FolderSync", Dom.el(Dom.FOLDER_HIERARCHY, "Status", "1"),
                    Dom.el(Dom.FOLDER_HIERARCHY, "SyncKey", newKey), changesElement);
        }
    }

    static Element sync(Store s, Store.Device d, Element request) throws IOException {
        // An empty Sync request always gets Status 13 in this stub, which keeps no earlier
        // request. Under the protocol, a server that has cached the device's last full Sync
        // request repeats that request instead, and answers 13 only when it has nothing cached.
        if (request == null) {
            return Dom.el(Dom.AIR_SYNC, "Sync", Dom.el(Dom.AIR_SYNC, "Status", "13"));
        }
        Element collections = Dom.el(Dom.AIR_SYNC, "Collections");
        synchronized (s) {
            for (Element c : Dom.children(Dom.child(request, "Collections"), "Collection")) {
                Dom.add(collections, collection(s, d, c));
            }
        }
        return Dom.el(Dom.AIR_SYNC, "Sync", collections);
    }

    private static Element collection(Store s, Store.Device d, Element request) throws IOException {
        String key = Dom.text(request, "SyncKey");
        String id = Dom.text(request, "CollectionId");
        Store.Folder folder = s.folders.get(id);
        Store.Collection state = d.collections.get(id);
        Element response = Dom.el(Dom.AIR_SYNC, "Collection", Dom.el(Dom.AIR_SYNC, "SyncKey", key),
                Dom.el(Dom.AIR_SYNC, "CollectionId", id));
        if (folder == null) {
            return Dom.add(response, Dom.el(Dom.AIR_SYNC, "Status", "12"));
        }
        if ("0".equals(key)) {
            state = new Store.Collection();
            state.key = s.newKey();
            state.options = Dom.child(request, "Options");
            d.collections.put(id, state);
            Dom.child(response, "SyncKey").removeChild(0);
            Dom.add(Dom.child(response, "SyncKey"), state.key);
            return Dom.add(response, Dom.el(Dom.AIR_SYNC, "Status", "1"));
        }
        if (state == null || key == null || !(key.equals(state.key) || key.equals(state.previousKey))) {
            return Dom.add(response, Dom.el(Dom.AIR_SYNC, "Status", "3"));
        }
        Map<String, Integer> before = new HashMap<String, Integer>(key.equals(state.key) ? state.view : state.previousView);
        Map<String, Integer> view = new HashMap<String, Integer>(before);
        if (Dom.child(request, "Options") != null) {
            state.options = Dom.child(request, "Options");
        }
        boolean deletesAsMoves = !"0".equals(Dom.text(request, "DeletesAsMoves"));
        Element responses = Dom.el(Dom.AIR_SYNC, "Responses");
        for (Element command : Dom.elements(Dom.child(request, "Commands"))) {
            String serverId = Dom.text(command, "ServerId");
            Store.Item item = serverId == null ? null : folder.items.get(serverId);
            Element data = Dom.child(command, "ApplicationData");
            String name = command.getName();
            if (name.equals("Add")) {
                Store.Item added = new Store.Item();
                added.data = Dom.copy(data);
                modified(folder, added);
                s.addItem(folder, added);
                view.put(added.serverId, added.version);
                Dom.add(responses, Dom.el(Dom.AIR_SYNC, "Add", Dom.el(Dom.AIR_SYNC, "ClientId", Dom.text(command, "ClientId")),
                        Dom.el(Dom.AIR_SYNC, "ServerId", added.serverId), Dom.el(Dom.AIR_SYNC, "Status", "1")));
            } else if (item == null) {
                Dom.add(responses, Dom.el(Dom.AIR_SYNC, name, Dom.el(Dom.AIR_SYNC, "ServerId", serverId),
                        Dom.el(Dom.AIR_SYNC, "Status", "8")));
            } else if (name.equals("Change")) {
                change(item, data);
                modified(folder, item);
                s.touch(item);
                view.put(serverId, item.version);
            } else if (name.equals("Delete")) {
                Store.Folder trash = s.folder(4);
                if (deletesAsMoves && item.mime != null && trash != null && trash != folder) {
                    s.move(item, trash);
                } else {
                    s.removeItem(serverId);
                }
                view.remove(serverId);
            } else if (name.equals("Fetch")) {
                Dom.add(responses, Dom.el(Dom.AIR_SYNC, "Fetch", Dom.el(Dom.AIR_SYNC, "ServerId", serverId),
                        Dom.el(Dom.AIR_SYNC, "Status", "1"), data(item, state.options)));
            }
        }
        Element commands = Dom.el(Dom.AIR_SYNC, "Commands");
        boolean more = false;
        if (!"0".equals(Dom.text(request, "GetChanges"))) {
            int window = Dom.integer(request, "WindowSize", 100);
            int sent = 0;
            for (Map.Entry<String, Element> change : pending(s, folder, state.options, view).entrySet()) {
                if (sent++ >= (window > 0 ? window : 100)) {
                    more = true;
                    break;
                }
                Store.Item item = folder.items.get(change.getKey());
                Element c = change.getValue();
                if (c.getName().equals("Add") || c.getName().equals("Change")) {
                    Dom.add(c, data(item, state.options));
                    view.put(item.serverId, item.version);
                } else {
                    view.remove(change.getKey());
                }
                Dom.add(commands, c);
            }
        }
        state.previousKey = key;
        state.previousView = before;
        state.key = s.newKey();
        state.view = view;
        Dom.child(response, "SyncKey").removeChild(0);
        Dom.add(Dom.child(response, "SyncKey"), state.key);
        Dom.add(response, Dom.el(Dom.AIR_SYNC, "Status", "1"));
        if (more) {
            Dom.add(response, Dom.el(Dom.AIR_SYNC, "MoreAvailable"));
        }
        if (commands.getChildCount() > 0) {
            Dom.add(response, commands);
        }
        if (responses.getChildCount() > 0) {
            Dom.add(response, responses);
        }
        return response;
    }

    /** A device's change to an item: mail keeps its read state, flag and categories; others merge fields. */
    private static void change(Store.Item item, Element data) {
        for (Element field : Dom.elements(data)) {
            if (item.mime == null) {
                Dom.put(item.data, Dom.copy(field));
            } else if (field.getName().equals("Read")) {
                item.read = "1".equals(Dom.text(field));
            } else if (field.getName().equals("Flag")) {
                item.flag = field.getChildCount() == 0 ? null : Dom.copy(field);
            } else if (field.getName().equals("Categories")) {
                item.categories = Dom.copy(field);
            }
        }
    }

    /** A note the device adds or changes (it sends no LastModifiedDate) is dated now, in the compact form. */
    private static void modified(Store.Folder folder, Store.Item item) {
        if (folder.itemClass().equals("Notes")) {
            Dom.put(item.data, Dom.el(Dom.NOTES, "LastModifiedDate", Store.compact(System.currentTimeMillis())));
        }
    }

    /** What the device has not been sent yet, in order: adds and changes, then deletes and soft deletes. */
    static LinkedHashMap<String, Element> pending(Store s, Store.Folder folder, Element options, Map<String, Integer> view) {
        LinkedHashMap<String, Element> changes = new LinkedHashMap<String, Element>();
        int filter = Dom.integer(options, "FilterType", 0);
        for (Store.Item item : folder.items.values()) {
            if (!passes(item, filter)) {
                continue;
            }
            Integer version = view.get(item.serverId);
            if (version == null || version != item.version) {
                changes.put(item.serverId, Dom.el(Dom.AIR_SYNC, version == null ? "Add" : "Change",
                        Dom.el(Dom.AIR_SYNC, "ServerId", item.serverId)));
            }
        }
        for (String serverId : view.keySet()) {
            Store.Item item = folder.items.get(serverId);
            if (item == null || !passes(item, filter)) {
                changes.put(serverId, Dom.el(Dom.AIR_SYNC, item == null ? "Delete" : "SoftDelete",
                        Dom.el(Dom.AIR_SYNC, "ServerId", serverId)));
            }
        }
        return changes;
    }

    /** FilterType: mail by when it arrived, events by when they end, 8 = incomplete tasks only. */
    private static boolean passes(Store.Item item, int filter) {
        if (filter == 8) {
            return !"1".equals(Dom.text(item.data, "Complete"));
        }
        if (filter <= 0 || filter >= FILTER_DAYS.length) {
            return true;
        }
        long since = System.currentTimeMillis() - FILTER_DAYS[filter] * 86400000L;
        if (item.mime != null) {
            return item.received >= since;
        }
        long end = Store.parseDate(Dom.text(item.data, "EndTime"));
        return end < 0 || Dom.child(item.data, "Recurrence") != null || end >= since;
    }

    /** The ApplicationData a device is sent for an item, its body as the options ask. */
    static Element data(Store.Item item, Element options) throws IOException {
        if (item.mime != null) {
            return MailMime.applicationData(item, options);
        }
        Element data = Dom.copy(item.data);
        Element body = Dom.child(data, "Body");
        if (body != null && Dom.AIR_SYNC_BASE.equals(body.getNamespace())) {
            int type = Dom.integer(body, "Type", 1);
            String text = Dom.text(body, "Data") != null ? Dom.text(body, "Data") : "";
            Element preference = Dom.child(options, "BodyPreference");
            int wanted = Dom.integer(preference, "Type", type);
            if (wanted == 2 && type == 1) {
                text = "<html><body><pre>" + text.replace("&", "&amp;").replace("<", "&lt;") + "</pre></body></html>";
                type = 2;
            } else if (wanted == 1 && type == 2) {
                text = text.replaceAll("<[^>]+>", "");
                type = 1;
            }
            Dom.put(data, MailMime.body(type, text, preference));
        }
        return data;
    }

    static Element getItemEstimate(Store s, Store.Device d, Element request) {
        Element root = Dom.el(Dom.ITEM_ESTIMATE, "GetItemEstimate");
        synchronized (s) {
            for (Element c : Dom.children(Dom.child(request, "Collections"), "Collection")) {
                String id = Dom.text(c, "CollectionId");
                String key = Dom.text(c, "SyncKey");
                Store.Folder folder = s.folders.get(id);
                Store.Collection state = d.collections.get(id);
                Element options = Dom.child(c, "Options") != null ? Dom.child(c, "Options") : c;
                String status = folder == null ? "2" : "0".equals(key) ? "3"
                        : state == null || !state.key.equals(key) ? "4" : "1";
                Element collection = Dom.el(Dom.ITEM_ESTIMATE, "Collection", Dom.el(Dom.ITEM_ESTIMATE, "CollectionId", id));
                if (status.equals("1")) {
                    Dom.add(collection, Dom.el(Dom.ITEM_ESTIMATE, "Estimate",
                            String.valueOf(pending(s, folder, options, state.view).size())));
                }
                Dom.add(root, Dom.el(Dom.ITEM_ESTIMATE, "Response", Dom.el(Dom.ITEM_ESTIMATE, "Status", status), collection));
            }
        }
        return root;
    }

    /** Waits until a watched folder has something the device lacks (2), or the heartbeat ends (1). */
    static Element ping(Store s, Store.Device d, Element request) throws InterruptedException {
        Element last = d.lastPing;
        String heartbeat = Dom.text(request, "HeartbeatInterval") != null ? Dom.text(request, "HeartbeatInterval")
                : Dom.text(last, "HeartbeatInterval");
        Element folders = Dom.child(request, "Folders") != null ? Dom.child(request, "Folders") : Dom.child(last, "Folders");
        if (heartbeat == null || folders == null) {
            return Dom.el(Dom.PING, "Ping", Dom.el(Dom.PING, "Status", "3"));
        }
        int seconds = Integer.parseInt(heartbeat.trim());
        if (seconds < s.minHeartbeat || seconds > s.maxHeartbeat) {
            return Dom.el(Dom.PING, "Ping", Dom.el(Dom.PING, "Status", "5"), Dom.el(Dom.PING, "HeartbeatInterval",
                    String.valueOf(seconds < s.minHeartbeat ? s.minHeartbeat : s.maxHeartbeat)));
        }
        d.lastPing = Dom.el(Dom.PING, "Ping", Dom.el(Dom.PING, "HeartbeatInterval", heartbeat), Dom.copy(folders));
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        synchronized (s) {
            while (true) {
                Element changed = Dom.el(Dom.PING, "Folders");
                for (Element f : Dom.children(folders, "Folder")) {
                    String id = Dom.text(f, "Id");
                    Store.Folder folder = s.folders.get(id);
                    if (folder == null) {
                        return Dom.el(Dom.PING, "Ping", Dom.el(Dom.PING, "Status", "7"));
                    }
                    Store.Collection state = d.collections.get(id);
                    Map<String, Integer> view = state == null ? new HashMap<String, Integer>() : state.view;
                    if (!pending(s, folder, state == null ? null : state.options, view).isEmpty()) {
                        Dom.add(changed, Dom.el(Dom.PING, "Folder", id));
                    }
                }
                if (changed.getChildCount() > 0) {
                    return Dom.el(Dom.PING, "Ping", Dom.el(Dom.PING, "Status", "2"), changed);
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0 || s.closed) {
                    return Dom.el(Dom.PING, "Ping", Dom.el(Dom.PING, "Status", "1"));
                }
                s.wait(left);
            }
        }
    }
}
