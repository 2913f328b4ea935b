/*
 * Models the SmartForward top-level element, which carries a Source reference to an existing
 * message along with the same sending options as SendMail plus a ReplaceMime flag. Eight optional
 * children are held in public final fields and in the inherited child list, all set by one private
 * constructor. Two public constructors build outgoing requests, a status-only constructor builds
 * an element carrying just a result, and createInstance rebuilds one from a kXML tree. Below
 * version 14.0 it writes nothing.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ComposeMail;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.RightsManagement.TemplateIDElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.TopLevelElement;

import org.kxml2.kdom.Element;

public final class SmartForwardElement extends TopLevelElement
implements TargetNamespace
{
	public static final String ELEMENT_TAG = "SmartForward";
	
	public final ClientIdElement mClientId;
	/**
	 * Points at the item being forwarded; see SourceElement for the id combinations it accepts.
	 */
	public final SourceElement mSource;
	public final AccountIdElement mAccountId;
	public final SaveInSentItemsElement mSaveInSentItems;
	/**
	 * A presence-only marker; its parsed form carries no content.
	 */
	public final ReplaceMimeElement mReplaceMime;
	public final MIMEElement mMIME;
	public final TemplateIDElement mTemplateID;
	public final StatusElement mStatus;
	
	/**
	 * Children are stored and registered in a fixed order: ClientId, Source, AccountId,
	 * SaveInSentItems, ReplaceMime, MIME, TemplateID, Status. Null arguments are passed straight
	 * through to addChild.
	 */
	private SmartForwardElement(ClientIdElement clientId, SourceElement source,
			AccountIdElement accountId, SaveInSentItemsElement saveInSentItems,
			ReplaceMimeElement replaceMime, MIMEElement mime, TemplateIDElement templateID, StatusElement status) {
		super();
		mClientId = clientId;
		addChild(clientId);
		mSource = source;
		addChild(source);
		mAccountId = accountId;
		addChild(accountId);
		mSaveInSentItems = saveInSentItems;
		addChild(saveInSentItems);
		mReplaceMime = replaceMime;
		addChild(replaceMime);
		mMIME = mime;
		addChild(mime);
		mTemplateID = templateID;
		addChild(templateID);
		mStatus = status;
		addChild(status);
	}

	public SmartForwardElement(ClientIdElement clientId, SourceElement source,
			SaveInSentItemsElement saveInSentItems, ReplaceMimeElement replaceMime, MIMEElement mime) {
		this(clientId, source, null, saveInSentItems, replaceMime, mime, null, null);
	}

	/**
	 * Here accountId and templateID follow mime, whereas the private constructor expects accountId
	 * third; this call reorders them when forwarding.
	 */
	public SmartForwardElement(ClientIdElement clientId, SourceElement source,
			SaveInSentItemsElement saveInSentItems, ReplaceMimeElement replaceMime, MIMEElement mime,
			AccountIdElement accountId, TemplateIDElement templateID) {
		this(clientId, source, accountId, saveInSentItems, replaceMime, mime, templateID, null);
	}
	
	/**
	 * All seven non-status children are null in an element created this way.
	 */
	public SmartForwardElement(StatusElement status) {
		this(null, null, null , null, null, null, null, status);
	}

	/**
	 * Makes a single pass over the direct children, dispatching on the tag name. Tags it does not
	 * recognize are ignored, and when a tag appears twice the later one replaces the earlier. For
	 * example, children ClientId, Source and Status fill those three fields and leave the rest
	 * null.
	 */
	public static SmartForwardElement createInstance(Element element) {
		ClientIdElement clientId = null;
		SourceElement source = null;
		AccountIdElement accountId = null;
		SaveInSentItemsElement saveInSentItems = null;
		ReplaceMimeElement replaceMime = null;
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
			else if (child_tag.equals(SourceElement.ELEMENT_TAG)) {
				source = SourceElement.createInstance(child);
			}
			else if (child_tag.equals("AccountId")) {
				accountId = AccountIdElement.createInstance(child);
			}
			else if (child_tag.equals("SaveInSentItems")) {
				// Both flag elements are created without looking at the child, so only the tag's
				// presence is recorded.
				saveInSentItems = SaveInSentItemsElement.createInstance();
			}
			else if (child_tag.equals("ReplaceMime")) {
				replaceMime = ReplaceMimeElement.createInstance();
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
		return new SmartForwardElement(clientId, source, accountId, saveInSentItems, replaceMime, mime, templateID, status);
	}

	@Override
	public StringBuffer makeupRequestXML(StringBuffer sb,
			Namespace defaultNamespace, Namespace[] declaredNamespaces,
			EASVersion version, BaseElement ignoredElement) {
		// When the negotiated version sorts before EAS_14_0, the buffer is returned as received
		// and this element is left out of the request.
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
