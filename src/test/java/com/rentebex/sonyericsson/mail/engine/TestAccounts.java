package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertEquals;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Environment;

import com.rentebex.sonyericsson.mail.engine.provision.PolicyPreferences;
import com.rentebex.sonyericsson.mail.engine.provision.ProvisionSDKSettings;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;

import java.lang.reflect.Field;
import java.util.Properties;

import easserver.EasServer;

/**
 * Sets up the account of the stand-in server's seed the way the account wizard does: the engine
 * verifies it, then creates it (provisioning and the folder hierarchy).
 */
public final class TestAccounts {

    private TestAccounts() {
    }

    public static void create(Context context, EasServer server) {
        // A device with room on its data partition (Robolectric's reports none free).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // The user lets the app be a device administrator, as the server's policy asks.
        Shadows.shadowOf(context.getSystemService(DevicePolicyManager.class)).setActiveAdmin(
                new ComponentName(context, ProvisionSDKSettings.PasswordChangeReceiver.class));
        Properties account = new Properties();
        account.setProperty("email_address", server.store.email);
        account.setProperty("user_id", server.store.user);
        account.setProperty("password", server.store.password);
        account.setProperty("host", server.host());
        account.setProperty("domain", "");
        assertEquals(1, SyncControllerService.verifyAccount(context, account));
        assertEquals(1, SyncControllerService.createAccount(context, account));
    }

    /**
     * Drops the account and policy singletons, which would keep this test's application (and its
     * account) for the tests run after it in the same JVM.
     */
    public static void forget() throws ReflectiveOperationException {
        Account.nullifyInstance();
        Field policy = PolicyPreferences.class.getDeclaredField("mInst");
        policy.setAccessible(true);
        policy.set(null, null);
    }
}
