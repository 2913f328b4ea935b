/*
 * Represents the top-level Ping element in both directions. The public constructor builds one from
 * a heartbeat interval and folder list, while createInstance reads a received element into all
 * four parts. Both paths go through the private constructor, which stores each part in a public
 * field and adds it as a child in the order Status, MaxFolders, HeartbeatInterval, Folders.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class PingElement extends TopLevelElement implements TargetNamespace {

    // constants
    public static final String ELEMENT_TAG = "Ping";

    // members
    public final StatusElement mStatus;
    public final MaxFoldersElement mMaxFolders;
    public final HeartbeatIntervalElement mHeartbeatInterval;
    public final FoldersElement mFolders;

    /**
     * Passes null for Status and MaxFolders, so those fields stay null on objects built this way.
     */
    public PingElement(HeartbeatIntervalElement heartbeat_interval, FoldersElement folders) {
        this(null, null, heartbeat_interval, folders);
    }

    private PingElement(
        StatusElement status,
        MaxFoldersElement max_folders,
        HeartbeatIntervalElement heartbeat_interval,
        FoldersElement folders)
    {
        mStatus = status;
        addChild(status);
        mMaxFolders = max_folders;
        addChild(max_folders);
        mHeartbeatInterval = heartbeat_interval;
        addChild(heartbeat_interval);
        mFolders = folders;
        addChild(folders);
    }

    public static PingElement createInstance(Element ping) {

        StatusElement status = null;
        MaxFoldersElement max_folders = null;
        HeartbeatIntervalElement heartbeat_interval = null;
        FoldersElement folders = null;

        // Dispatches each child on its tag name. Unrecognised tags are ignored, a repeated tag
        // overwrites the earlier value, and a part that never appears stays null.
        for (int i = 0, j = ping.getChildCount(); i < j; ++i) {
            final Element child = (Element)ping.getChild(i);
            final String child_tag = child.getName();
            if (child_tag.equals(StatusElement.ELEMENT_TAG)) {
                status = StatusElement.createInstance(child);
            } else if (child_tag.equals(MaxFoldersElement.ELEMENT_TAG)) {
                max_folders = MaxFoldersElement.createInstance(child);
            } else if (child_tag.equals(HeartbeatIntervalElement.ELEMENT_TAG)) {
                heartbeat_interval = HeartbeatIntervalElement.createInstance(child);
            } else if (child_tag.equals(FoldersElement.ELEMENT_TAG)) {
                folders = FoldersElement.createInstance(child);
            }
        }

        return new PingElement(status, max_folders, heartbeat_interval, folders);
    }

    // methods (Namepsace)
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public Namespace[] declaredNamespaces() {
        return null;
    }

    // methods (Tag)
    public String tagName() {
        return "Ping";
    }
}
