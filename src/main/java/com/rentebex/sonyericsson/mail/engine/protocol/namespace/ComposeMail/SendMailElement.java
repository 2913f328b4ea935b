/*
 * Models the SendMail top-level element of the ComposeMail namespace, keeping each of its up to
 * six typed children both in a public final field and in the inherited child list. Instances are
 * built either through the public constructors or by createInstance from a parsed kXML element,
 * and every path ends in the one private constructor. Output is suppressed entirely for protocol
 * versions older than 14.0.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.RightsManagement.TemplateIDElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class SendMailElement extends TopLevelElement
implements TargetNamespace
{
	public static final String ELEMENT_TAG = "SendMail";
	
	/**
	 * The TemplateID child comes from the RightsManagement package, unlike the other children,
	 * which live in this package.
	 */
	public final ClientIdElement mClientId;
	public final AccountIdElement mAccountId;
	public final SaveInSentItemsElement mSaveInSentItems;
	public final MIMEElement mMIME;
	public final TemplateIDElement mTemplateID;
	public final StatusElement mStatus;

	/**
	 * Every constructor funnels here: each argument is stored in its field and then registered
	 * with addChild, in the order ClientId, AccountId, SaveInSentItems, MIME, TemplateID, Status.
	 * Any of them may be null, since the public constructors pass null for whatever they omit.
	 */
	private SendMailElement(ClientIdElement clientId, AccountIdElement accountId,
			SaveInSentItemsElement saveInSentItems, MIMEElement mime, TemplateIDElement templateID, StatusElement status) {
		super();
		mClientId = clientId;
		addChild(clientId);
		mAccountId = accountId;
		addChild(accountId);
		mSaveInSentItems = saveInSentItems;
		addChild(saveInSentItems);
		mMIME = mime;
		addChild(mime);
		mTemplateID = templateID;
		addChild(templateID);
		mStatus = status;
		addChild(status);
	}

	public SendMailElement(ClientIdElement clientId, SaveInSentItemsElement saveInSentItems, MIMEElement mime) {
		this(clientId, null, saveInSentItems, mime, null, null);
	}

	/**
	 * The parameter order differs from the private constructor: accountId and templateID are taken
	 * last here, but accountId is forwarded into the second slot.
	 */
	public SendMailElement(ClientIdElement clientId, SaveInSentItemsElement saveInSentItems,
			MIMEElement mime, AccountIdElement accountId, TemplateIDElement templateID) {
		this(clientId, accountId, saveInSentItems, mime, templateID, null);
	}

	/**
	 * Yields an element whose only non-null child is the status, with the other five fields left
	 * null.
	 */
	public SendMailElement(StatusElement status) {
		this(null, null, null, null, null, status);
	}

	/**
	 * Scans the direct children once and matches each by tag name. Unknown tags are skipped, a
	 * repeated tag overwrites the earlier match, and a tag that never appears leaves its field
	 * null.
	 */
	public static SendMailElement createInstance(Element element) {
		ClientIdElement clientId = null;
		AccountIdElement accountId = null;
		SaveInSentItemsElement saveInSentItems = null;
		MIMEElement mime = null;
		TemplateIDElement templateID = null;
		StatusElement status = null;
		Element child;
		String child_tag;
		int childCount = element.getChildCount();
		for (int i = 0; i < childCount; ++i) {
			child = (Element)element.getChild(i);
			child_tag = child.getName();
			if (child_tag.equals("ClientId")) {
				clientId = ClientIdElement.createInstance(child);
			}
			else if (child_tag.equals("AccountId")) {
				accountId = AccountIdElement.createInstance(child);
			}
			else if (child_tag.equals("SaveInSentItems")) {
				// Only the presence of this tag matters, so the child's content is never read.
				saveInSentItems = SaveInSentItemsElement.createInstance();
			}
			else if (child_tag.equals("MIME")) {
				mime = MIMEElement.createInstance(child);
			}
			else if (child_tag.equals("TemplateID")) {
				templateID = TemplateIDElement.createInstance(child);
			}
			else if (child_tag.equals(StatusElement.ELEMENT_TAG)) {
				status = StatusElement.createInstance(child);
			}
		}
		return new SendMailElement(clientId, accountId, saveInSentItems, mime, templateID, status);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb,
			Namespace defaultNamespace, Namespace[] declaredNamespaces,
			EASVersion version, BaseElement ignoredElement) {
		// Any version that compareTo orders before EAS_14_0 gets the buffer back untouched, so
		// nothing of this element is appended.
		if (version.compareTo(EASVersion.EAS_14_0) < 0) {
			return sb;
		}
		else {
			return super.makeupRequestXML(sb, defaultNamespace, declaredNamespaces, version, ignoredElement);
		}
	}

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
	//	----------------------    METHODS OF BaseElement    ----------------------

	@Override
	public Namespace[] declaredNamespaces() {
		return null;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
