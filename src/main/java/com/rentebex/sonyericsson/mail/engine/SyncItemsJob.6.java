package com.rentebex.sonyericsson.mail.engine;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSync;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ChangeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CommandsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import java.util.ArrayList;

public final class SyncItemsJob {
    private final int mFolderKind;

    /**
     * True only when HTML is forced, the protocol is EAS 2.5 and the folder kind is 2.
     */
    private boolean isHtmlFetch(final EASVersion version,
            final boolean alwaysGetEmailWithHtml) {
        return true == alwaysGetEmailWithHtml
                && version.equals(EASVersion.EAS_2_5)
                && mFolderKind == 2;
    }

    /**
     * Queues the calendar insert only when dtstart, dtend, dt_stamp, timezone and uid are all
     * present. Returns false for null values or any missing key.
     */
    private boolean insertValidateCalendar(final String accountName,
            final ContentValues itemValues,
            final ApplicationDataElement applicationData,
            final MailboxManager mboxMgr) {
        if (null != itemValues) {
            if (itemValues.containsKey("dtstart")
                    && itemValues.containsKey("dtend")
                    && itemValues.containsKey("dt_stamp")
                    && itemValues.containsKey("timezone")
                    && itemValues.containsKey("uid")) {
                final ContentValues[] attendees = createAttendeesContentValues(applicationData);
                final ContentValues[] exceptions = createExceptionsContentValues(applicationData);
                mboxMgr.queueInsertCalendar(accountName, itemValues, attendees, exceptions);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
    
	/**
     * Notify the user that a mail came.
     * @param context The context of the application.
     * @param folderRid The row Id of the folder.
     */
    public static void notifyNewMailsIfNeeded(Context context, long folderRid, int newUnreadCount) {
        Account accountDefault;
        String ringtone;
        // Without a ready default account no notification is shown at all.
        try {
            accountDefault = Account.getDefault(context);
            ringtone = accountDefault.getString("ringtone_uri");
        } catch (Account.AccountNotReadyException e) {
            return;
        }

        // Get folder settings
        ContentResolver cr = context.getContentResolver();
        ContentValues cvFolder = EasUtils.fetchFolderInfo(cr, 2,
                new String[] {
                        "folder_type",
                        "auto_sync"
                },
                "_id=" + folderRid, null);

        // A notification is posted only for a folder that was found, has auto_sync enabled and has
        // a syncable folder_type.
        if (cvFolder != null && cvFolder.getAsInteger("auto_sync") != 0
                && EasConstants.FolderTypes.isSyncableFolder(cvFolder
                        .getAsInteger("folder_type"))) {

            Intent intent = new Intent();
            intent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_MAIL_UI");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.putExtra("FolderRowId", folderRid);

            PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);

            String notiTitle = context.getString(R.string.noti_new_title);
            String notiNewMail = context.getString(R.string.noti_new_mail);

            Notification mailNotification = new Notification(
                    R.drawable.stat_notify_mail, notiTitle,
                    System.currentTimeMillis());
            mailNotification.flags |= Notification.FLAG_AUTO_CANCEL;
            mailNotification.setLatestEventInfo(context, notiTitle,
                    notiNewMail, pi);

            // Sound, LED and vibration are set up only when there are new unread mails. With a
            // count of 0 or less the notification is still posted, but without them.
            if (newUnreadCount > 0) {
                try {
                	String folderRingtone = getFolderRingtone(context, folderRid);
                    // If rentebex, should use system default ringtone
                    if ("content://settings/system/notification_sound"
                            .equals(ringtone)
                            || (!TextUtils.isEmpty(ringtone) && !isLiveRingtonOnSystem(
                                    context, ringtone))) {
                        ringtone = Settings.System.DEFAULT_NOTIFICATION_URI
                                .toString();
                    }

                    // A folder ringtone equal to the settings notification URI takes the account
                    // ringtone, which has already been normalized above.
                    if ("content://settings/system/notification_sound"
                            .equals(folderRingtone)) {
                        folderRingtone = ringtone;
                    }

                    boolean vibrate = accountDefault.getBoolean("vibrate_new_mail");
                    boolean blinkLight = accountDefault.getBoolean("led_new_mail");

                    // Lights start as the system default; choosing a custom LED below resets
                    // defaults to 0. Vibrate is ORed in afterwards, so the reset cannot clear it.
                    mailNotification.defaults = Notification.DEFAULT_LIGHTS;
                    // An empty folder ringtone leaves the sound null, so the notification plays
                    // nothing. getFolderRingtone returns "" when the folder row or cursor is
                    // missing.
                    mailNotification.sound = TextUtils.isEmpty(folderRingtone) ? null : Uri.parse(folderRingtone);
                    if (blinkLight) {
                        mailNotification.defaults = 0;
                        // The LED blinks 300 ms on and 700 ms off, a one-second cycle.
                        mailNotification.ledARGB = Color.GREEN;
                        mailNotification.ledOffMS = 700;
                        mailNotification.ledOnMS = 300;
                        mailNotification.flags |= Notification.FLAG_SHOW_LIGHTS;
                    }

                    if (vibrate) {
                        mailNotification.defaults |= Notification.DEFAULT_VIBRATE;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Nothing to prepare, just show the notification.
                }
            }

            NotificationManager nm = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // The fixed id 1 makes each new-mail notification replace the previous one rather than
            // stack.
            nm.notify(1, mailNotification);
        }

    }
    
    /**
     * Check if the ringtone is live on system.
     * 
     */
    private static boolean isLiveRingtonOnSystem(Context context,
            String ringtoneUri) {
        return RingtoneManager.getRingtone(context, Uri.parse(ringtoneUri)) != null;
    }
    
    /**
     * Returns "" when no cursor or row comes back or the read throws. The cursor is always closed
     * once it exists.
     */
    public static String getFolderRingtone(Context context, long folderId) {
        String ringToneUri = "";
        Uri taskUri = ContentUris.withAppendedId(EmailProvider.Folders.CONTENT_URI,
                folderId);
        String[] projection = new String[] {
            "ringtone_uri"
        };
        Cursor cRingToneUri = context.getContentResolver().query(
                taskUri, projection, null, null, null);
        if (cRingToneUri != null) {
            try {
                if (cRingToneUri.moveToFirst()) {
                    ringToneUri = cRingToneUri.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
            	cRingToneUri.close();
            }
        }
        return ringToneUri;
    }
    
    static class ResponseSyncAdatper extends AbstractSyncAdapter {
        private final String mFolderId;
        private final int mFolderKind;
		private final Context mContext;
		private final ArrayList<String> mChangesItemIds;

		public ResponseSyncAdatper(Context context, final int folderKind, final String folderId) {
            mFolderId = folderId;
			mFolderKind = folderKind;
			mContext = context;
			mChangesItemIds = new ArrayList<String>();
        }

        @Override
        public void commit(final ResponseSync responseSync,
        		final CollectionIdElement collectionId) {
        	final ContentResolver cr = mContext.getContentResolver();
        	final Uri allItemsUri = MailboxManager.getFolderItemsServerUri(2);
            final ContentValues cvItem = new ContentValues();
            cvItem.put("sync_dirty", Integer.valueOf(0));
            final ChangeElement [] changes = responseSync.getResponseChange(collectionId);
            // When the response carries per-item results, only items with SUCCESS have sync_dirty
            // cleared. Without them, every id recorded for this round is cleared.
            if (null != changes) {
                for (final ChangeElement change : changes) {
                    final StatusElement status = change.getStatus();
                    if (status == StatusElement.SUCCESS) {
                        cr.update(allItemsUri, cvItem,
                        		MailboxManager.getItemWhere(mFolderId, change.mServerId.value()), null);
                    } else {
                        if (status == StatusElement.OBJECT_NOT_FOUND) {
                        	// Items not found on the server are left dirty.
                        }
                        status.enumValue();
                    }
                }
            } else {
            	// These are the ids handed to MarkItemsJob.createCommandsElement in localChanges.
            	for (final String itemId : mChangesItemIds) {
            		cr.update(allItemsUri, cvItem,
            				MailboxManager.getItemWhere(mFolderId, itemId), null);
            	}
            }
            
            // Recorded ids are dropped after each commit so the next round starts empty.
            mChangesItemIds.clear();
            mChangesItemIds.trimToSize();
        }

        @Override
        public CommandsElement localChanges(final EASVersion version) {
        	final ContentResolver cr = mContext.getContentResolver();
        	CommandsElement result = null;
        	final ArrayList<ChangeElement> changes = new ArrayList<ChangeElement>();
            switch (mFolderKind) {
                case 2:
                    if (MarkItemsJob.createCommandsElement(
                    		cr, version, mFolderId, changes, mChangesItemIds)) {
                    	result = CommandsElement.createInstance(
                    			changes.toArray(new ChangeElement [0]));
                    }
                    break;
            }
            
            return result;
        }
    }
}
