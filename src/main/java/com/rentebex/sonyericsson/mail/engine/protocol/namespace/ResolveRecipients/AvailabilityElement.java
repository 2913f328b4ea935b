/*
 * Models the Availability container of a ResolveRecipients exchange. A public factory builds it
 * for a request from start and end time strings. A package-private factory rebuilds it from a
 * parsed kDOM response element by picking out its StartTime, EndTime, Status and MergedFreeBusy
 * children. Both paths end in the private constructor, which stores each part in a public field
 * and registers it as a container child. When serialized, the whole subtree is dropped for
 * protocol versions before EAS 14.0.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ResolveRecipients;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AvailabilityElement extends ContainerElement 
									   implements TargetNamespace {
	public static final String ELEMENT_TAG = "Availability";
	public final StartTimeElement mStartTime;
	public final EndTimeElement mEndTime;
	public final StatusElement mStatus;
	public final MergedFreeBusyElement mMergedFreeBusy;
	
	/**
	 * Returns null only when both time factories yield null. One present time is enough to build
	 * the element, and Status and MergedFreeBusy are then left null.
	 */
	public static AvailabilityElement createInstance(String start_time, String end_time) {
		StartTimeElement start_time_element = StartTimeElement.createInstance(start_time);
		EndTimeElement end_time_element = EndTimeElement.createInstance(end_time);
		if (start_time_element==null && end_time_element==null)
			return null;
		else
			return new AvailabilityElement(start_time_element, end_time_element, null, null);
	}
		
	static AvailabilityElement createInstance(Element element) {
		StartTimeElement start_time = null;
		EndTimeElement end_time = null;
		StatusElement status = null;
		MergedFreeBusyElement merged_free_busy = null;
		// Every child is cast to Element without a check, so the element must hold only element
		// children. Unknown tags are skipped, and a repeated tag overwrites the earlier value, so
		// the last one wins.
		int j = element.getChildCount();
		for(int i=0; i<j; ++i) {
			Element child = (Element)element.getChild(i);
			String child_tag = child.getName();
			if (child_tag.equals("StartTime")) {
				start_time = StartTimeElement.createInstance(child);
			} else if (child_tag.equals(EndTimeElement.ELEMENT_TAG)) {
				end_time = EndTimeElement.createInstance(child);
			} else if (child_tag.equals("Status")) {
				status = StatusElement.createInstance(child);
			} else if (child_tag.equals(MergedFreeBusyElement.ELEMENT_TAG)) {
				merged_free_busy = MergedFreeBusyElement.createInstance(child);
			}
		}
		return new AvailabilityElement(start_time, end_time, status, merged_free_busy);
	}

	private AvailabilityElement(StartTimeElement start_time, EndTimeElement end_time, 
							    StatusElement status, MergedFreeBusyElement merged_free_busy) {
		// Each field is set next to its addChild call, so the public field and the container child
		// are the same object, null included.
		mStartTime = start_time;
		addChild(start_time);
		mEndTime = end_time;
		addChild(end_time);
		mStatus = status;
		addChild(status);
		mMergedFreeBusy = merged_free_busy;
		addChild(merged_free_busy);
	}
	
	// Only emitted for EAS 14.0 and later
	@Override public StringBuffer makeupRequestXML(StringBuffer xml_document, Namespace default_namespace, 
			   									   Namespace[] additional_namespaces, EASVersion version, BaseElement parent) {
		// For a version ordered before EAS_14_0, compareTo is negative. The buffer then comes back
		// unchanged, and nothing of this element or its children is appended.
		return (version.compareTo(EASVersion.EAS_14_0)>=0? super.makeupRequestXML(xml_document, default_namespace, additional_namespaces, version, parent) : xml_document);
	}
	@Override public Namespace targetNamespace() { return TARGET_NAMESPACE; }
	@Override public String tagName() { return ELEMENT_TAG; }
}
