package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * The AccountNameElement class defines the EAS AccountName in the Settings namespace.
 * <p>
 * Settings/Account/AccountName is a response only.
 * In addition, this element is forced to be output to the EAS client and supported version 14.1+ only.
 */
public final class AccountNameElement extends StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "AccountName";

    private AccountNameElement(String accountName) {
        super(accountName);
    }

    public static AccountNameElement createInstance(String accountName) {
        // Null gives null; any other string, including "", gives an element.
        return (accountName != null) ? new AccountNameElement(accountName) : null;
    }

    public static AccountNameElement createInstance(Element element) {
        // An AccountName with no text yields an element holding "", not null.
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
