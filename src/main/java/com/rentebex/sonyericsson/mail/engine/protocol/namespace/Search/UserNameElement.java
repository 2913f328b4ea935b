/*
 * Wraps the Search UserName string and writes it into a request only when the EAS version is 14.0
 * or later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The UserNameElement defines the EAS UserName in the Search namespace.
 * <p>
 * UserName is used in an EAS Search request.
 * <p>
 * Internally, it is implemented as a StringElement.
 * <p>
 * Supported version: 14.0+
 */
public final class UserNameElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "UserName";

    private UserNameElement(String user) {
        super(user);
    }

    /**
     * A null name gives a null instance rather than an element without text.
     */
    public static UserNameElement createInstance(String userName) {
        return (userName != null) ? new UserNameElement(userName) : null;
    }

    public static UserNameElement createInstance(Element element) {
        // A childless element maps to "", which is not null, so the result is an element with
        // empty text rather than null.
        return createInstance(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
    }

    /**
     * For versions below 14.0 the buffer is returned unchanged, so UserName is left out of the
     * request. At 14.0 or later, serialization is delegated to StringElement.
     */
    public StringBuffer makeupRequestXML(StringBuffer request_buffer, Namespace default_namespace, Namespace[] namespaces, EASVersion version, BaseElement parent) {
        return version.compareTo(EASVersion.EAS_14_0) >= 0 ?
                super.makeupRequestXML(request_buffer, default_namespace, namespaces, version, parent) :
                request_buffer;
    }

    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    public String tagName() {
        return ELEMENT_TAG;
    }
}
