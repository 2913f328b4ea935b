/*
 * Models a Fetch entry. A request-side fetch is built from a server id alone, and a reply is
 * parsed into server id, status and application data. Its accessors reach into the parsed
 * application data and fill in defaults. Status defaults to SUCCESS, body type defaults to
 * PLAIN_TEXT, and attachment info is searched in two places.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.TypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EASAttachmentInfo;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class FetchElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Fetch";
	
	// Elements.
	public final ServerIdElement mServerId;
	public final StatusElement mStatus;
	public final ApplicationDataElement mApplicationData;
        
        /**
         * Children are registered in the order ServerId, Status, ApplicationData; null members are
         * passed along as they are.
         */
        private FetchElement(ServerIdElement serverId, StatusElement status, ApplicationDataElement appData) {
            mServerId = serverId;
            addChild(serverId);

            mStatus = status;
            addChild(status);

            mApplicationData = appData;
            addChild(mApplicationData);
        }
	
	public static FetchElement createInstance(final String ServerId) {
		FetchElement change = null;
		
		ServerIdElement appServerId = ServerIdElement.createInstance(ServerId);
		if (appServerId != null) {
			// A request-side fetch names only the item to fetch; status and data arrive with the
			// reply.
			change = new FetchElement(appServerId, null, null);
		}
		else {
			// When ServerIdElement rejects the id, the problem is logged and null is returned.
			System.err.println(String.format("Required: ServerId[%s]", ServerId));
		}
		
		return change;
	}
	
	public static FetchElement createInstance(Element xmlElement) {
            // Optional members.
            ServerIdElement appServerId = null;
            ApplicationDataElement appData = null;
            StatusElement status = null;

            // Iterate thru the elements.
                Element xmlObj;
            // Each child is cast to Element, and unrecognised tags are ignored. A tag that appears
            // twice keeps only its last occurrence.
            for (int i = 0, cnt = xmlElement.getChildCount(); i < cnt; i++) {
                xmlObj = (Element)xmlElement.getChild(i);
                String tagName = xmlObj.getName();
                if (tagName.equals("ServerId")) {
                    appServerId = ServerIdElement.createInstance(xmlObj);
                }
                else if (tagName.equals("ApplicationData")) {
                    appData = ApplicationDataElement.createInstance(xmlObj);
                }
                else if (tagName.equals("Status")) {
                    status = StatusElement.createInstance(xmlObj);
                }
            }
            
            // No field is required, so a reply missing ServerId or ApplicationData still yields an
            // element with those members null.
            return new FetchElement(appServerId, status, appData);
	}
    
	public EASAttachmentInfo[] getAttachmentInfos() {
		// We must detect two locations of attachment info.
		if (mApplicationData != null) {
			if (mApplicationData.mAttachments != null) {
				return mApplicationData.mAttachments.getAttachmentInfos();
			}
			else if (mApplicationData.mEmail != null && mApplicationData.mEmail.mAttachments != null) {
				return mApplicationData.mEmail.mAttachments.getAttachmentInfos();
			}
		}
		return null;
	}
    public StatusElement getStatus() {
        // A reply without a Status element is read as success.
        return (mStatus != null) ? mStatus : StatusElement.SUCCESS;
    }
	public TypeElement getBodyType() {
		// PLAIN_TEXT is the fallback only when application data or its body is missing. If a body
		// exists but carries no type, its null mType is returned as is.
		return (mApplicationData != null && mApplicationData.mBody != null) ? mApplicationData.mBody.mType : TypeElement.PLAIN_TEXT;
	}

	// - - - Overriden methods - - -

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

}
