package com.rentebex.sonyericsson.mail.ui;

import android.widget.AutoCompleteTextView;

import com.rentebex.sonyericsson.mail.Address;

/**
 * Implementation of Validator to ensure that a token is a valid email address.
 */
public class
    EmailAddressValidator implements AutoCompleteTextView.Validator {

    /**
     * Valid when Address.parse finds at least one address in the text.
     */
    public boolean isValid(final CharSequence text) {
        return Address.parse(text.toString()).length > 0;
    }

    /**
     *  Invalid text is not fixed; an empty string is returned.
     */
    public CharSequence fixText(final CharSequence invalidText) {
        // Returning "" makes the text view drop an invalid token.
        return "";
    }
}
