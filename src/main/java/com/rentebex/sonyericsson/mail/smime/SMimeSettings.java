/*
 * Provides the S/MIME settings screen: two checkboxes that turn encryption and signing on for all
 * mail, and a list of stored certificates with their expiry dates. A certificate is added by
 * picking a .pfx or .p12 file through FilePicker, or by starting the screen with
 * ACTION_ADD_CERTIFICATE and a file URI. Either way the file is checked and read, then its bytes
 * go to the CertInstaller activity. mCertFile carries the picked file from installFromFile to the
 * installer's result, where the file may be deleted. Removal goes through the CertificateCmds
 * callback: mDeleteCertName is held until the user confirms in a dialog, then the certificate is
 * deleted and the screen is refreshed.
 */
package com.rentebex.sonyericsson.mail.smime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.rentebex.sonyericsson.mail.R;
import com.rentebex.sonyericsson.mail.smime.installer.CertInstaller;
import com.rentebex.sonyericsson.mail.smime.installer.Util;
import com.rentebex.sonyericsson.mail.ui.filepicker.FilePicker;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the preference screen and as the CertificateCmds target, so that selecting or removing a
 * certificate from its view can refresh this screen or start a deletion.
 */
public class SMimeSettings extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener, CertificateCmds {

    
    static String TAG = SMimeSettings.class.getSimpleName();

    public static final String ACTION_ADD_CERTIFICATE = "action.add_certificate";

    /**
     * Separates the installer's result from PICK_CERT (0) in onActivityResult.
     */
    private static final int REQUEST_INSTALL_CODE = 1;

    final static int CERT_READ_ERROR = R.string.cert_read_error;

    final static int CERT_TOO_LARGE_ERROR = R.string.cert_too_large_error;

    final static int CERT_FILE_MISSING_ERROR = R.string.cert_missing_error;

    static final String KEY_ADD_CERTIFICATE = "add_certificate";

    static final String KEY_CERTS_LIST = "certs_list";

    static final String KEY_SMIME_ENCRYPT = "encrypt_mail";

    static final String KEY_SMIME_SIGN = "sign_mail";

    private SMimeManager mSMimeManager; 

    private SharedPreferences mPrefs;

    private CheckBoxPreference mEncrypt;

    private CheckBoxPreference mSign;

    /**
     * Category that holds one CertItem per stored certificate name; it is rebuilt from scratch by
     * updateAccessPoints.
     */
    private ProgressCategory mAccessPoints;

    /**
     * Set to the clicked certificate item, and reset to null when adding a new certificate.
     */
    private CertItem mSelected;

    private Preference mAddNetwork;

    /**
     * Name waiting for confirmation; it is set by execRemoveCert and read by deleteCert when OK is
     * clicked.
     */
    private String mDeleteCertName;

    /**
     * Files of this many bytes or more are rejected, since the check in installFromFile uses >=.
     */
    private static final int MAX_FILE_SIZE = 1000000;

    private static final int PICK_CERT = 0;

    static final String DOWNLOAD_DIR = "download";

    public static final String PFX_FILE_EXT = ".pfx";

    public static final String P12_FILE_EXT = ".p12";

    private static final int DIALOG_CONFIRM_DELETE = 0;
    
    /**
     * The file handed to the installer; it is kept so that the installer's result can ask for it
     * to be deleted.
     */
    private File mCertFile;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
                
        addPreferencesFromResource(R.xml.smime_settings);
     
        mDeleteCertName = null;
        
        mSMimeManager = SMimeManager.getInstance();

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        mPrefs.registerOnSharedPreferenceChangeListener(this);

        PreferenceScreen screen = getPreferenceScreen();
        mEncrypt = (CheckBoxPreference) screen.findPreference(KEY_SMIME_ENCRYPT);
        mSign = (CheckBoxPreference) screen.findPreference(KEY_SMIME_SIGN);
        mAccessPoints = (ProgressCategory) findPreference(KEY_CERTS_LIST);
        // With this off, the certificate items are ordered by their order value rather than by the
        // order in which they were added.
        mAccessPoints.setOrderingAsAdded(false);
        mAddNetwork = findPreference(KEY_ADD_CERTIFICATE);
        
