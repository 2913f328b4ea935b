package com.rentebex.sonyericsson.mail.providers.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.rentebex.sonyericsson.mail.platform.EasTasks;

/**
 * Reschedules the task reminder alarms when the time, the time zone or the stored tasks change.
 * The tasks provider registers one at run time and the manifest declares it for its own alarm.
 * The provider reschedules on an update of CONTENT_SCHEDULE_ALARM_REMOVE_URI.
 */
public class EasTasksReceiver extends BroadcastReceiver {
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if(Intent.ACTION_TIMEZONE_CHANGED.equals(action) == true) {
            scheduleNextAlarm(context);
        } else if(Intent.ACTION_DEVICE_STORAGE_OK.equals(action) == true) {
            scheduleNextAlarm(context);
        } else if(Intent.ACTION_TIME_CHANGED.equals(action) == true) {
            scheduleNextAlarm(context);
        } else if("com.rentebex.sonyericsson.mail.intent.action.TASKS_ALRAM_SCHEDULE".equals(action) == true) {
            scheduleNextAlarm(context);
        } else if("com.rentebex.sonyericsson.mail.intent.action.ITEM_CHANGES_OCCURRED".equals(action) == true) {
            int folderKind = intent.getIntExtra("FolderKind", 0);
            int nAddItem = intent.getIntExtra("nAddedItems", 0);
            int nUpdateItem = intent.getIntExtra("nUpdatedItems", 0);
            int nDeleteItem = intent.getIntExtra("nDeletedItems", 0);

            if((folderKind==0) || (nAddItem + nUpdateItem + nDeleteItem <=0)) {
                return; //no items have been changed.
            }

            if(folderKind != 5) {
                return;
            }
            
            scheduleNextAlarm(context);
        }
    }

    private static void scheduleNextAlarm(Context context) {
        context.getContentResolver().update(EasTasks.Tasks.CONTENT_SCHEDULE_ALARM_REMOVE_URI,
                null, null, null);
    }
}
