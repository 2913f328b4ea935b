/*
 * Parses the AirSync Responses container from a kXML element into five typed arrays, one per kind
 * of reply: Add, Fetch, Change, Delete and SoftDelete. Each direct child is dispatched by tag name
 * to that type's own factory, and the results are registered as children in that fixed order of
 * kinds.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import java.util.Vector;

import org.kxml2.kdom.Element;

/*
<!ELEMENT Responses (Add | Change | Delete | Fetch | SoftDelete)*>
*/
public final class ResponsesElement extends ContainerElement implements TargetNamespace {
	private ResponsesElement(AddElement[] add, FetchElement[] fetch, ChangeElement[] change, 
			DeleteElement[] delete, SoftDeleteElement[] softDelete) {
		mAdd = add;
		addChild(mAdd);
		mFetch = fetch;
		addChild(mFetch);
		mChange = change;
		addChild(mChange);
		mDelete = delete;
		addChild(mDelete);
		mSoftDelete = softDelete;
		addChild(mSoftDelete);
	}
	
	public static ResponsesElement createInstance(Element element) {
        Vector<AddElement> add = new Vector<AddElement>();
        Vector<FetchElement> fetch= new Vector<FetchElement>();
        Vector<ChangeElement> change = new Vector<ChangeElement>();
        Vector<DeleteElement> delete = new Vector<DeleteElement>();
        Vector<SoftDeleteElement> softDelete = new Vector<SoftDeleteElement>();
        
        // Children with any other tag are skipped. Order is kept within each kind but not across
        // kinds: children Add, Delete, Add give two entries in mAdd and one in mDelete, with no
        // record that the Delete came between them.
        int count = element.getChildCount();
        for( int i = 0; i < count; i++ ) {
            // Each child is cast to Element, so every child must be an element node.
            Element child = (Element) element.getChild(i);
            String tagName = child.getName();
            if ( tagName.equals("Add") ) {
                add.add(AddElement.createInstance(child));
            }else if ( tagName.equals("Fetch") ) {
                fetch.add(FetchElement.createInstance(child));
            } else if ( tagName.equals("Change") ) {
            	change.add(ChangeElement.createInstance(child));
            } else if ( tagName.equals("Delete") ) {
                delete.add(DeleteElement.createInstance(child));
            } else if ( tagName.equals(SoftDeleteElement.ELEMENT_TAG) ) {
            	softDelete.add(SoftDeleteElement.createInstance(child));
            } 
        }
        
        // Each array is empty rather than null when no child of that kind appears; its entries are
        // whatever the factories returned.
        return new ResponsesElement(
            add.toArray(new AddElement[0]), 
            fetch.toArray(new FetchElement[0]),
            change.toArray(new ChangeElement[0]),
            delete.toArray(new DeleteElement[0]), 
            softDelete.toArray(new SoftDeleteElement[0]));
    }
	
	public final AddElement[] mAdd;
	public final FetchElement[] mFetch;
	public final ChangeElement[] mChange;
	public final DeleteElement[] mDelete;
	public final SoftDeleteElement[] mSoftDelete;
	
	@Override
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}

	@Override
	public String tagName() {
		return ELEMENT_TAG;
	}

	public static final String ELEMENT_TAG = "Responses";
}
