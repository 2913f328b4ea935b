package com.rentebex.sonyericsson.mail.engine;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.rentebex.sonyericsson.mail.ui.common.ScreenOnBroadcastReceiver;

/**
 * Keeps a ScreenOnBroadcastReceiver registered for screen on and off, broadcasts that reach only
 * receivers registered at run time. The receiver starts this service again on each of them.
 */
public class UpdateScreenOnOffService extends Service {

    private ScreenOnBroadcastReceiver mReceiver;

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenOnBroadcastReceiver();
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
