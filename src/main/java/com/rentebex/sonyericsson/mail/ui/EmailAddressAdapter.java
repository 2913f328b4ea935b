/*
 * Feeds a recipient drop-down with contact e-mail matches. For each filter string,
 * runQueryOnBackgroundThread queries the contacts email filter URI with that string, unless a
 * FilterQueryProvider is set. Each row is then shown as its file_as name and checked address, and
 * convertToString joins the two for insertion. One shared buffer holds the address of the row
 * being processed.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasAddressHelper;
import com.rentebex.sonyericsson.mail.platform.EasContacts;

public class EmailAddressAdapter extends ResourceCursorAdapter {
    public static final int FILE_AS_INDEX = 1;
    public static final int EMAIL_INDEX = 2;
    /**
     * The column order must match FILE_AS_INDEX 1 and EMAIL_INDEX 2. "_id" comes first because
     * CursorAdapter requires that column.
     */
    private static final String[] PROJECTION = {
        "_id",
        "file_as",
        "email"
    };

    private ContentResolver mContentResolver;

    // Temporary buffers used in formatting the name and address.
    private StringBuffer mEmailBuf = new StringBuffer(64);
    
    /**
     * Last filter text used for a query. It stays unchanged when a FilterQueryProvider handles the
     * query.
     */
    private String mConstraint;

    public EmailAddressAdapter(Context context) {
        super(context,
                R.layout.recipient_dropdown_item,
                null);
        
        mContentResolver = context.getContentResolver();
    }

    @Override
    public final String convertToString(Cursor cursor) {
        // The suggestion is converted into text built by makeAddress from the name and the checked
        // address.
        return EasAddressHelper.makeAddress(cursor.getString(FILE_AS_INDEX),
                getEmailAddress(cursor));
    }

    @Override
    public final void bindView(View view, Context context, Cursor cursor) {
        TextView view1 = (TextView) view.findViewById(R.id.text1);
        TextView view2 = (TextView) view.findViewById(R.id.text2);

        String name = cursor.getString(FILE_AS_INDEX);

        // A null or empty name shows the platform's unknown-name text.
        if (!TextUtils.isEmpty(name)){
            view1.setText(name);
        }
        else{
            view1.setText(context.getText(android.R.string.unknownName));
        }
        
        getEmailAddress(cursor);
        view2.setText(mEmailBuf.toString());        
    }
    
    // Fills mEmailBuf with the pre-checked e-mail address of the current row.
    private String getEmailAddress(Cursor cursor){
        // The buffer is cleared first. If the pre-check gives an empty result, it stays empty and
        // "" is returned.
        mEmailBuf.delete(0, mEmailBuf.length());
        int mConstraintLength = 0;
        if (mConstraint != null) {
            mConstraintLength = mConstraint.length();
        }
        String strTemp = cursor.getString(EMAIL_INDEX);
        String strPreVerificationed = EasAddressHelper.preVaildRfc822EmailCheck(strTemp); 
        if (!TextUtils.isEmpty(strPreVerificationed)){
            mEmailBuf.append(strPreVerificationed);
            if (strPreVerificationed.length() >= mConstraintLength) {
                if ((strPreVerificationed.substring(0, mConstraintLength))
                    .equals(mConstraint)) {
                    return mEmailBuf.toString();
                }
            }
        }
        return mEmailBuf.toString();
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        // A FilterQueryProvider, when set, takes over the query completely.
        if (getFilterQueryProvider() != null) {
            return getFilterQueryProvider().runQuery(constraint);
        }

        // A null constraint becomes "", so the encoded path segment is empty.
        mConstraint = constraint == null ? "" : constraint.toString();

        Uri uri = Uri.withAppendedPath(EasContacts.ContactsEmails.CONTENT_FILTER_URI, Uri.encode(mConstraint));
        Cursor cursor = mContentResolver.query(uri, PROJECTION, null,
                null, null);
        return cursor;
    }
}
