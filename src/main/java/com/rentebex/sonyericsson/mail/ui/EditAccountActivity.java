/*
 * Lets the user edit or remove the single stored sync account. Saved settings are read from the
 * first EasSettings.Accounts row into the form; Save validates the fields, checks the network, and
 * passes the form values to Account.Manager.verify with mHandler. The handler then drives the rest
 * by message code: a verified result is merged with the account uuid and passed to modify, a
 * failure shows an error or a certificate warning, and a finished modify closes the screen. Remove
 * binds SyncControllerService, waits for the connection, removes the account on a worker thread,
 * then resets preferences, certificates and provisioning. A single progress dialog, mPdlg, is
 * shared by these paths, and each path dismisses it.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.Account;
import com.rentebex.sonyericsson.mail.engine.Password;
import com.rentebex.sonyericsson.mail.engine.SyncControllerService;
import com.rentebex.sonyericsson.mail.engine.Utils;
import com.rentebex.sonyericsson.mail.engine.provision.WrapProvisionSettings;
import com.rentebex.sonyericsson.mail.platform.EasConstants;
import com.rentebex.sonyericsson.mail.platform.EasSettings;
import com.rentebex.sonyericsson.mail.smime.SMimeManager;
import com.rentebex.sonyericsson.mail.ui.common.LockActivity;

import java.security.cert.X509Certificate;
import java.util.Properties;

public final class EditAccountActivity extends LockActivity {
    private static final String TAG = EditAccountActivity.class.getSimpleName();

    private SyncControllerService mBoundService;
    private EditText mEmailAddr;
    private EditText mUserId;
    private EditText mPassword;
    private EditText mDomain;
    private EditText mServerAddr;
    private CheckBox mUseSsl;
    private CheckBox mUseClientCertificate;
    private ProgressDialog mPdlg;
    /**
     * Holds the SSL checkbox state, read in handleFailure just before the error dialog is built
     * and written back to the checkbox right after it.
     */
    private boolean mSslChecked;
    private AlertDialog mSslAlertDlg;
    private AlertDialog mViewCertDlg;
    /**
     * Created in onCreate. The client-certificate button opens its dialog, activity results are
     * forwarded to it, and onDestroy destroys it.
     */
    private ClientCertificateSetupUi mClientCertificate; 
    /**
     * True from the moment bindService is requested until unbindService is called, so binding and
     * unbinding each happen at most once per pairing, even before the connection callback has
     * arrived.
     */
    private boolean mIsBound;

    /**
     * Number of one-second retries the remove request makes while waiting for the service
     * connection before it gives up and closes the screen.
     */
    private static final int BIND_WAIT_SEC = 10;
    private static final int MSG_REMOVE_ACCOUNT_REQ = 101;
    private static final int MSG_REMOVE_ACCOUNT_DONE = 102;

    /**
     * Binding is asynchronous, so mBoundService stays null until onServiceConnected runs. The
     * remove flow polls for it to become non-null.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((SyncControllerService.LocalBinder)service).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after finish() are dropped, so no dialog is shown on a closing
            // activity and no second cleanup runs.
            if (isFinishing()) {
                Log.w(TAG, "isFinishing - msg discarded");
                return;
            }

            switch (msg.what) {
            // Codes 3, 0 and -1 come from the Account.Manager calls that were given this handler.
            // Code 0 carries the verified Properties in obj, and -1 carries a status in arg1.
            case 3:
                handleModified();
                break;
            case 0:
                handleVerified(msg);
                break;
            case -1:
                handleFailure(msg);
                break;
            case MSG_REMOVE_ACCOUNT_REQ:
                // arg1 counts the retries. The first request comes from sendEmptyMessage with arg1
                // 0, then each retry is resent one second later with arg1 + 1. If arg1 is still
                // below 10 with no service, the wait goes on, so the 10th resend, with arg1 10, is
                // the one that gives up after about ten seconds.
                if (mBoundService == null) {
                    bindServiceIfUnbound();
                    if (msg.arg1 < BIND_WAIT_SEC) {
                        sendMessageDelayed(obtainMessage(MSG_REMOVE_ACCOUNT_REQ, msg.arg1 + 1, 0), 1000);
                    } else {
                        if (mPdlg != null) {// set progress dialog off.
                            mPdlg.dismiss();
                        }
                        Log.e(TAG, "Service binding timeouted");
                        unbindServiceIfBound();
                        finish();// forced exit.
                    }
                } else {
                    // removeAccount runs off the UI thread. The finally block posts DONE even if
                    // it throws, so the local cleanup and finish() still happen.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                mBoundService.removeAccount();
                            } finally {
                                sendEmptyMessage(MSG_REMOVE_ACCOUNT_DONE);
                            }
                        }
                    }).start();
                }
                break;
            case MSG_REMOVE_ACCOUNT_DONE:
                // The service is released first, then the local preferences, S/MIME certificates
                // and provisioning settings are reset, and the screen closes.
                unbindServiceIfBound();
                resetPreferenceValue();
                removeInstalledCerts();
                resetProvisionDatas();
                finish();
                break;
            }
            super.handleMessage(msg);
        }
    };

    private void handleVerified(Message msg) {
        if (mPdlg != null) {
            mPdlg.dismiss();
        }
        try {
            Account account = Account.getDefault(this);
            Account.Manager accountManager =
                new Account.Manager(this);
            // obj must be the Properties built in requestModifyAccount. The account_uuid of the
            // current default account is added so modify receives the existing account's identity
            // along with the edited values.
            Properties accountInfo = (Properties)msg.obj;
            accountInfo.setProperty("account_uuid",
                account.getString("account_uuid"));
            accountManager.modify(account, accountInfo, mHandler);
            // cancel notification
            NotificationManager nm =
                (NotificationManager)getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // After a successful verification the password alert notification is removed.
            nm.cancel(EasConstants.NotificationIds.PASSWORD_ENGINE_ALERT);
        } catch (Account.AccountNotReadyException e) {
            e.printStackTrace();
        }
    }

    private void handleModified() {
        // Account modified.
        if (mPdlg != null) {
            mPdlg.dismiss();
        }
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void handleFailure(Message msg) {
        if (mPdlg != null) {
            mPdlg.dismiss();
        }
        int status = msg.arg1;
        // Status -4 shows the certificate warning with obj as the certificate array. Any other
        // status gets an error dialog and puts focus back on the password field.
        if (status == -4) {
            runSslAlertDialog(msg.obj);
        } else {
            // The SSL checkbox value is captured before the dialog and set again afterwards, so
            // the user's choice stays as it was.
            mSslChecked = mUseSsl.isChecked();
            showFailureDialog(status);
            mUseSsl.setChecked(mSslChecked);
            mPassword.requestFocus();
        }
    }
    /**
     * Shows the security warning for the server certificates. Continue installs them and retries
     * the save, View certificate opens the detail dialog, and Cancel only closes the warning.
     * Nothing is shown when no certificates are passed.
     */
    private void runSslAlertDialog(Object msg) {

        if (mPdlg.isShowing())
            mPdlg.dismiss();
        if (msg != null) {
            View warningsView =
                LayoutInflater.from(EditAccountActivity.this).inflate(
                    R.layout.ssl_warnings, null);
            final Object certs = msg;
            mSslAlertDlg =
                new AlertDialog.Builder(EditAccountActivity.this).setTitle(
                    R.string.security_warning).setIcon(
                        android.R.drawable.ic_dialog_alert).setView(
                            warningsView).setPositiveButton(
                                R.string.button_continue,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                        int which) {
                                        // The certificates are installed before
                                        // requestModifyAccount runs, so the repeated verification
                                        // can go through the certificate check that failed before.
                                        Utils.installCertificates(
                                            EditAccountActivity.this,
                                            (X509Certificate[])certs);
                                        requestModifyAccount();
                                    }
                                }).setNeutralButton(
                R.string.view_certificate,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // This dialog's OK button calls runSslAlertDialog again, so the user can
                        // switch between details and warning until choosing Continue or Cancel.
                        viewCertificateDialog(certs);
                    }
                }).setNegativeButton(
                    android.R.string.cancel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // cancel. do not start.
                        }
                    }).create();
            if (mSslAlertDlg != null)
                mSslAlertDlg.show();
        }
    }

    private void viewCertificateDialog(Object msg) {
        if (msg != null) {
            final Object certs = msg;
            View certDetailView =
                LayoutInflater.from(EditAccountActivity.this).inflate(
                    R.layout.certificate_view, null);

            mViewCertDlg =
                new AlertDialog.Builder(EditAccountActivity.this).setTitle(
                    R.string.ssl_certificate).setIcon(
                        R.drawable.ic_dialog_certificate_partially_secure)
                        .setView(certDetailView)
                        .setCancelable(true)
                        .setPositiveButton(
                            getResources().getString(android.R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                    int which) {
                                    runSslAlertDialog(certs);
                                }
                            }).create();

            mViewCertDlg.show();
            // The detail text is filled in after show(), into the view the dialog already
            // contains.
            UiUtils.setCertAlertMsg(certDetailView, msg);
        }
    }

    /**
     * The message text comes from UiUtils.getErrorMessage for the given status. The OK button just
     * closes the dialog.
     */
    private void showFailureDialog(int status) {
        // Error dialog
        AlertDialog dlg =
            new AlertDialog.Builder(EditAccountActivity.this).setIcon(
                android.R.drawable.ic_dialog_alert).setPositiveButton(
                    android.R.string.ok, null).setMessage(
                        UiUtils.getErrorMessage(this, 0, status)).create();
        dlg.show();        
    }
    
    private void bindServiceIfUnbound() {
        if (!mIsBound) {
            // BIND_AUTO_CREATE starts the service if needed. The flag is set at once, before the
            // connection arrives.
            bindService(new Intent(EditAccountActivity.this, SyncControllerService.class), mConnection, Context.BIND_AUTO_CREATE);
            mIsBound = true;
        }
    }
    private void unbindServiceIfBound() {
        if (mIsBound) {
            unbindService(mConnection);
            mIsBound = false;
        }
    }

    private void resetPreferenceValue() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor e = preferences.edit();
        // These preference keys are reset on account removal. commit() writes them synchronously,
        // before the cleanup goes on.
        e.putLong("pref_sever_version_checked", 0);
        //Contacts sorting
        e.putBoolean("preference_contacts_sort_save", false);
        //Mail filter
        e.putBoolean("preference_mail_sort_flag_save", false);
        e.commit();
    }
    private void removeInstalledCerts() {
        // Remove Installed Certificates.
        if (SMimeManager.getInstance().existUserCertificate(this)) {
            SMimeManager mSMimeManager = SMimeManager.getInstance();
            if (mSMimeManager.deleteCertificateAll(EditAccountActivity.this) == true) {
                Log.w(TAG, "delete installed-certificates");
            }
        }
    }

    private void resetProvisionDatas() {
        // Reset provision settings to their defaults.
        WrapProvisionSettings wps = new WrapProvisionSettings(this, false);
        wps.setDefault();
    }

    private boolean inputValidation() {
        boolean bResult = false;
        // string check.
        Animation shake =
            AnimationUtils.loadAnimation(EditAccountActivity.this, R.anim.shake);
        // Fields are checked in order: email, user id, password. Only the first empty one shakes,
        // gets an alert and takes focus. Domain and server may be empty.
        if (mEmailAddr.getText().toString().length() == 0) {
            mEmailAddr.startAnimation(shake);
            showAlertDialog(mEmailAddr);
            mEmailAddr.requestFocus();
        } else if (mUserId.getText().toString().length() == 0) {
            mUserId.startAnimation(shake);
            showAlertDialog(mUserId);
            mUserId.requestFocus();
        } else if (mPassword.getText().toString().length() == 0) {
            mPassword.startAnimation(shake);
            showAlertDialog(mPassword);
            mPassword.requestFocus();
        } else {
            bResult = true;
        }
        return bResult;
    }
    private void showAlertDialog(View view) {
        int messageID;
        // The message is chosen by comparing view identity. Any view other than the user id or
        // password field, including the email field, gets the email-address message.
        if (view.equals((View)mUserId)) {
            messageID = R.string.alert_check_userid;
        } else if (view.equals((View)mPassword)) {
            messageID = R.string.alert_check_password;
        } else {
            messageID = R.string.alert_check_email_addr;
        }
        AlertDialog dlgAlm =
            new AlertDialog.Builder(EditAccountActivity.this).setIcon(
                android.R.drawable.ic_dialog_alert).setPositiveButton(
                    android.R.string.yes, null).setMessage(messageID).create();
        dlgAlm.show();
    }
    private boolean initialize() {
        mEmailAddr = (EditText) findViewById(R.id.edit_account_address);
        mUserId = (EditText) findViewById(R.id.edit_account_userID);
        mPassword = (EditText) findViewById(R.id.edit_account_password);
        mDomain = (EditText) findViewById(R.id.edit_account_domain);
        mServerAddr = (EditText) findViewById(R.id.edit_account_server);
        mUseSsl = (CheckBox) findViewById(R.id.edit_account_use_ssl);
        mUseClientCertificate = (CheckBox) findViewById(R.id.edit_account_use_client_certificate); 

        // Removal asks for confirmation. It starts only if an account row still exists, by showing
        // the progress dialog and posting MSG_REMOVE_ACCOUNT_REQ with arg1 0.
        Button remove = (Button) findViewById(R.id.edit_account_remove);
        remove.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    new AlertDialog.Builder(EditAccountActivity.this).setIcon(
                        android.R.drawable.ic_dialog_alert).setTitle(
                            R.string.account_settings_remove_account_title).setMessage(R.string.account_will_be_deleted).setPositiveButton(
                                android.R.string.ok, new AlertDialog.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (EasSettings.Accounts.exists(getContentResolver())) {
                                            if (mPdlg != null) {
                                                mPdlg.setMessage(getString(R.string.remove_account_progress_msg));
                                                mPdlg.show();
                                            }
                                            mHandler.sendEmptyMessage(MSG_REMOVE_ACCOUNT_REQ);
                                        }
                                    } 
                                }
                            ).setNegativeButton(android.R.string.cancel, null).create().show();
                    
                }
            });

        Button save = (Button) findViewById(R.id.edit_account_save);
        save.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    requestModifyAccount();
                }
            });

        Button cancel = (Button) findViewById(R.id.edit_account_cancel);
        cancel.setOnClickListener(
            new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });

        Button client_certificate = (Button)findViewById(R.id.client_certificate);
        if (client_certificate != null) {
           client_certificate.setOnClickListener(
               new View.OnClickListener() {
                   public void onClick(View v) {
                       mClientCertificate.runClientCertificateDialog();
                   }
               });
        }

        // The client-certificate checkbox and button are enabled exactly when SSL is checked.
        mUseSsl.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Button btn = (Button)findViewById(R.id.client_certificate); 
                if (isChecked) {
                    mUseClientCertificate.setEnabled(true);
                    btn.setEnabled(true);
                } else {
                    mUseClientCertificate.setEnabled(false);
                    btn.setEnabled(false);
                }
            }
        });

        // get saved_items.
        ContentResolver cr = this.getContentResolver();
        // Only the first account row is used. Without a row the method returns false and onCreate
        // closes the screen.
        Cursor c =
            cr.query(EasSettings.Accounts.CONTENT_URI, null, null, null,
                null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    mEmailAddr.setText(c.getString(c.getColumnIndex("email_address")));
                    mEmailAddr.setOnFocusChangeListener(mAddressFocusChange);
                    String userId = c.getString(c.getColumnIndex("user_id"));
                    // A backslash is looked for first, then a slash. For example, "CORP\alice"
                    // fills domain "CORP" and user id "alice". A plain "alice" keeps the whole
                    // value and takes the domain from its own column when that column is not null.
                    int pos = userId.indexOf("\\");
                    if (pos == -1) {
                        pos = userId.indexOf("/");
                    }
                    if (pos != -1) {
                        mDomain.setText(userId.substring(0, pos));
                        mUserId.setText(userId.substring((pos + 1), (userId.length())));
                    } else {
                        mUserId.setText(userId);
                        String domain = c.getString(c.getColumnIndex("domain"));
                        if (domain != null)
                            mDomain.setText(domain);
                    }

                    // The password column is stored encoded and decoded for display. Save sends
                    // the plain field text.
                    mPassword.setText(Password.decode(c.getString(c.getColumnIndex("password"))));
                    mServerAddr.setText(c.getString(c.getColumnIndex("host")));
                    // The SSL listener is already registered, so when this call changes the
                    // checkbox it also updates the client-certificate controls.
                    mUseSsl.setChecked((c.getInt(c.getColumnIndex("use_ssl")) == 1) ? true : false);
                    mUseClientCertificate.setChecked((c.getInt(c.getColumnIndex("use_client_cert")) == 1) ? true : false);
                    // The cursor is still closed by the finally block on this early return.
                    return true;
                }
            } finally {
                c.close();
            }
        }
        return false;
    }

    // Fills the user id from the local part of the e-mail address when it is empty.
    View.OnFocusChangeListener mAddressFocusChange = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus == false) {
                int at_pos = mEmailAddr.getText().toString().indexOf('@');
                if ((at_pos > 0)
                    && (mUserId.getText().toString().length() == 0)) {
                    mUserId.setText(mEmailAddr.getText().toString().subSequence(0, at_pos));
                }
            }
        }
    };

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_account);
        // The progress dialog cannot be cancelled by the user, so each flow must dismiss it
        // itself.
        mPdlg = new ProgressDialog(this);
        mPdlg.setCancelable(false);
        mClientCertificate = new ClientCertificateSetupUi(this);
        
        if (initialize()) {
            mPassword.requestFocus();
        } else {
            Log.e(TAG, "initialize failed");
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If no account is configured, then go to SyncActivity
        if (EasSettings.Accounts.exists(getContentResolver()) == false) {
            Intent i = new Intent(this, SyncActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // mPdlg is set to null here, and the service connection is released if it is still held.
        if (mPdlg != null) {
            mPdlg.dismiss();
            mPdlg = null;
        }
        if (mClientCertificate != null) {
            mClientCertificate.destroy();
        }
        unbindServiceIfBound();
        super.onDestroy();
    }

    private void requestModifyAccount() {
        if (inputValidation()) {
            if (UiUtils.isNetworkAvailable(this) == false) {
                AlertDialog alert = new AlertDialog.Builder(this)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, null)
                .setMessage(R.string.error_network_disconnect).create();
                alert.show();
            } else {
                // (1) progress start
                if (mPdlg != null) {
                    // A new non-cancelable dialog with the verify message replaces the old one,
                    // but only while mPdlg is non-null.
                    mPdlg.dismiss();
                    mPdlg = null;
                    mPdlg = new ProgressDialog(this);
                    mPdlg.setCancelable(false);
                    mPdlg.setMessage(getString(R.string.verify_account));
                    mPdlg.show();
                }

                // (2) verifying account
                if (Account.exists(this)) {
                    Properties accountInfo = new Properties();
                    accountInfo.setProperty("email_address", mEmailAddr.getText().toString());
                    accountInfo.setProperty("user_id", mUserId.getText().toString());
                    accountInfo.setProperty("password", mPassword.getText().toString());
                    accountInfo.setProperty("host", mServerAddr.getText().toString());
                    accountInfo.setProperty("domain", mDomain.getText().toString());
                    // use_ssl and use_client_cert are added as "T" only when checked. Otherwise
                    // the keys are left out.
                    if (mUseSsl.isChecked()) {
                        accountInfo.setProperty("use_ssl", "T");
                    }
                    if (mUseClientCertificate.isChecked()) {
                        accountInfo.setProperty("use_client_cert", "T");
                    }
                    // verify receives mHandler, so its replies are dispatched by the handler's
                    // switch above.
                    new Account.Manager(this).verify(accountInfo, mHandler);
                } else {
                    // If no account exists any more, the user goes to SyncActivity instead of
                    // verifying.
                    Intent i = new Intent(this, SyncActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                    finish();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so every result is passed to the client-certificate
        // helper.
        mClientCertificate.doActivityResult(requestCode, resultCode, data); 
    }

}
