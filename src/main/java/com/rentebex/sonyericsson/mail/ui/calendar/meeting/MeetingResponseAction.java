/*
 * Lets an activity answer a meeting invitation with accept, tentative or decline, and sends every
 * answer through one choice dialog before handing it to a MeetingResponseMime built for either a
 * mail item or a calendar event. The inner UI helper wires three buttons found in the activity's
 * layout, and setUI must run before those buttons react. Accept and tentative go straight to the
 * choice dialog. Cancel loads the event row, asks whether to delete it, and then reaches the same
 * dialog as a decline. After any option in that dialog is taken, the builder acts and the caller's
 * finishUi callback runs.
 */
package com.rentebex.sonyericsson.mail.ui.calendar.meeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.platform.EasCalendar;

import junit.framework.Assert;

public class MeetingResponseAction {
    /**
     * Callback run once a response option has been carried out, so the host can close its screen.
     */
    public interface IMeetingResponseCallBack {
        void finishUi();
    };
    /**
     * Passed to the composer by moveToComposer to tell it which constructor produced this action;
     * MEETING_CALENDAR_TYPE marks the event-based one.
     */
    public static final int MEETING_EMAIL_TYPE = 0;
    public static final int MEETING_CALENDAR_TYPE = 1;
    /**
     * Position picked in the repeating-delete list, or -1 while nothing is picked; reset each time
     * the repeating dialog opens.
     */
    private int mWhichDelete;
    private final int mMeetingType;
    private Activity mActivity;
    private MeetingResponseMime mBuilder;
    private long mItemID;
    private String mExceptionTime;
    private IMeetingResponseCallBack mFinishUi;
    private String mEventName;

