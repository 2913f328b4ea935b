package com.rentebex.sonyericsson.mail.ui.calendar;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.ui.Welcome;

/**
 * Entry of the calendar: checks the account and the calendar folder to show, then opens the view
 * named by the start-view preference on the requested time and finishes. It shows nothing itself.
 */
public class LaunchActivity extends Activity {

    static final String KEY_CURRENT_FOLDER = "preference_current_calendar_folder";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        Intent intent = getIntent();

        // Without an account the sync wizard opens instead, unless the caller asks not to move
        // there (the calendar settings do, when they find the account gone).
        if (!EasSettings.Accounts.exists(getContentResolver())) {
            if (!intent.getBooleanExtra("DON_MOVE_WIZARD", false)) {
                startActivity(new Intent(this, Welcome.class));
            }
            finish();
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long folderId = intent.getLongExtra("FolderRowId",
                CalendarPreferenceActivity.getCurrentCalendarRID(this));
        // A folder that is gone (or none chosen yet) falls back to all calendars.
        if (SelectCalendarsActivity.isValidateFolderId(this, folderId)) {
            prefs.edit().putLong(KEY_CURRENT_FOLDER, folderId).commit();
        } else {
            folderId = CalendarPreferenceActivity.defaultFolderId(this);
        }

        String view = prefs.getString(CalendarPreferenceActivity.KEY_START_VIEW,
                CalendarPreferenceActivity.DEFAULT_START_VIEW);
        Intent viewIntent = new Intent();
        viewIntent.setClassName(this, getClass().getPackage().getName() + "." + view);
        viewIntent.putExtra("beginTime", Utils.timeFromIntentInMillis(intent));
        viewIntent.putExtra("FolderRowId", folderId);
        viewIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(viewIntent);
        finish();
    }
}
