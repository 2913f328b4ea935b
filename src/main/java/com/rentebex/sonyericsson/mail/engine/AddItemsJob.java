/*
 * Uploads locally created contact, calendar, task or note rows to an Exchange ActiveSync folder as
 * Add commands, then records the server-assigned ids on those rows. run hands the job itself to a
 * SyncItemsJob. localChanges turns each row id in mItemRids into an AddElement whose client id is
 * the row id as text, using one of four per-kind builders that read the row through a
 * ContentResolver. commit walks the server's Add responses, parses each client id back into a row
 * id and marks that row clean with its server id. The folder kind integer picks the provider in
 * both methods, and commit clears mItemRids so a later localChanges call produces nothing.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSync;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.AddElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CollectionIdElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.CommandsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.StatusElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.AttendeeElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.AttendeesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.ExceptionElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.ExceptionsElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.RecurrenceElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.CategoriesElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.CategoryElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.Contacts.ChildrenElement;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasContacts;
import com.rentebex.sonyericsson.mail.platform.EasNotes;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.providers.objects.CalendarObjects;

import java.util.Vector;

import junit.framework.Assert;

/**
 * A sync adapter for one batch of new items bound to a single destination folder and folder kind.
 * localChanges and commit override the base adapter and share mItemRids, which holds the pending
 * row ids until commit clears it.
 */
public final class AddItemsJob extends AbstractSyncAdapter {
    /**
     * Tag passed to the event log when an Add response fails or lacks an id.
     */
    private static final String TAG = AddItemsJob.class.getSimpleName();
    /**
     * Used for the ContentResolver, the attendee and exception lookups, event-log entries and the
     * COMMAND_QUEUED broadcast.
     */
    private final Context mContext;
    /**
     * Server id of the destination folder. It is written as folder_id into updated rows and queued
     * commands, and run does nothing when it is null.
     */
    private final String mFolderId;
    /**
     * Selects the provider: 3 contacts, 4 calendar events, 5 tasks, 6 notes. Kind 2 and any other
     * value make localChanges and commit stop at Assert.fail, which throws.
     */
    private final int mFolderKind;
    /**
     * Local row ids to upload. Not final because commit sets it to null once the response is
     * handled, after which localChanges returns null.
     */
    private long[] mItemRids;

    /**
     * Keeps the caller's array itself rather than a copy, so changes the caller makes to it before
     * localChanges runs show up in the upload. Nothing is checked here; a null id array or folder
     * id is caught later by run.
     */
    public AddItemsJob(
            Context context,
            int folderKind,
            long[] itemRids,
            String dstFolderId
    ) {
        mContext = context;
        mFolderKind = folderKind;
        mItemRids = itemRids;
        mFolderId = dstFolderId;
    }

