package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

public class CursorAdapterRefreshHelper {

    private static final Uri dummyUri = Uri.parse("content://dummyUri");
    private static final String TAG = CursorAdapterRefreshHelper.class.getSimpleName();

    private ContentResolver mCr;
    private AdapterView<?> mAv1;
    private AdapterView<?> mAv2;

    public CursorAdapterRefreshHelper(ContentResolver cr, AdapterView<?> av1, AdapterView<?> av2) {
        mCr = cr;
        mAv1 = av1;
        mAv2 = av2;
    }
    public Cursor getCursor() {
        Cursor cursor = null;
        if (mAv1.getAdapter() instanceof CursorAdapter) {
            CursorAdapter ca = (CursorAdapter) mAv1.getAdapter();
            cursor = ca.getCursor();
        }
        return cursor;
    }

    public void disconnectNotification() {
        Cursor c = getCursor();
        if (c != null) {
            c.setNotificationUri(mCr, dummyUri);
        } else {
            Log.w(TAG, "failed to disconnectNotification()");
        }
    }

    public int refresh() {
        Cursor c = getCursor();
        int count = -1;
        if (c != null) {
            c.requery();
            CursorAdapter ca1 = (CursorAdapter) mAv1.getAdapter();
            if (ca1 != null) {
                ca1.notifyDataSetChanged();
            }
            CursorAdapter ca2 = (CursorAdapter) mAv2.getAdapter();
            if (ca2 != null) {
                ca2.notifyDataSetChanged();
            }
            count = c.getCount();
        }
        return count;
    }

    public void lightRefresh() {
        Cursor c = getCursor();
        if (c != null) {
            c.requery();
            CursorAdapter ca1 = (CursorAdapter) mAv1.getAdapter();
            if (ca1 != null) {
                ca1.notifyDataSetChanged();
            }
            CursorAdapter ca2 = (CursorAdapter) mAv2.getAdapter();
            if (ca2 != null) {
                ca2.notifyDataSetChanged();
            }
        }
    }
}
