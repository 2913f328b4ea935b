/*
 * Handles sync and item-change actions for the mail UI. Sync start, done and failure are all
 * treated alike: a refresh of the sync progress is posted to the Handler, and run reports the
 * action as handled. Meeting-response completion deletes the item locally and refreshes the UI,
 * and item changes are forwarded to the item action.
 */
package com.rentebex.sonyericsson.mail.ui.mail.model.command;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

import com.rentebex.sonyericsson.mail.ui.mail.menu.EmailMenuUi;
import com.rentebex.sonyericsson.mail.ui.mail.model.EmailModel;

public class EmailSync extends EmailCommand {

    private EmailMenuUi.OnItemAction mItemAction;

    private Handler mHandler;

    public EmailSync(Activity activity, Handler handler, EmailMenuUi.OnItemAction itemAction) {
        super(activity);
        mHandler = handler;
        mItemAction = itemAction;
    }

    @Override
    public boolean run(Intent intent, String action) {
        boolean isTouched = false;
        if ("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_STARTED".equals(action)
                || "com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_DONE".equals(action)
                || "com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_FAILED".equals(action)) {
            // The refresh runs later on the Handler's thread, and getActivity is read at that
            // moment rather than when the action arrives.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Activity activity = getActivity();
                    EmailModel.refreshSyncProcess(activity);
                }
            });
            isTouched = true;
        } else if ("com.rentebex.sonyericsson.mail.intent.action.MEETING_RESPONSES_DONE".equals(action)) {
            onMeetingResponseDone(intent);
        } else if ("com.rentebex.sonyericsson.mail.intent.action.ITEM_CHANGES_OCCURRED".equals(action)) {
            mItemAction.refreshByItemChange(intent);
        }
        return isTouched;
    }

    private void onMeetingResponseDone(Intent itn) {
        // -1 marks a missing ItemRowId, and then nothing happens. Otherwise the row is deleted
        // with a selection such as _id=42.
        long iterId = itn.getLongExtra("ItemRowId", -1);
        if (iterId != -1) {
            Activity activity = getActivity();
            EmailModel.messageLocalDelete(activity, "_id=" + iterId, null);
            // The title is updated only when refreshUi returns true.
            if (mItemAction.refreshUi()) {
                mItemAction.updateTitle();
            }
        }
    }
}
