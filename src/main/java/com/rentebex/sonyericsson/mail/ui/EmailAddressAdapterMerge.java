/*
 * Feeds the recipient auto-complete dropdown with one merged cursor: Exchange contacts matching
 * the typed text, then device contacts matching it, then every row currently in the GAL search
 * results table. Each source cursor is wrapped so that column 3 returns a source label. The
 * adapter compares that label between neighbouring rows to pick a header layout for the first row
 * of each source and a plain layout for the rest. runQueryOnBackgroundThread builds the cursor and
 * records the typed text in mConstraint, and bindView and convertToString then read rows through
 * getEmailAddress, which reuses one buffer for the checked address.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.MergeCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.platform.EasAddressHelper;
import com.rentebex.sonyericsson.mail.platform.EasContacts;

public class EmailAddressAdapterMerge extends ResourceCursorAdapter {

    public static final String TAG = EmailAddressAdapterMerge.class.getName();

    /**
     * Columns for the Exchange contacts query; their order must match NAME_AS_INDEX and
     * EMAIL_INDEX, since rows from all three sources are read through those same indices.
     */
    private static final String[] PROJECTION = new String[] {
        "_id",          // 0
        "file_as",      // 1
        "email",        // 2
    };
    /**
     * GAL columns, ordered so that display name and address sit at the same indices 1 and 2 as in
     * the other two sources.
     */
    private static final String[] GAL_PROJECTION = new String[] {
        "_id",              // 0
        "display_name",     // 1
        "email_address",    // 2
    };
    public static final int NAME_AS_INDEX = 1;
    public static final int EMAIL_INDEX = 2;

    // View types used for the two views in the AutoCompleteTextView dropdown
    private static final int VIEW_TYPE_GROUP_START = 0;
    private static final int VIEW_TYPE_GROUP_CONT = 1;
    private static final int VIEW_TYPE_COUNT = 2;
    LayoutInflater mInflater;
    /**
     * One past the last column of every projection here, so no source cursor has it; only the
     * wrapper classes answer it, each returning its source label.
     */
    public static final int SEARCH_TYPE_INDEX = 3;
    private ContentResolver mContentResolver;
    /**
     * Latest filter text, set in getEasContacts; it becomes an empty string when the constraint is
     * null.
     */
    private String mConstraint;
    /** Reusable {@link StringBuffer} */
    private StringBuffer mEmailBuf = new StringBuffer(64);
    private Context mContext;


    public EmailAddressAdapterMerge(Context context, boolean autorequery) {
        super(context, R.layout.recipient_dropdown_item, null, autorequery);
        mContentResolver = context.getContentResolver();
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    public EmailAddressAdapterMerge(Context context) {
        super(context, R.layout.recipient_dropdown_item, null);
        mContentResolver = context.getContentResolver();
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public final String convertToString(Cursor cursor) {
        // This text goes into the input field when a row is chosen: the row's name combined with
        // its checked address by EasAddressHelper.makeAddress.
        return EasAddressHelper.makeAddress(cursor.getString(NAME_AS_INDEX), getEmailAddress(cursor));
    }

    private String getEmailAddress(Cursor cursor) {
        // Clears the shared buffer so each call starts empty; bindView reads mEmailBuf right after
        // calling this, so the buffer must hold only this row's address.
        mEmailBuf.delete(0, mEmailBuf.length());
        int  length = 0;

        if (mConstraint != null) {
            length = mConstraint.length();
        }
        String rawEmailAddress = cursor.getString(EMAIL_INDEX);
        // The raw column value goes through the RFC 822 pre-check; when that yields null or empty,
        // nothing is appended and an empty string is returned.
        final String emailAddress = EasAddressHelper.preVaildRfc822EmailCheck(rawEmailAddress);

        if (!TextUtils.isEmpty(emailAddress)) {
            mEmailBuf.append(emailAddress);
            if ((emailAddress.length() >= length) && (length != 0)&& emailAddress.substring(0, length - 1).equals(mConstraint)){
                return mEmailBuf.toString();
            }
        }
        return mEmailBuf.toString();
    }

    @Override
    public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
        final Cursor c;
        // A FilterQueryProvider, when set, replaces the whole merged query below.
        if (getFilterQueryProvider() != null) {
            c = getFilterQueryProvider().runQuery(constraint);
        } else {
            // getEasContacts runs first because it is the call that updates mConstraint for later
            // getEmailAddress calls.
            Cursor cEas = getEasContacts(constraint);
            RentebexCursorWrapper wRentebex = new RentebexCursorWrapper(cEas);
            Cursor cGoogle = getGoogleContacts(constraint);
            GoogleCursorWrapper wGoogle = new GoogleCursorWrapper(cGoogle);
            // Exchange rows come before device rows, and the label in column 3 changes where the
            // two meet, which is what starts a new header group.
            Cursor cContact = new MergeCursor(new Cursor[]{wRentebex,wGoogle});

            // No selection is given, so every row stored in the GAL results table is appended
            // regardless of the typed text.
            Cursor cGal = mContentResolver.query(EmailProvider.SearchGAL.CONTENT_URI, GAL_PROJECTION, null, null,
                    "display_name COLLATE NOCASE ASC");
            GalCursorWrapper wGal = new GalCursorWrapper(cGal);
            c = new MergeCursor(new Cursor[]{cContact,wGal});
        }
        return c;
    }

    private Cursor getEasContacts(CharSequence constraint) {
        mConstraint = constraint == null ? "" : constraint.toString();
        // The typed text is URI-encoded and appended as the last path segment of the filter URI;
        // an empty constraint gives an empty segment.
        Uri uri = Uri.withAppendedPath(EasContacts.ContactsEmails.CONTENT_FILTER_URI,
                Uri.encode(mConstraint));
        return mContentResolver.query(uri, PROJECTION, null, null,
                        "file_as COLLATE NOCASE ASC");
    }

    private Cursor getGoogleContacts(CharSequence constraint) {
        return getContactsForEmailAddressAdapter(mContentResolver, constraint);
    }

    @Override
    public int getViewTypeCount() {
        // One type for the first item of a group (with header)
        // One type for each remaining item of the group
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // The first row always opens a group, since there is no previous row to compare with.
        if (position == 0) {
            return VIEW_TYPE_GROUP_START;
        }
        Cursor cursor = getCursor();
        // Positions the adapter's cursor; isNewGroup moves it to the previous row and back, so it
        // ends on this position.
        cursor.moveToPosition(position);
        boolean newGroup = isNewGroup(cursor, position);
        return newGroup ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int viewType;
        // Same rule as getItemViewType, taken from the cursor's current position: for rows
        // labelled Exchange, Exchange, device, rows 0 and 2 get the header layout and row 1 the
        // plain one.
        int position = cursor.getPosition();
        if (position == 0) {
            viewType = VIEW_TYPE_GROUP_START;
        } else {
            boolean newGroup = isNewGroup(cursor, position);
            viewType = newGroup ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
        }
        View v;
        if (viewType == VIEW_TYPE_GROUP_START) {
            v = mInflater.inflate(R.layout.contact_list_item_with_header, parent, false);

            final View vHeader = v.findViewById(R.id.contacts_item_when_header);
            // Swallow clicks on the group header
            vHeader.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                }

            });
        } else {
            v = mInflater.inflate(R.layout.contact_list_item, parent, false);
        }
        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView tvName = (TextView) view.findViewById(R.id.contact_item_name);
        TextView tvMail = (TextView) view.findViewById(R.id.contact_item_mail);
        TextView tvHeader = (TextView) view.findViewById(R.id.contacts_item_when_header);

        String nameAs = cursor.getString(NAME_AS_INDEX);
        // An empty or null name falls back to the platform's unknown-name text.
        if (!TextUtils.isEmpty(nameAs)) {
            tvName.setText(nameAs);
        } else {
            tvName.setText(context.getText(android.R.string.unknownName));
        }
        // Called for its effect of filling mEmailBuf, whose contents are shown next.
        getEmailAddress(cursor);
        tvMail.setText(mEmailBuf.toString());
        // Only the header layout contains this view, so only rows that open a group show the
        // source label.
        if (tvHeader != null) {
            String typeStr = cursor.getString(SEARCH_TYPE_INDEX);

            tvHeader.setText(typeStr);

        }
    }

    /**
     * Compares the column 3 labels of this row and the one before, with TextUtils.equals treating
     * two nulls as equal, and leaves the cursor on position; position must be at least 1, and both
     * callers handle 0 themselves.
     */
    private boolean isNewGroup(Cursor cursor, int position) {
        cursor.moveToPosition(position - 1);
        String prevStr = cursor.getString(SEARCH_TYPE_INDEX);
        cursor.moveToPosition(position);
        String typeStr = cursor.getString(SEARCH_TYPE_INDEX);
        return !TextUtils.equals(prevStr, typeStr);
    }

    public Cursor getContactsForEmailAddressAdapter(ContentResolver cr, CharSequence constraint) {
        final String[] CONTACTCONTRACT_PROJECTION = new String[] {
                "contact_id",
                "display_name",
                "data1",
        };
        // Leaves out data rows whose account_type contains the app's package name; a NULL
        // account_type makes the SQL test NULL, so those rows are left out too.
        final String where = "NOT account_type LIKE '%com.rentebex.sonyericsson.mail%'";
        // Local variable; the field mConstraint is not changed here.
        String  mConstraint = constraint == null ? "" : constraint.toString();
        Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI, Uri.encode(mConstraint));
        return cr.query(uri, CONTACTCONTRACT_PROJECTION, where, null, "display_name COLLATE NOCASE ASC");
    }
    /**
     * Labels every row of the Exchange contacts cursor, and every other column passes straight to
     * the wrapped cursor.
     */
    public class RentebexCursorWrapper extends CursorWrapper{
        public RentebexCursorWrapper(final Cursor cursor) {
            super(cursor);
        }
        @Override
        public String getString(int columnIndex) {
            if (columnIndex == SEARCH_TYPE_INDEX) {
                //Exchange Contact
                return mContext.getResources().getString(R.string.composer_selection_exchange_contact);
            } else {
                return super.getString(columnIndex);
            }
        }
    }

    /**
     * Same as RentebexCursorWrapper, with the label for device contacts.
     */
    public class GoogleCursorWrapper extends CursorWrapper{
        public GoogleCursorWrapper(final Cursor cursor) {
            super(cursor);
        }
        @Override
        public String getString(int columnIndex) {
            if (columnIndex == SEARCH_TYPE_INDEX) {
                //Google Contact
                return mContext.getResources().getString(R.string.composer_selection_google_contact);
            } else {
                return super.getString(columnIndex);
            }
        }
    }

    /**
     * Same as RentebexCursorWrapper, with the label for GAL rows.
     */
    public class GalCursorWrapper extends CursorWrapper{
        public GalCursorWrapper(final Cursor cursor) {
            super(cursor);
        }
        @Override
        public String getString(int columnIndex) {
            if (columnIndex == SEARCH_TYPE_INDEX) {
                //GAL
                return mContext.getResources().getString(R.string.composer_selection_gal);
            } else {
                return super.getString(columnIndex);
            }
        }
    }

}
