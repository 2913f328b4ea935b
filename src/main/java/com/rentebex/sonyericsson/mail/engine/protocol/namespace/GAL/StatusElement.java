package com.rentebex.sonyericsson.mail.engine.protocol.namespace.GAL;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Integer status of a GAL picture. It is written to requests only for EAS 14.1 and later.
 */
public final class StatusElement extends IntegerElement implements TargetNamespace {
    public static final String ELEMENT_TAG ="Status";
    
    public StatusElement(int i) {
        super(i);
    }

    /**
    * Create a StatusElement instance with given value
    * 
    * @param status_ - picture status
    * @return a StatusElement instance if the picture value is valid, otherwise null
    */
    public static StatusElement createInstance(String status_) {
        StatusElement status_element = null;
        
        if (status_ != null) {
            try {
                // Integer.parseInt accepts only an optional sign and decimal digits, so "1" gives
                // 1, while " 1" or "" fails.
                status_element = new StatusElement(Integer.parseInt(status_));
            }
            catch (NumberFormatException nfe) {
                // A parse failure is logged to standard error and returns null instead of
                // throwing, so callers must check for null.
                System.err.println("Invalid value: " + status_);
            }
        }
            
        return status_element;
    }
    
    /**
    * Create a StatusElement instance with given Element
    * 
    * @param [IN] element - an Element Document Object Model instance
    * @return a StatusElement instance if the element is valid
    */
    public static StatusElement createInstance(Element element) {
        // An empty Status element passes "", which fails to parse, so this returns null.
        return StatusElement.createInstance((element.getChildCount() > 0 ? (String)element.getChild(0) : ""));
    }
    
    /**
     * make XML request from the receiver
     * 
     * @param [IN] stringBuffer - Target string buffer 
     * @param [IN] defaultNamespace - Default namespace 
     * @param [IN] declaredNamespaceArray - Array of pre-defined namespace 
     * @param [IN] version - EAS version
     * @param [IN] parent - Parent element of the given items
     * @return the target string buffer
     */
    @Override
    public StringBuffer makeupRequestXML(StringBuffer stringBuffer, Namespace defaultNamespace, Namespace[] declaredNamespaceArray, EASVersion version, BaseElement parent) {
        // Only written for EAS version 14.1 and later.
        if (version.compareTo(EASVersion.EAS_14_1) >= 0) {
            return super.makeupRequestXML(stringBuffer, defaultNamespace, declaredNamespaceArray, version, parent);
        } else { // do nothing                        
            // Before 14.1 the buffer is returned unchanged and no status is written.
            return stringBuffer;
        }
    }
    
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    
    public String tagName() { return ELEMENT_TAG; }
}
