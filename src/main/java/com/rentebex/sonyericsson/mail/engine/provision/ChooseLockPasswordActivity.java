/*
 * Drives a two-stage entry: onCreate reads the intent extras and the account policy and picks the
 * alpha or numeric keyboard, then handleNext moves between stages, with mFirstPassword as the only
 * state that tells the stages apart. Only the first entry is checked by validatePassword. A
 * matching second entry goes to savePassword, and a mismatch resets through showFirstEntry. Next,
 * the ENTER key from the on-screen keyboard and the IME enter action all reach handleNext. Back
 * and Cancel both reach cancel.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.ui.common.LockTimeActivity;

/**
 * Sets the app's lock password: the user enters it, then enters it again. It must meet the
 * account's policy as ProvisionNonSDKSettings.isPasswordSufficient checks it (length; digits only
 * unless the policy asks for letters; no simple PIN when those are not allowed; letters and the
 * policy's complexity as PolicyPreferences.computePasswordComplexCharacter counts it) and must not
 * be in the password history. With "Expiration" the current password is refused too. Without
 * "Settings" (a policy asked for the password), cancelling while the policy lock holds leaves to
 * the home screen, so the app stays locked. A password set while the policy lock holds releases it
 * and acknowledges the policy to the server.
 */
public class ChooseLockPasswordActivity extends LockTimeActivity implements
        View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
    /**
     * Boolean intent extra. When true, the first header asks for a new password, and
     * validatePassword also refuses the stored password.
     */
    public static final String EXPIRATION = "Expiration";

    /**
     * Boolean intent extra. When true, cancel only finishes, even while the policy lock holds.
     */
    public static final String SETTINGS = "Settings";

    /**
     * Floor on the length. A policy length of 2 still needs 4 characters.
     */
    private static final int MIN_PASSWORD_LENGTH = 4;

    private EditText mPasswordEntry;

    private TextView mHeaderText;

    private Button mNext;

    private CheckBox mShowPassword;

    private PasswordEntryKeyboardHelper mKeyboardHelper;

    private PasswordEntryKeyboardView mKeyboardView;

    private PolicyPreferences mPolicy;

    /**
     * validatePassword reads type, len, use and complex from it. Bit 2 of type selects letters,
     * and bit 1 allows simple PINs.
     */
    private PolicyPreferences.PolicyProperty mAccountPolicy;

    /**
     * Chooses the keyboard mode, the header and error strings, and which branch of
     * validatePassword runs.
     */
    private boolean mIsAlpha;

    private boolean mExpiration;

    private boolean mSettings;

    /** The password of the first entry while the user confirms it; null before. */
    private String mFirstPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        mExpiration = intent.getBooleanExtra(EXPIRATION, false);
        mSettings = intent.getBooleanExtra(SETTINGS, false);
        mPolicy = PolicyPreferences.getDefault(this);
        mAccountPolicy = mPolicy.getAccoutPolicy();
        // A type of 3 gives alpha; a type of 1 gives digits only.
        mIsAlpha = (mAccountPolicy.type & 2) > 0;

        setContentView(R.layout.password_lock_activity);
        // With the window focusable, this flag keeps the system input method from attaching, so
        // the layout's own keyboard is the one used.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        findViewById(R.id.cancel_button).setOnClickListener(this);
        findViewById(R.id.recovery_button).setVisibility(View.GONE);
        mNext = (Button) findViewById(R.id.next_button);
        mNext.setOnClickListener(this);
        // Starts disabled because the field is empty; afterTextChanged enables it once text is
        // typed.
        mNext.setEnabled(false);

        mPasswordEntry = (EditText) findViewById(R.id.password_entry);
        mPasswordEntry.setOnEditorActionListener(this);
        mPasswordEntry.addTextChangedListener(this);
        mHeaderText = (TextView) findViewById(R.id.headerText);

        mKeyboardView = (PasswordEntryKeyboardView) findViewById(R.id.keyboard);
        mKeyboardHelper = new PasswordEntryKeyboardHelper(this, mKeyboardView, mPasswordEntry);
        mKeyboardHelper.setVibratePattern(R.array.config_virtualKeyVibePattern);
        // 0 and 1 match the helper's KEYBOARD_MODE_ALPHA and KEYBOARD_MODE_NUMERIC.
        mKeyboardHelper.setKeyboardMode(mIsAlpha ? 0 : 1);
        mKeyboardView.requestFocus();

        mShowPassword = (CheckBox) findViewById(R.id.show_password);
        mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mPasswordEntry.setInputType(isChecked ? InputType.TYPE_CLASS_TEXT
                        : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                // Moves the cursor back to the end after the input type changes, so typing
                // continues to append.
                mPasswordEntry.setSelection(mPasswordEntry.getText().length());
            }
        });

        // A null message makes showFirstEntry use the default choose header.
        showFirstEntry(mExpiration ? getString(R.string.lockPassword_need_to_new_password) : null);
    }

    private void showFirstEntry(String message) {
        // Clearing this puts handleNext back into the first stage; the mismatch path relies on
        // this too.
        mFirstPassword = null;
        mHeaderText.setText(message != null ? message : getString(mIsAlpha
                ? R.string.lockpassword_choose_your_password_header
                : R.string.lockpassword_choose_your_pin_header));
        mNext.setText(R.string.lockpassword_continue_label);
        // Emptying the field fires afterTextChanged, which disables Next again.
        mPasswordEntry.setText(null);
    }

    /** The reason the password does not meet the policy, or null when it does. */
    private String validatePassword(String password) {
        // A policy length of 6 gives 6; a length of 0 or 3 gives 4.
        int minLength = Math.max(MIN_PASSWORD_LENGTH, mAccountPolicy.len);
        if (password.length() < minLength) {
            return getString(mIsAlpha ? R.string.lockpassword_password_too_short
                    : R.string.lockpassword_pin_too_short, minLength);
        }
        int letters = 0;
        int digits = 0;
        for (int i = 0; i < password.length(); i++) {
            char c = password.charAt(i);
            // Anything outside printable ASCII, such as a tab or an accented letter, is refused
            // before any counting is done.
            if (c < 0x20 || c > 0x7E) {
                return getString(R.string.lockpassword_illegal_character);
            }
            // Symbols count as neither, so "ab!1" gives 2 letters and 1 digit.
            if (Character.isDigit(c)) {
                digits++;
            } else if (Character.isLetter(c)) {
                letters++;
            }
        }
        if (!mIsAlpha) {
            // Any non-digit fails: "12a4" has 3 digits against a length of 4.
            if (digits < password.length()) {
                return getString(R.string.lockpassword_pin_contains_non_digits);
            }
            // Simple PINs are refused only when the policy is in force and bit 1 of type is clear.
            if (mAccountPolicy.use && (mAccountPolicy.type & 1) == 0 && isSimplePin(password)) {
                return getString(R.string.lockpassword_password_not_allow_simple);
            }
        } else {
            int complex = PolicyPreferences.computePasswordComplexCharacter(password);
            // At least 2. The message follows the requirement: 2 or less asks for a digit, 3 for a
            // symbol, and 4 or more for a character.
            int required = Math.max(2, mAccountPolicy.complex);
            if (letters == 0) {
                return getString(R.string.lockpassword_password_requires_alpha);
            } else if (complex < required) {
                return getString(required <= 2 ? R.string.lockpassword_password_requires_digit
                        : required == 3 ? R.string.lockpassword_password_requires_symbol
                        : R.string.lockpassword_password_requires_character);
            }
        }
        // The history check always runs. The comparison against the current password runs only
        // with Expiration.
        if ((mExpiration && mPolicy.comparePassword(password))
                || mPolicy.comparePasswordHistory(password)) {
            return getString(R.string.lockPassword_need_to_new_password);
        }
        return null;
    }

    /** One digit repeated, or digits that rise or fall by one, such as 1111, 1234 or 9876. */
    private static boolean isSimplePin(String pin) {
        // Needs at least two characters, which the minimum length of 4 ensures. "1357" gives a
        // step of 2 and returns false at once.
        int step = pin.charAt(1) - pin.charAt(0);
        if (step < -1 || step > 1) {
            return false;
        }
        for (int i = 2; i < pin.length(); i++) {
            // "1235" fails here because 5 - 3 = 2, not 1. "9876" keeps a step of -1 and passes.
            if (pin.charAt(i) - pin.charAt(i - 1) != step) {
                return false;
            }
        }
        return true;
    }

    private void handleNext() {
        String password = mPasswordEntry.getText().toString();
        // Guards the enter-key path, which can still fire while Next is disabled on an empty
        // field.
        if (password.length() == 0) {
            return;
        }
        if (mFirstPassword == null) {
            String error = validatePassword(password);
            if (error != null) {
                mHeaderText.setText(error);
                // Stays in the first stage; only the header shows the reason.
                mPasswordEntry.setText(null);
                return;
            }
            mFirstPassword = password;
            mHeaderText.setText(mIsAlpha ? R.string.lockpassword_reenter_your_password_header
                    : R.string.lockpassword_reenter_your_pin_header);
            mNext.setText(R.string.lockpassword_ok_label);
            mPasswordEntry.setText(null);
        } else if (mFirstPassword.equals(password)) {
            savePassword(password);
            setResult(RESULT_OK);
            finish();
        } else {
            // A mismatch discards both entries, and the user starts over from the first stage.
            showFirstEntry(getString(mIsAlpha ? R.string.lockpassword_confirm_passwords_dont_match
                    : R.string.lockpassword_confirm_pins_dont_match));
        }
    }

    private void savePassword(String password) {
        mPolicy.setPassword(password);
        mPolicy.setPasswordUse(true);
        // Resets the counter of failed unlock attempts for the new password.
        mPolicy.setInt(PolicyPreferences.PREF_PASSWORD_FAIL, 0);
        mPolicy.setScreenLock(false);
        // Runs only while the policy lock holds. If the account is not ready, the provisioning
        // response is skipped, but the lock is still released, the broadcast is still sent and the
        // notification is still cancelled.
        if (mPolicy.getPasswordLock()) {
            mPolicy.setPasswordLock(false);
            try {
                String tempPolicyKey = Account.getDefault(this).getString("temp_policy_key");
                SyncControllerService.requestProvisionSettingResponse(this, tempPolicyKey, null);
            } catch (Account.AccountNotReadyException e) {
            }
            sendBroadcast(new Intent("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED"));
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(EasConstants.NotificationIds.PROVISION_LOCK);
        }
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        // The result is already RESULT_CANCELED before the home screen starts, so the caller sees
        // a cancel in both cases.
        if (!mSettings && mPolicy.getPasswordLock()) {
            startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Routes Back through cancel, so the policy-lock redirect to the home screen applies to it
        // as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            cancel();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel_button:
            cancel();
            break;
        case R.id.next_button:
            handleNext();
            break;
        }
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Acts on the key-down half only, so the DOWN and UP pair that the helper sends for done
        // moves on once.
        if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            handleNext();
            return true;
        }
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The only place Next is enabled; every setText(null) disables it again.
        mNext.setEnabled(s.length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
