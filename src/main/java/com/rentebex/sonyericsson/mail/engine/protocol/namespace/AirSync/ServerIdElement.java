/*
 * Wraps the AirSync ServerId text, built either from a string or from the first child of a parsed
 * kXML element.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/*
<!ELEMENT ServerId (#PCDATA)> 
*/
public final class ServerIdElement extends StringElement implements TargetNamespace {
	private ServerIdElement(String value) {
        super(value);
    }
	
	public static ServerIdElement createInstance(String serverId) {
		return (serverId != null) ? new ServerIdElement(serverId) : null;
	}
	
	public static ServerIdElement createInstance(Element element) {
        // An element with no children yields an id of the empty string rather than null, so a
        // non-null element comes back; the first child is cast to String.
        return createInstance((element.getChildCount() > 0) ? 
            (String) element.getChild(0) : "");
    }
    	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}
	
	public static final String ELEMENT_TAG = "ServerId";
}
