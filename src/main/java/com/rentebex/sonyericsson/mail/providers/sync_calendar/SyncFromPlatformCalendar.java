/*
 * Copies changes the user made in the platform calendar of one account into the app's own event,
 * attendee and exception tables, and builds the meeting mail those changes call for. The
 * constructor resolves the account's platform calendar id, and sync() needs that id before it does
 * anything. sync() first flags the parents of dirty exceptions through SYNC_DATA8 and deletes
 * exceptions that have no parent. It then walks each dirty or flagged top-level event, maps it to
 * store columns and queues inserts or updates for the event, its exceptions and its attendees in
 * one shared batch, collecting row ids and mail intents in the instance lists as it goes. Only
 * when that batch does not fail does clearNativeDirty reset or delete the native rows, delete
 * store rows and start the collected intents.
 */
package com.rentebex.sonyericsson.mail.providers.sync_calendar;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Entity;
import android.content.Entity.NamedContentValues;
import android.content.EntityIterator;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Message;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.util.Log;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.Utility;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.protocol.EASVersion;
import com.rentebex.sonyericsson.mail.platform.EasUtils;
import com.rentebex.sonyericsson.mail.providers.helper.CalendarUtilities;
import com.rentebex.sonyericsson.mail.providers.helper.DateException;
import com.rentebex.sonyericsson.mail.providers.helper.Duration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Pushes changes made in the platform calendar to this account's own event store
 * (RENTEBEX_EVENTS_URI and its attendee and exception tables). Native rows are then marked clean or
 * deleted, and the meeting mail queued on the way is started. One instance collects ids over a
 * single sync() run.
 */
public class SyncFromPlatformCalendar {

    public final static String[] EVENTS_PROJECTION = new String[] {
    	CalendarContract.Events._ID,
    	CalendarContract.Events.CALENDAR_ID,
    	CalendarContract.Events.TITLE,
    	CalendarContract.Events.DESCRIPTION,
    	CalendarContract.Events.ORIGINAL_ID,
    };

    /**
     * The two placeholders take the account name and the account type; the constructor uses this
     * selection to find the account's platform calendar.
     */
    public final static String CALENDAR_SELECTION = CalendarContract.Calendars.ACCOUNT_NAME + "=? AND "
		    + CalendarContract.Calendars.ACCOUNT_TYPE + "=?";

    private static final String TAG = "SyncFromPlatformCalendar";
    private String accountName;
    private final BatchOperation batchOperation;
    private Context context;
    private ContentResolver resolver;
    private TimeZone localTimeZone;
    /**
     * Stays -1 when the constructor finds no calendar row, and sync() then returns without
     * touching anything.
     */
    private long mCalendarId = -1;
    /**
     * String forms of the calendar id, reused as selection arguments so each query does not
     * rebuild them.
     */
    private String mCalendarIdString;
    private String[] mCalendarIdArgument;
    /**
     * Store event ids, parsed from the native _SYNC_ID of deleted events, that clearNativeDirty
     * deletes from the event store after the native clean-up.
     */
    private ArrayList<Long> rentebexDeletedIdList = new ArrayList<Long>();
    /**
     * Native ids of deleted events that clearNativeDirty removes from the platform provider.
     */
    private ArrayList<Long> nativeDeletedIdList = new ArrayList<Long>();
    /**
     * Native event ids whose DIRTY and SYNC_DATA8 flags clearNativeDirty resets: existing events
     * that were pushed, and events carrying an upsyncProhibited property set to "1".
     */
    private ArrayList<Long> uploadedIdList = new ArrayList<Long>();
    /**
     * Native exception rows paired with the sync id to write back, which may be newly built for an
     * exception that had none.
     */
    private ArrayList<SyncDirty> uploadedExceptionList = new ArrayList<SyncDirty>();
	/**
	 * Mail intents gathered during sync(); they are started as services only at the end of
	 * clearNativeDirty.
	 */
	private ArrayList<Intent> mOutgoingMailList = new ArrayList<Intent>();
	/**
	 * Native ids of deleted events the account organized; clearNativeDirty turns each one into a
	 * cancellation intent.
	 */
	private ArrayList<Long> sendCancelIdList = new ArrayList<Long>();
	private EASVersion version;

    /**
     * Gathers ContentProviderOperations for one provider authority and applies them together in a
     * single applyBatch call. mCount counts every operation added, and mFailed tells the caller
     * whether the last execute threw.
     */
    public static class BatchOperation {

        private final ContentResolver mResolver;
        private String mAuthority;
        public int mCount = 0;
        private int mEventStart = 0;
        private boolean mFailed = false;
        ArrayList<ContentProviderOperation> mOperations;

        private final static String TAG = "BuildInBatchOperation";

        /**
         * Batch against the app's own calendar provider authority, where the event, attendee and
         * exception tables are kept.
         */
        public static BatchOperation createRentebex(Context context, ContentResolver resolver) {
        	return new BatchOperation(context, resolver, "com.rentebex.sonyericsson.mail.providers.eas_calendars");
        }

        /**
         * Batch against the platform CalendarContract authority; clearNativeDirty uses it to reset
         * flags and delete native rows.
         */
        public static BatchOperation createNative(Context context, ContentResolver resolver) {
        	return new BatchOperation(context, resolver, CalendarContract.AUTHORITY);
        }

        private BatchOperation(Context context, ContentResolver resolver, String authority) {
            mResolver = resolver;
            mOperations = new ArrayList<ContentProviderOperation>();
            mAuthority = authority;
        }

        public int size() {
            return mOperations.size();
        }

        public void add(ContentProviderOperation cpo) {
            mOperations.add(cpo);
            mCount++;
        }

        /**
         * return Event start index
         */
        public int applyEvent(ContentProviderOperation op) {
        	mEventStart = mCount;
        	add(op);
        	return mEventStart;
        }

        /**
         * Returns false without calling the provider when nothing is queued. Otherwise it applies
         * the list, logs and records any provider failure in mFailed, clears the list and returns
         * true even when the batch failed. mFailed is reset first, so it reflects only this call;
         * an empty batch leaves it false.
         */
        public boolean execute() {
            mFailed = false;
            if (mOperations.size() == 0) return false;
            try {
            	mResolver.applyBatch(mAuthority, mOperations);
            } catch (OperationApplicationException e1) {
            	Log.e(TAG, "storing contact data failed", e1);
            	mFailed = true;
            } catch (RemoteException e2) {
            	Log.e(TAG, "storing contact data failed", e2);
            	mFailed = true;
            }
            mOperations.clear();
            return true;
        }

        /**
         * Inserts a fresh attendee row with an event id that is already known; sync() uses it for
         * stored events after clearRawAttendees has queued the removal of the old rows.
         */
        public void updateRawAttendee(ContentValues cv, long eventId) {
        	cv.put("event_id", eventId);
        	add(ContentProviderOperation.newInsert(SyncModel.RENTEBEX_ATTENDEES_URI)
        			.withValues(cv)
        			.build());
        }

    	/**
    	 * The event_id comes from the result of the operation at mEventStart, so this is only
    	 * meaningful after applyEvent has queued the event insert in the same batch.
    	 */
    	public void newRawAttendee(ContentValues cv) {
    		add(ContentProviderOperation.newInsert(SyncModel.RENTEBEX_ATTENDEES_URI)
    				.withValues(cv)
                    .withValueBackReference("event_id", mEventStart)
                    .build());
    	}

        /**
         * Ties the new exception row to the stored parent event through event_id, which is written
         * into the caller's values.
         */
        public void newRawException(ContentValues cv, long eventId) {
        	cv.put("event_id", eventId);
        	add(ContentProviderOperation
        			.newInsert(SyncModel.RENTEBEX_EXCEPTIONS_URI)
        			.withValues(cv)
        			.build());
        }

