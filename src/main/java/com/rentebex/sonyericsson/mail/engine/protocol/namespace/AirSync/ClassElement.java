/*
 * Represents the AirSync Class value naming which kind of data a collection or item holds, limited
 * to six shared constants. The factories map a string, a folder type or a parsed element onto
 * those constants, so callers can compare classes by identity, as CollectionElement does with
 * CONTACTS. Serialisation leaves the element out when the default namespace is AirSync on version
 * 12.1 or later.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;
import com.rentebex.sonyericsson.mail.platform.EasConstants;

import org.kxml2.kdom.Element;

/*
 *  Class = "Email" / "Contacts" / "Calendar" / "Tasks" / "Notes" / "SMS"
 */
public final class ClassElement extends StringElement
		implements TargetNamespace {
	public static final String ELEMENT_TAG = "Class";

	public static final ClassElement EMAIL = new ClassElement("Email");
	public static final ClassElement CONTACTS = new ClassElement("Contacts");
	public static final ClassElement CALENDAR = new ClassElement("Calendar");
	public static final ClassElement TASKS = new ClassElement("Tasks");
	public static final ClassElement NOTES = new ClassElement("Notes");	
	public static final ClassElement SMS = new ClassElement("SMS");

	private ClassElement(String value) {
		super(value);
	}

	/**
	 * Returns one of the shared constants. A null input gives null silently, while any other
	 * unmatched text, including a different letter case such as "email", is logged and gives null.
	 */
	public static ClassElement createInstance(String value) {
		if (value != null) {
			if (value.equals(EMAIL.value()))
				return EMAIL;
			if (value.equals(CONTACTS.value()))
				return CONTACTS;
			if (value.equals(CALENDAR.value()))
				return CALENDAR;
			if (value.equals(TASKS.value()))
				return TASKS;
			if (value.equals(NOTES.value()))
				return NOTES;
			if (value.equals(SMS.value()))
				return SMS;
			
			System.err.println("Invalid Class: " + value);			
		}
		return null;
	}
	
	/**
	 * The tests run in this order and the first match wins; no folder type maps to SMS, and an
	 * unmatched type is logged and returns null.
	 */
	public static ClassElement createInstnace(int folderType) {
		if (EasConstants.FolderTypes.isMailFolder(folderType)) {
			return EMAIL;
		} else if (EasConstants.FolderTypes.isCalendarFolder(folderType)) {
			return CALENDAR;
		} else if (EasConstants.FolderTypes.isContactsFolder(folderType)) {
			return CONTACTS;
		} else if (EasConstants.FolderTypes.isTasksFolder(folderType)) {
			return TASKS;
		} else if (EasConstants.FolderTypes.isNotesFolder(folderType)) {
			return NOTES;
		} 
		System.err.println("Invalid Class: " + folderType);			
		return null;		
	}
	
	public static ClassElement createInstance(Element element) {
		// An element with no children becomes the empty string, which matches no constant, so it
		// is logged as invalid and yields null.
		return createInstance((element.getChildCount() > 0) ? (String) element.getChild(0) : "");
	}

	public StringBuffer makeupRequestXML(StringBuffer buffer, Namespace defaultNamespace, Namespace[] declaredNamespace,
			EASVersion version, BaseElement parent) {
		// For example, with AirSync as the default namespace, version 12.0 writes the element and
		// 12.1 returns the buffer untouched; any other default namespace goes through the
		// inherited writer.
		if (defaultNamespace != Namespace.AIR_SYNC || version.compareTo(EASVersion.EAS_12_1) < 0) {
			buffer = super.makeupRequestXML(buffer, defaultNamespace, declaredNamespace, version, parent);
		}
		return buffer;
	}
	
	public Namespace targetNamespace() {
		return TARGET_NAMESPACE;
	}
	protected String tagName() {
		return ELEMENT_TAG;
	}
}
