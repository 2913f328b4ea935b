/*
 * Lets the user view and edit the server's out-of-office auto-reply. On open it asks
 * SyncControllerService for the current settings, and a broadcast receiver fills the form when the
 * GET result arrives. Checkboxes pass enabled states down from the main on/off box to the
 * time-range buttons and the external-reply controls. The date and time picker listeners edit two
 * shared Date objects in place and keep the end after both the start and the present moment. Save
 * reads the form into fields, formats the range as text and issues a SET request, and each request
 * is tracked by a progress dialog whose cancel handler stops the matching job.
 */
package com.rentebex.sonyericsson.mail.ui.mail;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TimePicker;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.GetOofJob;
import com.rentebex.sonyericsson.mail.engine.SetOofJob;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/* This class implements Out Of Office Activity.
 * Out Of Office Activity has
 * - EAS setting fields (OOF state, time range, external people, internal reply message,
 * external people reply message etc).
 * - Set, Get and Cancel functionality.
 */
public class OutOfOfficeActivity extends LockActivity implements
        android.content.DialogInterface.OnDismissListener {
    static final int DATE_DIALOG_ID = 1;
    static final int TIME_DIALOG_ID = 0;

    public static String TAG = OutOfOfficeActivity.class.getSimpleName();

    /**
     * Sent unchanged as the body type of each of the three reply messages in the SET request.
     */
    private static String DEFAULT_BODY_TIME = "TEXT";
    /**
     * Parses the start and end times received from GET and formats those sent by SET; 'T' and 'Z'
     * are quoted literals, so the formatter neither writes nor reads a real zone offset, and the
     * Date values pass through UiUtils time zone conversions on each side instead.
     */
    private static String OOF_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    // Status codes
    private static final int ERROR_ENDTIME_NOT_PRESENT_STARTTIME = -1;
    /**
     * Negative local status codes that only showAlertDialog understands; the picker listeners pass
     * them after moving the end time, -1 for a clash with the start and -2 for an end in the past.
     */
    private static final int ERROR_ENDTIME_NOT_PRESENT_NOWTIME = -2;

    /**
     * Which request is in flight; the progress dialog's cancel handler reads mRunMode to decide
     * whether mGetService or mSetService is cancelled.
     */
    private static int GET_INFO_MODE = 0;
    private static int SET_INFO_MODE = 1;
    private int mRunMode;

    private CheckBox mUseOof;
    private CheckBox mUseTimeBase;
    private Button mStartDateButton;
    private Button mEndDateButton;
    private Button mStartTimeButton;
    private Button mEndTimeButton;
    /**
     * The range being edited. These Date objects are changed in place by the picker callbacks,
     * read by updateTimeControls and Save, and referenced by the click listeners, so replacing
     * either object means rebinding the matching listeners, as the GET handler does.
     */
    private Date mStartTime;
    private Date mEndTime;
    private EditText mInternalMessageEditText;
    private CheckBox mExternalEnabled;
    private RadioButton mExternalKnown;
    private RadioButton mExternalUnknown;
    private EditText mExternalMessageEditText;

    private Button mSaveButton;
    private ProgressDialog mPdlg;

    private TimeClickListener mStartTimeClicklistener;
    private TimeClickListener mEndTimeClicklistener;
    private DateClickListener mStartDateClicklistener;
    private DateClickListener mEndDateClicklistener;

    /**
     * 0 means off, 1 means on with no time range, and 2 means on within the start and end range,
     * as set by getSettingValue; initControls treats any value other than 0 and 1 as the
     * time-range case.
     */
    private int mOofState;
    private boolean mInternalEnabled;
    private boolean mExternalKnownEnabled;
    private boolean mExternalUnknownEnabled;
    private String mInternalReplyMessage;
    private String mExternalKnownReplyMessage;
    private String mExternalUnknownReplyMessage;
    private AlertDialog mErrorDlg;
    private AlertDialog mAlertDlg;
    private SimpleDateFormat mOofDateTimeFormat;

    /**
     * Set by showCancelingDlg after the user cancels a request; while true, a failure broadcast
     * closes or keeps the screen without an error dialog, and that broadcast clears the flag.
     */
    private boolean mIsCancelMode = false;

    private GetOofJob mGetService;
    private SetOofJob mSetService;

    /**
     * Drives the screen from the sync engine's broadcasts. It is registered without a handler, so
     * onReceive runs on the main thread, can touch views directly and only runs after onCreate has
     * returned. StatusCode defaults to 2 when absent, and 1 is treated as success.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            int statusCode = intent.getIntExtra("StatusCode", 2);
            if (action.equals("com.rentebex.sonyericsson.mail.intent.action.GET_OOF_STARTED")) {
            } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.GET_OOF_DONE")) {

                // A missing OofState extra yields -1, which initControls handles like the
                // time-range state.
                mOofState = intent.getIntExtra("OofState", -1);

                String startTime = intent.getStringExtra("OofStartTime");
                if (null != startTime) {
                    try {
                        // Each time is parsed from the UTC text and then moved to local time; a
                        // ParseException leaves the previous value and listener binding in place.
                        mStartTime = mOofDateTimeFormat.parse(startTime);
                        mStartTime = UiUtils.convertLocalTimeZone(mStartTime);
                        // parse returns a new Date object, so both picker listeners are pointed at
                        // it; otherwise they would keep opening on the Date created in onCreate.
                        mStartDateClicklistener.setDate(mStartTime);
                        mStartTimeClicklistener.setTime(mStartTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                String endTime = intent.getStringExtra("OofEndTime");
                if (null != endTime) {
                    try {
                        mEndTime = mOofDateTimeFormat.parse(endTime);
                        mEndTime = UiUtils.convertLocalTimeZone(mEndTime);
                        mEndDateClicklistener.setDate(mEndTime);
                        mEndTimeClicklistener.setTime(mEndTime);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Missing flags read as false and missing messages stay null, which initControls
                // uses to leave the text fields untouched.
                mInternalEnabled = intent.getBooleanExtra("InternalUserMessageEnabled", false);
                mExternalKnownEnabled = intent.getBooleanExtra("ExternalKnownUserMessageEnabled", false);
                mExternalUnknownEnabled = intent.getBooleanExtra("ExternalUnknownUserMessageEnabled", false);
                mInternalReplyMessage = intent.getStringExtra("InternalUserReplyMessage");
                mExternalKnownReplyMessage = intent.getStringExtra("ExternalKnownUserReplyMessage");
                mExternalUnknownReplyMessage = intent.getStringExtra("ExternalUnknownUserReplyMessage");
                // The progress dialog is dropped before initControls so the form becomes usable,
                // and a non-success status is reported only after the form is filled; dismissing
                // that error dialog finishes the activity through onDismiss.
                OutOfOfficeActivity.this.destroyProgressDlg();
                initControls();

                // other error except error_none
                if (statusCode != 1) {
                    showErrorDialog(statusCode);
                }
            } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.GET_OOF_FAILED")) {
                // destroyProgressDlg here also removes the canceling dialog, because
                // showCancelingDlg replaced mPdlg with it. After a user cancel the screen simply
                // closes; otherwise the error dialog closes it when dismissed.
                OutOfOfficeActivity.this.destroyProgressDlg();
                if (mIsCancelMode) {
                    mIsCancelMode = false;
                    finish();
                } else {
                    showErrorDialog(statusCode);
                }
            } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SET_OOF_STARTED")) {
                // The progress dialog for a save is shown on this broadcast rather than by the
                // Save button, so it appears once the job reports that it has started.
                showProgressDlg(getResources().getString(R.string.set_info));
            } else if (action.equals("com.rentebex.sonyericsson.mail.intent.action.SET_OOF_DONE")) {
                // Status 1 closes the screen straight away; any other status shows an error whose
                // dismissal also closes it.
                OutOfOfficeActivity.this.destroyProgressDlg();
                if (statusCode != 1) {
                    showErrorDialog(statusCode);
                } else {
                    finish();
                }
            } else {
                // Reached for SET_OOF_FAILED, the only other registered action. In cancel mode the
                // flag is cleared and the form stays open for another try; otherwise the error
                // dialog closes the screen when dismissed.
                OutOfOfficeActivity.this.destroyProgressDlg();
                if (mIsCancelMode) {
                    mIsCancelMode = false;
                } else {
                    showErrorDialog(statusCode);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered before the network check so that onDestroy, which unregisters
        // it, stays balanced even when the activity closes from the offline dialog.
        registerIntentFilter();
        boolean isConnected = UiUtils.isNetworkAvailable(this);
        if (!isConnected) {
            // When offline on open, no layout is set and no request is made; the only way out is
            // dismissing the alert, which finishes the activity.
            AlertDialog dlg = new AlertDialog.Builder(this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setPositiveButton(android.R.string.yes, null)
                    .setMessage(getResources().getString(R.string.error_network_disconnect))
                    .create();
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    OutOfOfficeActivity.this.finish();
                }
            });
            dlg.show();
        } else {

            setContentView(R.layout.out_of_office);

            // Both ends start at the current moment and are the objects the four picker listeners
            // are built with below; a GET result carrying times replaces them.
            mStartTime = new Date();
            mEndTime = new Date();

            mOofDateTimeFormat = new SimpleDateFormat(OOF_DATE_TIME_FORMAT, Locale.US);

            // The progress dialog is shown before the request is made and mRunMode is set right
            // after; a cancel press can only be handled once onCreate returns, by which time
            // mGetService is assigned.
            showProgressDlg(getResources().getString(R.string.get_info));
            mGetService = SyncControllerService.requestGetOofInfo(this);
            mRunMode = GET_INFO_MODE;

            mStartDateButton = (Button) findViewById(R.id.start_date);
            mStartDateClicklistener = new DateClickListener(mStartTime);
            mStartDateButton.setOnClickListener(mStartDateClicklistener);

            mEndDateButton = (Button) findViewById(R.id.end_date);
            mEndDateClicklistener = new DateClickListener(mEndTime);
            mEndDateButton.setOnClickListener(mEndDateClicklistener);


            mStartTimeButton = (Button) findViewById(R.id.start_time);
            mStartTimeClicklistener = new TimeClickListener(mStartTime);
            mStartTimeButton.setOnClickListener(mStartTimeClicklistener);

            mEndTimeButton = (Button) findViewById(R.id.end_time);
            mEndTimeClicklistener = new TimeClickListener(mEndTime);
            mEndTimeButton.setOnClickListener(mEndTimeClicklistener);

            // initialization controls
            mUseOof = (CheckBox) findViewById(R.id.use_oof);
            mUseTimeBase = (CheckBox) findViewById(R.id.time_base_check);
            mInternalMessageEditText = (EditText) findViewById(R.id.internal_message);
            mExternalMessageEditText = (EditText) findViewById(R.id.external_message);
            mExternalEnabled = (CheckBox) findViewById(R.id.send_external_people_check);
            mExternalKnown = (RadioButton) findViewById(R.id.known_user);
            mExternalUnknown = (RadioButton) findViewById(R.id.unknown_user);
            mSaveButton = (Button) findViewById(R.id.save);
            mSaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Connectivity is checked again at save time; when offline only an alert is
                    // shown, and since this dialog has no dismiss listener the form stays as it
                    // is.
                    boolean isConnected = UiUtils.isNetworkAvailable(OutOfOfficeActivity.this);
                    if (!isConnected) {
                        AlertDialog dlg = new AlertDialog.Builder(OutOfOfficeActivity.this)
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .setPositiveButton(android.R.string.yes, null)
                                .setMessage(getResources().getString(R.string.error_network_disconnect))
                                .create();
                        dlg.show();
                    } else {
                        // convert setting value
                        OutOfOfficeActivity.this.getSettingValue();

                        // getSettingValue has just refreshed the state, flags and messages from
                        // the widgets. The times are converted with UiUtils before formatting
                        // because the pattern appends a literal Z instead of the formatter's own
                        // zone.
                        Date startTime = UiUtils.convertGMTZeroTimeZone(mStartTime);
                        Date endTime = UiUtils.convertGMTZeroTimeZone(mEndTime);

                        // Start and end are sent even when the state is 0 or 1, holding whatever
                        // the form last showed. The known and unknown message extras carry the
                        // same text, because getSettingValue copies it into both.
                        Intent intent = new Intent();
                        intent.putExtra("OofState", mOofState);
                        intent.putExtra("StartTime", mOofDateTimeFormat.format(startTime));
                        intent.putExtra("EndTime", mOofDateTimeFormat.format(endTime));
                        intent.putExtra("InternalEnabled", mInternalEnabled);
                        intent.putExtra("InternalReplyMessage", mInternalReplyMessage);
                        intent.putExtra("InternalBodyType", DEFAULT_BODY_TIME);
                        intent.putExtra("ExternalKnownEnabled", mExternalKnownEnabled);
                        intent.putExtra("ExternalKnownReplyMessage", mExternalKnownReplyMessage);
                        intent.putExtra("ExternalKnownBodyType", DEFAULT_BODY_TIME);
                        intent.putExtra("ExternalUnknownEnabled", mExternalUnknownEnabled);
                        intent.putExtra("ExternalUnknownReplyMessage", mExternalUnknownReplyMessage);
                        intent.putExtra("ExternalUnKnownBodyType", DEFAULT_BODY_TIME);

                        // Only the job handle and mode are kept here; the progress dialog appears
                        // when SET_OOF_STARTED arrives.
                        mSetService = SyncControllerService.requestSetOofInfo(OutOfOfficeActivity.this, intent);
                        mRunMode = SET_INFO_MODE;
                    }
                }
            });

            // Leaves without saving anything.
            Button cancel = (Button) findViewById(R.id.cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OutOfOfficeActivity.this.finish();
                }
            });
        }
    }

    /**
     * Used by the picker listeners after they have moved the end time; for a status other than the
     * two local codes, the dialog shows no message. Unlike showErrorDialog it sets no dismiss
     * listener, so the user stays on the form.
     */
    private void showAlertDialog(int statusCode) {
        mAlertDlg = new AlertDialog.Builder(OutOfOfficeActivity.this)
        .setIcon(android.R.drawable.ic_dialog_alert)
        .setPositiveButton(android.R.string.yes, null).create();
        switch(statusCode) {
        case ERROR_ENDTIME_NOT_PRESENT_STARTTIME:
            mAlertDlg.setMessage(getResources().getString(R.string.error_end_time_later_start_time));
            break;
        case ERROR_ENDTIME_NOT_PRESENT_NOWTIME:
            mAlertDlg.setMessage(getResources().getString(R.string.error_end_time_earlier_now_time));
            break;
        default:
            break;
        }
        mAlertDlg.show();
    }

    /**
     * Shows the error from a GET or SET result, with the text taken from UiUtils for the status
     * code; because this activity is the dismiss listener, closing the dialog in any way finishes
     * the screen.
     */
    private void showErrorDialog(int statusCode) {
        mErrorDlg = new AlertDialog.Builder(OutOfOfficeActivity.this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, null).create();
        mErrorDlg.setMessage(UiUtils.getErrorMessage(this, 6, statusCode));
        mErrorDlg.setOnDismissListener(this);
        mErrorDlg.show();
    }

    /**
     * Serves every error dialog built in showErrorDialog; the offline dialog in onCreate uses its
     * own listener with the same effect.
     */
    @Override
    public void onDismiss(android.content.DialogInterface dialog) {
        OutOfOfficeActivity.this.finish();
    }

    /**
     * Register for the out of office get/set intents
     */
    private void registerIntentFilter() {
        // One filter covers the started, done and failed broadcasts for both GET and SET;
        // onReceive sends any action other than the first five to its failure branch.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.rentebex.sonyericsson.mail.intent.action.GET_OOF_STARTED");
        intentFilter.addAction("com.rentebex.sonyericsson.mail.intent.action.GET_OOF_DONE");
        intentFilter.addAction("com.rentebex.sonyericsson.mail.intent.action.GET_OOF_FAILED");
        intentFilter.addAction("com.rentebex.sonyericsson.mail.intent.action.SET_OOF_STARTED");
        intentFilter.addAction("com.rentebex.sonyericsson.mail.intent.action.SET_OOF_DONE");
        intentFilter.addAction("com.rentebex.sonyericsson.mail.intent.action.SET_OOF_FAILED");

        registerReceiver(mIntentReceiver, intentFilter);
    }

    // keep start time not later than end time and refresh date and time button text
    private void updateTimeControls() {

        // If the end is before the start, the start is pulled back to the end truncated to whole
        // seconds. An end of 10:00:00.750 makes the start 10:00:00.000, which is not after the
        // end, so the order holds afterwards. Both Dates are then shown in the system date and
        // time formats.
        if (mEndTime.before(mStartTime)) {
            mStartTime.setTime(mEndTime.getTime() - (mEndTime.getTime() % 1000));
        }
        DateFormat dateFormat = UiUtils.getSystemDateFormat(this);
        DateFormat timeFormat = UiUtils.getSystemTimeFormatObject(this);

        mStartDateButton.setText(dateFormat.format(mStartTime));
        mEndDateButton.setText(dateFormat.format(mEndTime));
        mStartTimeButton.setText(timeFormat.format(mStartTime));
        mEndTimeButton.setText(timeFormat.format(mEndTime));
    }

    /**
     * These listeners are registered before the state is applied, so the setChecked calls below
     * fire them and pass enabled states down. setChecked only fires them when the checked state
     * actually changes, so the state 0 case also disables the dependent controls explicitly.
     */
    private void initControls() {

        mUseOof.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Turning OOF on re-enables the time and external sections only if their own
                    // boxes are checked, so their earlier choices are kept.
                    mUseTimeBase.setEnabled(true);
                    if (mUseTimeBase.isChecked()) {
                        setTimeBaseControlsEnabled(true);
                    }

                    mExternalEnabled.setEnabled(true);
                    if (mExternalEnabled.isChecked()) {
                        setExternalControlsEnabled(true);
                    }
                    mInternalMessageEditText.setEnabled(true);
                    mInternalMessageEditText.setFocusable(true);
                    mInternalMessageEditText.setFocusableInTouchMode(true);
                } else {
                    // The focused view is captured now and used inside the Runnable; runOnUiThread
                    // runs it at once when already on the main thread. A RuntimeException while
                    // hiding the keyboard, including one from a null focused view, is swallowed so
                    // the controls are still disabled.
                    final View view = getCurrentFocus();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // hide soft keyboard
                                InputMethodManager inputMgr = (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                if (inputMgr != null) {
                                    IBinder bind = view.getWindowToken();
                                    if (bind != null) {
                                        inputMgr.hideSoftInputFromWindow(bind, 0);
                                    }
                                }
                            } catch (RuntimeException re) {
                            }

                            // Turning OOF off also unchecks the time-range box, so a later
                            // re-enable starts without a range.
                            mUseTimeBase.setChecked(false);
                            mUseTimeBase.setEnabled(false);
                            setTimeBaseControlsEnabled(false);

                            mExternalEnabled.setEnabled(false);
                            setExternalControlsEnabled(false);

                            mInternalMessageEditText.setEnabled(false);
                            mInternalMessageEditText.setFocusable(false);
                            mInternalMessageEditText.setFocusableInTouchMode(false);
                        }
                    });
                }
            }
        });
        mUseTimeBase.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setTimeBaseControlsEnabled(true);
                } else {
                    setTimeBaseControlsEnabled(false);
                }
            }
        });
        mExternalEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    setExternalControlsEnabled(true);
                } else {
                    setExternalControlsEnabled(false);
                }
            }
        });

        // Maps the server state onto the checkboxes. 0 turns everything off with the known-sender
        // radio preselected, and 1 is on without a range. Any other value, such as 2 or a missing
        // -1, is on with the range buttons left enabled.
        switch (mOofState) {
            case 0:
                mUseOof.setChecked(false);
                mUseTimeBase.setEnabled(false);
                setTimeBaseControlsEnabled(false);
                mExternalKnown.setChecked(true);
                mExternalEnabled.setEnabled(false);
                setExternalControlsEnabled(false);
                mInternalMessageEditText.setEnabled(false);
                mInternalMessageEditText.setFocusable(false);
                mInternalMessageEditText.setFocusableInTouchMode(false);
                break;
            case 1:
                mUseOof.setChecked(true);
                mUseTimeBase.setChecked(false);
                setTimeBaseControlsEnabled(false);
                break;
            default:
                mUseOof.setChecked(true);
                mUseTimeBase.setChecked(true);
                break;
        }

        // Refreshes the button labels from the times the receiver may just have parsed, and pulls
        // the start back if the server sent an end before it.
        updateTimeControls();

        // Line breaks are converted from CRLF to LF before display, and the cursor is placed after
        // the last character. Only the known-sender text is shown, since the form has a single
        // external message field.
        if (null != mInternalReplyMessage) {
            EditText internalReplyMessage = (EditText) findViewById(R.id.internal_message);
            mInternalReplyMessage = mInternalReplyMessage.replace("\r\n", "\n");
            internalReplyMessage.setText(mInternalReplyMessage);
            internalReplyMessage.setSelection(mInternalReplyMessage.length());
        }

        if (null != mExternalKnownReplyMessage) {
            EditText externalKnownReplyMessage = (EditText) findViewById(R.id.external_message);
            mExternalKnownReplyMessage = mExternalKnownReplyMessage.replace("\r\n", "\n");
            externalKnownReplyMessage.setText(mExternalKnownReplyMessage);
            externalKnownReplyMessage.setSelection(mExternalKnownReplyMessage.length());
        }

        // Applies only when OOF is on. Unknown-sender replies take precedence over known ones when
        // choosing the radio, and checking mExternalEnabled fires its listener to enable the
        // radios and the field. With neither flag set, the section is disabled but its checkbox
        // stays usable.
        if(mOofState != 0) {
            if(mExternalUnknownEnabled) {
                mExternalUnknown.setChecked(true);
                mExternalEnabled.setChecked(true);
            } else if(mExternalKnownEnabled) {
                mExternalKnown.setChecked(true);
                mExternalEnabled.setChecked(true);
            } else {
                mExternalKnown.setChecked(true);
                setExternalControlsEnabled(false);
                mExternalEnabled.setEnabled(true);
            }
        }
    }

    /**
     * Gets setting value and convert
     */
    private void getSettingValue() {
        // use out of office implicates that use internal people
        if (mUseOof.isChecked()) {
            // The state follows the two checkboxes: both checked gives 2 and only the OOF box
            // gives 1. Internal replies are enabled exactly when OOF is on.
            if (mUseTimeBase.isChecked()) {
                mOofState = 2;
            } else {
                mOofState = 1;
            }
            mInternalEnabled = true;
        } else {
            mOofState = 0;
            mInternalEnabled = false;
        }

        EditText internalReplyMessage = (EditText) findViewById(R.id.internal_message);
        mInternalReplyMessage = internalReplyMessage.getText().toString();
        // An empty field is stored as null, so an empty internal message goes out as a null extra.
        if (mInternalReplyMessage.length() <= 0) {
            mInternalReplyMessage = null;
        }

        EditText externalKnownReplyMessage = (EditText) findViewById(R.id.external_message);
        // One external text feeds both the known and the unknown message, and both become null
        // together when it is empty.
        mExternalKnownReplyMessage = mExternalUnknownReplyMessage = externalKnownReplyMessage.getText().toString();
        if (mExternalKnownReplyMessage.length() <= 0) {
            mExternalUnknownReplyMessage = mExternalKnownReplyMessage = null;
        }

        // A checked external box enables known-sender replies in every case and adds unknown
        // senders when that radio is chosen, so the unknown setting implies the known one;
        // initControls reverses this mapping.
        if (mExternalEnabled.isChecked()) {
            if (mExternalUnknown.isChecked()) {
                mExternalUnknownEnabled = true;
            } else {
                mExternalUnknownEnabled = false;
            }
            mExternalKnownEnabled = true;
        } else {
            mExternalKnownEnabled = false;
            mExternalUnknownEnabled = false;
        }
    }

    /**
     * Sets enabled or disabled button date and time.
     * @param isEnabled
     *            - enabled or disabled date and time button.
     */
    private void setTimeBaseControlsEnabled(boolean isEnabled) {
        // Enables or disables all four buttons together; the stored times are kept either way and
        // are still sent on Save.
        if (isEnabled) {
            mStartDateButton.setEnabled(true);
            mEndDateButton.setEnabled(true);
            mStartTimeButton.setEnabled(true);
            mEndTimeButton.setEnabled(true);
        } else {
            mStartDateButton.setEnabled(false);
            mEndDateButton.setEnabled(false);
            mStartTimeButton.setEnabled(false);
            mEndTimeButton.setEnabled(false);
        }
    }

    /**
     * Sets enabled or disabled reply message to external people.
     * @param isEnabled
     *            - enabled or disabled reply message to external people.
     */
    private void setExternalControlsEnabled(boolean isEnabled) {
        // Enabling is applied at once. Disabling goes through a Runnable that first hides the soft
        // keyboard from the focused view, swallowing any RuntimeException, then disables the
        // radios and makes the message field unfocusable.
        if (isEnabled) {
            mExternalKnown.setEnabled(true);
            mExternalUnknown.setEnabled(true);
            mExternalMessageEditText.setEnabled(true);
            mExternalMessageEditText.setFocusable(true);
            mExternalMessageEditText.setFocusableInTouchMode(true);
        } else {
            final View view = getCurrentFocus();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // hide soft keyboard
                        InputMethodManager inputMgr = (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        if (inputMgr != null) {
                            IBinder bind = view.getWindowToken();
                            if (bind != null) {
                                inputMgr.hideSoftInputFromWindow(bind, 0);
                            }
                        }
                    } catch (RuntimeException re) {
                    }

                    mExternalKnown.setEnabled(false);
                    mExternalUnknown.setEnabled(false);
                    mExternalMessageEditText.setEnabled(false);
                    mExternalMessageEditText.setFocusable(false);
                    mExternalMessageEditText.setFocusableInTouchMode(false);
                }
            });
        }
    }


    /**
     * Displays a non-cancelable "canceling" progress dialog and enters cancel mode.
     */
    private void showCancelingDlg() {

        // Replaces mPdlg, so the next destroyProgressDlg, run on a result broadcast, removes this
        // dialog rather than the cancelled one. The user cannot dismiss it, so the screen stays
        // blocked until such a broadcast arrives.
        mPdlg = new ProgressDialog(this);
        mPdlg.setMessage(getResources().getString(R.string.canceling));
        mPdlg.setCancelable(false);
        mPdlg.show();

        mIsCancelMode = true;
    }

    private void showProgressDlg(String message) {
        // Both the Cancel button and the back key cancel the dialog. Cancelling stops the job
        // named by mRunMode and switches to the non-cancelable canceling dialog.
        mPdlg = new ProgressDialog(this);
        mPdlg.setMessage(message);
        mPdlg.setCancelable(true);
        mPdlg.setButton(getResources().getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
            @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                }
        });
        mPdlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
                public void onCancel(DialogInterface dlgInterface) {
                    // GET_INFO_MODE picks mGetService; any other mode picks mSetService.
                    if(mRunMode == GET_INFO_MODE) {
                        mGetService.cancel();
                    } else{
                        mSetService.cancel();
                    }
                    showCancelingDlg();
                }
        });

        if (mPdlg != null) {
            mPdlg.show();
        }
    }

    /**
     * Destroys progress dialog box
     */
    private void destroyProgressDlg() {
        // mPdlg is cleared after dismissing so that onDestroy does not dismiss it again.
        if (mPdlg != null) {
            this.mPdlg.dismiss();
            this.mPdlg = null;
        }
    }

    /**
     * Unregisters mIntentReceiver and dismisses the progress, error and alert dialogs.
     * @see com.rentebex.sonyericsson.mail.ui.common.LockActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Dialogs still showing are dismissed so that none stays attached to the destroyed window;
        // mPdlg is already null when a result removed it through destroyProgressDlg.
        super.onDestroy();

        if (mIntentReceiver != null) {
            unregisterReceiver(mIntentReceiver);
        }

        if (mPdlg != null) {
            mPdlg.dismiss();
        }

        if (mErrorDlg != null) {
            mErrorDlg.dismiss();
        }

        if (mAlertDlg != null) {
            mAlertDlg.dismiss();
        }
    }

    @Override
    public boolean onSearchRequested() {
        return super.onSearchRequested();
    }

    /**
     * Starts the mail search UI
     */
    private void selectSearchMethod() {
        Intent intent = new Intent();
        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.START_SEARCH_MAIL_UI");
        intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Applies a picked date to whichever end of the range the clicked button belongs to, keeping
     * that end's time of day, and then refreshes the labels.
     */
    private class DateListener implements DatePickerDialog.OnDateSetListener{
        View mView;

        public DateListener(View view) {
            mView = view;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            if (mView == mStartDateButton) {
                // The day is set to 1 before the year and month because Date normalises
                // overflowing days. Moving a Date on day 31 to day 15 of a 30-day month without
                // this step would let setMonth produce day 31 of that month, which rolls into the
                // following month, and setDate(15) would then land a month late.
                mStartTime.setDate(1);
                mStartTime.setYear(year-1900);
                mStartTime.setMonth(monthOfYear);
                mStartTime.setDate(dayOfMonth);

                // Moving the start past the end silently drags the end to the same calendar day,
                // keeping the end's time; if that time is earlier, updateTimeControls then pulls
                // the start back to the end.
                if (mEndTime.before(mStartTime)) {
                    mEndTime.setDate(1);
                    mEndTime.setYear(mStartTime.getYear());
                    mEndTime.setMonth(mStartTime.getMonth());
                    mEndTime.setDate(mStartTime.getDate());
                }

            } else {
                mEndTime.setDate(1);
                mEndTime.setYear(year-1900);
                mEndTime.setMonth(monthOfYear);
                mEndTime.setDate(dayOfMonth);

                // An end in the past is moved to tomorrow at the current hour with zero minutes
                // and seconds; getDate()+1 rolls over month ends, so on day 31 of a 31-day month
                // it becomes day 1 of the next. An end still before the start then takes the
                // start's day, and that clash sets the status reported.
                Date nowTime = new Date();
                if (mEndTime.before(mStartTime) || mEndTime.before(nowTime)) {
                    int status = ERROR_ENDTIME_NOT_PRESENT_STARTTIME;
                    if (mEndTime.before(nowTime)) {
                        status = ERROR_ENDTIME_NOT_PRESENT_NOWTIME;
                        mEndTime.setDate(1);
                        mEndTime.setYear(nowTime.getYear());
                        mEndTime.setMonth(nowTime.getMonth());
                        mEndTime.setDate(nowTime.getDate()+1);
                        mEndTime.setHours(nowTime.getHours());
                        mEndTime.setMinutes(0);
                        mEndTime.setSeconds(0);

                    }

                    if (mEndTime.before(mStartTime)) {
                        status = ERROR_ENDTIME_NOT_PRESENT_STARTTIME;
                        mEndTime.setDate(1);
                        mEndTime.setYear(mStartTime.getYear());
                        mEndTime.setMonth(mStartTime.getMonth());
                        mEndTime.setDate(mStartTime.getDate());
                    }



                    showAlertDialog(status);
                }
            }
            updateTimeControls();
        }
    }
    /**
     * Opens a date picker on the current value of the bound Date; because that object is read at
     * click time, the picker reflects edits from earlier picks. Date.getYear counts from 1900,
     * hence the +1900 here and the -1900 in DateListener.
     */
    private class DateClickListener implements View.OnClickListener{
        private Date mDate;

        public DateClickListener(Date date) {

            mDate = date;
        }
        public void setDate(Date date) {
            mDate = date;
        }

        @Override
        public void onClick(View v) {
            new DatePickerDialog(
                    OutOfOfficeActivity.this,
                    new DateListener(v),
                    mDate.getYear() + 1900,
                    mDate.getMonth(),
                    mDate.getDate()).show();
        }
    }

    /**
     * Applies a picked hour and minute to the clicked end of the range with seconds zeroed,
     * keeping the calendar day.
     */
    private class TimeListener implements TimePickerDialog.OnTimeSetListener{
        private final View mView;

        public TimeListener(View view) {
            mView = view;
        }

        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            if (mView == mStartTimeButton) {
                mStartTime.setHours(hourOfDay);
                mStartTime.setMinutes(minute);
                mStartTime.setSeconds(0);

                // When the new start passes the end, the end copies the start's clock time; if the
                // end is on an earlier day it is still before the start, and updateTimeControls
                // pulls the start back to it.
                if (mEndTime.before(mStartTime)) {
                    mEndTime.setHours(mStartTime.getHours());
                    mEndTime.setMinutes(mStartTime.getMinutes());
                    mEndTime.setSeconds(mStartTime.getSeconds());
                }
            } else {
                mEndTime.setHours(hourOfDay);
                mEndTime.setMinutes(minute);
                mEndTime.setSeconds(0);

                // Runs the same past and start checks as for dates: an end in the past becomes
                // tomorrow at the current hour, and an end still before the start takes the
                // start's hour, minute and second. The later check decides the status shown.
                Date nowTime = new Date();
                if (mEndTime.before(mStartTime) || mEndTime.before(nowTime)) {
                    int status = ERROR_ENDTIME_NOT_PRESENT_STARTTIME;
                    if (mEndTime.before(nowTime)) {
                        status = ERROR_ENDTIME_NOT_PRESENT_NOWTIME;
                        mEndTime.setDate(1);
                        mEndTime.setYear(nowTime.getYear());
                        mEndTime.setMonth(nowTime.getMonth());
                        mEndTime.setDate(nowTime.getDate()+1);
                        mEndTime.setHours(nowTime.getHours());
                        mEndTime.setMinutes(0);
                        mEndTime.setSeconds(0);

                    }

                    if (mEndTime.before(mStartTime)) {
                        status = ERROR_ENDTIME_NOT_PRESENT_STARTTIME;
                        mEndTime.setHours(mStartTime.getHours());
                        mEndTime.setMinutes(mStartTime.getMinutes());
                        mEndTime.setSeconds(mStartTime.getSeconds());
                    }

                    showAlertDialog(status);
                }
            }
            updateTimeControls();
        }
    }

    /**
     * Opens a time picker on the bound Date's hour and minute, in 24-hour mode when the system
     * setting asks for it.
     */
    private class TimeClickListener implements View.OnClickListener{
        private Date mTime;

        public TimeClickListener(Date date) {

            mTime = date;
        }
        public void setTime(Date date) {
            mTime = date;
        }

        @Override
        public void onClick(View v) {
            new TimePickerDialog(OutOfOfficeActivity.this,
                    new TimeListener(v),
                    mTime.getHours(),
                    mTime.getMinutes(),
                    android.text.format.DateFormat.is24HourFormat(OutOfOfficeActivity.this)).show();
        }
    }

}
