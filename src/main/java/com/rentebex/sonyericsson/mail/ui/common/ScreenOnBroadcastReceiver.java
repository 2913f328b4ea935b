/*
 * Forwards each received broadcast to UpdateScreenOnOffService, with a boolean extra telling
 * whether the screen is off.
 */
package com.rentebex.sonyericsson.mail.ui.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.rentebex.sonyericsson.mail.engine.UpdateScreenOnOffService;

public class ScreenOnBroadcastReceiver  extends BroadcastReceiver{

	/**
	 * Kept per receiver instance; any action other than screen on or off sends the previous value,
	 * which starts as false.
	 */
	private boolean screenOff;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("ScreenOnBroadcastReceiver", "onReceive");
		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			screenOff = true;
		} else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			screenOff = false;
		}
		
		Intent i = new Intent(context, UpdateScreenOnOffService.class);
		i.putExtra("screen_state", screenOff);
		context.startService(i);
	}

}
