/*
 * Models one AirSync Collection entry of a Sync exchange. The request factories assemble the sync
 * key, collection id and options for a folder, and the Element-based factory reads the server's
 * reply for that folder. Request-only fields stay null on parsed instances, and the response-only
 * fields Status, MoreAvailable and Responses stay null on built ones. The two full request
 * factories also store the class in the static ApplicationDataElement.sClass, which is state
 * shared with that class and overwritten by each such call.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import junit.framework.Assert;

import org.kxml2.kdom.Element;

public final class CollectionElement extends ContainerElement
		implements TargetNamespace {
	public static final String ELEMENT_TAG = "Collection";

	public static CollectionElement createInstance(ClassElement klass,
			CollectionIdElement collectionId, SupportedElement supported) {
		// Builds the first sync of a folder: the sync key is the shared initial key, and every
		// option, command and response is left null. ApplicationDataElement.sClass is not updated
		// here.
		return new CollectionElement(klass, SyncKeyElement.INITIAL_SYNC_KEY, null,
				collectionId, supported, null, null,
				null, null, null, null,
				null, null, null);
	}
	public static CollectionElement createInstance(ClassElement klass, 
			SyncKeyElement syncKey, CollectionIdElement collectionId,
			SupportedElement supported,
			DeletesAsMovesElement deletesAsMoves,
			GetChangesElement getChanges,
			WindowSizeElement windowSize,
			OptionsElement options,
			CommandsElement commands,
			ConversationModeElement conversationMode) {
		// Assert.assertTrue throws junit's AssertionFailedError when the condition fails. For
		// example, Contacts with a Supported element and a sync key other than the initial one
		// fails, while any other class or a null Supported passes. klass is compared by identity,
		// which works because ClassElement hands out shared constants.
		Assert.assertTrue("Supported element should be null unless it is initial synchronization for Contacts.",
				(klass != ClassElement.CONTACTS ||
					supported == null || syncKey.value().equals(SyncKeyElement.INITIAL_SYNC_KEY.value())));
		ApplicationDataElement.sClass = klass;
		// This variant passes ConversationMode but no NotifyGUID; the next factory does the
		// reverse.
		return new CollectionElement(klass, syncKey, null,
				collectionId, supported, deletesAsMoves, getChanges,
				windowSize, options, null, null,
				commands, null, conversationMode);
	}
	public static CollectionElement createInstance(
			ClassElement klass, SyncKeyElement syncKey, NotifyGUIDElement notifyGUID,
			CollectionIdElement collectionId,
			SupportedElement supported,
			DeletesAsMovesElement deletesAsMoves,
			GetChangesElement getChanges,
			WindowSizeElement windowSize,
			OptionsElement options,
			CommandsElement commands) {
		Assert.assertTrue("Supported element should be null unless it is initial synchronization for Contacts.",
				(klass != ClassElement.CONTACTS ||
					supported == null || syncKey.value().equals(SyncKeyElement.INITIAL_SYNC_KEY.value())));
		// Like the factory above, this overwrites the class shared with ApplicationDataElement
		// before the instance exists.
		ApplicationDataElement.sClass = klass;
		return new CollectionElement(klass, syncKey, notifyGUID,
				collectionId, supported, deletesAsMoves, getChanges,
				windowSize, options, null, null,
				commands, null, null);
	}

	public final ClassElement mClass;
	public final SyncKeyElement mSyncKey;
	public final NotifyGUIDElement mNotifyGUID;
	public final CollectionIdElement mCollectionId;
	public final SupportedElement mSupported;
	public final DeletesAsMovesElement mDeletesAsMoves;
	public final GetChangesElement mGetChanges;
	public final WindowSizeElement mWindowSize;
	public final ConversationModeElement mConversationMode;
	public final OptionsElement mOptions;
	//Not required fields
	public final MoreAvailableElement mMoreAvailable;
	public final StatusElement mStatus;
	public final CommandsElement mCommands;
	//Server->Client Nodes
	public final ResponsesElement mResponses;

	private CollectionElement(
			ClassElement klass, SyncKeyElement syncKey, NotifyGUIDElement notifyGUID, CollectionIdElement collectionId,
			SupportedElement supported,
			DeletesAsMovesElement deletesAsMoves,
			GetChangesElement getChanges,
			WindowSizeElement windowSize,
			OptionsElement options,
			StatusElement status,
			MoreAvailableElement moreAvailable,
			CommandsElement commands,
			ResponsesElement responses, 
			ConversationModeElement conversationMode) {
		// Children are registered in this order, with ConversationMode ahead of Options and Status
		// ahead of MoreAvailable, which differs from the field declaration order.
		mClass = klass;
		addChild(mClass);
		
		mSyncKey = syncKey;
		addChild(mSyncKey);

		mNotifyGUID = notifyGUID;
		addChild(mNotifyGUID);
		
		mCollectionId = collectionId;
		addChild(mCollectionId);
		
		mSupported = supported;
		addChild(mSupported);
		
		mDeletesAsMoves = deletesAsMoves;
		addChild(mDeletesAsMoves);
		
		mGetChanges = getChanges;
		addChild(mGetChanges);		
		
		mWindowSize = windowSize;
		addChild(mWindowSize);
		
		mConversationMode = conversationMode;
		addChild(mConversationMode);
		
		mOptions = options;
		addChild(mOptions);		
		
		mStatus = status;
		addChild(mStatus);
		
		mMoreAvailable = moreAvailable;
		addChild(mMoreAvailable);
		
		mCommands = commands;
		addChild(mCommands);
		
		mResponses = responses;
		addChild(mResponses);
	}
	/**
	 * This is the response-side constructor used by the parser: NotifyGUID, Supported,
	 * DeletesAsMoves, GetChanges, WindowSize, Options and ConversationMode are fixed to null.
	 */
	private CollectionElement(ClassElement klass, SyncKeyElement syncKey, CollectionIdElement collectionId, 
			StatusElement status, MoreAvailableElement moreAvailable, 
			CommandsElement commands, ResponsesElement responses) {
		this(klass, syncKey, null, collectionId, 
			null, null, null, 
			null, 
			null, status, moreAvailable, 
			commands, responses, null);
	}
	static CollectionElement createInstance(Element element) {
		ClassElement klass = null;
		SyncKeyElement syncKey = null;
		CollectionIdElement collectionId = null;
		StatusElement status = null;
		MoreAvailableElement moreAvailable = null;
		CommandsElement commands = null;
		ResponsesElement responses = null;

		// Unknown tags are ignored and a repeated tag keeps the last occurrence. MoreAvailable is
		// recorded by its presence only, and its content is not read.
		for (int i = 0, count = element.getChildCount(); i < count; ++i) {
			Element child = (Element) element.getChild(i);
			String child_tag = child.getName();
			if (child_tag.equals(ClassElement.ELEMENT_TAG)) {
				klass = ClassElement.createInstance(child);
			} else if (child_tag.equals("SyncKey")) {
				syncKey = SyncKeyElement.createInstance(child);
			} else if (child_tag.equals(CollectionIdElement.ELEMENT_TAG)) {
				collectionId = CollectionIdElement.createInstance(child);
			} else if (child_tag.equals("Status")) {
				status = StatusElement.createInstance(child);
			} else if (child_tag.equals("MoreAvailable")) {
				moreAvailable = MoreAvailableElement.createInstance();
			} else if (child_tag.equals(CommandsElement.ELEMENT_TAG)) {
				commands = CommandsElement.createInstance(child);
			} else if (child_tag.equals("Responses")) {
				responses = ResponsesElement.createInstance(child);
			}
		}
		return new CollectionElement(klass, syncKey, collectionId, status, 
				moreAvailable, commands, responses);
	}
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	public String tagName() {
		return ELEMENT_TAG;
	}
}
