/*
 * onCreate derives the key name, marks the result as canceled, then takes one of three paths: a
 * duplicate name ends at once, a PKCS#12 file loops through the password dialog until it installs
 * or the user cancels, and a plain certificate is parsed and saved. Both successful paths end in
 * done(), the only place that sets RESULT_OK. Every other exit keeps the canceled result set at
 * the start.
 */
package com.rentebex.sonyericsson.mail.smime.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.smime.SMimeManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Installs the certificate file SMimeSettings hands over (extras "name", "full_path" and the file's
 * bytes as "PKCS12" or "CERT") into the S/MIME key store under the file name without its
 * extension, and makes it the certificate in use. A PKCS#12 file is opened with the password the
 * user enters, through the native S/MIME library; a wrong password asks again. A plain
 * certificate is stored as it is. Ends with RESULT_OK once installed, RESULT_CANCELED otherwise.
 */
public class CertInstaller extends Activity {

    private String mName;

    private String mFullPath;

    private String mCertName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mName = getIntent().getStringExtra("name");
        mFullPath = getIntent().getStringExtra("full_path");
        int dot = mName.lastIndexOf('.');
        // Only the last extension is dropped, and only when the dot is not the first character:
        // "mycert.p12" gives "mycert", "a.b.cer" gives "a.b", ".p12" stays ".p12".
        mCertName = dot > 0 ? mName.substring(0, dot) : mName;
        // Set before any branch so that finish() on an error, on cancel or on back reports
        // RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        // Checked before any prompt, so a name already in the key store ends the activity without
        // installing anything.
        if (SMimeManager.getInstance().ExistKeyName(this, mCertName)) {
            toast(getString(R.string.duplicate_name, mCertName));
            finish();
        } else if (getIntent().hasExtra("PKCS12")) {
            askPassword();
        } else {
            installCertificate(getIntent().getByteArrayExtra("CERT"));
        }
    }

    private void askPassword() {
        // A fresh view on each call, so every retry opens with an empty password field.
        final View view = View.inflate(this, R.layout.password_dialog, null);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.pkcs12_file_password_dialog_title, mName))
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String password = ((EditText) view.findViewById(R.id.credential_password))
                                .getText().toString();
                        if (TextUtils.isEmpty(password)) {
                            toast(getString(R.string.password_empty_error));
                            // The positive button dismisses the dialog, so a new one is opened for
                            // the retry.
                            askPassword();
                        } else {
                            installPkcs12(password);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or a touch outside the dialog ends the activity like the cancel button.
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void installPkcs12(String password) {
        boolean installed;
        try {
            installed = SMimeManager.getInstance().installPKCS12(mFullPath, password, mCertName);
        } catch (IOException e) {
            // An IOException counts as a failed install, so it also shows the password error and
            // asks again.
            installed = false;
        }
        if (installed) {
            done();
        } else {
            toast(getString(R.string.password_error));
            askPassword();
        }
    }

    private void installCertificate(byte[] data) {
        try {
            // Parsed only to check that the bytes form an X.509 certificate; the raw bytes, not
            // the parsed object, are what gets saved.
            CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
            SMimeManager.getInstance().saveCertificateKey(mCertName, data, SMimeManager.PREF_CERTIFICATE);
            done();
        } catch (CertificateException e) {
            toast(getString(R.string.fail_cert_to_install));
            finish();
        } catch (IOException e) {
            toast(getString(R.string.fail_cert_to_install));
            finish();
        }
    }

    private void done() {
        // The new name becomes the certificate in use before the success result is set.
        SMimeManager.getInstance().setPrefNewCertName(this, mCertName);
        toast(getString(R.string.cert_is_added, mCertName));
        setResult(RESULT_OK);
        finish();
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
