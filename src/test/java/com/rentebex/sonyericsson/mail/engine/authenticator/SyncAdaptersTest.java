/*
 * Checks the account side of the app through Android's AccountManager and sync framework under
 * Robolectric. Adding an account of the app's type must lead to the Welcome activity with an
 * authenticator response attached. The authenticator must hand out a token that differs from the
 * stored password. A manual sync requested for each content authority must start the sync service
 * with the matching folder kind.
 */
package com.rentebex.sonyericsson.mail.engine.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.ui.Welcome;

import easserver.EasServer;
import hosts.accounts.SyncManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncAdaptersTest {

    /**
     * The account type, which is also the prefix of the app's own provider authorities and of the
     * sync intent action.
     */
    private static final String TYPE = "com.rentebex.sonyericsson.mail";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void addingAnAccountInTheSystemSettingsOpensWelcome() {
        TestAccounts.device();
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        AccountManager.get(settings).addAccount(TYPE, null, null, null, settings, null, null);
        // The main looper is idled so the queued addAccount work runs before the started activity
        // is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent wizard = shadowOf(settings).getNextStartedActivity();
        // The intent is resolved through the package manager, so an implicit intent passes as long
        // as it reaches Welcome.
        assertEquals(Welcome.class.getName(),
                app.getPackageManager().resolveActivity(wizard, 0).activityInfo.name);
        assertTrue(wizard.hasExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE));
    }

    @Test
    public void theAuthTokenIsNotThePassword() throws Exception {
        EasServer server = TestAccounts.startWithAccount();
        try {
            // the user signs in with the address as user name
            com.rentebex.sonyericsson.mail.engine.Account.getDefault(app).setString("user_id", TestAccounts.ADDRESS);
            // getAuthToken is called on the authenticator directly with a null response, not
            // through AccountManager.
            Bundle token = new EasAuthenticator(app).getAuthToken(null, new Account(TestAccounts.ADDRESS, TYPE), TYPE, null);
            assertEquals(TestAccounts.ADDRESS, token.getString(AccountManager.KEY_ACCOUNT_NAME));
            // The token's account name must be the address, while the token itself must not equal
            // the password.
            assertNotEquals(TestAccounts.PASSWORD, token.getString(AccountManager.KEY_AUTHTOKEN));
        } finally {
            TestAccounts.stop(server);
        }
    }

    @Test
    public void eachAdapterQueuesTheSyncOfItsKind() throws Exception {
        EasServer server = TestAccounts.startWithAccount();
        try {
            // Indexed by kind - 2, so kinds 2 to 6 pair with email, contacts, calendar, tasks and
            // notes, in that order.
            String[] authorities = {TYPE + ".providers.email", "com.android.contacts",
                    "com.android.calendar", TYPE + ".providers.eas_tasks", TYPE + ".providers.eas_notes"};
            Account account = new Account(TestAccounts.ADDRESS, TYPE);
            for (int kind = 2; kind <= 6; kind++) {
                Bundle manual = new Bundle();
                manual.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                ContentResolver.requestSync(account, authorities[kind - 2], manual);
                // Exactly one sync must run per request, so a request left over from an earlier
                // kind would fail here.
                assertEquals(1, SyncManager.runRequestedSyncs(app));

                Intent sync = shadowOf(app).getNextStartedService();
                // The authority is the assertion message, naming the kind that failed; the extras
                // default to 0 and false, so a missing extra fails.
                assertEquals(authorities[kind - 2], TYPE + ".intent.action.SYNC_ITEMS", sync.getAction());
                assertEquals(kind, sync.getIntExtra("FolderKind", 0));
                assertTrue(sync.getBooleanExtra("RunImmediately", false));
            }
        } finally {
            TestAccounts.stop(server);
        }
    }
}
