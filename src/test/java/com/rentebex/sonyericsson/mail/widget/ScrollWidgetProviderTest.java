/*
 * Robolectric test of the scrolling home-screen widget. After a sync it checks that an update
 * broadcast named the widget's id. It then reads the rows that the mail and calendar
 * RemoteViewsServices produce, before and after a tap on the widget's logo. rows() flattens each
 * row to its visible texts so a whole list compares as one string.
 */
package com.rentebex.sonyericsson.mail.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;

import easserver.EasServer;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrollWidgetProviderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private EasServer server;

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    /** The rows the home screen gets from the widget's service, as "first line/second line". */
    private String rows(Class<? extends RemoteViewsService> service) {
        // The factory gets an empty intent, so it sees no widget id extra and must work without
        // one.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(service).create().get()
                .onGetViewFactory(new Intent());
        // onCreate and then onDataSetChanged, the order the home screen calls them in, so the data
        // is loaded before getCount and getViewAt.
        factory.onCreate();
        factory.onDataSetChanged();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < factory.getCount(); i++) {
            // apply inflates each RemoteViews into real views, with a FrameLayout as parent, so
            // its TextViews can be read.
            View row = factory.getViewAt(i).apply(context, new FrameLayout(context));
            for (int id : new int[] {R.id.widget_item_unread_sender, R.id.widget_item_subject, R.id.date,
                    R.id.event_title, R.id.where}) {
                TextView text = (TextView) row.findViewById(id);
                // Only those of the five ids that a row has and shows are kept, each followed by
                // "/", and each row ends with ";": a mail row gives "Evan Novak/Weekly digest/;".
                if (text != null && text.getVisibility() == View.VISIBLE) {
                    sb.append(text.getText()).append('/');
                }
            }
            sb.append(';');
        }
        return sb.toString();
    }

    @Test
    public void widgetListsTheNewMailAndItsCalendarTabTheComingEvents() throws Exception {
        server = TestAccounts.startWithAccount();
        AppWidgetManager widgets = AppWidgetManager.getInstance(context);
        // createWidget places a widget with the provider and layout and returns its id, which the
        // update broadcast must later carry.
        int id = shadowOf(widgets).createWidget(ScrollWidgetProvider.class, R.layout.scroll_widget_layout);

        TestAccounts.syncAll();
        // the synced items updated this widget
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent update = null;
        // Every matching broadcast overwrites the previous one, so the last update sent during the
        // sync is the one checked.
        for (Intent intent : sent) {
            if (ScrollWidgetProvider.ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
                update = intent;
            }
        }
        // The update must name exactly this one widget id, no more and no other.
        assertArrayEquals(new int[] {id}, update.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS));

        // All four mails, each showing sender and subject in the order the mail service lists
        // them.
        assertEquals("Evan Novak/Weekly digest/;Dana Okafor/Planning meeting/;"
                + "Casey Rivera/Quarterly report/;Blake Chen/Welcome to the team/;", rows(MailWidgetService.class));

        // The view is fetched again after the tap because the widget's views are replaced by the
        // update the tap causes.
        shadowOf(widgets).getViewFor(id).findViewById(R.id.center_widget_logo_tap).performClick();
        TestAccounts.run();
        assertEquals(context.getString(R.string.empty_calendar_agenda),
                ((TextView) shadowOf(widgets).getViewFor(id).findViewById(R.id.empty_view)).getText().toString());
        // a day title, then the server's event of tomorrow
        String events = rows(CalendarWidgetService.class);
        // The first row is any text without ";" ending in "/", the day title whose date varies,
        // and then exactly one event row follows. events is the assert message, so a mismatch
        // shows the actual rows.
        assertTrue(events, events.matches("[^;]+/;Design review/Room B2/;"));
    }
}
