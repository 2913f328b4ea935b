/*
 * Drives the meeting-request controls shown with a mail message. The accept, tentative and cancel
 * buttons send a meeting response. A separate delete button removes the matching calendar event,
 * or one occurrence of it, and then the message itself. The owning activity must call setButton
 * once the view exists, then setMessageID and setMessageType before setVisibility, because the
 * click handlers and the visibility choice read those fields. A response carries the message
 * subject read from the mail provider. A delete reads the meeting row by message id, turns its
 * base64 global object id into the uid form matched against calendar events, and asks
 * PlatformCalendarOperation to sync the delete.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;

import com.rentebex.sonyericsson.mail.Address;
import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;
import com.rentebex.sonyericsson.mail.platform.EasEmail;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.providers.sync_calendar.PlatformCalendarOperation;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.calendar.helper.Utils;
import com.rentebex.sonyericsson.mail.ui.calendar.meeting.MeetingResponseAction;

import java.io.UnsupportedEncodingException;

import org.apache.james.mime4j.decoder.DecoderUtil;

/**
 * Registered as the click listener for the three response buttons only; the delete button uses
 * mCalendarDeleteClickListener below.
 */
public class MeetingRequestImpl implements View.OnClickListener {
    /**
     * Meeting buttons.
     */
    private Button mAcceptBtn;
    private Button mTentativelyBtn;
    private Button mCancelBtn;
    private Button mCalendarDeleteBtn;
    public LinearLayout mMeetingButtonGroupLayout;

    /**
     * Id of the row in EasEmail.Messages and the key into the meeting-request table. It is 0 until
     * setMessageID runs, and onClick ignores clicks while it is 0.
     */
    private long mMessageId;

    /**
     * Set by setMessageType. It stays -1 until then, and setVisibility shows the response buttons
     * only when it equals 6.
     */
    private int mMessageType = -1;

    // Length of the hex prefix stripped from an encoded global object id.
    private static final int PREFIX_UID_ENCODE_GLOBAL_ID = 80;

    private final AbstractMailActivity mMainView;
    private final View mView;

    /**
     * Stores the activity used for the content resolver, dialogs and list-mode changes, and the
     * view that setButton searches. The buttons stay null until setButton runs.
     */
    public MeetingRequestImpl(AbstractMailActivity mainView, View view) {
        mView = view;
        mMessageId = 0L;

        mMainView = mainView;
    }