    /**
     * OK on the single-event delete dialog sends a decline, with accept and tentative both false,
     * and no delete scope (-1).
     */
    private DialogInterface.OnClickListener mDeleteNormalDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int button) {
            sendMeetingResponse(false, false, -1);
        }
    };

    /**
     * For single-choice items the button argument is the tapped row's position rather than a
     * button constant, so it can be kept as the delete type.
     */
    private DialogInterface.OnClickListener mDeleteListListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int button) {
            // Store the selected item.
            mWhichDelete = button;
        }
    };

    /**
     * OK with no row picked only closes the dialog; otherwise the picked position goes on with the
     * decline as its delete type.
     */
    private DialogInterface.OnClickListener mDeleteRepeatingDialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int button) {
            if (mWhichDelete != -1) {
                sendMeetingResponse(false, false, mWhichDelete);
            }
        }
    };

    /**
     * Mail-item variant: leaves mExceptionTime null and gives the builder only the item id.
     */
    private MeetingResponseAction(Activity activity, long _id, String eventName, IMeetingResponseCallBack finishUi) {
        mItemID = _id;
        mActivity = activity;
        mEventName = eventName;
        mFinishUi = finishUi;
        mMeetingType = MEETING_EMAIL_TYPE;

        mBuilder = MeetingResponseMime.createMailBuilder(mActivity, mItemID, finishUi);
    };

    /**
     * Calendar-event variant: the exception time and the start and end times are handed to the
     * builder along with the id.
     */
    private MeetingResponseAction(Activity activity, long _id, String exceptionID, String eventName, long startTime, long endTime, IMeetingResponseCallBack finishUi) {
        mItemID = _id;
        mActivity = activity;
        mExceptionTime = exceptionID;
        mEventName = eventName;
        mMeetingType = MEETING_CALENDAR_TYPE;
        mFinishUi = finishUi;

        mBuilder = MeetingResponseMime.createCalendarBuilder(mActivity, mItemID, mExceptionTime, startTime, endTime);
    };

    /**
     * Public entry for a plain reply; -1 means no delete scope.
     */
    public void sendMeetingResponse(boolean accept, boolean tentatively) {
        sendMeetingResponse(accept, tentatively, -1);
    }

    /**
     * deleteType is -1 for replies and single-event deletes, or the picked repeating-delete
     * position; the three items arrive in onClick as positions 0, 1 and 2.
     */
    private void sendMeetingResponse(final boolean accept, final boolean tentatively, final int deleteType) {
        new AlertDialog.Builder(mActivity).setTitle(R.string.meeting_response_dialog)
                .setItems(
                        new String[] { mActivity.getString(R.string.meeting_response_send_now),
                                mActivity.getString(R.string.meeting_response_edit_before_send),
                                mActivity.getString(R.string.meeting_response_no_send_response) }, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {

                                // Must run before appendPrefixSubject, which takes its prefix from
                                // the flags stored here; e.g. accept=true, tentatively=false and
                                // event "Review" give "Accepted:Review".
                                mBuilder.setUiAction(deleteType, accept, tentatively);
                                mBuilder.setSubject(mBuilder.appendPrefixSubject(mEventName));

                                // Any position other than 0 or 1, that is the third item, records
                                // the response without sending mail.
                                if (which == 0) {
                                    mBuilder.buildAndSend();
                                } else if (which == 1) {
                                    mBuilder.moveToComposer(mMeetingType);
                                } else {
                                    mBuilder.buildNoSendMail();
                                }
                                // Reached after every option, so the screen closes even when
                                // buildAndSend found nothing to send.
                                mFinishUi.finishUi();
                            }

                        }).create().show();
    }

    /**
     * Static, so a screen can hide the button group without creating an action.
     */
    public static void hide(Activity activity) {
        activity.findViewById(R.id.meeting_button_group_layout).setVisibility(View.GONE);
    }

    /**
     * The cursor must sit on an event row; getColumnIndexOrThrow throws IllegalArgumentException
     * if rrule or exception_id is absent.
     */
    public void deleteMeetingResponse(Cursor c) {
        int RRULE_INDEX = c.getColumnIndexOrThrow("rrule");
        int EXCEPTION_ID_INDEX = c.getColumnIndexOrThrow("exception_id");
        String sRRule = c.getString(RRULE_INDEX);
        long sExceptionId = c.getLong(EXCEPTION_ID_INDEX);

        // Both conditions must hold for the plain dialog; an rrule or a nonzero exception_id on
        // its own leads to the repeating dialog.
        if ((sRRule == null) && (sExceptionId == 0)) {
            // This is a regular appointment, display regular dialog.
            new AlertDialog.Builder(mActivity).setTitle(R.string.delete_title).setMessage(R.string.delete_this_event_title)
                    .setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, mDeleteNormalDialogListener)
                    .setNegativeButton(android.R.string.cancel, null).show();

        } else {
            // This is a recurring appointment, display repeating dialog.
            mWhichDelete = -1;
            // mWhichDelete was reset just above so a row picked in an earlier dialog cannot carry
            // over, and the list starts with no row checked (-1).
            new AlertDialog.Builder(mActivity).setTitle(R.string.delete_title).setIcon(android.R.drawable.ic_dialog_alert)
                    .setSingleChoiceItems(R.array.delete_repeating_labels, -1, mDeleteListListener)
                    .setPositiveButton(android.R.string.ok, mDeleteRepeatingDialogListener).setNegativeButton(android.R.string.cancel, null)
                    .show();
        }
    }

    public static MeetingResponseAction createMeetingResponse(Activity activity, long _id, String exceptionID, String eventName, long startTime,
            long endTime, IMeetingResponseCallBack finishUi) {
        return new MeetingResponseAction(activity, _id, exceptionID, eventName, startTime, endTime, finishUi);
    }

    public static MeetingResponseAction createEmailMeetingResponse(Activity activity, long _id, String eventName, IMeetingResponseCallBack finishUi) {
        return new MeetingResponseAction(activity, _id, eventName, finishUi);
    }

    /**
     * Looks the buttons up again and re-attaches listeners on each call, then shows the group when
     * bUse is true and hides it otherwise.
     */
    public void setUI(boolean bUse) {
        mUI.setUI();

        if(bUse) {
            mUI.show();
        } else {
            mUI.hide();
        }
    }

    /**
     * Created with the instance, but holds no views until setUI binds them.
     */
    private UI mUI = new UI();

    private class UI implements View.OnClickListener {
        private Button mAcceptBtn;
        private Button mTentativelyBtn;
        private Button mCancelBtn;
        public LinearLayout mMeetingButtonGroupLayout;

        /**
         * The Assert calls throw AssertionFailedError if the layout lacks any of the three
         * buttons, before any listener is attached.
         */
        public void setUI() {
            mAcceptBtn = (Button) mActivity.findViewById(R.id.accpet);
            mTentativelyBtn = (Button) mActivity.findViewById(R.id.tentatively);
            mCancelBtn = (Button) mActivity.findViewById(R.id.cancel);

            Assert.assertNotNull("mAcceptBtn should not be NULL", mAcceptBtn);
            Assert.assertNotNull("mTentativelyBtn should not be NULL", mTentativelyBtn);
            Assert.assertNotNull("mCancelBtn should not be NULL", mCancelBtn);

            mAcceptBtn.setOnClickListener(this);
            mTentativelyBtn.setOnClickListener(this);
            mCancelBtn.setOnClickListener(this);

            // Not asserted, so show and hide check it for null.
            mMeetingButtonGroupLayout = (LinearLayout) mActivity.findViewById(R.id.meeting_button_group_layout);
        }

        /**
         * Matches the clicked view by identity against the bound buttons; any other view is
         * ignored.
         */
        public void onClick(View v) {
            if (v == mAcceptBtn) {
                sendMeetingResponse(true, false, -1);
            } else if (v == mTentativelyBtn) {
                // Tentative is sent as accept=true plus tentatively=true, a pair getResponseString
                // maps to TENTATIVE.
                sendMeetingResponse(true, true, -1);
            } else if (v == mCancelBtn) {

                // Cancel needs the event's rrule and exception_id to choose a delete dialog, so
                // the row with this item id is loaded.
                ContentResolver cr = mActivity.getContentResolver();
                Cursor c = cr.query(EasCalendar.Events.CONTENT_URI, null, "_id=" + mItemID, null, null);
                if (c != null) {
                    try {
                        // An empty result shows no dialog and nothing else happens.
                        if (c.moveToFirst()) {
                            deleteMeetingResponse(c);
                        }
                    } finally {
                        // Closing here is fine because deleteMeetingResponse reads both values
                        // before returning and the dialogs never touch the cursor.
                        c.close();
                    }
                }
            }
        }

        public void show() {
            if (mMeetingButtonGroupLayout != null) {
                mMeetingButtonGroupLayout.setVisibility(View.VISIBLE);
            }
        }

        public void hide() {
            if (mMeetingButtonGroupLayout != null) {
                mMeetingButtonGroupLayout.setVisibility(View.GONE);
            }
        }

    }

}
