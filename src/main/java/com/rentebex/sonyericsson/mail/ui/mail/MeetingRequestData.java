/*
 * Fills and shows a meeting-request panel inside a message view. The constructor finds the panel's
 * views, and queryMeetingRequest loads the row for a message id from the meeting requests
 * provider, writing the formatted time range and the location. It sets mShowable only when a row
 * is found. show, setVisible and hide then control the panel, and flow starts long text scrolling
 * after a short delay; show reveals the panel only if the last query or setVisible call left
 * mShowable true.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.EmailProvider;

public class MeetingRequestData {
    /**
     * Milliseconds to wait before the text views are selected in flow.
     */
    private static final int DATA_FLOW_DELAY = 500;

    /**
     * True only after queryMeetingRequest finds a row or after setVisible(true); show reveals the
     * panel only while it is set.
     */
    public boolean mShowable = false;

    private Context mContext;
    private LinearLayout mMeetingRequestLayout;
    private TextView mMeetingRequestTime;
    private TextView mMeetingRequestLocation;
    private LinearLayout mMeetingRequestLocationLayout;

    /**
     * Columns read from the meeting requests table; their indices are looked up by name.
     */
    private static final String[] MEETING_PROJECTION = new String[] {
            "message_id", "all_day_event",
            "start_time", "end_time",
            "location",
    };

    public MeetingRequestData(Context context, View view) {
        mContext = context;
        mMeetingRequestLayout = (LinearLayout)view.findViewById(R.id.meeting_request_field);
        mMeetingRequestTime = (TextView)view.findViewById(R.id.meeting_request_time);
        mMeetingRequestLocation = (TextView)view.findViewById(R.id.meeting_request_location);
        mMeetingRequestLocationLayout = (LinearLayout)view.findViewById(R.id.meeting_request_location_layout);
        mShowable = false;
    }

    /**
     * Show meeting request information views.
     */
    public void show() {

        // When the panel is not showable, show leaves its visibility unchanged and flow does
        // nothing.
        if (mShowable) {
            mMeetingRequestLayout.setVisibility(View.VISIBLE);
        }
        flow();
    }

    /**
     * Hide meeting request information views.
     */
    public void hide() {
        mMeetingRequestLayout.setVisibility(View.GONE);
    }

    /**
     * Sets mShowable directly without a query and updates the panel's visibility at once.
     */
    public void setVisible(boolean show) {
        mShowable = show;
        if (show) {
            mMeetingRequestLayout.setVisibility(View.VISIBLE);
        } else {
            mMeetingRequestLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Query meeting request information data from content provider.
     * 
     * @param itemId table messages content provider message id
     */
    public void queryMeetingRequest(long itemId) {
        // Check meeting request table to get the meeting request detail information.
        mShowable = false;
        // An id of 0 skips the query, so mShowable stays false and show will not reveal the panel.
        if (itemId != 0) {
            // The numeric id is concatenated into the selection, and only the first matching row
            // is read.
            Cursor cMeetingRequest = mContext.getContentResolver().query(
                    EmailProvider.MeetingRequests.CONTENT_URI, MEETING_PROJECTION,
                    "message_id" + "=" + itemId, null, null);
            if (cMeetingRequest != null) {
                try {
                    if (cMeetingRequest.moveToFirst()) {
                        String startStr = cMeetingRequest
                                .getString(cMeetingRequest
                                        .getColumnIndexOrThrow("start_time"));
                        String endStr = cMeetingRequest.getString(cMeetingRequest
                                .getColumnIndexOrThrow("end_time"));
                        boolean allDay = false;
                        if (cMeetingRequest.getInt(cMeetingRequest
                                .getColumnIndexOrThrow("all_day_event")) == 1) {
                            allDay = true;
                        }

                        // Start and end are RFC 3339 strings; toMillis(true) ignores the daylight
                        // saving flag of the parsed time when converting.
                        Time time = new Time();
                        time.parse3339(startStr);
                        long begin = time.toMillis(true);
                        time.parse3339(endStr);
                        long end = time.toMillis(true);

                        // All-day events show only the date; timed events add the time, in 24-hour
                        // form when the system is set to it.
                        int flags = DateUtils.FORMAT_NO_NOON;
                        if (allDay) {
                            flags |= DateUtils.FORMAT_SHOW_DATE;
                        } else {
                            flags |= DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE;
                            if (DateFormat.is24HourFormat(mContext)) {
                                flags |= DateUtils.FORMAT_24HOUR;
                            }
                        }
                        String whenString = DateUtils.formatDateRange(mContext, begin, end, flags);
                        // An empty range string leaves the previous time text in place.
                        if (mMeetingRequestTime != null && !TextUtils.isEmpty(whenString)) {
                            mMeetingRequestTime.setText(whenString);
                        }
                        String location = cMeetingRequest.getString(cMeetingRequest
                                .getColumnIndexOrThrow("location"));
                        // The location layout is hidden for an empty or null location so that no
                        // blank row shows.
                        if (mMeetingRequestLocation != null) {
                            if (TextUtils.isEmpty(location)) {
                                mMeetingRequestLocationLayout.setVisibility(View.GONE);
                            } else {
                                mMeetingRequestLocation.setText(location);
                                mMeetingRequestLocationLayout.setVisibility(View.VISIBLE);
                            }

                        }
                        // Set only after all fields are read, so an exception earlier leaves the
                        // panel not showable.
                        mShowable = true;
                    }
                } finally {
                    // Closed in finally so the cursor is released even if a column lookup throws.
                    cMeetingRequest.close();
                }
            }
        }
    }

    /**
     * Start scrolling the meeting request data which is too long to display.
     */
    public void flow() {
        if (mShowable) {
            // Selection is posted after DATA_FLOW_DELAY milliseconds rather than set at once, and
            // each runnable checks its field again when it runs.
            if (mMeetingRequestTime != null) {
                // setSelected is to flow the long TextView
                mMeetingRequestTime.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mMeetingRequestTime != null) {
                            mMeetingRequestTime.setSelected(true);
                        }
                    }
                }, DATA_FLOW_DELAY);
            }
            if (mMeetingRequestLocation != null) {
                mMeetingRequestLocation.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mMeetingRequestLocation != null) {
                            mMeetingRequestLocation.setSelected(true);
                        }
                    }
                }, DATA_FLOW_DELAY);
            }
        }
    }
}
