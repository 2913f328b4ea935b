/*
 * Shows a PIN or password prompt, checks the entry against the stored policy password, and on a
 * match returns RESULT_OK with the show-password choice. Each non-empty attempt also stores the
 * failure count in preferences. When local wipe is on and the failure limit (4 to 16) is reached,
 * it disables the buttons and posts a request to mHandler. The handler binds to
 * SyncControllerService and polls once a second until the binder arrives. It then removes the
 * account on a worker thread and finishes with result code 1. A recovery button, shown only when
 * the account policy enables it, starts a recovery service; its done or fail broadcast is received
 * only between onResume and onPause. In check-only mode, Back and Cancel send the user to the home
 * screen.
 */
package com.rentebex.sonyericsson.mail.engine.provision;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.ui.UiUtils;
import com.rentebex.sonyericsson.mail.ui.common.LockTimeActivity;

public class ConfirmLockPasswordActivity extends LockTimeActivity implements
        View.OnClickListener, TextView.OnEditorActionListener, TextWatcher {
    /**
     * Intent extra key for check-only mode, read once in onCreate; when true, Back and Cancel
     * launch the home screen and a correct entry also calls setScreenLock(false).
     */
    public static final String MODE_CHECK_ONLY = "mode_check";

    /**
     * Result extra key that carries whether the show-password box was checked when the correct
     * password was entered.
     */
    public static final String SHOW_PASSWORD = "show_password";

    /**
     * Number of one-second retries the removal request makes while waiting for the service
     * connection before it gives up, unbinds and finishes.
     */
    private static final int BIND_WAIT_SEC = 10;

    /**
     * Milliseconds an error text stays in the header before MSG_ENTER_PASSWORD restores the
     * prompt.
     */
    private static final long ERROR_MESSAGE_TIMEOUT = 3000;

    /**
     * Handler message codes: request account removal (re-posted while binding), removal finished,
     * and restore the prompt header after an error.
     */
    private static final int MSG_REMOVE_ACCOUNT_REQ = 101;

    private static final int MSG_REMOVE_ACCOUNT_DONE = 102;

    private static final int MSG_ENTER_PASSWORD = 103;

    private EditText mPasswordEntry;

    private TextView mHeaderText;

    private Button mCancel;

    private Button mNext;

    private Button mRecovery;

    private CheckBox mShowPassword;

    /**
     * True when the device policy type is above 1; it selects the password wording and the
     * alphabetic keyboard instead of PIN wording and the numeric keyboard.
     */
    private boolean mIsAlpha = false;

    private boolean mCheck = false;

    private SyncControllerService mBoundService;

    private PasswordEntryKeyboardHelper mKeyboardHelper;

    private PasswordEntryKeyboardView mKeyboardView;

    /**
     * Used for the stored password and both failure counters; mPolicy below is used only for the
     * recovery flag.
     */
    private PolicyPreferences mPrefs;

    private PolicyPreferences mPolicy;

    /**
     * Set once the failure limit triggers account removal; after that, handleNext ignores any
     * further entry.
     */
    private boolean removeAccount = false;

    /**
     * Recomputed on every resume from the account policy; it gates the recovery button, its click
     * and the result dialog in the receiver.
     */
    private boolean mRecoveryEnable = false;

    /**
     * Records that bindService was called, so the retry loop binds only once and unbind is paired
     * with it; mBoundService is filled in separately when the connection arrives.
     */
    private boolean mIsBound;

    /**
     * Non-cancelable progress dialog shown while a recovery request is pending; the broadcast
     * receiver or onDestroy dismisses it.
     */
    private ProgressDialog mPdlg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without an intent, mCheck stays false and the screen behaves as a normal confirmation.
        if (intent != null) {
            mCheck = intent.getBooleanExtra(MODE_CHECK_ONLY, false);
        }
        mPrefs = PolicyPreferences.getDefault(this);
        mPolicy = PolicyPreferences.getDefault(this);
        // One dialog instance is built up front so the recovery click and the receiver work on the
        // same object.
        mPdlg = new ProgressDialog(this);
        mPdlg.setCancelable(false);
        mPdlg.setMessage(getString(R.string.password_recovery_sending));

        initViews();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean stop = false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
            // In check-only mode Back is consumed and the home screen is started, so the user does
            // not return to the previous activity; in every other case the default key handling
            // runs.
            if (mCheck) {
                stop = true;
                startActivity(new Intent(Intent.ACTION_MAIN).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addCategory(Intent.CATEGORY_HOME));
            }
            break;
        }
        return stop ? true : super.onKeyDown(keyCode, event);

    }

    /**
     * Sets up the various UI elements.
     */
    private void initViews() {
        setContentView(R.layout.password_lock_activity);
        // FLAG_ALT_FOCUSABLE_IM keeps the system input method out of this window, leaving entry to
        // the embedded keyboard view.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

        mCancel = (Button) findViewById(R.id.cancel_button);

        mNext = (Button) findViewById(R.id.next_button);
        mRecovery = (Button) findViewById(R.id.recovery_button);

        mCancel.setOnClickListener(this);
        mNext.setOnClickListener(this);
        // Next starts disabled; afterTextChanged enables it once the field holds text.
        mNext.setEnabled(false);
        mRecovery.setOnClickListener(this);

        mPasswordEntry = (EditText) findViewById(R.id.password_entry);
        mPasswordEntry.setOnEditorActionListener(this);
        mPasswordEntry.addTextChangedListener(this);

        mKeyboardView = (PasswordEntryKeyboardView) findViewById(R.id.keyboard);
        mHeaderText = (TextView) findViewById(R.id.headerText);
        // Example: policy type 1 gives the PIN header and numeric keyboard mode 1; type 2 or more
        // gives the password header and alphabetic mode 0.
        mIsAlpha = mPrefs.getDevicePolicy().type > 1 ? true
                : false;

        mHeaderText
                .setText(mIsAlpha ? R.string.lockpassword_confirm_your_password_header
                        : R.string.lockpassword_confirm_your_pin_header);

        mKeyboardHelper = new PasswordEntryKeyboardHelper(this, mKeyboardView,
                mPasswordEntry);
        mKeyboardHelper.setVibratePattern(R.array.config_virtualKeyVibePattern);
        // keyboard mode 0 is alphabetic, 1 is numeric
        mKeyboardHelper.setKeyboardMode(mIsAlpha ? 0 : 1);

        mKeyboardView.requestFocus();

        mShowPassword = (CheckBox) findViewById(R.id.show_password);
        // Checked shows the text plainly, unchecked masks it as a password; the cursor is then put
        // back at the end of the text.
        mShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {

                if (mPasswordEntry != null) {
                    if (isChecked) {
                        mPasswordEntry
                                .setInputType(InputType.TYPE_CLASS_TEXT);
                    } else {
                        mPasswordEntry
                                .setInputType(InputType.TYPE_CLASS_TEXT
                                        | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }

                    mPasswordEntry.setSelection(mPasswordEntry.getText()
                            .length());
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();

        mKeyboardView.requestFocus();

        // Pairs with the registration in onResume, so recovery broadcasts are handled only while
        // the screen is in the foreground.
        if (mIntentReceiver != null) {
            unregisterReceiver(mIntentReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        mKeyboardView.requestFocus();

        // Re-read on each resume so a recovery policy change made while paused shows or hides the
        // button.
        if (null != mPolicy) {
            PolicyPreferences.PolicyProperty device = mPolicy.getAccoutPolicy();
            if (null != device && device.recoveryEnable) {
                mRecoveryEnable = true;
            } else {
                mRecoveryEnable = false;
            }
        }

        if (mRecoveryEnable) {
            mRecovery.setVisibility(View.VISIBLE);
        } else {
            mRecovery.setVisibility(View.GONE);
        }

        // Listens only for the done and fail results of the recovery request started from
        // pressPasscodeRecoveryButton.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEND_RECOVERY_DONE");
        filter.addAction("com.rentebex.sonyericsson.mail.intent.action.SEND_RECOVERY_FAIL");
        registerReceiver(mIntentReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mPdlg != null && mPdlg.isShowing()) {
            mPdlg.dismiss();
        }
    }

    /**
     * Empty entries are ignored, as is any entry once removal has started.
     * pref_password_fail_count is the running number of misses; policy_password_fail is the
     * allowed maximum.
     */
    private void handleNext() {
        final String pin = mPasswordEntry.getText().toString();

        if (!TextUtils.isEmpty(pin) && !removeAccount) {
            int passwordCount = mPrefs
                    .getInt("pref_password_fail_count");
            int passwordAttemptCount = mPrefs
                    .getInt("policy_password_fail");

            // On a match the failure count is reset and the caller gets RESULT_OK with the
            // show-password flag.
            if (mPrefs.comparePassword(pin)) {
                if (mCheck) {
                    mPrefs.setScreenLock(false);
                }

                passwordCount = 0;

                Intent intent = new Intent();
                intent.putExtra(SHOW_PASSWORD, mShowPassword.isChecked());
                setResult(RESULT_OK, intent);

                finish();
            } else {
                // Failures are counted only when local wipe is on and the limit is between 4 and
                // 16; otherwise a plain wrong-password message is shown and the stored count is
                // written back unchanged. Example: limit 5, stored count 3: a miss makes it 4, and
                // the header shows 5 - 4 = 1 attempt left; the next miss makes it 5 >= 5 and
                // removal starts.
                if (mPrefs.getBoolean("pref_local_device_wipe")
                        && passwordAttemptCount >= 4
                        && passwordAttemptCount <= 16) {
                    passwordCount++;

                    if (passwordCount >= passwordAttemptCount) {
                        mPrefs.setScreenLock(false);

                        mNext.setEnabled(false);
                        mCancel.setEnabled(false);
                        // A pending prompt-restore message is dropped so it does not overwrite the
                        // removal notice in the header.
                        mHandler.removeMessages(MSG_ENTER_PASSWORD);
                        // if sec password fail count matched, remove account
                        mHandler.sendEmptyMessage(MSG_REMOVE_ACCOUNT_REQ);

                        removeAccount = true;

                        passwordCount = 0;

                        // passwordCount was already reset, so the header is formatted with 0
                        // attempts left.
                        mHeaderText.setText(getString(
                                R.string.lockpassword_need_to_unlock_wrong_for_attempt,
                                passwordCount));
                    } else {
                        showError(getString(
                                R.string.lockpassword_need_to_unlock_wrong_for_attempt,
                                ((passwordAttemptCount - passwordCount))));
                    }
                } else {
                    showError(getString(R.string.lockpassword_need_to_unlock_wrong));
                }
            }

            // finish() does not return, so this still runs after a match and stores 0; after
            // removal starts it also stores 0.
            mPrefs.setInt("pref_password_fail_count", passwordCount);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cancel_button:
            // Cancel always returns RESULT_CANCELED; in check-only mode the home screen is
            // launched first.
            setResult(RESULT_CANCELED);

            if (mCheck) {
                startActivity(new Intent(Intent.ACTION_MAIN).addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_NEW_TASK)
                        .addCategory(Intent.CATEGORY_HOME));
            }
            finish();
            break;

        case R.id.recovery_button:
            // The click is ignored unless the last onResume found recovery enabled.
            if (mRecoveryEnable) {
                pressPasscodeRecoveryButton();
            }
            break;

        case R.id.next_button:
            handleNext();
            break;
        }
    }

    /**
     * Clearing the entry also disables Next through afterTextChanged; the header goes back to the
     * prompt after ERROR_MESSAGE_TIMEOUT.
     */
    private void showError(String msg) {
        mHeaderText.setText(msg);
        mPasswordEntry.setText(null);
        mHandler.sendEmptyMessageDelayed(MSG_ENTER_PASSWORD,
                ERROR_MESSAGE_TIMEOUT);
    }

    /**
     * Asks for confirmation. On yes with no network, only a toast appears. Otherwise it shows the
     * progress dialog and starts the recovery service; the outcome comes back as a broadcast to
     * mIntentReceiver.
     */
    private void pressPasscodeRecoveryButton() {
        AlertDialog.Builder dlg = new AlertDialog.Builder(this);

        dlg.setMessage(R.string.password_recovery_send);
        dlg.setTitle(R.string.password_recovery);
        dlg.setPositiveButton(android.R.string.yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (!UiUtils
                                .isNetworkAvailable(ConfirmLockPasswordActivity.this)) {
                            Toast.makeText(
                                    ConfirmLockPasswordActivity.this,
                                    getString(R.string.error_network_disconnect),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // A dialog still showing from an earlier request is closed before it
                            // is shown again for this one.
                            if (mPdlg.isShowing()) {
                                mPdlg.dismiss();
                            }

                            mPdlg.show();

                            Intent svc = new Intent(
                                    "com.rentebex.sonyericsson.mail.intent.action.SEND_RECOVERY");
                            startService(svc);
                        }
                    }
                });

        dlg.setNegativeButton(android.R.string.no, null);
        dlg.show();
    }

    /**
     * Repeats the policy-dependent setup from initViews, so the header text and keyboard mode
     * follow the current device policy type.
     */
    private void refreshKeyboard() {
        mIsAlpha = mPrefs.getDevicePolicy().type > 1 ? true
                : false;
        mHeaderText
                .setText(mIsAlpha ? R.string.lockpassword_confirm_your_password_header
                        : R.string.lockpassword_confirm_your_pin_header);
        mKeyboardHelper
                .setKeyboardMode(mIsAlpha ? 0 : 1);

        mKeyboardView.requestFocus();
    }

    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        // Only the key-down of Enter submits, so a single press runs handleNext once rather than
        // also on key-up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            handleNext();
            handled = true;
        }
        return handled;
    }

    /**
     * Runs on the main thread; once the activity is finishing, every message is ignored, so no
     * late removal step, timeout or header update touches a closing screen.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isFinishing()) {
                switch (msg.what) {
                case MSG_REMOVE_ACCOUNT_REQ:
                    // Binding is asynchronous, and mBoundService is set later in
                    // onServiceConnected. arg1 counts retries from 0 (sendEmptyMessage): messages
                    // 0 to 9 each re-post with arg1 + 1 after one second, and message 10 unbinds
                    // and finishes, about ten seconds in all.
                    if (mBoundService == null) {
                        bindServiceIfUnbound();
                        if (msg.arg1 < BIND_WAIT_SEC) {
                            sendMessageDelayed(
                                    obtainMessage(MSG_REMOVE_ACCOUNT_REQ,
                                            msg.arg1 + 1, 0), 1000);
                        } else {
                            unbindServiceIfBound();
                            finish();
                        }
                    } else {
                        (new Thread(new Runnable() {
                            public void run() {
                                try {
                                    mBoundService.removeAccount();
                                } finally {
                                    // WARNING: If removeAccount() doesn't work,
                                    // we must make this dialog go away other
                                    // way.
                                    sendEmptyMessage(MSG_REMOVE_ACCOUNT_DONE);
                                }
                            }
                        })).start();

                    }

                    break;

                case MSG_REMOVE_ACCOUNT_DONE:
                    unbindServiceIfBound();
                    // result code 1 tells the caller the account was removed
                    setResult(1);
                    finish();
                    break;
                case MSG_ENTER_PASSWORD:
                    // Restores the prompt after an error message has timed out.
                    mHeaderText
                            .setText(mIsAlpha ? R.string.lockpassword_confirm_your_password_header
                                    : R.string.lockpassword_confirm_your_pin_header);
                    break;
                }
                super.handleMessage(msg);
            }
        }
    };

    /**
     * The cast to LocalBinder yields the service object directly, which works only while the
     * service hands back that binder type in this process.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((SyncControllerService.LocalBinder) service)
                    .getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    /**
     * Called on every retry of the removal request; mIsBound makes only the first call bind.
     */
    private void bindServiceIfUnbound() {
        if (!mIsBound) {
            bindService(new Intent(ConfirmLockPasswordActivity.this,
                    SyncControllerService.class), mConnection,
                    Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }

    private void unbindServiceIfBound() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    /**
     * Done becomes the success text. Fail becomes the error text plus the StatusCode extra, or -1
     * when the extra is missing. Any other action returns without touching the dialog. The result
     * alert and keyboard refresh happen only when recovery is enabled.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFinishing()) {
                String action = intent.getAction();

                String msg = "";
                if ("com.rentebex.sonyericsson.mail.intent.action.SEND_RECOVERY_DONE".equals(action)) {
                    msg = getString(R.string.password_recovery_send_done);
                } else if ("com.rentebex.sonyericsson.mail.intent.action.SEND_RECOVERY_FAIL"
                        .equals(action)) {
                    msg = getString(R.string.error_eas_client_error) + " ("
                            + intent.getIntExtra("StatusCode", -1) + ")";
                } else {
                    return;
                }

                // The progress dialog is closed for both results, even if recovery has since been
                // disabled.
                if (mPdlg != null && mPdlg.isShowing()) {
                    mPdlg.dismiss();
                }

                if (mRecoveryEnable) {
                    if (!TextUtils.isEmpty(msg)) {
                        AlertDialog.Builder dlg = new AlertDialog.Builder(
                                ConfirmLockPasswordActivity.this);

                        dlg.setTitle(R.string.password_recovery);
                        dlg.setPositiveButton(android.R.string.ok, null);
                        dlg.setMessage(msg);

                        dlg.show();
                    }
                    refreshKeyboard();
                }
            }
        }
    };

    @Override
    public void afterTextChanged(Editable s) {
        // Also fires when showError clears the field, so Next turns off until something is typed
        // again.
        mNext.setEnabled(mPasswordEntry.getText().toString().length() > 0);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
