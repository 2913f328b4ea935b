/*
 * Routes three event-stream broadcast actions to app components. A refresh request starts the mail
 * sync service, a plugin-register request starts EventStreamService with its register command, and
 * a view-detail request opens the mail detail screen for the event's key. Any other action is
 * ignored.
 */
package com.rentebex.sonyericsson.mail.ui.plugin;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.ui.mail.MailDetailViewActivity;

public class EventStreamReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        launchEasService(context, intent);
    }

    private void launchEasService(Context context, Intent intent) {
        String action = intent.getAction();
        // Actions are matched by string equality, and a null action matches none of the three
        // branches.
        if ("com.sonyericsson.eventstream.REFRESH_REQUEST".equals(action)) {
            startSyncService(context);
        } else if ("com.sonyericsson.eventstream.REGISTER_PLUGINS".equals(action)) {
            startRegistPlugin(context);
        } else if ("com.sonyericsson.eventstream.VIEW_EVENT_DETAIL".equals(action)) {
            launchMailDetailView(context, intent);
        }
    }

    /**
     * Targets EventStreamService explicitly by component; the service acts only when the command
     * extra is present.
     */
    private void startRegistPlugin(Context context) {
        // get the service intent
        Intent service = new Intent("com.sonyericsson.eventstream.REGISTER_PLUGINS");
        // set the component name
        service.setComponent(new ComponentName(context, EventStreamService.class));
        // the service command to be identified in the service
        service.putExtra("TIMESCAPE_SERVICE_COMMAND",
                "PLUGIN_REGISTER_PLUGIN");
        // start the service as plugin register request
        context.startService(service);
    }

    private void startSyncService(Context context) {
        // The sync service is reached by action alone; the extras ask for folder kind 2 and an
        // immediate run.
        Intent service = new
        Intent("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS");
        service.putExtra("FolderKind", 2);
        service.putExtra("RunImmediately", true);
        context.startService(service);
    }

    private void launchMailDetailView(Context context, Intent intent) {
        Bundle extra = intent.getExtras();
        if (extra != null) {
            // event_key holds the message row id as a decimal string, as
            // EventStreamService.addMessage writes it, so it is parsed back to a long for the
            // detail screen.
            String id = extra.getString("event_key");
            if (!TextUtils.isEmpty(id)) {
                Intent i = new Intent();
                i.setClassName("com.rentebex.sonyericsson.mail", MailDetailViewActivity.class.getName());
                i.putExtra("mail_row_id", Long.valueOf(id));
                // Opens the message as a normal view that is not part of a search, across all
                // folders.
                i.putExtra("mail_search", false);
                i.putExtra("mail_all_folder", true);
                // NEW_TASK is needed because a receiver context is not an activity; CLEAR_TOP
                // brings an existing detail screen forward and clears the activities above it.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(i);
            }
        }
    }
}
