/*
 * Carries the UserDisplayName string in the Settings namespace. Its request XML is emitted only
 * from EAS_14_1 on, a higher threshold than UserAgent's EAS_14_0, and otherwise nothing is
 * written.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

public final class UserDisplayNameElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "UserDisplayName";

    private UserDisplayNameElement(final String userDisplayName) {
        super(userDisplayName);
    }

    public static UserDisplayNameElement createInstance(final String userDisplayName) {
        // A null name yields a null element, letting an absent value pass through, while an empty
        // name still yields an element.
        return userDisplayName != null ? new UserDisplayNameElement(userDisplayName) : null;
    }

    public static UserDisplayNameElement createInstance(final Element element) {
        // An element with no text child yields an element holding the empty string, never null.
        return createInstance(element.getChildCount() > 0 ? (String) element.getChild(0) : "");
    }

    @Override
	public StringBuffer makeupRequestXML(final StringBuffer buffer,
            final Namespace defaultNamespace,
            final Namespace[] declaredNamespaces,
            final EASVersion version,
            BaseElement parent) {
        // Under EAS_14_1, for example at EAS_14_0, the buffer is returned unchanged and the tag is
        // dropped.
        return version.compareTo(EASVersion.EAS_14_1) >= 0 ?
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
