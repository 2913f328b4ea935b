/*
 * Models the Ping Class element as a fixed set of shared instances, one per content class, each
 * holding its class name as the element's string value. Both lookups return these same constant
 * objects, so callers can compare a result against EMAIL, CALENDAR and the others by identity.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;
import com.rentebex.sonyericsson.mail.platform.EasConstants;

public final class ClassElement extends StringElement implements TargetNamespace {

    // constants
    public static final String
        ELEMENT_TAG = "Class";

    // class constants
    public static final ClassElement
        EMAIL = new ClassElement("Email"),
        CALENDAR = new ClassElement("Calendar"),
        CONTACTS = new ClassElement("Contacts"),
        TASKS = new ClassElement("Tasks"),
        NOTES = new ClassElement("Notes");

    /**
     * Matches the exact, case-sensitive class name. Any other text, such as "email", is logged and
     * yields null.
     */
    private static ClassElement getInstance(String class_type) {

        ClassElement class_element;

        if (class_type.equals("Email"))    class_element = EMAIL;
        else if (class_type.equals("Contacts")) class_element = CONTACTS;
        else if (class_type.equals("Calendar")) class_element = CALENDAR;
        else if (class_type.equals("Tasks"))    class_element = TASKS;
        else if (class_type.equals("Notes"))    class_element = NOTES;
        else {
            class_element = null;
            System.err.println("Unknown Class: " + class_type);
        }

        return class_element;
    }

    public static ClassElement getInstnace(int folder_type) {
        // Tests the folder type against each predicate in this order and returns the first match,
        // so a type accepted by several predicates maps to the earliest one. A type matching none
        // gives null.
        return (EasConstants.FolderTypes.isMailFolder(folder_type))? EMAIL :
               (EasConstants.FolderTypes.isCalendarFolder(folder_type))? CALENDAR :
               (EasConstants.FolderTypes.isContactsFolder(folder_type))? CONTACTS :
               (EasConstants.FolderTypes.isTasksFolder(folder_type))? TASKS :
               (EasConstants.FolderTypes.isNotesFolder(folder_type))? NOTES :
               null;
    }

    private ClassElement(String class_type) {
        super(class_type);
    }

    // methods (Namepsace)
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    // methods (Tag)
    public String tagName() {
        return "Class";
    }
}
