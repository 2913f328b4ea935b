package com.rentebex.sonyericsson.mail.engine.protocol.namespace.GAL;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * Container for a GAL picture's Status and Data. Like those children, it writes nothing for EAS
 * versions before 14.1.
 */
public final class PictureElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG ="Picture";
    
    final public StatusElement mStatus;
    final public DataElement mData;
    
    public PictureElement(StatusElement status, DataElement data) {
        // Children are added in Status then Data order. Either one may be null when it is missing
        // from the source or fails to parse.
        mStatus = status; addChild(status);
        mData = data; addChild(data);
    }
    
    /**
    * Create a PictureElement instance with given values
    * 
    * @param [IN] status_ - picture status
    * @param [IN] data_ - picture data in base64 format
    * @return a PictureElement instance
    */
    static PictureElement createInstance(String status_, String data_) {
        PictureElement picture_element = null;
        
        StatusElement status = StatusElement.createInstance(status_);
        DataElement data = DataElement.createInstance(data_);
        // The picture is always created, even when a non-numeric status gives a null status or a
        // null data_ gives null data.
        picture_element = new PictureElement(status, data);
        
        return picture_element;
    }
    
    /**
    * Create a PictureElement instance with given Element
    * 
    * @param [IN] element - an Element Document Object Model instance
    * @return a PictureElement instance
    */
    public static PictureElement createInstance(Element element) {
        PictureElement picture_element = null;
        
        StatusElement status = null;
        DataElement data = null;
        int child_count = element.getChildCount();
        for (int i = 0; i < child_count; i ++) {
            // Every child must be an Element. A text child throws ClassCastException here.
            Element child = (Element)element.getChild(i);
            String child_tag = child.getName();
            // A missing Status or Data child leaves that value null, and a repeated one replaces
            // the earlier value.
            if (child_tag.equals(StatusElement.ELEMENT_TAG)) {
                status = StatusElement.createInstance(child);
            }
            else if (child_tag.equals(DataElement.ELEMENT_TAG)) {
                data = DataElement.createInstance(child);
            }
        }
        picture_element = new PictureElement(status, data);
        
        return picture_element;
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
            // Before 14.1 the buffer is returned unchanged, so the whole picture is left out of
            // the request.
            return stringBuffer;
        }
    }
    
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    
    public String tagName() { return ELEMENT_TAG; }
}
