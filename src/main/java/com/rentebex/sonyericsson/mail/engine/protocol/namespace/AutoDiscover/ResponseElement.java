/*
 * Reads a parsed Response into the list of its servers. createInstance follows Action then
 * Settings through the child helper and collects each Server element found there. getServer then
 * picks one out by type. A missing Action or Settings level yields an empty array rather than
 * null, so getServer can iterate without a check.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * The settings discovered for an address: the Server entries of its Action/Settings.
 */
public final class ResponseElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Response";

    public final ServerElement[] mServer;

    private ResponseElement(ServerElement[] server) {
        mServer = server;
        addChild(server);
    }

    public static ResponseElement createInstance(Element element) {
        Vector<ServerElement> servers = new Vector<ServerElement>();
        // child returns null for an absent level and also when handed null. The two calls can
        // therefore be chained without a check in between.
        Element settings = child(child(element, "Action"), "Settings");
        // A null settings gives a count of zero, so the loop body never runs.
        for (int i = 0, n = (settings != null) ? settings.getChildCount() : 0; i < n; i++) {
            if (settings.getType(i) == Element.ELEMENT) {
                Element server = (Element) settings.getChild(i);
                if (server.getName().equals(ServerElement.ELEMENT_TAG)) {
                    servers.add(ServerElement.createInstance(server));
                }
            }
        }
        return new ResponseElement(servers.toArray(new ServerElement[0]));
    }

    /**
     * Returns the first element child with the given name. Text nodes fail the type check, and a
     * null element gives null.
     */
    private static Element child(Element element, String name) {
        for (int i = 0, n = (element != null) ? element.getChildCount() : 0; i < n; i++) {
            if (element.getType(i) == Element.ELEMENT
                    && ((Element) element.getChild(i)).getName().equals(name)) {
                return (Element) element.getChild(i);
            }
        }
        return null;
    }

    /**
     * The first server of the given type, or null.
     */
    public ServerElement getServer(TypeElement type) {
        for (ServerElement server : mServer) {
            // Comparison is by identity. getServer(TypeElement.MOBILE_SYNC) finds a MobileSync
            // server because the Autodiscover TypeElement returns that shared constant for
            // "MobileSync". Other types are fresh instances and never match a passed constant.
            if (server.mType == type) {
                return server;
            }
        }
        return null;
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
