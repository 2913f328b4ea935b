/*
 * Reacts to a configuration-change action by reading the activity's current Configuration and
 * passing it, with the shared Handler, to UiUtils.smartQwerty. The listener given to smartQwerty
 * triggers a menu action on the EmailMenuUi. Any other action is left alone and reported as not
 * handled.
 */
package com.rentebex.sonyericsson.mail.ui.mail.model.command;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;

import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.mail.menu.EmailMenuUi;

public class EmailChangeConfiguration extends EmailCommand {
    private final Handler mHandler;
    private final EmailMenuUi mMenuUi;
    
    public EmailChangeConfiguration(Activity activity, Handler handler,
            EmailMenuUi menuUi) {
        super(activity);
        mHandler = handler;
        mMenuUi = menuUi;
    }

    @Override
    public boolean run(Intent intent, String action) {
        boolean isTouched = false;
        // The action must be non-null, because equals is called on it.
        if (action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
            onConfigurationChange(intent);
            isTouched = true;
        }
        return isTouched;
    }

    private void onConfigurationChange(Intent intent) {
        Activity activity = this.getActivity();
        Configuration curConfig = activity.getResources().getConfiguration();
        UiUtils.smartQwerty(activity, mHandler, curConfig, new 
               UiUtils.OnSmartQueryListener() {
            @Override
            public void run() {
                // This runs only when smartQwerty calls the listener back, and the value 6 is
                // passed unchanged to doMenuAction.
                mMenuUi.doMenuAction(6);
            }
        });
    }
}