    // Set buttons after view find view.
    public void setButton() {
        mAcceptBtn = (Button) mView.findViewById(R.id.accpet);
        mTentativelyBtn = (Button) mView.findViewById(R.id.tentatively);
        mCancelBtn = (Button) mView.findViewById(R.id.cancel);
        mCalendarDeleteBtn = (Button) mView.findViewById(R.id.delete_calendar);

        // Fails fast with an AssertionFailedError if the layout lacks any of the four buttons,
        // before any listener is attached.
        junit.framework.Assert.assertNotNull("mAcceptBtn should not be NULL", mAcceptBtn);
        junit.framework.Assert.assertNotNull("mTentativelyBtn should not be NULL", mTentativelyBtn);
        junit.framework.Assert.assertNotNull("mCancelBtn should not be NULL", mCancelBtn);
        junit.framework.Assert.assertNotNull("mCalendarDeleteBtn should not be NULL",
                mCalendarDeleteBtn);

        mAcceptBtn.setOnClickListener(this);
        mTentativelyBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);
        // The delete button has its own listener, so it skips the network check and response flow
        // in onClick.
        mCalendarDeleteBtn.setOnClickListener(mCalendarDeleteClickListener);
        // Container for the three response buttons, shown or hidden as one unit by setVisibility
        // and hide.
        mMeetingButtonGroupLayout = (LinearLayout) mView
                .findViewById(R.id.meeting_button_group_layout);
    }

    @Override
    public void onClick(View v) {
        if (mMessageId != 0) {
            // When offline, only a dismissible alert is shown and no response is attempted. The OK
            // handler is empty because the dialog closes by itself.
            if (!UiUtils.isNetworkAvailable(mMainView)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mMainView);
                builder.setTitle(R.string.meeting_title);
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.setMessage(R.string.error_network_disconnect);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }

                });
                builder.setCancelable(true);
                builder.show();
            } else {
                final ContentResolver cr = mMainView.getContentResolver();
                String subject = null;
                // Reads the subject of the current message to send with the response. A null
                // cursor or no row leaves it null, and it is then replaced by an empty string.
                Cursor c = cr.query(EasEmail.Messages.CONTENT_URI, new String[] {
                    "subject"
                }, "_id=" + mMessageId, null, null);
                if (c != null) {
                    try {
                        if (c.moveToFirst()) {
                            subject = c.getString(0);
                        }
                    } finally {
                        c.close();
                    }
                }

                if (subject == null) {
                    subject = "";
                }

                // Once the response action finishes its UI, the callback makes the activity change
                // its list mode with true.
                MeetingResponseAction response = MeetingResponseAction
                        .createEmailMeetingResponse(mMainView, mMessageId, subject,
                                new MeetingResponseAction.IMeetingResponseCallBack() {

                                    @Override
                                    public void finishUi() {
                                        mMainView.onForceChangeListMode(true);
                                    }

                                });

                // The two flags map each button to a response: accept sends (true, false),
                // tentative sends (true, true) and cancel sends (false, false). Any other view
                // sends nothing.
                if (v == mAcceptBtn) {
                    response.sendMeetingResponse(true, false);
                } else if (v == mTentativelyBtn) {
                    response.sendMeetingResponse(true, true);
                } else if (v == mCancelBtn) {
                    response.sendMeetingResponse(false, false);
                }
            }
        }
    }

    private OnClickListener mCalendarDeleteClickListener = new OnClickListener() {

        /**
         * {@inheritDoc}
         */
        @Override
        public void onClick(View view) {

            final ContentResolver cr = mMainView.getContentResolver();

            // The meeting row for the message gives the recurrence id, the base64 global object id
            // and the start time. With no row the calendar work is skipped, but the message is
            // still deleted.
            Cursor c = cr.query(EmailProvider.MeetingRequests.CONTENT_URI, new String[] {
                    "recurrence_id",
                    "global_obj_id",
                    "start_time"
            }, "message_id=" + mMessageId, null,
                    null);

            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        // Set when the uid must be matched by its suffix after the hex prefix
                        // instead of as a whole string.
                        boolean bEncodeGlobalId = false;
                        String recurrenceID = c.getString(0);
                        String globalObjectID = c.getString(1);
                        String startTime = c.getString(2);
                        // Get uid string.
                        byte[] bytes = DecoderUtil.decodeBase64(globalObjectID);
                        // The decoded bytes are kept in two forms: hex text for matching, and
                        // ASCII text used only to test for the vCal-Uid marker.
                        globalObjectID = Utils.toHexString(bytes);
                        String uidString = new String(bytes, "US-ASCII");
                        if (uidString.indexOf("vCal-Uid") != -1) {
                            // For ids with the marker whose hex is longer than 107 characters, the
                            // hex from position 104 onward is decoded as trimmed UTF-8 text.
                            // Shorter marked ids keep the full hex string.
                            if (globalObjectID.length() > 107) {
                                // Unhex
                                globalObjectID = new String(Utils.unHex(globalObjectID.substring(
                                        104, globalObjectID.length())), "UTF-8").trim();
                            }
                        } else {
                            // Other ids drop their first 80 hex characters and are matched by
                            // suffix in deleteCalendar.
                            globalObjectID = globalObjectID.substring(PREFIX_UID_ENCODE_GLOBAL_ID);
                            bEncodeGlobalId = true;
                        }
                        // Converts RFC 3339 text to RFC 2445 form. For example,
                        // 2010-05-01T09:00:00.000Z becomes 20100501T090000Z.
                        if (!TextUtils.isEmpty(startTime)) {
                            Time time = new Time();
                            time.parse3339(startTime);
                            startTime = time.format2445();
                        }
                        deleteCalendar(cr, globalObjectID, bEncodeGlobalId, recurrenceID, startTime);
                    }
                } catch (UnsupportedEncodingException e) {
                    // An encoding failure is only logged; the message below is still deleted.
                    e.printStackTrace();
                } finally {
                    c.close();
                }
                // The message is deleted whenever the meeting query returned a cursor, even if no
                // row or calendar change followed. The list is then refreshed with mode false.
                Uri messageUri = ContentUris.withAppendedId(EasEmail.Messages.CONTENT_URI,
                        mMessageId);
                cr.delete(messageUri, null, null);
                mMainView.onForceChangeListMode(false);
            }
        }

        /**
         * Delete calendar information.
         */
        private void deleteCalendar(ContentResolver cr, String globalObjectID,
                boolean bEncodeGlobalId, String recurrenceID, String startTime) {
            // Stays 0 when no event matches the uid. The later sync and exception steps check for
            // 0 and are skipped.
            long eventId = 0;
            String exceptionStartTime = "";
            // A non-empty recurrence id means a single occurrence is deleted, and its RFC 2445
            // form becomes the exception start time. An empty id means the whole event is deleted.
            if (!TextUtils.isEmpty(recurrenceID)) {
                Time time = new Time();
                time.parse3339(recurrenceID);
                exceptionStartTime = time.format2445();
            }
            String where;
            // substr is 1-based in SQL, so substr(uid, 81) skips exactly the 80 characters removed
            // from globalObjectID, and both sides compare the same suffix.
            if (bEncodeGlobalId) {
                where = "substr(uid," + (PREFIX_UID_ENCODE_GLOBAL_ID + 1)
                        + ")" + "=?";
            } else {
                where = "uid=?";
            }
            String[] whereArgs = new String[] {
                    globalObjectID
            };
            // Only the first matching event's id is kept.
            Cursor c = cr.query(EasCalendar.Events.CONTENT_URI, new String[] {
                    "_id", "recurrence_type",
                    "dtstart"
            }, where, whereArgs, null);

            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        eventId = c.getLong(0);
                    }
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }

            String accountName;
            // The sync needs the default account's email address. If the account is not ready, any
            // other exception occurs, or the address is empty, the method returns before deleting
            // anything.
            try {
                accountName = Account.getDefault(mMainView)
                        .getString("email_address");
            } catch (Account.AccountNotReadyException nre) {
                return;
            } catch (Exception e) {
                return;
            }

            if (TextUtils.isEmpty(accountName)) {
                // Can't fetch account. so just return.
                return;
            }

            // A whole-event delete removes every event row matching the uid. It then syncs the
            // delete only if an event id was found before the delete.
            if (TextUtils.isEmpty(exceptionStartTime)) {
                cr.delete(EasCalendar.Events.CONTENT_URI, where, whereArgs);
                if (eventId != 0) {
                    final PlatformCalendarOperation operator = PlatformCalendarOperation
                            .createDatabaseEmptyOperation(cr, accountName);
                    operator.syncLocalDeleteOperation(eventId, null);
                }
            } else {
                // For an occurrence delete, nothing is changed when no parent event matched.
                final PlatformCalendarOperation operator = PlatformCalendarOperation
                        .createDatabaseEmptyOperation(cr, accountName);
                if (eventId != 0) {
                    // The exception row marks the occurrence as deleted and nulls all its own
                    // fields, so it carries no override data.
                    ContentValues values = new ContentValues();
                    values.put("is_deleted", 1);
                    values.put("event_id", eventId);
                    values.put("exception_start_time", exceptionStartTime);
                    values.putNull("start_time");
                    values.putNull("end_time");
                    values.putNull("subject");
                    values.putNull("body");
                    values.putNull("location");
                    values.putNull("sensitivity");
                    values.putNull("busy_status");
                    values.putNull("all_day_event");
                    values.putNull("reminder");

                    boolean bInsertOrUpdate = true;
                    long exceptionId = 0;
                    // The existing exception is looked up by event and start time.
                    c = cr.query(
                            EasCalendar.Exceptions.CONTENT_URI,
                            new String[] {
                                "eas_exception._id exception_id"
                            },
                            "eas_exception.event_id=? AND exception_start_time='"
                                    + exceptionStartTime + "'",
                            new String[] { String.valueOf(eventId) },
                            null);

                    // An existing exception for this start time is updated in place. Only an
                    // update that changes a row (count non-zero) clears bInsertOrUpdate.
                    try {
                        if (c != null && c.moveToFirst()) {
                            exceptionId = c.getLong(0);
                            Uri uri = ContentUris
                                    .withAppendedId(EasCalendar.Exceptions.CONTENT_URI,
                                            exceptionId);
                            int count = cr.update(uri, values, null, null);
                            if (count != 0) {
                                bInsertOrUpdate = false;
                            }
                            // An existing exception row is updated in place.
                        }
                    } finally {
                        if (c != null) {
                            c.close();
                        }

                        // If an update changed a row, only the events with that exception_id are
                        // deleted. Otherwise a new exception is inserted and the parent event is
                        // marked dirty.
                        if (bInsertOrUpdate) {
                            cr.insert(EasCalendar.Exceptions.CONTENT_URI, values);

                            // values is reused here: clearing it first means the update on the
                            // parent event sets only sync_dirty.
                            values.clear();
                            Uri uri = ContentUris.withAppendedId(EasCalendar.Events.CONTENT_URI,
                                    eventId);
                            values.put("sync_dirty", 1);
                            cr.update(uri, values, null, null);
                        } else if (exceptionId != 0) {
                            cr.delete(EasCalendar.Events.CONTENT_URI, "exception_id="
                                    + exceptionId, null);
                        }
                    }
                    // The deleted occurrence is synced in every case.
                    operator.syncLocalDeleteOperation(eventId, exceptionStartTime);
                }
            }
        }
    };

    /**
     * Returns false if the meeting organizer is the current account.
     */
    public boolean isMeetingValidation() {
        // Parses the organizer of the current message's meeting and compares the first address,
        // ignoring case, with the account email. A missing cursor, row or parsed address all give
        // true.
        final ContentResolver cr = mMainView.getContentResolver();

        Cursor c = cr.query(EmailProvider.MeetingRequests.CONTENT_URI, new String[] {
                "organizer"
        }, "message_id=" + mMessageId, null, null);

        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    String orgnizer = c.getString(0);
                    Address[] address = Address.parse(orgnizer);
                    if (address.length > 0) {
                        ContentValues accountInfo = EasSettings.Accounts.fetchInfo(cr,
                                new String[] {
                                    "email_address"
                                });
                        // Missing account info counts as valid rather than blocking the meeting.
                        if (accountInfo == null) {
                            return true;
                        }
                        String accountEmail = accountInfo
                                .getAsString("email_address");
                        if (address[0].getAddress().equalsIgnoreCase(accountEmail)) {
                            return false;
                        }
                    }
                }
            } finally {
                c.close();
            }
        }
        return true;
    }

    /**
     * Set visibility of meeting buttons.
     * 
     * @param visibility The visibility of buttons.
     */
    public void setVisibility(int visibility) {
        // Type 6 shows the response group at the given visibility and hides delete. Every other
        // type, including the initial -1, hides the group and applies the visibility to the delete
        // button alone.
        if (mMessageType == 6) {
            mMeetingButtonGroupLayout.setVisibility(visibility);
            mCalendarDeleteBtn.setVisibility(View.GONE);
        } else {
            mMeetingButtonGroupLayout.setVisibility(View.GONE);
            mCalendarDeleteBtn.setVisibility(visibility);
        }
    }

    /**
     * Set the message id.
     */
    public void setMessageID(long id) {
        // The id is read at click time, so a new id takes effect on the next click without
        // re-binding any listener.
        mMessageId = id;
    }

    public void setMessageType(int messageType) {
        mMessageType = messageType;
    }

    /**
     * Hide meeting button and calendar delete button.
     */
    public void hide() {
        // Unlike setVisibility, this hides both controls whatever the message type. setButton must
        // have run first.
        mMeetingButtonGroupLayout.setVisibility(View.GONE);
        mCalendarDeleteBtn.setVisibility(View.GONE);
    }
}
