package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The AccountIdElement class defines the EAS AccountId in the Settings namespace.
 * <p>
 * Settings/Account/AccountId is a response only.
 * In addition, this element is forced to be output to the EAS client and supported version 14.1+ only.
 */
public final class AccountIdElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AccountId";

    private AccountIdElement(String accountId) {
        super(accountId);
    }

    public static AccountIdElement createInstance(String accountId) {
        // Null gives null; any other string, including "", gives an element.
        return (accountId != null) ? new AccountIdElement(accountId) : null;
    }

    public static AccountIdElement createInstance(Element element) {
        // An AccountId with no text yields an element holding "", not null.
        return createInstance(element.getChildCount() > 0 ? (String)element.getChild(0) : "");
    }

    public StringBuffer makeupRequestXML(StringBuffer request_buffer, Namespace default_namespace, Namespace[] namespaces, EASVersion version, BaseElement parent) {
        // The value is written only from EAS 14.1 on; earlier versions get the buffer back
        // untouched.
        return version.compareTo(EASVersion.EAS_14_1) >= 0 ?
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
