/*
 * Carries the UserAgent string of a Settings request. It is written into request XML only when the
 * protocol version is EAS_14_0 or later, and otherwise the tag is left out entirely.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class UserAgentElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "UserAgent";

    private UserAgentElement(final String userAgent) {
        super(userAgent);
    }

    public static UserAgentElement createInstance(final String userAgent) {
        // A null string produces no element at all, so callers can pass an optional value straight
        // through. The empty string still produces an element.
        return userAgent != null ? new UserAgentElement(userAgent) : null;
    }

    public static UserAgentElement createInstance(final Element element) {
        // Parsing never reaches the null case: an element with no text child becomes a
        // UserAgentElement holding the empty string.
        return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
    }

    @Override
	public StringBuffer makeupRequestXML(final StringBuffer buffer,
            final Namespace defaultNamespace,
            final Namespace[] declaredNamespaces,
            final EASVersion version,
            BaseElement parent) {
        // For a version comparing lower than EAS_14_0 the buffer comes back untouched, so the tag
        // is omitted without any error.
        return version.compareTo(EASVersion.EAS_14_0) >= 0 ?
                super.makeupRequestXML(buffer, defaultNamespace, declaredNamespaces, version, parent)
                : buffer;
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
