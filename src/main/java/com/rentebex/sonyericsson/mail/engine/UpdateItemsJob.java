/*
 * Turns locally changed contact, calendar, note and task rows into AirSync Change commands, runs
 * them through a sync job, and then clears the dirty flag of the rows the server accepted. A
 * caller builds the job with a folder kind, a folder id and the ids of the items to send. run()
 * hands the job to SyncItemsJob as its adapter. localChanges reads each item from the content
 * provider, using the builder that mFolderKind selects. commit reads the sync response and resets
 * sync_dirty, then drops mItemIds, so a second round finds nothing pending.
 */
package com.rentebex.sonyericsson.mail.engine;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.engine.protocol.client.response.ResponseSync;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ApplicationDataElement;
import com.rentebex.sonyericsson.mail.engine.protocol.namespace.AirSync.ChangeElement;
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
import com.rentebex.sonyericsson.mail.platform.EasTasks;
import com.rentebex.sonyericsson.mail.providers.objects.CalendarObjects;

import java.util.Vector;

import junit.framework.Assert;

/**
 * Creates AirSync Change elements from the local database, synchronizes them
 * with the server and clears the dirty flag of the items the server accepted.
 */
final class UpdateItemsJob extends AbstractSyncAdapter {
    private static final String TAG = UpdateItemsJob.class.getSimpleName();

    /**
     * Context used both to get the ContentResolver and to let CalendarObjects load attendee and
     * exception rows.
     */
    private final Context mContext;
    /**
     * Folder kind that picks the row builder in localChanges and the items URI in commit; the
     * kinds handled are 3, 4, 5 and 6.
     */
    private final int mFolderKind;
    /**
     * Folder id given as the first selection argument in every query and update; when it is null,
     * run() does not sync at all.
     */
    private final String mFolderId;
    /**
     * Not final because commit sets it to null once the response is handled; null means no items
     * are pending, and localChanges then returns null.
     */
    private String[] mItemIds;

    /**
     * Creates a update job.
     * 
     * @param context
     *            The application context.
     * @param folderKind
     *            the kind of the folder.
     * @param folderId
     *            the folder database id to be updated; nothing is synced if
     *            {@code null}.
     * @param itemIds
     *            the items to update.
     */
    UpdateItemsJob(final Context context, final int folderKind, final String folderId, final String[] itemIds) {
        // The items array is stored by reference, not copied, so later changes the caller makes to
        // that array are seen by localChanges and commit.
        mContext = context;
        mFolderKind = folderKind;
        mItemIds = itemIds;
        mFolderId = folderId;
    }

