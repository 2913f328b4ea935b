/*
 * Maps the numeric type text of a folder to one of nineteen shared TypeElement constants:
 * createInstance reads the element's first text child and parses it, and getInstance picks the
 * constant by its position in VALUES.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.FolderHierarchy;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

/**
 * The type of a folder. Types 1 to 19 map onto the shared constants below, so they can be
 * compared by identity; any other value is logged and gives null.
 */
public final class TypeElement extends EnumerationElement implements TargetNamespace {
	public static final String ELEMENT_TAG = "Type";

	public static final TypeElement USER_GENERIC_FOLDER = new TypeElement(1, "User-created folder (generic)");
	public static final TypeElement DEFAULT_INBOX_FOLDER = new TypeElement(2, "Default Inbox folder");
	public static final TypeElement DEFAULT_DRAFTS_FOLDER = new TypeElement(3, "Default Drafts folder");
	public static final TypeElement DEFAULT_DELETED_ITEMS_FOLDER = new TypeElement(4, "Default Deleted Items folder");
	public static final TypeElement DEFAULT_SENT_ITEMS_FOLDER = new TypeElement(5, "Default Sent Items folder");
	public static final TypeElement DEFAULT_OUTBOX_FOLDER = new TypeElement(6, "Default Outbox folder");
	public static final TypeElement DEFAULT_TASKS_FOLDER = new TypeElement(7, "Default Tasks folder");
	public static final TypeElement DEFAULT_CALENDAR_FOLDER = new TypeElement(8, "Default Calendar folder");
	public static final TypeElement DEFAULT_CONTACTS_FOLDER = new TypeElement(9, "Default Contacts folder");
	public static final TypeElement DEFAULT_NOTES_FOLDER = new TypeElement(10, "Default Notes folder");
	public static final TypeElement DEFAULT_JOURNAL_FOLDER = new TypeElement(11, "Default Journal folder");
	public static final TypeElement USER_MAIL_FOLDER = new TypeElement(12, "User-created Mail folder");
	public static final TypeElement USER_CALENDAR_FOLDER = new TypeElement(13, "User-created Calendar folder");
	public static final TypeElement USER_CONTACTS_FOLDER = new TypeElement(14, "User-created Contacts folder");
	public static final TypeElement USER_TASKS_FOLDER = new TypeElement(15, "User-created Tasks folder");
	public static final TypeElement USER_JOURNAL_FOLDER = new TypeElement(16, "User-created Journal folder");
	public static final TypeElement USER_NOTES_FOLDER = new TypeElement(17, "User-created Notes folder");
	public static final TypeElement UNKNOWN_FOLDER = new TypeElement(18, "Unknown folder type");
	public static final TypeElement RECIPIENT_INFORMATION_CACHE = new TypeElement(19, "Recipient information cache");

	/**
	 * Indexed by value - 1, so the order here must follow the codes 1 to 19 with no gap; it must
	 * also come after the constants, since static fields initialise in textual order and an
	 * earlier array would hold nulls.
	 */
	private static final TypeElement[] VALUES = { USER_GENERIC_FOLDER, DEFAULT_INBOX_FOLDER,
			DEFAULT_DRAFTS_FOLDER, DEFAULT_DELETED_ITEMS_FOLDER, DEFAULT_SENT_ITEMS_FOLDER,
			DEFAULT_OUTBOX_FOLDER, DEFAULT_TASKS_FOLDER, DEFAULT_CALENDAR_FOLDER,
			DEFAULT_CONTACTS_FOLDER, DEFAULT_NOTES_FOLDER, DEFAULT_JOURNAL_FOLDER,
			USER_MAIL_FOLDER, USER_CALENDAR_FOLDER, USER_CONTACTS_FOLDER, USER_TASKS_FOLDER,
			USER_JOURNAL_FOLDER, USER_NOTES_FOLDER, UNKNOWN_FOLDER, RECIPIENT_INFORMATION_CACHE };

	private TypeElement(int value, String description) {
		super(value, description);
	}

	public static TypeElement getInstance(int value) {
		// The upper bound is the array length, so adding a constant to VALUES widens the accepted
		// range. E.g. 12 gives VALUES[11], USER_MAIL_FOLDER; 0 or 20 is logged and gives null.
		if (value >= 1 && value <= VALUES.length) {
			return VALUES[value - 1];
		}
		System.err.println("Invalid Type: " + value);
		return null;
	}

	/**
	 * Non-numeric text is logged and gives null.
	 */
	public static TypeElement createInstance(Element element) {
		// A missing text child gives "", which parseInt rejects, so an empty Type element is
		// logged and gives null; a first child that is not text makes the cast throw.
		String value = (element.getChildCount() > 0) ? (String) element.getChild(0) : "";
		try {
			// Out-of-range numbers are logged inside getInstance and non-numeric text by the catch
			// below, so each failure is logged once.
			return getInstance(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			System.err.println("Invalid Type: " + value);
		}
		return null;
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
