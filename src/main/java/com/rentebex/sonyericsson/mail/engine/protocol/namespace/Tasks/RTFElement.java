package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BLOBElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.apache.commons.codec.binary.Base64;
import org.kxml2.kdom.Element;

/**
 * Implementation of CompressedRTF element defined by Microsoft Exchange ActiveSync.
 */
public final class RTFElement extends BLOBElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "CompressedRTF";

    private RTFElement(byte[] value) {
        super(value);
    }

    // public methods of class RTFElement

    /**
     * the raw data is stored base 64 encoded.
     */
    public static RTFElement createInstance(byte[] value) {
        try {
            // Raw bytes are Base64-encoded before they are stored, so the size grows by about a
            // third: 10 raw bytes become 16. Running out of memory while encoding yields null
            // instead of an error.
            return (value == null) ? null : new RTFElement(Base64.encodeBase64(value));
        } catch (OutOfMemoryError e) {
            // data too large to keep in memory
            return null;
        }
    }

    /**
     * the already encoded data is stored as it is.
     */
    public static RTFElement createInstance(String value) {
        try {
            // The text is taken to be Base64 already and is kept as its bytes without encoding it
            // again. getBytes uses the platform default charset.
            return (value == null) ? null : new RTFElement(value.getBytes());
        } catch (OutOfMemoryError e) {
            // data too large to keep in memory
            return null;
        }
    }

    public static RTFElement createInstance(Element element) {
        // An empty tag yields an element with zero bytes, not null.
        return createInstance(   (element.getChildCount() > 0) ? (String) element.getChild(0) : ""   );
    }

    @Override
    public StringBuffer makeupRequestXML(StringBuffer strBuf, Namespace defaultNamespace, Namespace[] declaredNamespace,
            EASVersion version, BaseElement dispElment) {
        // Left out from EAS 12.0 on. Only older versions serialize this element.
        return (version.compareTo(EASVersion.EAS_12_0) >= 0) ? strBuf : super.makeupRequestXML(strBuf,
                defaultNamespace, declaredNamespace, version, dispElment);
    }

    // implementation of interface TargetNamespace

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }

}
