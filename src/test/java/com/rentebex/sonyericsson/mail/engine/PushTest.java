package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;

import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.platform.EasSettings;

import easserver.EasServer;
import easserver.Store;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Direct push: with the push profile the engine pings the server, and a new mail there is synced at once. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private EasServer server;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.start();
        TestAccounts.createAccountByEngine(server);
        TestAccounts.syncAll();
    }

    @After
    public void tearDown() {
        // push off again, or the engine would ping on (and retry) after the test
        profile(EasSettings.SyncProfiles.SYNC_PROFILE_MANUAL);
        TestAccounts.run();
        TestAccounts.stop(server);
    }

    @Test
    public void newMailArrivesByPush() {
        profile(EasSettings.SyncProfiles.SYNC_PROFILE_PUSH_ALWAYS);

        Store.Item coffee = new Store.Item();
        coffee.mime = ("From: Kim Park <kim@example.test>\r\nTo: alex@example.test\r\nSubject: Coffee?\r\n"
                + "Date: Tue, 4 Mar 2025 11:30:00 +0000\r\nMIME-Version: 1.0\r\nContent-Type: text/plain; charset=utf-8\r\n\r\n"
                + "At ten?\r\n").getBytes(StandardCharsets.UTF_8);
        server.store.addItem(server.store.folder(2), coffee);
        TestAccounts.runUntil(() -> !TestAccounts.strings("email/messages", "subject='Coffee?'", "_id").isEmpty());

        assertEquals(List.of("At ten?\r\n"), TestAccounts.strings("email/messages", "subject='Coffee?'", "body"));
    }

    /** Saves the sync profile as GeneralSettings does, and restarts the engine with it. */
    private static void profile(int id) {
        ContentValues profile = new ContentValues();
        profile.put("sync_profile_id", id);
        RuntimeEnvironment.getApplication().getContentResolver().update(EasSettings.Accounts.CONTENT_URI, profile, null, null);
        RuntimeEnvironment.getApplication().startService(new Intent("com.rentebex.sonyericsson.mail.intent.action.RESTART_SYNC_ENGINE"));
    }
}
