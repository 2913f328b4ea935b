package com.rentebex.sonyericsson.mail.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver to get message change events and update the mail widget
 *
 */
public class ScrollWidgetChangeReceiver extends BroadcastReceiver {
    static final String TAG = ScrollWidgetChangeReceiver.class.getSimpleName();
    static final boolean LOGD = false;

    /**
     * This method is called when the BroadcastReceiver is receiving an Intent
     * broadcast.
     *
     * @param context The Context in which the receiver is running.
     * @param intent The Intent being received.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        //check intent for "ITEM_CHANGES_OCCURRED" or "COMMAND_QUEUED"
        if ("com.rentebex.sonyericsson.mail.intent.action.ITEM_CHANGES_OCCURRED".equals(intent
                .getAction())
                || "com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED".equals(intent
                        .getAction())) {
                // Only these two actions are filtered by folder kind. A missing FolderKind extra
                // reads as 0, which is not in the accepted set, so such broadcasts stop here.
                int folderKind = intent.getIntExtra("FolderKind", 0);
                // only changes in these folder kinds affect the widget
                if (folderKind != 2 && folderKind != 5 && folderKind != 4) {
                    return;
                }
        }
        // Any other action skips the filter and always triggers an update.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context,
                ScrollWidgetProvider.class);
        //call the mail widget provider class and send broadcast
        //to update the widget
        Intent updateIntent = new Intent(context,
                ScrollWidgetProvider.class);
        updateIntent
        .setAction("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
        // These are the ids of every placed ScrollWidgetProvider instance. The broadcast is still
        // sent when the array is empty.
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        updateIntent.putExtra("appWidgetIds",
                appWidgetIds);
        context.sendBroadcast(updateIntent);
    }
}
