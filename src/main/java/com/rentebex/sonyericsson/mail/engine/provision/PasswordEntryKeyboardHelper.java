/*
 * Builds all five keyboards once and registers itself as the view's listener; setKeyboardMode then
 * picks the first one shown. After that, onKey swaps keyboards in place: shift flips within the
 * letter pair or the symbol pair, and mode change moves between letters and symbols. The current
 * keyboard is told apart by reference against the five fields. Typed characters replace the
 * field's selection directly. onPress vibrates only after setVibratePattern has been called.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.EditText;

import com.rentebex.sonyericsson.mail.R;

/**
 * Connects a PasswordEntryKeyboardView to the password field: mode 0 shows letters (with shift and
 * two symbol pages), mode 1 digits. Characters are inserted at the cursor; delete and done reach
 * the field as DEL and ENTER key events, so its editor-action listener sees ENTER.
 */
public class PasswordEntryKeyboardHelper implements KeyboardView.OnKeyboardActionListener {

    public static final int KEYBOARD_MODE_ALPHA = 0;

    public static final int KEYBOARD_MODE_NUMERIC = 1;

    private final Context mContext;

    private final KeyboardView mKeyboardView;

    private final EditText mTargetView;

    private final Keyboard mQwerty;

    private final Keyboard mQwertyShifted;

    private final Keyboard mSymbols;

    private final Keyboard mSymbolsShifted;

    private final Keyboard mNumeric;

    /**
     * Null until setVibratePattern runs; while null, key presses do not vibrate.
     */
    private long[] mVibratePattern;

    public PasswordEntryKeyboardHelper(Context context, KeyboardView keyboardView,
            EditText targetView) {
        mContext = context;
        mKeyboardView = keyboardView;
        mTargetView = targetView;
        mQwerty = new Keyboard(context, R.xml.password_kbd_qwerty);
        mQwertyShifted = new Keyboard(context, R.xml.password_kbd_qwerty_shifted);
        // Marks the shifted keyboards as shifted, so their shift key is drawn as on.
        mQwertyShifted.setShifted(true);
        mSymbols = new Keyboard(context, R.xml.password_kbd_symbols);
        mSymbolsShifted = new Keyboard(context, R.xml.password_kbd_symbols_shift);
        mSymbolsShifted.setShifted(true);
        mNumeric = new Keyboard(context, R.xml.password_kbd_numeric);
        mKeyboardView.setOnKeyboardActionListener(this);
    }

    public void setKeyboardMode(int mode) {
        mKeyboardView.setKeyboard(mode == KEYBOARD_MODE_NUMERIC ? mNumeric : mQwerty);
        // Key previews are on for the letter keyboards and off for the numeric one.
        mKeyboardView.setPreviewEnabled(mode != KEYBOARD_MODE_NUMERIC);
    }

    /** Vibrates with this int-array pattern (milliseconds) on each key press. */
    public void setVibratePattern(int arrayId) {
        int[] pattern = mContext.getResources().getIntArray(arrayId);
        // Vibrator.vibrate takes a long array, so the resource ints are widened one by one.
        mVibratePattern = new long[pattern.length];
        for (int i = 0; i < pattern.length; i++) {
            mVibratePattern[i] = pattern[i];
        }
    }

    public void onKey(int primaryCode, int[] keyCodes) {
        Keyboard current = mKeyboardView.getKeyboard();
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            sendKey(KeyEvent.KEYCODE_DEL);
        } else if (primaryCode == Keyboard.KEYCODE_DONE) {
            sendKey(KeyEvent.KEYCODE_ENTER);
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            // Shift on either letter keyboard flips between the two; on any other keyboard it
            // flips between the symbol pages.
            if (current == mQwerty || current == mQwertyShifted) {
                mKeyboardView.setKeyboard(current == mQwerty ? mQwertyShifted : mQwerty);
            } else {
                mKeyboardView.setKeyboard(current == mSymbols ? mSymbolsShifted : mSymbols);
            }
        } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
            // Mode change from a letter keyboard goes to the unshifted symbols; from anywhere else
            // it goes to the unshifted letters.
            mKeyboardView.setKeyboard(current == mQwerty || current == mQwertyShifted
                    ? mSymbols : mQwerty);
        } else if (primaryCode > 0) {
            // A missing selection (-1) is clamped to 0, and min and max handle a backward
            // selection: start 5 and end 2 replaces 2..5.
            int start = Math.max(mTargetView.getSelectionStart(), 0);
            int end = Math.max(mTargetView.getSelectionEnd(), 0);
            mTargetView.getText().replace(Math.min(start, end), Math.max(start, end),
                    String.valueOf((char) primaryCode));
            if (current == mQwertyShifted) {
                // shift holds for one letter
                mKeyboardView.setKeyboard(mQwerty);
            }
        }
    }

    private void sendKey(int keyCode) {
        // Sends a DOWN and UP pair, so the field handles DEL and ENTER as a real key press.
        mTargetView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        mTargetView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    public void onPress(int primaryCode) {
        if (mVibratePattern != null) {
            ((Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(mVibratePattern, -1);
        }
    }

    public void onRelease(int primaryCode) {
    }

    public void onText(CharSequence text) {
    }

    public void swipeLeft() {
    }

    public void swipeRight() {
    }

    public void swipeDown() {
    }

    public void swipeUp() {
    }
}
