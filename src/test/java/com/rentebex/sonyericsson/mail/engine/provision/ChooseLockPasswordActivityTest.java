/*
 * Drives the password-setting screen through Robolectric under a stored password policy, typing
 * each attempt and reading the header that answers it. The first run checks that the length,
 * letter and symbol rules are reported in turn. It also checks that a valid entry asks for a
 * second copy, that a mismatch is refused, and that a matching pair is stored and closes the
 * screen with RESULT_OK. The second run opens the screen again and checks that a password still in
 * the history is refused while a new one replaces it.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChooseLockPasswordActivityTest {

    /**
     * Set by start and used by enter, so enter always works on the most recent screen.
     */
    private Activity mActivity;

    /**
     * Clicking next is what validates the entry; the header is where the screen reports the error
     * or the next prompt, so its text is returned for comparison.
     */
    private String enter(String password) {
        ((EditText) mActivity.findViewById(R.id.password_entry)).setText(password);
        mActivity.findViewById(R.id.next_button).performClick();
        return ((TextView) mActivity.findViewById(R.id.headerText)).getText().toString();
    }

    /**
     * setup() runs the activity through create, start and resume, so its views exist before enter
     * is called.
     */
    private Activity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseLockPasswordActivity.class)
                .putExtra("Settings", true);
        return mActivity = Robolectric.buildActivity(ChooseLockPasswordActivity.class, intent).setup().get();
    }

    @Test
    public void passwordFollowsLengthComplexityAndHistory() {
        // the server's policy before the account is stored: letters and a symbol, six or more
        PolicyPreferences policy = PolicyPreferences.getDefault(RuntimeEnvironment.getApplication());
        policy.setBoolean(PolicyPreferences.TEMP_POLICY_PASS_USE, true);
        policy.setInt(PolicyPreferences.TEMP_POLICY_PASS_TYPE, 2);
        policy.setInt(PolicyPreferences.TEMP_POLICY_PASS_LENGTH, 6);
        policy.setInt(PolicyPreferences.TEMP_POLICY_PASS_COMPLEX, 3);
        // A history of 3 is what makes the reused password fail in the second run.
        policy.setInt(PolicyPreferences.PREF_PASSWROD_HISTORY, 3);
        start();
        String tooShort = mActivity.getString(R.string.lockpassword_password_too_short);
        // Four characters against a minimum of six: the length error is reported even though a
        // letter and a symbol are present.
        assertEquals(tooShort, enter("ab#1"));
        // Seven characters with a symbol but no letter.
        assertEquals(mActivity.getString(R.string.lockpassword_password_requires_alpha), enter("1234#67"));
        // Letters and a digit but no symbol.
        assertEquals(mActivity.getString(R.string.lockpassword_password_requires_symbol), enter("abcdef1"));
        assertEquals(mActivity.getString(R.string.lockpassword_reenter_your_password_header), enter("abc#ef1"));
        // A second entry that differs is refused with the mismatch header; the pair entered after
        // it sets the password.
        assertEquals(mActivity.getString(R.string.lockpassword_confirm_passwords_dont_match), enter("abc#ef2"));
        enter("abc#ef1");
        enter("abc#ef1");
        assertTrue(mActivity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mActivity).getResultCode());
        assertTrue(policy.comparePassword("abc#ef1"));
        assertTrue(policy.getPasswordUse());

        // a password in the history is refused; a new one is taken
        start();
        // This is the stored password, so the history check refuses it even though it meets every
        // other rule.
        assertEquals(mActivity.getString(R.string.lockPassword_need_to_new_password), enter("abc#ef1"));
        enter("xyz#ef2");
        enter("xyz#ef2");
        assertTrue(mActivity.isFinishing());
        assertTrue(policy.comparePassword("xyz#ef2"));
        // The new password replaces the old one as the one compared against.
        assertFalse(policy.comparePassword("abc#ef1"));
    }
}
