package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.format.Time;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.EmailProvider.Flags;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;

import java.util.Locale;

public class FlagsHelper {

    public static Cursor getFlagCursorByMessageId(ContentResolver cr, long messageId) {
        final String selection = "message_id" + "=" + messageId;
        final Cursor c = cr.query(Flags.CONTENT_URI,
                new String[] {
                    "_id"},
                    selection, null, null);

        return c;
    }
    public static ContentValues getFlagCompleteContentValues(Context context, long rowId, String subject) {
        ContentValues values =new ContentValues();
        String start_date = new String();
        String date_completed = new String();
        String complete_time = new String();

        Time now = new Time();
        now.setToNow();
        start_date = String.format(Locale.US, "%04d-%02d-%02dT00:00:00.000Z",now.year,now.month + 1,now.monthDay);

        now.set(0, 0, 0, now.monthDay, now.month,now.year);
        now.switchTimezone("UTC");
        date_completed = String.format(Locale.US, "%04d-%02d-%02dT%02d:00:00.000Z",now.year,now.month + 1,now.monthDay,now.hour);
        now.setToNow();
        complete_time = String.format(Locale.US, "%04d-%02d-%02dT%02d:%02d:%02d.000Z",now.year,now.month + 1,now.monthDay,now.hour,now.minute,now.second);

        values.put("message_id", rowId);
        values.put("subject", subject);
        values.put("status", 1);
        values.put("flag_type", context.getString(R.string.flag_type));
        values.put("date_completed", date_completed);
        values.put("complete_time", complete_time);
        values.put("start_date", start_date);
        values.put("due_date", start_date);
        values.put("utc_start_date", date_completed);
        values.put("utc_end_date", date_completed);
        values.put("reminder_set", 0);
        return values;
    }

    public static ContentValues getFlagSetContentValues(Context context, long rowId, String subject) {
        ContentValues values =new ContentValues();
        String start_date = new String();
        String date_completed = new String();
        Time now = new Time();
        now.setToNow();
        start_date = String.format(Locale.US, "%04d-%02d-%02dT00:00:00.000Z",now.year,now.month + 1,now.monthDay);

        now.set(0, 0, 0, now.monthDay, now.month,now.year);
        now.switchTimezone("UTC");
        date_completed = String.format(Locale.US, "%04d-%02d-%02dT%02d:00:00.000Z",now.year,now.month + 1,now.monthDay,now.hour);

       values.put("message_id", rowId);
       values.put("subject", subject);
       values.put("status", 2);
       values.put("flag_type", context.getString(R.string.flag_type));
       values.putNull("date_completed");
       values.putNull("complete_time");
       values.put("start_date", start_date);
       values.put("due_date", start_date);
       values.put("utc_start_date", date_completed);
       values.put("utc_end_date", date_completed);
       values.put("reminder_set", 0);
        return values;
    }

    public static boolean flagChangeToComplete(Context context, Cursor temp) {
        ContentValues values;
        long rowId = temp.getLong(temp.getColumnIndexOrThrow(BaseColumns._ID));
        ContentResolver cr = context.getContentResolver();


        Cursor c = FlagsHelper.getFlagCursorByMessageId(cr, rowId);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    values = FlagsHelper.getFlagCompleteContentValues(context, rowId,
                            temp.getString(temp.getColumnIndexOrThrow("subject")));
                    cr.update(Flags.CONTENT_URI, values, "_id" + "=" +
                            c.getLong(c.getColumnIndexOrThrow("_id")), null);
                } else {
                    values = FlagsHelper.getFlagCompleteContentValues(context, rowId,
                            temp.getString(temp.getColumnIndexOrThrow("subject")));
                    cr.insert(Flags.CONTENT_URI, values);
                }
            } finally {
                c.close();
            }
        } else {
            values = FlagsHelper.getFlagCompleteContentValues(context, rowId,
                    temp.getString(temp.getColumnIndexOrThrow("subject")));
            cr.insert(Flags.CONTENT_URI, values);
        }
        SyncControllerService.requestUpdateItems(context, new Long[] {rowId});
        return true;
    }

    public static boolean flagClear(Context context, Cursor temp) {
        long rowId = temp.getLong(temp.getColumnIndexOrThrow(BaseColumns._ID));
        ContentResolver cr = context.getContentResolver();

        Cursor c = FlagsHelper.getFlagCursorByMessageId(cr, rowId);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    context.getContentResolver().delete(Flags.CONTENT_URI,
                    "message_id" + "=" + rowId,
                            null);
                }
            } finally {
                c.close();
            }
        }
        SyncControllerService.requestUpdateItems(context, new Long[] {rowId});
        return true;
    }

    public static boolean flagSet(Context context, Cursor temp) {
        ContentValues values;
        long rowId = temp.getLong(temp.getColumnIndexOrThrow(BaseColumns._ID));
        ContentResolver cr = context.getContentResolver();

        Cursor c = FlagsHelper.getFlagCursorByMessageId(cr, rowId);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    values = FlagsHelper.getFlagSetContentValues(context, rowId,
                            temp.getString(temp.getColumnIndexOrThrow("subject")));
                    context.getContentResolver().update(Flags.CONTENT_URI, values, "_id" +"=" +
                            c.getLong(c.getColumnIndexOrThrow("_id")), null);
                } else {
                    values = FlagsHelper.getFlagSetContentValues(context, rowId,
                            temp.getString(temp.getColumnIndexOrThrow("subject")));
                    context.getContentResolver().insert(Flags.CONTENT_URI, values);
                }
            } finally {
                c.close();
            }
        }else {
            values = FlagsHelper.getFlagSetContentValues(context, rowId,
                    temp.getString(temp.getColumnIndexOrThrow("subject")));
            context.getContentResolver().insert(Flags.CONTENT_URI, values);
        }
        SyncControllerService.requestUpdateItems(context, new Long[] {rowId});
        return true;
    }
}