        Intent intent = getIntent();
        if (intent != null) {
            String action = intent.getAction();
            // The screen is filled in first, so it is up to date behind the installer that
            // installCertificate then launches with the intent's URI.
            if (action != null && action.equals(ACTION_ADD_CERTIFICATE)) {
                updateSmimeInfo();
                updateAccessPoints();
                // passed a cert filled file URI, then prompt user to add it
                installCertificate(intent.getData());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // Runs on every resume, so changes made by the installer or by the certificate view show
        // up when the user returns.
        updateSmimeInfo();
        updateAccessPoints();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration from onCreate; the null check covers the case where onCreate
        // never reached that assignment.
        if (mPrefs != null) {
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        // The checkboxes have already toggled when this runs, so their new state is saved through
        // SMimeManager; returning true marks the click as handled.
        if (preference instanceof CertItem) {
            mSelected = (CertItem) preference;
            showCertDialog( mSelected, false/*edit*/);
        } else if (KEY_SMIME_ENCRYPT.equals(preference.getKey())) {
            SMimeManager.setUseEncryptAllMail(this, mEncrypt.isChecked());
        } else if (KEY_SMIME_SIGN.equals(preference.getKey())) {
            SMimeManager.setUseSignAllMail(this, mSign.isChecked());
        } else if (preference == mAddNetwork) {
            mSelected = null;
                selectCertFile();
        } else {
            return super.onPreferenceTreeClick(screen, preference);
        }

        return true;
    }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (KEY_SMIME_ENCRYPT.equals(key)) {
        } else if (KEY_SMIME_SIGN.equals(key)) {
        } else {
        }
    }

    /**
     * Without a user certificate, both options are saved as off, unchecked and disabled so neither
     * can be turned on; otherwise the saved values are restored.
     */
    void updateSmimeInfo() {
        if (!SMimeManager.getInstance().existUserCertificate(this)) {
            
            SMimeManager.setUseEncryptAllMail(this, false);
            mEncrypt.setChecked(false);
            mEncrypt.setEnabled(false);
            SMimeManager.setUseSignAllMail(this, false);
            mSign.setChecked(false);
            mSign.setEnabled(false);
        }else {
            mEncrypt.setEnabled(true);
            mEncrypt.setChecked(SMimeManager.getUseEncryptAllMail(this));            
            mSign.setEnabled(true);
            mSign.setChecked(SMimeManager.getUseSignAllMail(this));
        }
    }

    /**
     * Walks the stored names from last to first, so the list is built in reverse, and only index 0
     * gets the true flag. For example, names [A, B, C] give items C, B, A, with only A flagged.
     * Each summary is the "expires on" text followed by the date.
     */
    void updateAccessPoints() {
        final List<CertItem> cis = new ArrayList<CertItem>();
        
        List<String> certs = mSMimeManager.getPrefCertNames(this);
        if( certs != null){
            for(int i = certs.size()-1; i >= 0; i--){
                String expiresDate = getCertExpiresDate(certs.get(i));  
                String feed = getResources().getString(R.string.expires_on)+expiresDate;
                if(i == 0){
                    cis.add(new CertItem(this, certs.get(i), feed, true));
                }else{
                    cis.add(new CertItem(this, certs.get(i), feed, false));
                }
            }
        }       
        
        mAccessPoints.removeAll();
        
        if (cis != null) {
            for (CertItem ci : cis) {
                mAccessPoints.addPreference(ci);
            }
        }
    }

    /**
     * Loads the certificates stored under the item's name. On FileKeyErrorException the list stays
     * null, so only an error is logged and no dialog appears.
     */
    private void showCertDialog( CertItem item, boolean edit) {
        
        SMimeCertificateView smCView = new SMimeCertificateView(this);
        List<X509Certificate> changeList = null;
        try {
            changeList = mSMimeManager.getCertficateByName(this, item.getCertName());
        } catch (SMimeManager.FileKeyErrorException e) {
            e.printStackTrace();
        }
        if (changeList == null) {
            Log.e(TAG,"certs == null");
        } else if(smCView != null){
            smCView.viewCertificateDialog(this, changeList, item, true);
        }
    }

    /**
     * Loads the certificates for the name and asks SMimeCertificateView for their expiry date; the
     * list passed on is null if loading failed.
     */
    public String getCertExpiresDate( String certName){
        
        SMimeCertificateView smCView = new SMimeCertificateView(this);
        List<X509Certificate> changeList = null;
        try {
            changeList = mSMimeManager.getCertficateByName(this, certName);
        } catch (SMimeManager.FileKeyErrorException e) {
            e.printStackTrace();
        }
        
        String expiresDate = "";
        
        if (smCView != null) {
            expiresDate = smCView.getCertexpiresOnDate(changeList);
        }
        
        if (expiresDate == null) {
            Log.e(TAG,"expiresDate == null");
        }


        return expiresDate;
    }

    /**
     * Opens FilePicker limited to .pfx and .p12 files; the chosen file comes back in
     * onActivityResult under PICK_CERT.
     */
    private void selectCertFile() {

        Intent intent = new Intent(this, FilePicker.class);
        intent.setAction("com.rentebex.sonyericsson.mail.intent.action.FILE_GET_BY_EXT");

        String[] exts = new String[] {
            PFX_FILE_EXT, P12_FILE_EXT
        };
        intent.putExtra("Ext_Extra", exts);
        startActivityForResult(intent, PICK_CERT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PICK_CERT:
                // A cancelled pick or a result without a URI is ignored.
                if (resultCode == RESULT_OK && data != null && null != data.getData()) {
                    installCertificate(data.getData());
                }
                break;
            case REQUEST_INSTALL_CODE:
                if (resultCode == RESULT_OK) {
                    if (data != null) {                        
                        boolean cleanup = false;
                        
                        if( data.getAction() != null){         
                            // The installer asks for the source file to be deleted by returning
                            // the action "CERT_DELETE_TRUE".
                            if( "CERT_DELETE_TRUE".equals(data.getAction())){                
                                cleanup = true;
                            }else if( "CERT_DELETE_TRUE".equals(data.getAction())){
                                cleanup = false;
                            }
                        }

                        // A failed delete is only reported when external storage is not mounted;
                        // in every case mCertFile is cleared afterwards.
                        if (cleanup && !Util.deleteFile(mCertFile)) {
                            if( ! isSdCardPresent()){
                                Toast.makeText(this,R.string.error_sd_not_insert, Toast.LENGTH_SHORT).show();
                            }
                        }
                        mCertFile = null;
                    }
                }
                break;

            default:
                Log.w(TAG,"unknown request code: " + requestCode);
                break;
        }
    }

    /**
     * Treats the URI's path as a local file path. A null URI returns true without doing anything,
     * while a null path or a directory returns false.
     */
    boolean installCertificate(Uri uri) {
        if (uri != null) {
            String path = uri.getPath();
            if(path == null){
                Log.e(TAG, "path == null ");
                return false;
            }
            File certFile = new File(path);
            if (certFile.isDirectory()) {
                Log.w(TAG,"impossible to pick a directory! " + certFile);
                return false;
            } else {
                return installFromFile(certFile);
            }
        }

        return true;
    }

    /**
     * Checks in order that the file exists, is under MAX_FILE_SIZE and can be read; each failure
     * shows a toast and calls onError. For example, a 1000000-byte file is rejected and a
     * 999999-byte file goes on to be read.
     */
    private boolean installFromFile(File certFile) {
        if (!certFile.exists()) {
            toastError(CERT_FILE_MISSING_ERROR);
            onError(CERT_FILE_MISSING_ERROR);
            return false;
        }

        if (certFile.length() >= MAX_FILE_SIZE) {
            toastError(CERT_TOO_LARGE_ERROR);
            onError(CERT_TOO_LARGE_ERROR);
            return false;
        }

        byte[] certData = Util.readFile(certFile);

        if (certData == null) {
            toastError(CERT_READ_ERROR);
            onError(CERT_READ_ERROR);
            return false;
        }

        mCertFile = certFile;
        install(certFile.getName(), certFile.getAbsolutePath(), certData);
        return true;
    }

    /**
     * Names ending in .pfx or .p12 send their bytes under "PKCS12" and all others under "CERT";
     * the extension check is needed because an ACTION_ADD_CERTIFICATE URI may carry any extension.
     */
    private void install(String name, String full_path, byte[] data) {            
        Intent intent = new Intent(this, CertInstaller.class);
        intent.putExtra("name", name);
        intent.putExtra("full_path", full_path);

        if (name.endsWith(PFX_FILE_EXT) || name.endsWith(P12_FILE_EXT)) {
            intent.putExtra("PKCS12", data);
        } else {
            intent.putExtra("CERT", data);
        }

        startActivityForResult(intent, REQUEST_INSTALL_CODE);
    }

    protected void onInstallationDone(boolean success) {
    }

    protected boolean isSdCardPresent() {
        // Only MEDIA_MOUNTED counts as present, so storage that is mounted read-only is treated as
        // absent.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    private void toastError(int errId) {
        Toast.makeText(this, errId, Toast.LENGTH_LONG).show();
    }

    /**
     * Empty hook that subclasses can override; installFromFile calls it after each error toast.
     */
    protected void onError(int err) {
    }

    /** The command who selected by clicked */
    @Override
    public void execSelectCert(String certName){
        // Ignores the name and rebuilds both the checkbox state and the certificate list.
        updateSmimeInfo();
        updateAccessPoints();
    }
    
    /** The command who remove the selected certification */
    @Override
    public void execRemoveCert(String certName){     
        mDeleteCertName = null;
        
        mDeleteCertName = certName;
        
        // showDialog builds the dialog once through onCreateDialog and reuses it, so the dialog's
        // message is generic and the name is read from the field when OK is clicked.
        showDialog(DIALOG_CONFIRM_DELETE);
    }
    
    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog = null;
        
        switch (id) {
            case DIALOG_CONFIRM_DELETE:
            dialog = new AlertDialog.Builder(SMimeSettings.this)

            .setTitle(R.string.delete_title)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setMessage(R.string.confirm_delete_cert)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog,
                        int which) {
                    // Refreshes after deleting, so the checkboxes are switched off and disabled if
                    // no user certificate remains.
                    deleteCert();
                    updateSmimeInfo();
                    updateAccessPoints();
                }
            }).create();
            break;
        }
        
        return dialog;
    }
        
    private void deleteCert(){
        SMimeManager sm = SMimeManager.getInstance();
        
        // A missing name or a false result from deleteCertificate shows the failure text followed
        // by the name.
        if( mDeleteCertName == null || !sm.deleteCertificate(this, mDeleteCertName)){
            String txt = this.getResources().getString(R.string.fail_delete_cert);
            Toast.makeText(SMimeSettings.this, txt + mDeleteCertName, Toast.LENGTH_SHORT).show();
        }
    }

    
}
