/*
 * Models one Collection entry of an item-estimate exchange, holding class, sync key, collection
 * id, filter type, conversation mode, options and estimate as child elements. Two public
 * constructors build request forms: one takes class and filter type, the other takes conversation
 * mode and options. createInstance builds the response form from a parsed element, using class,
 * collection id and estimate. Every constructor funnels into the private full constructor, which
 * stores each part in a public final field and registers it with the container.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemEstimate;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ConversationModeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.FilterTypeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.OptionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.SyncKeyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class CollectionElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Collection";

    /**
     * Any of these may be null depending on which constructor built the object; the parsed
     * response form fills only mClass, mCollectionId and mEstimate.
     */
    public final ClassElement mClass;
    public final SyncKeyElement mSyncKey;
    public final CollectionIdElement mCollectionId;
    public final FilterTypeElement mFilterType;
    public final ConversationModeElement mConversationMode;
    public final OptionsElement[] mOptions;
    public final EstimateElement mEstimate;

    private CollectionElement(ClassElement class_contents, SyncKeyElement sync_key, CollectionIdElement collection_id, FilterTypeElement filter_type,
                              EstimateElement estimate, ConversationModeElement conv_mode, OptionsElement[] options) {
        // Children are registered in a fixed order (class, collection id, estimate, filter type,
        // sync key, conversation mode, options), not in parameter order, so reordering these calls
        // changes the registered order.
        mClass = class_contents;
        addChild(mClass);
        mCollectionId = collection_id;
        addChild(mCollectionId);
        mEstimate = estimate;
        addChild(mEstimate);
        mFilterType = filter_type;
        addChild(mFilterType);
        mSyncKey = sync_key;
        addChild(mSyncKey);
        mConversationMode = conv_mode;
        addChild(mConversationMode);
        mOptions = options;
        addChild(mOptions);
    }

    /**
     * Request form with class and filter type; estimate, conversation mode and options stay null.
     */
    public CollectionElement(ClassElement class_contents, SyncKeyElement sync_key,
                             CollectionIdElement collection_id, FilterTypeElement filter_type) {
        this(class_contents, sync_key, collection_id, filter_type, null, null, null);
    }

    /**
     * Request form with conversation mode and options instead of class and filter type.
     */
    public CollectionElement(SyncKeyElement sync_key, CollectionIdElement collection_id,
                             ConversationModeElement conv_mode, OptionsElement[] options) {
        this(null, sync_key, collection_id, null, null, conv_mode, options);
    }

    private CollectionElement(ClassElement class_contents, CollectionIdElement collection_id, EstimateElement estimate) {
        this(class_contents, null, collection_id, null, estimate, null, null);
    }

    /**
     * Walks the direct children once, keeping the last Class, CollectionId and Estimate seen and
     * skipping any other tag. A missing child leaves its field null, and a Class or Estimate that
     * fails to parse also gives null. Each child is cast to Element, so text nodes between
     * children are not expected.
     */
    static CollectionElement createInstance(Element elem_root) {
        ClassElement class_contents = null;
        CollectionIdElement collection_id = null;
        EstimateElement estimate = null;

        for (int i = 0, j = elem_root.getChildCount(); i < j; i++) {
            Element e = (Element) elem_root.getChild(i);
            String tag = e.getName();
            if (tag.equals(ClassElement.ELEMENT_TAG)) {
                class_contents = ClassElement.createInstance(e);
            } else if (tag.equals(CollectionIdElement.ELEMENT_TAG)) {
                collection_id = CollectionIdElement.createInstance(e);
            } else if (tag.equals(EstimateElement.ELEMENT_TAG)) {
                estimate = EstimateElement.createInstance(e);
            } 
        }

        return new CollectionElement(class_contents, collection_id, estimate);
    }

    @Override
    public Namespace targetNamespace() {
        return TargetNamespace.TARGET_NAMESPACE;
    }

    @Override
    public String tagName() {
        return ELEMENT_TAG;
    }
}
