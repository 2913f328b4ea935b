/*
 * Lets the user pick a contact and crop an image, then stores that image as the contact's picture.
 * onCreate starts the contact picker. The picker's result starts the crop activity on the data and
 * type of the intent that launched this activity. The crop result is encoded as JPEG and written
 * to the picture column of the chosen EasContacts row. The chosen row id is kept in mRawContactId
 * between the two results and survives recreation through the saved-instance bundle.
 */
package com.rentebex.sonyericsson.mail.ui.contacts;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.ui.ContactPicker;
import com.rentebex.sonyericsson.mail.ui.common.LockTimeActivity;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ContactsAttachImage  extends LockTimeActivity {
    private static final int REQUEST_PICK_CONTACT = 1;
    private static final int REQUEST_CROP_PHOTO = 2;

    private static final String RAW_CONTACT_URIS_KEY = "raw_contact_uris";

    /**
     * Holds the chosen contact row id as a string. It is set from the picker result and read when
     * the crop result arrives, and it must parse as a long for the update.
     */
    private String mRawContactId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored state means the picker was already launched before recreation, so only the id
        // is restored and the pending result is awaited instead of launching again.
        if(savedInstanceState!=null) {
            mRawContactId = savedInstanceState.getString(RAW_CONTACT_URIS_KEY);
        }
        else {
            Intent intent = new Intent(this, ContactPicker.class).putExtra("ContactsType", 1);
            intent.setAction(ContactPicker.ACTION_SINGLE_SELECTED_ID);
            intent.putExtra("filter_email", false);
            startActivityForResult(intent, REQUEST_PICK_CONTACT);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved until the picker has returned an id, so an empty id leaves the key
        // absent and restoring yields null.
        if(!TextUtils.isEmpty(mRawContactId)) {
            outState.putString(RAW_CONTACT_URIS_KEY, mRawContactId);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelling either the picker or the crop ends the whole flow without changing any
        // contact.
        if(resultCode!=Activity.RESULT_OK) {
            finish();
            return;
        }

        if(requestCode==REQUEST_PICK_CONTACT) {
            Intent myIntent = getIntent();
            // The image to crop comes from this activity's own launch intent, not from the picker
            // result. The extras ask for a square 1:1 crop, scaled to 96 by 96 pixels and returned
            // inline as a bitmap.
            Intent intent = new Intent("com.android.camera.action.CROP", myIntent.getData());
            if (myIntent.getStringExtra("mimeType") != null)
                intent.setDataAndType(myIntent.getData(), myIntent.getStringExtra("mimeType"));
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 96);
            intent.putExtra("outputY", 96);
            intent.putExtra("return-data", true);

            startActivityForResult(intent, REQUEST_CROP_PHOTO);

            // save the raw contact id
            if(data!=null) {
                // Only the first entry of the picker's list is used; a null or empty list leaves
                // mRawContactId unchanged.
                ArrayList<String> uris = data.getStringArrayListExtra("email_addr");
                if(uris!=null && uris.size()!=0) {
                    mRawContactId = uris.get(0);
                }
            }
        }
        else if(requestCode==REQUEST_CROP_PHOTO) {
            Bundle extras = data.getExtras();

            // Without a chosen id there is no row to update, so the cropped image is dropped and
            // the activity just finishes.
            if(extras!=null && !TextUtils.isEmpty(mRawContactId)) {
                Bitmap photo = extras.getParcelable("data");
                if (photo != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The image is encoded as JPEG at quality 75. The bytes replace the picture
                    // column of the row whose id is appended to the contacts URI, so id "42" gives
                    // CONTENT_URI/42.
                    photo.compress(Bitmap.CompressFormat.JPEG, 75, baos);
                    ContentValues values = new ContentValues();
                    byte[] imageBytes = baos.toByteArray();
                    if (values != null) {
                        values.put("picture", imageBytes);
                    }

                    Uri rawContactEntity = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI, Long.valueOf(mRawContactId));
                    getContentResolver().update(rawContactEntity, values, null, null);
                }
            }
            finish();
        }
    }
}
