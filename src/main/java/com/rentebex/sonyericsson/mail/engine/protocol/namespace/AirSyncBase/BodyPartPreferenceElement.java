/*
 * Describes how a client wants body parts returned: a required Type plus optional TruncationSize,
 * AllOrNone and Preview. It is built from strings for requests or from a parsed node, holds each
 * part in a final field that is also a container child, and writes itself only for protocol 14.1
 * and later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class BodyPartPreferenceElement
        extends ContainerElement
        implements TargetNamespace {
    public static final String ELEMENT_TAG = "BodyPartPreference";

    // required
    public final TypeElement mType;

    // optional
    public final TruncationSizeElement mTruncationSize;
    public final AllOrNoneElement mAllOrNone;
    public final PreviewIntElement mPreview;

    private BodyPartPreferenceElement(
            TypeElement type, TruncationSizeElement tncsize, AllOrNoneElement allornone, PreviewIntElement preview) {
        mType = type;
        addChild(mType);
        mTruncationSize = tncsize;
        addChild(mTruncationSize);
        mAllOrNone = allornone;
        addChild(mAllOrNone);
        mPreview = preview;
        addChild(mPreview);
    }

    public static BodyPartPreferenceElement createInstance(
            String type, String tncsize, String allornone, String preview) {
        BodyPartPreferenceElement int_instance;
        // All four parts are converted before Type is checked, so an unparsable allornone still
        // prints its own message even when the result is null because Type is missing.
        TypeElement int_type = TypeElement.createInstance(type);
        TruncationSizeElement int_tncsize = TruncationSizeElement.createInstance(tncsize);
        AllOrNoneElement int_allornone = AllOrNoneElement.createInstance(allornone);
        PreviewIntElement int_preview = PreviewIntElement.createInstance(preview);
        // Only Type decides the result: a missing Type is logged and null returned, while optional
        // parts that failed to convert are simply passed on as null.
        if (int_type == null) {
            int_instance = null;
            System.err.println(String.format("Required: Type[%s]", type));
        } else {
            int_instance = new BodyPartPreferenceElement(
                    int_type, int_tncsize, int_allornone, int_preview);
        }
        return int_instance;
    }

    /**
     * Package-private reader for a parsed node; tags are matched by local name, unknown tags are
     * skipped and the last duplicate wins.
     */
    static BodyPartPreferenceElement createInstance(Element preference) {
        TypeElement int_type = null;
        TruncationSizeElement int_tncsize = null;
        AllOrNoneElement int_allornone = null;
        PreviewIntElement int_preview = null;
        for (int i = 0, j = preference.getChildCount(); i < j; i++) {
            // A non-element child makes this cast throw ClassCastException, which goes to the
            // caller.
            Element child = (Element)preference.getChild(i);
            String child_name = child.getName();
            if (child_name.equals("Type")) {
                int_type = TypeElement.createInstance(child);
            } else if (child_name.equals("TruncationSize")) {
                int_tncsize = TruncationSizeElement.createInstance(child);
            } else if (child_name.equals(AllOrNoneElement.ELEMENT_TAG)) {
                int_allornone = AllOrNoneElement.createInstance(child);
            } else if (child_name.equals("Preview")) {
                int_preview = PreviewIntElement.createInstance(child);
            }
        }
        // Unlike the string factory, this path builds an element even when no Type child was
        // found.
        return new BodyPartPreferenceElement(int_type, int_tncsize, int_allornone, int_preview);
    }

    @Override
    public StringBuffer makeupRequestXML(
            StringBuffer buf, Namespace def, Namespace[] namespaces, EASVersion ver, BaseElement parent) {
        // For older versions the buffer comes back unchanged, so the preference and all its
        // children are left out of the request.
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
