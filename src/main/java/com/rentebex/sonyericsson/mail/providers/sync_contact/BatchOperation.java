package com.rentebex.sonyericsson.mail.providers.sync_contact;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.util.Log;

import com.rentebex.sonyericsson.mail.platform.EasContacts;

import java.util.ArrayList;

/**
 * Collects contact operations for one provider and applies them in one batch. size() is the index
 * the next operation gets, which ContactOperations uses for its back references; execute() empties
 * the batch.
 */
public class BatchOperation {

    private final static String TAG = "ContactBatchOperation";

    private final ContentResolver mResolver;

    private final String mAuthority;

    private final ArrayList<ContentProviderOperation> mOperations;

    /** The phone's own contacts provider. */
    public static BatchOperation createBuildIn(Context context, ContentResolver resolver) {
        return new BatchOperation(context, resolver, ContactsContract.AUTHORITY);
    }

    /** The app's EAS contacts provider. */
    public static BatchOperation createEas(Context context, ContentResolver resolver) {
        return new BatchOperation(context, resolver, EasContacts.AUTHORITY);
    }

    private BatchOperation(Context context, ContentResolver resolver, String authority) {
        mResolver = resolver;
        mAuthority = authority;
        mOperations = new ArrayList<ContentProviderOperation>();
    }

    public int size() {
        return mOperations.size();
    }

    public void add(ContentProviderOperation cpo) {
        mOperations.add(cpo);
    }

    /**
     * Applies and clears the batch. Returns null for an empty batch or a failed applyBatch, which
     * is logged.
     */
    public ContentProviderResult[] execute() {
        if (mOperations.size() == 0) {
            return null;
        }
        ContentProviderResult[] results = null;
        try {
            results = mResolver.applyBatch(mAuthority, mOperations);
        } catch (OperationApplicationException e) {
            Log.e(TAG, "storing contact data failed", e);
        } catch (RemoteException e) {
            Log.e(TAG, "storing contact data failed", e);
        }
        mOperations.clear();
        return results;
    }
}
