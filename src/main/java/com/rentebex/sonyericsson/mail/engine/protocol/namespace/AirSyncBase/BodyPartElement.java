/*
 * Reads a body part from a parsed node, collecting its Status, Type, EstimatedDataSize, Truncated,
 * Data and Preview children into final fields that are also registered as container children. Only
 * the package-private XML factory builds it, and it is written into a request only for protocol
 * 14.1 and later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class BodyPartElement
        extends ContainerElement
        implements TargetNamespace {
    public static final String ELEMENT_TAG = "BodyPart";

    // required elements
    public final StatusElement mStatus;
    public final TypeElement mType;

    // optional elements
    public final EstimatedDataSizeElement mEstimatedDataSize;
    public final TruncatedElement mTruncated;
    public final DataElement mData;
    public final PreviewStrElement mPreview;

    /**
     * Arguments are stored and added as children in declaration order, with Status first; any of
     * them may be null when the node lacked that tag.
     */
    private BodyPartElement(StatusElement status, TypeElement type,
            EstimatedDataSizeElement estimatedDataSize, TruncatedElement truncated, DataElement data,
            PreviewStrElement previewStr) {

        mStatus = status;
        addChild(mStatus);

        mType = type;
        addChild(mType);

        mEstimatedDataSize = estimatedDataSize;
        addChild(mEstimatedDataSize);

        mTruncated = truncated;
        addChild(mTruncated);

        mData = data;
        addChild(mData);

        mPreview = previewStr;
        addChild(mPreview);
    }

    static BodyPartElement createInstance(Element body) {
        StatusElement status = null;
        TypeElement type = null;
        EstimatedDataSizeElement estimatedDataSize = null;
        TruncatedElement truncated = null;
        DataElement data = null;
        PreviewStrElement previewStr = null;
        // Tags are matched by local name: unknown tags are ignored, a later duplicate replaces an
        // earlier one, and a non-element child throws ClassCastException from the cast.
        for (int i = 0, j = body.getChildCount(); i < j; i++) {
            Element child = (Element)body.getChild(i);
            String child_name = child.getName();
            if (child_name.equals("Status")) {
                status = StatusElement.createInstance(child);
            } else if (child_name.equals("Type")) {
                type = TypeElement.createInstance(child);
            } else if (child_name.equals("EstimatedDataSize")) {
                estimatedDataSize = EstimatedDataSizeElement.createInstance(child);
            } else if (child_name.equals("Truncated")) {
                truncated = TruncatedElement.createInstance(child);
            } else if (child_name.equals("Data")) {
                data = DataElement.createInstance(child);
            } else if (child_name.equals("Preview")) {
                previewStr = PreviewStrElement.createInstance(child);
            }
        }
        // Status and Type are not checked, so a node missing either one still yields an element
        // with that field null.
        return new BodyPartElement(
                status, type, estimatedDataSize, truncated, data, previewStr);
    }

    @Override
    public StringBuffer makeupRequestXML(
            StringBuffer buf, Namespace def, Namespace[] namespaces, EASVersion ver,
            BaseElement parent) {
        // For versions ordered below 14.1 the buffer comes back unchanged, so no BodyPart markup
        // appears in their requests.
        if (ver.compareTo(EASVersion.EAS_14_1) >= 0) {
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
