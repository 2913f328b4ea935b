/*
 * Follows the event-stream plug-in from registration to an opened mail. A REGISTER_PLUGINS
 * broadcast registers the plug-in, two syncs fill the inbox, and the host's plug-in and event
 * providers are queried. The plug-in row must carry the account address as config_text with
 * config_state 0, and the events, newest first, must match the four seeded subjects. A
 * VIEW_EVENT_DETAIL broadcast with the newest event_key must then start a mail detail screen that
 * shows that subject.
 */
package com.rentebex.sonyericsson.mail.ui.plugin;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.ui.mail.MailDetailViewActivity;

import easserver.EasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The event-stream host asks the plug-in to register, gets the synced inbox and opens a mail. */
@RunWith(RobolectricTestRunner.class)
public class EventStreamReceiverTest {
    /**
     * The application context sends the broadcasts and also reaches the host's providers.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private EasServer server;

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    @Test
    public void syncedInboxIsPostedAndAnEventOpensItsMail() throws Exception {
        server = TestAccounts.startWithAccount();
        context.sendBroadcast(new Intent("com.sonyericsson.eventstream.REGISTER_PLUGINS"));
        TestAccounts.run();
        // The assertions below expect all four seeded mails to be events after these two rounds.
        TestAccounts.sync(2);

        ContentResolver cr = context.getContentResolver();
        Cursor plugin = cr.query(PluginConstants.EventStream.EVENTSTREAM_PLUGIN_PROVIDER_URI,
                new String[] {"config_text", "config_state"}, null, null, null);
        plugin.moveToFirst();
        assertEquals(TestAccounts.ADDRESS, plugin.getString(0));
        assertEquals(0, plugin.getInt(1));
        plugin.close();
        // Sorted by published_time, newest first, so the joined titles follow that order and the
        // first row is the newest mail.
        Cursor events = cr.query(PluginConstants.EventStream.EVENTSTREAM_EVENT_PROVIDER_URI,
                new String[] {"event_key", "title"}, null, null, "published_time DESC");
        StringBuilder titles = new StringBuilder();
        while (events.moveToNext()) {
            titles.append(events.getString(1)).append(';');
        }
        // Rewinds after the loop to take the newest event's key.
        events.moveToFirst();
        String newest = events.getString(0);
        events.close();
        assertEquals("Weekly digest;Planning meeting;Quarterly report;Welcome to the team;", titles.toString());

        // The event_key taken above is the only thing that ties this event to its mail.
        context.sendBroadcast(new Intent("com.sonyericsson.eventstream.VIEW_EVENT_DETAIL").putExtra("event_key", newest));
        Intent open = TestAccounts.nextActivity();
        Activity detail = Robolectric.buildActivity(MailDetailViewActivity.class, open).setup().get();
        TestAccounts.run();
        assertEquals("Weekly digest", ((TextView) detail.findViewById(R.id.subject)).getText().toString());
    }
}
