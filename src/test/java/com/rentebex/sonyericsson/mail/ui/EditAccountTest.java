/*
 * Drives the account settings screen. setUp starts a test server with an account, opens
 * SyncActivity, taps account settings and builds EditAccountActivity from the intent that tap
 * started. Saving is checked against the server: a wrong password brings up the
 * authorization-refused dialog, while the right one finishes the screen and stores the new domain.
 * Removing the account must delete its stored settings and the system account, after which
 * LauncherActivity finishes at once and starts Welcome.
 */
package com.rentebex.sonyericsson.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

import easserver.EasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class EditAccountTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private EasServer server;
    private EditAccountActivity edit;

    @Before
    public void openAccountSettings() throws Exception {
        server = TestAccounts.startWithAccount();
        // setup() takes the activity through create, start and resume, so its views can be
        // clicked.
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        sync.findViewById(R.id.account_setting).performClick();
        // The next started activity is the intent fired by the settings button; building
        // EditAccountActivity from it keeps any extras that intent carries.
        edit = Robolectric.buildActivity(EditAccountActivity.class, shadowOf(sync).getNextStartedActivity()).setup().get();
    }

    @After
    public void stopServer() {
        TestAccounts.stop(server);
    }

    @Test
    public void savedChangesAreVerifiedFirst() {
        // The form opens filled with the account's current address and the server's host.
        assertEquals(TestAccounts.ADDRESS, text(R.id.edit_account_address));
        assertEquals(server.host(), text(R.id.edit_account_server));

        TestAccounts.type(edit, R.id.edit_account_password, "wrong");
        edit.findViewById(R.id.edit_account_save).performClick();
        String refused = edit.getString(R.string.error_authorization_refused);
        // The refusal arrives asynchronously, so pending work keeps running until the latest
        // dialog shows that exact message.
        TestAccounts.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && refused.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));

        TestAccounts.type(edit, R.id.edit_account_password, TestAccounts.PASSWORD);
        TestAccounts.type(edit, R.id.edit_account_domain, "CORP");
        edit.findViewById(R.id.edit_account_save).performClick();
        // With valid credentials the save goes through and the activity finishes; only then is the
        // domain read back from the stored settings.
        TestAccounts.runUntil(edit::isFinishing);
        ContentValues account = EasSettings.Accounts.fetchInfo(context.getContentResolver(), new String[] {"domain"});
        assertEquals("CORP", account.getAsString("domain"));
    }

    @Test
    public void removedAccountLeavesTheDeviceAndTheLauncherOpensWelcome() {
        edit.findViewById(R.id.edit_account_remove).performClick();
        // Removal asks for confirmation first, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestAccounts.runUntil(edit::isFinishing);
        // Running the remaining queued work completes the removal before the checks.
        TestAccounts.run();

        assertFalse(EasSettings.Accounts.exists(context.getContentResolver()));
        assertEquals(0, AccountManager.get(context).getAccountsByType("com.rentebex.sonyericsson.mail").length);
        // With no account left, LauncherActivity finishes straight from create, and the next
        // activity it starts is Welcome.
        assertTrue(Robolectric.buildActivity(LauncherActivity.class).create().get().isFinishing());
        assertEquals(Welcome.class.getName(), TestAccounts.nextActivity().getComponent().getClassName());
    }

    private String text(int id) {
        return ((android.widget.TextView) edit.findViewById(id)).getText().toString();
    }
}
