/*
 * Models a Delete entry that holds a server id and, in server replies, an optional status and
 * class. Outgoing deletes are built from a server id alone. Incoming ones are parsed from a kXML
 * element by matching child tag names. getStatus reads a missing status as SUCCESS, so callers
 * don't have to check for null.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class DeleteElement extends ContainerElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Delete";
	
	// Elements.
	public final ServerIdElement mServerId;
	public final StatusElement mStatus;
	public final ClassElement mClass;
        
        /**
         * Children are registered in the order Class, ServerId, Status, whatever the parameter
         * order. Absent members are passed along as null.
         */
        private DeleteElement(ServerIdElement serverId, StatusElement status, ClassElement classType) {
            mClass = classType;
            addChild(classType);

            mServerId = serverId;
            addChild(serverId);

            mStatus = status;
            addChild(status);
        }
	
	public static DeleteElement createInstance(final String ServerId) {
		DeleteElement change = null;
		
		ServerIdElement appServerId = ServerIdElement.createInstance(ServerId);
		if (appServerId != null) {
			// A request-side delete carries only the server id; status and class stay null.
			change = new DeleteElement(appServerId, null, null);
		}
		else {
			// When ServerIdElement rejects the id, the problem is logged and null is returned, so
			// callers must check the result.
			System.err.println(String.format("Required: ServerId[%s]", ServerId));
		}
		
		return change;
	}
	
	public static DeleteElement createInstance(Element xmlElement) {
        // Optional members.
		ServerIdElement appServerId = null;
        StatusElement status = null;
		ClassElement appClass = null;

        // Iterate thru the elements.
        Element xmlObj;
        // Every child is cast to Element, so a text child would raise ClassCastException. Unknown
        // tags are skipped, and a repeated tag overwrites the earlier one, so the last occurrence
        // wins.
        for (int i = 0, cnt = xmlElement.getChildCount(); i < cnt; i++) {
            xmlObj = (Element)xmlElement.getChild(i);
            String tagName = xmlObj.getName();
			if (tagName.equals("ServerId")) {
				appServerId = ServerIdElement.createInstance(xmlObj);
			}
			else if (tagName.equals("Status")) {
				status = StatusElement.createInstance(xmlObj);
			}
			else if (tagName.equals("Class")) {
				appClass = ClassElement.createInstance(xmlObj);
			}
		}
		
		// Nothing is required here: a reply without ServerId still produces an element, with
		// mServerId set to null.
		return new DeleteElement(appServerId, status, appClass);
	}
    public StatusElement getStatus() {
        // An omitted Status in a reply is treated as success rather than as null.
        return (mStatus != null) ? mStatus : StatusElement.SUCCESS;
    }

	// - - - Overridden methods - - -

	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
}
