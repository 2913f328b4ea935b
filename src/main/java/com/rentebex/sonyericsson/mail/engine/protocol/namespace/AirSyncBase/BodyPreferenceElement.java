/*
 * Builds the body preference sent in requests from Integer settings: Type is required,
 * TruncationSize, AllOrNone and Preview are optional, and the element is written only for protocol
 * 12.0 and later. Unlike the body-part variant, it has no factory that reads XML.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * Allow a client to specify the preference for the type of data in the response, including
 * truncation size.
 */
public final class BodyPreferenceElement
        extends ContainerElement
        implements TargetNamespace {
    public static final String ELEMENT_TAG = "BodyPreference";

    // required
    public final TypeElement mType;

    // optional
    public final TruncationSizeElement mTruncationSize;
    public final AllOrNoneElement mAllOrNone;
    public final PreviewIntElement mPreview;

    /**
     * Each part is kept in its final field and added as a container child in the order Type,
     * TruncationSize, AllOrNone, Preview; the optional parts may be null.
     */
    private BodyPreferenceElement(TypeElement type, TruncationSizeElement tncsize,
            AllOrNoneElement allornone, PreviewIntElement preview) {

        mType = type;
        addChild(mType);
        mTruncationSize = tncsize;
        addChild(mTruncationSize);
        mAllOrNone = allornone;
        addChild(mAllOrNone);
        mPreview = preview;
        addChild(mPreview);
    }

    public static BodyPreferenceElement createInstance(Integer type, Integer tncsize,
            Integer allornone, Integer preview) {
        BodyPreferenceElement int_instance;
        TypeElement int_type = TypeElement.createInstance(type);
        TruncationSizeElement int_tncsize = TruncationSizeElement.createInstance(tncsize);
        // AllOrNone maps any nonzero Integer to true, so 1 or 2 give true and 0 gives false, while
        // a null Integer gives null.
        AllOrNoneElement int_allornone = AllOrNoneElement.createInstance(allornone);
        PreviewIntElement int_preview = PreviewIntElement.createInstance(preview);
        // The result depends on Type alone: when it is null, the Type input is logged and null
        // returned, whatever the optional parts hold.
        if (int_type == null) {
            int_instance = null;
            System.err.println(String.format("Required: Type[%s]", type));
        } else {
            int_instance = new BodyPreferenceElement(
                    int_type, int_tncsize, int_allornone, int_preview);
        }
        return int_instance;
    }

    public static BodyPreferenceElement createInstance(Integer type, Integer tncsize, Integer allornone) {
        // Convenience overload that leaves out Preview by passing null for it.
        return createInstance(type, tncsize, allornone, null);
    }

    @Override
    public StringBuffer makeupRequestXML(
            StringBuffer buf, Namespace def, Namespace[] namespaces, EASVersion ver, BaseElement parent) {
        if (ver.compareTo(EASVersion.EAS_12_0) >= 0) {
            return super.makeupRequestXML(buf, def, namespaces, ver, parent);
        } else {
            return buf;
        }
    }

    @Override
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
