/*
 * Routes fetch and attachment-download progress actions to handlers that update the mail detail
 * view. run compares the action against twelve fixed action strings, calls the matching handler,
 * and returns true only when one matched. The item handlers read row ids from the ItemRowIds extra
 * and touch the view only when the first id equals the item on screen. On completion they refresh
 * the fetch button and reload the item, and on failure they also show a toast built from the
 * StatusCode extra. The attachment handlers refresh the attachment list adapter for the
 * AttachmentRowId extra.
 */
package com.rentebex.sonyericsson.mail.ui.mail.model.command;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.mail.AttachmentListAdapter;
import com.rentebex.sonyericsson.mail.ui.mail.MailDetailView;
import com.rentebex.sonyericsson.mail.ui.mail.menu.EmailMenuUi;

public class EmailFetch extends EmailCommand {
    private static final String TAG = EmailFetch.class.getSimpleName();

    /**
     * Callback into the menu UI, used by the MIME and S/MIME done handlers to call lightRefreshUi.
     */
    private EmailMenuUi.OnItemAction mItemAction;

    /**
     * The detail view's gallery supplies the item shown, and its fetch button and attachment list
     * are what the handlers update.
     */
    private MailDetailView mDetailView;

    public EmailFetch(Activity activity, MailDetailView detailView, EmailMenuUi.OnItemAction itemAction) {
        super(activity);
        mDetailView = detailView;
        mItemAction = itemAction;
    }

