package com.rentebex.sonyericsson.mail.engine.provision;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

/**
 * The on-screen keyboard of the lock password screens, placed in their layout as @id/keyboard.
 * PasswordEntryKeyboardHelper gives it its keyboards and handles its keys.
 */
public class PasswordEntryKeyboardView extends KeyboardView {

    public PasswordEntryKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PasswordEntryKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
