package com.rentebex.sonyericsson.mail.engine.protocol.namespace.GAL;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Base64StringElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Base64 picture data inside a GAL Picture. It is written to requests only for EAS 14.1 and later.
 */
public final class DataElement extends Base64StringElement implements TargetNamespace {
    public static final String ELEMENT_TAG ="Data";
    
    private DataElement(String string) {
        super(string);
    }
        
    
    /**
    * Create an DataElement instance with given values in Base64 format
    * 
    * @param picture_base64 - a picture encoded in base64 format
    * @return a DataElement instance, or null if the value is null
    */
    public static DataElement createInstance(String picture_base64) {
        // A null string gives a null element rather than an empty one, so callers must allow for a
        // missing Data value.
        return (picture_base64 != null ? new DataElement(picture_base64) : null);
    }

    /**
    * Create an DataElement instance with given Element
    * 
    * @param [IN] element - an Element Document Object Model instance
    * @return a DataElement instance
    */
    public static DataElement createInstance(Element element) {
        // An element with no children still yields a non-null instance holding an empty string,
        // because "" is not null.
        return DataElement.createInstance((element.getChildCount() > 0 ? (String)element.getChild(0) : ""));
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
            // Before 14.1 the buffer is returned unchanged, so the element is left out of the
            // request without any error.
            return stringBuffer;
        }
    }
    
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    
    public String tagName() { return ELEMENT_TAG; }
}
