/*
 * Posts the download notifications, progress, success and failure, all under one ID, so each call
 * replaces the previous one in the status bar. Tapping the success notification opens the package
 * installer on the downloaded APK in the app's private files directory. Tapping the failure
 * notification opens SyncActivity.
 */
package com.rentebex.sonyericsson.mail.updater;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.SyncActivity;

import java.io.File;

public class Utils {

    
    /**
     * Shared by every notification here, which limits the updater to one visible entry at a time.
     */
    public static final int NOTIFICATION_ID = 102;
    
    /**
     * filename is relative to the app's files directory, as resolved by
     * makeIntentForPackageInstaller.
     */
    public static void notificationForSuccess(NotificationManager nf, Context context, String filename) {

        String title = context.getString(R.string.pro_app_name);
        String msg = context.getString(R.string.download_done_toast_message);
        // delete progress notification
        nf.cancel(NOTIFICATION_ID);

        Notification tmp = new Notification(R.drawable.stat_notify_download_complete,
                                            title,
                                            System.currentTimeMillis());

        // Tapping the notification fires the installer intent built below.
        PendingIntent mContentIntent = PendingIntent.getActivity(context,
                                                                 0,
                                                                 makeIntentForPackageInstaller(context, filename),
                                                                 0);
        tmp.setLatestEventInfo(context,
                               title,
                               msg,
                               mContentIntent);
        nf.notify(NOTIFICATION_ID, tmp);
    }
    
    public static Intent makeIntentForPackageInstaller(Context context, String filename) {

        Intent newIntent = new Intent(Intent.ACTION_VIEW);
        // For "update.apk" the path becomes the files directory plus "/update.apk". The APK MIME
        // type routes the VIEW intent to the package installer.
        newIntent.setDataAndType(Uri.fromFile(new File(context.getFilesDir().getAbsolutePath() + "/" + filename)), "application/vnd.android.package-archive");
        return newIntent;
    }

    public static Intent makeIntentForFail(Context context) {
        return new Intent(context, SyncActivity.class);
    }
    
    
    public static void notificationForProgress(NotificationManager nf, Context context, int max, int pos) {
        String title = context.getString(R.string.pro_app_name);
        Notification tmp = new Notification(R.drawable.stat_notify_downloading,
                                            title,
                                            System.currentTimeMillis());
        // Ongoing, so the user cannot dismiss it while the download runs.
        tmp.flags |= Notification.FLAG_ONGOING_EVENT;

        RemoteViews remoteView;
        remoteView = new RemoteViews(context.getPackageName(), R.layout.download_progressbar_statusbar);
        // Guards the division below: a zero max becomes 1 with position 0, showing 0% and an
        // indeterminate bar.
        if (max == 0) {
            max = 1;
            pos = 0;
        }
        // For example, pos 250 and max 1000 give 0.25, which displays as "25 %".
        float per = ((float) pos) / max;
        int percent = (int) (100 * per);

        remoteView.setTextViewText(R.id.text, title);
        remoteView.setTextViewText(R.id.progress_text, String.format("%d %%", percent));

        // Position 0 means nothing has arrived yet, so the previous notification is removed and
        // the bar spins instead of showing a fill.
        if (pos == 0) {
            nf.cancel(NOTIFICATION_ID);
            remoteView.setProgressBar(R.id.progress, max, pos, true); // Indeterminate
        } else {
            remoteView.setProgressBar(R.id.progress, max, pos, false);
        }
        tmp.contentView = remoteView;
        // singleton notification
        nf.notify(NOTIFICATION_ID, tmp);
    }
    
    public static void notificationForFail(NotificationManager nf, Context context) {
        // delete progress notification
        nf.cancel(NOTIFICATION_ID);
        
        String title = context.getString(R.string.pro_app_name);
        String msg = context.getString(R.string.fail_package_update);
        
        Notification tmp = new Notification(R.drawable.stat_notify_download_failed,
                                            title,
                                            System.currentTimeMillis());
        PendingIntent mContentIntent = PendingIntent.getActivity(context,
                                                                 0,
                                                                 makeIntentForFail(context),
                                                                 0);
        // Auto-cancel removes the failure notice once the user taps it.
        tmp.flags |= Notification.FLAG_AUTO_CANCEL;

        tmp.setLatestEventInfo(context,
                               title,
                               msg,
                               mContentIntent);
        // singleton notification
        nf.notify(NOTIFICATION_ID, tmp);
    }

}
