/*
 * Runs a dialog for picking, installing and removing a client certificate file and its password.
 * The constructor inflates the view and starts a background HandlerThread.
 * runClientCertificateDialog posts a lookup of the stored certificate to that thread, and the
 * result comes back to UiHandler, which fills the fields and shows the dialog. Install validates
 * and saves the chosen file on the same thread and reports back through UiHandler with a success
 * flag and error code. The host activity must forward picker results to doActivityResult and call
 * destroy, after which late results are dropped.
 */
package com.rentebex.sonyericsson.mail.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.engine.protocol.client.TrustKeyManagerFactory;
import com.rentebex.sonyericsson.mail.ui.filepicker.FilePicker;

import java.io.File;
import java.io.IOException;

public class ClientCertificateSetupUi {

    private static final String TAG = "ClientCertificateSetupUi";

    /**
     * Message codes for UiHandler; destroy removes any of both still queued.
     */
    private static final int INSTALL_CLIENT_CERT = 101;
    private static final int LOAD_CLIENT_CERT = 100;

    /**
     * Error codes carried in arg1 of the install result: PASSWORD_FAILED selects the password
     * toast, and any other failure code selects the generic one.
     */
    private static final int PASSWORD_FAILED = 102;
    private static final int GENERAL_FAILED = 103;
    /**
     * Request code given to startActivityForResult; only this code is handled in doActivityResult.
     */
    private static final int CLIENT_CERT_CONFIRM = 110;

    // The external storage root, which engine/Account also builds the app's file paths from.
    private static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getPath();
    /**
     * Passed as the intent type to the FilePicker along with the by-extension action.
     */
    private static final String PFX_FILE_EXT = ".pfx";

    private Activity mActivity;

    private EditText mCertFileEditText;
    private EditText mCertPasswordEditText;
    private AlertDialog mClientCertificateDialog;
    private AlertDialog mDeleteConfirmDialog;
    private View mCertView;
    /**
     * The single progress dialog; showLoading replaces it and dismissLoading or destroy clear it.
     */
    private ProgressDialog mPdlg;

    /**
     * Posts work to the background thread; destroy sets it to null, and UiHandler treats null as
     * the signal to drop results.
     */
    private Handler mCertHandler;
    private Looper mCertLooper;

    /**
     * Created at field initialization, so it binds to the looper of the thread that constructs
     * this object and handles results there.
     */
    private UiHandler mUiHandler = new UiHandler();

