/*
 * Represents a message body. A request body is built from a type string and a data string, a
 * response body is read from a parsed node's Type, EstimatedDataSize, Truncated, Data and Preview
 * children, and the whole element is written only for protocol 12.0 and later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The AirSyncBase Body container element.
 */
public class BodyElement
        extends ContainerElement
        implements TargetNamespace {
    public static final String ELEMENT_TAG = "Body";

    // required elements
    public final TypeElement mType;
    // optional elements
    public final EstimatedDataSizeElement mEstimatedDataSize;
    public final TruncatedElement mTruncated;
    public final DataElement mData;
    public final PreviewStrElement mPreview;

    /**
     * Each part is kept in its final field and also registered as a container child in this fixed
     * order; the optional parts may be null.
     */
    private BodyElement(TypeElement type, EstimatedDataSizeElement estdatasize,
            TruncatedElement truncated, DataElement data, PreviewStrElement preview) {
        mType = type;
        addChild(mType);
        mEstimatedDataSize = estdatasize;
        addChild(mEstimatedDataSize);
        mTruncated = truncated;
        addChild(mTruncated);
        mData = data;
        addChild(mData);
        mPreview = preview;
        addChild(mPreview);
    }

    public static BodyElement createInstance(String type, String data) {
        BodyElement int_instance;
        // A null argument returns null without logging, while non-null arguments that fail to
        // convert are reported on standard error.
        if (type == null || data == null) {
            int_instance = null;
        } else {
            TypeElement int_type = TypeElement.createInstance(type);
            DataElement int_data = DataElement.createInstance(data);
            if (int_type == null || int_data == null) {
                int_instance = null;
                System.err.println(String.format("Required: Type[%s], Data[%s]", type, data));
            } else {
                // On this path the body carries only Type and Data; size, truncation and preview
                // are always null.
                int_instance = new BodyElement(int_type, null, null, int_data, null);
            }
        }
        return int_instance;
    }

    public static BodyElement createInstance(Element body) {
        TypeElement type = null;
        EstimatedDataSizeElement estdatasize = null;
        TruncatedElement truncated = null;
        DataElement data = null;
        PreviewStrElement preview = null;
        // Children are matched by local name only: unknown ones are ignored, a repeated tag keeps
        // the last value, and a non-element child makes the cast throw ClassCastException.
        for (int i = 0, j = body.getChildCount(); i < j; i++) {
            Element child = (Element)body.getChild(i);
            String child_name = child.getName();
            if (child_name.equals("Type")) {
                type = TypeElement.createInstance(child);
            } else if (child_name.equals("EstimatedDataSize")) {
                estdatasize = EstimatedDataSizeElement.createInstance(child);
            } else if (child_name.equals("Truncated")) {
                truncated = TruncatedElement.createInstance(child);
            } else if (child_name.equals("Data")) {
                data = DataElement.createInstance(child);
            } else if (child_name.equals("Preview")) {
                preview = PreviewStrElement.createInstance(child);
            }
        }
        // Nothing is required on this path, so a body without a Type child is built with mType
        // null.
        return new BodyElement(type, estdatasize, truncated, data, preview);
    }

    @Override
    public StringBuffer makeupRequestXML(
            StringBuffer buf, Namespace def, Namespace[] namespaces, EASVersion ver, BaseElement parent) {
        // Below 12.0 the buffer is returned untouched, so neither the Body tag nor any of its
        // children is written.
        if (ver.compareTo(EASVersion.EAS_12_0) >= 0) {
            return super.makeupRequestXML(buf, def, namespaces, ver, parent);
        } else {
            return buf;
        }
    }

    public static boolean matches(Element element) {
        // Matches on the tag name and on a namespace equal to the target namespace value plus a
        // trailing colon.
        return element.getName().equals(ELEMENT_TAG) &&
                element.getNamespace().equals(TARGET_NAMESPACE.value() + ":");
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
