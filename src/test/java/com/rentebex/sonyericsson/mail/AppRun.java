package com.rentebex.sonyericsson.mail;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.ui.LauncherActivity;
import com.rentebex.sonyericsson.mail.ui.SyncActivity;
import com.rentebex.sonyericsson.mail.ui.Welcome;

import easserver.EasServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under its host, Robolectric: the stand-in EAS server on a loopback port, a device
 * of the brand this build is for, and the launcher activity. It walks the first start as a user
 * would (Welcome, the account form, the detail form with the server's address, the sync manager,
 * the launcher again) and prints each screen it reaches. Not a test (surefire leaves it out);
 * run it with: mvn -q test -Dtest=AppRun
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {

    @Test
    public void run() throws Exception {
        EasServer server = TestAccounts.start();
        try {
            show(Robolectric.buildActivity(LauncherActivity.class).create().get());
            Welcome welcome = Robolectric.buildActivity(Welcome.class, TestAccounts.nextActivity()).setup().get();
            show(welcome);
            TestAccounts.run();
            welcome.findViewById(R.id.NextButton).performClick();
            TestAccounts.type(welcome, R.id.address_edittext, TestAccounts.ADDRESS);
            TestAccounts.type(welcome, R.id.userID_editview, TestAccounts.USER);
            TestAccounts.type(welcome, R.id.password_edittext, TestAccounts.PASSWORD);
            show(welcome);
            welcome.findViewById(R.id.manual).performClick();
            TestAccounts.type(welcome, R.id.detail_server_edittext, server.host());
            ((CheckBox) welcome.findViewById(R.id.use_ssl)).setChecked(false);
            show(welcome);
            welcome.findViewById(R.id.next).performClick();
            TestAccounts.runUntil(welcome::isFinishing);
            show(Robolectric.buildActivity(SyncActivity.class, TestAccounts.nextActivity()).setup().get());
            TestAccounts.run();
            show(Robolectric.buildActivity(LauncherActivity.class).setup().get());
        } finally {
            TestAccounts.stop(server);
        }
    }

    private static void show(Activity activity) {
        StringBuilder sb = new StringBuilder("== " + activity.getClass().getSimpleName()
                + (activity.isFinishing() ? " (finishing)" : "") + ": " + activity.getTitle() + "\n");
        View root = activity.getWindow().peekDecorView();
        if (root != null) {
            texts(root, sb);
        }
        System.out.println(sb);
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence text = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            if (text.length() > 0 || hint != null) {
                sb.append("   [").append(v.getClass().getSimpleName()).append("] ")
                        .append(text.length() > 0 ? text : "(" + hint + ")").append('\n');
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }
}
