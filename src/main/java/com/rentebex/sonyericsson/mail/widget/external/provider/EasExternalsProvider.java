/*
 * Forwards each ContentProvider call to the app's content resolver after mapping the incoming Uri
 * through toTarget. It keeps no data or state of its own, so each result (a cursor, null, a count
 * or an exception) is whatever the target provider returns. A Uri whose path matches no entry
 * throws before any resolver call is made.
 */
package com.rentebex.sonyericsson.mail.widget.external.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.providers.objects.CalendarObjects;

/**
 * Serves the EasExternalsMetaData Uris to the widgets from the app's own providers: each path
 * is rewritten onto the provider Uri that holds the data, with any further path segments and the
 * query kept. For example .../external/instances/when/1000/2000 is read from
 * .../eas_calendars/instances/when/1000/2000, and .../external/messages/widget from
 * .../email/messages/widget.
 */
public class EasExternalsProvider extends ContentProvider {

    /**
     * Entry i here is served by entry i of TARGETS, so both arrays must keep the same order and
     * length. The first match wins, so if one path is another with more segments, the longer one
     * must come first or it is never reached.
     */
    private static final String[] PATHS = {
            EasExternalsMetaData.Messages.PATH,
            EasExternalsMetaData.MessageFolders.PATH,
            EasExternalsMetaData.Calendar.PATH,
            EasExternalsMetaData.Tasks.PATH,
            EasExternalsMetaData.CalendarFolders.PATH,
            EasExternalsMetaData.Instances.PATH,
            EasExternalsMetaData.CalendarClass.PATH,
    };

    /**
     * The instances target is built from the calendar authority and the instances path, and the
     * rest of the incoming path is appended to it unchanged.
     */
    private static final Uri[] TARGETS = {
            EasEmail.Messages.CONTENT_URI,
            EasEmail.Folders.CONTENT_URI,
            EasCalendar.Events.CONTENT_URI,
            EasTasks.Tasks.CONTENT_URI,
            EasCalendar.Folders.CONTENT_URI,
            Uri.parse("content://" + EasCalendar.AUTHORITY + "/" + CalendarObjects.Instances.PATH),
            CalendarObjects.CalendarClass.CONTENT_URI,
    };

    private static Uri toTarget(Uri uri) {
        // Only the path segments are joined, so the authority, the leading slash and the query are
        // left out here; the query is put back after the rewrite.
        String path = TextUtils.join("/", uri.getPathSegments());
        for (int i = 0; i < PATHS.length; i++) {
            // The "/" test keeps matches on whole segments: a path p matches "p" and "p/x" but not
            // "px".
            if (path.equals(PATHS[i]) || path.startsWith(PATHS[i] + "/")) {
                // The rest is either empty or starts with "/": for the path "p/when/1000", the Uri
                // built is TARGET + "/when/1000", with the original encoded query attached without
                // being decoded again.
                return Uri.parse(TARGETS[i] + path.substring(PATHS[i].length())).buildUpon()
                        .encodedQuery(uri.getEncodedQuery()).build();
            }
        }
        // Every provider method reaches this before touching the resolver, so an unknown Uri fails
        // the same way for query, insert, update, delete and getType.
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public boolean onCreate() {
        // There is nothing to prepare, because each call looks up the resolver from the context
        // when it runs.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return getContext().getContentResolver().query(toTarget(uri), projection, selection,
                selectionArgs, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return getContext().getContentResolver().getType(toTarget(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return getContext().getContentResolver().insert(toTarget(uri), values);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return getContext().getContentResolver().update(toTarget(uri), values, selection,
                selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return getContext().getContentResolver().delete(toTarget(uri), selection, selectionArgs);
    }
}
