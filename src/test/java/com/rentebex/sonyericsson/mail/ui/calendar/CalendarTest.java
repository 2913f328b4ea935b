/*
 * Exercises the calendar screens end to end under Robolectric against an EasServer whose store the
 * tests seed and read directly. setUp starts the server, has the engine create the account and
 * switches on sync entry 4. Each test reaches the agenda through openAgenda, acts on activities
 * built one after another from the intents their predecessors started (next), and presses the sync
 * menu item (syncNow). It then checks the server's folder 8 for events, or its folder 5 for the
 * mails sent, such as invitations, cancellations and replies. runServices and idle drive the
 * SyncControllerService and every looper by hand, because nothing runs on its own in the test.
 */
package com.rentebex.sonyericsson.mail.ui.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.providers.helper.ColorTables;
import com.rentebex.sonyericsson.mail.ui.LauncherActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPendingIntent;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.TimeZone;

import easserver.EasServer;
import easserver.Store;

/**
 * The calendar jobs from the launcher, against the stand-in EAS server: the agenda, new events,
 * the event view (edit, duplicate, delete), invitations, meeting responses, reminders, and the
 * calendar choice, colours and settings.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {
    /**
     * The TimeZone value of every event addServerEvent creates; those events' start and end times
     * are written in UTC by compact.
     */
    private static final String UTC_ZONE = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"
            + "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"
            + "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA==";

    private EasServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Unlike the sync screen test, the account is created by the engine here after the server
        // starts, as a separate step.
        server = TestAccounts.start();
        app = RuntimeEnvironment.getApplication();
        TestAccounts.createAccountByEngine(server);
        // Calendar sync switched on, as on the Sync screen.
        EasSettings.SyncSettings.setSyncEnabled(app.getContentResolver(), 4, true);
    }

    @After
    public void tearDown() throws Exception {
        TestAccounts.stop(server);
    }

    @Test
    public void agendaShowsTheServersEventsAndANewEventReachesTheServer() throws Exception {
        AgendaActivity agenda = openAgenda();
        // After the first sync the agenda holds one row, which comes from the server's seed data.
        assertEquals(1, agenda.getListView().getAdapter().getCount());

        shadowOf(agenda).clickMenuItem(1); // new event
        EditEvent edit = next(agenda, EditEvent.class);
        ((EditText) edit.findViewById(R.id.title)).setText("Budget");
        edit.findViewById(R.id.save).performClick();
        syncNow(agenda);
        assertNotNull(serverEvent("Budget"));
        // The saved event must reach the server and also add a second agenda row after syncing.
        assertEquals(2, agenda.getListView().getAdapter().getCount());
    }

    @Test
    public void makesAnEventFromAMail() throws Exception {
        AgendaActivity agenda = openAgenda();
        // Fetches the mails of folder kind 2 at once, so the subject lookup below finds the
        // "Planning meeting" mail from the server.
        app.startService(new Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS")
                .putExtra("FolderKind", 2).putExtra("RunImmediately", true));
        runServices();
        Cursor mail = app.getContentResolver().query(EasEmail.Messages.CONTENT_URI, new String[] {"_id"},
                "subject=?", new String[] {"Planning meeting"}, null);
        assertTrue(mail.moveToFirst());
        // What the mail screens' "make event" sends.
        long begin = day(2, 14, 0);
        Intent intent = new Intent(app, EditEvent.class).setAction(Intent.ACTION_VIEW)
                .putExtra("beginTime", begin).putExtra("endTime", begin + 3600000L)
                .putExtra("FolderRowId", CalendarPreferenceActivity.getCurrentCalendarRID(app))
                .putExtra("is_make_event", true).putExtra("make_event_mail_id", mail.getLong(0));
        mail.close();
        EditEvent edit = Robolectric.buildActivity(EditEvent.class, intent).setup().get();
        idle();
        // The title comes from the mail named by make_event_mail_id, not from any extra in the
        // intent.
        assertEquals("Planning meeting", ((EditText) edit.findViewById(R.id.title)).getText().toString());
        edit.findViewById(R.id.save).performClick();
        syncNow(agenda);
        assertNotNull(serverEvent("Planning meeting"));
    }

    @Test
    public void eventViewEditsAndDuplicatesAnEvent() throws Exception {
        AgendaActivity agenda = openAgenda();
        EventInfoActivity info = openRow(agenda, 0);
        shadowOf(info).clickMenuItem(2); // edit
        EditEvent edit = next(info, EditEvent.class);
        ((EditText) edit.findViewById(R.id.title)).setText("Design review, moved");
        edit.findViewById(R.id.save).performClick();
        syncNow(agenda);
        assertNotNull(serverEvent("Design review, moved"));

        // Row 0 is opened again because the edit and sync rebuilt the list; asserting both titles
        // afterwards shows that duplicating added an event rather than replacing the edited one.
        info = openRow(agenda, 0);
        shadowOf(info).clickMenuItem(3); // duplicate
        edit = next(info, EditEvent.class);
        ((EditText) edit.findViewById(R.id.title)).setText("Design review, again");
        edit.findViewById(R.id.save).performClick();
        syncNow(agenda);
        assertNotNull(serverEvent("Design review, again"));
        assertNotNull(serverEvent("Design review, moved"));
    }

    @Test
    public void anEventWithoutAReminderKeepsNoneWhenEdited() throws Exception {
        addServerEvent("Lunch", 1, 12, 0);
        AgendaActivity agenda = openAgenda();
        EventInfoActivity info = openRow(agenda, rowOf(agenda, "Lunch", 0));
        shadowOf(info).clickMenuItem(2); // edit
        EditEvent edit = next(info, EditEvent.class);
        ((EditText) edit.findViewById(R.id.title)).setText("Lunch, moved");
        edit.findViewById(R.id.save).performClick();
        syncNow(agenda);
        // text returns null only when no Reminder_MinsBefore element exists, so saving must not
        // add an empty or default reminder to an event that had none.
        assertNull(text(serverEvent("Lunch, moved").data, "Reminder_MinsBefore"));
    }

    @Test
    public void deletesOneOccurrenceThenTheWholeSeries() throws Exception {
        Element recurrence = el("Recurrence", el("Recurrence_Type", "0"), el("Recurrence_Interval", "1"), el("Recurrence_Occurrences", "3"));
        Store.Item standup = addServerEvent("Standup", 1, 9, 0, recurrence);
        AgendaActivity agenda = openAgenda();
        // Three occurrences on days 1, 2 and 3 plus the seed's row make four agenda rows.
        assertEquals(4, agenda.getListView().getAdapter().getCount());

        EventInfoActivity info = openRow(agenda, rowOf(agenda, "Standup", 1));
        shadowOf(info).clickMenuItem(4); // delete
        // Item 0 of the choice dialog deletes only the opened occurrence, here the second Standup
        // row.
        chooseAndConfirm(0); // only this event
        syncNow(agenda);
        Element exception = child(child(standup.data, "Exceptions"), "Exception");
        assertEquals("1", text(exception, "Exception_IsDeleted"));
        // The deletion reaches the server as an exception on the series, not as a removed item;
        // its start time names the day-2 occurrence at 09:00 UTC.
        assertEquals(compact(day(2, 9, 0)), text(exception, "Exception_StartTime"));
        assertEquals(3, agenda.getListView().getAdapter().getCount());

        info = openRow(agenda, rowOf(agenda, "Standup", 0));
        shadowOf(info).clickMenuItem(4);
        // Item 1 deletes the whole series, so the server item goes away and only the seed's row is
        // left.
        chooseAndConfirm(1); // the whole series
        syncNow(agenda);
        assertNull(serverEvent("Standup"));
        assertEquals(1, agenda.getListView().getAdapter().getCount());
    }

    @Test
    public void newMeetingSendsInvitationsAndDeletingItCancelsThem() throws Exception {
        AgendaActivity agenda = openAgenda();
        shadowOf(agenda).clickMenuItem(1);
        EditEvent edit = next(agenda, EditEvent.class);
        ((EditText) edit.findViewById(R.id.title)).setText("Roadmap");
        ((EditText) edit.findViewById(R.id.composer_to)).setText("Blake Chen <blake@example.test>");
        // The folder-5 count is taken before saving so nextSentMail waits for a mail beyond it.
        int sent = sentCount();
        edit.findViewById(R.id.save).performClick();
        runServices();
        String invitation = nextSentMail(sent);
        assertTrue(invitation, invitation.contains("METHOD:REQUEST"));
        assertTrue(invitation, invitation.contains("MAILTO:blake@example.test"));
        syncNow(agenda);
        assertNotNull(serverEvent("Roadmap"));

        EventInfoActivity info = openRow(agenda, rowOf(agenda, "Roadmap", 0));
        shadowOf(info).clickMenuItem(4);
        sent = sentCount();
        // This event does not recur, so there is no occurrence choice here, only the confirmation.
        confirm();
        runServices();
        assertTrue(nextSentMail(sent).contains("METHOD:CANCEL"));
        syncNow(agenda);
        assertNull(serverEvent("Roadmap"));
    }

    @Test
    public void invitationKeepsAnAttendeeNameWithAComma() throws Exception {
        AgendaActivity agenda = openAgenda();
        shadowOf(agenda).clickMenuItem(1);
        EditEvent edit = next(agenda, EditEvent.class);
        ((EditText) edit.findViewById(R.id.title)).setText("Roadmap");
        ((EditText) edit.findViewById(R.id.composer_to)).setText("\"Chen, Blake\" <blake@example.test>");
        int sent = sentCount();
        edit.findViewById(R.id.save).performClick();
        runServices();
        String invitation = nextSentMail(sent);
        // The quoted display name must keep its comma inside the quotes instead of being split
        // into two addresses.
        assertTrue(invitation, invitation.contains("To: \"Chen, Blake\" <blake@example.test>\r\n"));
    }

    @Test
    public void cancellingOneOccurrenceNamesItInTheMeetingsZone() throws Exception {
        Element recurrence = el("Recurrence", el("Recurrence_Type", "0"), el("Recurrence_Interval", "1"), el("Recurrence_Occurrences", "3"));
        addServerEvent("Standup", 1, 9, 0, recurrence, el("MeetingStatus", "1"),
                el("Attendees", el("Attendee", el("Attendee_Email", "blake@example.test"), el("Attendee_Name", "Blake Chen"))));
        AgendaActivity agenda = openAgenda();
        EventInfoActivity info = openRow(agenda, rowOf(agenda, "Standup", 1));
        shadowOf(info).clickMenuItem(4); // delete
        int sent = sentCount();
        chooseAndConfirm(0); // only this event
        runServices();
        String cancel = nextSentMail(sent);
        // the times are wall times of the meeting's zone, so they name it
        assertTrue(cancel, cancel.matches("(?s).*\r\nDTSTART;TZID=\"[^\"]+\":\\d{8}T\\d{6}\r\n.*"));
        // The expected RECURRENCE-ID is the UTC text of the day-2 09:00 occurrence with the Z
        // removed, e.g. "yyyyMMddT090000Z" becomes "yyyyMMddT090000".
        String instance = compact(day(2, 9, 0)).replace("Z", "");
        assertTrue(cancel, cancel.matches("(?s).*\r\nRECURRENCE-ID;TZID=\"[^\"]+\":" + instance + "\r\n.*"));
    }

    @Test
    public void answersAReceivedMeetingAndDeclinesAnother() throws Exception {
        addServerEvent("Kick-off", 2, 14, 0, el("MeetingStatus", "3"),
                el("Organizer_Name", "Dana Okafor"), el("Organizer_Email", "dana@example.test"));
        addServerEvent("Retro", 3, 14, 0, el("MeetingStatus", "3"),
                el("Organizer_Name", "Dana Okafor"), el("Organizer_Email", "dana@example.test"));
        AgendaActivity agenda = openAgenda();

        EventInfoActivity info = openRow(agenda, rowOf(agenda, "Kick-off", 0));
        // The accept button opens a dialog of send options; item 0 sends the reply at once, and
        // the event view finishes.
        info.findViewById(R.id.accpet).performClick();
        int sent = sentCount();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0); // send now
        assertTrue(info.isFinishing());
        runServices();
        String reply = nextSentMail(sent);
        assertTrue(reply, reply.contains("METHOD:REPLY"));
        assertTrue(reply, reply.contains("PARTSTAT=ACCEPTED"));
        assertTrue(reply, reply.contains("dana@example.test"));

        info = openRow(agenda, rowOf(agenda, "Retro", 0));
        info.findViewById(R.id.cancel).performClick(); // decline
        confirm();
        // After confirming the decline, item 2 declines without sending a reply; the synced server
        // then no longer holds Retro but keeps Kick-off.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2); // without a reply
        syncNow(agenda);
        assertNull(serverEvent("Retro"));
        assertNotNull(serverEvent("Kick-off"));
    }

    @Test
    public void reminderPostsANotificationThatOpensTheEvent() throws Exception {
        // Now rounded down to the minute plus ten minutes, e.g. 12:34:56 gives 12:44:00; with a
        // 15-minute reminder the alert time is 12:29:00.
        long start = System.currentTimeMillis() / 60000 * 60000 + 10 * 60000;
        addServerEvent("Call", start, start + 30 * 60000, el("Reminder_MinsBefore", "15"));
        openAgenda();
        // The provider's periodic check (or a boot) sets the alarms of the reminders due.
        app.sendBroadcast(new Intent("com.rentebex.sonyericsson.mail.intent.action.ALRAM_SCHEDULE")
                .setClass(app, AlertReceiver.class));
        idle();

        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        Intent reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Alarms are told apart by their saved intent's action and its dtstart extra, which
            // must equal this event's start exactly.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // The seed's event of tomorrow may have its reminder within the window too.
            if (AlertReceiver.ACTION_EVENT_REMINDER.equals(intent.getAction())
                    && intent.getLongExtra("dtstart", 0) == start) {
                reminder = intent;
            }
        }
        assertNotNull(reminder);
        // Delivering the found intent by hand stands for the alarm going off.
        app.sendBroadcast(reminder);
        idle();

        Cursor alert = app.getContentResolver().query(reminder.getData(), new String[] {"state"}, null, null, null);
        assertTrue(alert.moveToFirst());
        // The alert row named by the reminder's data URI must now have state 1.
        assertEquals(1, alert.getInt(0)); // fired
        alert.close();
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(EasConstants.NotificationIds.CALENDAR_ALERT);
        assertEquals("Call", shadowOf(notification).getContentTitle());
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        // The notification's tap intent opens the event view, whose title is then checked.
        EventInfoActivity info = Robolectric.buildActivity(EventInfoActivity.class, tap.getSavedIntent()).setup().get();
        assertEquals("Call", ((android.widget.TextView) info.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void choosesTheCalendarItsColourAndTheSyncRange() throws Exception {
        AgendaActivity agenda = openAgenda();
        shadowOf(agenda).clickMenuItem(3); // select calendars
        SelectCalendarsActivity select = next(agenda, SelectCalendarsActivity.class);
        idle();
        ListView folders = select.getListView();
        // The last folder in the list is chosen; the choice routes through LaunchActivity and
        // stores a positive calendar row id, and the new agenda shows one row.
        shadowOf(folders).performItemClick(folders.getAdapter().getCount() - 1);
        LaunchActivity launch = next(select, LaunchActivity.class);
        long folderId = CalendarPreferenceActivity.getCurrentCalendarRID(app);
        assertTrue(folderId > 0);
        agenda = next(launch, AgendaActivity.class);
        assertEquals(1, agenda.getListView().getAdapter().getCount());

        shadowOf(agenda).clickMenuItem(4); // settings
        // The controller is kept so the screen can be paused later; pausing is what sends the sync
        // request.
        ActivityController<CalendarPreferenceActivity> settings = Robolectric.buildActivity(
                CalendarPreferenceActivity.class, shadowOf(agenda).getNextStartedActivity()).setup();
        CalendarPreferenceActivity prefs = settings.get();
        prefs.onPreferenceTreeClick(prefs.getPreferenceScreen(), prefs.findPreference("preferences_view_color"));
        SelectCalendarsColorActivity colours = next(prefs, SelectCalendarsColorActivity.class);
        int before = ColorTables.getColorFromDatabase(app.getContentResolver(), folderId);
        shadowOf(colours.getListView()).performItemClick(0);
        android.app.Dialog picker = ShadowDialog.getLatestDialog();
        ((SeekBar) picker.findViewById(R.id.SeekBar_RED)).setProgress(Color.red(before) == 0 ? 200 : 0);
        picker.findViewById(R.id.ColorPicker_OK).performClick();
        assertFalse(before == ColorTables.getColorFromDatabase(app.getContentResolver(), folderId));

        android.preference.ListPreference range = (android.preference.ListPreference) prefs.findPreference(
                CalendarPreferenceActivity.PREF_SYNC_LIMITATION);
        // The change listener is called directly with "5", as when the user picks that entry.
        range.getOnPreferenceChangeListener().onPreferenceChange(range, "5");
        // Clearing the started services first makes the next one read below come from pause.
        shadowOf(app).clearStartedServices();
        settings.pause();
        Intent sync = shadowOf(app).getNextStartedService();
        assertEquals("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS", sync.getAction());
        assertEquals(4, sync.getIntExtra("FolderKind", 0));
        // The new range is stored as filter 5 in sync entry 4, the same entry the request names as
        // FolderKind.
        assertEquals(Integer.valueOf(5), EasSettings.SyncSettings.fetchInfo(app.getContentResolver(),
                new String[] {"filter"}, 4).getAsInteger("filter"));
    }

    // ------------------------------------------------------------------ helpers

    /** From the launcher's calendar button to the agenda, synced once. */
    private AgendaActivity openAgenda() throws Exception {
        // The calendar button starts LaunchActivity, which routes on to the agenda; both steps are
        // checked by next.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        launcher.findViewById(R.id.calendar).performClick();
        LaunchActivity router = next(launcher, LaunchActivity.class);
        AgendaActivity agenda = next(router, AgendaActivity.class);
        syncNow(agenda);
        return agenda;
    }

    private void syncNow(AgendaActivity agenda) throws Exception {
        // Menu item 5 asks for a sync, which only starts services; runServices then carries them
        // out.
        shadowOf(agenda).clickMenuItem(5);
        runServices();
    }

    private EventInfoActivity openRow(AgendaActivity agenda, int row) {
        ListView list = agenda.getListView();
        shadowOf(list).performItemClick(row);
        return next(agenda, EventInfoActivity.class);
    }

    /** The position of the n-th agenda row with this title. */
    private static int rowOf(AgendaActivity agenda, String title, int n) {
        // Reads the adapter's cursor directly; column 1 is compared with the title.
        Cursor c = ((AgendaAdapter) agenda.getListView().getAdapter()).getCursor();
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            // n is decremented only when the title matches, so n=1 skips the first match and
            // returns the position of the second.
            if (title.equals(c.getString(1)) && n-- == 0) {
                return c.getPosition();
            }
        }
        throw new AssertionError("no row " + title);
    }

    private static void chooseAndConfirm(int item) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        confirm();
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails when the activity started last is of another class, so each step of a flow is
        // checked.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Runs the sync controller on what the app started, and what that starts, until done. */
    private void runServices() throws Exception {
        // At most 40 rounds, each taking one started service. Intents for other services are
        // consumed but ignored, and each controller intent gets a fresh service with start id i +
        // 1. Work a service starts is picked up in a later round, and the loop ends at the first
        // round with nothing started.
        for (int i = 0; i < 40; i++) {
            idle();
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            ResolveInfo info = app.getPackageManager().resolveService(next, 0);
            if (info.serviceInfo.name.equals(SyncControllerService.class.getName())) {
                Robolectric.buildService(SyncControllerService.class, next).create().startCommand(0, i + 1);
            }
        }
    }

    /** Lets the service threads finish, then the main thread deliver what they sent. */
    private static void idle() {
        // Three rounds because work on a background looper can post to the main looper, and the
        // main looper can post back.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Store.Item serverEvent(String subject) {
        // Scans folder 8 by Subject and returns the first match, or null when the event is gone.
        for (Store.Item item : server.store.folder(8).items.values()) {
            if (subject.equals(text(item.data, "Subject"))) {
                return item;
            }
        }
        return null;
    }

    private int sentCount() {
        return server.store.folder(5).items.size();
    }

    /** The mail the server got after the first count ones; sending runs on a thread of its own. */
    private String nextSentMail(int count) throws Exception {
        // Polls every 50 ms, up to 200 times (about ten seconds), until folder 5 holds more than
        // count mails.
        for (int i = 0; i < 200 && sentCount() <= count; i++) {
            Thread.sleep(50);
            idle();
        }
        Store.Item last = null;
        // The last item in the folder's iteration order is taken as the new mail.
        for (Store.Item item : server.store.folder(5).items.values()) {
            last = item;
        }
        // The text/calendar part, base64 in the mail.
        String mail = new String(last.mime, StandardCharsets.UTF_8);
        // The calendar body starts after the blank line that ends the text/calendar part's headers
        // and runs to the next "--" boundary marker. The headers are kept as text and the body is
        // MIME-base64 decoded, so callers can search both.
        int part = mail.indexOf("\r\n\r\n", mail.indexOf("Content-Type: text/calendar")) + 4;
        return mail.substring(0, part) + new String(Base64.getMimeDecoder().decode(
                mail.substring(part, mail.indexOf("--", part)).trim()), StandardCharsets.UTF_8);
    }

    private Store.Item addServerEvent(String subject, int day, int hour, int minute, Element... more) {
        long start = day(day, hour, minute);
        // Events made this way last one hour.
        return addServerEvent(subject, start, start + 3600000L, more);
    }

    /** An event of the user's on the server, in UTC. */
    private Store.Item addServerEvent(String subject, long start, long end, Element... more) {
        Store.Item item = new Store.Item();
        // The extra elements are added after the fixed ones, so a test can add recurrence,
        // attendees, organizer or a reminder to an otherwise plain event.
        item.data = new Element().createElement("AirSync:", "ApplicationData");
        Element[] fields = {el("TimeZone", UTC_ZONE), el("AllDayEvent", "0"),
                el("StartTime", compact(start)), el("EndTime", compact(end)),
                el("DTStamp", compact(System.currentTimeMillis())), el("Subject", subject),
                el("UID", subject + "@example.test"), el("BusyStatus", "2"), el("Sensitivity", "0")};
        for (Element field : fields) {
            item.data.addChild(Node.ELEMENT, field);
        }
        for (Element field : more) {
            item.data.addChild(Node.ELEMENT, field);
        }
        return server.store.addItem(server.store.folder(8), item);
    }

    /** Midnight UTC today, moved by days, hours and minutes. */
    private static long day(int days, int hour, int minute) {
        // Integer division drops the time of day, e.g. 86400000 * 3 + 5000 becomes 86400000 * 3;
        // days, hours and minutes are then added in milliseconds.
        long midnight = System.currentTimeMillis() / 86400000L * 86400000L;
        return midnight + days * 86400000L + hour * 3600000L + minute * 60000L;
    }

    private static String compact(long millis) {
        // The format is forced to UTC, so the text is the same in any default zone.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static Element el(String name, Object... children) {
        Element e = new Element().createElement("Calendar:", name);
        for (Object c : children) {
            // Element arguments become child elements and any other value becomes a text node,
            // which lets el nest calls.
            e.addChild(c instanceof Element ? Node.ELEMENT : Node.TEXT, c);
        }
        return e;
    }

    private static Element child(Element e, String name) {
        for (int i = 0; e != null && i < e.getChildCount(); i++) {
            // getElement returns null for children that are not elements, such as text, so those
            // are skipped; a null e gives null.
            Element c = e.getElement(i);
            if (c != null && name.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }

    private static String text(Element e, String name) {
        Element c = child(e, name);
        // Gives null when the child is missing, "" when it has no content, and otherwise its first
        // text.
        return c == null ? null : c.getChildCount() > 0 ? c.getText(0) : "";
    }
}
