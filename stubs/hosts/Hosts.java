/*
 * Starts the stand-ins for the programs the app runs beside, as the device and the network would
 * have them: the phone's contacts and calendar providers and the event-stream host's provider
 * (registered with Robolectric under their authorities), and the update server (reached as the
 * HTTP proxy). Tests call these in their set-up; TestAccounts.device(), the device set-up of the
 * app's run (AppRun) and of the tests that start the app, calls register().
 * The S/MIME library stand-in needs no call: robolectric.properties lists its shadow.
 */
package hosts;

import android.provider.CalendarContract;
import android.provider.ContactsContract;

import hosts.eventstream.EventStreamProvider;
import hosts.phone.CalendarProvider;
import hosts.phone.ContactsProvider;
import hosts.update.UpdateServer;

import java.io.File;
import java.io.IOException;

import org.robolectric.Robolectric;

public final class Hosts {

    private Hosts() {
    }

    /** Registers the phone's providers and the event-stream host's provider. */
    public static void register() {
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(EventStreamProvider.class, EventStreamProvider.AUTHORITY);
    }

    /**
     * Starts the update server on a free loopback port and makes it this JVM's HTTP proxy, so the
     * update host's fixed name reaches it.
     */
    public static UpdateServer startUpdateServer() throws IOException {
        UpdateServer server = new UpdateServer(new File(UpdateServer.DATA_DIR).getAbsoluteFile());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.start(0)));
        return server;
    }
}
