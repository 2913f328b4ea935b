/*
 * Looks up a sender by a search string and holds the found name, photo bytes and formatted phone
 * numbers for callers to read. The constructor hands itself to a GoogleContactAccessor search, so
 * that search can fill the fields through setNumberData and setName. Any exception from the search
 * is logged and treated as no match. A separate lookup against the EasContacts table matches the
 * string against three email columns and reads the first matching row. The name and photo getters
 * return null until a match is recorded in mFound.
 */
package com.rentebex.sonyericsson.mail.ui.contacts;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.rentebex.sonyericsson.mail.platform.EasContacts;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class ContactsSenderSearch {
    private static final String TAG = ContactsSenderSearch.class.getSimpleName();

    /**
     * Always true here, so the EasContacts lookup reads only the first matching row; false would
     * collect numbers from every matching row.
     */
    private static boolean ONE_PERSON = true;
    
    /**
     * Set once a lookup succeeds. It gates the getters and stops the EasContacts lookup from
     * running again.
     */
    private boolean mFound = false;
    /**
     * Formatted numbers accumulate in insertion order, and getNumberData returns this same list,
     * so callers see later additions.
     */
    private ArrayList<String> mNumbers = new ArrayList<String>();

    private String mName;
    private Context mCtx = null;

    private byte[] mPhoto;

    public ContactsSenderSearch(Context ctx, String SearchString) {
        mCtx = ctx;
        GoogleContactAccessor accessor = GoogleContactAccessor.getInstance();
     
        // mFound is always false here, so a null search string skips the lookup and leaves the
        // object in the not-found state.
        if ((SearchString != null) && (mFound != true)) { 
            try {
            	mFound = accessor.search(ctx, SearchString, this);
            } catch (Exception e) {
        		Log.e(TAG," confirm your an contact classes");
        		mFound = false;
        	}
        }

    }

    void setNumberData(String s) {
        // Null or empty values, such as blank phone columns, are skipped; others are stored after
        // PhoneNumberUtils formatting.
        if (!TextUtils.isEmpty(s)) {
            String pnum = PhoneNumberUtils.formatNumber(s);
            mNumbers.add(pnum);
        }
    }

    private static String getRentebexContactsFilterSelection(String address) {
        String escapedAddress = DatabaseUtils.sqlEscapeString(address);

        StringBuilder filterSelection = new StringBuilder();
        filterSelection.append("(");
        filterSelection.append(String.format("(%s=%s)", "email1", escapedAddress));
        filterSelection.append(" OR ");
        filterSelection.append(String.format("(%s=%s)", "email2", escapedAddress));
        filterSelection.append(" OR ");
        filterSelection.append(String.format("(%s=%s)", "email3", escapedAddress));
        filterSelection.append(")");

        return filterSelection.toString();
    }

    /**
     * Column order matters: name and picture come first, and every column from
     * RentebexPhoneViewIndex onward is read as a phone number.
     */
    private static String[] RentebexProjection = {
        	"file_as", "picture",	//2
        	"mobile_phone",
            "home_phone",
            "home2_phone",
            "work_phone",
            "work2_phone",
            "home_fax",
            "work_fax",
            "car_phone",
            "radio_phone",
            "company_main_phone",
            "pager",
            "assistant_phone",
    };
    
    // first projection column holding a phone number
   	private static int RentebexPhoneViewIndex = 2;
    	
    private void DoSearchRentebexContacts(String SearchString) {
        Cursor cur;

    	// Skips the query when the accessor search has already found the sender.
    	if (mFound) {
    		return;
    	}

        final ContentResolver resolver = mCtx.getContentResolver();

        cur = resolver.query(EasContacts.Contacts.CONTENT_URI, RentebexProjection,
                getRentebexContactsFilterSelection(SearchString), null, null);

        if (cur != null) {
        	try {
        		if (cur.moveToFirst()) {

        			// Name and photo come from the first matching row only, even if the loop below
        			// reads more rows.
        			mName = cur.getString(cur.getColumnIndex("file_as"));
        			mPhoto = cur.getBlob(cur.getColumnIndex("picture"));
        			do {
        				int numViewIndex = RentebexPhoneViewIndex; 
        				// Walks columns 2 through 13, so each of the twelve phone columns is
        				// passed to setNumberData.
        				while (numViewIndex < RentebexProjection.length) {
                            setNumberData(cur.getString(numViewIndex));
                            ++numViewIndex;
        				}
        			} while (!ONE_PERSON && cur.moveToNext());

        			mFound = true;
        		}
        	}
        	finally {
        		// Closing in finally releases the cursor even if a column read throws.
        		cur.close();
        	}
        }
    }

    public ArrayList<String> getNumberData() {
        return mNumbers;
    }

    public String getNameData() {
        if (!mFound)
            return null;
        return mName;
    }

    public Bitmap getPhotoData() {
        // Decodes the stored bytes again on each call; decodeStream returns null if the bytes are
        // not a decodable image.
        if (!mFound | mPhoto == null) {
        	return null;
        }
        return BitmapFactory.decodeStream(new ByteArrayInputStream(mPhoto));
    }

    public boolean isFound() {
    	return mFound;
    }
    
    public void setName(String name) {
    	mName = name;
    }
}
