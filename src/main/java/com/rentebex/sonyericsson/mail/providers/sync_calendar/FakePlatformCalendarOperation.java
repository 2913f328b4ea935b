/*
 * A PlatformCalendarOperation whose constructor only forwards its arguments to the superclass. Its
 * setup override returns false for any input, and its insert, update and delete sync hooks are
 * empty. Through these overrides it reads and changes no calendar data.
 */
package com.rentebex.sonyericsson.mail.providers.sync_calendar;

import android.content.ContentResolver;

public class FakePlatformCalendarOperation extends PlatformCalendarOperation {

    public FakePlatformCalendarOperation(ContentResolver contentResolver, String emailAddress) {
        super(contentResolver, emailAddress);
    }

    @Override
    public boolean setup(ContentResolver contentResolver, String emailAddress,
            String folderId) {
        return false;
    }

    @Override
    public void syncInsertOperation(long id) {
    }

    @Override
    public void syncUpdateOperation(String selection, String[] selectionArgs) {
    }

    @Override
    public void syncDeleteOperation(String selection, String[] selectionArgs) {
    }
}
