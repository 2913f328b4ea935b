/*
 * Handles the folder-sync-done action. It asks the item action to update the title and, when that
 * returns false, calls runOutAt with 0. Any other action returns false.
 */
package com.rentebex.sonyericsson.mail.ui.mail.model.command;

import android.app.Activity;
import android.content.Intent;

import com.rentebex.sonyericsson.mail.ui.mail.menu.EmailMenuUi;

public class EmailFolderSync extends EmailCommand {
    private EmailMenuUi.OnItemAction mItemAction;

    public EmailFolderSync(Activity activity, EmailMenuUi.OnItemAction itemAction) {
        super(activity);
        mItemAction = itemAction;
    }

    @Override
    public boolean run(Intent intent, String action) {
        boolean isTouched = false;
        // Putting the constant first means a null action does not throw.
        if ("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_DONE".equals(action)) {
            if (mItemAction.updateTitle() == false) {
                mItemAction.runOutAt(0);
            }
            isTouched = true;
        }
        return isTouched;
    }
}