    /**
     * Reads one contact row by its local id and maps its columns onto ContactsProperties. Returns
     * null when the query gives no cursor or no row. When there is a cursor, it is closed in the
     * finally block even if a builder throws.
     */
    private ApplicationDataElement createContactsData(ContentResolver contentResolver, long id) {
        ApplicationDataElement applicationData = null;
        // Row URI of the form CONTENT_URI/<id>: for example, id 42 appends /42, so the query needs
        // no selection.
        Uri uri = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_URI, id);
        // A null projection returns every column, and the getColumnIndex lookups below rely on
        // that when they look columns up by name.
        Cursor cursor = contentResolver.query(uri,
                (String[]) null/*projection*/,
                (String) null/*selection*/,
                (String[]) null/*selectionArgs*/,
                (String) null/*sortOrder*/);
        if (cursor != null) {
            try {
                // Only the first row of the result is read.
                if (cursor.moveToFirst()) {
                    ApplicationDataElement.ContactsProperties element;
                    // body and body_type are read once because they go into the properties element
                    // and also, together, into the outer ApplicationDataElement.
                    String body = cursor.getString(cursor.getColumnIndex("body"));
                    String bodyType = cursor.getString(cursor.getColumnIndex("body_type"));
                    CategoriesElement categories;
                    String accumulatedCategories = cursor.getString(cursor
                            .getColumnIndex("categories"));
                    // Categories are stored as one newline-separated string. A null or empty value
                    // gives no categories element at all rather than an empty one.
                    if (TextUtils.isEmpty(accumulatedCategories)) {
                        categories = null;
                    } else {
                        Vector<CategoryElement> _categories = new Vector<CategoryElement>();
                        // Example: "Work\nFamily" yields two CategoryElements in stored order.
                        // String.split drops trailing empty parts, so "Work\n" yields only one,
                        // while "Work\n\nFamily" keeps an empty middle category.
                        for (String category : accumulatedCategories.split("\n")) {
                            _categories.add(CategoryElement.createInstance(category));
                        }
                        categories = CategoriesElement.createInstance(_categories
                                .toArray(new CategoryElement[0]));
                    }
                    // No children are sent; this argument is always null.
                    ChildrenElement children = null;
                    // Arguments are positional and must follow the parameter order of
                    // ContactsProperties.createInstance. The columns are not in alphabetical
                    // order: body, categories and children sit among the work address and phone
                    // fields. Moving a line therefore silently shifts values into the wrong
                    // properties. picture is read as a blob; every other column is read as a
                    // string.
                    element = ApplicationDataElement.ContactsProperties.createInstance(cursor
                            .getString(cursor
                                    .getColumnIndex("account_name")), cursor
                            .getString(cursor
                                    .getColumnIndex("anniversary")), cursor
                            .getString(cursor
                                    .getColumnIndex("assistant_name")), cursor
                            .getString(cursor
                                    .getColumnIndex("assistant_phone")), cursor
                            .getString(cursor
                                    .getColumnIndex("birthday")), cursor
                            .getString(cursor
                                    .getColumnIndex("work_city")),
                            cursor.getString(cursor
                                    .getColumnIndex("work_country")),
                            cursor.getString(cursor
                                    .getColumnIndex("work_postal_code")),
                            cursor.getString(cursor
                                    .getColumnIndex("work_state")),
                            cursor.getString(cursor
                                    .getColumnIndex("work_street")),
                            body,
                            cursor.getString(cursor
                                    .getColumnIndex("work_fax")),
                            cursor.getString(cursor
                                    .getColumnIndex("work_phone")),
                            cursor.getString(cursor
                                    .getColumnIndex("work2_phone")),
                            cursor.getString(cursor
                                    .getColumnIndex("car_phone")),
                            categories,
                            children,
                            cursor.getString(cursor
                                    .getColumnIndex("company_main_phone")),
                            cursor.getString(cursor
                                    .getColumnIndex("company")), cursor
                            .getString(cursor
                                    .getColumnIndex("customer_id")),
                            cursor.getString(cursor
                                    .getColumnIndex("department")), cursor
                            .getString(cursor
                                    .getColumnIndex("email1")), cursor
                            .getString(cursor
                                    .getColumnIndex("email2")), cursor
                            .getString(cursor
                                    .getColumnIndex("email3")), cursor
                            .getString(cursor
                                    .getColumnIndex("file_as")), cursor
                            .getString(cursor
                                    .getColumnIndex("first_name")), cursor
                            .getString(cursor
                                    .getColumnIndex("government_id")),
                            cursor.getString(cursor
                                    .getColumnIndex("home_city")), cursor
                            .getString(cursor
                                    .getColumnIndex("home_country")),
                            cursor.getString(cursor
                                    .getColumnIndex("home_postal_code")),
                            cursor.getString(cursor
                                    .getColumnIndex("home_state")), cursor
                            .getString(cursor
                                    .getColumnIndex("home_street")), cursor
                            .getString(cursor
                                    .getColumnIndex("home_fax")), cursor
                            .getString(cursor
                                    .getColumnIndex("home_phone")),
                            cursor.getString(cursor
                                    .getColumnIndex("home2_phone")),
                            cursor.getString(cursor
                                    .getColumnIndex("im_address")),
                            cursor.getString(cursor
                                    .getColumnIndex("im_address2")),
                            cursor.getString(cursor
                                    .getColumnIndex("im_address3")),
                            cursor.getString(cursor
                                    .getColumnIndex("job_title")), cursor
                            .getString(cursor
                                    .getColumnIndex("last_name")), cursor
                            .getString(cursor
                                    .getColumnIndex("manager_name")),
                            cursor.getString(cursor
                                    .getColumnIndex("middle_name")), cursor
                            .getString(cursor
                                    .getColumnIndex("mms")),
                            cursor.getString(cursor
                                    .getColumnIndex("mobile_phone")),
                            cursor.getString(cursor
                                    .getColumnIndex("nick_name")), cursor
                            .getString(cursor
                                    .getColumnIndex("office_location")), cursor
                            .getString(cursor
                                    .getColumnIndex("other_city")),
                            cursor.getString(cursor
                                    .getColumnIndex("other_country")),
                            cursor.getString(cursor
                                    .getColumnIndex("other_postal_code")),
                            cursor.getString(cursor
                                    .getColumnIndex("other_state")),
                            cursor.getString(cursor
                                    .getColumnIndex("other_street")),
                            cursor.getString(cursor
                                    .getColumnIndex("pager")),
                            cursor.getBlob(cursor
                                    .getColumnIndex("picture")), cursor
                            .getString(cursor
                                    .getColumnIndex("radio_phone")),
                            cursor.getString(cursor
                                    .getColumnIndex("spouse")), cursor
                            .getString(cursor
                                    .getColumnIndex("suffix")), cursor
                            .getString(cursor
                                    .getColumnIndex("title")), cursor
                            .getString(cursor
                                    .getColumnIndex("web_page")), cursor
                            .getString(cursor
                                    .getColumnIndex("yomi_company")),
                            cursor.getString(cursor
                                    .getColumnIndex("yomi_first_name")), cursor
                            .getString(cursor
                                    .getColumnIndex("yomi_last_name")));
                    // Wraps the properties together with the body and its type; this is the value
                    // localChanges passes into AddElement.createInstance.
                    applicationData = ApplicationDataElement.createInstance(element, body, bodyType);
                }
            } finally {
                // Closing here also covers the path where moveToFirst finds no row.
                cursor.close();
            }
        }
        // Null here means the row was missing or the query gave no cursor.
        return applicationData;
    }

    /**
     * Builds the calendar payload for one event row from the row's own columns, its attendees and
     * exceptions looked up through CalendarObjects, its categories and a recurrence element.
     * Returns null when there is no cursor or no row; otherwise the cursor is closed in finally.
     */
    private ApplicationDataElement createCalendarData(ContentResolver contentResolver, long id) {
        ApplicationDataElement applicationData = null;
        Uri uri = ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI, id);
        Cursor cursor = contentResolver.query(uri,
                (String[]) null/*projection*/,
                (String) null/*selection*/,
                (String[]) null/*selectionArgs*/,
                (String) null/*sortOrder*/);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ApplicationDataElement.CalendarProperties element;
                    // For events the body comes from the description column, while the body type
                    // still comes from body_type.
                    String body = cursor.getString(cursor.getColumnIndex("description"));
                    String bodyType = cursor.getString(cursor.getColumnIndex("body_type"));

                    AttendeesElement attendees;
                    // Attendees are looked up by the row's _id column rather than by the id
                    // parameter.
                    ContentValues[] contentValuesArray = CalendarObjects
                            .createAttendeesContentValues(mContext, cursor.getLong(cursor
                                    .getColumnIndex("_id")));
                    // A null or empty array means no attendees element, not an empty one.
                    if (contentValuesArray == null || contentValuesArray.length <= 0) {
                        attendees = null;
                    } else {
                        AttendeeElement[] _attendees = new AttendeeElement[contentValuesArray.length];
                        int i = 0;
                        for (ContentValues contentValues : contentValuesArray) {
                            // Only the name and email values of each attendee's ContentValues are
                            // used. The index i fills the array in the order CalendarObjects
                            // returned the entries.
                            _attendees[i++] = AttendeeElement.createInstance(contentValues
                                    .getAsString("name"),
                                    contentValues.getAsString("email"));
                        }
                        attendees = AttendeesElement.createInstance(_attendees);
                    }

                    com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoriesElement categories;
                    // Uses the same newline-separated category format and empty rule as contacts,
                    // but builds the Calendar namespace element types.
                    String accumulatedCategories = cursor.getString(cursor
                            .getColumnIndex("categories"));
                    if (TextUtils.isEmpty(accumulatedCategories)) {
                        categories = null;
                    } else {
                        Vector<com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoryElement> _categories =
                                new Vector<com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoryElement>();
                        for (String category : accumulatedCategories.split("\n")) {
                            _categories.add(com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoryElement
                                    .createInstance(category));
                        }
                        categories = com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoriesElement
                                .createInstance(_categories.toArray(
                                        new com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoryElement[0]));
                    }

                    ExceptionsElement exceptions;
                    // Reuses contentValuesArray for the exception rows of the same event, with the
                    // same null-or-empty rule as attendees.
                    contentValuesArray = CalendarObjects.createExceptionsContentValues(mContext,
                            cursor.getLong(cursor.getColumnIndex("_id")));
                    if (contentValuesArray == null || contentValuesArray.length <= 0) {
                        exceptions = null;
                    } else {
                        ExceptionElement[] _exceptions = new ExceptionElement[contentValuesArray.length];
                        int i = 0;
                        for (ContentValues contentValues : contentValuesArray) {
                            // Each exception is built from its own ContentValues keys, and three
                            // positions are passed as null. The argument order must match
                            // ExceptionElement.createInstance.
                            _exceptions[i++] = ExceptionElement.createInstance(
                                    contentValues.getAsString("is_deleted"),
                                    contentValues.getAsString("all_day_event"),
                                    contentValues.getAsString("body"),
                                    contentValues.getAsString("body_type"),
                                    contentValues.getAsString("busy_status"),
                                    null,
                                    contentValues.getAsString("dt_stamp"),
                                    contentValues.getAsString("end_time"),
                                    contentValues.getAsString("exception_start_time"),
                                    contentValues.getAsString("location"),
                                    null,
                                    contentValues.getAsString("reminder"),
                                    contentValues.getAsString("start_time"),
                                    contentValues.getAsString("subject"),
                                    null);
                        }
                        exceptions = ExceptionsElement.createInstance(_exceptions);
                    }

                    // The recurrence element is built from the recurrence_* columns on every call,
                    // whatever their values. Start and end come from dtstart and dtend, and the
                    // location comes from eventLocation. Argument order must match
                    // CalendarProperties.createInstance.
                    element = ApplicationDataElement.CalendarProperties.createInstance(cursor
                            .getString(cursor.getColumnIndex("allday")), attendees,
                            body, cursor.getString(cursor.getColumnIndex("busy_status")),
                            categories, cursor.getString(cursor
                            .getColumnIndex("dt_stamp")), cursor.getString(cursor
                            .getColumnIndex("dtend")), exceptions, cursor.getString(cursor
                            .getColumnIndex("eventLocation")), cursor.getString(cursor
                            .getColumnIndex("meeting_status")), cursor.getString(cursor
                            .getColumnIndex("organizer_email")), cursor.getString(cursor
                            .getColumnIndex("organizer_name")), RecurrenceElement
                            .createInstance(cursor.getString(cursor
                                    .getColumnIndex("recurrence_type")), cursor
                                    .getString(cursor.getColumnIndex("recurrence_occurrences")),
                                    cursor.getString(cursor
                                    .getColumnIndex("recurrence_interval")),
                            cursor.getString(cursor.getColumnIndex("recurrence_day_of_week")),
                            cursor.getString(cursor
                            .getColumnIndex("recurrence_day_of_month")),
                            cursor.getString(cursor.getColumnIndex("recurrence_week_of_month")),
                            cursor.getString(cursor
                            .getColumnIndex("recurrence_month_of_year")),
                            cursor.getString(cursor.getColumnIndex("recurrence_until"))),
                            cursor.getString(cursor.getColumnIndex("reminder")),
                            cursor.getString(cursor.getColumnIndex("sensitivity")),
                            cursor.getString(cursor.getColumnIndex("dtstart")),
                            cursor.getString(cursor.getColumnIndex("title")),
                            cursor.getString(cursor.getColumnIndex("timezone")),
                            cursor.getString(cursor.getColumnIndex("uid")));
                    // As for contacts, body and body type go both inside the properties and onto
                    // the outer element.
                    applicationData = ApplicationDataElement.createInstance(element, body, bodyType);
                }
            } finally {
                cursor.close();
            }
        }
        return applicationData;
    }

    /**
     * Builds the payload for one note row from its body, body type, subject and newline-separated
     * categories, using Notes namespace elements. Returns null without a cursor or row, and closes
     * the cursor in finally.
     */
    private ApplicationDataElement createNotesData(ContentResolver contentResolver, long id) {
        ApplicationDataElement applicationData = null;
        Uri uri = ContentUris.withAppendedId(EasNotes.Notes.CONTENT_URI, id);
        Cursor cursor = contentResolver.query(uri,
                (String[]) null/*projection*/,
                (String) null/*selection*/,
                (String[]) null/*selectionArgs*/,
                (String) null/*sortOrder*/);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ApplicationDataElement.NotesProperties element;
                    // The same body and body_type strings are used twice below: once for the note
                    // properties and once for the outer element.
                    String body = cursor.getString(cursor.getColumnIndex("body"));
                    String bodyType = cursor.getString(cursor.getColumnIndex("body_type"));

                    com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.CategoriesElement categories;
                    String accumulatedCategories = cursor.getString(cursor
                            .getColumnIndex("categories"));
                    if (TextUtils.isEmpty(accumulatedCategories)) {
                        categories = null;
                    } else {
                        Vector<com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.CategoryElement> _categories =
                                new Vector<com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.CategoryElement>();
                        for (String category : accumulatedCategories.split("\n")) {
                            _categories.add(com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.CategoryElement
                                    .createInstance(category));
                        }
                        categories = com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.CategoriesElement
                                .createInstance(_categories.toArray(
                                        new com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.CategoryElement[0]));
                    }

                    // Unlike the other kinds, the note properties carry the body type themselves
                    // as well as the body.
                    element = ApplicationDataElement.NotesProperties.createInstance(
                            body,
                            bodyType,
                            cursor.getString(cursor.getColumnIndex("subject")),
                            categories);

                    applicationData = ApplicationDataElement.createInstance(element, body, bodyType);
                }
            } finally {
                cursor.close();
            }
        }
        return applicationData;
    }

    /**
     * Builds the payload for one task row, including a Tasks-namespace recurrence element and
     * categories. Returns null without a cursor or row, and closes the cursor in finally.
     */
    private ApplicationDataElement createTasksData(ContentResolver contentResolver, long id) {
        ApplicationDataElement applicationData = null;
        Uri uri = ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_URI, id);
        Cursor cursor = contentResolver.query(uri,
                (String[]) null/*projection*/,
                (String) null/*selection*/,
                (String[]) null/*selectionArgs*/,
                (String) null/*sortOrder*/);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ApplicationDataElement.TasksProperties element;
                    // Tasks take the body inside their properties, but body_type only goes to the
                    // outer element.
                    String body = cursor.getString(cursor.getColumnIndex("body"));
                    String bodyType = cursor.getString(cursor.getColumnIndex("body_type"));

                    com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoriesElement categories;
                    String accumulatedCategories = cursor.getString(cursor
                            .getColumnIndex("categories"));
                    if (TextUtils.isEmpty(accumulatedCategories)) {
                        categories = null;
                    } else {
                        Vector<com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoryElement> _categories =
                                new Vector<com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoryElement>();
                        for (String category : accumulatedCategories.split("\n")) {
                            _categories.add(com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoryElement
                                    .createInstance(category));
                        }
                        categories = com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoriesElement
                                .createInstance(_categories.toArray(
                                        new com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoryElement[0]));
                    }

                    // Argument order must match TasksProperties.createInstance. One position is
                    // passed as null, and the rtf column is read as a blob. The recurrence element
                    // takes eleven columns, including recurrence_start, recurrence_dead_occur and
                    // recurrence_regenerate, which calendar recurrence does not read.
                    element = ApplicationDataElement.TasksProperties.createInstance(body,
                            categories,
                            cursor.getString(cursor.getColumnIndex("complete")),
                            cursor.getString(cursor.getColumnIndex("date_completed")),
                            cursor.getString(cursor.getColumnIndex("due_date")),
                            cursor.getString(cursor.getColumnIndex("importance")),
                            null,
                            com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.RecurrenceElement.createInstance(
                                    cursor.getString(cursor.getColumnIndex("recurrence_type")),
                                    cursor.getString(cursor.getColumnIndex("recurrence_occurrences")),
                                    cursor.getString(cursor.getColumnIndex("recurrence_interval")),
                                    cursor.getString(cursor.getColumnIndex("recurrence_day_of_week")),
                                    cursor.getString(cursor.getColumnIndex("recurrence_day_of_month")),
                                    cursor.getString(cursor.getColumnIndex("recurrence_week_of_month")),
                                    cursor.getString(cursor.getColumnIndex("recurrence_month_of_year")),
                                    cursor.getString(cursor.getColumnIndex("recurrence_start")),
                                    cursor.getString(cursor.getColumnIndex("recurrence_until")),
                                    cursor.getString(cursor.getColumnIndex("recurrence_dead_occur")),
                                    cursor.getString(cursor.getColumnIndex("recurrence_regenerate"))),
                            cursor.getString(cursor.getColumnIndex("reminder_set")),
                            cursor.getString(cursor.getColumnIndex("reminder_time")),
                            cursor.getBlob(cursor.getColumnIndex("rtf")),
                            cursor.getString(cursor.getColumnIndex("sensitivity")),
                            cursor.getString(cursor.getColumnIndex("start_date")),
                            cursor.getString(cursor.getColumnIndex("subject")),
                            cursor.getString(cursor.getColumnIndex("utc_due_date")),
                            cursor.getString(cursor.getColumnIndex("utc_start_date")));

                    // As with the other kinds, localChanges receives this value and passes it into
                    // AddElement.createInstance.
                    applicationData = ApplicationDataElement.createInstance(element, body, bodyType);
                }
            } finally {
                cursor.close();
            }
        }
        return applicationData;
    }

    /**
     * Starts the upload by running a SyncItemsJob for this folder with this job as its adapter,
     * and returns that job's result. Returns 0 without creating a SyncItemsJob when the row ids or
     * the folder id are null.
     */
    public int run() {
        int result = 0;
        // An empty but non-null array still starts the sync; localChanges then returns null for
        // it.
        if (mItemRids != null && mFolderId != null) {
            result = (new SyncItemsJob(mContext, mFolderKind, mFolderId, this)).run();
        }
        return result;
    }

    /**
     * Applies the server's Add responses for one collection. For each successful add with both
     * ids, it writes the server id, folder id and sync_dirty 0 onto the local row. When that
     * update changes no row, it queues a command row and broadcasts COMMAND_QUEUED instead. Other
     * responses are logged. mItemRids is cleared at the end unless an exception escapes first.
     */
    @Override
    public void commit(ResponseSync responseSync, CollectionIdElement collectionId) {
        ContentResolver contentResolver;
        AddElement[] addArray;
        // A null array, meaning no Add responses for this collection, skips straight to clearing
        // mItemRids.
        addArray = responseSync.getResponseAdd(collectionId);
        contentResolver = mContext.getContentResolver();
        if (addArray != null) {
            for (com.rentebex.sonyericsson.mail.engine.protocol
                    .namespace.AirSync.AddElement add : addArray) {
                StatusElement status = add.getStatus();
                // Status is compared by reference with the SUCCESS constant, so only that exact
                // instance counts as success.
                if (status == StatusElement.SUCCESS) {

                    if (add.mClientId != null && add.mServerId != null) {
                        ContentValues values = new ContentValues();
                        // The client id is the row id that localChanges sent as text, so "42"
                        // comes back as 42. A non-numeric client id makes Long.valueOf throw
                        // NumberFormatException out of commit before mItemRids is cleared.
                        long rowid = Long.valueOf(add.mClientId.value());
                        String sid = add.mServerId.value();
                        Uri uri = null;
                        // sync_dirty 0 marks the row as matching the server, and item_id stores
                        // the id the server assigned.
                        values.put("folder_id", mFolderId);
                        values.put("item_id", sid);
                        values.put("sync_dirty", 0);
                        // Uses the same kind mapping as localChanges, but the update goes to each
                        // provider's CONTENT_SERVER_URI rather than CONTENT_URI.
                        switch (mFolderKind) {
                            case 2:
                                // Assert.fail throws AssertionFailedError, so kind 2 or an unknown
                                // kind aborts commit here and the break after it is never reached.
                                Assert.fail("Unsupported...");
                                break;
                            case 3:
                                uri = ContentUris.withAppendedId(EasContacts.Contacts.CONTENT_SERVER_URI, rowid);
                                break;
                            case 4:
                                uri = ContentUris.withAppendedId(EasCalendar.Events.CONTENT_SERVER_URI, rowid);
                                break;
                            case 5:
                                uri = ContentUris.withAppendedId(EasTasks.Tasks.CONTENT_SERVER_URI, rowid);
                                break;
                            case 6:
                                uri = ContentUris.withAppendedId(EasNotes.Notes.CONTENT_SERVER_URI, rowid);
                                break;
                            default:
                                Assert.fail("Not implemented...");
                                break;
                        }
                        if (uri != null) {
                            // Updates the single row addressed by the URI. The return value is the
                            // number of rows changed, so 0 means the provider found or changed no
                            // row with that id.
                            int updated = contentResolver.update(
                                    uri,
                                    values,
                                    null/*selection*/,
                                    null/*selection_args*/
                            );
                            // nothing updated locally: queue a command for the item instead
                            if (updated == 0) {
                                values = new ContentValues();
                                // The command row carries the folder kind, the local row id, the
                                // folder id and the server id from this response. The command code
                                // is stored as the literal 401.
                                values.put("command", 401);
                                values.put("folder_kind", mFolderKind);
                                values.put("item_rowid", rowid);
                                values.put("folder_id", mFolderId);
                                values.put("item_id", sid);
                                // EasUtils chooses the commands table for this folder kind.
                                uri = EasUtils.getCommandsUri(mFolderKind);
                                contentResolver.insert(uri, values);
                                // The broadcast carries the folder kind in the FolderKind extra,
                                // matching the commands URI used for the insert.
                                Intent intent = new Intent(
                                        "com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
                                intent.putExtra("FolderKind",
                                        mFolderKind);
                                mContext.sendBroadcast(intent);
                            }
                        }
                    } else {
                        // client or server id missing
                        EasSettings.Eventlog.e(mContext, TAG, status.toString()
                                + "[" + add.mClientId + "][" + add.mServerId + "]");
                    }
                } else {
                    // Non-success statuses are only logged; the local row keeps its state and
                    // nothing is queued here.
                    EasSettings.Eventlog.e(mContext, TAG, status.toString());
                }
            }
        }
        // Clearing the ids makes later localChanges calls return null, so this job does not send
        // the same rows again.
        mItemRids = null;
    }

    /**
     * Builds the outgoing Commands element: one AddElement per row id, each carrying the row id as
     * its client id and the kind-specific application data. Returns null when there are no ids,
     * including after commit has run.
     */
    @Override
    public CommandsElement localChanges(EASVersion version) {
        if (mItemRids != null && mItemRids.length > 0) {
            ContentResolver contentResolver = mContext.getContentResolver();
            // Capacity is the number of ids. The vector ends up with fewer elements if
            // AddElement.createInstance returns null for some rows.
            Vector<AddElement> elements = new Vector<AddElement>(mItemRids.length);
            AddElement add;
            ApplicationDataElement applicationData;
            for (long rowid : mItemRids) {
                applicationData = null;
                // Kind 2 and unknown kinds throw through Assert.fail on the first row, so no
                // Commands element is built for them.
                switch (mFolderKind) {
                    case 2:
                        Assert.fail("Unsupported...");
                        break;
                    case 3:
                        applicationData = createContactsData(contentResolver, rowid);
                        break;
                    case 4:
                        applicationData = createCalendarData(contentResolver, rowid);
                        break;
                    case 5:
                        applicationData = createTasksData(contentResolver, rowid);
                        break;
                    case 6:
                        applicationData = createNotesData(contentResolver, rowid);
                        break;
                    default:
                        Assert.fail("Not implemented...");
                        break;
                }
                // The row id as decimal text becomes the client id that commit later parses back.
                // A row whose payload came back null is still passed in; only a null AddElement is
                // left out.
                if ((add = AddElement.createInstance(String.valueOf(rowid), applicationData))
                        != null) {
                    elements.add(add);
                }
            }
            // Element order follows the order of mItemRids.
            return CommandsElement.createInstance(elements.toArray(new AddElement[0]));
        }
        // Null tells the caller there are no local changes to send.
        return null;
    }

}
