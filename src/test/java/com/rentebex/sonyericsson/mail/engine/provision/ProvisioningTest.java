/*
 * Runs device-policy flows end to end against an in-process EasServer that TestAccounts starts
 * with the given policy lines. The flows are a wipe ordered by the server, an expired password
 * locking the app, a refused device-administrator request, and setup failing on an empty policy
 * value. Screens are reached by building each activity from the next started intent and clicking
 * real views. The system side is read and driven through Robolectric's DevicePolicyManager shadow.
 * Each test keeps its server in the server field so the @After method can stop it.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;
import com.rentebex.sonyericsson.mail.ui.LauncherActivity;
import com.rentebex.sonyericsson.mail.ui.SyncActivity;
import com.rentebex.sonyericsson.mail.ui.SyncManagerTest;
import com.rentebex.sonyericsson.mail.ui.Welcome;

import easserver.EasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {

    /**
     * One day in milliseconds, 86,400,000; 30 * DAY is the expiry timeout that a 30-day policy
     * line should set.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The administrator component is the password-change receiver, so the expiry and admin checks
     * all go through this one name.
     */
    private final ComponentName admin = new ComponentName(context, ProvisionSDKSettings.PasswordChangeReceiver.class);
    private EasServer server;

    @After
    public void stopServer() {
        TestAccounts.stop(server);
    }

    @Test
    public void remoteWipeFromTheServerWipesTheDevice() throws Exception {
        server = TestAccounts.startWithAccount();
        // Flagging the device record on the server makes the next sync carry a wipe order.
        server.store.device(TestAccounts.DEVICE_ID).wipe = true;
        SyncActivity sync = Robolectric.buildActivity(SyncActivity.class).setup().get();
        // The sync-now menu item starts the sync that picks up the order.
        SyncManagerTest.menu(sync, R.string.menu_sync_now_ics);

        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        // The wipe happens off the test thread, so runUntil keeps running queued work until the
        // shadow has seen a wipe call.
        TestAccounts.runUntil(() -> shadowOf(dpm).getWipeCalledTimes() > 0);
        // The server side also records the device as wiped.
        assertTrue(server.store.device(TestAccounts.DEVICE_ID).wiped);
    }

    @Test
    public void expiredPasswordLocksTheAppUntilANewOneIsSet() throws Exception {
        // The server starts with a policy that requires a device password and sets its expiration
        // to 30.
        server = TestAccounts.start("DevicePasswordEnabled = 1", "DevicePasswordExpiration = 30");
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        // Set before the account is created, so the current password already counts as enough for
        // the new policy.
        shadowOf(dpm).setActivePasswordSufficient(true);
        TestAccounts.createAccount(server);
        // The expiration of 30 days becomes 30 × 86,400,000 = 2,592,000,000 ms on the admin
        // component.
        assertEquals(30 * DAY, dpm.getPasswordExpirationTimeout(admin));

        // once it has expired, the app's screens lock
        shadowOf(dpm).setPasswordExpiration(admin, System.currentTimeMillis() - 1000);
        Robolectric.buildActivity(SyncActivity.class).setup();
        // Opening a sync screen now starts the lock screen, with the Expiration extra set to say
        // why.
        Intent expired = TestAccounts.nextActivity();
        assertTrue(expired.getBooleanExtra("Expiration", false));
        ProvisionLockActivity screen = Robolectric.buildActivity(ProvisionLockActivity.class, expired).setup().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.Pwd_Expire).getVisibility());
        // Continue sends the user to the system's own set-password screen.
        screen.findViewById(R.id.Provision_Continue).performClick();
        assertEquals(DevicePolicyManager.ACTION_SET_NEW_PASSWORD, shadowOf(screen).getNextStartedActivity().getAction());

        // the user sets a new one on the system's screen, and the system tells the administrator
        // (only it may: it holds the permission the receiver asks of its senders)
        assertTrue(PolicyPreferences.getDefault(context).getPasswordLock());
        // The expiry is moved 30 days ahead first, so the password is no longer expired when the
        // broadcast arrives.
        shadowOf(dpm).setPasswordExpiration(admin, System.currentTimeMillis() + 30 * DAY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BIND_DEVICE_ADMIN");
        context.sendBroadcast(new Intent(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED).setComponent(admin));
        // The broadcast is queued, and run delivers it to the receiver.
        TestAccounts.run();
        assertFalse(PolicyPreferences.getDefault(context).getPasswordLock());
        // the lock screen lets the user through now
        assertTrue(Robolectric.buildActivity(ProvisionLockActivity.class, expired).setup().get().isFinishing());
    }

    @Test
    public void refusedDeviceAdministratorSendsTheUserHome() throws Exception {
        server = TestAccounts.startWithAccount();
        DevicePolicyManager dpm = context.getSystemService(DevicePolicyManager.class);
        // With the app's administrator removed, opening a sync screen asks for it again.
        dpm.removeActiveAdmin(admin);
        Robolectric.buildActivity(SyncActivity.class).setup();
        // create() alone is enough, because the request activity launches the system's add-admin
        // screen for a result while it is being created.
        Activity request = Robolectric.buildActivity(DeviceAdminRequestActivity.class, TestAccounts.nextActivity()).create().get();
        ShadowActivity.IntentForResult add = shadowOf(request).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, add.intent.getAction());

        // Returning RESULT_CANCELED is how the system reports that the user declined.
        shadowOf(request).receiveResult(add.intent, Activity.RESULT_CANCELED, null);
        Intent home = shadowOf(request).getNextStartedActivity();
        assertNotNull(home);
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Declining leaves the component inactive.
        assertFalse(dpm.isAdminActive(admin));
    }

    @Test
    public void emptyCalendarAgePolicyFailsTheSetupWithAProtocolError() throws Exception {
        // The calendar age policy line is present but has an empty value.
        server = TestAccounts.start("MaxCalendarAgeFilter = ");
        // Creating the launcher starts the welcome screen that the test then opens.
        Robolectric.buildActivity(LauncherActivity.class).create();
        Welcome welcome = Robolectric.buildActivity(Welcome.class, TestAccounts.nextActivity()).setup().get();
        welcome.findViewById(R.id.NextButton).performClick();
        TestAccounts.fillForm(welcome, server, false);
        welcome.findViewById(R.id.next).performClick();
        // run carries out the account setup, which ends with the protocol error shown in a dialog.
        TestAccounts.run();
        assertEquals(context.getString(R.string.error_protocol),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
