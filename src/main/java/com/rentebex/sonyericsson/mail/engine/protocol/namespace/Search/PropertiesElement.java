package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Search;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.AttachmentsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.NativeBodyTypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.DocumentLibrary.DocLibProperties;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.GAL.GALProperties;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The properties of a found item. Which kind they are follows the store of the last Search
 * built (sName): GAL entries, document library entries, or mail items with their AirSyncBase
 * body and attachments. The fields of the other kinds stay null.
 */
public final class PropertiesElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Properties";

    /** The store searched; StoreElement sets it when it builds a request. */
    static NameElement sName;

    public final GALProperties mGALProperties;
    public final DocLibProperties mDocLibProperties;
    public final ApplicationDataElement.EmailProperties mEmailProperties;
    public final AttachmentsElement mAttachments;
    public final BodyElement mBody;
    public final NativeBodyTypeElement mNativeBodyType;

    private PropertiesElement(GALProperties gal, DocLibProperties docLib,
            ApplicationDataElement.EmailProperties email) {
        mGALProperties = gal;
        mDocLibProperties = docLib;
        mEmailProperties = email;
        mAttachments = (email != null) ? email.mNewAttachments : null;
        addChild(mAttachments);
        mBody = (email != null) ? email.mNewBody : null;
        addChild(mBody);
        mNativeBodyType = (email != null) ? email.mNativeBodyType : null;
        addChild(mNativeBodyType);
    }

    public static PropertiesElement createInstance(Element element) {
        if (sName == NameElement.GAL) {
            return new PropertiesElement(GALProperties.createInstance(element), null, null);
        } else if (sName == NameElement.DOCUMENT_LIBRARY) {
            return new PropertiesElement(null, DocLibProperties.createInstance(element), null);
        }
        return new PropertiesElement(null, null,
                ApplicationDataElement.EmailProperties.createInstance(element));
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
