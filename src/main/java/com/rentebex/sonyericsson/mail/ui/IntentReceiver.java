/*
 * Clears per-account UI preferences when the ACCOUNT_REMOVED broadcast arrives. It removes the
 * stored current folders for each data type, the view mode and both widget category selections,
 * commits those removals, and then runs SettingsResetUtil.resetPreference. Any other action, or a
 * null intent, is ignored.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.rentebex.sonyericsson.mail.ui.settingskey.SettingsResetUtil;

public class IntentReceiver extends BroadcastReceiver {

    private static final String TAG = "ui." + IntentReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, which fails the equals check below instead of
        // throwing.
        String action =  intent  != null ? intent.getAction() : null;
        if ("com.rentebex.sonyericsson.mail.intent.action.ACCOUNT_REMOVED".equals(action)) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("preference_current_calendar_folder");
                editor.remove("preference_contacts_current_folder");
                editor.remove("preference_current_folder");
                editor.remove("view_mode");
                editor.remove("preference_task_current_folder");
                editor.remove("preference_notes_current_folder");
                editor.remove("widget_mail_category_option");
                editor.remove("widget_tasks_category_option");
                editor.commit();
                SettingsResetUtil.resetPreference(context);
        }
    }
}