        /**
         * Updates the exception row, then either deletes or updates the event rows linked to it
         * through exception_id, depending on is_deleted. A missing is_deleted reads as 0 through
         * getInt and takes the update path.
         */
        public void updateRawException(ContentValues cv, ContentValues eventCv, long exceptionId) {
            add(ContentProviderOperation.newUpdate(ContentUris.withAppendedId(SyncModel.RENTEBEX_EXCEPTIONS_URI, exceptionId))
                    .withValues(cv)
                    .build());
        	if (getInt(cv, "is_deleted") == 1) {
        		add(ContentProviderOperation.newDelete(SyncModel.RENTEBEX_EVENTS_URI)
        				.withSelection("exception_id=?", new String[] {String.valueOf(exceptionId)})
        				.build());
        	} else {
        		add(ContentProviderOperation.newUpdate(SyncModel.RENTEBEX_EVENTS_URI)
        				.withSelection("exception_id=?", new String[] {String.valueOf(exceptionId)})
        				.withValues(eventCv)
        				.build());
        	}
        }
    }

    /**
     * Each instance serves one account: it keeps the default time zone for all-day conversions and
     * one shared batch for the whole sync run.
     */
    public SyncFromPlatformCalendar(Context context, String accountName, EASVersion version) {
        this.accountName = accountName;
        this.context = context;
        resolver = context.getContentResolver();
        localTimeZone = TimeZone.getDefault();
        batchOperation = BatchOperation.createRentebex(context, resolver);
        this.version = version;
        // Looks up platform calendars by account name and this app's account type and keeps the
        // first row's id.
        Cursor c = resolver.query(CalendarContract.Calendars.CONTENT_URI,
        		new String[] {CalendarContract.Calendars._ID},
        		CALENDAR_SELECTION, new String[] { accountName, "com.rentebex.sonyericsson.mail" }, null);
    	if (c != null)
    		try {
	           if (c.moveToFirst())
	   	        	mCalendarId = c.getLong(0);
	        	// Runs whether or not a row was found, so the id arguments hold "-1" when the
	        	// account has no calendar; sync() stops on the -1 before using them.
	        	mCalendarIdString = Long.toString(mCalendarId);
	        	mCalendarIdArgument = new String[] { mCalendarIdString };
    		} finally {
    			c.close();
    		}
    }

    /**
     * Runs in three phases: flag the parents of dirty exceptions, delete orphaned exceptions, then
     * push each selected top-level event. The finally block applies the batch, cleans up native
     * rows only if the batch succeeded, and broadcasts when any event was handled.
     */
    public void sync() {
    	ArrayList<Long> orphanedExceptions = new ArrayList<Long>();
    	if (mCalendarId == -1) {
    		return;
    	}

    	// Set as soon as any event enters the main loop, even one that is skipped later; it
    	// triggers the notification and broadcasts at the end.
    	boolean hasDirty = false;

    	// Find dirty exceptions and flag their parent events for upsync
        Cursor c = resolver.query(CalendarContract.Events.CONTENT_URI,
        		SyncModel.ORIGINAL_EVENT_PROJECTION,
        		"dirty=1 AND original_id NOTNULL AND calendar_id=?",
        		mCalendarIdArgument, null);
        if (c == null) {
        	return;
        }
        try {
        	ContentValues cv = new ContentValues();
        	// SYNC_DATA8 = "1" marks a parent for upsync even when its own DIRTY is 0, because the
        	// main query below selects DIRTY=1 OR SYNC_DATA8=1.
        	cv.put(CalendarContract.Events.SYNC_DATA8, "1");
        	while (c.moveToNext()) {
        		// As the loop reads it, column 0 of this projection is the parent's id and column
        		// 1 is the exception's own id.
        		long parentId = c.getLong(0);
        		// If no parent without an original sync id was updated, the exception is orphaned
            	int cnt = resolver.update(SyncModel.asSyncAdapter(CalendarContract.Events.CONTENT_URI, accountName, "com.rentebex.sonyericsson.mail"),
                		cv,
    			        CalendarContract.Events._ID + "=? AND " + CalendarContract.Events.ORIGINAL_SYNC_ID + " ISNULL AND " + CalendarContract.Events.CALENDAR_ID + "=?",
    			        new String[] { Long.toString(parentId), mCalendarIdString });
            	if (cnt == 0) {
            		orphanedExceptions.add(c.getLong(1));
            	}
        	}
        } finally {
            c.close();
        }

        // Delete any orphaned exceptions
    	for (long orphan: orphanedExceptions) {
            Log.i(TAG, "Deleted orphaned exception: " + orphan);
            resolver.delete(SyncModel.asSyncAdapter(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, orphan),
            		accountName, "com.rentebex.sonyericsson.mail"), null, null);
    	}
    	orphanedExceptions.clear();

