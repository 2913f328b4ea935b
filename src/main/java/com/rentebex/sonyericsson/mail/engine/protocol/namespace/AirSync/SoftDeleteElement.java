/*
 * Represents one AirSync SoftDelete entry, a required server id with an optional status, built for
 * requests from a string or parsed from a kXML element in a response. getStatus supplies a default
 * status when the server sent none.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/*
<!ELEMENT SoftDelete (ServerId, Status?)>
*/
public final class SoftDeleteElement extends ContainerElement implements TargetNamespace {
	private SoftDeleteElement(ServerIdElement serverId, StatusElement status) {
		mServerId = serverId;
		addChild(mServerId);
		mStatus = status;
		addChild(mStatus);
	}
	
    /**
     * Refuses a null id: logs the missing ServerId to standard error and returns null instead of
     * an element.
     */
    public static SoftDeleteElement createInstance(String serverId) {
    	ServerIdElement serverIdElement = 
    		ServerIdElement.createInstance(serverId);
    	if ( serverIdElement != null ) {
    		return new SoftDeleteElement(serverIdElement, null);
    	} else {
    		System.err.println(String.format( "Required: ServerId[%s]", serverId));
    	}
        
        return null;
    }
    
    /**
     * Unlike the string factory, this never returns null; a missing ServerId child leaves
     * mServerId null, other tags are ignored, and a repeated tag keeps its last value.
     */
    public static SoftDeleteElement createInstance(Element element) {
		ServerIdElement serverId = null;
		StatusElement status = null;

		int count = element.getChildCount();
		for (int i = 0; i < count; i++) {
			Element child = (Element) element.getChild(i);
			String tagName = child.getName();
			if (tagName.equals(ServerIdElement.ELEMENT_TAG)) { // Required
				serverId = ServerIdElement.createInstance(child);
			} else if (tagName.equals("Status")) { // Optional
				status = StatusElement.createInstance(child);
			}
		}

		return new SoftDeleteElement(serverId, status);
	}
    
    public StatusElement getStatus() {
    	// An absent Status counts as SUCCESS.
    	return (mStatus != null ) ? mStatus : StatusElement.SUCCESS;
    }
    
    public final ServerIdElement mServerId;
    public final StatusElement mStatus; //  Optional    
    
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	
	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
	
	public static final String ELEMENT_TAG = "SoftDelete";
}
