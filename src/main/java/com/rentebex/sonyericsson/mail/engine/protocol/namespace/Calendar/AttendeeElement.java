/*
 * Models one Attendee container with name, email, status and type children. Callers building a
 * request use the string factory, which requires both name and email and leaves status and type
 * null. Parsing uses the element factory, which fills whichever recognised children are present
 * and checks for nothing. Both routes end in the private constructor, which stores each part and
 * registers it as a child.
 */
package com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.ContainerElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

import org.kxml2.kdom.Element;

public final class AttendeeElement extends ContainerElement implements TargetNamespace {
    public static final String ELEMENT_TAG = "Attendee";

    // Properties
    public final AttendeeEmailElement mEmail;
    public final AttendeeNameElement mName;
    public final AttendeeStatusElement mStatus;
    public final AttendeeTypeElement mType;

    private AttendeeElement(final AttendeeNameElement _name, final AttendeeEmailElement _email, final AttendeeStatusElement _status,
                     final AttendeeTypeElement _type) {
        // Children are registered in the order email, name, status, type, which differs from the
        // parameter order of name then email.
        mEmail = _email;
        addChild(mEmail);
        mName = _name;
        addChild(mName);
        mStatus = _status;
        addChild(mStatus);
        mType = _type;
        addChild(mType);
    }

    /** Creates an instance. null indicates an error. */
    public static AttendeeElement createInstance(final String _name, final String _mailAddress) {
        AttendeeElement result = null;
        final AttendeeNameElement name = AttendeeNameElement.createInstance(_name);
        final AttendeeEmailElement email = AttendeeEmailElement.createInstance(_mailAddress);
        // Each part factory returns null for null input. In that case the failure is logged and
        // null is returned; for example, a null address logs AttendeeEmail[null].
        if ((name != null) && (email != null)) {
            result = new AttendeeElement(name, email, null, null);
        } else {
            System.err.println(String.format("Required: AttendeeName[%s], AttendeeEmail[%s]", _name, _mailAddress));
        }
        return result;
    }

     static AttendeeElement createInstance(final Element _element) {
        AttendeeNameElement name = null;
        AttendeeEmailElement email = null;
        AttendeeStatusElement status = null;
        AttendeeTypeElement type = null;
        final int childCount = _element.getChildCount();
        for (int i = 0; i < childCount; i++) {
            // Every child is cast to Element without a type check, so a text node between children
            // would throw ClassCastException. Tags not listed below are ignored, and an absent tag
            // leaves its field null.
            final Element child = (Element) _element.getChild(i);
            final String tagName = child.getName();
            if (tagName.equals(AttendeeNameElement.ELEMENT_TAG)) {
                name = AttendeeNameElement.createInstance(child);
            } else if (tagName.equals(AttendeeEmailElement.ELEMENT_TAG)) {
                email = AttendeeEmailElement.createInstance(child);
            } else if (tagName.equals(AttendeeStatusElement.ELEMENT_TAG)) {
                status = AttendeeStatusElement.createInstance(child);
            } else if (tagName.equals(AttendeeTypeElement.ELEMENT_TAG)) {
                type = AttendeeTypeElement.createInstance(child);
            }
        }
        return new AttendeeElement(name, email, status, type);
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