        // Handle upsyncs; we handle deletions, additions, and changes to existing events
        EntityIterator eventIterator = CalendarContract.EventsEntity.newEntityIterator(
        		resolver.query(SyncModel.asSyncAdapter(CalendarContract.Events.CONTENT_URI, accountName, "com.rentebex.sonyericsson.mail"),
        				null, "(" + CalendarContract.Events.DIRTY + "=1 OR " + CalendarContract.Events.SYNC_DATA8 + "= 1) AND " +
        	            CalendarContract.Events.ORIGINAL_ID + " ISNULL AND " + CalendarContract.Events.CALENDAR_ID + "=?",
        				mCalendarIdArgument,
        				null),
        		resolver);
        try {
        	String serverId;
        	ContentValues eventValues = new ContentValues();
        	ContentValues cidValues = new ContentValues();

        	while (eventIterator.hasNext()) {
        		hasDirty = true;
        		eventValues.clear();

        		Entity entity = eventIterator.next();
        		ContentValues entityValues = entity.getEntityValues();
        		// The native _SYNC_ID holds the store event id, which updateSourceId writes there;
        		// null means the event has never reached the store.
        		serverId = entityValues.getAsString(CalendarContract.Events._SYNC_ID);

        		{
        			// Save request if it's prohibited
        			ArrayList<NamedContentValues> subValues = entity.getSubValues();
        			for (NamedContentValues ncv: subValues) {
        				Uri ncvUri = ncv.uri;
        				if (ncvUri.equals(CalendarContract.ExtendedProperties.CONTENT_URI)) {
        					ContentValues ncvValues = ncv.values;
        					if (ncvValues.getAsString(CalendarContract.ExtendedProperties.NAME).equals("upsyncProhibited")) {
        						if ("1".equals(ncvValues.getAsString(CalendarContract.ExtendedProperties.VALUE))) {
        							uploadedIdList.add(entityValues.getAsLong(CalendarContract.Events._ID));
        						}
        					}
        				}
        			}
        		}

        		// SYNC_DATA2 holds the meeting uid. When it is missing, a random UUID is used for
        		// this run, mapped into "uid" and passed to the mail builders.
        		String clientId = entityValues.getAsString(CalendarContract.Events.SYNC_DATA2);
        		if (clientId == null) clientId = UUID.randomUUID().toString();

                // self decides the mail sent: cancellations and meeting updates when the account
                // organizes the event, declines and responses otherwise.
                boolean self = false;
                String organizerEmail = entityValues.getAsString(CalendarContract.Events.ORGANIZER);
                if (organizerEmail != null) {
                	if (accountName.equalsIgnoreCase(organizerEmail)) {
                		self = true;
                	}
                }
        		// An event without a start, or without both an end and a duration, is skipped; its
        		// flags are never cleared, so it is selected again on the next sync.
        		if (!entityValues.containsKey(CalendarContract.Events.DTSTART) ||
        			(!entityValues.containsKey(CalendarContract.Events.DURATION) && !entityValues.containsKey(CalendarContract.Events.DTEND))) {
        			continue;
        		}
        		long eventId = entityValues.getAsLong(CalendarContract.Events._ID);
        		// A deleted event that is already stored has its store and native rows queued for
        		// deletion. As organizer it gets a cancellation built later in clearNativeDirty;
        		// as attendee a decline is queued now.
        		if (serverId != null && entityValues.getAsInteger(CalendarContract.Events.DELETED) == 1) {
        			rentebexDeletedIdList.add(Long.valueOf(serverId));
        			nativeDeletedIdList.add(eventId);
        			if (self) {
        				sendCancelIdList.add(eventId);
        			} else {
        				sendDeclinedEmail(entity, clientId);
        			}
        			continue;
        		}

                // Find the Calendar's source key
                long calendarId = entityValues.getAsLong(CalendarContract.Events.CALENDAR_ID);
                // The folder id is the calendar's own _SYNC_ID; an empty value skips the event and
                // leaves it dirty.
                String folderId = getFolderId(calendarId);
                if (TextUtils.isEmpty(folderId)) {
                    // The event's calendar is gone
                    continue;
                }

                // Only new events carry folder_id; existing rows keep the folder they have.
                if (TextUtils.isEmpty(serverId)) {
                    eventValues.put("folder_id", folderId);
                }

                // clientId is never null here, so mappingEvent always writes the "timezone" value
                // read on the next line.
                mappingEvent(entity, clientId, eventValues);
        		// This encoded zone is copied into each exception's event row further down.
        		String base64TimeZone = eventValues.getAsString("timezone");

        		// bChange marks an event that already exists in the store; it selects the update
        		// path for attendees and the loading of stored attendees. bChangeNothing stays
        		// false for new events, so they always count as changed.
        		boolean bChangeNothing = false;
                boolean bChange = false;
                long rentebexEventId = -1;
                if (serverId == null) {
                    // The native id rides on the insert URI as a query parameter, and applyEvent
                    // records the insert's index for attendee back references.
                    Uri batchUri = SyncModel.RENTEBEX_EVENTS_URI.buildUpon()
                            .appendQueryParameter("platform_event_id", String.valueOf(eventId))
                            .build();

                    newRawEvent(batchUri, eventValues);
                } else {
                	rentebexEventId = Long.valueOf(serverId);
                    Uri batchUri = ContentUris.withAppendedId(SyncModel.RENTEBEX_EVENTS_URI, rentebexEventId);

                    // The update is skipped when all compared columns match, but the native id is
                    // still queued so its flags get cleared.
                    bChangeNothing = isChangeNothing(rentebexEventId, eventValues);
                    if (!bChangeNothing) {
                        updateRawEvent(batchUri, eventValues);
                    }
                    uploadedIdList.add(eventId);
                    bChange = true;
                }

                // Upload the dirty exceptions of an existing event
                if (serverId != null) {
                	// Takes every native exception of this stored event; only those with DIRTY = 1
                	// are pushed.
                	EntityIterator exIterator = CalendarContract.EventsEntity.newEntityIterator(
                    		resolver.query(SyncModel.asSyncAdapter(CalendarContract.Events.CONTENT_URI, accountName, "com.rentebex.sonyericsson.mail"),
                    				null, CalendarContract.Events.ORIGINAL_SYNC_ID + "=? AND " +
                    	                  CalendarContract.Events.CALENDAR_ID + "=?",
                    				new String[] { serverId, mCalendarIdString },
                    				null),
                    		resolver);
                	boolean exFirst = true;
                	ContentValues exceptionValue = new ContentValues();
                	ContentValues exceptionValues;
                	try {
                	while (exIterator.hasNext()) {
                		Entity exEntity = exIterator.next();
                		if (exFirst) {
                			exFirst = false;
                		}
                        exceptionValues = exEntity.getEntityValues();
                        if (getInt(exceptionValues, CalendarContract.Events.DIRTY) == 1) {
                        	 exceptionValue.clear();

                        	 long exEventId = exceptionValues.getAsLong(CalendarContract.Events._ID);
                        	 String exSyncId = exceptionValues.getAsString(CalendarContract.Events._SYNC_ID);
                        	 String exceptionStartTime = null;
                        	 // A sync id with an underscore gives its second part as the start
                        	 // time; for example "42_X" yields "X".
                        	 if (!TextUtils.isEmpty(exSyncId)) {
                        		 String[] ids = exSyncId.split("_");
                        		 if (ids != null && ids.length >= 2) {
                        			 exceptionStartTime = ids[1];
                        		 }
                        	 }

                        	 // Fills the exception-table values; for a deleted exception that is
                        	 // not yet cancelled, this also writes the cancelled status to the
                        	 // native row straight away.
                        	 mappingExceptionEvent(exEntity, exceptionValue);

                        	 if (exceptionStartTime == null) {
                        		 exceptionStartTime = exceptionValue.getAsString("exception_start_time");
                        	 }
                        	 // Without a start time the exception cannot be matched to a stored
                        	 // row, so it is skipped and stays dirty.
                        	 if (exceptionStartTime == null) continue;

                        	 // A new exception gets a sync id built from the parent's server id
                        	 // and its start time; clearNativeDirty writes it back to the native
                        	 // row.
                        	 if (TextUtils.isEmpty(exSyncId)) {
                         		 // This is a new exception
                        		 exSyncId = SyncModel.makeExceptionSyncId(serverId, exceptionStartTime);
                        	 }

                        	 // Event-row values for the exception; the map is empty for a deleted
                        	 // or cancelled exception, whose event rows updateRawException deletes
                        	 // instead.
                        	 ContentValues eventValue = convertExceptionValueToEventValue(exEntity, exceptionValue);
                             eventValue.put("timezone", base64TimeZone);

                             // Add subvalue for Attendees, etc.
 							ArrayList<NamedContentValues> subValues = entity.getSubValues();
 							for (NamedContentValues ncv: subValues) {
 								exEntity.addSubValue(ncv.uri, ncv.values);
 							}

     						// Flag 16 is the update value; a deleted or cancelled exception
     						// switches to 32, the value this file also uses for cancellations in
     						// clearNativeDirty.
     						int flag = 16;
                        	 if (getInt(exceptionValues, CalendarContract.Events.DELETED) == 1 ||
               			      getInt(exceptionValues, CalendarContract.Events.STATUS) == CalendarContract.Events.STATUS_CANCELED) {
                        		 // We have a deleted exception.
                        		 flag = 32;
                        		 // Send email cancellation
               			      	if (!self) {
                    		 		// The parent's organizer is copied onto the exception values
                    		 		// before the decline is built from the exception entity.
                    		 		exceptionValues.put(CalendarContract.Events.ORGANIZER, entityValues.getAsString(CalendarContract.Events.ORGANIZER));
                    		 		sendDeclinedEmail(exEntity, clientId);
               			      	}
                        	 }
                        	 // Queued for native clean-up whether or not a store row is written
                        	 // below.
                        	 uploadedExceptionList.add(new SyncDirty(exEventId, exSyncId));
                        	 // The exception values take the parent's SYNC_DATA4 and, when
                        	 // present, its location.
                        	 exceptionValues.put(CalendarContract.Events.SYNC_DATA4, entityValues.getAsString(CalendarContract.Events.SYNC_DATA4));

                        	 if (entityValues.containsKey(CalendarContract.Events.EVENT_LOCATION)) {
                        		 exceptionValues.put(CalendarContract.Events.EVENT_LOCATION, entityValues.getAsString(CalendarContract.Events.EVENT_LOCATION));
                        	 }
                        	 // The lookup matches on exception_start_time within this event; no
                        	 // match leaves _ID at -1.
                        	 ContentValues orgExValue = getExceptionIdByTime(exceptionStartTime, rentebexEventId);
                        	 // A missing stored row leaves the compared columns absent, while the
                        	 // new values carry start_time and end_time, so the organizer then
                        	 // always queues mail.
                        	 long exceptionId = orgExValue.getAsLong(CalendarContract.Events._ID);
                        	 if (self) {
                        		 if (!isChangeExNothing(orgExValue, exceptionValue)) {
                                 	Intent msg = PlatformCalendarUtilities.createMessageForEntity(
                                 			context, exEntity, flag, clientId, accountName);
                                 	if (msg != null) {
                                 		mOutgoingMailList.add(msg);
                                 	}
                        		 }
                        	 }

                        	 // A matched row is updated; otherwise a new row is inserted with its
                        	 // reminder set to null, under the parent's store id, which is known
                        	 // on this path because serverId is set.
                        	 if (exceptionId != -1) {
                                 updateRawException(exceptionValue, eventValue, exceptionId);
                        	 } else {
                        		 if (rentebexEventId != -1) {
                        			 exceptionValue.putNull("reminder");
                        			 newRawException(exceptionValue, rentebexEventId);
                        		 }
                        	 }
                        }
                	}
                	} finally {
                		exIterator.close();
                	}
                }

                // Stored attendee emails, each mapped to false; the map is empty for new events.
                HashMap<String, Boolean> orgAttendees = getRentebexAttendees(bChange, rentebexEventId);

				// Store the event's attendees (other than the organizer)
				ArrayList<NamedContentValues> subValues = entity.getSubValues();
				boolean hasAttendees = false;
				ContentValues attendeeValues = new ContentValues();
				// Organizer rows are marked true and not stored. On the first other attendee, the
				// old stored rows are queued for deletion and every attendee is then inserted
				// again, which makes the later inserts replace the stored list. Each email ends
				// true if it was stored before and false if it is new, so for stored {a, b} and
				// current {a, c}, b and c stay false and the attendee set counts as changed.
				for (NamedContentValues ncv: subValues) {
					Uri ncvUri = ncv.uri;
					ContentValues ncvValues = ncv.values;
					attendeeValues.clear();
					if (ncvUri.equals(CalendarContract.Attendees.CONTENT_URI)) {
						Integer relationship = ncvValues.getAsInteger(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP);
						if (relationship != null && ncvValues.containsKey(CalendarContract.Attendees.ATTENDEE_EMAIL)) {
							String attendeeEmail = ncvValues.getAsString(CalendarContract.Attendees.ATTENDEE_EMAIL);
							if (relationship == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
								orgAttendees.put(attendeeEmail, true);
								continue;
							} else {
								if (!hasAttendees) {
									hasAttendees = true;
									clearRawAttendees(rentebexEventId);
								}
								String attendeeName = ncvValues.getAsString(CalendarContract.Attendees.ATTENDEE_NAME);
								if (attendeeName == null) {
									attendeeName = attendeeEmail;
								}
								attendeeValues.put("name", attendeeName);
								attendeeValues.put("email", attendeeEmail);
								attendeeValues.put("type", "1");
								if (!bChange) {
									newRawAttendee(attendeeValues);
								} else {
									updateRawAttendee(attendeeValues, rentebexEventId);
								}
								orgAttendees.put(attendeeEmail, orgAttendees.containsKey(attendeeEmail));
							}
						}
					}
				}

				// When every stored attendee was removed, the stored list is cleared as well
				boolean removedAllAttendees = !hasAttendees && isChangedAttendees(orgAttendees);
				if (removedAllAttendees) {
					clearRawAttendees(rentebexEventId);
				}

				// See if the user attendee status has changed
                String attendeeString = null;
                long attendeeStringId = -1;
                String userAttendeeStatus = null;
                long userAttendeeStatusId = -1;

	     		// "attendees" holds the backslash-separated list last sent, and
	     		// "userAttendeeStatus" holds the last response that was sent.
	     		for (NamedContentValues ncv : entity.getSubValues()) {
            		Uri ncvUri = ncv.uri;
	                if (ncvUri.equals(CalendarContract.ExtendedProperties.CONTENT_URI)) {
	                	ContentValues ncvValues = ncv.values;
	                	String propertyName = ncvValues.getAsString(CalendarContract.ExtendedProperties.NAME);
	                	if (propertyName.equals("attendees")) {
	                		attendeeString = ncvValues.getAsString(CalendarContract.ExtendedProperties.VALUE);
	                		attendeeStringId = ncvValues.getAsLong(CalendarContract.ExtendedProperties._ID);
	                	} else if (propertyName.equals("userAttendeeStatus")) {
	                		userAttendeeStatus = ncvValues.getAsString(CalendarContract.ExtendedProperties.VALUE);
	                		userAttendeeStatusId = ncvValues.getAsLong(CalendarContract.ExtendedProperties._ID);
	                	}
	                }
	     		}

                // Runs only when the event's own DIRTY is 1, so a parent flagged only through
                // SYNC_DATA8 for exception changes sends no event-wide update.
                if ((hasAttendees || removedAllAttendees) && self && getInt(entityValues, CalendarContract.Events.DIRTY) == 1) {
					// Send meeting update if attendees or event have changed
					boolean bChangedAttendees = isChangedAttendees(orgAttendees);
					// The update (16) goes out when the attendee set changed or the stored columns
					// differ; new events always qualify.
					if (bChangedAttendees || !bChangeNothing) {
						Intent msg = PlatformCalendarUtilities.createMessageForEventId(context, eventId,
	                            16, clientId, accountName);
						if (msg != null) {
							mOutgoingMailList.add(msg);
						}
					}
					// Parse the old attendees list
					ArrayList<String> originalAttendeeList = new ArrayList<String>();
					if (attendeeString != null) {
						StringTokenizer st = new StringTokenizer(attendeeString, "\\");
						while (st.hasMoreTokens()) {
							originalAttendeeList.add(st.nextToken());
						}
						}
					// Put all attendees
					StringBuilder newTokenizedAttendees = new StringBuilder();
						// Get attendees from the event
					for (NamedContentValues ncv: entity.getSubValues()) {
						Uri ncvUri = ncv.uri;
						if (ncvUri.equals(CalendarContract.Attendees.CONTENT_URI)) {
							ContentValues ncvValues = ncv.values;
							String attendeeEmail = ncvValues.getAsString(CalendarContract.Attendees.ATTENDEE_EMAIL);
							originalAttendeeList.remove(attendeeEmail);
							newTokenizedAttendees.append(attendeeEmail);
							newTokenizedAttendees.append("\\");
						}
					}

					// Save away the new value of attendees
					ContentValues cv = new ContentValues();
					cv.put(CalendarContract.ExtendedProperties.VALUE, newTokenizedAttendees.toString());

					// Updates the existing "attendees" property row, or creates one for this event
					// when none exists.
					if (attendeeString != null) {
						resolver.update(SyncModel.asSyncAdapter(ContentUris.withAppendedId(CalendarContract.ExtendedProperties.CONTENT_URI, attendeeStringId), accountName, "com.rentebex.sonyericsson.mail"), cv, null, null);
					} else {
						cv.put(CalendarContract.ExtendedProperties.NAME, "attendees");
						cv.put(CalendarContract.ExtendedProperties.EVENT_ID, eventId);
						resolver.insert(SyncModel.asSyncAdapter(CalendarContract.ExtendedProperties.CONTENT_URI, accountName, "com.rentebex.sonyericsson.mail"), cv);
					}
					if (bChangedAttendees) {
						// Send cancellation to removed attendees
						for (String removedAttendee : originalAttendeeList)
						{
							Intent msg = PlatformCalendarUtilities.createMessageForEventId(context, eventId,
		                                    32, clientId, accountName, removedAttendee);
							if (msg != null) {
								mOutgoingMailList.add(msg);
							}
						}
					}
                } else if (hasAttendees && !self) {
					// Make sure attendee status has changed before sending an update
					int currentStatus = entityValues.getAsInteger(CalendarContract.Events.SELF_ATTENDEE_STATUS);
					// A missing or unparsable saved status counts as 0.
					int syncStatus = 0;
					if (userAttendeeStatus != null) {
						try {
							syncStatus = Integer.parseInt(userAttendeeStatus);
						} catch (NumberFormatException e) {}
					}
					if (currentStatus != syncStatus && currentStatus != CalendarContract.Attendees.ATTENDEE_STATUS_NONE) {
						int messageFlag = 0;
						// Accepted, declined and tentative map to 64, 128 and 256; any other
						// status leaves 0 and sends nothing.
						switch (currentStatus) {
						case CalendarContract.Attendees.ATTENDEE_STATUS_ACCEPTED:
							messageFlag = 64;
							break;
						case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
							messageFlag = 128;
							break;
						case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
							messageFlag = 256;
							break;
						}
						// Save the new user attendee status and send the response
						if (messageFlag != 0 && userAttendeeStatusId >= 0) {
							cidValues.clear();
							cidValues.put(CalendarContract.ExtendedProperties.VALUE, Integer.toString(currentStatus));
							resolver.update(SyncModel.asSyncAdapter(ContentUris.withAppendedId(CalendarContract.ExtendedProperties.CONTENT_URI, userAttendeeStatusId),
									accountName, "com.rentebex.sonyericsson.mail"), cidValues, null, null);
							Intent msg = PlatformCalendarUtilities.createMessageForEventId(context,
									eventId, messageFlag, clientId, accountName);
							if (msg != null) {
								mOutgoingMailList.add(msg);
							}
						}
					}
                }
        	}
        } finally {
        	eventIterator.close();
        	// The event-store batch runs first. Native dirty flags are cleared and queued mail is
        	// started only after it succeeds.
        	batchOperation.execute();
        	// mFailed is also false when the batch was empty, so the native clean-up still runs in
        	// that case.
        	if (!batchOperation.mFailed) {
        		clearNativeDirty();
        	}
        	// Notifies the app and broadcasts a widget refresh and a queued-command event for
        	// FolderKind 4.
        	if (hasDirty) {
        		Utils.notifiyEvent(context);
        		Intent intent = new Intent("com.rentebex.sonyericsson.mail.intent.action.APPWIDGET_UPDATE");
        		context.sendBroadcast(intent);
        		Intent i = new Intent();
            	i.setAction("com.rentebex.sonyericsson.mail.intent.action.COMMAND_QUEUED");
            	i.putExtra("FolderKind", 4);
            	context.sendBroadcast(i);
        	}
        }
    }

	/**
	 * True when any entry is false, meaning a stored attendee was not seen again or a new attendee
	 * was added; an empty map gives false.
	 */
	private boolean isChangedAttendees(HashMap<String, Boolean> orgAttendees) {
		for (Map.Entry<String, Boolean> entry : orgAttendees.entrySet()) {
			if (!entry.getValue()) {
				return true;
			}
		}
		return false;
	}

	// Attendees stored for the event, each marked false until it is found again
	private HashMap<String, Boolean> getRentebexAttendees(boolean bChange, long eventId) {
		HashMap<String, Boolean> attendees = new HashMap<String, Boolean>();
		// Only an existing event with a valid id is looked up; repeated emails collapse into one
		// key.
		if (bChange && eventId >= 0) {
	        Cursor cursor = resolver.query(SyncModel.RENTEBEX_ATTENDEES_URI,
	        		new String[] {"email"},
	        		"event_id=" + eventId,
	                null, null);
	        if (cursor != null) {
	            try {
	            	while (cursor.moveToNext()) {
	            		String email = cursor.getString(0);
	        			attendees.put(email, false);
	        		}
	            } finally {
	                cursor.close();
	            }
	        }
		}
		return attendees;
	}

	/**
	 * Compares six exception columns as strings; TextUtils.equals treats two nulls as equal.
	 */
	private boolean isChangeExNothing(ContentValues orgValues, ContentValues targetValues) {
		return isSame(orgValues, targetValues, "start_time") &&
			   isSame(orgValues, targetValues, "end_time") &&
			   isSame(orgValues, targetValues, "subject") &&
			   isSame(orgValues, targetValues, "body") &&
			   isSame(orgValues, targetValues, "location") &&
			   isSame(orgValues, targetValues, "all_day_event");
	}

	/**
	 * True only when the stored row exists and every listed column equals the new value as a
	 * string, for example a stored allday "1" against a put Integer 1. A missing row or a null
	 * cursor gives false, which forces an update.
	 */
	private boolean isChangeNothing(long eventId, ContentValues eventValues) {
        Uri uri = ContentUris.withAppendedId(SyncModel.RENTEBEX_EVENTS_URI, eventId);
        Cursor cursor = resolver.query(uri,
        							   new String[] { "title",
        											  "eventLocation",
        											  "description",
        											  "dtstart",
        											  "dtend",
        											  "allday",
        											  "rrule",
        											  "busy_status",
        											  "sensitivity",
        											  "meeting_status"},
                null, null, null);
        if (cursor != null) {
            try {
            	if (cursor.moveToFirst()) {
            		String subject = cursor.getString(0);
            		String location = cursor.getString(1);
            		String body = cursor.getString(2);
            		String startTime = cursor.getString(3);
            		String endTime = cursor.getString(4);
            		String allDayEvent = cursor.getString(5);
            		String rrule = cursor.getString(6);
            		String busyStatus = cursor.getString(7);
            		String sensitivity = cursor.getString(8);
            		String meetingStatus = cursor.getString(9);

        			return (isSame(subject, eventValues, "title") &&
        					isSame(location, eventValues, "eventLocation") &&
        					isSame(body, eventValues, "description") &&
        					isSame(startTime, eventValues, "dtstart") &&
        					isSame(endTime, eventValues, "dtend") &&
        					isSame(location, eventValues, "eventLocation") &&
        					isSame(allDayEvent, eventValues, "allday") &&
        					isSame(rrule, eventValues, "rrule") &&
        					isSame(busyStatus, eventValues, "busy_status") &&
        					isSame(sensitivity, eventValues, "sensitivity") &&
        					isSame(meetingStatus, eventValues, "meeting_status"));
        		}
            } finally {
                cursor.close();
            }
        }
		return false;
	}

	/**
	 * Compares a stored string with the new value's string form; a null on both sides counts as
	 * equal.
	 */
	private boolean isSame(String targetValue, ContentValues eventValues, String itemType) {
		String srcValue = eventValues.getAsString(itemType);
		return TextUtils.equals(targetValue, srcValue);
	}

	private boolean isSame(ContentValues srcValues, ContentValues targetValues, String itemType) {
		String srcValue = srcValues.getAsString(itemType);
		String targetValue = targetValues.getAsString(itemType);
		return TextUtils.equals(targetValue, srcValue);
	}

	/**
	 * Queues a decline built from the entity, using flag 128, the same value the response switch
	 * gives to a declined status.
	 */
	private void sendDeclinedEmail(Entity entity, String clientId) {
		Intent msg = PlatformCalendarUtilities.createMessageForEntity(context, entity,
				128, clientId, accountName);
		if (msg != null) {
			mOutgoingMailList.add(msg);
		}
	}

	/**
	 * Copies exception-table columns back under event-table names. For a deleted or cancelled
	 * exception it returns an empty map.
	 */
	private ContentValues convertExceptionValueToEventValue(Entity entity, ContentValues exceptionValues) {
		ContentValues eventValues = new ContentValues();
		ContentValues entityValues = entity.getEntityValues();

        Integer deleted = entityValues.getAsInteger(CalendarContract.Events.DELETED);
        final boolean isEventDeleted = (deleted != null) && (deleted == 1);
        Integer eventStatus = entityValues.getAsInteger(CalendarContract.Events.STATUS);
        final boolean isEventCancelled = (eventStatus != null) &&
                eventStatus.equals(CalendarContract.Events.STATUS_CANCELED);
        if (!isEventDeleted && !isEventCancelled) {
        	eventValues.put("allday", exceptionValues.getAsInteger("all_day_event"));
        	eventValues.put(CalendarContract.Events.DTSTART, exceptionValues.getAsString("start_time"));
        	eventValues.put(CalendarContract.Events.DTEND, exceptionValues.getAsString("end_time"));
        	eventValues.put("dt_stamp", exceptionValues.getAsString("dt_stamp"));
        	eventValues.put(CalendarContract.Events.EVENT_LOCATION, exceptionValues.getAsString("location"));
        	eventValues.put(CalendarContract.Events.DESCRIPTION, exceptionValues.getAsString("body"));
        	eventValues.put(CalendarContract.Events.TITLE, exceptionValues.getAsString("subject"));
        	eventValues.put("busy_status", exceptionValues.getAsString("busy_status"));
        }

		return eventValues;
	}

	/**
	 * A missing or null column reads as 0, so absent DIRTY, DELETED or STATUS values take the "not
	 * set" branch.
	 */
	private static int getInt(ContentValues cv, String column) {
		Integer value = cv.getAsInteger(column);
		return (value == null) ? 0 : value;
	}

	/**
	 * Returns the calendar's _SYNC_ID, or null when the row or the cursor is missing.
	 */
	private String getFolderId(long calendarId) {
        // Find the Calendar's source key
        Cursor c = resolver.query(ContentUris.withAppendedId(CalendarContract.Calendars.CONTENT_URI, calendarId),
                new String[] {CalendarContract.Calendars._SYNC_ID}, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst())
                    return c.getString(0);
            } finally {
                c.close();
            }
        }
        return null;
	}

	private void clearRawAttendees(long eventId) {
		// -1 means the event has no store row yet, so there is nothing to delete. The delete is
		// queued in the batch, so it runs before the attendee inserts queued after it.
		if (eventId != -1)
		{
			batchOperation.add(ContentProviderOperation.newDelete(SyncModel.RENTEBEX_ATTENDEES_URI)
					.withSelection("event_id=?", new String[] {Long.toString(eventId)})
					.build());
		}
	}

    private void updateRawEvent(Uri batchUri, ContentValues eventValues) {
		// Goes through applyEvent like an insert, so mEventStart also moves to this update.
		batchOperation.applyEvent(CalendarOperation.newUpdateCpo(batchUri)
				.withValues(eventValues)
				.build());
    }

    /**
     * A convenience method for inserting Event data
     *
     * @param batchUri the Uri to insert into
     * @param eventValues the ContentValues defining the event
     */
    private void newRawEvent(Uri batchUri, ContentValues eventValues) {
		batchOperation.applyEvent(CalendarOperation.newInsertCpo(batchUri)
				.withValues(eventValues)
				.build());
    }

    private void updateRawAttendee(ContentValues eventValues, long eventId) {
		batchOperation.updateRawAttendee(eventValues, eventId);
    }

    private void newRawAttendee(ContentValues eventValues) {
		batchOperation.newRawAttendee(eventValues);
    }

    /**
     * Returns only _ID = -1 when no row matches; otherwise _ID and the stored columns of the first
     * matching row.
     */
    private ContentValues getExceptionIdByTime(String exceptionStartTime, long eventId) {
    	ContentValues value = new ContentValues();
        Cursor cursor = resolver.query(SyncModel.RENTEBEX_EXCEPTIONS_URI, new String[] {CalendarContract.Events._ID,
                                                   "start_time",
                                                   "end_time",
                                                   "subject",
                                                   "body",
                                                   "location",
                                                   "sensitivity",
                                                   "busy_status",
                                                   "all_day_event"},
                "exception_start_time=? AND event_id=?",
                new String[] {exceptionStartTime, Long.toString(eventId)}, null);
        value.put(CalendarContract.Events._ID, -1);
        if (cursor != null) {
            try {
            	if (cursor.moveToFirst()) {
            		value.put(CalendarContract.Events._ID, cursor.getLong(0));
            		value.put("start_time", cursor.getString(1));
            		value.put("end_time", cursor.getString(2));
            		value.put("subject", cursor.getString(3));
            		value.put("body", cursor.getString(4));
            		value.put("location", cursor.getString(5));
            		value.put("sensitivity", cursor.getString(6));
            		value.put("busy_status", cursor.getString(7));
            		value.put("all_day_event", cursor.getString(8));
            	}
            } finally {
                cursor.close();
            }
        }
        return value;
    }

    private void newRawException(ContentValues exceptionValue, long eventId) {
    	batchOperation.newRawException(exceptionValue, eventId);
    }

    private void updateRawException(ContentValues exceptionValue, ContentValues eventValues, long exceptionId) {
    	batchOperation.updateRawException(exceptionValue, eventValues, exceptionId);
    }

	private static boolean getIntegerValueAsBoolean(ContentValues values, String key) {
		Integer intValue = values.getAsInteger(key);
		return intValue != null && intValue != 0;
	}

	/**
	 * Fills exception-table values from a native exception. Unlike the batched writes, the native
	 * status update for a deleted exception is applied at once.
	 */
	private void mappingExceptionEvent(Entity entity, ContentValues eventValues) {
		boolean isAllDayEvent = false;
    	ContentValues entityValues = entity.getEntityValues();
	    isAllDayEvent = getIntegerValueAsBoolean(entityValues, CalendarContract.Events.ALL_DAY);

        // A deleted or cancelled exception is marked as deleted
        Integer deleted = entityValues.getAsInteger(CalendarContract.Events.DELETED);
        final boolean isEventDeleted = (deleted != null) && (deleted == 1);
        Integer eventStatus = entityValues.getAsInteger(CalendarContract.Events.STATUS);
        final boolean isEventCancelled = (eventStatus != null) &&
                eventStatus.equals(CalendarContract.Events.STATUS_CANCELED);
        // A deleted or cancelled exception is stored with is_deleted 1; a deleted one that is not
        // yet cancelled also gets the cancelled status on its native row.
        if (isEventDeleted || isEventCancelled) {
        	eventValues.put("is_deleted", 1);
        	if (isEventDeleted && !isEventCancelled) {
        		// Mark a deleted exception as cancelled
                long eventId = entityValues.getAsLong(CalendarContract.Events._ID);
        		ContentValues cv = new ContentValues();
        		cv.put(CalendarContract.Events.STATUS, CalendarContract.Events.STATUS_CANCELED);
        		resolver.update(SyncModel.asSyncAdapter(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
    					accountName, "com.rentebex.sonyericsson.mail"), cv, null, null);
        	}
        } else {
        	eventValues.put("is_deleted", 0);
        }

        // The original instance time identifies which occurrence is replaced; all-day originals
        // are shifted to the local zone first.
        Long originalTime = entityValues.getAsLong(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);

		if (originalTime != null) {
			boolean originalAllDay = getIntegerValueAsBoolean(entityValues, CalendarContract.Events.ORIGINAL_ALL_DAY);
			if (originalAllDay) {
				// All-day instance times are taken in the local time zone
				originalTime = CalendarUtilities.getLocalAllDayCalendarTime(originalTime, localTimeZone);
			}
			eventValues.put("exception_start_time", CalendarUtilities.millisToEasDateTime(originalTime));
		}

        String timeZoneName = entityValues.getAsString(
        		isAllDayEvent ? CalendarContract.Events.SYNC_DATA1 : CalendarContract.Events.EVENT_TIMEZONE);
        if (timeZoneName == null) {
        	timeZoneName = localTimeZone.getID();
        }

        eventValues.put("all_day_event", isAllDayEvent ? 1 : 0);

        long startTime;
        long endTime;
        // The end comes from DTEND, else from DURATION, else one hour later; an unparsable
        // duration also gives one hour, so a start of 1000 ms ends at 3,601,000 ms.
        startTime = entityValues.getAsLong(CalendarContract.Events.DTSTART);
        if (entityValues.containsKey(CalendarContract.Events.DTEND)) {
            endTime = entityValues.getAsLong(CalendarContract.Events.DTEND);
        } else if (entityValues.containsKey(CalendarContract.Events.DURATION)) {
        	Duration duration = new Duration();
        	try {
        		duration.parse(entityValues.getAsString(CalendarContract.Events.DURATION));
        		endTime = startTime + duration.getMillis();
        	} catch (DateException de) {
        		endTime = startTime + 60*60*1000;
        	}
        } else {
        	endTime = startTime + 60*60*1000;
        }

        // For all-day events, move the start & end time to the local midnight
        if (isAllDayEvent) {
        	TimeZone tz = localTimeZone;
        	startTime = CalendarUtilities.getLocalAllDayCalendarTime(startTime, tz);
	        endTime = CalendarUtilities.getLocalAllDayCalendarTime(endTime, tz);
        }

        eventValues.put("start_time", CalendarUtilities.millisToEasDateTime(startTime));
        eventValues.put("end_time", CalendarUtilities.millisToEasDateTime(endTime));
        eventValues.put("dt_stamp", CalendarUtilities.millisToEasDateTime(System.currentTimeMillis()));

        String loc = entityValues.getAsString(CalendarContract.Events.EVENT_LOCATION);
        if (!TextUtils.isEmpty(loc)) {
        	// Before version 12.0 bare line feeds in the location become CRLF; the description is
        	// converted for every version.
        	final boolean isVersion12OrHigher = (version.compareTo(EASVersion.EAS_12_0) >= 0);
        	if (!isVersion12OrHigher) {
        		loc = Utility.replaceBareLfWithCrlf(loc);
        	}
        	eventValues.put("location", loc);
        }
		String title = entityValues.getAsString(CalendarContract.Events.TITLE);
        if (TextUtils.isEmpty(title)) {
        	// An empty title is replaced by the localized no-title label.
        	title = context.getString(R.string.no_title_label);
        }
        eventValues.put("subject", title);

        String desc = entityValues.getAsString(CalendarContract.Events.DESCRIPTION);
        if (desc != null && desc.length() > 0) {
        	eventValues.put("body", Utility.replaceBareLfWithCrlf(desc));
        }

        // AVAILABILITY BUSY gives 2, any other value gives 0, and a missing value gives 1.
        Integer transparency = entityValues.getAsInteger(CalendarContract.Events.AVAILABILITY);
		int busyStatus = 1;
        if (transparency != null) {
            if (transparency == CalendarContract.Events.AVAILABILITY_BUSY) {
                busyStatus = 2;
            } else {
                busyStatus = 0;
            }
		}
		eventValues.put("busy_status", busyStatus);
	}

	/**
	 * Fills event-table values from a native event. Unlike the exception mapping it also writes
	 * the time zone, recurrence, categories, uid, organizer, meeting status and sensitivity.
	 */
	private void mappingEvent(Entity entity, String clientId, ContentValues eventValues) {
		boolean isException = false;
		boolean isAllDayEvent = false;
    	ContentValues entityValues = entity.getEntityValues();
        if (clientId == null) {
        	isException = true;
        }

		// isChange is true when the values carry a _SYNC_ID key; organizer_email and
		// organizer_name are written only when it is false.
		boolean isChange = entityValues.containsKey(CalendarContract.Events._SYNC_ID);
		boolean hasAttendees = false;
        // Find the event's time zone; fall back to the default one
		isAllDayEvent = getIntegerValueAsBoolean(entityValues, CalendarContract.Events.ALL_DAY);
        String timeZoneName = entityValues.getAsString(
        		isAllDayEvent ? CalendarContract.Events.SYNC_DATA1 : CalendarContract.Events.EVENT_TIMEZONE);
        if (timeZoneName == null) {
        	timeZoneName = localTimeZone.getID();
        }

		// TimeZone.getTimeZone falls back to GMT for an ID it does not know.
		TimeZone eventTimeZone = TimeZone.getTimeZone(timeZoneName);
		if (!isException) {
        	String timeZone = CalendarUtilities.timeZoneToTziString(eventTimeZone);
			eventValues.put("timezone", timeZone);
        }

        eventValues.put("allday", isAllDayEvent ? 1 : 0);

        long startTime;
        long endTime;
        startTime = entityValues.getAsLong(CalendarContract.Events.DTSTART);
        if (entityValues.containsKey(CalendarContract.Events.DTEND)) {
            endTime = entityValues.getAsLong(CalendarContract.Events.DTEND);
        } else if (entityValues.containsKey(CalendarContract.Events.DURATION)) {
        	Duration duration = new Duration();
        	try {
        		duration.parse(entityValues.getAsString(CalendarContract.Events.DURATION));
        		endTime = startTime + duration.getMillis();
        	} catch (DateException de) {
        		endTime = startTime + 60*60*1000;
        	}
        } else {
        	endTime = startTime + 60*60*1000;
        }

        // For all-day events, move the start & end time to the local midnight
        if (isAllDayEvent) {
        	TimeZone tz = localTimeZone;
        	startTime = CalendarUtilities.getLocalAllDayCalendarTime(startTime, tz);
	        endTime = CalendarUtilities.getLocalAllDayCalendarTime(endTime, tz);
        }

        eventValues.put(CalendarContract.Events.DTSTART, CalendarUtilities.millisToEasDateTime(startTime));
        eventValues.put(CalendarContract.Events.DTEND, CalendarUtilities.millisToEasDateTime(endTime));
        eventValues.put("dt_stamp", CalendarUtilities.millisToEasDateTime(System.currentTimeMillis()));

        String loc = entityValues.getAsString(CalendarContract.Events.EVENT_LOCATION);
        // An empty location is written as null from version 12.0 on and as "" below it, so the new
        // value replaces the stored one.
        if (!TextUtils.isEmpty(loc)) {
        	final boolean isVersion12OrHigher = (version.compareTo(EASVersion.EAS_12_0) >= 0);
        	if (!isVersion12OrHigher) {
        		loc = Utility.replaceBareLfWithCrlf(loc);
        	}
        	eventValues.put(CalendarContract.Events.EVENT_LOCATION, loc);
        } else if (version.compareTo(EASVersion.EAS_12_0) >= 0) {
        	eventValues.putNull(CalendarContract.Events.EVENT_LOCATION);
        } else {
            eventValues.put(CalendarContract.Events.EVENT_LOCATION, "");
        }
		String title = entityValues.getAsString(CalendarContract.Events.TITLE);
        if (TextUtils.isEmpty(title)) {
        	title = context.getString(R.string.no_title_label);
        }
        eventValues.put(CalendarContract.Events.TITLE, title);

        String desc = entityValues.getAsString(CalendarContract.Events.DESCRIPTION);
        if (desc != null && desc.length() > 0) {
        	eventValues.put(CalendarContract.Events.DESCRIPTION, Utility.replaceBareLfWithCrlf(desc));
        } else if (version.compareTo(EASVersion.EAS_12_0) >= 0) {
        	eventValues.putNull(CalendarContract.Events.DESCRIPTION);
        } else {
        	eventValues.put(CalendarContract.Events.DESCRIPTION, "");
        }

        // Add organizer value for new events
        if (!isChange) {
        	eventValues.put("organizer_email", entityValues.getAsString(CalendarContract.Events.ORGANIZER));
        }

        // A rule without INTERVAL gets ";INTERVAL=1" appended, so "FREQ=WEEKLY" becomes
        // "FREQ=WEEKLY;INTERVAL=1". A null rule is stored as null, which removes a recurrence from
        // the stored row.
        String rrule = entityValues.getAsString(CalendarContract.Events.RRULE);
        if (rrule != null) {
        	String interval = tokenFromRrule(rrule, "INTERVAL=");
        	if (interval == null) {
        		rrule = rrule + ";INTERVAL=1";
        	}
			eventValues.put("rrule", rrule);
        } else {
			eventValues.putNull("rrule");
        }

        // Handle categories
        ArrayList<NamedContentValues> subValues = entity.getSubValues();
        for (NamedContentValues ncv: subValues) {
        	Uri ncvUri = ncv.uri;
        	ContentValues ncvValues = ncv.values;
        	if (ncvUri.equals(CalendarContract.ExtendedProperties.CONTENT_URI)) {
        		String propertyName = ncvValues.getAsString(CalendarContract.ExtendedProperties.NAME);
        		String propertyValue = ncvValues.getAsString(CalendarContract.ExtendedProperties.VALUE);

        		if (!TextUtils.isEmpty(propertyValue) &&
        				propertyName.equals("categories")) {
        			// Backslash separators become newlines, so "a\b" is stored as "a" and "b" on
        			// two lines.
        			propertyValue = propertyValue.replace("\\", "\n");
	        		eventValues.put("categories", propertyValue);
	        	}
        	}
        }

		if (clientId != null) {
        	eventValues.put("uid", clientId);
		}

		// Takes the name and email of the first attendee row marked as organizer.
		String organizerName = null;
		String organizerEmail = null;
		for (NamedContentValues ncv: subValues) {
			Uri ncvUri = ncv.uri;
			ContentValues ncvValues = ncv.values;
			if (ncvUri.equals(CalendarContract.Attendees.CONTENT_URI)) {
				Integer relationship = ncvValues.getAsInteger(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP);
				if (relationship != null && ncvValues.containsKey(CalendarContract.Attendees.ATTENDEE_EMAIL)) {
					if (relationship == CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
						organizerName =
							ncvValues.getAsString(CalendarContract.Attendees.ATTENDEE_NAME);
						organizerEmail =
							ncvValues.getAsString(CalendarContract.Attendees.ATTENDEE_EMAIL);
						break;
					}
				}
			}
		}

		// Check whether there are attendees besides the organizer
		ContentValues attendeeValues = new ContentValues();
		for (NamedContentValues ncv: subValues) {
			Uri ncvUri = ncv.uri;
			ContentValues ncvValues = ncv.values;
			attendeeValues.clear();

			if (ncvUri.equals(CalendarContract.Attendees.CONTENT_URI)) {
				Integer relationship = ncvValues.getAsInteger(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP);
				if (relationship != null && ncvValues.containsKey(CalendarContract.Attendees.ATTENDEE_EMAIL)) {
					if (relationship != CalendarContract.Attendees.RELATIONSHIP_ORGANIZER) {
						hasAttendees = true;
						break;
					}
				}
			}
		}

		Integer transparency = entityValues.getAsInteger(CalendarContract.Events.AVAILABILITY);
		int busyStatus = 1;
		if (transparency != null) {
			if (transparency == CalendarContract.Events.AVAILABILITY_BUSY) {
				busyStatus = 2;
			} else {
				busyStatus = 0;
			}
		}
		eventValues.put("busy_status", busyStatus);

		// meeting_status is only written when the organizer row matches the account: 1 with other
		// attendees, 0 without.
		if (organizerEmail != null && accountName.equalsIgnoreCase(organizerEmail)) {
			eventValues.put("meeting_status", hasAttendees ? 1 : 0);
		}
		if (!isChange && organizerName != null) {
			eventValues.put("organizer_name", organizerName);
		}

		Integer visibility = entityValues.getAsInteger(CalendarContract.Events.ACCESS_LEVEL);
		if (visibility != null) {
			eventValues.put("sensitivity", CalendarUtilities.decodeVisibility(visibility));
		}
    }

    /**
     * Returns the text after the token up to the next ';' or the end of the rule. For
     * "FREQ=DAILY;INTERVAL=2;COUNT=5" it gives "2". For "...;INTERVAL=3" at the end, the loop
     * stops with index equal to the length, the extra increment makes substring end at the length,
     * and it gives "3". Returns null when the token is absent.
     */
    static String tokenFromRrule(String rrule, String token) {
    	int location = rrule.indexOf(token);
    	if (location >= 0) {
    		int length = rrule.length();
    		int index = location + token.length();
    		while (rrule.charAt(index++) != ';' && (index != length));
    		if (index == length) {
    			index++;
    		}
    		return rrule.substring(location + token.length(), index - 1);
    	}
    	return null;
    }

    /**
     * NONE, DECLINED and INVITED map to 0, TENTATIVE to 1, and every other status, accepted
     * included, to 2.
     */
    static int busyStatusFromAttendeeStatus(int attendeeStatus) {
        int busyStatus;
        switch (attendeeStatus) {
            case CalendarContract.Attendees.ATTENDEE_STATUS_NONE:
            case CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED:
            case CalendarContract.Attendees.ATTENDEE_STATUS_INVITED:
                busyStatus = 0;
                break;
            case CalendarContract.Attendees.ATTENDEE_STATUS_TENTATIVE:
                busyStatus = 1;
                break;
            default:
                busyStatus = 2;
                break;
        }
        return busyStatus;
    }

    /**
     * Links a native event to its store row by writing the store id into _SYNC_ID and clearing
     * DIRTY and SYNC_DATA8, so a later sync reads a non-null serverId and takes the update path.
     * It logs and returns when there is no default account.
     */
    public static void updateSourceId(Context context, long rentebexEventId, long platformId) {
        ContentResolver resolver = context.getContentResolver();
        String accountName = EasUtils.getDefaultAccountName(context);
        if (accountName == null) {
        	Log.e(TAG, "Error - updateSourceId accountName = null");
        	return;
        }
        ContentValues value = new ContentValues();
        value.put(CalendarContract.Events._SYNC_ID, rentebexEventId);
        value.put(CalendarContract.Events.DIRTY, 0);
        value.put(CalendarContract.Events.SYNC_DATA8, "0");
        resolver.update(SyncModel.asSyncAdapter(ContentUris
                        .withAppendedId(CalendarContract.Events.CONTENT_URI, platformId),
                accountName, "com.rentebex.sonyericsson.mail"), value, null,
                null);
    }

	/**
	 * Order matters: cancellation intents are built first, then one native batch resets flags,
	 * writes exception sync ids and deletes native rows, then store rows are deleted, and only
	 * then are all queued intents started.
	 */
	public void clearNativeDirty() {
		for (long eventId : sendCancelIdList) {
	    	Intent msg = PlatformCalendarUtilities.createMessageForEventId(context, eventId,
				      32, null, accountName);
	    	if (msg != null) {
	    		mOutgoingMailList.add(msg);
	    	}
		}

		// The flag resets and deletions go into a separate batch for the platform authority,
		// because the shared batch targets the app's own provider.
		BatchOperation clearOperation = BatchOperation.createNative(context, resolver);
		for (Long id: uploadedIdList) {
            clearOperation.add(ContentProviderOperation
                    .newUpdate(SyncModel.asSyncAdapter(
                            ContentUris
                                    .withAppendedId(CalendarContract.Events.CONTENT_URI,
                                            id), accountName,
                            "com.rentebex.sonyericsson.mail"))
                    .withValue(CalendarContract.Events.DIRTY, 0)
                    .withValue(CalendarContract.Events.SYNC_DATA8, "0").build());
		}
		for (SyncDirty sync : uploadedExceptionList) {
			clearOperation.add(ContentProviderOperation
					.newUpdate(
							SyncModel.asSyncAdapter(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI,
									sync.eventId), accountName,
									"com.rentebex.sonyericsson.mail"))
					.withValue(CalendarContract.Events.DIRTY, 0)
					.withValue(CalendarContract.Events.SYNC_DATA8, "0")
					.withValue(CalendarContract.Events._SYNC_ID, sync.syncId).build());
		}
		for (Long id: nativeDeletedIdList) {
			clearOperation.add(CalendarOperation.newDeleteCpo(
					SyncModel.asSyncAdapter(
							ContentUris
									.withAppendedId(CalendarContract.Events.CONTENT_URI,
											id), accountName, "com.rentebex.sonyericsson.mail")).build());
		}
		clearOperation.execute();

		// Store rows of deleted events are removed in their own batch against the app's provider,
		// after the native rows are handled.
		BatchOperation rentebexDeleteOperation = BatchOperation.createRentebex(context, resolver);
		for (Long id: rentebexDeletedIdList) {
			rentebexDeleteOperation.add(CalendarOperation.newDeleteCpo(
					ContentUris
							.withAppendedId(SyncModel.RENTEBEX_EVENTS_URI,
									id)).build());
		}
		rentebexDeleteOperation.execute();

    	// Each collected intent is started as a service; null entries are skipped.
    	for (Intent msg : mOutgoingMailList) {
        	if (msg != null) {
        		context.startService(msg);
        	}
    	}
	}

    /**
     * Tags a message with what = 100, the same value isSyncMessage checks.
     */
    public static Message makeMessage(Message msg) {
        msg.what = 100;
        return msg;
    }

    public static boolean isSyncMessage(Message msg) {
        return msg.what == 100;
    }

    /**
     * Pairs a native exception row id with the sync id that clearNativeDirty writes back to it.
     */
    static class SyncDirty {
    	public long eventId;
    	public String syncId;

    	public SyncDirty(long id, String sync) {
    		eventId = id;
    		syncId = sync;
    	}
    }
}
