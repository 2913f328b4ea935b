/*
 * Robolectric tests of the dashboard activity, run against a fake ActiveSync server that holds one
 * account. setUp moves the server's one seeded event to noon today and only then syncs every
 * folder, so the device receives the new time. It then sets the stored sync profile id to 3 and
 * opens the dashboard from its launcher entry. The tests read the first line of each row on the
 * three tabs and check which activity each launch button and the menu item start. They also drive
 * the sync toggle through its confirm dialog and wait on the stored profile id.
 */
package com.rentebex.sonyericsson.mail.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.UiUtils;

import easserver.EasServer;
import easserver.Store;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RentebexDashBoardTest {
    private EasServer server;
    private RentebexDashBoard dashboard;
    private final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.startWithAccount();
        // the server's event moves to today at noon, local time
        Store.Item event = server.store.folder(8).items.values().iterator().next();
        // The pattern writes a literal Z, so the formatter must use UTC for the text to be true
        // UTC. Local noon in a UTC+2 zone, for example, comes out as T100000Z.
        SimpleDateFormat compact = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        compact.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Only the hour is set, so the date stays today and the current minutes and seconds are
        // kept. The start is therefore noon plus the current minutes.
        Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        TestAccounts.setField(server, event, "Calendar:", "StartTime", compact.format(noon.getTime()));
        // The end comes from the same Calendar moved one hour on, so the event lasts exactly one
        // hour.
        noon.add(Calendar.HOUR_OF_DAY, 1);
        TestAccounts.setField(server, event, "Calendar:", "EndTime", compact.format(noon.getTime()));
        TestAccounts.syncAll();
        // the sync settings were set to polling
        ContentValues polling = new ContentValues();
        // A null selection updates every row of the accounts table, not one chosen account.
        polling.put("sync_profile_id", 3);
        cr.update(EasSettings.Accounts.CONTENT_URI, polling, null, null);
        // the launcher lists the launcher activity and the dashboard; the dashboard opens from its entry
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The entries are sorted so the list can be compared with equals. The dashboard's package
        // segment "dashboard" sorts before "ui", which is why entries.get(0) is the dashboard.
        List<String> entries = new ArrayList<>();
        for (ResolveInfo entry : RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0)) {
            entries.add(entry.activityInfo.name);
        }
        Collections.sort(entries);
        assertEquals(Arrays.asList(RentebexDashBoard.class.getName(),
                "com.rentebex.sonyericsson.mail.ui.LauncherActivity"), entries);
        // setup() takes the activity through create, start and resume, so its views exist before
        // any test reads them.
        dashboard = Robolectric.buildActivity(RentebexDashBoard.class,
                new Intent(main).setClassName(main.getPackage(), entries.get(0))).setup().get();
        TestAccounts.run();
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    /** The first line of each row of a tab. */
    private String rows(int tab) {
        dashboard.findViewById(tab).performClick();
        TestAccounts.run();
        ViewFlipper lists = (ViewFlipper) dashboard.findViewById(R.id.View_Lists);
        ListView list = (ListView) ((ViewGroup) lists.getCurrentView()).getChildAt(0);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(((TextView) list.getChildAt(i).findViewById(R.id.sender1)).getText()).append(';');
        }
        return sb.toString();
    }

    @Test
    public void tabsShowTheSyncedMailTodaysEventAndTheTasks() {
        // The expected strings are in the list's own row order, each ending in ';' as rows()
        // builds them.
        assertEquals("Evan Novak;Dana Okafor;Casey Rivera;Blake Chen;", rows(R.id.List_Tab_Mail));
        assertEquals("Design review;", rows(R.id.List_Tab_Calendar));
        assertEquals("Submit expense report;", rows(R.id.List_Tab_Tasks));
    }

    @Test
    public void launchButtonsOpenTheAppsAndTheSwitchTurnsSyncOffAndBack() {
        // The loop runs one step past the buttons. At index 5 there is no button, so the menu item
        // with id 1 is clicked and the sixth screen, SyncActivity, is expected.
        int[] buttons = {R.id.btn_mail, R.id.btn_calendar, R.id.btn_tasks, R.id.btn_contacts, R.id.btn_notes};
        String[] screens = {"ui.mail.MainView", "ui.calendar.LaunchActivity", "ui.tasks.TasksListActivity",
                "ui.contacts.ContactsListActivity", "ui.notes.NotesListActivity", "ui.SyncActivity"};
        for (int i = 0; i <= buttons.length; i++) {
            if (i < buttons.length) {
                dashboard.findViewById(buttons[i]).performClick();
            } else {
                shadowOf(dashboard).clickMenuItem(1);
            }
            // getNextStartedActivity takes the intent off the queue, so each pass sees only what
            // its own click started. Resolving it through the package manager finds the target
            // activity even when the intent is implicit.
            Intent next = shadowOf(dashboard).getNextStartedActivity();
            assertEquals("com.rentebex.sonyericsson.mail." + screens[i], RuntimeEnvironment.getApplication()
                    .getPackageManager().resolveActivity(next, 0).activityInfo.name);
        }

        ToggleButton toggle = (ToggleButton) dashboard.findViewById(R.id.btn_settings);
        // The toggle must start checked, with the profile left at 3 by setUp.
        assertTrue(toggle.isChecked());
        toggle.performClick();
        // Switching off shows a confirm dialog, and nothing changes until its positive button is
        // pressed.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // manual is profile 1; turned on again, polling comes back
        TestAccounts.runUntil(() -> UiUtils.getSyncProfileId(cr, 0) == 1);
        toggle.performClick();
        TestAccounts.runUntil(() -> UiUtils.getSyncProfileId(cr, 0) == 3);
    }

    @Test
    public void cancellingTheSwitchOffChangesNothing() {
        ToggleButton toggle = (ToggleButton) dashboard.findViewById(R.id.btn_settings);
        // The toast count is read before the click, so only toasts caused by this test are
        // compared.
        int toasts = ShadowToast.shownToastCount();
        toggle.performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestAccounts.run();
        assertTrue(toggle.isChecked());
        // a profile restore would announce the profile with a toast and restart the sync engine
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