    public ClientCertificateSetupUi(Activity activity) {
        mActivity = activity;
        setupLayout();

        // certificate loading and installing run on a background thread
        HandlerThread handlerThread = new HandlerThread("ClientCertificateSetupUi", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        mCertLooper = handlerThread.getLooper();
        mCertHandler = new Handler(mCertLooper);
    }

    /**
     * Picks the toast from bSuccess and errorCode: a failure with 102 shows the password message,
     * while 0 or 103 shows the generic one. bClose additionally dismisses the main dialog.
     */
    private void finishCertDailog(Context ctx, boolean bSuccess, boolean bClose, int errorCode) {
        if (bSuccess) {
            Toast.makeText(ctx, R.string.success_cert, Toast.LENGTH_SHORT).show();
        } else {
            if (errorCode == PASSWORD_FAILED) {
                Toast.makeText(mActivity, R.string.password_fail_cert, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mActivity, R.string.fail_cert, Toast.LENGTH_SHORT).show();
            }
        }

        if (bClose) {
            if (mClientCertificateDialog != null) {
                mClientCertificateDialog.dismiss();
            }
        }
    }

    /**
     * Any earlier progress dialog is dismissed first so only one is open. Because it is not
     * cancelable, only dismissLoading or destroy close it.
     */
    private void showLoading() {
        if (mPdlg != null) {
            mPdlg.dismiss();
            mPdlg = null;
        }

        mPdlg = new ProgressDialog(mActivity);
        mPdlg.setCancelable(false);
        mPdlg.setMessage(mActivity.getString(R.string.loading));
        mPdlg.show();
    }

    /**
     * While the activity is finishing this leaves mPdlg set, and destroy dismisses it later.
     */
    private void dismissLoading() {
        if (!mActivity.isFinishing() && (mPdlg != null)) {
            mPdlg.dismiss();
            mPdlg = null;
        }
    }

    private void setupLayout() {
        LayoutInflater factory = LayoutInflater.from(mActivity);
        mCertView = factory.inflate(R.layout.client_certificate, null);
        mCertFileEditText = (EditText) mCertView.findViewById(R.id.cert_file);
        mCertPasswordEditText = (EditText) mCertView.findViewById(R.id.cert_password);

        ImageButton searchBtn = (ImageButton) mCertView.findViewById(R.id.search_button);

        Button installBtn = (Button) mCertView.findViewById(R.id.cert_install);
        Button removeBtn = (Button) mCertView.findViewById(R.id.cert_remove);
        Button cancelBtn = (Button) mCertView.findViewById(R.id.cert_cancel);
        // Stays disabled until the first LOAD_CLIENT_CERT message enables it, so install cannot
        // run before the stored values are loaded.
        installBtn.setEnabled(false);

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, FilePicker.class);
                intent.setAction("com.rentebex.sonyericsson.mail.intent.action.FILE_GET_BY_EXT");
                intent.setType(PFX_FILE_EXT);
                mActivity.startActivityForResult(intent, CLIENT_CERT_CONFIRM);
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClientCertificateDialog != null) {
                    mClientCertificateDialog.dismiss();
                }
            }
        });

        installBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	
                String path = mCertFileEditText.getText().toString();

                final Context context = mActivity;
                final TrustKeyManagerFactory keyManager = TrustKeyManagerFactory.getInstance();

                // a path outside the sdcard is replaced by the stored certificate path
                if (!TextUtils.isEmpty(path) && path.startsWith(SDCARD_PATH) == false) {
	                path = keyManager.getPath(context);
                }

                // An empty path, whether typed or returned by getPath, fails and keeps the dialog
                // open. A path to a file that does not exist fails and closes it. For example,
                // "/data/a.pfx" does not start with the storage root, so it is swapped for the
                // stored path before these checks.
                if (TextUtils.isEmpty(path)) {
                    finishCertDailog(context, false, false, GENERAL_FAILED);
                } else {
                    final File file = new File(path);
                    if (file.exists() == false) {
                        finishCertDailog(context, false, true, GENERAL_FAILED);
                    } else {
                        // The password is read here, on the view's thread, and captured by the
                        // runnable, which does not touch the views.
                        final String password = mCertPasswordEditText.getText().toString();

                        // Shown before posting; UiHandler dismisses it when the result message
                        // arrives.
                        showLoading();
                        mCertHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // If validateCert or save throws IOException, these defaults are
                                // sent: false with code 0, which finishCertDailog reports as the
                                // generic failure.
                                boolean bSuccess = false;
                                int errorCode = 0;

                                try {
                                    // A false from validateCert is reported as a password failure;
                                    // a false from save is reported as a general failure.
                                    if (keyManager.validateCert(file, password)) {
                                        bSuccess = keyManager.save(context, file, password);
                                        if (!bSuccess) {
                                            errorCode = GENERAL_FAILED;
                                        }
                                    } else {
                                        bSuccess = false;
                                        errorCode = PASSWORD_FAILED;
                                    }

                                } catch (IOException e) {
                                }
                                // Runs after every outcome, including the exception path, before
                                // the result is sent.
                                keyManager.clearKeyManager();
                                Message msg = mUiHandler.obtainMessage(INSTALL_CLIENT_CERT);
                                msg.obj = Boolean.valueOf(bSuccess);
                                msg.arg1 = errorCode;
                                mUiHandler.sendMessage(msg);
                            }
                        });
                    }
                }
            }
        });

        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An already open confirmation is closed so mDeleteConfirmDialog holds only the
                // newest one.
                if (mDeleteConfirmDialog != null && mDeleteConfirmDialog.isShowing()) {
                    mDeleteConfirmDialog.dismiss();
                }

                mDeleteConfirmDialog = new AlertDialog.Builder(mActivity)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setMessage(R.string.remove_cert)
                        .setTitle(R.string.menu_delete)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                        // OK removes the stored key manager, shows a toast and closes the main
                        // dialog; Cancel only closes the confirmation.
                        final TrustKeyManagerFactory keyManager = TrustKeyManagerFactory.getInstance();
                        keyManager.removeKeyManager(mActivity);

                        Toast.makeText(mActivity, R.string.remove_cert, Toast.LENGTH_SHORT).show();
                        if (mClientCertificateDialog != null) {
                            mClientCertificateDialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
                mDeleteConfirmDialog.show();
            }
        });
    }

    /**
     * Only a CLIENT_CERT_CONFIRM result with RESULT_OK and non-null data writes the URI's path
     * into the file field; every other result is ignored.
     */
    public void doActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case CLIENT_CERT_CONFIRM:
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    mCertFileEditText.setText(uri.getPath());
                }
            }
            break;
        }
    }

    /**
     * The dialog is built once and reused. Each call reloads the stored certificate name in the
     * background, and the dialog is shown only when UiHandler handles LOAD_CLIENT_CERT.
     */
    public void runClientCertificateDialog() {
        if (mClientCertificateDialog == null) {
            mClientCertificateDialog = (new AlertDialog.Builder(mActivity))
            .setView(mCertView)
            .setTitle(R.string.popup_certificate_setting)
            .setIcon(R.drawable.ic_list_mail_read_signed)
            .create();
        }

        showLoading();
        mCertHandler.post(new Runnable() {
            @Override
            public void run() {
                final TrustKeyManagerFactory keyManager = TrustKeyManagerFactory.getInstance();
                // The stored name is read on the background thread and handed to UiHandler in
                // msg.obj.
                String value = keyManager.getCertName(mActivity);

                Message msg = mUiHandler.obtainMessage(LOAD_CLIENT_CERT);
                msg.obj = value;
                mUiHandler.sendMessage(msg);
            }

        });
    }

    /**
     * Closes all dialogs, discards queued results and stops the background looper. Tasks posted
     * but not yet run are discarded when the looper quits.
     */
    public void destroy() {
        if (mClientCertificateDialog != null) {
            mClientCertificateDialog.dismiss();
        }

        if (mDeleteConfirmDialog != null) {
            mDeleteConfirmDialog.dismiss();
        }

        if (mPdlg != null) {
            mPdlg.dismiss();
            mPdlg = null;
        }

        mUiHandler.removeMessages(LOAD_CLIENT_CERT);
        mUiHandler.removeMessages(INSTALL_CLIENT_CERT);
        mCertLooper.quit();
        // With this null, UiHandler ignores any result that still arrives.
        mCertHandler = null;
    }

    class UiHandler extends Handler {

        public UiHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            // Set after destroy; returning here avoids touching dismissed dialogs and views.
            if (mCertHandler == null) {
                return;
            }
            int what = msg.what;

            // Runs for both message kinds, since each was preceded by showLoading.
            dismissLoading();

            if (what == LOAD_CLIENT_CERT) {
                String certStr = (String) msg.obj;
                final TrustKeyManagerFactory keyManager = TrustKeyManagerFactory.getInstance();

                // Fills both fields from stored values. The remove button is visible only when a
                // key manager is already set up.
                mCertFileEditText.setText(certStr);
                String password = keyManager.getPassword(mActivity);
                mCertPasswordEditText.setText(password);

                Button removeBtn = (Button) mCertView.findViewById(R.id.cert_remove);
                boolean isSetupKeyManager = keyManager.isSetupKeyManager(mActivity);
                if (isSetupKeyManager) {
                    removeBtn.setVisibility(View.VISIBLE);
                } else {
                    removeBtn.setVisibility(View.GONE);
                }

                Button installBtn = (Button) mCertView.findViewById(R.id.cert_install);
                // Enables install once stored values are loaded, then shows the dialog.
                installBtn.setEnabled(true);
                mClientCertificateDialog.show();
            }
            else {
                // Install result: bClose is false, so a failure leaves the dialog open for another
                // try, and only success closes it below.
                Boolean bSuccess = (Boolean) msg.obj;
                int errorCode = msg.arg1;
                finishCertDailog(mActivity, bSuccess, false, errorCode);
                if (bSuccess) {
                    if (mClientCertificateDialog != null) {
                        mClientCertificateDialog.dismiss();
                    }
                }
            }
        }
    }
}
