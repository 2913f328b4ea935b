package com.rentebex.sonyericsson.mail.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.widget.RemoteViews;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.ui.mail.MailDetailViewActivity;

import java.util.Calendar;

/**
 * Home-screen widget with a mail and a calendar tab over one scrolling list. The list's rows come
 * from MailWidgetService or CalendarWidgetService, depending on the tab. Besides the system's
 * update, it takes the app's APPWIDGET_UPDATE (extra appWidgetIds), which ScrollWidgetChangeReceiver
 * sends when items change and the tabs send with the tab to show (extra widget_mode).
 */
public class ScrollWidgetProvider extends AppWidgetProvider {
    static final String ACTION_APPWIDGET_UPDATE =
            "com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE";
    static final String EXTRA_MODE = "widget_mode";
    static final int MODE_MAIL = 0;
    static final int MODE_CALENDAR = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_APPWIDGET_UPDATE.equals(intent.getAction())) {
            int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
            if (appWidgetIds == null || appWidgetIds.length == 0) {
                return;
            }
            if (intent.hasExtra(EXTRA_MODE)) {
                SharedPreferences.Editor editor = getPreferences(context).edit();
                for (int appWidgetId : appWidgetIds) {
                    editor.putInt(EXTRA_MODE + appWidgetId, intent.getIntExtra(EXTRA_MODE, MODE_MAIL));
                }
                editor.commit();
            }
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            onUpdate(context, appWidgetManager, appWidgetIds);
            // The rows are read again by the factory of each widget's current tab.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widget_adapter_view);
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs = getPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            int mode = prefs.getInt(EXTRA_MODE + appWidgetId, MODE_MAIL);
            appWidgetManager.updateAppWidget(appWidgetId, buildViews(context, appWidgetId, mode));
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        for (int appWidgetId : appWidgetIds) {
            editor.remove(EXTRA_MODE + appWidgetId);
        }
        editor.commit();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(ScrollWidgetProvider.class.getSimpleName(), 0);
    }

    private RemoteViews buildViews(Context context, int appWidgetId, int mode) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.scroll_widget_layout);
        boolean mail = mode == MODE_MAIL;
        rv.setImageViewResource(R.id.left_widget_logo, mail ? R.drawable.ic_widget_mail_selected
                : R.drawable.ic_widget_mail_unselected);
        rv.setImageViewResource(R.id.center_widget_logo, mail ? R.drawable.ic_widget_calendar_unselected
                : R.drawable.ic_widget_calendar_selected);
        rv.setTextViewText(R.id.center_widget_logo_date,
                Integer.toString(Calendar.getInstance().get(Calendar.DATE)));
        rv.setOnClickPendingIntent(R.id.left_widget_logo_tap, tabIntent(context, appWidgetId, MODE_MAIL));
        rv.setOnClickPendingIntent(R.id.center_widget_logo_tap,
                tabIntent(context, appWidgetId, MODE_CALENDAR));

        // The data URI keeps each widget's and tab's adapter intent apart, so the host binds a
        // factory for each.
        Intent adapter = new Intent(context, mail ? MailWidgetService.class : CalendarWidgetService.class);
        adapter.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        adapter.setData(Uri.parse(adapter.toUri(Intent.URI_INTENT_SCHEME)));
        rv.setRemoteAdapter(R.id.widget_adapter_view, adapter);
        rv.setEmptyView(R.id.widget_adapter_view, R.id.empty_view);
        rv.setTextViewText(R.id.empty_view,
                context.getString(mail ? R.string.empty_mail : R.string.empty_calendar_agenda));

        // A row's fill-in intent adds the mail row id, or the event's times and row ids.
        Intent template;
        if (mail) {
            template = new Intent(context, MailDetailViewActivity.class);
            template.putExtra("mail_search", false);
            template.putExtra("mail_all_folder", true);
        } else {
            template = new Intent("com.rentebex.sonyericsson.mail.intent.action.START_CALENDAR_UI");
            template.setPackage(context.getPackageName());
        }
        template.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        rv.setPendingIntentTemplate(R.id.widget_adapter_view, PendingIntent.getActivity(context,
                appWidgetId, template, PendingIntent.FLAG_UPDATE_CURRENT));
        return rv;
    }

    private static PendingIntent tabIntent(Context context, int appWidgetId, int mode) {
        Intent intent = new Intent(context, ScrollWidgetProvider.class);
        intent.setAction(ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { appWidgetId });
        intent.putExtra(EXTRA_MODE, mode);
        return PendingIntent.getBroadcast(context, appWidgetId * 2 + mode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
