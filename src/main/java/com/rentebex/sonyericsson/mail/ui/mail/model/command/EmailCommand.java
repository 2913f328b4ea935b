/*
 * Base for intent-action commands. Each subclass tests the action in run, returns whether it
 * handled it, and uses the activity held here.
 */
package com.rentebex.sonyericsson.mail.ui.mail.model.command;

import android.app.Activity;
import android.content.Intent;

public abstract class EmailCommand {
    private Activity mActivity;

    public EmailCommand(Activity activity) {
        mActivity = activity;
    }

    /**
     * After destroy, getActivity returns null, so subclasses must not run again.
     */
    public void destroy() {
        mActivity = null;
    }

    public abstract boolean run(Intent intent, String action);

    public Activity getActivity() {
        return mActivity;
    }

}
