package com.rentebex.sonyericsson.mail.engine.protocol.namespace.ItemOperations;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.StringElement;

import org.kxml2.kdom.Element;

/**
 * @brief The UserName element specifies the user name that the server uses to
 *        authenticate the user to a secure share.
 * <p>
 * The value of UserName can be an empty string.
 * <p>
 * In the request, the UserName element is written for EAS 14.0 or later. If
 * specified for earlier version, it will be ignored.
 */
public final class UserNameElement extends StringElement implements TargetNamespace {

	/**
	 * The hiding warning is suppressed because this constant hides an inherited field of the same
	 * name.
	 */
	@SuppressWarnings("hiding")
	public final static String ELEMENT_TAG = "UserName";

	/**
	 * @brief Private constructor of UserName instance.
	 *
	 * @param userName The user name.
	 */
	private UserNameElement(String userName) {
		super(userName);
	}

	/**
	 * @brief Create a UserName instance that includes field data.
	 *
	 * @param userName The user name instance.
	 * @return UserNameElement The UserName instance. Null if userName is null.
	 */
	public static UserNameElement createInstance(String userName) {
		// Null in gives null out, but an empty string is kept as a valid user name.
		return userName != null ? new UserNameElement(userName) : null;
	}

	/**
	 *
	 * @param xml A UserName element.
	 * @return UserName The UserName value.
	 */
	public static UserNameElement createInstance(Element xml) {
		// This path never returns null: a UserName without content becomes an empty user name, not
		// a missing one.
		return createInstance(xml.getChildCount() > 0 ? (String) xml.getChild(0) : "");
	}

	/**
	 * @see com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement#makeupRequestXML(java.lang.StringBuffer,
	 * com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace, com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace[],
	 * com.rentebex.sonyericsson.mail.engine.protocol.EASVersion, com.rentebex.sonyericsson.mail.engine.protocol.namespace.BaseElement)
	 * <p>
	 * Explicit it here is because only occur in EAS 14.0 or above version, but
	 * the UserName instance can be created under any version.
	 */
	@Override
	public StringBuffer makeupRequestXML(StringBuffer xml,
			Namespace parentNamespace, Namespace[] namespaces,
			EASVersion easVersion, BaseElement previousElement) {
		// Below 14.0 nothing is written and the buffer is returned unchanged, so the element can
		// be set under any version. The compareTo result is zero or above only for 14.0 and later.
		return easVersion.compareTo(EASVersion.EAS_14_0) >= 0 ? super.makeupRequestXML(xml, parentNamespace, namespaces, easVersion, previousElement) : xml;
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
