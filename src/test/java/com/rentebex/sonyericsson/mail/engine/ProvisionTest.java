package com.rentebex.sonyericsson.mail.engine;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;

import com.rentebex.sonyericsson.mail.TestAccounts;

import easserver.EasServer;
import easserver.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The server's policy after the account is made: a remote wipe reaches the device through provisioning. */
@RunWith(RobolectricTestRunner.class)
public class ProvisionTest {

    private EasServer server;

    @Before
    public void setUp() throws Exception {
        server = TestAccounts.start();
        TestAccounts.createAccountByEngine(server);
    }

    @After
    public void tearDown() {
        TestAccounts.stop(server);
    }

    @Test
    public void remoteWipeIsAcknowledgedAndDone() {
        Store.Device device = server.store.device(TestAccounts.DEVICE_ID);
        device.wipe = true;

        TestAccounts.sync(2);

        assertTrue(device.wiped);
        // the device wipes itself (each sync that meets the order wipes again: a device would be gone by then)
        DevicePolicyManager policy = RuntimeEnvironment.getApplication().getSystemService(DevicePolicyManager.class);
        assertTrue(shadowOf(policy).getWipeCalledTimes() > 0);
    }
}
