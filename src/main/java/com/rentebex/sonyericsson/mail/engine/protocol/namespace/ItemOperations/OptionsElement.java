/*
 * Models the Options container of an ItemOperations request, with one shape per command. Fetch
 * options can carry schema, range, MIME support, body and body-part preferences, credentials and
 * rights-management support. Emptying a folder uses DeleteSubFolders, and a move uses MoveAlways.
 * Every public constructor delegates to the private one and passes null for the children its
 * command does not use. No factory from parsed XML is defined, so instances come only from these
 * constructors.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.MIMESupportElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyPartPreferenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSyncBase.BodyPreferenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.RightsManagement.RightsManagementSupportElement;

//@formatter:off

/**
 * DESCRIPTION:
 * 
 * Represents an <Options> element in an
 * <ItemOperations> request.
 * 
 * Processing instructions to the server for <Fetch>, <EmptyFolderContents> or <Move>.
 * 
 * Type: Container
 * 
 */

//@formatter:on
public final class OptionsElement extends ContainerElement implements TargetNamespace {

	public static final String ELEMENT_TAG = "Options";
	
	public final SchemaElement mSchema;
	public final RangeElement mRange;
	public final UserNameElement mUserName;
	public final PasswordElement mPassword;
	public final MIMESupportElement mMIMESupport;
	/**
	 * The whole array is kept as one field and handed to addChild as an array, unlike the
	 * single-element children.
	 */
	public final BodyPreferenceElement[] mBodyPreferences;
	public final BodyPartPreferenceElement mBodyPartPreference;
    public final RightsManagementSupportElement mRMSupport;
    public final DeleteSubFoldersElement mDeleteSubFolders;
    public final MoveAlwaysElement mMoveAlways; 
    
	/**
	 * Children are registered in this order: schema, range, MIME support, body preferences, delete
	 * sub-folders, move always, user name, password, body-part preference, rights-management
	 * support. This is not the parameter order of the public fetch constructor.
	 */
	private OptionsElement(SchemaElement schema, RangeElement range, MIMESupportElement mime_support, BodyPreferenceElement[] body_preferences, 
			DeleteSubFoldersElement delete_subfolders, MoveAlwaysElement move_always,
			UserNameElement user_name, PasswordElement password, BodyPartPreferenceElement body_part_preference,
            RightsManagementSupportElement rm_support) {
		mSchema = schema;
		addChild(schema);
		mRange = range;
		addChild(range);
		mMIMESupport = mime_support;
		addChild(mime_support);
		mBodyPreferences = body_preferences;
		addChild(body_preferences);
		mDeleteSubFolders = delete_subfolders;
		addChild(delete_subfolders);
		mMoveAlways = move_always;
		addChild(move_always);
		mUserName = user_name;
		addChild(user_name);
		mPassword = password;
		addChild(password);
		mBodyPartPreference = body_part_preference;
		addChild(body_part_preference);
        mRMSupport = rm_support;
        addChild(rm_support);
	}
	
	/**
	 * Basic fetch options without credentials, body-part preference or rights-management support.
	 */
	public OptionsElement(SchemaElement schema, RangeElement range, MIMESupportElement mime_support, BodyPreferenceElement[] body_preferences) {
		this(schema, range, mime_support, body_preferences, null, null, null, null, null, null);
	}

	public OptionsElement(SchemaElement schema, RangeElement range, UserNameElement user_name, PasswordElement password, 
			MIMESupportElement mime_support, BodyPreferenceElement[] body_preferences,
			BodyPartPreferenceElement body_part_preference, RightsManagementSupportElement rm_support) {
		// The public parameters put the credentials third and fourth and MIME support fifth. This
		// call reorders them into the private constructor's layout, so swapping arguments here
		// silently misplaces children.
		this(schema, range, mime_support, body_preferences, null, null, user_name, password, body_part_preference, rm_support);		
	}
	
	// Constructor for <EmptyFolderContents>
    public OptionsElement(DeleteSubFoldersElement delete_subfolders) {
        // Only DeleteSubFolders is non-null, so emptying a folder sends no fetch settings.
        this(null, null, null, null, delete_subfolders, null, null, null, null, null);
    }

    // Constructor for <Move>
    public OptionsElement(MoveAlwaysElement move_always) {
        // Only MoveAlways is non-null. Its own version check means it is written only for EAS 14.0
        // and later.
        this(null, null, null, null, null, move_always, null, null, null, null);
    }

	/* (non-Javadoc)
	 * @see com.rentebex.sonyericsson.mail.engine.protocol.namespace.TargetNamespace#targetNamespace()
	 */
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

}
