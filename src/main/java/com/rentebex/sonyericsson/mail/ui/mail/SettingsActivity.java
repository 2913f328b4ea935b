package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.common.LockTabActivity;

/**
 * Mail settings in three tabs: receiving, sending and other.
 */
public class SettingsActivity extends LockTabActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.menu_settings);

        TabHost tabHost = getTabHost();
        tabHost.addTab(tabHost.newTabSpec("receive")
                .setIndicator(getString(R.string.receive_tab),
                        getResources().getDrawable(R.drawable.tab_receive))
                .setContent(new Intent(this, ReceivingSettings.class)));
        tabHost.addTab(tabHost.newTabSpec("send")
                .setIndicator(getString(R.string.send_tab),
                        getResources().getDrawable(R.drawable.tab_sending))
                .setContent(new Intent(this, SendingSettings.class)));
        tabHost.addTab(tabHost.newTabSpec("misc")
                .setIndicator(getString(R.string.misc_tab),
                        getResources().getDrawable(R.drawable.tab_misc))
                .setContent(new Intent(this, MiscSettings.class)));
    }
}
