/*
 * Wraps the Ping MaxFolders integer. createInstance reads it from a parsed element, taking the
 * first child's text, or the empty string when there is none.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Ping;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.IntegerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class MaxFoldersElement extends IntegerElement implements TargetNamespace {

    // constants
    public static final String ELEMENT_TAG = "MaxFolders";

    public MaxFoldersElement(int max_folders) {
        super(max_folders);
    }

    /**
     * Parses a decimal int, so "12" gives 12. Non-numeric or empty text is logged and returns
     * null, and a null argument returns null without logging.
     */
    private static MaxFoldersElement createInstance(String max_folders) {

        MaxFoldersElement max_folers_element = null;

        if (max_folders != null) try {
            max_folers_element = new MaxFoldersElement(Integer.parseInt(max_folders));
        } catch (NumberFormatException exception) {
            System.err.println("Invalid MaxFolders: " + max_folders);
        }

        return max_folers_element;
    }

    public static MaxFoldersElement createInstance(Element max_folders) {
        return createInstance((max_folders.getChildCount() > 0)? (String)max_folders.getChild(0) : "");
    }

    // methods (Namepsace)
    public Namespace targetNamespace() {
        return TARGET_NAMESPACE;
    }

    // methods (Tag)
    public String tagName() {
        return "MaxFolders";
    }
}
