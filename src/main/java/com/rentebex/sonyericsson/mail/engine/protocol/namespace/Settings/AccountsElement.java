/*
 * Collects the Account children of a parsed Settings Accounts node into an array, holds that array
 * as a container child, and serializes it only for EAS 14.1 and later. Parsing goes through the
 * array factory, so the size limit applies to parsed data as well.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Settings;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/**
 * The AccountsElement class defines the EAS Accounts in the Settings namespace.
 * <p>
 * Settings/Accounts is a response only.
 */
public final class AccountsElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Accounts";

    public final AccountElement[] mAccount;

    private AccountsElement(AccountElement[] account) {
        super();

        mAccount = account;
        addChild(account);
    }

    /**
     * A null array or one with more than 300 entries yields null instead of an element. For
     * example, 300 accounts are accepted and 301 are rejected. An empty array is accepted.
     */
    public static AccountsElement createInstance(AccountElement[] account) {
        return (account != null && account.length <= 300) ?
                new AccountsElement(account) :
                null;
    }

    /**
     * Checks the node type first, so text or whitespace nodes between the Account tags are skipped
     * before the cast. Element children with other names are ignored. If more than 300 Account
     * children are present, the array factory returns null.
     */
    public static AccountsElement createInstance(Element element) {
        Vector<AccountElement> accounts = new Vector<AccountElement>();
        for(int i = 0, n = element.getChildCount(); i < n; i++) {
            // 2 is the kDOM element node type
            if(element.getType(i) == 2) {
                Element child = (Element)element.getChild(i);
                if(child.getName().equals("Account")) {
                    accounts.add(AccountElement.createInstance(child));
                }
            }
        }
        return createInstance(accounts.toArray(new AccountElement[0]));
    }

    /**
     * Below 14.1 the buffer is returned unchanged, so none of the nested accounts are written.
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
