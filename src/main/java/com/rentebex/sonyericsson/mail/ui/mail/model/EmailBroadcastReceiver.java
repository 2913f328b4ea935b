/*
 * Collects email commands and passes every broadcast the receiver gets to all of them, in the
 * order they were added. The factory method chosen sets the mode, and the mode only decides which
 * actions the filter includes. The six sync and item-change actions are common to all modes,
 * search mode adds the mailbox-search actions, and detail mode adds attachment, item, MIME and
 * S/MIME fetch actions plus configuration changes. The expected order is: create, add commands,
 * registerReceiver, then later unregisterReceiver with the same context, and destroy to release
 * the commands.
 */
package com.rentebex.sonyericsson.mail.ui.mail.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.rentebex.sonyericsson.mail.ui.mail.model.command.EmailCommand;

import java.util.ArrayList;

import junit.framework.Assert;

public class EmailBroadcastReceiver {
    private static final int LIST = 0;
    private static final int SEARCH = 1;
    private static final int DETAIL = 2;
    /**
     * Set once by the private constructor and read only while building the intent filter, so
     * changing the mode means creating a new instance.
     */
    private int mType;

    /**
     * Non-null only between registerReceiver and unregisterReceiver.
     */
    private BroadcastReceiver mIntentReceiver = null;
    /**
     * Commands are only appended and are never removed, not even by destroy.
     */
    private ArrayList<EmailCommand> mEmailCommandList = new ArrayList<EmailCommand>();

    private EmailBroadcastReceiver(int type) {
        mType = type;
    }

    public static EmailBroadcastReceiver createDetailMode() {
        return new EmailBroadcastReceiver(DETAIL);
    }

    public static EmailBroadcastReceiver createListMode() {
        return new EmailBroadcastReceiver(LIST);
    }

    public static EmailBroadcastReceiver createListSearchMode() {
        return new EmailBroadcastReceiver(SEARCH);
    }

    public void registerReceiver(Context context) {
        // A second registerReceiver call without an unregister in between fails here with an
        // AssertionFailedError instead of registering a second receiver.
        Assert.assertNull(mIntentReceiver);

        mIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // The size is read once per broadcast, so a command added while commands are
                // running is not run for that broadcast.
                final int len = mEmailCommandList.size();

                for (int i = 0; i < len; i++) {
                    EmailCommand command = mEmailCommandList.get(i);
                    // The action is passed alongside the intent so each command can pick the
                    // actions it handles and ignore the rest.
                    command.run(intent, action);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        // Common filter for list, search, and detail
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_STARTED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_FAILED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_ITEMS_DONE");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SYNC_FOLDERS_DONE");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.ITEM_CHANGES_OCCURRED");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.MEETING_RESPONSES_DONE");
        // List mode adds nothing here and receives only the six common actions.
        if (mType == SEARCH) {
            filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_MAILBOX_STARTED");
            filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_MAILBOX_FAILED");
            filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEARCH_MAILBOX_DONE");
        } else if (mType == DETAIL) {
            filter.addAction("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_STARTED");
            filter.addAction("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_FAILED");
            filter.addAction("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_DONE");
            filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_STARTED");
            filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_DONE");
            filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_FAILED");

            filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_STARTED");
            filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_DONE");
            filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_FAILED");
            filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_STARTED");
            filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_DONE");
            filter.addAction("com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_FAILED");
            filter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        }

        // With no handler given, onReceive runs on the main thread of the process.
        context.registerReceiver(mIntentReceiver, filter);
    }

    public void unregisterReceiver(Context context) {
        // Unregistering when nothing is registered does nothing, and clearing the field lets
        // registerReceiver be called again afterwards.
        if (mIntentReceiver != null) {
            context.unregisterReceiver(mIntentReceiver);
            mIntentReceiver = null;
        }
    }

    public void addCommand(EmailCommand command) {
        mEmailCommandList.add(command);
    }

    /**
     * Only the commands' destroy methods run here; the receiver stays registered until
     * unregisterReceiver is called.
     */
    public void destroy() {
        final int len = mEmailCommandList.size();

        for (int i = 0; i < len; i++) {
            EmailCommand command = mEmailCommandList.get(i);
            command.destroy();
        }
    }
}
