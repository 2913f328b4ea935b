/*
 * Checks that the update server refuses an unknown client key. A ServerCommunication that asks
 * with OTHER_KEY must get status 403, code FORBIDDEN and no success. The server is started before
 * each test and stopped after it, with the HTTP proxy properties cleared.
 */
package com.rentebex.sonyericsson.mail.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import hosts.Hosts;
import hosts.update.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private UpdateServer server;

    @Before
    public void startServer() throws Exception {
        server = Hosts.startUpdateServer();
    }

    @After
    public void stopServer() {
        // System properties last for the whole JVM, so they are cleared here before later tests
        // run.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void unknownClientIsRefused() {
        // Only the key differs from a valid request; the host argument names the API the client
        // talks to.
        ServerCommunication.ApplicationInfo refused =
                new ServerCommunication("", "", "api.mailsync.example").getApplicationInfo("OTHER_KEY");
        assertEquals(403, refused.statusCode);
        assertEquals("FORBIDDEN", refused.code);
        assertFalse(refused.isSuccess());
    }
}
