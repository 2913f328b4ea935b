/*
 * Drives the sync screen end to end under Robolectric. Each test starts a server with an account
 * through TestAccounts, opens the launcher, clicks its sync button and builds the SyncActivity
 * from the intent the launcher started. The tests then act through the screen's switches and
 * options menu, using the shared menu helper, and check the effect in content providers, sync
 * settings, dialogs, toasts and started activities. TestAccounts.run() is called after each action
 * whose result is read, and the server is stopped after every test.
 */
package com.rentebex.sonyericsson.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CheckBox;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.mail.Composer;

import easserver.EasServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The account whose automatic-sync flag the contacts switch must set; its name is
     * TestAccounts.ADDRESS.
     */
    private final android.accounts.Account account =
            new android.accounts.Account(TestAccounts.ADDRESS, "com.rentebex.sonyericsson.mail");
    private EasServer server;
    private SyncActivity sync;

    @Before
    public void openSyncManager() throws Exception {
        server = TestAccounts.startWithAccount();
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        home.findViewById(R.id.sync).performClick();
        // The sync screen is built from the exact intent the launcher's click started, so any
        // extras the launcher adds reach it.
        sync = Robolectric.buildActivity(SyncActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        TestAccounts.run();
    }

    @After
    public void stopServer() {
        TestAccounts.stop(server);
    }

    @Test
    public void switchesChooseWhatSyncNowBrings() {
        CheckBox contacts = (CheckBox) sync.findViewById(R.id.contact_chk);
        assertFalse(contacts.isChecked());
        // The switch starts unchecked; one click must turn on Android's automatic sync for the
        // contacts authority and also set entry 3 of the app's own sync settings.
        contacts.performClick();
        TestAccounts.run();
        assertTrue(ContentResolver.getSyncAutomatically(account, "com.android.contacts"));
        assertTrue(EasSettings.SyncSettings.isSyncEnabled(context.getContentResolver(), 3));

        menu(sync, R.string.menu_sync_now_ics);
        TestAccounts.run();
        // Local rows must equal the item counts of server folders 2 and 9; count returns -1 when
        // no cursor comes back, which never equals a size, so the test fails then.
        assertEquals(server.store.folder(2).items.size(), count(EasEmail.Messages.CONTENT_URI));
        assertEquals(server.store.folder(9).items.size(), count(EasContacts.Contacts.CONTENT_URI));
        assertTrue(sync.findViewById(R.id.sync_status_layout).isShown());
        String status = ((android.widget.TextView) sync.findViewById(R.id.sync_status)).getText().toString();
        // The status text is passed as the assertion message so a failure shows what was
        // displayed.
        assertTrue(status, status.startsWith(sync.getString(R.string.last_synchronized)));
    }

    @Test
    public void resyncAsksThenFetchesEverythingAgain() {
        menu(sync, R.string.menu_sync_now_ics);
        TestAccounts.run();
        // With every local message deleted first, the count check below passes only if the resync
        // fetched folder 2's items again.
        context.getContentResolver().delete(EasEmail.Messages.CONTENT_URI, null, null);

        menu(sync, R.string.menu_resync);
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(sync.getString(R.string.resync_question), shadowOf(question).getMessage().toString());
        // The positive button answers the question; only after that is the resync started and its
        // toast shown.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestAccounts.run();
        assertEquals(sync.getString(R.string.resync_done), ShadowToast.getTextOfLatestToast());
        assertEquals(server.store.folder(2).items.size(), count(EasEmail.Messages.CONTENT_URI));
    }

    @Test
    public void reportLogsLegalNoticeAndAbout() {
        menu(sync, R.string.menu_report_logs);
        Intent mail = shadowOf(sync).getNextStartedActivity();
        assertEquals(Composer.class.getName(), mail.getComponent().getClassName());
        assertEquals(Composer.ACTION_EVENT_LOG, mail.getAction());
        // The body is passed as the assertion message so a failure shows the logged text.
        assertTrue(mail.getStringExtra("body"), mail.getStringExtra("body").contains("createAccount invoked"));
        // Building the composer from that intent checks that it can start with these extras;
        // nothing from it is read.
        Robolectric.buildActivity(Composer.class, mail).setup();

        menu(sync, R.string.menu_legal_notice);
        assertEquals(sync.getString(R.string.legal_for_semc),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        menu(sync, R.string.menu_about);
        assertEquals(sync.getString(R.string.pro_app_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /** Opens the options menu and picks the item with this label, as a user would. */
    public static void menu(Activity activity, int title) {
        // onPrepareOptionsMenu runs after creation so items the activity disables for its current
        // state are disabled here too, and the isEnabled check below catches a label that exists
        // but cannot be chosen.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            // Items are matched by their shown text, resolved from the resource id, so the first
            // item with that label is the one picked.
            if (item.getTitle().toString().equals(activity.getString(title))) {
                assertTrue(item.isEnabled());
                activity.onOptionsItemSelected(item);
                // Idling the main looper runs what the selection posted, such as dialogs or
                // activity starts, before the caller asserts.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no item carries the label.
        throw new AssertionError("no menu item " + activity.getString(title));
    }

    private int count(Uri uri) {
        // Only _id is requested because only the row count is used; the finally block closes the
        // cursor even if getCount throws.
        Cursor c = context.getContentResolver().query(uri, new String[] {"_id"}, null, null, null);
        if (c == null) {
            // the mailbox is busy with a sync
            return -1;
        }
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }
}
