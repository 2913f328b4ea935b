package com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse;

import com.rentebex.sonyericsson.mail.engine.protocol.namespace.EnumerationElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Namespace;

/**
 * @brief The user's response to a meeting request.
 *
 * <p>
 * Namespace: MeetingResponse
 * <p>
 * Possible values:
 * <li>1 = Accepted
 * <li>2 = Tentatively accepted
 * <li>3 = Declined
 * <p>
 * The UserResponse element conveys a user's response to a meeting request.
 *
 * @see com.rentebex.sonyericsson.mail.engine.protocol.namespace.MeetingResponse.RequestElement
 */
public final class UserResponseElement extends EnumerationElement implements TargetNamespace {

	@SuppressWarnings("hiding")
	public final static String ELEMENT_TAG = "UserResponse";

	// The predefined constants UserResponse object. Allow to use these instances to compare
	// use 'equals'.
	public final static UserResponseElement ACCEPTED = new UserResponseElement(1, "Accepted");
	/**
	 * These shared instances let callers compare responses with equals; only the values 1 to 3
	 * exist.
	 */
	public final static UserResponseElement TENTATIVELY_ACCEPTED = new UserResponseElement(2, "Tentatively accepted");
	public final static UserResponseElement DECLINED = new UserResponseElement(3, "Declined");

	/**
	 * @brief Create a UserResponse instance by a string that contains the
	 *        value to identify the UserResponse.
	 *
	 * @param value The user response value.
	 * @return UserResponse The UserResponse instance. Null if the value is unknown.
	 */
	private static UserResponseElement createInstance(String value) {
		// Null skips the log and returns null quietly. Out-of-range and non-numeric values are
		// logged below and also return null.
		if (value != null) {
			try {
				int userResponse = Integer.parseInt(value);
				switch (userResponse) {
				case 1:
					return ACCEPTED;
				case 2:
					return TENTATIVELY_ACCEPTED;
				case 3:
					return DECLINED;
				default:
					// Leaving the switch falls through to the log, so unknown integers are
					// reported just like non-numeric text.
					break;
				}
			} catch (NumberFormatException ne) {
				// Reported below as an unknown value.
			}
			System.err.println("Unknown UserResponse: " + value);
		}
		return null;
	}

	private UserResponseElement(int value, String description) {
		super(value, description);
	}

	private UserResponseElement(String value, String description) {
		this(Integer.parseInt(value), description);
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