    @Override
    public boolean run(Intent intent, String action) {
        boolean isToched = false;
        // Each branch compares exactly one action, and a null action throws at the first equals
        // call.
        if (action.equals("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_STARTED")) {
            onAttDownloadStarted(intent);
            isToched = true;
        } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_DONE")) {
            onAttDownloadDone(intent);
            isToched = true;
        } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.GET_ATTACHMENT_FAILED")) {
            onAttDownloadFailed(intent);
            isToched = true;
        } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_STARTED")) {
            onFetchItemStarted(intent);
            isToched = true;
        } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_DONE")) {
            onFetchItemDone(intent);
            isToched = true;
        } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_ITEM_FAILED")) {
            onFetchItemFailed(intent);
            isToched = true;
        } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_STARTED")) {
            onFetchMimeItemStarted(intent);
            isToched = true;
        } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_DONE")) {
            onFetchMimeItemDone(intent);
            isToched = true;
        } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_MIME_ITEM_FAILED")) {
            onFetchMimeItemFailed(intent);
            isToched = true;
        } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_STARTED")) {
            onFetchSMimeItemStarted(intent);
            isToched = true;
        } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_DONE")) {
            onFetchSMimeItemDone(intent);
            isToched = true;
        } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.FETCH_SMIME_ITEM_FAILED")) {
            onFetchSMimeItemFailed(intent);
            isToched = true;
        }
        return isToched;
    }

    private void onFetchSMimeItemStarted(Intent intent) {
        // Only the first id in the array is compared, so an event for several rows updates the
        // view only when its first row is the one shown. An empty array would throw at id[0].
        long[] id = intent.getLongArrayExtra("ItemRowIds");
        // The MIME and S/MIME handlers take the gallery's selected item id, while the plain fetch
        // handlers look the id up through getCurrentItemId from the detail view's position.
        long currentItemId = mDetailView.mGallery.getSelectedItemId();
        if (id != null) {
            // Events for rows other than the one on screen are dropped here.
            if (currentItemId == id[0]) {
                mDetailView.refreshFetchButton(id[0]);
            }
        }
    }

    private void onFetchSMimeItemDone(Intent intent) {
        long[] id = intent.getLongArrayExtra("ItemRowIds");
        long currentItemId = mDetailView.mGallery.getSelectedItemId();
        if (id != null) {
            if (currentItemId == id[0]) {
                mDetailView.refreshFetchButton(id[0]);
                // refreshes the mail
                mItemAction.lightRefreshUi();
                // The order is list refresh, then flowTitleBar with 500 passed unchanged, then
                // startLoading for the same row id with true.
                mDetailView.flowTitleBar(500);
                mDetailView.startLoading(id[0], true);
            }
        }
    }

    private void onFetchSMimeItemFailed(Intent intent) {
        long[] id = intent.getLongArrayExtra("ItemRowIds");
        long currentItemId = mDetailView.mGallery.getSelectedItemId();

        // A missing StatusCode yields -1, which is still passed on. The toast is shown before the
        // id check, so it appears even when another item is on screen.
        int errCode = intent.getIntExtra("StatusCode", -1);
        Activity activity = getActivity();
        // The MIME and S/MIME failure paths both pass 8 as the second argument, plain fetch
        // failures pass 1, and attachment failures pass 2.
        Toast.makeText(activity, UiUtils.getErrorMessage(activity, 8,
                errCode), Toast.LENGTH_SHORT).show();
        if (id != null) {
            if (currentItemId == id[0]) {
                mDetailView.refreshFetchButton(id[0]);
            }
        }
    }

    private void onFetchMimeItemStarted(Intent intent) {
        long[] id = intent.getLongArrayExtra("ItemRowIds");
        long currentItemId = mDetailView.mGallery.getSelectedItemId();
        if (id != null) {
            if (currentItemId == id[0]) {
                mDetailView.refreshFetchButton(id[0]);
            }
        }
    }

    private void onFetchMimeItemDone(Intent intent) {
        long[] id = intent.getLongArrayExtra("ItemRowIds");
        long currentItemId = mDetailView.mGallery.getSelectedItemId();
        if (id != null) {
            if (currentItemId == id[0]) {
                mDetailView.refreshFetchButton(id[0]);
                // refreshes the mail
                mItemAction.lightRefreshUi();
                mDetailView.flowTitleBar(500);
                mDetailView.startLoading(id[0], true);
            }
        }
    }

    private void onFetchMimeItemFailed(Intent intent) {
        long[] id = intent.getLongArrayExtra("ItemRowIds");
        long currentItemId = mDetailView.mGallery.getSelectedItemId();
        int errCode = intent.getIntExtra("StatusCode", -1);
        Activity activity = getActivity();
        Toast.makeText(activity, UiUtils.getErrorMessage(activity, 8,
                errCode), Toast.LENGTH_SHORT).show();
        if (id != null) {
            if (currentItemId == id[0]) {
                mDetailView.refreshFetchButton(id[0]);
            }
        }
    }

    private void onFetchItemFailed(Intent intent) {
        long[] id = intent.getLongArrayExtra("ItemRowIds");
        // Here the current id comes from the detail view's position through the gallery's cursor
        // adapter. If it cannot be read, the result is Long.MIN_VALUE, and the comparison below
        // fails unless the event carries that same value.
        long currentItemId = getCurrentItemId();
        int errCode = intent.getIntExtra("StatusCode", -1);
        Activity activity = getActivity();
        Toast.makeText(activity, UiUtils.getErrorMessage(activity, 1, errCode),
                Toast.LENGTH_SHORT).show();
        if (id != null) {
            if (currentItemId == id[0]) {
                mDetailView.refreshFetchButton(id[0]);
            }
        }
    }

    /**
     * Reads the cursor row for a gallery position from its CursorAdapter. Any exception, such as a
     * null adapter, an adapter of another type or an invalid position, yields null.
     */
    private Cursor getItemCursor(int position) {
        Cursor res = null;
        try {
            AdapterView<?> view = mDetailView.mGallery;
            CursorAdapter ad = (CursorAdapter) view.getAdapter();
            res = (Cursor) ad.getItem(position);
        } catch (Exception ignored) {
            // Null pointer exception can happen other invalid content
        }
        return res;
    }
    
    /**
     * Returns the _id of the row at the position, or Long.MIN_VALUE when there is no cursor or it
     * sits before the first row. CursorAdapter.getItem moves the shared cursor to that position,
     * so position 3 on a row whose _id is 42 gives 42.
     */
    private long getItemId(int position) {
        long res = Long.MIN_VALUE;
        Cursor c = getItemCursor(position);
        if (c != null && !c.isBeforeFirst()) {
            // CursorAdapter itself needs an _id column, so this index is expected to be valid.
            int idIndex = c.getColumnIndex("_id");
            res = c.getLong(idIndex);
        }
        return res;
    }
    
    private long getCurrentItemId() {
        int currentPos = mDetailView.getPosition();
        return getItemId(currentPos); 
    }
    
    private void onFetchItemStarted(Intent intent) {
        long[] id = intent.getLongArrayExtra("ItemRowIds");
        long currentItemId = getCurrentItemId(); 
        if (id != null) {
            if (currentItemId == id[0]) {
                mDetailView.refreshFetchButton(id[0]);
            }
        }
    }

    private void onFetchItemDone(Intent intent) {
        long[] id = intent.getLongArrayExtra("ItemRowIds");
        long currentItemId = getCurrentItemId(); 
        if (id != null) {
            if (currentItemId == id[0]) {
                // Plain fetch completion only refreshes the button and reloads. It skips the
                // lightRefreshUi and flowTitleBar calls made for MIME and S/MIME.
                mDetailView.refreshFetchButton(id[0]);
                mDetailView.startLoading(id[0], true);
            }
        }
    }

    private void onAttDownloadStarted(Intent intent) {
    }

    private void onAttDownloadDone(Intent intent) {
        // -1 is the default for a missing extra, and only positive row ids lead to a list update.
        long attRowId = intent.getLongExtra("AttachmentRowId", -1);
        if (attRowId > 0) {
            // The list is touched only while the gallery has a selected view and the attachment
            // list has an adapter.
            View selectedView = mDetailView.mGallery.getSelectedView();
            if (selectedView != null) {
                AttachmentListAdapter adapter = (AttachmentListAdapter) mDetailView.mAttachList.getAdapter();
                if (adapter != null) {
                    // updateList is given the row id before notifyDataSetChanged, so the redraw
                    // reflects the updated entry.
                    adapter.updateList(attRowId);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    private void onAttDownloadFailed(Intent intent) {
        long rId = intent.getLongExtra("AttachmentRowId", -1);
        int errCode = intent.getIntExtra("StatusCode", -1);
        // The provider is queried for this attachment's is_inline flag, and the flag only decides
        // whether a toast is shown. A null cursor or a missing row leaves bInline false, so the
        // toast appears.
        Uri uri = ContentUris.withAppendedId(EmailProvider.Attachments.CONTENT_URI, rId);
        boolean bInline = false;
        Activity activity = getActivity();
        ContentResolver cr = activity.getContentResolver();
        Cursor c = cr.query(uri, new String[] {
            "is_inline" }, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    int isInline = c.getInt(0);
                    // Only a stored value of exactly 1 counts as inline.
                    bInline = (isInline == 1);
                }
            } finally {
                // Closing in finally releases the cursor even if reading the column throws.
                c.close();
            }
        }
        // inline attachments fail silently
        if (!bInline) {
            Toast.makeText(activity, UiUtils.getErrorMessage(activity, 2, errCode),
                    Toast.LENGTH_SHORT).show();
        }
        // Whether or not a toast was shown, the list is refreshed the same way as on success, so
        // the attachment's entry is redrawn.
        if (rId > 0) {
            View selectedView = mDetailView.mGallery.getSelectedView();
            if (selectedView != null) {
                AttachmentListAdapter adapter = (AttachmentListAdapter) mDetailView.mAttachList.getAdapter();
                if (adapter != null) {
                    adapter.updateList(rId);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