    /**
     * Creates a contacts Airsync ApplicationData element based on the data in
     * the SonyEricsson content provider contacts table.
     */
    private ApplicationDataElement createContactsData(final ContentResolver contentResolver, final String itemId) {
        // A null projection returns every column of the contacts table. Folder id and item id
        // together pick the row, and only the first match is read.
        Cursor cursor = contentResolver.query(EasContacts.Contacts.CONTENT_URI, null, "folder_id=? AND item_id=?",
                new String[] { mFolderId, itemId }, null);
        try {
            // If the query returns no cursor or no row, the method falls through to return null
            // for this item.
            if (cursor != null && cursor.moveToFirst()) {
                // The body is read once and passed both inside the contact properties and as the
                // ApplicationData body.
                final String bodyData = cursor.getString(cursor.getColumnIndex("body"));
                final String bodyType = cursor.getString(cursor.getColumnIndex("body_type"));

                CategoriesElement categories = null;
                // Categories are stored as one newline-separated string; "Work\nFamily" becomes
                // two CategoryElements, "Work" and "Family", while a null column leaves categories
                // null.
                final String categoryData = cursor.getString(cursor.getColumnIndex("categories"));
                if (categoryData != null) {
                    final Vector<CategoryElement> vec = new Vector<CategoryElement>();
                    for (final String category : categoryData.split("\n")) {
                        vec.add(CategoryElement.createInstance(category));
                    }
                    categories = CategoriesElement.createInstance(vec.toArray(new CategoryElement[0]));

                }
                // children are not sent to the server
                ChildrenElement children = null;

                // Arguments are positional and must keep the exact order of the
                // ContactsProperties.createInstance parameters; swapping two neighbouring string
                // columns would compile but send wrong fields. The picture is read as a blob, not
                // a string.
                final ApplicationDataElement.ContactsProperties contactsProperties =
                        ApplicationDataElement.ContactsProperties.createInstance(
                                cursor.getString(cursor.getColumnIndex("account_name")),
                                cursor.getString(cursor.getColumnIndex("anniversary")),
                                cursor.getString(cursor.getColumnIndex("assistant_name")),
                                cursor.getString(cursor.getColumnIndex("assistant_phone")),
                                cursor.getString(cursor.getColumnIndex("birthday")),
                                cursor.getString(cursor.getColumnIndex("work_city")),
                                cursor.getString(cursor.getColumnIndex("work_country")),
                                cursor.getString(cursor.getColumnIndex("work_postal_code")),
                                cursor.getString(cursor.getColumnIndex("work_state")),
                                cursor.getString(cursor.getColumnIndex("work_street")),
                                bodyData,
                                cursor.getString(cursor.getColumnIndex("work_fax")),
                                cursor.getString(cursor.getColumnIndex("work_phone")),
                                cursor.getString(cursor.getColumnIndex("work2_phone")),
                                cursor.getString(cursor.getColumnIndex("car_phone")),
                                categories,
                                children,
                                cursor.getString(cursor.getColumnIndex("company_main_phone")),
                                cursor.getString(cursor.getColumnIndex("company")),
                                cursor.getString(cursor.getColumnIndex("customer_id")),
                                cursor.getString(cursor.getColumnIndex("department")),
                                cursor.getString(cursor.getColumnIndex("email1")),
                                cursor.getString(cursor.getColumnIndex("email2")),
                                cursor.getString(cursor.getColumnIndex("email3")),
                                cursor.getString(cursor.getColumnIndex("file_as")),
                                cursor.getString(cursor.getColumnIndex("first_name")),
                                cursor.getString(cursor.getColumnIndex("government_id")),
                                cursor.getString(cursor.getColumnIndex("home_city")),
                                cursor.getString(cursor.getColumnIndex("home_country")),
                                cursor.getString(cursor.getColumnIndex("home_postal_code")),
                                cursor.getString(cursor.getColumnIndex("home_state")),
                                cursor.getString(cursor.getColumnIndex("home_street")),
                                cursor.getString(cursor.getColumnIndex("home_fax")),
                                cursor.getString(cursor.getColumnIndex("home_phone")),
                                cursor.getString(cursor.getColumnIndex("home2_phone")),
                                cursor.getString(cursor.getColumnIndex("im_address")),
                                cursor.getString(cursor.getColumnIndex("im_address2")),
                                cursor.getString(cursor.getColumnIndex("im_address3")),
                                cursor.getString(cursor.getColumnIndex("job_title")),
                                cursor.getString(cursor.getColumnIndex("last_name")),
                                cursor.getString(cursor.getColumnIndex("manager_name")),
                                cursor.getString(cursor.getColumnIndex("middle_name")),
                                cursor.getString(cursor.getColumnIndex("mms")),
                                cursor.getString(cursor.getColumnIndex("mobile_phone")),
                                cursor.getString(cursor.getColumnIndex("nick_name")),
                                cursor.getString(cursor.getColumnIndex("office_location")),
                                cursor.getString(cursor.getColumnIndex("other_city")),
                                cursor.getString(cursor.getColumnIndex("other_country")),
                                cursor.getString(cursor.getColumnIndex("other_postal_code")),
                                cursor.getString(cursor.getColumnIndex("other_state")),
                                cursor.getString(cursor.getColumnIndex("other_street")),
                                cursor.getString(cursor.getColumnIndex("pager")),
                                cursor.getBlob(cursor.getColumnIndex("picture")),
                                cursor.getString(cursor.getColumnIndex("radio_phone")),
                                cursor.getString(cursor.getColumnIndex("spouse")),
                                cursor.getString(cursor.getColumnIndex("suffix")),
                                cursor.getString(cursor.getColumnIndex("title")),
                                cursor.getString(cursor.getColumnIndex("web_page")),
                                cursor.getString(cursor.getColumnIndex("yomi_company")),
                                cursor.getString(cursor.getColumnIndex("yomi_first_name")),
                                cursor.getString(cursor.getColumnIndex("yomi_last_name")));
                // bodyData is given a second time here, together with bodyType, so the
                // ApplicationData carries the body type next to the body.
                return ApplicationDataElement.createInstance(contactsProperties, bodyData, bodyType);
            }
        } finally {
            // The finally block closes the cursor on the normal return, on the fall-through null
            // return and on any exception thrown while reading columns.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when no matching row exists; localChanges still passes this null to
        // ChangeElement.createInstance.
        return null;
    }

    /**
     * Creates a calendar Airsync ApplicationData element based on the data in
     * the SonyEricsson content provider calendar table. Including recurrence,
     * attendees and exceptions elements if applicable.
     */
    private ApplicationDataElement createCalendarData(final ContentResolver contentResolver, final String itemId) {
        // Same lookup as for contacts, but against the events table, which also supplies the _id
        // used for the attendee and exception lookups below.
        Cursor cursor = contentResolver.query(EasCalendar.Events.CONTENT_URI, null, "folder_id=? AND item_id=?",
                new String[] { mFolderId, itemId }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // For events, the description column serves as the body.
                final String bodyData = cursor.getString(cursor.getColumnIndex("description"));
                final String bodyType = cursor.getString(cursor.getColumnIndex("body_type"));

                // Fully qualified because the imported CategoriesElement and CategoryElement are
                // the Contacts ones; the calendar namespace has its own classes with the same
                // names.
                com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoriesElement categories = null;
                final String categoryData = cursor.getString(cursor.getColumnIndex("categories"));
                if (categoryData != null) {
                    final Vector<com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoryElement> vec =
                            new Vector<com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoryElement>();
                    for (final String category : categoryData.split("\n")) {
                        vec.add(com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoryElement
                                .createInstance(category));
                    }
                    categories = com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoriesElement
                            .createInstance(vec.toArray(
                                    new com.rentebex.sonyericsson.mail.engine.protocol.namespace.Calendar.CategoryElement[0]));
                }
                AttendeeElement[] attendees = null;
                // Attendees are found through the event's local _id, not through the item id, so
                // they come from the provider row just read.
                final ContentValues[] attendeesContentValues =
                        CalendarObjects.createAttendeesContentValues(mContext, cursor.getLong(cursor
                                .getColumnIndex("_id")));
                AttendeesElement attendeesElement = null;
                // A null or empty attendee set leaves attendeesElement null, so no Attendees
                // element is sent rather than an empty one.
                if (attendeesContentValues != null && attendeesContentValues.length > 0) {
                    attendees = new AttendeeElement[attendeesContentValues.length];
                    // index fills the array in the order the content values were returned; the
                    // array is sized from that same length, so it never overruns.
                    int index = 0;
                    for (ContentValues contentValuesData : attendeesContentValues) {
                        // only name and email are sent for each attendee
                        attendees[index++] =
                                AttendeeElement.createInstance(contentValuesData.getAsString("name"),
                                        contentValuesData.getAsString("email"));
                    }
                    attendeesElement = AttendeesElement.createInstance(attendees);
                }

                ExceptionElement[] exceptions = null;
                // Exceptions are also loaded by the event's _id; each exception becomes one
                // ExceptionElement in the same order.
                final ContentValues[] exceptionsContentValues =
                        CalendarObjects.createExceptionsContentValues(mContext, cursor.getLong(cursor
                                .getColumnIndex("_id")));
                ExceptionsElement exceptionsElement = null;
                if (exceptionsContentValues != null && exceptionsContentValues.length > 0) {
                    exceptions = new ExceptionElement[exceptionsContentValues.length];
                    int i = 0;
                    for (ContentValues contentValuesData : exceptionsContentValues) {
                        // Exception categories, meeting status and the last parameter are always
                        // null, so those fields are never sent for an exception even if stored
                        // locally.
                        exceptions[i++] =
                                ExceptionElement.createInstance(contentValuesData.getAsString("is_deleted"),
                                        contentValuesData.getAsString("all_day_event"),
                                        contentValuesData.getAsString("body"),
                                        contentValuesData.getAsString("body_type"),
                                        contentValuesData.getAsString("busy_status"),
                                        null, // categories
                                        contentValuesData.getAsString("dt_stamp"),
                                        contentValuesData.getAsString("end_time"),
                                        contentValuesData.getAsString("exception_start_time"),
                                        contentValuesData.getAsString("location"),
                                        null, // MEETING_STATUS
                                        contentValuesData.getAsString("reminder"),
                                        contentValuesData.getAsString("start_time"),
                                        contentValuesData.getAsString("subject"),
                                        null);
                    }
                    // Built only when at least one exception exists; otherwise exceptionsElement
                    // stays null.
                    exceptionsElement = ExceptionsElement.createInstance(exceptions);
                }

                // Positional call: the two nulls after meeting_status and the RecurrenceElement
                // sit in fixed parameter slots. RecurrenceElement.createInstance is called for
                // every event; what it yields when all recurrence columns are null is decided
                // inside that factory.
                final ApplicationDataElement.CalendarProperties calendarProperties =
                        ApplicationDataElement.CalendarProperties.createInstance(cursor.getString(cursor
                                .getColumnIndex("allday")),
                                attendeesElement,
                                bodyData,
                                cursor.getString(cursor.getColumnIndex("busy_status")),
                                categories,
                                cursor.getString(cursor.getColumnIndex("dt_stamp")),
                                cursor.getString(cursor.getColumnIndex("dtend")),
                                exceptionsElement,
                                cursor.getString(cursor.getColumnIndex("eventLocation")),
                                cursor.getString(cursor.getColumnIndex("meeting_status")),
                                null,
                                null,
                                RecurrenceElement.createInstance(cursor.getString(cursor
                                        .getColumnIndex("recurrence_type")), cursor.getString(cursor
                                        .getColumnIndex("recurrence_occurrences")), cursor.getString(cursor
                                        .getColumnIndex("recurrence_interval")), cursor.getString(cursor
                                        .getColumnIndex("recurrence_day_of_week")), cursor.getString(cursor
                                        .getColumnIndex("recurrence_day_of_month")), cursor.getString(cursor
                                        .getColumnIndex("recurrence_week_of_month")), cursor.getString(cursor
                                        .getColumnIndex("recurrence_month_of_year")), cursor.getString(cursor
                                        .getColumnIndex("recurrence_until"))), cursor.getString(cursor
                                        .getColumnIndex("reminder")), cursor.getString(cursor
                                        .getColumnIndex("sensitivity")), cursor.getString(cursor
                                        .getColumnIndex("dtstart")), cursor.getString(cursor
                                        .getColumnIndex("title")),
                                cursor.getString(cursor.getColumnIndex("timezone")),
                                cursor.getString(cursor.getColumnIndex("uid")));
                // Event properties plus the description as body and its body type form the
                // ApplicationData.
                return ApplicationDataElement.createInstance(calendarProperties, bodyData, bodyType);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // No event row for this folder and item id gives null.
        return null;
    }

    /**
     * Creates a notes Airsync ApplicationData element based on the data in the
     * SonyEricsson content provider notes table.
     */
    private ApplicationDataElement createNotesData(final ContentResolver contentResolver, final String itemId) {
        // Notes use the same folder and item selection; only body, body_type, subject and
        // categories are read.
        Cursor cursor = contentResolver.query(EasNotes.Notes.CONTENT_URI, null, "folder_id=? AND item_id=?",
                new String[] { mFolderId, itemId }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                final String bodyData = cursor.getString(cursor.getColumnIndex("body"));
                final String bodyType = cursor.getString(cursor.getColumnIndex("body_type"));

                // Notes namespace category classes, fully qualified to avoid the imported Contacts
                // names.
                com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.CategoriesElement categories = null;
                final String categoryData = cursor.getString(cursor.getColumnIndex("categories"));
                if (categoryData != null) {
                    final Vector<com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.CategoryElement> vec =
                            new Vector<com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.CategoryElement>();
                    for (final String category : categoryData.split("\n")) {
                        vec.add(com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.CategoryElement
                                .createInstance(category));
                    }
                    categories = com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.CategoriesElement
                            .createInstance(vec.toArray(
                                    new com.rentebex.sonyericsson.mail.engine.protocol.namespace.Notes.CategoryElement[0]));
                }

                // The body and its type go into the note properties and are also passed again to
                // the ApplicationData factory.
                final ApplicationDataElement.NotesProperties notesProperties =
                        ApplicationDataElement.NotesProperties.createInstance(bodyData, bodyType, cursor.getString(cursor
                                .getColumnIndex("subject")), categories);
                return ApplicationDataElement.createInstance(notesProperties, bodyData, bodyType);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // No note row gives null.
        return null;
    }

    /**
     * Creates a tasks Airsync ApplicationData element based on the data in the
     * SonyEricsson content provider tasks table, including the recurrence
     * element if applicable.
     */
    private ApplicationDataElement createTasksData(final ContentResolver contentResolver, final String itemId) {
        // Tasks read the task row by folder and item id; the rtf column is read as a blob, the
        // others as strings.
        Cursor cursor = contentResolver.query(EasTasks.Tasks.CONTENT_URI, null, "folder_id=? AND item_id=?",
                new String[] { mFolderId, itemId }, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                final String bodyData = cursor.getString(cursor.getColumnIndex("body"));
                final String bodyType = cursor.getString(cursor.getColumnIndex("body_type"));

                // Same newline splitting as the other builders, but into the Tasks namespace
                // classes.
                com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoriesElement categories = null;
                final String categoryData = cursor.getString(cursor.getColumnIndex("categories"));
                if (categoryData != null) {
                    final Vector<com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoryElement> vec =
                            new Vector<com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoryElement>();
                    for (final String category : categoryData.split("\n")) {
                        vec.add(com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoryElement
                                .createInstance(category));
                    }
                    categories = com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoriesElement
                            .createInstance(vec.toArray(
                                    new com.rentebex.sonyericsson.mail.engine.protocol.namespace.Tasks.CategoryElement[0]));
                }
                // Positional call with one null slot after importance. The task recurrence takes
                // three more columns than the calendar one (recurrence_start,
                // recurrence_dead_occur and recurrence_regenerate), and its order must match the
                // Tasks RecurrenceElement factory.
                final ApplicationDataElement.TasksProperties tasksProperties =
                        ApplicationDataElement.TasksProperties.createInstance(
                        bodyData,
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
                // Task properties plus body and body type form the ApplicationData.
                return ApplicationDataElement.createInstance(tasksProperties, bodyData, bodyType);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // No task row gives null.
        return null;
    }

    /**
     * Returns 0 without contacting the server when either the item ids or the folder id is null;
     * otherwise it passes this job as the adapter to a new SyncItemsJob and returns whatever its
     * run() returns.
     */
    public int run() {
        int result = 0;
        // After commit has cleared mItemIds, a later call to run() takes this branch and does
        // nothing.
        if (!(mItemIds == null || mFolderId == null)) {
            SyncItemsJob sync = new SyncItemsJob(mContext, mFolderKind, mFolderId, this);
            result = sync.run();
        }

        return result;
    }

    /**
     * Handles the server's reply for this collection by resetting sync_dirty to 0 on the local
     * rows. Where the response lists Change elements, only those with SUCCESS are cleared. Where
     * it lists none, every requested item is cleared.
     */
    @Override
    public void commit(final ResponseSync responseSync, final CollectionIdElement collectionId) {
        final ContentResolver contentResolver = mContext.getContentResolver();
        final ContentValues values = new ContentValues();
        // One ContentValues holding only sync_dirty=0 is reused for every update below.
        values.put("sync_dirty", Integer.valueOf(0));

        // update uses folder identifier and item identifier
        final ChangeElement[] changes = responseSync.getResponseChange(collectionId);
        // A null array means the server returned no per-item change results; the else branch then
        // treats all requested items as accepted.
        if (changes != null) {
            // analyze the server status of each change element.
            for (ChangeElement change : changes) {
                StatusElement status = change.getStatus();
                // Any status other than SUCCESS leaves the row's sync_dirty flag as it was.
                if (status == StatusElement.SUCCESS) {
                    // The server id from the response is used directly as the local item_id in the
                    // update selection.
                    String serverItemId = change.mServerId.value();
                    // The URI depends only on the folder kind. If no URI exists for the kind,
                    // assertNotNull throws AssertionFailedError and stops the commit before
                    // mItemIds is cleared.
                    Uri uri = MailboxManager.getFolderItemsServerUri(mFolderKind);
                    Assert.assertNotNull(uri);
                    contentResolver.update(uri, values, "folder_id=? AND item_id=?",
                            new String[] { mFolderId, serverItemId });
                }
            }
        } else if (mItemIds != null && mItemIds.length > 0) {
            // no change elements in the response: clear every requested item
            for (String item : mItemIds) {
                // Fallback path: each requested id is cleared by folder id and item id. For ids
                // {"7", "9"}, two updates run, each setting sync_dirty to 0.
                Uri uri = MailboxManager.getFolderItemsServerUri(mFolderKind);
                Assert.assertNotNull(uri);
                contentResolver.update(uri, values, "folder_id=? AND item_id=?", new String[] { mFolderId, item });
            }
        }
        // Clearing the ids ends the job's pending work, so localChanges returns null and run()
        // skips the sync afterwards.
        mItemIds = null;
    }

    /**
     * Builds the Commands element that holds one Change per requested item, or returns null when
     * there is nothing to send.
     */
    @Override
    public CommandsElement localChanges(EASVersion protocolVersion) {
        CommandsElement commandsElement = null;
        // A null or empty id array yields a null CommandsElement rather than an empty one.
        if (mItemIds != null && mItemIds.length > 0) {
            // Capacity is the number of ids; fewer elements may be added when
            // ChangeElement.createInstance returns null.
            final Vector<ChangeElement> vec = new Vector<ChangeElement>(mItemIds.length);
            final ContentResolver contentResolver = mContext.getContentResolver();

            for (String itemId : mItemIds) {
                ApplicationDataElement appData = null;

                // Routes by folder kind: 3 to the contacts builder, 4 to calendar, 6 to notes, 5
                // to tasks.
                switch (mFolderKind) {
                    case 3:
                        appData = createContactsData(contentResolver, itemId);
                        break;
                    case 4:
                        appData = createCalendarData(contentResolver, itemId);
                        break;
                    case 6:
                        appData = createNotesData(contentResolver, itemId);
                        break;
                    case 5:
                        appData = createTasksData(contentResolver, itemId);
                        break;
                    default:
                        // Assert.fail throws AssertionFailedError, so an unknown kind stops the
                        // whole method instead of sending a Change without data.
                        Assert.fail("Unsupported...");
                        break;
                }

                // The local item id is passed as the Change's id, and appData may be null when the
                // row was not found.
                final ChangeElement changeElement = ChangeElement.createInstance(itemId, appData);
                // Ids for which the factory returns null are left out of the command list.
                if (changeElement != null) {
                    vec.add(changeElement);
                }
            }
            // The array may be empty if every id was dropped, but it is still wrapped in a
            // CommandsElement.
            commandsElement = CommandsElement.createInstance(vec.toArray(new ChangeElement[0]));
        }
        return commandsElement;
    }

}
