/*
 * Wraps an attachment's content ID as a string element, built from text or from a parsed node's
 * first child, and written into a request only for protocol 12.0 and later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class ContentIdElement
        extends StringElement
        implements TargetNamespace {
    public static final String ELEMENT_TAG = "ContentId";

    private ContentIdElement(String value) {
        super(value);
    }

    public static ContentIdElement createInstance(String value) {
        // Only a null value is refused; any other string, including an empty one, becomes an
        // element.
        return (value == null)? null : new ContentIdElement(value);
    }

    public static ContentIdElement createInstance(Element submeta) {
        // A node with no children gives an element that holds an empty string rather than null.
        return createInstance(submeta.getChildCount() > 0? (String)submeta.getChild(0) : "");
    }

    @Override
    public StringBuffer makeupRequestXML(
            StringBuffer buf, Namespace def, Namespace[] namespaces, EASVersion ver, BaseElement parent) {
        // For older versions the buffer comes back unchanged, so no ContentId markup is written.
        if (ver.compareTo(EASVersion.EAS_12_0) >= 0) {
            return super.makeupRequestXML(buf, def, namespaces, ver, parent);
        } else {
            return buf;
        }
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
