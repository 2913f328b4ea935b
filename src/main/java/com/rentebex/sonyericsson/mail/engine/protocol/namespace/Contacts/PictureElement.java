/*
 * Carries a contact picture in the Contacts namespace as a BLOBElement whose stored bytes are
 * Base64 text. Raw image bytes are encoded on the way in, and bytes() decodes them on the way out.
 * String and XML-node input is assumed to be already encoded.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BLOBElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.apache.commons.codec.binary.Base64;
import org.kxml2.kdom.Element;

// --------------------------------------------------------------------------------
// Class : PictureElement
// --------------------------------------------------------------------------------
public final class PictureElement extends BLOBElement implements TargetNamespace {

    // ELEMENT_TAG
    public static final String ELEMENT_TAG = "Picture";
    
    // createInstance
    public static PictureElement createInstance(byte[] image) {
        // Raw bytes are Base64-encoded before storage. If encoding runs out of memory, the
        // OutOfMemoryError is swallowed and null is returned, the same result as null input.
        PictureElement picture = null;
        if (image != null) {
            try {
                picture = new PictureElement(Base64.encodeBase64(image));
            } catch (final OutOfMemoryError e) {
            }
        }
        return picture;
    }
    public static PictureElement createInstance(String value) {
        PictureElement picture = null;
        if (value != null) {
            try {
                // The string is not re-encoded; its bytes, in the platform default charset, are
                // stored as the Base64 text that bytes() later decodes.
                picture = new PictureElement(value.getBytes());
            } catch (final OutOfMemoryError e) {
            }
        }
        return picture;
    }
    /**
     * A childless node passes "", which yields a picture with an empty byte array rather than
     * null.
     */
    public static PictureElement createInstance(Element node) {
        return createInstance(node.getChildCount() > 0
                ? (String) node.getChild(0) : "");
    }
    
    // The stored value is kept Base64-encoded
    private PictureElement(final byte[] data) { super(data); }
    
    // bytes
    @Override
    public byte[] bytes() { return Base64.decodeBase64(mValue); }

    @Override
    public Namespace targetNamespace() { return TARGET_NAMESPACE; }
    @Override
    public String tagName() { return ELEMENT_TAG; }
}
