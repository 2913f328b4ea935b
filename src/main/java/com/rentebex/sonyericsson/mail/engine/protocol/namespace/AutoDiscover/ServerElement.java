/*
 * Reads one Server entry of the discovered settings into its Type and Url children. It scans
 * element children by tag and ignores everything else. ResponseElement builds these and matches
 * them on mType. The nested UrlElement has a package-private constructor, so it is created only
 * from code in this package.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AutoDiscover;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * A server of the discovered settings: its Type and Url. Missing children stay null.
 */
public final class ServerElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Server";

    public final TypeElement mType;
    public final UrlElement mUrl;

    private ServerElement(TypeElement type, UrlElement url) {
        mType = type;
        addChild(type);
        mUrl = url;
        addChild(url);
    }

    public static ServerElement createInstance(Element element) {
        TypeElement type = null;
        UrlElement url = null;
        for (int i = 0, n = element.getChildCount(); i < n; i++) {
            if (element.getType(i) == Element.ELEMENT) {
                Element child = (Element) element.getChild(i);
                if (child.getName().equals(TypeElement.ELEMENT_TAG)) {
                    // When Type or Url occurs twice, the later one replaces the earlier.
                    type = TypeElement.createInstance(child);
                } else if (child.getName().equals(UrlElement.ELEMENT_TAG)) {
                    // A Url with no child text becomes an empty string, not null. mUrl is
                    // therefore null only when the tag is absent altogether.
                    url = new UrlElement((child.getChildCount() > 0) ? (String) child.getChild(0) : "");
                }
            }
        }
        return new ServerElement(type, url);
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

    /** The address of a server. */
    public static final class UrlElement extends StringElement implements TargetNamespace {
        /**
         * The nested class has its own tag and reports the Autodiscover namespace through the same
         * TargetNamespace.
         */
        public static final String ELEMENT_TAG = "Url";

        UrlElement(String value) {
            super(value);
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
}
