package com.rentebex.sonyericsson.mail.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.TestAccounts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

/**
 * BuildOptions reads the device's brand once, when it loads; this class asks for a sandbox of its
 * own (an instrumentation list of its own, naming a package that holds nothing) so that it loads
 * there on another brand's device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "otherbrand")
public class OtherBrandTest {

    @Test
    public void welcomeRefusesAnotherBrand() {
        TestAccounts.device();
        ShadowBuild.setBrand("OTHER");
        Robolectric.buildActivity(LauncherActivity.class).create();
        Welcome welcome = Robolectric.buildActivity(Welcome.class, TestAccounts.nextActivity()).setup().get();

        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(welcome.getString(R.string.model_restriction_violation_fmt, "SEMC") + "[OTHER]",
                shadowOf(refusal).getMessage().toString());
        assertFalse(shadowOf(refusal).isCancelable());
        assertFalse(welcome.isFinishing());
        refusal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
    }
}
