/*
 * Parses a Settings Account from a kDOM element into five optional parts and writes it back out
 * through container serialization only for EAS 14.1 and later. createInstance gathers the children
 * by tag, and the private constructor then stores each one in a final field and registers it with
 * addChild. The order of registration is id, name, display name, send-disabled, addresses. The
 * factory is package-private, so only code in the Settings package, such as AccountsElement,
 * builds instances.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The AccountElement class defines the EAS Account in the Settings namespace.
 * <p>
 * Settings/Account is a response only.
 */
public final class AccountElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Account";

    public final AccountIdElement mAccountId;
    public final AccountNameElement mAccountName;
    public final UserDisplayNameElement mUserDisplayName;
    public final SendDisabledElement mSendDisabled;
    public final EmailAddressesElement mEmailAddresses;

    /**
     * Any argument is null when its tag was missing from the parsed element, and each field
     * mirrors the matching child.
     */
    private AccountElement(
            AccountIdElement accountId,
            AccountNameElement accountName,
            UserDisplayNameElement userDisplayName,
            SendDisabledElement sendDisabled,
            EmailAddressesElement emailAddresses) {
        super();

        mAccountId = accountId;
        addChild(accountId);

        mAccountName = accountName;
        addChild(accountName);

        mUserDisplayName = userDisplayName;
        addChild(userDisplayName);

        mSendDisabled = sendDisabled;
        addChild(sendDisabled);

        mEmailAddresses = emailAddresses;
        addChild(emailAddresses);
    }

    /**
     * Makes a single pass over the direct children, skips unknown tags, and keeps the last
     * occurrence of a repeated tag. Every child is cast to Element without a node-type check, so a
     * text child would throw ClassCastException; AccountsElement filters by node type before it
     * calls this method, but this loop does not.
     */
    static AccountElement createInstance(Element element) {
        AccountIdElement accountId = null;
        AccountNameElement accountName = null;
        UserDisplayNameElement userDisplayName = null;
        SendDisabledElement sendDisabled = null;
        EmailAddressesElement emailAddresses = null;

        for(int i = 0, n = element.getChildCount(); i < n; i++) {
            Element child = (Element)element.getChild(i);
            final String child_tag = child.getName();

            if(child_tag.equals("AccountId")) {
                accountId = AccountIdElement.createInstance(child);
            } else if(child_tag.equals("AccountName")) {
                accountName = AccountNameElement.createInstance(child);
            } else if(child_tag.equals("UserDisplayName")) {
                userDisplayName = UserDisplayNameElement.createInstance(child);
            } else if(child_tag.equals("SendDisabled")) {
                sendDisabled = SendDisabledElement.createInstance(child);
            } else if(child_tag.equals("EmailAddresses")) {
                emailAddresses = EmailAddressesElement.createInstance(child);
            }
        }

        return new AccountElement(
                accountId,
                accountName,
                userDisplayName,
                sendDisabled,
                emailAddresses);
    }

    /**
     * Below 14.1 the buffer is returned untouched, so the whole Account subtree, children
     * included, is omitted; at 14.0, for example, nothing is written.
     */
    public StringBuffer makeupRequestXML(StringBuffer request_buffer, Namespace default_namespace, Namespace[] namespaces, EASVersion version, BaseElement parent) {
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
