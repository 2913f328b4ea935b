/*
 * Builds the sending options screen in code rather than from XML: an always-BCC checkbox, a
 * signature entry, and an out-of-office entry added only when the default account uses protocol
 * 12.0 or later. onCreate must install this screen before looking up entries by key, then makes
 * the signature and out-of-office entries each open their own activity when tapped.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.ui.GeneralSettings;
import com.rentebex.sonyericsson.mail.ui.common.LockPreferenceActivity;

public class SendingSettings extends LockPreferenceActivity {

    public static final String TAG = GeneralSettings.class.getSimpleName();

    public static final String PREF_SIGNATURE = "signature";

    public static final String PREF_ALWAYS_BCC = "always_bcc";

    /**
     * Key of the out-of-office entry, which may be absent from the screen.
     */
    private static final String PREF_OUT_OF_OFFICE = "out_of_office";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installs the screen first so that the findPreference calls below can find the keyed
        // entries.
        setPreferenceScreen(createPreferenceScreen());

        // Add 'signature' button "onClick" event handler
        Preference signature = findPreference(PREF_SIGNATURE);

        signature.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent i = new Intent(SendingSettings.this, Signature.class);
                startActivity(i);
                return true;
            }
        });

        // Add 'out-of-office' button "onClick" event handler; it only exists for EAS >= 12.0
        Preference oof = findPreference(PREF_OUT_OF_OFFICE);
        // Null when the account was not ready or is older than 12.0, because
        // createPreferenceScreen then never added the entry.
        if (oof != null) {
            oof.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i = new Intent(SendingSettings.this, OutOfOfficeActivity.class);
                    startActivity(i);
                    return true;
                }
            });
        }
    }

    private PreferenceScreen createPreferenceScreen() {
        PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);

        CheckBoxPreference alwaysBcc = new CheckBoxPreference(this);
        alwaysBcc.setTitle(R.string.title_always_bcc_preference);
        alwaysBcc.setKey(PREF_ALWAYS_BCC);
        // Kept under its key in the screen's shared preferences, starting unchecked.
        alwaysBcc.setDefaultValue(false);
        root.addPreference(alwaysBcc);

        // Out-of-office is only offered for EAS 12.0 and later
        try {
            // If the account is not ready, the exception is printed and the screen is built
            // without this entry.
            if (Account.getDefault(this).getProtocolVersion().compareTo(EASVersion.EAS_12_0) >= 0) {
                PreferenceScreen oof = getPreferenceManager().createPreferenceScreen(this);
                oof.setTitle(R.string.out_of_office);
                oof.setKey(PREF_OUT_OF_OFFICE);
                root.addPreference(oof);
            }
        } catch (Account.AccountNotReadyException e) {
            e.printStackTrace();
        }

        // Added last, so it follows the BCC and any out-of-office entries.
        PreferenceScreen signature = getPreferenceManager().createPreferenceScreen(this);
        signature.setTitle(R.string.signature);
        signature.setKey(PREF_SIGNATURE);
        root.addPreference(signature);
        return root;
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    private void selectSearchMethod() {
        // Opens the mail search screen by action name, flagged to start in a new task.
        Intent actionIntent = new Intent();
        actionIntent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_SEARCH_MAIL_UI");
        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(actionIntent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }
}
