package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EmptyElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

//@formatter:off

/**
 * DESCRIPTION:
 * 
 * Represents a <DeleteSubFolders> element in the <Options> of an
 * <ItemOperations> request with <EmptyFolderContents> command.
 * 
 * Asks the server to delete the sub-folders of the folder being emptied.
 * 
 * Type: EMPTY
 * 
 */

//@formatter:on
public final class DeleteSubFoldersElement extends EmptyElement implements TargetNamespace {

    public static final String ELEMENT_TAG = "DeleteSubFolders";
    
	/**
	 * Carries no value; its presence alone makes the request. This class makes no version check of
	 * its own, unlike MoveAlwaysElement.
	 */
	public DeleteSubFoldersElement() {
		super();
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
